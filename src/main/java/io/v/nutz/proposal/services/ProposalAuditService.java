/*
 * Declares the audit-record service for ProposalAudit entities, and adds a lookup that takes an
 * array of audit ids.
 */
package io.v.nutz.proposal.services;

import io.v.nutz.proposal.models.ProposalAudit;
import io.v.nutz.service.ViService;

public interface ProposalAuditService extends ViService<ProposalAudit> {

    /**
     * 获取提案审查信息
     *
     * @param ids
     *
     * @return
     */
    Object getAuditRecordList(String[] ids);
}
