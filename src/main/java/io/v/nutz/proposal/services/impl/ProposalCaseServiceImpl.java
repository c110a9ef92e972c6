/*
 * Handles the filing stage of proposals. It lists proposals at or past that stage and records a
 * filing decision, which renumbers each proposal and creates per-unit audit and reply rows. It
 * undoes that work through edit and revoke, and gathers data for the rollback view. audit writes a
 * ProposalAudit first, then updates each ProposalInfo, then inserts ProposalBranchLeaderAudit and
 * ProposalReply rows, and finally adds a ProposalConjoin row when several proposals are filed
 * together; edit and revoke delete those same dependent rows. The state that follows CASE is
 * always read from proposalProcessService rather than fixed, so both pageData's canEdit flags and
 * audit's target state follow the configured process.
 */
package io.v.nutz.proposal.services.impl;

import cn.hutool.core.util.StrUtil;
import cn.wizzer.framework.page.Pagination;

import io.v.nutz.modules.models.PageForm;
import io.v.nutz.proposal.constants.ProposalState;
import io.v.nutz.proposal.constants.ProposalStateDirectionEnum;
import io.v.nutz.proposal.models.ProposalAudit;
import io.v.nutz.proposal.models.ProposalBranchLeaderAudit;
import io.v.nutz.proposal.models.ProposalConjoin;
import io.v.nutz.proposal.models.ProposalFeedback;
import io.v.nutz.proposal.models.ProposalInfo;
import io.v.nutz.proposal.models.ProposalReply;
import io.v.nutz.proposal.models.ProposalSearch;
import io.v.nutz.proposal.models.ProposalUnderTakeFirstOpinion;
import io.v.nutz.proposal.services.ProposalAuditService;
import io.v.nutz.proposal.services.ProposalCaseService;
import io.v.nutz.proposal.services.ProposalCommonService;
import io.v.nutz.proposal.services.ProposalProcessService;
import io.v.nutz.service.impl.ViServiceImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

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
 * @Describe 提案立案接口实现
 */
@IocBean(args = {"refer:dao"})
public class ProposalCaseServiceImpl extends ViServiceImpl implements ProposalCaseService {
    private static final Logger log = LoggerFactory.getLogger(ProposalCaseServiceImpl.class);

    // Adds the caller's search and sort conditions in pageData and resolves the conjoined group of
    // a proposal in revoke.
    @Inject
    private ProposalCommonService proposalCommonService;

    // Supplies the state after CASE and generates new proposal codes per meeting and result.
    @Inject
    private ProposalProcessService proposalProcessService;

    // Turns the filing audit id into the audit record list returned by backShow.
    @Inject
    private ProposalAuditService proposalAuditService;

    // The dao comes from the IocBean args and is handed to ViServiceImpl, which provides dao() and
    // listPageMap.
    public ProposalCaseServiceImpl(Dao dao) {
        super(dao);
    }

