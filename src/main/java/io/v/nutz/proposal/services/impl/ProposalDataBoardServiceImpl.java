/*
 * Serves the proposal data board. pageData returns one page of submitted proposals filtered by a
 * card type, and numData returns every card's count in a single row. Both narrow results to the
 * user's union list when the caller has role H04 but none of sysadmin, A06 or tamange. pageData
 * builds a Cnd into the $condition slot of its query and enriches each paged row through
 * ProposalHandlingProgressService. numData fills named parameters and $ variables that every
 * subquery shares.
 */
package io.v.nutz.proposal.services.impl;

import cn.wizzer.framework.page.Pagination;

import io.v.nutz.base.utils.Vi;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.proposal.constants.ProposalState;
import io.v.nutz.proposal.models.ProposalSearch;
import io.v.nutz.proposal.services.ProposalDataBoardService;
import io.v.nutz.proposal.services.ProposalHandlingProgressService;
import io.v.nutz.service.impl.ViServiceImpl;
import io.v.nutz.util.ShiroUtil;

import java.util.List;

import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.dao.util.cri.SqlExpressionGroup;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Lang;
import org.nutz.lang.Strings;
import org.nutz.lang.util.NutMap;

@IocBean(args = {"refer:dao"})
public class ProposalDataBoardServiceImpl extends ViServiceImpl implements ProposalDataBoardService {
    public ProposalDataBoardServiceImpl(Dao dao) {
        super(dao);
    }
    @Inject
    private Vi vi;

