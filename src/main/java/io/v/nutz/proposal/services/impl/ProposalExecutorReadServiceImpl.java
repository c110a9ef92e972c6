/*
 * Records or withdraws the executor's reading opinion and moves each proposal's whole conjoined
 * group together. audit inserts the ProposalAudit and writes its id into executorOpinion for every
 * proposal conjoined with a requested one. revoke clears that field for one proposal's group. In
 * both, the state code changes only when ProposalProcessService reports EXECUTORREAD as a node of
 * the process.
 */
package io.v.nutz.proposal.services.impl;

import io.v.nutz.proposal.constants.ProposalState;
import io.v.nutz.proposal.constants.ProposalStateDirectionEnum;
import io.v.nutz.proposal.models.ProposalAudit;
import io.v.nutz.proposal.models.ProposalInfo;
import io.v.nutz.proposal.services.ProposalCommonService;
import io.v.nutz.proposal.services.ProposalExecutorReadService;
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@IocBean(args = {"refer:dao"})
public class ProposalExecutorReadServiceImpl extends ViServiceImpl implements ProposalExecutorReadService {
    private static final Logger log = LoggerFactory.getLogger(ProposalExecutorReadServiceImpl.class);
    public ProposalExecutorReadServiceImpl(Dao dao) {
        super(dao);
    }

    @Inject
    private ProposalProcessService proposalProcessService;

    @Inject
    private ProposalCommonService proposalCommonService;

    // Ids from overlapping conjoined groups are gathered in a set, so a proposal reached through
    // two requested ids is updated once. The insert comes before the loop because each update
    // stores audit.getId().
    @Override
    public void audit(ProposalAudit audit, List<String> proposalIds) {


        boolean isNode = proposalProcessService.isNode(ProposalState.EXECUTORREAD);
        Set<String> allIds = new HashSet<>();
        for (String id : proposalIds) {
            List<String> conjoin = proposalCommonService.findConjoin(id);
            allIds.addAll(conjoin);
        }
        dao().insert(audit);

        allIds.forEach(v ->{
            Chain chain = Chain.make("executorOpinion", audit.getId());
            if (isNode) {
                // Looks up the next state after EXECUTORREAD in the forward direction, so every
                // proposal in the set moves to the same code.
                int afterStateCode = proposalProcessService.getSomeNodeNextStateCode(ProposalState.EXECUTORREAD, ProposalStateDirectionEnum.NEXT);
                chain.add("stateCode",afterStateCode);
            }
            Cnd cnd = Cnd.where("id", "=", v);
            dao().update(ProposalInfo.class, chain, cnd);
        });



    }

    // Runs in a READ_COMMITTED transaction, so the whole group is updated together or not at all.
    // When EXECUTORREAD is a node, the group is put back to that state, undoing the forward step
    // that audit made.
    @Override
    @Aop("txREAD_COMMITTED")
    public void revoke(String proposalId) {
        List<String> conjoinIdList = proposalCommonService.findConjoin(proposalId);

        boolean isNode = proposalProcessService.isNode(ProposalState.EXECUTORREAD);

        Chain chain = Chain.make("executorOpinion", null);
        if (isNode) {
            chain.add("stateCode", ProposalState.EXECUTORREAD);
        }

        dao().update(ProposalInfo.class,chain,Cnd.where("id", "in", conjoinIdList));

    }


}
