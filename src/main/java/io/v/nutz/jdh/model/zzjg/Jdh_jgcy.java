/*
 * 教代会机构成员（表 jdh_jgcy）：userid 在 jdhid 这届教代会的机构 jgid 中，身份为 sf。
 */
package io.v.nutz.jdh.model.zzjg;

import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.Table;

@Table("jdh_jgcy")
public class Jdh_jgcy {

    /**
     * 用户 id
     */
    @Column
    private String userid;

    /**
     * 教代会 id
     */
    @Column
    private String jdhid;

    /**
     * 身份
     */
    @Column
    private Integer sf;

    /**
     * 机构 id
     */
    @Column
    private String jgid;

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getJdhid() {
        return jdhid;
    }

    public void setJdhid(String jdhid) {
        this.jdhid = jdhid;
    }

    /**
     * sf is an Integer whose values are not defined here, and it may be null.
     */
    public Integer getSf() {
        return sf;
    }

    public void setSf(Integer sf) {
        this.sf = sf;
    }

    public String getJgid() {
        return jgid;
    }

    public void setJgid(String jgid) {
        this.jgid = jgid;
    }
}
