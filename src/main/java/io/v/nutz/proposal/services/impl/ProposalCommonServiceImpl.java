package io.v.nutz.proposal.services.impl;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.util.StrUtil;

import io.v.nutz.modules.models.PageForm;
import io.v.nutz.proposal.models.ProposalBranchLeaderAudit;
import io.v.nutz.proposal.models.ProposalFeedback;
import io.v.nutz.proposal.models.ProposalInfo;
import io.v.nutz.proposal.models.ProposalReply;
import io.v.nutz.proposal.models.ProposalSearch;
import io.v.nutz.proposal.models.ProposalSeconded;
import io.v.nutz.proposal.models.ProposalUnderTakeFirstOpinion;
import io.v.nutz.proposal.services.ProposalAuditService;
import io.v.nutz.proposal.services.ProposalCommonService;
import io.v.nutz.proposal.services.ProposalFeedBackService;
import io.v.nutz.proposal.services.ProposalReplyService;
import io.v.nutz.service.impl.ViServiceImpl;
import io.v.nutz.sys.models.Sys_user_role;
import io.v.nutz.todoTask.TodoTask;
import io.v.nutz.todoTask.TodoTaskInterface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.dao.util.Daos;
import org.nutz.dao.util.cri.SqlExpressionGroup;
import org.nutz.ioc.aop.Aop;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.json.Json;
import org.nutz.lang.Lang;
import org.nutz.lang.Strings;
import org.nutz.lang.util.NutMap;
import org.nutz.trans.Trans;

/**
 * @ Description   :  提案通用服务方法
 */
@IocBean(args = { "refer:dao" })
public class ProposalCommonServiceImpl extends ViServiceImpl implements ProposalCommonService {

    // Turns stored audit ids into audit records for every opinion and audit section of findOne.
    @Inject
    private ProposalAuditService proposalAuditService;
    // Supplies the undertaking-unit reply data stored under replyInfo in findOne.
    @Inject
    private ProposalReplyService proposalReplyService;
    // Supplies the feedback list stored under feedback in findOne.
    @Inject
    private ProposalFeedBackService proposalFeedBackService;
    @Inject
    private TodoTaskInterface todoTaskInterface;

    // The injected Dao is handed to the base service, and every dao() call here uses it.
    public ProposalCommonServiceImpl(Dao dao) {
        super(dao);
    }

    /**
     * 检索条件对应的列表
     * 
     * @param cnd
     * @param pageForm
     */
    @Override
    public void sortAndSearch(Cnd cnd, PageForm pageForm, ProposalSearch search) {
        //[检索字段,关键字]
        if (Strings.isNotBlank(pageForm.getSearchName()) && Strings.isNotBlank(pageForm.getSearchKeyword())
                && isColumnName(pageForm.getSearchName())) {
            // The search column is placed into the SQL as a column name, not bound as a value, so
            // it is used only when isColumnName accepts it. For example, column info.proposalName
            // with keyword abc becomes a LIKE condition on that column, while a name containing a
            // space is ignored.
            cnd.where().andLike(pageForm.getSearchName(), pageForm.getSearchKeyword());
        }

        //create_user
        if (StrUtil.isNotBlank(search.getCreateUser())) {
            // A creator search matches either the user name or the login name, so the two LIKEs
            // are grouped with OR and the group is joined to the rest with AND. The andEX filters
            // that follow are skipped by Nutz when their value is null or empty, so unset search
            // fields add no condition. All conditions use the info and su aliases, so the caller's
            // query must define both.
            SqlExpressionGroup group = new SqlExpressionGroup();
            group.orLike("su.username", search.getCreateUser());
            group.orLike("su.loginname", search.getCreateUser());
            cnd.and(group);
        }

        //meeting_id
        cnd.andEX("info.teacherMeetingId", "=", search.getMeetingId());
        //delegation_id
        cnd.andEX("info.delegationId", "=", search.getDelegationId());
        //result_code
        cnd.andEX("info.resultCode", "=", search.getResultCode());
        //unionId
        cnd.andEX("su.unionId", "=", search.getUnionId());
        //unitId
        cnd.andEX("su.unitId", "=", search.getUnitId());

        //排序方式,关键字
        if (StrUtil.isNotBlank(pageForm.getPageOrderName())) {
            // Any order value starting with asc sorts ascending and every other value sorts
            // descending. pageOrderBy must be non-null whenever a sort name is given.
            String orderBy = pageForm.getPageOrderBy().startsWith("asc") ? "ASC" : "DESC";
            // Display field names map to stored columns. For example, meetingName sorts by
            // teacherMeetingId, which orders rows by id and not by the shown name. An unknown name
            // adds no ordering.
            switch (pageForm.getPageOrderName()) {
                case "createTime":
                    cnd.orderBy("info.createTime", orderBy);
                    break;
                case "typeName":
                    cnd.orderBy("info.typeId", orderBy);
                    break;
                case "meetingName":
                    cnd.orderBy("info.teacherMeetingId", orderBy);
                    break;
                case "delegationName":
                    cnd.orderBy("info.delegationId", orderBy);
                    break;
                case "stateName":
                    cnd.orderBy("info.stateCode", orderBy);
                    break;

                default:
                    break;
            }
        } else {
            // Default order: highest proposal code first, then newest creation time, then
            // ascending state code.
            cnd.desc("info.proposalCode").desc("info.createTime").asc("info.stateCode");
        }

    }

