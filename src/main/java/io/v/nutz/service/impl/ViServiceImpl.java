/*
 * Base implementation of ViService over wk-framework's BaseServiceImpl.
 */
package io.v.nutz.service.impl;

import cn.wizzer.framework.base.service.BaseServiceImpl;
import cn.wizzer.framework.page.Pagination;

import io.v.nutz.modules.models.PageForm;
import io.v.nutz.service.ViService;

import java.util.List;

import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.lang.util.NutMap;

public class ViServiceImpl<T> extends BaseServiceImpl<T> implements ViService<T> {

    public ViServiceImpl(Dao dao) {
        super(dao);
    }

    @Override
    public List<NutMap> listMap(Sql sql) {
        // Setting the maps callback before execute is what collects the rows; getList then reads
        // them back as one NutMap per row, keyed by column name.
        sql.setCallback(Sqls.callback.maps());
        this.dao().execute(sql);
        return sql.getList(NutMap.class);
    }

    @Override
    public NutMap fetch(Sql sql) {
        List<NutMap> list = listMap(sql);
        // Runs the whole query and keeps only the first row, so a query without a LIMIT still
        // loads every match; an empty result gives null.
        return list.isEmpty() ? null : list.get(0);
    }

    @Override
    public Pagination list(PageForm pageForm, Sql sql) {
        return this.listPageMap(pageForm.getPageNumber(), pageForm.getPageSize(), sql);
    }
}
