/*
 * Base interface of the project's services: wk-framework's BaseService plus the map-returning
 * query helpers that the proposal services call on themselves and on each other.
 */
package io.v.nutz.service;

import cn.wizzer.framework.base.service.BaseService;
import cn.wizzer.framework.page.Pagination;

import io.v.nutz.modules.models.PageForm;

import java.util.List;

import org.nutz.dao.sql.Sql;
import org.nutz.lang.util.NutMap;

public interface ViService<T> extends BaseService<T> {

    /**
     * 执行查询，每行为一个 NutMap
     */
    List<NutMap> listMap(Sql sql);

    /**
     * 执行查询，返回第一行；没有结果时返回 null
     */
    NutMap fetch(Sql sql);

    /**
     * 按分页表单的页码和每页条数分页查询，每行为一个 NutMap
     */
    Pagination list(PageForm pageForm, Sql sql);
}