    // Accepts one identifier or one alias-qualified identifier such as info.proposalName. Anything
    // with spaces, quotes, a leading digit or more than one dot is rejected.
    private static boolean isColumnName(String name) {
        return name.matches("[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z_][A-Za-z0-9_]*)?");
    }

    // Loads the proposal row with creator, state, type, unit, meeting, delegation and dictionary
    // names joined in. isConjoin is true when any proposal_conjoin row's JSON proposalIds array
    // contains this id. proposalId is bound as a parameter, not concatenated.
    @Override
    public NutMap findOne(String proposalId) {
        //根据Id找第一个
        Sql basicInfoSql = Sqls.create("SELECT\n" + "	info.*,\n" + "	su.username createUserName,\n"
                + "	su.loginname,\n" + "	sign.data createUserSign,\n" + "	state.stateName,\n"
                + "	state.stateColor,\n" + "	type.typeName,\n" + "	un.unitName implementUnitName,\n"
                + "	su.unionname unionName,\n" + "	jdh.jdhallname meetingName,\n"
                + "	dbt.dbtname delegationName,\n" + "	manner.`name` mannerName,\n"
                + "	result.`name` resultName,\n" + "	lalevel.`name` laLevelName,\n" + "	(\n" + " 	SELECT\n"
                + "	    count( 1 ) > 0\n" + "  FROM\n" + "	 proposal_conjoin\n"
                + "  where JSON_CONTAINS (proposalIds,JSON_QUOTE(info.id))\n" + ") AS isConjoin\n" + "FROM\n"
                + "	proposal_info info\n" + "	LEFT JOIN sys_signature sign on sign.id = info.signId\n"
                + "	LEFT JOIN `user` su ON su.id = info.createUser\n"
                + "	LEFT JOIN proposal_state state ON state.stateCode = info.stateCode\n"
                + "	LEFT JOIN proposal_type type ON type.id = info.typeId\n"
                + "	LEFT JOIN proposal_undertake un ON un.id = info.implementUnitId\n"
                + "	LEFT JOIN jdh_jdhxx jdh ON jdh.id = info.teacherMeetingId\n"
                + "	LEFT JOIN jdh_dbt dbt ON dbt.id = info.delegationId\n"
                + "	LEFT JOIN sys_dict manner ON manner.`code` = info.mannerCode\n"
                + "	LEFT JOIN sys_dict result ON result.`code` = info.resultCode\n"
                + "	LEFT JOIN sys_dict lalevel ON lalevel.`code` = info.determineTypeCode\n"
                + "WHERE\n" + "  info.id = @proposalId\n").setParam("proposalId", proposalId);
        // Every setv below writes into this map, so a row must exist for proposalId.
        NutMap basicInfo = fetch(basicInfoSql);
        //*************************** 提案关联相关
        List<String> conjoinIdList = findConjoin(proposalId);
        // Lists id, name, code and creator name for each proposal in the same conjoin group. The
        // group includes this proposal itself, so a proposal in no group yields a list of just
        // itself.
        Sql sql = Sqls.create("SELECT\n" + "	info.id,\n" + "	info.proposalName,\n" + "	info.proposalCode,\n"
                + "	u.username\n" + "FROM\n" + "	proposal_info info\n"
                + "	LEFT JOIN sys_user u ON u.id = info.createUser\n" + "WHERE info.id in (@ids)\n");
        // A list bound to @ids is expanded by Nutz into the IN list.
        sql.setParam("ids", conjoinIdList);
        basicInfo.setv("conJoinList", Daos.query(dao(), sql.toString(), Sqls.callback.maps()));

        //*************************** 提案附议相关
        Sql secondedSql = Sqls.create("SELECT\n" + "	u.username,\n" + "	u.loginname,\n" + "	u.unitname,\n"
                + "	ps.isAgree,\n" + "	ps.secondedTime,\n" + "	ps.inviteTime,\n" + "	ps.isAgree,\n"
                + "	sign.`data` signData\n" + "FROM\n" + "	proposal_seconded ps\n"
                + "	LEFT JOIN `user` u ON ps.seconderId = u.id\n"
                + "	LEFT JOIN sys_signature sign ON sign.id = ps.seconderSignId\n" + "WHERE\n"
                + "	ps.proposalId = @proposalId\n" + "ORDER BY\n" + "	ps.secondedTime\n")
                        .setParam("proposalId", proposalId);
        // Seconders come with their signature data, ordered by the time they seconded.
        List<NutMap> secondedList = listMap(secondedSql);
        basicInfo.setv("seconded", secondedList);

        //******************************* 提案办理相关
        Sql underTakeSql = Sqls.create(
                "SELECT\n" + "	pr.*,\n" + "	pu.unitName,\n" + "	pr.undertakeType \n" + "FROM\n"
                        + "	proposal_reply pr\n" + "	LEFT JOIN proposal_undertake pu ON pu.id = pr.replyUnitId\n"
                        + "WHERE\n" + "	pr.proposalId = @proposalId\n"
                        + "	AND NOT EXISTS ( SELECT 1 FROM proposal_reply later WHERE later.proposalId = pr.proposalId"
                        + " AND later.replyUnitId = pr.replyUnitId AND later.replyNumber > pr.replyNumber )\n"
                        + "ORDER BY pr.undertakeType\n").setParam("proposalId", proposalId);
        // Only each unit's latest reply round is kept, so each undertaking unit appears once, and
        // the units are ordered by undertakeType.
        List<NutMap> underTakeList = listMap(underTakeSql);
        basicInfo.setv("undertake", underTakeList);
        //代表资格审核
        String delegationAuditId = basicInfo.getString("delegationAuditId");
        // delegationAuditId holds a JSON array of audit ids; for example ["a1","a2"] resolves to
        // two records. A blank value stores an empty list, so the key always holds a list.
        if (StrUtil.isNotBlank(delegationAuditId)) {
            String[] delegationAuditIdArray = Json.fromJsonAsArray(String.class, delegationAuditId);
            basicInfo.setv("delegationAudit", CollectionUtil
                    .addAll(new ArrayList<>(), proposalAuditService.getAuditRecordList(delegationAuditIdArray)));
        } else {
            basicInfo.setv("delegationAudit", Collections.emptyList());
        }
        //预审审核
        String preAuditId = basicInfo.getString("preAuditId");
        if (StrUtil.isNotBlank(preAuditId)) {
            String[] preAuditIdArray = Json.fromJsonAsArray(String.class, preAuditId);
            basicInfo.setv("preAudit", CollectionUtil.addAll(new ArrayList<>(),
                    proposalAuditService.getAuditRecordList(preAuditIdArray)));
        } else {
            basicInfo.setv("preAudit", Collections.emptyList());
        }
        //委员审核
        String membersOpinions = basicInfo.getString("membersOpinions");
        // The raw JSON id string under membersOpinions is replaced in the map by the resolved
        // records.
        if (Strings.isNotBlank(membersOpinions)) {
            String[] membersOpinionsArray = Json.fromJsonAsArray(String.class, membersOpinions);
            basicInfo.setv("membersOpinions", CollectionUtil
                    .addAll(new ArrayList<>(), proposalAuditService.getAuditRecordList(membersOpinionsArray)));
        } else {
            basicInfo.setv("membersOpinions", Collections.emptyList());
        }
        //执行委员会意见
        String executorOpinion = basicInfo.getString("executorOpinion");
        // executorOpinion holds a single audit id, wrapped with Lang.array. The returned records
        // are nested inside a one-element list, and a blank value stores null rather than an empty
        // list.
        if (Strings.isNotBlank(executorOpinion)) {
            basicInfo.setv("executorReadOpinion",
                    List.of(proposalAuditService.getAuditRecordList(Lang.array(executorOpinion))));
        } else {
            basicInfo.setv("executorReadOpinion", null);
        }

        //秘书处审核意见
        String secretaryOpinions = basicInfo.getString("secretaryOpinions");
        // secretaryOpinions is a JSON array of ids. The records are stored directly, and null is
        // stored when the value is blank.
        if (Strings.isNotBlank(secretaryOpinions)) {

            String[] secretaryOpinionsArray = Json.fromJsonAsArray(String.class, secretaryOpinions);
            basicInfo.setv("secretaryOpinion",
                    proposalAuditService.getAuditRecordList(secretaryOpinionsArray));
        } else {
            basicInfo.setv("secretaryOpinion", null);
        }
        //支部领导审核意见
        Sql branchCaseSql = Sqls.create("select auditId from proposal_branch_leader_audit where proposalId = @proposalId");
        branchCaseSql.setParam("proposalId", proposalId);
        // Branch leader audit ids come from their own table, one auditId per row, not from a
        // column on the proposal.
        String[] branchCaseArray = (String[]) Daos.query(dao(), branchCaseSql.toString(), Sqls.callback.strs());
        if (Lang.isNotEmpty(branchCaseArray)) {
            basicInfo.setv("branchLeaderOpinion",
                    proposalAuditService.getAuditRecordList(branchCaseArray));
        } else {
            basicInfo.setv("branchLeaderOpinion", Collections.emptyList());
        }
        //领导确认状态
        String caseAuditId = basicInfo.getString("caseAuditId");
        // caseAuditId and caseUnitAuditId each hold one id. A blank value stores null.
        if (Strings.isNotBlank(caseAuditId)) {
            basicInfo.setv("caseAudit",
                    proposalAuditService.getAuditRecordList(Lang.array(caseAuditId)));
        } else {
            basicInfo.setv("caseAudit", null);
        }
        //承办单位确认状态
        String caseUnitAuditId = basicInfo.getString("caseUnitAuditId");
        if (Strings.isNotBlank(caseUnitAuditId)) {
            basicInfo.setv("caseUnitAudit",
                    proposalAuditService.getAuditRecordList(Lang.array(caseUnitAuditId)));
        } else {
            basicInfo.setv("caseUnitAudit", null);
        }

        //承办单位初复意见
        Sql underTakeFirstSql = Sqls.create(
                "SELECT\n" + "	putfo.opinion,\n" + "	putfo.opionTime,\n" + "	putfo.canTake,\n"
                        + "	pu.unitName AS underTakeName\n" + "FROM\n"
                        + "	proposal_under_take_first_opinion putfo\n" + "	left join proposal_undertake pu on pu.id = putfo.underTakeId\n"
                        + "WHERE\n" + "	putfo.proposalId = @proposalId\n");
        underTakeFirstSql.setParam("proposalId", proposalId);
        // First opinions of undertaking units, each labelled with its unit name.
        List<NutMap> underTakeFirstList = listMap(underTakeFirstSql);
        basicInfo.setv("underTakeFirstOpinion", underTakeFirstList);
        //承办单位办理情况
        basicInfo.setv("replyInfo", proposalReplyService.getUndertakeReply(proposalId));
        //案件校验审核
        String caseCheckAuditId = basicInfo.getString("caseCheckAuditId");
        // caseCheckAuditId is a JSON array of ids. A blank value stores an empty list.
        if (StrUtil.isNotBlank(caseCheckAuditId)) {
            String[] caseCheckAuditIds = Json.fromJsonAsArray(String.class, caseCheckAuditId);
            basicInfo.setv("caseCheckAudit", CollectionUtil
                    .addAll(new ArrayList<>(),
                            proposalAuditService.getAuditRecordList(Lang.array(caseCheckAuditIds))));
        } else {
            basicInfo.setv("caseCheckAudit", Collections.emptyList());
        }
        //答复办理意见审核
        String caseFinishOpinionAuditId = basicInfo.getString("caseFinishOpinionAuditId");
        // This single id is fetched as one audit record rather than as a list. A blank value
        // stores null.
        if (StrUtil.isNotBlank(caseFinishOpinionAuditId)) {
            basicInfo.setv("caseFinishOpinionAudit",
                    proposalAuditService.fetch(caseFinishOpinionAuditId));
        } else {
            basicInfo.setv("caseFinishOpinionAudit", null);
        }
        //反馈沟通结果
        basicInfo.setv("feedback", proposalFeedBackService.getFeedbackList(proposalId));
        return basicInfo;
    }

