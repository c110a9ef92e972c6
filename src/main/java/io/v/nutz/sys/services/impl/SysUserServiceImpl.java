/*
 * 系统用户服务的实现。
 */
package io.v.nutz.sys.services.impl;

import io.v.nutz.service.impl.ViServiceImpl;
import io.v.nutz.sys.models.Sys_user;
import io.v.nutz.sys.services.SysUserService;

import org.nutz.dao.Dao;
import org.nutz.ioc.loader.annotation.IocBean;

/**
 * Nutz Ioc builds this bean with the dao bean as constructor argument; queries come from
 * ViServiceImpl and clearCache has no effect.
 */
@IocBean(args = {"refer:dao"})
public class SysUserServiceImpl extends ViServiceImpl<Sys_user> implements SysUserService {

    public SysUserServiceImpl(Dao dao) {
        super(dao);
    }

    @Override
    public void clearCache() {
        // 本服务不缓存用户数据，没有可清除的内容
    }
}
