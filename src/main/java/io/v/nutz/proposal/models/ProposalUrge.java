/*
 * 提案催办记录 proposal_urge。
 */
package io.v.nutz.proposal.models;

import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.EL;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Prev;
import org.nutz.dao.entity.annotation.Table;

/**
 * Entity for proposal_urge, one row per reminder sent on a proposal. The person urging is stored
 * twice, by name and by login number, as plain copies with no link to a user row, so later edits
 * to that user are not reflected here; operateUserId separately records who entered the reminder.
 */
@Table("proposal_urge")
public class ProposalUrge {

    // 主键，插入时生成 uuid
    @Name
    @Prev(els = @EL("uuid()"))
    private String id;

    // 所属提案 id
    @Column
    private String proposalId;

    // 催办人姓名
    @Column
    private String urgeUserName;

    // 催办人工号
    @Column
    private String urgeLoginName;

    // 操作人 id
    @Column
    private String operateUserId;

    // 催办时间
    @Column
    private String operateTime;

    // 催办内容
    @Column
    private String urgeContent;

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

    public String getUrgeUserName() {
        return urgeUserName;
    }

    public void setUrgeUserName(String urgeUserName) {
        this.urgeUserName = urgeUserName;
    }

    public String getUrgeLoginName() {
        return urgeLoginName;
    }

    public void setUrgeLoginName(String urgeLoginName) {
        this.urgeLoginName = urgeLoginName;
    }

    public String getOperateUserId() {
        return operateUserId;
    }

    public void setOperateUserId(String operateUserId) {
        this.operateUserId = operateUserId;
    }

    /**
     * operateTime is plain text, not a date type, so ordering rows by it is chronological only if
     * every writer uses the same fixed-width format.
     */
    public String getOperateTime() {
        return operateTime;
    }

    public void setOperateTime(String operateTime) {
        this.operateTime = operateTime;
    }

    public String getUrgeContent() {
        return urgeContent;
    }

    public void setUrgeContent(String urgeContent) {
        this.urgeContent = urgeContent;
    }
}