    @Inject
    private ProposalHandlingProgressService proposalHandlingProgressService;
    // Builds the filter from the meeting id, the card type and the caller's roles, pages the
    // joined query, then attaches replyInfo to each row. type must not be null, since a switch on
    // a null String throws NullPointerException. An unknown type adds no type filter, so every
    // submitted proposal is listed.
    @Override
    public Pagination pageData(PageForm page, ProposalSearch search, String type) {
        // Each proposal joins its main reply (undertakeType 1) and every co-handling reply
        // (undertakeType 2). The co-handling join can yield several rows per proposal, and
        // GROUP_CONCAT gathers their unit names into pruSlave. isConjoin is true when the proposal
        // id appears as a JSON string inside any proposal_conjoin.proposalIds array.
        Sql sql = Sqls.create("""
                SELECT
                	info.*,
                	su.username,
                	su.loginname,
                	state.stateName,
                	state.stateColor,
                	type.typeCode,
                	type.typeName,
                	jdh.jdhallname meetingName,
                	dbt.dbtname delegationName,
                	dbt.`code` delegationCode,
                	manner.`name` mannerName,
                	result.`name` resultName,
                	( SELECT count( 1 ) > 0 FROM proposal_conjoin WHERE JSON_CONTAINS ( proposalIds, JSON_QUOTE( info.id )) ) AS isConjoin,
                	masterPu.unitName AS pruMaster,
                	masterPu.unitCode AS pruMasterCode,
                	GROUP_CONCAT(DISTINCT ( slavePu.unitName )) AS pruSlave
                FROM
                	proposal_info info
                	LEFT JOIN `user` su ON su.id = info.createUser
                	LEFT JOIN proposal_state state ON state.stateCode = info.stateCode
                	LEFT JOIN proposal_type type ON type.id = info.typeId
                	LEFT JOIN jdh_jdhxx jdh ON jdh.id = info.teacherMeetingId
                	LEFT JOIN jdh_dbt dbt ON dbt.id = info.delegationId
                	LEFT JOIN sys_dict manner ON manner.`code` = info.mannerCode
                	LEFT JOIN sys_dict result ON result.`code` = info.resultCode
                	LEFT JOIN proposal_reply masterPr ON masterPr.proposalId = info.id
                	AND masterPr.undertakeType = 1
                	LEFT JOIN proposal_undertake masterPu ON masterPu.id = masterPr.replyUnitId
                	LEFT JOIN proposal_reply slavePr ON slavePr.proposalId = info.id
                	AND slavePr.undertakeType = 2
                	LEFT JOIN proposal_undertake slavePu ON slavePu.id = slavePr.replyUnitId
                $condition
                """);

        Cnd cnd = Cnd.NEW();
        String meetingId = search.getMeetingId();
        // andEX leaves this condition out when meetingId is null or empty, so a blank meeting id
        // lists proposals from every meeting.
        cnd.andEX("info.teacherMeetingId", "=", meetingId);
        // Each case matches one card counted in numData. The reply cases test masterPr and slavePr
        // columns, which exist only because of the reply joins in the query.
        switch (type){
            case "determine":
               cnd.and("info.resultCode", "=", "determine");
               break;
            case "opinion":
                cnd.and("info.resultCode", "=", "opinion");
                break;
            case "notGive":
                cnd.and("info.resultCode", "=", "notGive");
                break;
            case "delegation":
                cnd.and("info.stateCode", "=", ProposalState.DELEGATION);
                break;
            case "case":
                cnd.and("info.stateCode", "=", ProposalState.CASE);
                break;
            // A proposal qualifies when its main reply or any co-handling reply is still
            // unanswered. The OR group is added as one bracketed AND term, so it does not loosen
            // the result and state conditions.
            case "waitUnitReply":
                cnd.and("info.resultCode", "in", Lang.list("determine","opinion"));
                cnd.and("info.stateCode", "=", ProposalState.UNITREPLY);
                SqlExpressionGroup seg = new SqlExpressionGroup();
                seg.or("masterPr.isReply","=",0);
                seg.or("slavePr.isReply","=",0);
                cnd.and(seg);
                break;
            // Unlike waitUnitReply there is no state filter here, so a proposal with at least one
            // answered reply is listed at any state.
            case "unitReplyFinish":
                cnd.and("info.resultCode", "in", Lang.list("determine","opinion"));
                SqlExpressionGroup seg2 = new SqlExpressionGroup();
                seg2.or("masterPr.isReply","=",1);
                seg2.or("slavePr.isReply","=",1);
                cnd.and(seg2);
                break;
            // Follows the unit-reply pattern but tests isLeaderAudit and only determine results.
            // The finished case below likewise drops the state filter.
            case "awaitLeaderAuditReply":
                cnd.and("info.resultCode", "=", "determine");
                cnd.and("info.stateCode", "=", ProposalState.LEADERAUDIT);
                SqlExpressionGroup seg3 = new SqlExpressionGroup();
                seg3.or("masterPr.isLeaderAudit","=",0);
                seg3.or("slavePr.isLeaderAudit","=",0);
                cnd.and(seg3);
                break;
            case "LeaderAuditReplyFinish":
                cnd.and("info.resultCode", "=", "determine");
                SqlExpressionGroup seg4 = new SqlExpressionGroup();
                seg4.or("masterPr.isLeaderAudit","=",1);
                seg4.or("slavePr.isLeaderAudit","=",1);
                cnd.and(seg4);
                break;
            case "caseCheck":
                cnd.and("info.stateCode", "=", ProposalState.CASE_CHECK);
                break;
            case "feedback":
                cnd.and("info.stateCode", "=", ProposalState.FEEDBACKSCORE);
                break;
            case "finish":
                cnd.and("info.stateCode", "=", ProposalState.FINISH);
                break;
            default:
                break;
        }

        if (!ShiroUtil.hasAnyRoles("sysadmin","A06","tamange") && ShiroUtil.hasRole("H04")) {
            // 督办员隶属关系 限制查看权限
            cnd.and("su.unionid"," in ",vi.getMangeUnionStr());
        }
        // Applies to every type, so proposals at or below UNSUBMIT never appear. For example, with
        // type caseCheck the WHERE holds both stateCode = CASE_CHECK and stateCode > UNSUBMIT.
        cnd.and("info.stateCode", ">", ProposalState.UNSUBMIT);
        // Needed because the co-handling join returns one row per reply. Without it, GROUP_CONCAT
        // would fold the whole result into a single row.
        cnd.groupBy("info.id");
        sql.setCondition(cnd);
        // Paging runs before enrichment, so getReplyInfo is called once for each row on the
        // requested page only.
        Pagination pagination = list(page, sql);
        List<NutMap> list = pagination.getList();
        for (NutMap proMap : list) {
            List<NutMap> replyInfo = proposalHandlingProgressService.getReplyInfo(proMap.getString("id"));
            proMap.setv("replyInfo",replyInfo);
        }
        return pagination;

    }

