/*
 * 承办单位初步意见 proposal_under_take_first_opinion。
 */
package io.v.nutz.proposal.models;

import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.EL;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Prev;
import org.nutz.dao.entity.annotation.Table;

/**
 * Entity for proposal_under_take_first_opinion; apart from its uuid key it stores only the
 * proposal id, and no unique constraint is declared here, so nothing in this class limits a
 * proposal to one row.
 */
@Table("proposal_under_take_first_opinion")
public class ProposalUnderTakeFirstOpinion {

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
