/*
 * Drives the case-unit confirmation step of proposal handling. pageData lists proposals around the
 * CASEUNIT state together with joined lookup names. audit moves a batch of proposals past that
 * state: it records an audit, assigns host and help units, rebuilds reply rows and pushes a to-do
 * task. It also regroups joint-handling (conjoin) records. revoke puts a proposal's conjoin group
 * back to CASEUNIT. All methods write through the shared Dao passed to the constructor, and they
 * read conjoin membership from JSON arrays stored in proposal_conjoin.proposalIds.
 */
package io.v.nutz.proposal.services.impl;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.StrUtil;
import cn.wizzer.framework.page.Pagination;

import io.v.nutz.modules.models.PageForm;
import io.v.nutz.proposal.constants.ProposalState;
import io.v.nutz.proposal.constants.ProposalStateDirectionEnum;
import io.v.nutz.proposal.models.ProposalAudit;
import io.v.nutz.proposal.models.ProposalBranchLeaderAudit;
import io.v.nutz.proposal.models.ProposalConjoin;
import io.v.nutz.proposal.models.ProposalInfo;
import io.v.nutz.proposal.models.ProposalReply;
import io.v.nutz.proposal.models.ProposalSearch;
import io.v.nutz.proposal.services.ProposalCaseConfirmService;
import io.v.nutz.proposal.services.ProposalCaseService;
import io.v.nutz.proposal.services.ProposalCommonService;
import io.v.nutz.proposal.services.ProposalInfoService;
import io.v.nutz.proposal.services.ProposalProcessService;
import io.v.nutz.service.impl.ViServiceImpl;
import io.v.nutz.sys.models.User;
import io.v.nutz.todoTask.TodoTask;
import io.v.nutz.todoTask.TodoTaskEnum;
import io.v.nutz.todoTask.TodoTaskInterface;
import io.v.nutz.web.commons.base.Globals;

import java.util.ArrayList;
import java.util.List;

import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.FieldFilter;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.dao.sql.SqlType;
import org.nutz.dao.util.Daos;
import org.nutz.ioc.aop.Aop;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.json.Json;
import org.nutz.lang.Lang;
import org.nutz.lang.Strings;
import org.nutz.lang.random.R;
import org.nutz.lang.util.NutMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 提案从这里开始办理
 */
@IocBean(args = "refer:dao")
public class ProposalCaseConfirmServiceImpl extends ViServiceImpl implements ProposalCaseConfirmService {

    private static final Logger log = LoggerFactory.getLogger(ProposalCaseConfirmServiceImpl.class);

    /**
     * Supplies sortAndSearch, listPageMap and listMap, which pageData and audit use to filter and
     * run their raw SQL.
     */
    @Inject
    private ProposalInfoService proposalInfoService;

    /**
     * Resolves the state that follows CASEUNIT and generates proposal codes during audit.
     */
    @Inject
    private ProposalProcessService proposalProcessService;

    @Inject
    private ProposalCommonService proposalCommonService;

    @Inject
    private ProposalCaseService proposalCaseService;

    /**
     * Receives the to-do task pushed for the host unit's reply in audit.
     */
    @Inject
    private TodoTaskInterface todoTaskInterface;

    /**
     * The Dao is handed to ViServiceImpl, and every dao() call in this class uses it.
     */
    public ProposalCaseConfirmServiceImpl(Dao dao) {
        super(dao);
    }

