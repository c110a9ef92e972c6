/*
 * Builds the paged list of branch-leader audit rows for proposals. pageData first reads the
 * proposal configuration and the current user's undertaking units. It then adds filters to the
 * caller's Cnd for the reply mode, unit limits and workflow state, and pages the query through
 * proposalInfoService. When co-units must also reply, it runs one more query per returned row and
 * attaches the other units' rows for that proposal under "children".
 */
package io.v.nutz.proposal.services.impl;

import cn.wizzer.framework.page.Pagination;

import io.v.nutz.modules.models.PageForm;
import io.v.nutz.proposal.constants.ProposalState;
import io.v.nutz.proposal.constants.ProposalStateDirectionEnum;
import io.v.nutz.proposal.models.ProposalConfig;
import io.v.nutz.proposal.models.ProposalSearch;
import io.v.nutz.proposal.services.ProposalBranchLeaderReadService;
import io.v.nutz.proposal.services.ProposalInfoService;
import io.v.nutz.proposal.services.ProposalProcessService;
import io.v.nutz.service.impl.ViServiceImpl;
import io.v.nutz.web.commons.utils.ShiroUtil;

import java.util.List;

import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.util.NutMap;

@IocBean(args = { "refer:dao" })
public class ProposalBranchLeaderReadServiceImpl extends ViServiceImpl implements ProposalBranchLeaderReadService {

	@Inject
	private ProposalInfoService proposalInfoService;

	@Inject
	private ProposalProcessService proposalProcessService;

	public ProposalBranchLeaderReadServiceImpl(Dao dao) {
		super(dao);
	}

	// One row per audit record, joined with its proposal and lookup names. isConjoin is true when
	// any proposal_conjoin JSON array holds the proposal id. underTakeNameUser joins the usernames
	// holding role @XLD in the row's unit. $condition is replaced by the Cnd given to
	// setCondition.
	String COMMON_SQL = "SELECT\n    pbla.id pblaId,\n	pbla.underTakeId,\n	pbla.isAudit,\n	pbla.isMaster,\n	info.*,\n	su.username,\n	su.loginname,\n	state.stateName,\n	state.stateColor,\n	type.typeCode,\n	type.typeName,\n	jdh.jdhallname meetingName,\n	dbt.`code` delegationCode,\n	dbt.dbtname delegationName,\n	manner.`name` mannerName,\n	result.`name` resultName,\n	(\n     	 SELECT\n      	    count( 1 ) > 0\n         FROM\n            proposal_conjoin\n         where JSON_CONTAINS (proposalIds,JSON_QUOTE(info.id))\n        ) AS isConjoin,\n        IF(pr.underTakeType=1,'主办','协办') AS undertakeType,\n	(SELECT 	pu.unitName FROM proposal_reply pr LEFT JOIN proposal_undertake pu ON pu.id = pr.replyUnitId WHERE pr.proposalId=info.id AND pbla.underTakeId=pr.replyUnitId GROUP BY pr.proposalId) AS underTakeNames,\n		(SELECT GROUP_CONCAT(DISTINCT ( u.username )) FROM sys_user_role sur LEFT JOIN sys_user u ON u.id = sur.userid WHERE sur.cbdwid = pbla.underTakeId AND sur.roleid = @XLD )  AS underTakeNameUser\nFROM\n	`proposal_branch_leader_audit` pbla\n	LEFT JOIN proposal_info info ON info.id = pbla.proposalId\n	LEFT JOIN `user` su ON su.id = info.createUser\n	LEFT JOIN proposal_state state ON state.stateCode = info.stateCode\n	LEFT JOIN proposal_type type ON type.id = info.typeId\n	LEFT JOIN jdh_jdhxx jdh ON jdh.id = info.teacherMeetingId\n	LEFT JOIN jdh_dbt dbt ON dbt.id = info.delegationId\n	LEFT JOIN sys_dict manner ON manner.`code` = info.mannerCode\n	LEFT JOIN sys_dict result ON result.`code` = info.resultCode\n	LEFT JOIN proposal_reply pr ON pr.replyUnitId=pbla.underTakeId AND pbla.proposalId=pr.proposalId\n$condition\n";

