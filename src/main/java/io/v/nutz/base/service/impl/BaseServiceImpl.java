/*
 * Registers the Object-typed ViServiceImpl as the Ioc bean baseService. The container passes its
 * dao bean to the constructor, which hands it on to the parent class.
 */
package io.v.nutz.base.service.impl;

import io.v.nutz.base.service.BaseService;
import io.v.nutz.service.impl.ViServiceImpl;

import org.nutz.dao.Dao;
import org.nutz.ioc.loader.annotation.IocBean;

@IocBean(name = "baseService", args = {"refer:dao"})
public class BaseServiceImpl extends ViServiceImpl<Object> implements BaseService {

    public BaseServiceImpl(Dao dao) {
        super(dao);
    }
}
