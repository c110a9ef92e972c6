/*
 * Records a principal-read opinion on proposals and can undo it. audit expands each given id to
 * its conjoined group and inserts the ProposalAudit once. It then stores that audit's id as the
 * only entry of secretaryOpinions on every proposal in the union, and advances them to the next
 * state when the PRINCIPALREAD node is enabled. revoke clears the opinion fields for one conjoined
 * group and, with the node enabled, sets the group back to PRINCIPALREAD.
 */
package io.v.nutz.proposal.services.impl;

import io.v.nutz.proposal.constants.ProposalState;
import io.v.nutz.proposal.constants.ProposalStateDirectionEnum;
import io.v.nutz.proposal.models.ProposalAudit;
import io.v.nutz.proposal.models.ProposalInfo;
import io.v.nutz.proposal.services.ProposalCommonService;
import io.v.nutz.proposal.services.ProposalPrincipalReadService;
import io.v.nutz.proposal.services.ProposalProcessService;
import io.v.nutz.service.impl.ViServiceImpl;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.ioc.aop.Aop;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;

@IocBean(args = {"refer:dao"})
public class ProposalPrincipalReadServiceImpl extends ViServiceImpl implements ProposalPrincipalReadService {

    @Inject
    private ProposalCommonService proposalCommonService;
    @Inject
    private ProposalProcessService proposalProcessService;


    public ProposalPrincipalReadServiceImpl(Dao dao) {
        super(dao);
    }

    @Override
    public void audit(ProposalAudit audit, List<String> proposalIds) {
        boolean isNode = proposalProcessService.isNode(ProposalState.PRINCIPALREAD);
        // A set drops duplicates when two requested ids belong to the same conjoined group, so
        // each proposal appears once in the in-clause.
        Set<String> allIds = new HashSet<>();
        for (String id : proposalIds) {
            List<String> conjoin = proposalCommonService.findConjoin(id);
            allIds.addAll(conjoin);
        }

        // The id is read right after insert, so it has to be set once the insert completes.
        dao().insert(audit);

        List<String> secretaryOpinionIdList = List.of(audit.getId());

        // The single-element list replaces any earlier secretaryOpinions value rather than
        // appending to it.
        Chain chain = Chain.make("secretaryOpinions", secretaryOpinionIdList);
        if (isNode) {
            int afterStateCode = proposalProcessService.getSomeNodeNextStateCode(ProposalState.PRINCIPALREAD, ProposalStateDirectionEnum.NEXT);
            chain.add("stateCode", afterStateCode);
        }
        // One update covers every id in the union, so all grouped proposals get the same opinion
        // and, with the node on, the same next state.
        Cnd cnd = Cnd.where("id", "in", allIds);
        dao().update(ProposalInfo.class, chain, cnd);

    }

    // Wrapped by the txREAD_COMMITTED interceptor; executorOpinion is cleared together with
    // secretaryOpinions.
    @Override
    @Aop("txREAD_COMMITTED")
    public void revoke(String proposalId) {
        List<String> conjoinIdList = proposalCommonService.findConjoin(proposalId);
        boolean isNode = proposalProcessService.isNode(ProposalState.PRINCIPALREAD);
        Chain chain = Chain.make("executorOpinion", null);
        chain.add("secretaryOpinions", null);
        if (isNode) {
            chain.add("stateCode", ProposalState.PRINCIPALREAD);
        }
        dao().update(ProposalInfo.class, chain, Cnd.where("id", "in", conjoinIdList));
    }


}