    @Override
    public Pagination pageData(PageForm pageForm, ProposalSearch search) {
        // Each proposal row is joined with its creator, state, type, meeting, delegation and three
        // dictionary names. isConjoin is true when any proposal_conjoin JSON array holds this id,
        // and branchLeaderIsAudit is true when a branch leader audit row for it has isAudit = 1.
        // $condition is replaced by the Cnd built below.
        Sql sql = Sqls.create(
                " SELECT\n" +
                        " \tinfo.*,\n" +
                        " \tsu.username,\n" +
                        " \tsu.loginname,\n" +
                        " \tstate.stateName,\n" +
                        " \tstate.stateColor,\n" +
                        " \ttype.typeCode,\n" +
                        " \ttype.typeName,\n" +
                        " \tjdh.jdhallname meetingName,\n" +
                        " \tdbt.dbtname delegationName,\n" +
                        " \tdbt.`code` delegationCode,\n" +
                        " \tmanner.`name` mannerName,\n" +
                        " \tresult.`name` resultName,\n" +
                        " \tlalevel.`name` laLevelName,\n" +
                        " \t(\n" +
                        " \t SELECT\n" +
                        "  \t    count( 1 ) > 0\n" +
                        "     FROM\n" +
                        "        proposal_conjoin\n" +
                        "     where JSON_CONTAINS (proposalIds,JSON_QUOTE(info.id))\n" +
                        "    ) AS isConjoin,\n" +
                        "    (SELECT count(1) > 0 FROM proposal_branch_leader_audit WHERE proposalId = info.id AND isAudit = 1) branchLeaderIsAudit\n" +
                        " FROM\n" +
                        " \tproposal_info info\n" +
                        " \tLEFT JOIN `user` su ON su.id = info.createUser\n" +
                        " \tLEFT JOIN proposal_state state ON state.stateCode = info.stateCode\n" +
                        " \tLEFT JOIN proposal_type type ON type.id = info.typeId\n" +
                        " \tLEFT JOIN jdh_jdhxx jdh ON jdh.id = info.teacherMeetingId\n" +
                        " \tLEFT JOIN jdh_dbt dbt ON dbt.id = info.delegationId\n" +
                        " \tLEFT JOIN sys_dict manner ON manner.`code` = info.mannerCode\n" +
                        " \tLEFT JOIN sys_dict result ON result.`code` = info.resultCode\n" +
                        " \tLEFT JOIN sys_dict lalevel ON lalevel.`code` = info.determineTypeCode\n" +
                        "\t$condition\n"
        );
        // Only proposals whose stateCode is at or above CASE are ever listed.
        Cnd cnd = Cnd.NEW();
        cnd.and("info.stateCode", ">=", ProposalState.CASE);
        // A non-blank isAudit narrows the list: "true" keeps stateCode above CASE, and any other
        // value keeps stateCode equal to CASE. For example, "false" yields stateCode = CASE on top
        // of the >= bound.
        if (Strings.isNotBlank(search.getIsAudit())) {
            cnd.and("info.stateCode", "true".equals(search.getIsAudit()) ? ">" : "=", ProposalState.CASE);
        } else {
            cnd.and("info.stateCode", ">=", ProposalState.CASE);
        }
        // Grouping by id keeps one row per proposal.
        cnd.groupBy("info.id");
        cnd.asc("info.proposalCode");
        // sortAndSearch adds to the same Cnd, so it has to run before setCondition hands the Cnd
        // to the query.
        proposalCommonService.sortAndSearch(cnd, pageForm, search);
        sql.setCondition(cnd);
        Pagination pagination = listPageMap(pageForm.getPageNumber(), pageForm.getPageSize(), sql);
        // 根据立案后的下一节点状态判断canEdit能否编辑

        List<NutMap> list = pagination.getList(NutMap.class);
        // canEdit is true only when a proposal sits exactly at the state that follows CASE and
        // that state's work has not begun. For example, if the next state is BRANCHLEADERREAD and
        // a row is at that state with branchLeaderIsAudit false, canEdit is true.
        int someNodeNextStateCode = proposalProcessService.getSomeNodeNextStateCode(ProposalState.CASE, ProposalStateDirectionEnum.NEXT);
        for (NutMap p : list) {
            if (someNodeNextStateCode == ProposalState.EXECUTORREAD && p.getInt("stateCode") == ProposalState.EXECUTORREAD) {
                p.setv("canEdit", StrUtil.isBlank(p.getString("executorOpinion")));
            } else if (someNodeNextStateCode == ProposalState.BRANCHLEADERREAD && p.getInt("stateCode") == ProposalState.BRANCHLEADERREAD) {
                p.setv("canEdit", !p.getBoolean("branchLeaderIsAudit"));
            } else if (someNodeNextStateCode == ProposalState.PRINCIPALREAD && p.getInt("stateCode") == ProposalState.PRINCIPALREAD) {
                p.setv("canEdit", StrUtil.isBlank(p.getString("secretaryOpinions")));
            } else if (p.getString("resultCode") != null && p.getString("resultCode").equals("notGive") && p.getInt("stateCode") != ProposalState.CASE) {
                p.setv("canEdit", true);
            } else {
                p.setv("canEdit", false);
            }
        }
        return pagination;
    }

