/*
 * 分管领导阅示记录 proposal_branch_leader_audit：立案后每个承办单位一行。
 */
package io.v.nutz.proposal.models;

import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.EL;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Prev;
import org.nutz.dao.entity.annotation.Table;

@Table("proposal_branch_leader_audit")
public class ProposalBranchLeaderAudit {

    // 主键，插入时生成 uuid
    @Name
    @Prev(els = @EL("uuid()"))
    private String id;

    // 所属提案 id
    @Column
    private String proposalId;

    // 承办单位 id（proposal_undertake）
    @Column
    private String underTakeId;

    // 是否主办单位
    @Column
    private Boolean isMaster;

    // 是否已阅示
    @Column
    private Boolean isAudit;

    /**
     * The uuid() expression fills the id before insert.
     */
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getProposalId() {
        return proposalId;
    }

    public void setProposalId(String proposalId) {
        this.proposalId = proposalId;
    }

    public String getUnderTakeId() {
        return underTakeId;
    }

    public void setUnderTakeId(String underTakeId) {
        this.underTakeId = underTakeId;
    }

    /**
     * isMaster and isAudit are Boolean and may be null. Boolean.TRUE.equals(getIsAudit()) treats a
     * null as false, while if (getIsAudit()) throws NullPointerException on a null.
     */
    public Boolean getIsMaster() {
        return isMaster;
    }

    public void setIsMaster(Boolean isMaster) {
        this.isMaster = isMaster;
    }

    public Boolean getIsAudit() {
        return isAudit;
    }

    /**
     * Setting isAudit changes only this row. The rows of other units for the same proposal keep
     * their own flags.
     */
    public void setIsAudit(Boolean isAudit) {
        this.isAudit = isAudit;
    }
}
