/*
 * 承办单位 proposal_undertake。
 */
package io.v.nutz.proposal.models;

import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.EL;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Prev;
import org.nutz.dao.entity.annotation.Table;

/**
 * Entity for proposal_undertake naming a unit by display name and by code. The generated uuid in
 * id is the row key; unitCode is a separate business value that nothing here keeps unique.
 */
@Table("proposal_undertake")
public class ProposalUndertake {

    // 主键，插入时生成 uuid
    @Name
    @Prev(els = @EL("uuid()"))
    private String id;

    // 单位名称
    @Column
    private String unitName;

    // 单位编码
    @Column
    private String unitCode;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUnitName() {
        return unitName;
    }

    public void setUnitName(String unitName) {
        this.unitName = unitName;
    }

    /**
     * Returned as stored; null when the column holds no code.
     */
    public String getUnitCode() {
        return unitCode;
    }

    public void setUnitCode(String unitCode) {
        this.unitCode = unitCode;
    }
}
