/*
 * 教代会信息（表 jdh_jdhxx）：jdhkqzt 为开启状态（1 为开启），jdhkqsj 为开启时间。
 */
package io.v.nutz.jdh.model.cb;

import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.EL;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Prev;
import org.nutz.dao.entity.annotation.Table;

@Table("jdh_jdhxx")
public class Jdh_jdhxx {

    @Name
    @Prev(els = {@EL("uuid()")})
    private String id;

    /**
     * 开启状态：1 开启
     */
    @Column
    private Integer jdhkqzt;

    /**
     * 开启时间
     */
    @Column
    private String jdhkqsj;

    /**
     * The uuid() expression sets the id before insert, so new rows need no id from the caller.
     */
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * jdhkqzt is an Integer and may be null. Compare it with Integer.valueOf(1).equals(...), so
     * that a null reads as not open instead of throwing on unboxing.
     */
    public Integer getJdhkqzt() {
        return jdhkqzt;
    }

    public void setJdhkqzt(Integer jdhkqzt) {
        this.jdhkqzt = jdhkqzt;
    }

    /**
     * jdhkqsj is text, and no date format is enforced here.
     */
    public String getJdhkqsj() {
        return jdhkqsj;
    }

    public void setJdhkqsj(String jdhkqsj) {
        this.jdhkqsj = jdhkqsj;
    }
}
