/*
 * 用户（表/视图 user）：与 sys_user 同一批人，SQL 在 sys_user 旁连接它；这里只读登录名。
 */
package io.v.nutz.sys.models;

import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.EL;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Prev;
import org.nutz.dao.entity.annotation.Table;

/**
 * Only id and loginname are mapped, so other columns of user are not read; the id gets uuid()
 * before insert, as in the sys_ entities.
 */
@Table("user")
public class User {

    @Name
    @Prev(els = {@EL("uuid()")})
    private String id;

    /**
     * 登录名（工号）
     */
    @Column
    private String loginname;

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
}