    @Override
    @Aop("txREAD_COMMITTED")
    public void audit(List<String> proposalIds, String resultCode, String determineTypeCode, String hostUnit, List<String> helpUnits, String typeId, ProposalAudit audit, String auditType) {
        // 操作主单位，助办单位
        NutMap auditOther = NutMap.NEW().addv("hostUnit", hostUnit).addv("helpUnit", helpUnits).addv("conJoin", proposalIds);
        audit.setOther(Json.toJson(auditOther));
        // The audit is inserted first so that its id exists for caseAuditId in every proposal
        // update below.
        dao().insert(audit);

        int caseAfterStateCode = proposalProcessService.getSomeNodeNextStateCode(ProposalState.CASE, ProposalStateDirectionEnum.NEXT);

        // Only these three results create branch leader audit and reply rows; any other result
        // code only updates the proposal itself.
        ArrayList<String> dolist = Lang.list("determine", "opinion", "notGive");
        // 获取一个提案
        String someProposalId = proposalIds.get(0);
        // The meeting id is read from the first proposal alone and used to generate codes for the
        // whole group; the filter limits the fetch to that column. An empty proposalIds fails at
        // get(0).
        ProposalInfo someProposal = Daos.ext(dao(), FieldFilter.create(ProposalInfo.class, "^teacherMeetingId$")).fetch(ProposalInfo.class, someProposalId);
        // A missing proposal or blank meeting id throws, so the method leaves its transaction with
        // the exception and the audit inserted above is not committed.
        if (Lang.isEmpty(someProposal) || StrUtil.isBlank(someProposal.getTeacherMeetingId())) {
            log.error("提案列表{},提案{}错误", proposalIds, someProposalId);
            throw new RuntimeException("参数错误");
        }
        String teacherMeetingId = someProposal.getTeacherMeetingId();
        for (String id : proposalIds) {
            // 修改 resultCode stateCode
            Chain updateChain = Chain.make("resultCode", resultCode);
            if (StrUtil.isNotBlank(typeId)) {
                updateChain.add("typeId", typeId);
            }
            updateChain.add("resultCode", resultCode);
            updateChain.add("caseAuditId", audit.getId());
            updateChain.add("stateCode", caseAfterStateCode);

            ProposalInfo proposalInfo = dao().fetch(ProposalInfo.class, id);
            String oldProposalCode = Strings.sNull(proposalInfo.getOldProposalCode());
            String proposalCode = proposalInfo.getProposalCode();
            // 如果oldProposalCode中不包含 A,B,C
            if (!oldProposalCode.contains("A") && !oldProposalCode.contains("B") && !oldProposalCode.contains("C")) {
                // 初次归案
                String generateProposalCode = proposalProcessService.getProposalCode(teacherMeetingId, resultCode);
                updateChain.add("proposalCode", generateProposalCode);
            } else {
                // 不是初次归案
                // 看原有结果是否与当前操作的结果一致，如，当前操作为determine,原有结果也为determine，则认为是一致的
                // 撤回后结果已清空，原有结果取旧编号中的字母（A determine，B opinion，C notGive）
                String oldResultCode = StrUtil.isNotBlank(proposalInfo.getResultCode()) ? proposalInfo.getResultCode()
                        : oldProposalCode.contains("A") ? "determine" : oldProposalCode.contains("B") ? "opinion" : "notGive";
                if (oldResultCode.equals(resultCode)) {
                    // 一致，互换
                    updateChain.add("proposalCode", proposalInfo.getOldProposalCode());
                    updateChain.add("oldProposalCode", proposalInfo.getProposalCode());
                } else {
                    // 不一致，重新生成编号，当前编号存为旧编号
                    String generateProposalCode = proposalProcessService.getProposalCode(teacherMeetingId, resultCode);
                    updateChain.add("proposalCode", generateProposalCode);
                    updateChain.add("oldProposalCode", proposalCode);
                }
            }
            // determineTypeCode survives only when resultCode is determine. For every other result
            // it is written as null, which clears a level left from an earlier filing.
            if (StrUtil.isNotBlank(determineTypeCode)) {
                updateChain.add("determineTypeCode", resultCode.equals("determine") ? determineTypeCode : null);
            }
            if (!resultCode.equals("determine")) {
                updateChain.add("determineTypeCode", null);
            }
            dao().update(ProposalInfo.class, updateChain, Cnd.where("id", "=", id));

            if (dolist.contains(resultCode)) {
                // One unaudited row is created for the host unit (isMaster true) and one per help
                // unit (isMaster false); pageData's branchLeaderIsAudit reads these rows.
                ProposalBranchLeaderAudit hostBranchAudit = new ProposalBranchLeaderAudit();
                hostBranchAudit.setProposalId(id);
                hostBranchAudit.setIsAudit(false);
                hostBranchAudit.setUnderTakeId(hostUnit);
                hostBranchAudit.setIsMaster(true);
                dao().insert(hostBranchAudit);

                helpUnits.forEach(v -> {
                    ProposalBranchLeaderAudit helpBranchAudit = new ProposalBranchLeaderAudit();
                    helpBranchAudit.setProposalId(id);
                    helpBranchAudit.setIsAudit(false);
                    helpBranchAudit.setUnderTakeId(v);
                    helpBranchAudit.setIsMaster(false);
                    dao().insert(helpBranchAudit);
                });

                // 加入主办和协办单位的答复记录
                ProposalReply hostReply = new ProposalReply();
                // Reply rows get their ids here and start unreplied, with replyNumber and
                // leaderCheckNumber at 1. undertakeType 1 marks the host and 2 a help unit, which
                // is how backShow tells them apart.
                hostReply.setId(R.UU32());
                hostReply.setProposalId(id);
                hostReply.setReplyUnitId(hostUnit);
                hostReply.setUndertakeType(1);
                hostReply.setReplyNumber(1);
                hostReply.setLeaderCheckNumber(1);
                hostReply.setIsReply(false);
                hostReply.setIsLeaderAudit(false);
                dao().insert(ProposalReply.class, Chain.from(hostReply));
                if (Lang.isNotEmpty(helpUnits)) {
                    helpUnits.forEach(h -> {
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
                    });
                }
            }
        }

        // A conjoin row is written only when two or more proposals are filed together. pageData,
        // edit and revoke find it by JSON_CONTAINS on its proposalIds array.
        if (Lang.isNotEmpty(proposalIds) && proposalIds.size() > 1) {
            ProposalConjoin proposalConjoin = new ProposalConjoin();
            proposalConjoin.setProposalIds(proposalIds);
            dao().insert(proposalConjoin);
        }
    }

