/*
 * 答复转发记录 proposal_reply_forward：把某条答复转给代答复人。
 */
package io.v.nutz.proposal.models;

import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.EL;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Prev;
import org.nutz.dao.entity.annotation.Table;

@Table("proposal_reply_forward")
public class ProposalReplyForward {

    // 主键，插入时生成 uuid
    @Name
    @Prev(els = @EL("uuid()"))
    private String id;

    // 所属提案 id
    @Column
    private String proposalId;

    // 被转发的答复 id（proposal_reply）
    @Column
    private String replyId;

    // 代答复人 id
    @Column
    private String proxyReplyUserId;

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

    public String getReplyId() {
        return replyId;
    }

    public void setReplyId(String replyId) {
        this.replyId = replyId;
    }

    /**
     * This is the user who answers the forwarded reply in place of the original replier. It stays
     * null until set.
     */
    public String getProxyReplyUserId() {
        return proxyReplyUserId;
    }

    public void setProxyReplyUserId(String proxyReplyUserId) {
        this.proxyReplyUserId = proxyReplyUserId;
    }
}
