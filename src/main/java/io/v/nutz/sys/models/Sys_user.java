/*
 * 系统用户（表 sys_user）。登录后的 Shiro 主体也是它：ShiroUtil 从中读 id、loginname、unitid。
 */
package io.v.nutz.sys.models;

import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.EL;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Prev;
import org.nutz.dao.entity.annotation.Table;

/**
 * Entity for sys_user; because the logged-in principal is this object itself, its values are those
 * loaded at that time, and later edits to the row are not seen through the principal unless it is
 * reloaded.
 */
@Table("sys_user")
public class Sys_user {

    @Name
    @Prev(els = {@EL("uuid()")})
    private String id;

    /**
     * 登录名（工号）
     */
    @Column
    private String loginname;

    /**
     * 姓名
     */
    @Column
    private String username;

    /**
     * 所在单位 id（ShiroUtil.getUnitId 读取）
     */
    @Column
    private String unitid;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLoginname() {
        return loginname;
    }

    public void setLoginname(String loginname) {
        this.loginname = loginname;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getUnitid() {
        return unitid;
    }

    public void setUnitid(String unitid) {
        this.unitid = unitid;
    }
}
