/*
 * 角色（表 sys_role），SysRoleService 的实体。
 */
package io.v.nutz.sys.models;

import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.EL;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Prev;
import org.nutz.dao.entity.annotation.Table;

/**
 * Entity for sys_role under a generated uuid key; users are tied to roles through the roleId
 * column of sys_user_role.
 */
@Table("sys_role")
public class Sys_role {

    @Name
    @Prev(els = {@EL("uuid()")})
    private String id;

    /**
     * code is a text key separate from the uuid id; nothing here makes it unique.
     */
    @Column
    private String code;

    @Column
    private String name;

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
}
