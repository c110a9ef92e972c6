/*
 * Reminds a proposal's creator. It loads the ProposalInfo by id, picks one of two hutool
 * templates by whether the count of seconders who agreed reaches the configured seconder number,
 * fills its {} slots in order with the proposal name and that count, and sends the text to the
 * creator through MsgApi.
 */
package io.v.nutz.proposal.services.impl;

import cn.hutool.core.util.StrUtil;

import io.v.nutz.base.utils.MsgApi;
import io.v.nutz.proposal.models.ProposalConfig;
import io.v.nutz.proposal.models.ProposalInfo;
import io.v.nutz.proposal.models.ProposalSeconded;
import io.v.nutz.proposal.services.ProposalProgressService;
import io.v.nutz.service.impl.ViServiceImpl;
import io.v.nutz.sys.models.Sys_user;

import java.util.List;
import java.util.Map;

import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;

@IocBean(args = {"refer:dao"})
public class ProposalProgressServiceImpl extends ViServiceImpl<ProposalInfo> implements ProposalProgressService {

    @Inject
    private MsgApi msgApi;

    public ProposalProgressServiceImpl(Dao dao) {
        super(dao);
    }

    @Override
    public void remindProposalCreator(String proposalId) {
        ProposalInfo proposalInfo = dao().fetch(ProposalInfo.class, proposalId);
        Sys_user creator = dao().fetch(Sys_user.class, proposalInfo.getCreateUser());
        int alreadyAttachedNumber = dao().count(ProposalSeconded.class, Cnd.where("proposalId", "=", proposalId).and("isAgree", "=", true));// 已附议数量

        int seconderNum = dao().fetch(ProposalConfig.class).getSeconderNum();
        String proposerAttchedMsg = alreadyAttachedNumber >= seconderNum ? "您的《{}》提案，已经附议完成，但还未提交，请关注！\n" :
                "您的《{}》提案，已经有（{}）人附议，但还没有达到提交的要求数量，请关注！\n";
        msgApi.sendMsg(StrUtil.format(proposerAttchedMsg, proposalInfo.getProposalName(), alreadyAttachedNumber), List.of(Map.of("touser", creator.getLoginname())), List.of(Map.of("tool", MsgApi.sendTool.wechat_enterprise.name())));
    }
}
