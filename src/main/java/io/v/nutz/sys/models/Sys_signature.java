/*
 * 手写签名（表 sys_signature）：data 为签名图片数据，Vi.getImg 把它转成图片。
 */
package io.v.nutz.sys.models;

import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.EL;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Prev;
import org.nutz.dao.entity.annotation.Table;

/**
 * Entity for sys_signature with one signature per row under a generated uuid; the image data sits
 * inline in a single text column.
 */
@Table("sys_signature")
public class Sys_signature {

    @Name
    @Prev(els = {@EL("uuid()")})
    private String id;

    /**
     * 签名数据
     */
    @Column
    private String data;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getData() {
        return data;
    }

    /**
     * Returns this, so creation and assignment chain as new Sys_signature().setData(text).
     */
    public Sys_signature setData(String data) {
        this.data = data;
        return this;
    }
}
