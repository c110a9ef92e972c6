package io.v.nutz.proposal.services.impl;

import cn.wizzer.framework.page.Pagination;

import io.v.nutz.base.utils.DateUtil;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.proposal.constants.ProposalState;
import io.v.nutz.proposal.constants.ProposalStateDirectionEnum;
import io.v.nutz.proposal.models.ProposalInfo;
import io.v.nutz.proposal.models.ProposalReply;
import io.v.nutz.proposal.models.ProposalSearch;
import io.v.nutz.proposal.services.ProposalCommonService;
import io.v.nutz.proposal.services.ProposalLeaderAuditService;
import io.v.nutz.proposal.services.ProposalProcessService;
import io.v.nutz.service.impl.ViServiceImpl;
import io.v.nutz.todoTask.TodoTask;
import io.v.nutz.todoTask.TodoTaskEnum;
import io.v.nutz.todoTask.TodoTaskInterface;
import io.v.nutz.web.commons.utils.ShiroUtil;

import java.util.List;

import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Strings;
import org.nutz.lang.util.NutMap;

/**
 * 校领导审核
 */
@IocBean(args = {"refer:dao"})
public class ProposalLeaderAuditServiceImpl extends ViServiceImpl<ProposalReply> implements ProposalLeaderAuditService {

    @Inject
    private ProposalProcessService proposalProcessService;
    @Inject
    private ProposalCommonService proposalCommonService;
    @Inject
    private TodoTaskInterface todoTaskInterface;

    // The dao comes from the IoC bean args and is handed to the base service, which backs every
    // dao() call here.
    public ProposalLeaderAuditServiceImpl(Dao dao) {
        super(dao);
    }

    @Override
    public Pagination pageData(PageForm page, Cnd cnd, ProposalSearch search) {
        // With the node enabled, audit status is read from pr.isLeaderAudit plus the proposal
        // stateCode; with it disabled, the filters below use whether pr.leaderId is set instead.
        boolean isNode = proposalProcessService.isNode(ProposalState.LEADERAUDIT);
        // Any value other than exactly "true", including null, yields 0, so "false" maps to
        // unaudited; a blank value never uses this flag because it takes the else branch below.
        int auditFlag = "true".equals(search.getIsAudit()) ? 1 : 0;// 已审核标识位
        // The subqueries add isConjoin, true when some proposal_conjoin row's JSON array holds
        // this proposal id, and underTakeNameUser, the comma-joined names of users holding the
        // @XLD role for the reply's unit. WHERE and GROUP BY come only from the cnd that replaces
        // $condition.
        Sql sql = Sqls.create(COMMON_SQL).setParam("XLD", "153cba3fb88b4c88b7c1002f0eb63749");

        sql.setParam("temp_undertakeType", new Object[]{1});

        // Users with T04 but none of sysadmin, tamange or A06 see only replies whose unit is in
        // the list returned for their user id and the same role id bound to @XLD.
        if (!ShiroUtil.hasAnyRoles("sysadmin, tamange,A06") && ShiroUtil.hasAnyRoles("T04")) {
            List<String> underTakeId = proposalProcessService.getUnderTakeId((String) ShiroUtil.getPrincipalProperty("id"), "153cba3fb88b4c88b7c1002f0eb63749");
            cnd.and("pr.replyUnitId", "in", underTakeId);
        }
        //按审核状态筛选
        if (Strings.isNotBlank(search.getIsAudit())) {
            sql.setVar("temp_con", "AND isLeaderAudit=%d".formatted(auditFlag));
            if (isNode) {
                // Example: isAudit "true" adds stateCode >= LEADERAUDIT and isLeaderAudit = 1, so
                // audited proposals that have since moved on still appear; "false" adds stateCode
                // = LEADERAUDIT and isLeaderAudit = 0.
                cnd.and("info.stateCode", search.getIsAudit().equals("true") ? ">=" : "=", ProposalState.LEADERAUDIT);
                cnd.and("pr.isLeaderAudit", "=", auditFlag);
            } else {
                // Without the node, audited means a leaderId was recorded: "true" adds leaderId is
                // not null, and any other non-blank value adds leaderId is null.
                cnd.and("pr.leaderId", search.getIsAudit().equals("true") ? "is not" : "is", null);
                cnd.and("info.stateCode", ">=", ProposalState.LEADERAUDIT);//默认查询校领导审核及之后状态的
            }
        } else {
            cnd.and("info.stateCode", ">=", ProposalState.LEADERAUDIT);//默认查询校领导审核及之后状态的
        }
        // Only proposals whose resultCode is determine and only host replies (underTakeType 1,
        // shown as 主办 in the select) are listed.
        cnd.and("info.resultCode", "=", "determine");
        cnd.and("pr.underTakeType", "=", 1);
        // Grouping by info.id collapses several host replies of one proposal into one row, so the
        // page counts proposals rather than replies.
        cnd.groupBy("info.id");
        // Attached after every cnd.and call, so the rendered $condition carries the role, audit
        // and fixed filters together.
        sql.setCondition(cnd);
        return list(page, sql);
    }

