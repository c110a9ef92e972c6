/*
 * Leader audit service for ProposalReply records. Two interface constants hold the MySQL query
 * that lists reply rows joined with their proposal details. Its $condition placeholder takes the
 * filter, and its @XLD parameter names the role whose users are listed for each unit. pageData and
 * pageDataByUnitAdmin page through these rows under a Cnd built by the caller. getHelpUnitRecords
 * lists the records for one id, and audit stores a decision on a single reply.
 */
package io.v.nutz.proposal.services;

import cn.wizzer.framework.page.Pagination;

import io.v.nutz.modules.models.PageForm;
import io.v.nutz.proposal.models.ProposalReply;
import io.v.nutz.proposal.models.ProposalSearch;
import io.v.nutz.service.ViService;

import java.util.List;

import org.nutz.dao.Cnd;
import org.nutz.lang.util.NutMap;

public interface ProposalLeaderAuditService extends ViService<ProposalReply> {

    String COMMON_SQL =
            "SELECT\n" +
                    "\tinfo.*,\n" +
                    "\tsu.username,\n" +
                    "\tsu.loginname,\n" +
                    "\tstate.stateName,\n" +
                    "\tstate.stateColor,\n" +
                    "\ttype.typeCode,\n" +
                    "\ttype.typeName,\n" +
                    "\tjdh.jdhallname meetingName,\n" +
                    "\tdbt.`code` delegationCode,\n" +
                    "\tdbt.dbtname delegationName,\n" +
                    "\tmanner.`name` mannerName,\n" +
                    "\tresult.`name` resultName,\n" +
                    "\tpr.id AS replyId,\n" +
                    "\tpr.replyUnitId,\n" +
                    "\tpr.replyNumber,\n" +
                    "\tpr.leaderCheckNumber,\n" +
                    "\tpr.replyPersonId,\n" +
                    "\tpr.isReply,\n" +
                    "\tpr.leaderId,\n" +
                    "\tpr.isLeaderAudit,\n" +
                    "\tpu.unitName as underTakeName,\n" +
                    "\t            \t(\n" +
                    "     \t SELECT\n" +
                    "      \t    count( 1 ) > 0\n" +
                    "         FROM\n" +
                    "            proposal_conjoin\n" +
                    "         where JSON_CONTAINS (proposalIds,JSON_QUOTE(info.id))\n" +
                    "        ) AS isConjoin,\n" +
                    "        IF(pr.underTakeType=1,'主办','协办') AS undertakeType,\n" +
                    "        (SELECT GROUP_CONCAT(DISTINCT ( u.username )) FROM sys_user_role sur LEFT JOIN sys_user u ON u.id = sur.userid WHERE sur.cbdwid = pr.replyUnitId AND sur.roleid = @XLD )  AS underTakeNameUser\n" +
                    "FROM\n" +
                    "\tproposal_reply pr\n" +
                    "\tLEFT JOIN proposal_undertake pu on pu.id = pr.replyUnitId\n" +
                    "\tLEFT JOIN proposal_info info on info.id = pr.proposalId\n" +
                    "\tLEFT JOIN sys_user su ON su.id = info.createUser\n" +
                    "\tLEFT JOIN proposal_state state ON state.stateCode = info.stateCode\n" +
                    "\tLEFT JOIN proposal_type type ON type.id = info.typeId\n" +
                    "\tLEFT JOIN jdh_jdhxx jdh ON jdh.id = info.teacherMeetingId\n" +
                    "\tLEFT JOIN jdh_dbt dbt ON dbt.id = info.delegationId\n" +
                    "\tLEFT JOIN sys_dict manner ON manner.`code` = info.mannerCode\n" +
                    "\tLEFT JOIN sys_dict result ON result.`code` = info.resultCode\n" +
                    "$condition\n";





    String CHILD_COMMON_SQL =
            "SELECT\n" +
                    "\tinfo.*,\n" +
                    "\tsu.username,\n" +
                    "\tsu.loginname,\n" +
                    "\tstate.stateName,\n" +
                    "\tstate.stateColor,\n" +
                    "\ttype.typeCode,\n" +
                    "\ttype.typeName,\n" +
                    "\tjdh.jdhallname meetingName,\n" +
                    "\tdbt.`code` delegationCode,\n" +
                    "\tdbt.dbtname delegationName,\n" +
                    "\tmanner.`name` mannerName,\n" +
                    "\tresult.`name` resultName,\n" +
                    "\tpr.id AS replyId,\n" +
                    "\tpr.replyUnitId,\n" +
                    "\tpr.replyNumber,\n" +
                    "\tpr.leaderCheckNumber,\n" +
                    "\tpr.replyPersonId,\n" +
                    "\tpr.isReply,\n" +
                    "\tpr.leaderId,\n" +
                    "    pr.isLeaderAudit,\n" +
                    "\tpu.unitName as underTakeName,\n" +
                    "\t            \t(\n" +
                    "     \t SELECT\n" +
                    "      \t    count( 1 ) > 0\n" +
                    "         FROM\n" +
                    "            proposal_conjoin\n" +
                    "         where JSON_CONTAINS (proposalIds,JSON_QUOTE(info.id))\n" +
                    "        ) AS isConjoin,\n" +
                    "        IF(pr.underTakeType=1,'主办','协办') AS undertakeType,\n" +
                    "        (SELECT GROUP_CONCAT(DISTINCT ( u.username )) FROM sys_user_role sur LEFT JOIN sys_user u ON u.id = sur.userid WHERE sur.cbdwid = pr.replyUnitId AND sur.roleid = @XLD )  AS underTakeNameUser\n" +
                    "FROM\n" +
                    "\tproposal_reply pr\n" +
                    "\tLEFT JOIN proposal_undertake pu on pu.id = pr.replyUnitId\n" +
                    "\tLEFT JOIN proposal_info info on info.id = pr.proposalId\n" +
                    "\tLEFT JOIN sys_user su ON su.id = info.createUser\n" +
                    "\tLEFT JOIN proposal_state state ON state.stateCode = info.stateCode\n" +
                    "\tLEFT JOIN proposal_type type ON type.id = info.typeId\n" +
                    "\tLEFT JOIN jdh_jdhxx jdh ON jdh.id = info.teacherMeetingId\n" +
                    "\tLEFT JOIN jdh_dbt dbt ON dbt.id = info.delegationId\n" +
                    "\tLEFT JOIN sys_dict manner ON manner.`code` = info.mannerCode\n" +
                    "\tLEFT JOIN sys_dict result ON result.`code` = info.resultCode\n" +
                    "$condition\n";

    /**
     * Takes the caller's Cnd along with the search form, so the base filter is built outside the
     * service.
     */
    Pagination pageData(PageForm pageForm , Cnd cnd,ProposalSearch searchForm);

    /**
     * Has no search form; the Cnd alone decides which reply rows appear.
     */
    Pagination pageDataByUnitAdmin(PageForm pageForm, Cnd cnd);

    List<NutMap> getHelpUnitRecords(String id);

    /**
     * Takes a single ProposalReply, whereas the other stage audits take a list of proposal ids.
     */
    void audit(ProposalReply reply);
}
