/*
 * Handles the case-check step of the proposal workflow. pageData lists proposals at or past
 * CASE_CHECK. audit records one check decision for several proposals at once inside a transaction.
 * It moves each proposal forward, or back to unit reply, in which case it opens a new host reply
 * round.
 */
package io.v.nutz.proposal.services.impl;

import cn.wizzer.framework.page.Pagination;

import io.v.nutz.modules.models.PageForm;
import io.v.nutz.proposal.constants.ProposalState;
import io.v.nutz.proposal.constants.ProposalStateDirectionEnum;
import io.v.nutz.proposal.models.ProposalAudit;
import io.v.nutz.proposal.models.ProposalInfo;
import io.v.nutz.proposal.models.ProposalReply;
import io.v.nutz.proposal.models.ProposalSearch;
import io.v.nutz.proposal.services.ProposalCaseCheckService;
import io.v.nutz.proposal.services.ProposalCommonService;
import io.v.nutz.proposal.services.ProposalProcessService;
import io.v.nutz.service.impl.ViServiceImpl;

import java.util.ArrayList;
import java.util.List;

import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.aop.Aop;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.json.Json;
import org.nutz.lang.Lang;
import org.nutz.lang.Strings;
import org.nutz.lang.random.R;
import org.nutz.lang.util.NutMap;

@IocBean(args = { "refer:dao" })
public class ProposalCaseCheckServiceImpl extends ViServiceImpl implements ProposalCaseCheckService {

	@Inject
	private ProposalProcessService proposalProcessService;

	@Inject
	private ProposalCommonService proposalCommonService;

	public ProposalCaseCheckServiceImpl(Dao dao) {
		super(dao);
	}

	@Override
	public Pagination pageData(PageForm page, ProposalSearch search) {
		Cnd cnd = Cnd.NEW();
		// The reply joins bring in host replies (type 1) and co-unit replies (type 2).
		// underTakeNames puts both into one text, with a fixed placeholder when there is no
		// co-unit. Several replies per proposal multiply rows, which the group by on info.id then
		// collapses.
		Sql sql = Sqls.create(
				"SELECT\n	info.*,\n	su.username,\n	su.loginname,\n	state.stateName,\n	state.stateColor,\n	type.typeCode,\n	type.typeName,\n	jdh.jdhallname meetingName,\n	dbt.`code` delegationCode,\n	dbt.dbtname delegationName,\n	manner.`name` mannerName,\n	result.`name` resultName,\n	CONCAT('主办（',zbpu.unitName,'）,','协办（',IF(ISNULL(xbpu.unitName),'无',xbpu.unitName) ,'）') AS underTakeNames,\n	(\n 	 SELECT\n  	    count( 1 ) > 0\n     FROM\n        proposal_conjoin\n     where JSON_CONTAINS (proposalIds,JSON_QUOTE(info.id))\n    ) AS isConjoin,\n     lalevel.`name` laLevelName\nFROM\n	proposal_info info\n	LEFT JOIN sys_user su ON su.id = info.createUser\n	LEFT JOIN proposal_state state ON state.stateCode = info.stateCode\n	LEFT JOIN proposal_type type ON type.id = info.typeId\n	LEFT JOIN jdh_jdhxx jdh ON jdh.id = info.teacherMeetingId\n	LEFT JOIN jdh_dbt dbt ON dbt.id = info.delegationId\n	LEFT JOIN sys_dict manner ON manner.`code` = info.mannerCode\n	LEFT JOIN sys_dict result ON result.`code` = info.resultCode\n	LEFT JOIN sys_dict lalevel ON lalevel.`code` = info.determineTypeCode\n	LEFT JOIN proposal_reply zbpr ON zbpr.proposalId = info.id\n    AND zbpr.undertakeType = 1\n    LEFT JOIN proposal_undertake zbpu ON zbpu.id = zbpr.replyUnitId\n    LEFT JOIN proposal_reply xbpr ON xbpr.proposalId = info.id\n    AND xbpr.undertakeType = 2\n    LEFT JOIN proposal_undertake xbpu ON xbpu.id = xbpr.replyUnitId\n$condition\n");

		cnd.groupBy("info.id");

		if (Strings.isNotBlank(search.getIsAudit())) {
			// "true" shows proposals already past CASE_CHECK. Any other non-blank value shows
			// those still at CASE_CHECK. A blank value shows both.
			cnd.and("info.stateCode", search.getIsAudit().equals("true") ? ">" : "=", ProposalState.CASE_CHECK);
		} else {
			cnd.and("info.stateCode", ">=", ProposalState.CASE_CHECK);
		}

		// 通用搜索和排序
		this.proposalCommonService.sortAndSearch(cnd, page, search);

		sql.setCondition(cnd);
		return this.listPageMap(page.getPageNumber(), page.getPageSize(), sql);
	}