    /**
     * 分页获取数据
     *
     * @param pageForm
     * @param search
     * @return
     */
    public Pagination pageData(PageForm pageForm, ProposalSearch search) {
        // Every condition built below is rendered into the $condition placeholder at the end of
        // the SQL text. That is why the SQL carries no WHERE clause of its own.
        Cnd cnd = Cnd.NEW();
        // isConjoin is true when any proposal_conjoin row's JSON proposalIds array contains this
        // proposal's id. canNotNum counts first-opinion rows for the proposal whose canTake is 0.
        Sql sql = Sqls.create(" SELECT\n" +
                " 	info.*,\n" +
                " 	su.username,\n" +
                " 	su.loginname,\n" +
                " 	state.stateName,\n" +
                " 	state.stateColor,\n" +
                " 	type.typeCode,\n" +
                " 	type.typeName,\n" +
                " 	jdh.jdhallname meetingName,\n" +
                " 	dbt.`code` delegationCode,\n" +
                " 	dbt.dbtname delegationName,\n" +
                " 	manner.`name` mannerName,\n" +
                " 	result.`name` resultName,\n" +
                " 	lalevel.`name` laLevelName,\n" +
                " 	(\n" +
                " 	 SELECT\n" +
                "  	    count( 1 ) > 0\n" +
                "     FROM\n" +
                "        proposal_conjoin\n" +
                "     where JSON_CONTAINS (proposalIds,JSON_QUOTE(info.id))\n" +
                "    ) AS isConjoin,\n" +
                " 	(select count(1) from proposal_under_take_first_opinion where proposalId = info.id and canTake = 0) AS canNotNum\n" +
                " FROM\n" +
                " 	proposal_info info\n" +
                " 	LEFT JOIN `user` su ON su.id = info.createUser\n" +
                " 	LEFT JOIN proposal_state state ON state.stateCode = info.stateCode\n" +
                " 	LEFT JOIN proposal_type type ON type.id = info.typeId\n" +
                " 	LEFT JOIN jdh_jdhxx jdh ON jdh.id = info.teacherMeetingId\n" +
                " 	LEFT JOIN jdh_dbt dbt ON dbt.id = info.delegationId\n" +
                " 	LEFT JOIN sys_dict manner ON manner.`code` = info.mannerCode\n" +
                " 	LEFT JOIN sys_dict result ON result.`code` = info.resultCode\n" +
                " 	LEFT JOIN sys_dict lalevel ON lalevel.`code` = info.determineTypeCode\n" +
                "	$condition\n");
        // isAudit selects the state window. "true" means already confirmed: at least EXECUTORREAD
        // but not CASEUNIT. Any other non-blank value means still waiting, exactly CASEUNIT. A
        // blank value means CASEUNIT or any later state.
        if (Strings.isNotBlank(search.getIsAudit())) {
            if(search.getIsAudit().equals("true")){
                cnd.and("info.stateCode", ">=", ProposalState.EXECUTORREAD);
                cnd.and("info.stateCode", "!=", ProposalState.CASEUNIT);
            }else{
                cnd.and("info.stateCode", "=", ProposalState.CASEUNIT);
            }
        } else {
            cnd.and("info.stateCode", ">=", ProposalState.CASEUNIT);
        }
        cnd.asc("info.proposalCode");
        // Runs after the proposalCode ordering is set, so any conditions it adds come after that
        // ordering in the same Cnd.
        proposalInfoService.sortAndSearch(cnd, pageForm, search);
        // Grouping by info.id keeps one row per proposal in the page.
        cnd.groupBy("info.id");
        sql.setCondition(cnd);
        return proposalInfoService.listPageMap(pageForm.getPageNumber(), pageForm.getPageSize(), sql);
    }