    // Resets the work done after filing without undoing the filing itself. resultCode,
    // proposalCode and stateCode are left as they are, while first opinions, branch leader audits,
    // replies, feedback and the opinion and check fields are cleared.
    @Override
    @Aop("txREAD_COMMITTED")
    public void edit(List<String> proposalIds) {
        // 清空承办单位初步意见
        dao().clear(ProposalUnderTakeFirstOpinion.class, Cnd.where("proposalId", "in", proposalIds));
        // 清空审核信息
        dao().clear(ProposalBranchLeaderAudit.class, Cnd.where("proposalId", "in", proposalIds));
        dao().clear(ProposalReply.class, Cnd.where("proposalId", "in", proposalIds));
        dao().clear(ProposalFeedback.class, Cnd.where("proposalId", "in", proposalIds));
        // 立案相关的字段清空
        Chain chain = Chain.make("executorOpinion", null);
        chain.add("secretaryOpinions", null);
        chain.add("caseUnitAuditId", null);
        chain.add("caseCheckAuditId", null);
        chain.add("caseCheckNeedSecondReply", null);
        chain.add("caseCheckNeedSecondAudit", null);
        chain.add("caseCheckResult", null);

        dao().update(ProposalInfo.class, chain, Cnd.where("id", "in", proposalIds));
        for (String id : proposalIds) {
            // Each id's conjoin rows are deleted one at a time. The id is bound as a parameter and
            // wrapped by JSON_QUOTE so that it matches the string elements of the array.
            Sql deleteConjoinSql = Sqls.create("delete from proposal_conjoin where JSON_CONTAINS(proposalIds, JSON_QUOTE(@someProposalId))");
            deleteConjoinSql.setParam("someProposalId", id);
            dao().execute(deleteConjoinSql);
        }
    }