	// The audit insert and every proposal update commit or roll back together.
	@Aop("txREAD_COMMITTED")
	@Override
	public void audit(List<String> proposalIds, ProposalAudit audit, boolean caseCheckNeedSecondReply, boolean caseCheckNeedSecondAudit) {

		// 记录是否需要二次办理答复及二次审核
		audit.setOther(Json.toJson(NutMap.NEW().addv("caseCheckNeedSecondReply", caseCheckNeedSecondReply).addv("caseCheckNeedSecondAudit", caseCheckNeedSecondAudit)));

		// Inserted once, before the loop, so every proposal appends the same audit id.
		this.dao().insert(audit);

		// Computed once for all proposals. A second reply sends them back to UNITREPLY; otherwise
		// they go to the node after CASE_CHECK.
		int auditAfterStateCode = caseCheckNeedSecondReply ? ProposalState.UNITREPLY
				: this.proposalProcessService.getSomeNodeNextStateCode(ProposalState.CASE_CHECK, ProposalStateDirectionEnum.NEXT);

		for (String id : proposalIds) {
			// An unknown id gives null here, and the next line throws, which rolls back the whole
			// batch.
			ProposalInfo info = this.dao().fetch(ProposalInfo.class, id);

			info.setCaseCheckNeedSecondReply(caseCheckNeedSecondReply);
			info.setCaseCheckNeedSecondAudit(caseCheckNeedSecondAudit);

			List<String> caseCheckAuditIdList = info.getCaseCheckAuditId();
			// Creates the list on the first check. Later checks append to it, so the proposal
			// keeps its full check history.
			if (Lang.isEmpty(caseCheckAuditIdList)) {
				caseCheckAuditIdList = new ArrayList<>();
			}

			caseCheckAuditIdList.add(audit.getId());

			info.setCaseCheckAuditId(caseCheckAuditIdList);

			// 如果需要二次答复，将流程节点流转到承办单位答复，否则流转到下一节点
			info.setStateCode(auditAfterStateCode);

			// 是否需要二次办理意见（主办单位意见）
			if (caseCheckNeedSecondReply) {

				// 取出主办单位最新一轮的答复
				ProposalReply hostReply = this.dao().fetch(ProposalReply.class,
						Cnd.where("proposalId", "=", id).and("underTakeType", "=", 1).desc("replyNumber"));

				// Expects the proposal to already have a host reply. The new round copies its unit
				// and raises both counters by one, for example replyNumber 1 becomes 2.
				ProposalReply hostReplyAgain = new ProposalReply();

				hostReplyAgain.setId(R.UU32());
				hostReplyAgain.setProposalId(id);
				hostReplyAgain.setReplyUnitId(hostReply.getReplyUnitId());
				hostReplyAgain.setUndertakeType(1);

				hostReplyAgain.setReplyNumber(hostReply.getReplyNumber() + 1);
				hostReplyAgain.setLeaderCheckNumber(hostReply.getLeaderCheckNumber() + 1);

				hostReplyAgain.setIsReply(false);
				// When no second audit is needed, the leader audit is marked as already done, so
				// only the reply step remains.
				hostReplyAgain.setIsLeaderAudit(!caseCheckNeedSecondAudit);
				hostReplyAgain.setLeaderId(null);
				hostReplyAgain.setLeaderCheckTime(null);
				hostReplyAgain.setLeaderCheckOpinion(null);

				this.dao().insert(ProposalReply.class, Chain.from(hostReplyAgain));
			}

			// Writes only non-null fields, so any columns left unset on info are not overwritten.
			this.dao().updateIgnoreNull(info);
		}
	}

}