    /**
     * 办理
     *
     * @param proposalIds
     * @param resultCode
     * @param determineTypeCode
     * @param hostUnit
     * @param helpUnits
     * @param typeId
     * @param audit
     */
    @Aop("txREAD_COMMITTED")
    public void audit(List<String> proposalIds, String resultCode, String determineTypeCode, String hostUnit, List<String> helpUnits, String typeId, ProposalAudit audit) {
        // The host unit, help units and the full id batch are stored as JSON in the audit's other
        // field, so the audit row records what it was applied to.
        NutMap otherNutMap = NutMap.NEW()
                .addv("hostUnit", hostUnit)
                .addv("helpUnit", helpUnits)
                .addv("conJoin", proposalIds);
        audit.setOther(Json.toJson(otherNutMap));
        // The audit is inserted first because its id is written into each proposal's
        // caseUnitAuditId below.
        dao().insert(audit);
        // Computed once before the loop, so every proposal in the batch moves to the same next
        // state.
        int caseConfirmAfterStateCode = proposalProcessService.getSomeNodeNextStateCode(ProposalState.CASEUNIT, ProposalStateDirectionEnum.NEXT);
        // Only these result codes get reply rows and a to-do task. The same three codes decide
        // whether determineTypeCode is kept.
        List<String> dolist = Lang.list("determine","opinion","notGive");
        // Collects the login names of users holding the given role within the host unit. They
        // become the processors of every to-do task pushed in this call.
        Sql sql = Sqls.create("SELECT\n" +
                "	su.loginname,\n" +
                "	su.username\n" +
                "FROM\n" +
                "	sys_user_role sur\n" +
                "	LEFT JOIN sys_user su ON su.id = sur.userId\n" +
                "where sur.roleId = @roleId and sur.cbdwid = @cbdwid\n")
                .setParam("roleId", "2b17b5d68c754914b4637dddb66ea4ed")
                .setParam("cbdwid", hostUnit)
                ;
        List<NutMap> listMap = proposalInfoService.listMap(sql);
        List<TodoTask.Processor> processors = new ArrayList<>();
        listMap.forEach(
                u -> {
                    TodoTask.Processor pro = new TodoTask.Processor();
                    pro.setProcessorId(u.getString("loginname"));
                    processors.add(pro);
                }
        );
        // The teacher meeting is read from the first id only and then used to generate codes for
        // the whole batch. An empty proposalIds list makes get(0) throw IndexOutOfBoundsException.
        String someProposalId = proposalIds.get(0);
        // The FieldFilter restricts the fetch to the teacherMeetingId field, which is the only
        // value read from this object.
        ProposalInfo someProposal = Daos.ext(dao(), FieldFilter.create(ProposalInfo.class, "^teacherMeetingId$"))
                .fetch(ProposalInfo.class, someProposalId);
        // Stops before any proposal row is changed; the exception rolls back the audit row
        // inserted above, as any failure later in the batch rolls back the proposals before it.
        if(Lang.isEmpty(someProposal) || StrUtil.isBlank(someProposal.getTeacherMeetingId())){
            log.error("提案列表{},提案{}错误", proposalIds, someProposalId);
            throw new RuntimeException("参数错误");
        }
        String teacherMeetingId = someProposal.getTeacherMeetingId();
        //移除原有的承办信息
        dao().clear(ProposalReply.class, Cnd.where("proposalId", "in", proposalIds));
        dao().clear(ProposalBranchLeaderAudit.class, Cnd.where("proposalId", "in", proposalIds));
        for (String id : proposalIds) {
            Chain updateChain = Chain.make("typeId", typeId);
            updateChain.add("resultCode", resultCode);
            updateChain.add("caseUnitAuditId", audit.getId());
            updateChain.add("stateCode", caseConfirmAfterStateCode);
            // A code is generated on every pass but used only when the result code changes. For
            // example, a stored "determine" with a new "opinion" gets a new code, while an
            // unchanged "opinion" keeps its old one; a proposal with no result yet gets a code.
            String proposalCode = proposalProcessService.getProposalCode(teacherMeetingId, resultCode);
            ProposalInfo proposalInfo = dao().fetch(ProposalInfo.class, id);
            if(!resultCode.equals(proposalInfo.getResultCode())) {
                updateChain.add("proposalCode", proposalCode);
            }
            // For a result code outside determine/opinion/notGive, determineTypeCode is written as
            // null, clearing any earlier value.
            updateChain.add("determineTypeCode", resultCode.equals("determine") || resultCode.equals("opinion") || resultCode.equals("notGive")
                    ? determineTypeCode
                    : null);
            dao().update(ProposalInfo.class, updateChain
                    , Cnd.where("id", "=", id));
            //主办单位
            ProposalBranchLeaderAudit hostBranchAudit = new ProposalBranchLeaderAudit();
            hostBranchAudit.setProposalId(id);
            hostBranchAudit.setIsAudit(false);
            hostBranchAudit.setUnderTakeId(hostUnit);
            hostBranchAudit.setIsMaster(true);
            dao().insert(hostBranchAudit);
            //协办单位
            helpUnits.forEach(
                    v -> {
                        ProposalBranchLeaderAudit helpBranchAudit = new ProposalBranchLeaderAudit();
                        helpBranchAudit.setProposalId(id);
                        helpBranchAudit.setIsAudit(false);
                        helpBranchAudit.setUnderTakeId(v);
                        helpBranchAudit.setIsMaster(false);
                        dao().insert(helpBranchAudit);
                    }
            );
            //承办单位
            if(dolist.contains(resultCode)) {
                // The same taskId is stored on the host reply and on the pushed task, which links
                // the task to that reply row.
                String taskId = TodoTaskInterface.createTaskId(R.UU16());
                ProposalReply hostReply = new ProposalReply();
                hostReply.setId(R.UU32());
                hostReply.setProposalId(id);
                hostReply.setReplyUnitId(hostUnit);
                hostReply.setUndertakeType(1);
                hostReply.setReplyNumber(1);
                hostReply.setLeaderCheckNumber(1);
                hostReply.setIsReply(false);
                hostReply.setIsLeaderAudit(false);
                hostReply.setReplyTaskId(taskId);
                dao().insert(ProposalReply.class, Chain.from(hostReply));
                //推送待办任务
                User user = dao().fetch(User.class, Cnd.where("id", "=", proposalInfo.getCreateUser()));
                TodoTask todoTask = new TodoTask();
                todoTask.setTaskId(taskId);
                todoTask.setSubject("【提案】" + proposalInfo.getProposalName() + "--承办单位答复");
                todoTask.setInitiatorId(user.getLoginname());
                todoTask.setPcViewUrl(Globals.AppDomain + "/platform/proposal/transact/reply");
                todoTask.setBizId(proposalInfo.getId());
                todoTask.setBizType("承办单位答复");
                todoTask.setStatus(TodoTaskEnum.TaskStatus.ACTIVE.name());
                todoTask.setCreateTime(DateUtil.now());
                // Processors come from the role query above, so every proposal in the batch is
                // assigned to the same host-unit users.
                todoTask.setProcessors(processors);
                todoTaskInterface.pushTask(todoTask);
                //协办单位
                if (Lang.isNotEmpty(helpUnits)) {
                    helpUnits.forEach(
                            h -> {
                                // Help-unit replies use undertakeType 2, against 1 for the host,
                                // and get no replyTaskId, so no task is pushed for them.
                                ProposalReply helpReply = new ProposalReply();
                                helpReply.setId(R.UU32());
                                helpReply.setProposalId(id);
                                helpReply.setReplyUnitId(h);
                                helpReply.setUndertakeType(2);
                                helpReply.setReplyNumber(1);
                                helpReply.setLeaderCheckNumber(1);
                                helpReply.setIsReply(false);
                                helpReply.setIsLeaderAudit(false);
                                dao().insert(ProposalReply.class, Chain.from(helpReply));
                            }
                    );
                }
            }
        }
        //删除联办记录
        for (String id : proposalIds) {
            // Any conjoin group that contains any id in the batch is deleted, which dissolves old
            // groupings before a new one may be written.
            Sql deleteConjoinSql = Sqls.create("delete from proposal_conjoin where JSON_CONTAINS(proposalIds, JSON_QUOTE(@someProposalId))");
            deleteConjoinSql.setParam("someProposalId", id);
            dao().execute(deleteConjoinSql);
        }

        //生成联办记录
        if ((resultCode.equals("determine") || resultCode.equals("opinion")) && proposalIds.size() > 1) {
            ProposalConjoin proposalConjoin = new ProposalConjoin();
            proposalConjoin.setProposalIds(proposalIds);
            dao().insert(proposalConjoin);
        }
    }

