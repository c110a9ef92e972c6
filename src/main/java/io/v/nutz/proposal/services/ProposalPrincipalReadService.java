/*
 * Service for the principal read stage, with the same audit and revoke pair as
 * ProposalExecutorReadService but extending the raw ViService.
 */
package io.v.nutz.proposal.services;

import io.v.nutz.proposal.models.ProposalAudit;
import io.v.nutz.service.ViService;

import java.util.List;

public interface ProposalPrincipalReadService extends ViService {

    /**
     * 执行当前节点行为
     * @param audit
     * @param proposalId
     */
    void audit(ProposalAudit audit, List<String> proposalId);


    /**
     * 撤回
     * @param proposalId
     */
    void revoke(String proposalId);
}