    // Undoes a filing for the proposal and every proposal conjoined with it, returning each one to
    // CASE.
    @Override
    @Aop("txREAD_COMMITTED")
    public void revoke(String proposalId) {
        // 查找并案的提案
        List<String> proposalIdList = proposalCommonService.findConjoin(proposalId);
        for (String id : proposalIdList) {
            ProposalInfo info = dao().fetch(ProposalInfo.class, id);
            // Swapping the codes back means that a later audit with the same result will swap them
            // again and restore the code given now.
            String currentProposalCode = info.getProposalCode();
            info.setProposalCode(info.getOldProposalCode());
            info.setOldProposalCode(currentProposalCode);
            info.setResultCode(null);
            info.setCaseAuditId(null);
            info.setStateCode(ProposalState.CASE);
            info.setDetermineTypeCode(null);
            info.setExecutorOpinion(null);
            // Only the listed fields are written, so every other column keeps its stored value.
            dao().update(info,
                    "^caseAuditId" +
                            "|resultCode" +
                            "|executorOpinion" +
                            "|stateCode" +
                            "|determineTypeCode" +
                            "|oldProposalCode" +
                            "|proposalCode" +
                            "$");

            // 清空 proposal_branch_leader_audit 记录
            dao().clear(ProposalBranchLeaderAudit.class, Cnd.where("proposalId", "=", id));
            // 清空 proposal_conjoin
            Sql deleteConjoinSql = Sqls.create(
                    "DELETE FROM proposal_conjoin\n" +
                            "WHERE JSON_CONTAINS(proposalIds,JSON_QUOTE(@id))\n"
            );
            deleteConjoinSql.setParam("id", id);
            // The SQL type is only logged and does not affect the delete.
            SqlType sqlType = deleteConjoinSql.getSqlType();
            log.info("revoke方法{}", sqlType);
            dao().execute(deleteConjoinSql);

        }

        // Reply rows for the whole group are removed in one statement after the loop.
        dao().clear(ProposalReply.class, Cnd.where("proposalId", "in", proposalIdList));
    }

    @Override
    public Map<String, Object> backShow(String proposalId) {
        // 返回回退需要的相关信息
        String actived = "^id" +
                "|proposalCode" +
                "|proposalName" +
                "|typeId" +
                "|resultCode" +
                "|determineTypeCode" +
                "|stateCode" +
                "|caseAuditId" +
                "$";
        // The fetch loads only the fields the rollback view needs.
        ProposalInfo info = Daos.ext(dao(), FieldFilter.create(ProposalInfo.class, actived)).fetch(ProposalInfo.class, proposalId);
        String caseAuditId = info.getCaseAuditId();
        // The single caseAuditId is wrapped in an array because getAuditRecordList takes several
        // ids.
        Object caseAuditRecord = proposalAuditService.getAuditRecordList(Lang.array(caseAuditId));

        List<ProposalReply> replyList = dao().query(ProposalReply.class, Cnd.where("proposalId", "=", proposalId));

        // The host unit is the first reply with undertakeType 1, or an empty string when no such
        // reply exists, for example after revoke has cleared the replies.
        Optional<String> hostUnderTakeOptional = replyList.stream().filter(v -> v.getUndertakeType() == 1).map(v -> v.getReplyUnitId()).findFirst();

        List<String> helpUnitIds = replyList.stream().filter(v -> v.getUndertakeType() == 2).map(ProposalReply::getReplyUnitId).collect(Collectors.toList());

        // Map.of accepts no null values, which is why the host unit falls back to an empty string;
        // the returned map cannot be modified.
        return Map.of("basic_info", info, "caseAuditRecord", caseAuditRecord,
                "hostUnitId", hostUnderTakeOptional.orElse(""),
                "helpUnitIds", helpUnitIds);
    }
}