    /**
     * 修改
     *
     * @param proposalIds
     */
    public void edit(List<String> proposalIds) {
        proposalCaseService.edit(proposalIds);
    }

    /**
     * 撤销审核
     *
     * @param proposalId
     */
    public void revoke(String proposalId) {
        // Revoking one proposal acts on every id that findConjoin returns, so the whole joint
        // group goes back together.
        List<String> proposalIdList = proposalCommonService.findConjoin(proposalId);
        for (String id : proposalIdList) {
            ProposalInfo info = dao().fetch(ProposalInfo.class, id);
            info.setCaseUnitAuditId(null);
            info.setStateCode(ProposalState.CASEUNIT);
            // The regex limits the update to caseUnitAuditId and stateCode, leaving the other
            // columns of the fetched row untouched.
            dao().update(info, "^caseUnitAuditId|stateCode$");
            // Runs once per id. After the first pass has removed the shared group row, later
            // passes may match nothing.
            Sql deleteConjoinSql = Sqls.create("DELETE FROM proposal_conjoin\n" +
                    "WHERE JSON_CONTAINS(proposalIds,JSON_QUOTE(@id))\n");
            deleteConjoinSql.setParam("id", id);
            SqlType sqlType = deleteConjoinSql.getSqlType();
            log.info("revoke方法{}", sqlType);
            dao().execute(deleteConjoinSql);
        }
    }
}
