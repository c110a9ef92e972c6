/*
 * Feedback service for ProposalFeedback entities; it adds a list of one proposal's feedback as
 * NutMap rows.
 */
package io.v.nutz.proposal.services;

import io.v.nutz.proposal.models.ProposalFeedback;
import io.v.nutz.service.ViService;

import java.util.List;

import org.nutz.lang.util.NutMap;

public interface ProposalFeedBackService extends ViService<ProposalFeedback> {

    /**
     * 获取反馈列表
     *
     * @param proposalId
     *
     * @return
     */
    List<NutMap> getFeedbackList(String proposalId);

}
