/*
 * Declares the reply stage of proposal handling: paged listings split by administrator role,
 * lookups of assisting units and same-unit users, reply checks, audit and forwarding. The two SQL
 * templates share one select list over a reply, its proposal and several lookup tables. In Nutz
 * SQL, $name variables are pasted in as raw text and @name parameters are bound as values. Callers
 * must therefore set $condition before running a template, and for COMMON_SQL also $temp_sql and
 * @temp_undertakeType.
 */
package io.v.nutz.proposal.services;

import cn.wizzer.framework.base.Result;
import cn.wizzer.framework.page.Pagination;

import io.v.nutz.modules.models.PageForm;
import io.v.nutz.proposal.models.ProposalReply;
import io.v.nutz.proposal.models.ProposalReplyForward;
import io.v.nutz.proposal.models.ProposalSearch;
import io.v.nutz.service.ViService;

import java.util.List;

import org.nutz.dao.Cnd;
import org.nutz.lang.util.NutMap;

/**
 * Inherits whatever ViService declares for ProposalReply; the methods below add the reply workflow
 * on top of it.
 */
public interface ProposalReplyService extends ViService<ProposalReply> {

    String COMMON_SQL = "SELECT\n" +
            "	info.*,\n" +
            "	su.username,\n" +
            "	su.loginname,\n" +
            "	state.stateName,\n" +
            "	state.stateColor,\n" +
            "	type.typeCode,\n" +
            "	type.typeName,\n" +
            "	jdh.jdhallname meetingName,\n" +
            "	dbt.`code` delegationCode,\n" +
            "	dbt.dbtname delegationName,\n" +
            "	manner.`name` mannerName,\n" +
            "	result.`name` resultName,\n" +
            "	pr.id AS replyId,\n" +
            "	pr.replyUnitId,\n" +
            "	pr.replyNumber,\n" +
            "	pr.replyPersonId,\n" +
            "	pr.isReply,\n" +
            "	pr.leaderId,\n" +
            "	pr.replyContent,\n" +
            "	pr.handleOpinion,\n" +
            "	pr.replyFiles,\n" +
            "	IF(pr.underTakeType=1,'主办','协办') AS undertakeType,\n" +
            "	pu.unitName as underTakeName,\n" +
            "	(\n" +
            "     	 SELECT\n" +
            "      	    count( 1 ) > 0\n" +
            "         FROM\n" +
            "            proposal_conjoin\n" +
            "         where JSON_CONTAINS (proposalIds,JSON_QUOTE(info.id))\n" +
            "    ) AS isConjoin,\n" +
            "    (count(prf.id) > 0) isForward,\n" +
            "    GROUP_CONCAT(proxyReplyUser.username) proxyReplyUserName\n" +
            "FROM\n" +
            "	proposal_reply pr\n" +
            "	INNER JOIN ( SELECT SUBSTRING_INDEX( GROUP_CONCAT( id ORDER BY replyNumber DESC, undertakeType ), ',', 1 ) AS id,proposalId, max( replyNumber ) AS replyNumber FROM proposal_reply WHERE undertakeType in (@temp_undertakeType) $temp_sql ) b ON b.proposalId = pr.proposalId\n" +
            "    AND b.replyNumber = pr.replyNumber\n" +
            "    AND b.id = pr.id\n" +
            "	LEFT JOIN proposal_undertake pu on pu.id = pr.replyUnitId\n" +
            "	LEFT JOIN proposal_info info on info.id = pr.proposalId\n" +
            "	LEFT JOIN `user` su ON su.id = info.createUser\n" +
            "	LEFT JOIN proposal_state state ON state.stateCode = info.stateCode\n" +
            "	LEFT JOIN proposal_type type ON type.id = info.typeId\n" +
            "	LEFT JOIN jdh_jdhxx jdh ON jdh.id = info.teacherMeetingId\n" +
            "	LEFT JOIN jdh_dbt dbt ON dbt.id = info.delegationId\n" +
            "	LEFT JOIN sys_dict manner ON manner.`code` = info.mannerCode\n" +
            "	LEFT JOIN sys_dict result ON result.`code` = info.resultCode\n" +
            "	LEFT JOIN proposal_reply_forward prf ON prf.replyId = pr.id\n" +
            "	LEFT JOIN `user` proxyReplyUser ON proxyReplyUser.id = prf.proxyReplyUserId\n" +
            "$condition\n";