    // Returns the ids in the conjoin group whose JSON proposalIds array contains this id. When no
    // group matches, it returns a one-element list holding the given id, so callers never get an
    // empty list.
    @Override
    public List<String> findConjoin(String proposalId) {
        Sql sql = Sqls.create("SELECT\n" + "	proposalIds\n" + "FROM\n" + "	proposal_conjoin\n"
                + "where JSON_CONTAINS (proposalIds,JSON_QUOTE(@proposalId))\n");
        sql.setParam("proposalId", proposalId);
        String proposalIds = (String) Daos.query(dao(), sql.toString(), Sqls.callback.str());
        if (StrUtil.isBlank(proposalIds)) {
            return List.of(proposalId);
        }
        return Json.fromJsonAsList(String.class, proposalIds);
    }

    // Finds the user holding the fixed role for replyUnitId, then returns every undertaking unit
    // id (cbdwid) for which that same user holds that role. If no user holds the role for the
    // unit, it returns an empty list.
    @Override
    public List<String> getUnderTakeByLeaderAndProId(String replyUnitId, String proposalId) {
        Sys_user_role userRole = dao()
                .fetch(Sys_user_role.class,
                        Cnd.where("cbdwid", "=", replyUnitId).and("roleid", "=",
                                "153cba3fb88b4c88b7c1002f0eb63749"));
        if (userRole == null) {
            return Collections.emptyList();
        }
        String leaderId = userRole.getUserId();
        // Rows with a null cbdwid are excluded, so the mapped list holds only unit ids.
        List<Sys_user_role> userRoles = dao().query(Sys_user_role.class,
                Cnd.where("userid", "=", leaderId).and("roleid", "=", "153cba3fb88b4c88b7c1002f0eb63749")
                        .and("cbdwid", "is not", null));
        return userRoles.stream().map(v -> v.getCbdwid()).collect(Collectors.toList());
    }

