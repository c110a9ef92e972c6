/*
 * 提案人反馈记录 proposal_feedback。
 */
package io.v.nutz.proposal.models;

import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.EL;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Prev;
import org.nutz.dao.entity.annotation.Table;

/**
 * Only the key and proposalId are mapped. No unique index is declared, so one proposal can have
 * several feedback rows.
 */
@Table("proposal_feedback")
public class ProposalFeedback {

    // 主键，插入时生成 uuid
    @Name
    @Prev(els = @EL("uuid()"))
    private String id;

    // 所属提案 id
    @Column
    private String proposalId;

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
}