    // Runs the interface's COMMON_SQL under the caller's cnd alone, paged like pageData.
    @Override
    public Pagination pageDataByUnitAdmin(PageForm page, Cnd cnd) {
        Sql sql = Sqls.create(COMMON_SQL).setParam("XLD", "153cba3fb88b4c88b7c1002f0eb63749");
        sql.setCondition(cnd);
        return list(page, sql);
    }


    // 查找该提案的协办记录：CHILD_COMMON_SQL 限定为该提案的协办（underTakeType 2）行
    @Override
    public List<NutMap> getHelpUnitRecords(String proposalId) {
        Sql sql = Sqls.create(CHILD_COMMON_SQL).setParam("XLD", "153cba3fb88b4c88b7c1002f0eb63749");
        Cnd cnd = Cnd.NEW();
        cnd.and("pr.underTakeType", "=", 2);
        cnd.and("pr.proposalId", "=", proposalId);
        sql.setCondition(cnd);
        return listMap(sql);
    }

    // Expects reply to carry proposalId, replyUnitId, leaderCheckNumber, leaderSignId and
    // leaderCheckOpinion; the current principal's id becomes leaderId on every updated record.
    @Override
    public void audit(ProposalReply reply) {

        String proposalId = reply.getProposalId();
        String replyUnitId = reply.getReplyUnitId();//选择哪一个主办单位
        String auditTime = DateUtil.getDateTime();
        String auditUserId = (String) ShiroUtil.getPrincipalProperty("id");
        String leaderCheckOpinion = reply.getLeaderCheckOpinion();
        List<String> conjoinIdList = proposalCommonService.findConjoin(proposalId);
        List<String> underTakeList = proposalCommonService.getUnderTakeByLeaderAndProId(replyUnitId, proposalId);
        // Only replies of those units that share the submitted leaderCheckNumber are stamped, so
        // one leader decision covers the matching records across the whole group.
        List<ProposalReply> sameUnitReplyRecord = dao().query(ProposalReply.class, Cnd.where("proposalId", "in", conjoinIdList)
                .and("replyUnitId", "in", underTakeList)
                .and("leaderCheckNumber", "=", reply.getLeaderCheckNumber()));


        sameUnitReplyRecord.forEach(v -> {

            v.setLeaderId(auditUserId);
            v.setLeaderCheckTime(auditTime);
            v.setLeaderSignId(reply.getLeaderSignId());
            v.setIsLeaderAudit(true);
            v.setLeaderCheckOpinion(leaderCheckOpinion);
        });
        // Written as a batch before the count below, so the rows just stamped no longer count as
        // pending.
        dao().update(sameUnitReplyRecord);
        // 1. 判断节点是否启用
        boolean isNode = proposalProcessService.isNode(ProposalState.LEADERAUDIT);
        // 2. 判断同一个合并组的提案，还没有进行校领导审核的提案是否存在（协办单位无需答复时只看主办）
        Cnd pendingCnd = Cnd.where("proposalId", "in", conjoinIdList).and("isLeaderAudit", "=", 0);
        if (!proposalProcessService.getProposalConfig().getSlaveUnitConfig().getIsNeedReply()) {
            pendingCnd.and("undertakeType", "=", 1);
        }
        int count = dao().count(ProposalReply.class, pendingCnd);
        // 合并提案，包括本身：节点启用且同组全部审核完成时才流转
        if (isNode && count == 0) conjoinIdList.forEach(v -> {
            // 流转到下一环节
            // The next state is looked up from the LEADERAUDIT node alone, so every proposal in
            // the group gets the same stateCode.
            Integer stateCode = this.proposalProcessService.getSomeNodeNextStateCode(ProposalState.LEADERAUDIT, ProposalStateDirectionEnum.NEXT);
            ProposalInfo proposalInfo = dao().fetch(ProposalInfo.class, v);
            proposalInfo.setStateCode(stateCode);
            // updateIgnoreNull skips fields that are null on the fetched entity, so only non-null
            // values, here the new stateCode, are written back.
            dao().updateIgnoreNull(proposalInfo);
        });


        // 完成待办
        List<ProposalReply> proposalReplies = dao().query(ProposalReply.class, Cnd.where("proposalId", "in", conjoinIdList)
                .and("replyUnitId", "in", underTakeList));
        proposalReplies.forEach(item -> {
            TodoTask todoTask = dao().fetch(TodoTask.class, item.getLeaderAuditReplyTaskId());
            if (todoTask != null) {
                // Reads loginname through io.v.nutz.util.ShiroUtil rather than the imported web
                // ShiroUtil used elsewhere in this class.
                todoTask.setProcessorId(io.v.nutz.util.ShiroUtil.getPrincipalProperty("loginname").toString());
                todoTask.setStatus(TodoTaskEnum.TaskStatus.COMPLETE.name());
                todoTaskInterface.updateTask(todoTask);
            }
        });


    }

}
