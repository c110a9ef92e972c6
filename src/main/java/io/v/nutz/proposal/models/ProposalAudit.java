/*
 * 提案审核记录 proposal_audit：各节点的审核意见，other 存放该次审核附带的 JSON 信息。
 */
package io.v.nutz.proposal.models;

import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.EL;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Prev;
import org.nutz.dao.entity.annotation.Table;

@Table("proposal_audit")
public class ProposalAudit {

    // 主键，插入时生成 uuid
    @Name
    @Prev(els = @EL("uuid()"))
    private String id;

    // 所属提案 id
    @Column
    private String proposalId;

    // 审核人 id
    @Column
    private String userId;

    // 附加信息（JSON 文本或字典编码）
    @Column
    private String other;

    // 审核人签名 id（sys_signature）
    @Column
    private String signId;

    // 审核时间（yyyy-MM-dd HH:mm:ss）
    @Column
    private String auditTime;

    /**
     * The uuid() expression sets the id before insert. ProposalInfo refers to audit rows by this
     * id.
     */
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * other is kept as raw text. Nothing here parses the JSON or checks a dictionary code, so
     * readers must tell the two forms apart themselves.
     */
    public String getOther() {
        return other;
    }

    public void setOther(String other) {
        this.other = other;
    }

    public String getProposalId() {
        return proposalId;
    }

    public void setProposalId(String proposalId) {
        this.proposalId = proposalId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getSignId() {
        return signId;
    }

    public void setSignId(String signId) {
        this.signId = signId;
    }

    /**
     * auditTime is a String in the pattern DateUtil.getDateTime produces, so sorting it as text
     * also sorts it by time.
     */
    public String getAuditTime() {
        return auditTime;
    }

    public void setAuditTime(String auditTime) {
        this.auditTime = auditTime;
    }
}
