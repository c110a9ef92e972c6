/*
 * Builds a reminder text for a proposal's creator. It loads the ProposalInfo by id and fills a
 * two-line hutool template, whose {} slots are taken in order by the proposal name twice and then
 * the seconded count.
 */
package io.v.nutz.proposal.services.impl;

import cn.hutool.core.util.StrUtil;

import io.v.nutz.proposal.models.ProposalInfo;
import io.v.nutz.proposal.services.ProposalProgressService;
import io.v.nutz.service.impl.ViServiceImpl;

import org.nutz.dao.Dao;
import org.nutz.ioc.loader.annotation.IocBean;

@IocBean(args = {"refer:dao"})
public class ProposalProgressServiceImpl extends ViServiceImpl<ProposalInfo> implements ProposalProgressService {

    public ProposalProgressServiceImpl(Dao dao) {
        super(dao);
    }

    @Override
    public void remindProposalCreator(String proposalId) {
        ProposalInfo proposalInfo = dao().fetch(ProposalInfo.class, proposalId);
        // Starts at 0, and nothing in this method changes it.
        int alreadyAttachedNumber = 0;// 已附议数量

        String proposerAttchedMsg = "您的《{}》提案，已经附议完成，但还未提交，请关注！\n" +
                "您的《{}》提案，已经有（{}）人附议，但还没有达到提交的要求数量，请关注！\n";
        StrUtil.format(proposerAttchedMsg, proposalInfo.getProposalName(), proposalInfo.getProposalName(), alreadyAttachedNumber);
    }
}