    // Clears each proposal and the seconded, branch-leader audit, reply, first-opinion and
    // feedback rows keyed by its id inside one transaction. A failure in any step rolls back the
    // clears made before it.
    @Override
    @Aop("txREAD_COMMITTED")
    public void doBatchDelete(List<String> proposalIds) {
        Trans.exec(() -> {
            dao().clear(ProposalInfo.class, Cnd.where("id", "in", proposalIds));
            dao().clear(ProposalSeconded.class, Cnd.where("proposalId", "in", proposalIds));
            dao().clear(ProposalBranchLeaderAudit.class, Cnd.where("proposalId", "in", proposalIds));
            dao().clear(ProposalReply.class, Cnd.where("proposalId", "in", proposalIds));
            dao().clear(ProposalUnderTakeFirstOpinion.class,
                    Cnd.where("proposalId", "in", proposalIds));
            dao().clear(ProposalFeedback.class, Cnd.where("proposalId", "in", proposalIds));
            proposalIds.forEach(id -> {
                List<TodoTask> taskList = dao().query(TodoTask.class, Cnd.where("bizId", "=", id));
                if (Lang.isNotEmpty(taskList)) {
                    taskList.forEach(task -> {
                        todoTaskInterface.deleteTask(task);
                    });
                }
            });
        });
    }


    // Returns the same conjoin-group listing that findOne stores under conJoinList. The given
    // proposal is included whenever its row exists.
    @Override
    public List<NutMap> conJoinInfoList(String proposalId) {
        List<String> conjoinIdList = findConjoin(proposalId);
        Sql sql = Sqls.create("SELECT\n" + 
                "	info.id,\n" + 
                "	info.proposalName,\n" + 
                "	info.proposalCode,\n" + 
                "	u.username\n" + 
                "FROM\n" + 
                "	proposal_info info\n" + 
                "	LEFT JOIN sys_user u ON u.id = info.createUser\n" + 
                "WHERE info.id in (@ids)\n");
        sql.setParam("ids", conjoinIdList);
        return (List<NutMap>) Daos.query(dao(), sql.toString(), Sqls.callback.maps());
    }


}
