/*
 * 教代会代表（表 jdh_db）：dbid 为代表的用户 id，jdhid 为教代会 id，dbtid 为所在代表团 id。
 */
package io.v.nutz.jdh.model.db;

import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.Table;

@Table("jdh_db")
public class Jdh_db {

    /**
     * 代表（用户 id）
     */
    @Column
    private String dbid;

    /**
     * 教代会 id
     */
    @Column
    private String jdhid;

    /**
     * 代表团 id
     */
    @Column
    private String dbtid;

    /**
     * dbid holds a user id, so one user can appear in several rows, for example with different
     * jdhid values.
     */
    public String getDbid() {
        return dbid;
    }

    public void setDbid(String dbid) {
        this.dbid = dbid;
    }

    public String getJdhid() {
        return jdhid;
    }

    public void setJdhid(String jdhid) {
        this.jdhid = jdhid;
    }

    public String getDbtid() {
        return dbtid;
    }

    public void setDbtid(String dbtid) {
        this.dbtid = dbtid;
    }
}
