/*
 * 用户-角色关联（表 sys_user_role）；cbdwid 为该角色所管的承办单位 id。
 */
package io.v.nutz.sys.models;

import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.Table;

@Table("sys_user_role")
public class Sys_user_role {

    @Column
    private String userId;

    @Column
    private String roleId;

    /**
     * 承办单位 id
     */
    @Column
    private String cbdwid;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public String getCbdwid() {
        return cbdwid;
    }

    public void setCbdwid(String cbdwid) {
        this.cbdwid = cbdwid;
    }
}
