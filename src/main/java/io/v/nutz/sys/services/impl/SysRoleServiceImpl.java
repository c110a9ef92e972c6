/*
 * 系统角色服务的实现。
 */
package io.v.nutz.sys.services.impl;

import io.v.nutz.service.impl.ViServiceImpl;
import io.v.nutz.sys.models.Sys_role;
import io.v.nutz.sys.services.SysRoleService;

import org.nutz.dao.Dao;
import org.nutz.ioc.loader.annotation.IocBean;

/**
 * Nutz Ioc builds this bean with the dao bean as constructor argument; queries come from
 * ViServiceImpl and clearCache has no effect.
 */
@IocBean(args = {"refer:dao"})
public class SysRoleServiceImpl extends ViServiceImpl<Sys_role> implements SysRoleService {

    public SysRoleServiceImpl(Dao dao) {
        super(dao);
    }

    @Override
    public void clearCache() {
        // 本服务不缓存角色数据，没有可清除的内容
    }
}
