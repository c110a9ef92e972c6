/*
 * Declares the implementation-tracking side of proposal replies: role-split paged listings,
 * assisting-unit records, a completeness check, undertake reply lookup, audit without a pass flag
 * and reply id lookup. Its SQL templates use the same joins and placeholders as the reply listing
 * queries. They add each reply's isImplementState and implementState and drop handleOpinion and
 * replyFiles. Callers fill $condition as raw text before running a template, and for COMMON_SQL
 * also $temp_sql and the bound @temp_undertakeType list.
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

/**
 * Inherits whatever ViService declares for ProposalReply, so it works on the same entity type as
 * the reply workflow service.
 */
public interface ProposalUnitReplyImplementationService extends ViService<ProposalReply> {
    /**
     * For each proposal, only the reply row whose id and replyNumber match the subquery's maximum
     * is kept: the subquery's id is that of the highest round (the host first within a round), so
     * with replies numbered 1 and 2 only number 2 stays.
     * isConjoin tests whether the proposal id, quoted as a JSON string, appears in any
     * proposal_conjoin proposalIds array. Any underTakeType other than 1, NULL included, is
     * labelled 协办.
     */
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
            "	pr.isImplementState,\n" +
            "	pr.implementState,\n" +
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
     * Lists every reply row that $condition admits, with no latest-reply join, and adds an
     * unaliased max(pr.replyNumber) column. isForward and proxyReplyUserName are aggregates and
     * follow whatever grouping $condition supplies.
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
            "	pr.isImplementState,\n" +
            "	pr.implementState,\n" +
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
     * The boxed Boolean can be null, so callers should check before unboxing.
     */
    Boolean checkAllReply(String id);


    /**
     * Returns Object, so callers must cast or serialize the result.
     */
    Object getUndertakeReply(String proposalId);

    /**
     * There is no pass flag here, so any outcome has to come from the reply object and the user id
     * alone.
     */
    void audit(ProposalReply reply, String curUserId);

    /**
     * Returns reply ids as strings for the given id.
     */
    List<String> getReplyIdList(String id);
}