	@Override
	public Pagination pageData(PageForm pageForm, Cnd cnd, ProposalSearch search) {

		// Reads a ProposalConfig row with all its links loaded, so getSlaveUnitConfig is
		// populated. Every later reply-mode branch depends on it.
		ProposalConfig config = this.dao().fetchLinks(this.dao().fetch(ProposalConfig.class), null);
		// @XLD is bound to the same fixed role id that is used for the unit lookup below.
		Sql sql = Sqls.create(COMMON_SQL).setParam("XLD", "153cba3fb88b4c88b7c1002f0eb63749");

		// 不需要协办单位反馈，只有主办单位反馈意见
		if (!config.getSlaveUnitConfig().getIsNeedReply()) {
			// When only the host unit replies, only reply rows with type 1 are kept.
			cnd.and("pr.undertakeType", "=", 1);
		}

		cnd.desc("pbla.isMaster");
		// One row per proposal, ordered by pbla.isMaster descending.
		cnd.groupBy("pbla.proposalId");

		// Records whether BRANCHLEADERREAD is part of the configured process. This decides which
		// state range is shown.
		boolean isNode = this.proposalProcessService.isNode(ProposalState.BRANCHLEADERREAD);

		// Collects the unit ids for which the current user holds the fixed role. Rows with a null
		// cbdwid are skipped.
		Sql sqlUnit = Sqls.create("SELECT cbdwid FROM sys_user_role WHERE userid = @userid AND roleid = @roleid AND cbdwid is NOT NULL");
		sqlUnit.setParam("userid", ShiroUtil.getPrincipalProperty("id"));
		sqlUnit.setParam("roleid", "153cba3fb88b4c88b7c1002f0eb63749");
		sqlUnit.setCallback(Sqls.callback.strList());
		this.dao().execute(sqlUnit);
		List<String> unitList = sqlUnit.getList(String.class);

		// 协办领导只需要看自己的待审核
		if (!ShiroUtil.hasAnyRoles("sysadmin,tamange")) {
			// sysadmin and tamange users see every unit. Everyone else is limited to the units in
			// unitList.
			cnd.and("pbla.underTakeId", "in", unitList);
		}

		// The state code of the node just before BRANCHLEADERREAD. "Already past that node" means
		// stateCode is greater than this value.
		int prevStateCode = this.proposalProcessService.getSomeNodeNextStateCode(ProposalState.BRANCHLEADERREAD,
					ProposalStateDirectionEnum.PREV);

		if (isNode) {
			// "" shows everything past the previous node. "true" shows audited rows past it.
			// "false" shows unaudited rows still at BRANCHLEADERREAD. Any other value adds no
			// state filter, and a null makes the String switch throw NullPointerException.
			switch (search.getIsAudit()) {
			case "":
				cnd.and("info.stateCode", ">", prevStateCode);
				break;
			case "true":
				cnd.and("pbla.isAudit", "=", 1).and("info.stateCode", ">", prevStateCode);
				break;
			case "false":
				cnd.and("pbla.isAudit", "=", 0).and("info.stateCode", "=", ProposalState.BRANCHLEADERREAD);
				break;
			}
		} else {
			// Without the branch-leader node, the same three cases are measured against UNITREPLY
			// instead.
			switch (search.getIsAudit()) {
			case "":
				cnd.and("info.stateCode", ">=", ProposalState.UNITREPLY);
				break;
			case "true":
				cnd.and("pbla.isAudit", "=", 1).and("info.stateCode", ">=", ProposalState.UNITREPLY);
				break;
			case "false":
				cnd.and("pbla.isAudit", "=", 0).and("info.stateCode", "=", ProposalState.UNITREPLY);
				break;
			}

		}
		sql.setCondition(cnd);
		Pagination pagination = this.proposalInfoService.listPageMap(pageForm.getPageNumber(), pageForm.getPageSize(), sql);

		List<NutMap> list = pagination.getList();

		// 需要协办单位反馈
		if (config.getSlaveUnitConfig().getIsNeedReply()) {
			// Runs one child query per row on the page. Each query reuses COMMON_SQL with a fresh
			// Cnd, so the page filters above do not carry over.
			list.forEach(v -> {
				Cnd childCnd = Cnd.NEW();
				Sql sqlChild = Sqls.create(COMMON_SQL).setParam("XLD", "153cba3fb88b4c88b7c1002f0eb63749");
				// Selects the same proposal's rows for every unit other than the parent row's
				// unit.
				childCnd.and("pbla.underTakeId", "!=", v.getString("underTakeId"));
				childCnd.and("pbla.proposalId", "=", v.getString("id"));

				if (!config.getSlaveUnitConfig().getIsNeedReply()) {
					childCnd.and("pr.undertakeType", "=", 1);
				}

				// A sysadmin who holds the role for more than one unit has the children limited to
				// those units.
				if (ShiroUtil.hasRole("sysadmin") && unitList.size() > 1) {
					childCnd.and("pbla.underTakeId", "in", unitList);
				}
				// 不是管理员，只能查看自己的进行中
				if (!ShiroUtil.hasAnyRoles("sysadmin,tamange")) {
					childCnd.and("pbla.underTakeId", "in", unitList);
				}
				childCnd.desc("pbla.isMaster");
				// Gives one child row per other unit.
				childCnd.groupBy("pbla.underTakeId");

				if (isNode) {
					switch (search.getIsAudit()) {
					case "":
						childCnd.and("info.stateCode", ">", prevStateCode);
						break;
					case "true":
						childCnd.and("pbla.isAudit", "=", 1).and("info.stateCode", ">", prevStateCode);
						break;
					case "false":
						childCnd.and("pbla.isAudit", "=", 0).and("info.stateCode", "=", ProposalState.BRANCHLEADERREAD);
						break;
					}
				} else {
					switch (search.getIsAudit()) {
					case "":
						childCnd.and("info.stateCode", ">", prevStateCode);
						break;
					case "true":
						childCnd.and("pbla.isAudit", "=", 1).and("info.stateCode", ">", ProposalState.CASE);
						break;
					case "false":
						childCnd.and("pbla.isAudit", "=", 0).and("info.stateCode", ">", ProposalState.CASE);
						break;
					}
				}

				sqlChild.setCondition(childCnd);
				List<NutMap> childList = this.proposalInfoService.listMap(sqlChild);
				// Stored on the row map, so the children are returned inside the same Pagination
				// list.
				v.put("children", childList);
			});
		}
		return pagination;
	}

}
