/*
 * 数据字典（表 sys_dict）：按 code 查找，parentId 指上级条目，disabled 为禁用标记。
 */
package io.v.nutz.sys.models;

import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.EL;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Prev;
import org.nutz.dao.entity.annotation.Table;

@Table("sys_dict")
public class Sys_dict {

    @Name
    @Prev(els = {@EL("uuid()")})
    private String id;

    /**
     * Lookup key for entries; nothing here declares it unique, so a lookup by code can match
     * several rows.
     */
    @Column
    private String code;

    @Column
    private String name;

    @Column
    private String parentId;

    /**
     * Boxed flag: a SQL NULL is neither true nor false, so a filter on disabled = false skips rows
     * whose column is NULL.
     */
    @Column
    private Boolean disabled;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public Boolean getDisabled() {
        return disabled;
    }

    public void setDisabled(Boolean disabled) {
        this.disabled = disabled;
    }
}
