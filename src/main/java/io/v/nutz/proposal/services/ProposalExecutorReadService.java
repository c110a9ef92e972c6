/*
 * Service for the executor read stage: it performs the current node's action on a batch of
 * proposals, or revokes one proposal.
 */
package io.v.nutz.proposal.services;

import io.v.nutz.proposal.models.ProposalAudit;

import java.util.List;

public interface ProposalExecutorReadService {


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