    // Returns one NutMap keyed by the subquery aliases (all, determine, opinion, notGive,
    // delegation, case, the four reply cards, feedback, finish, other), so the board gets every
    // count from one query.
    @Override
    public NutMap numData(String meetingId) {
        // The reply-based counts use count(DISTINCT pr.proposalId) because a proposal can have
        // several reply rows. For example, a proposal whose main reply and two co-handling replies
        // are all unanswered adds 1 to waitUnitReply, not 3. Only the all count filters on
        // stateCode > UNSUBMIT; the result-code counts take any state.
        Sql sql = Sqls.create("""
                SELECT
                ( SELECT count( 1 ) FROM proposal_info info $left_user_unit_union_info  WHERE info.stateCode > @unSubmit $union AND (@meetingId = '' OR info.teacherMeetingId = @meetingId)) `all`,
                ( SELECT count( 1 ) FROM proposal_info info $left_user_unit_union_info  WHERE info.resultCode = @determine $union AND (@meetingId = '' OR info.teacherMeetingId = @meetingId)) `determine`,
                ( SELECT count( 1 ) FROM proposal_info info $left_user_unit_union_info  WHERE info.resultCode = @opinion $union AND (@meetingId = '' OR info.teacherMeetingId = @meetingId)) `opinion`,
                ( SELECT count( 1 ) FROM proposal_info info $left_user_unit_union_info  WHERE info.resultCode = @notgive $union AND (@meetingId = '' OR info.teacherMeetingId = @meetingId)) `notGive`,
                ( SELECT count( 1 ) FROM proposal_info info $left_user_unit_union_info  WHERE info.stateCode = @delegation_state $union AND (@meetingId = '' OR info.teacherMeetingId = @meetingId)) `delegation`,
                ( SELECT count( 1 ) FROM proposal_info info $left_user_unit_union_info  WHERE info.stateCode = @case_state $union AND (@meetingId = '' OR info.teacherMeetingId = @meetingId)) `case`,
                ( SELECT count( DISTINCT pr.proposalId ) FROM proposal_reply pr LEFT JOIN proposal_info info ON info.id = pr.proposalId $left_user_unit_union_info
                    WHERE
                		pr.isReply = 0
                		AND info.stateCode = 500
                		$union AND (@meetingId = '' OR info.teacherMeetingId = @meetingId)
                ) AS waitUnitReply,
                ( SELECT count( DISTINCT pr.proposalId ) FROM proposal_reply pr LEFT JOIN proposal_info info ON info.id = pr.proposalId $left_user_unit_union_info
                    WHERE
                		pr.isReply = 1
                		$union AND (@meetingId = '' OR info.teacherMeetingId = @meetingId)
                ) AS unitReplyFinish,
                ( SELECT count( DISTINCT pr.proposalId ) FROM proposal_reply pr LEFT JOIN proposal_info info ON info.id = pr.proposalId $left_user_unit_union_info
                    WHERE
                		pr.isLeaderAudit = 0
                		AND info.resultCode = @determine
                		AND info.stateCode = 600
                		$union AND (@meetingId = '' OR info.teacherMeetingId = @meetingId)
                ) AS awaitLeaderAuditReply,
                ( SELECT count( DISTINCT pr.proposalId ) FROM proposal_reply pr LEFT JOIN proposal_info info ON info.id = pr.proposalId $left_user_unit_union_info
                    WHERE
                		pr.isLeaderAudit = 1
                		AND info.resultCode = @determine
                		$union AND (@meetingId = '' OR info.teacherMeetingId = @meetingId)
                ) AS LeaderAuditReplyFinish,

                ( SELECT count( 1 ) FROM proposal_info info LEFT JOIN sys_user u ON info.createUser = u.id LEFT JOIN sys_unit un ON u.unitid= un.id WHERE info.stateCode = @feedbackscore_state $union AND (@meetingId = '' OR info.teacherMeetingId = @meetingId)) `feedback`,
                ( SELECT count( 1 ) FROM proposal_info info LEFT JOIN sys_user u ON info.createUser = u.id LEFT JOIN sys_unit un ON u.unitid= un.id WHERE info.stateCode = @finish_state $union AND (@meetingId = '' OR info.teacherMeetingId = @meetingId)) `finish`,
                ( SELECT count( 1 ) FROM proposal_info info LEFT JOIN sys_user u ON info.createUser = u.id LEFT JOIN sys_unit un ON u.unitid= un.id WHERE info.stateCode in (@other_state) $union AND (@meetingId = '' OR info.teacherMeetingId = @meetingId)) `other`
                """);




        // $union refers to un.unionid, so every subquery carries this user and unit join. The last
        // three subqueries write the same join out inline instead of using the variable.
        sql.setVar("left_user_unit_union_info",
                "LEFT JOIN sys_user u ON info.createUser = u.id LEFT JOIN sys_unit un ON u.unitid= un.id");
        // a blank meeting id matches every meeting
        sql.setParam("meetingId", Strings.isNotBlank(meetingId) ? meetingId : "");
        // The union term is attached only on this branch. Unlike pageData, which filters
        // su.unionid through a Cnd, it is appended as text to every subquery's WHERE.
        if (!ShiroUtil.hasAnyRoles("sysadmin","A06","tamange") && ShiroUtil.hasRole("H04")) {
            // 督办员隶属关系 限制查看权限

            sql.setVar("union","AND un.unionid in " + vi.getMangeUnionStr());
        }
        sql.setParam("unSubmit",ProposalState.UNSUBMIT);
        sql.setParam("determine","determine");
        sql.setParam("opinion","opinion");
        sql.setParam("notgive","notGive");
        sql.setParam("delegation_state",ProposalState.DELEGATION);
        sql.setParam("case_state",ProposalState.CASE);
        sql.setParam("feedbackscore_state",ProposalState.FEEDBACKSCORE);
        sql.setParam("finish_state",ProposalState.FINISH);
        // A list parameter, so the IN clause expands to the two states INVIRTE and DELEGATION.
        sql.setParam("other_state", List.of(ProposalState.INVIRTE,ProposalState.DELEGATION));
        return fetch(sql);
    }
}