    /**
     * Unlike COMMON_SQL, this has no latest-reply join, so every reply row that passes $condition
     * appears. It adds max(pr.replyNumber) as an unaliased column and does not select replyFiles.
     * In both templates isForward is true when at least one proposal_reply_forward row joins to
     * the reply. proxyReplyUserName joins those users' names with commas, so forwards to users a
     * and b give a,b. Both are aggregates and are computed over whatever grouping $condition
     * supplies.
     */
    String UNIT_COMMON_SQL = "SELECT\n" +
            "	info.*,\n" +
            "	su.username,\n" +
            "	su.loginname,\n" +
            "	state.stateName,\n" +
            "	state.stateColor,\n" +
            "	type.typeCode,\n" +
            "	type.typeName,\n" +
            "	jdh.jdhallname meetingName,\n" +
            "	dbt.`code` delegationCode,\n" +
            "	dbt.dbtname delegationName,\n" +
            "	manner.`name` mannerName,\n" +
            "	result.`name` resultName,\n" +
            "	pr.id AS replyId,\n" +
            "	pr.replyUnitId,\n" +
            "	pr.replyNumber,\n" +
            "	pr.replyPersonId,\n" +
            "	pr.isReply,\n" +
            "	pr.leaderId,\n" +
            "	pr.replyContent,\n" +
            "	pr.handleOpinion,\n" +
            "	IF(pr.underTakeType=1,'主办','协办') AS undertakeType,\n" +
            "	pu.unitName as underTakeName,\n" +
            "	max(pr.replyNumber),\n" +
            "	(\n" +
            "     	 SELECT\n" +
            "      	    count( 1 ) > 0\n" +
            "         FROM\n" +
            "            proposal_conjoin\n" +
            "         where JSON_CONTAINS (proposalIds,JSON_QUOTE(info.id))\n" +
            "    ) AS isConjoin,\n" +
            "    (count(prf.id) > 0) isForward,\n" +
            "    GROUP_CONCAT(proxyReplyUser.username) proxyReplyUserName\n" +
            "FROM\n" +
            "	proposal_reply pr\n" +
            "	LEFT JOIN proposal_undertake pu on pu.id = pr.replyUnitId\n" +
            "	LEFT JOIN proposal_info info on info.id = pr.proposalId\n" +
            "	LEFT JOIN `user` su ON su.id = info.createUser\n" +
            "	LEFT JOIN proposal_state state ON state.stateCode = info.stateCode\n" +
            "	LEFT JOIN proposal_type type ON type.id = info.typeId\n" +
            "	LEFT JOIN jdh_jdhxx jdh ON jdh.id = info.teacherMeetingId\n" +
            "	LEFT JOIN jdh_dbt dbt ON dbt.id = info.delegationId\n" +
            "	LEFT JOIN sys_dict manner ON manner.`code` = info.mannerCode\n" +
            "	LEFT JOIN sys_dict result ON result.`code` = info.resultCode\n" +
            "	LEFT JOIN proposal_reply_forward prf ON prf.replyId = pr.id\n" +
            "        LEFT JOIN `user` proxyReplyUser ON proxyReplyUser.id = prf.proxyReplyUserId\n" +
            "$condition\n";


    /**
     * 超级管理员分页获取所有未回复数据
     *
     * @param pageForm
     * @return
     */
    Pagination pageDataBySuperAdmin(PageForm pageForm, Cnd cnd, final ProposalSearch search);

    /**
     * 回复部门管理员分页获取数据
     *
     * @param pageForm
     * @param cnd
     * @return
     */
    Pagination pageDataByUnitAdmin(PageForm pageForm, Cnd cnd, final ProposalSearch search);

    /**
     * 查找该提案的协办记录
     *
     * @param proposalId
     * @return
     */
    List<NutMap> getHelpUnitRecords(final String proposalId);

    /**
     * Decides for one proposal and one undertaking unit, and returns the outcome as a framework
     * Result rather than a boolean.
     */
    Result checkCanReply(String proposalId, String underTakeId);

    /**
     * The boxed Boolean can be null, so callers should check before unboxing.
     */
    Boolean checkAllReply(String id);

    /**
     * Declared as Object, so callers must cast or serialize what comes back.
     */
    Object getUndertakeReply(String proposalId);

    /**
     * isSave is a boxed Boolean too, so implementations must decide what a null flag means.
     */
    void audit(ProposalReply reply, String replySign, Boolean isSave);

    /**
     * Returns each row as a NutMap rather than a typed entity.
     */
    List<NutMap> findSameUnitUser(String keyword);

    /**
     * Takes forward records as one list, so a whole batch is handled in a single call.
     */
    void forwardReply(List<ProposalReplyForward> proposalReplyForwardList);

    /**
     * Returns reply ids as plain strings for the given id.
     */
    List<String> getReplyIdList(String id);
}
