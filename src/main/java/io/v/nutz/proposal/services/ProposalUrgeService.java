/*
 * Declares the urge action for a proposal, alongside the ViService operations inherited for
 * ProposalUrge.
 */
package io.v.nutz.proposal.services;

import io.v.nutz.proposal.models.ProposalUrge;
import io.v.nutz.service.ViService;

public interface ProposalUrgeService extends ViService<ProposalUrge> {
     Object doUrge(String proposalId);
}
