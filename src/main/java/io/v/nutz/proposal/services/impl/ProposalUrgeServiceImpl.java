/*
 * Records an urge against a proposal and notifies the contacts of its undertaking units that are
 * not yet finished. doUrge loads the proposal, queries users holding either of two role ids on
 * each unfinished unit, and inserts a ProposalUrge stamped with the current Shiro principal. It
 * then sends a template SMS to each contact with a mobile number, all inside one READ_COMMITTED
 * transaction.
 */
package io.v.nutz.proposal.services.impl;

import cn.wizzer.framework.base.Result;

import io.v.nutz.base.utils.DateUtil;
import io.v.nutz.base.utils.RCSCloudAPI;
import io.v.nutz.proposal.models.ProposalInfo;
import io.v.nutz.proposal.models.ProposalUrge;
import io.v.nutz.proposal.services.ProposalInfoService;
import io.v.nutz.proposal.services.ProposalUrgeService;
import io.v.nutz.service.impl.ViServiceImpl;
import io.v.nutz.sys.services.SysUserService;
import io.v.nutz.util.ShiroUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.entity.Record;
import org.nutz.dao.sql.Sql;
import org.nutz.dao.util.cri.Static;
import org.nutz.ioc.aop.Aop;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Strings;

@IocBean(args = {"refer:dao"})
public class ProposalUrgeServiceImpl extends ViServiceImpl<ProposalUrge> implements ProposalUrgeService {

    @Inject
    private SysUserService sysUserService;
    @Inject
    private ProposalInfoService proposalInfoService;

    // The IoC container supplies the bean named "dao" through this constructor.
    public ProposalUrgeServiceImpl(Dao dao) {
        super(dao);
    }

    @Override
    @Aop("txREAD_COMMITTED")
    public Object doUrge(String proposalId) {
        ProposalInfo proposalInfo = proposalInfoService.fetch(proposalId);
        // 查找尚未办结的承办单位的负责人、分管校领导
        Cnd cnd = Cnd.NEW();
        // The $condition placeholder is filled from cnd by setCondition.
        Sql sql = Sqls.create("SELECT\n" +
                "\tsu.mobile,\n" +
                "\tsu.username,\n" +
                "\tpu.unitName,\n" +
                "\tpru.undertakeId\n" +
                "FROM\n" +
                "\tproposal_relation_undertake pru\n" +
                "\tLEFT JOIN proposal_undertake pu ON pu.id = pru.undertakeId\n" +
                "\tLEFT JOIN sys_user_role sur ON sur.cbdwid = pru.undertakeId\n" +
                "\tLEFT JOIN sys_user su ON su.id = sur.userId\n    $condition\n"
        );
        cnd.and("pru.proposalId", "=", proposalId);
        // A unit counts as unfinished if any of the five flags is not true; IS NOT TRUE also
        // matches NULL flags.
        cnd.and(new Static("(pru.isMake IS NOT TRUE OR pru.isReply IS NOT TRUE OR pru.isMakePass IS NOT TRUE OR pru.isReplyPass IS NOT TRUE OR pru.isCommitteePass IS NOT TRUE)"));
        cnd.where().andIn("sur.roleId", "2b17b5d68c754914b4637dddb66ea4ed", "15e6c978ddd492df1ab53dade256c8fa");
        sql.setCondition(cnd);
        List<Record> list = sysUserService.list(sql);
        ProposalUrge urge = new ProposalUrge();
        urge.setProposalId(proposalId);
        urge.setUrgeUserName(ShiroUtil.getPrincipalProperty("username").toString());
        urge.setUrgeLoginName(ShiroUtil.getPrincipalProperty("loginname").toString());
        urge.setOperateUserId(ShiroUtil.getPrincipalProperty("id").toString());
        urge.setOperateTime(DateUtil.getDateTime());
        urge.setUrgeContent("您好，您有【'" + proposalInfo.getProposalName() + "'】提案尚未答复，请尽快登录智慧工会平台提案系统进行答复");
        // The urge is inserted before the empty-result check, so it is stored even when the error
        // is returned.
        insert(urge);

        // 有手机号的发短信提醒，没有手机号的单位名称返回给调用方
        List returnList = new ArrayList();
        Set<String> sentMobiles = new HashSet<>();
        if (!list.isEmpty()) {
            list.forEach(v -> {
                if (Strings.isNotBlank(v.getString("mobile"))) {
                    // One SMS goes out per distinct mobile, with the proposal name bound to the
                    // template parameter @1@.
                    if (sentMobiles.add(v.getString("mobile"))) RCSCloudAPI.sendTplSms("002595a3587449738e458d8766738317", v.getString("mobile"), "@1@=[" + proposalInfo.getProposalName() + "]", " ");
                } else {
                    returnList.add(v.getString("unitName"));
                }
            });
        } else {
            return Result.error("未找到单位负责人或分管校领导");
        }
        return returnList;
    }
}
