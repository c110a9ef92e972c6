/*
 * Serves the unit reply implementation stage of proposals: paged listings for a super admin and
 * for unit admins, reply lookups per proposal, and the audit step that records a unit's
 * implementation. The listing methods build MySQL text with Nutz Sqls, where $ names are spliced
 * in as text and @ names are bound as parameters, and add filters through a Cnd that replaces
 * $condition. The shared proposal config decides whether co-organizer (type 2) replies count
 * alongside host (type 1) replies, both in the listings and in checkAllReply. audit writes the
 * implementation fields first and only then calls checkAllReply for each joint proposal, so the
 * check sees the new values inside the same transaction.
 */
package io.v.nutz.proposal.services.impl;

import cn.hutool.core.util.StrUtil;
import cn.wizzer.framework.page.Pagination;

import io.v.nutz.dao.CndPlus;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.proposal.constants.ProposalState;
import io.v.nutz.proposal.constants.ProposalStateDirectionEnum;
import io.v.nutz.proposal.models.ProposalConfig;
import io.v.nutz.proposal.models.ProposalInfo;
import io.v.nutz.proposal.models.ProposalReply;
import io.v.nutz.proposal.models.ProposalReplyConfig;
import io.v.nutz.proposal.models.ProposalReplyForward;
import io.v.nutz.proposal.models.ProposalSearch;
import io.v.nutz.proposal.services.ProposalCommonService;
import io.v.nutz.proposal.services.ProposalProcessService;
import io.v.nutz.proposal.services.ProposalUnitReplyImplementationService;
import io.v.nutz.service.impl.ViServiceImpl;
import io.v.nutz.sys.services.SysRoleService;
import io.v.nutz.sys.services.SysUserService;
import io.v.nutz.util.ShiroUtil;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.dao.util.cri.SqlExpressionGroup;
import org.nutz.ioc.aop.Aop;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Strings;
import org.nutz.lang.util.NutMap;

/**
 * Built by the Nutz IoC container, which hands the bean named dao to the constructor for the base
 * service.
 */
@IocBean(args = {"refer:dao"})
public class ProposalUnitReplyImplementationServiceImpl extends ViServiceImpl<ProposalReply> implements ProposalUnitReplyImplementationService {

	// Supplies the proposal config, the undertake ids a user manages, and the next state code
	// after a node.
	@Inject
	private ProposalProcessService proposalProcessService;
	// Used by audit to find the joint proposals that share a reply record.
	@Inject
	private ProposalCommonService proposalCommonService;
	@Inject
	private SysUserService sysUserService;
	@Inject
	private SysRoleService sysRoleService;

	public ProposalUnitReplyImplementationServiceImpl(Dao dao) {
		super(dao);
	}

	@Override
	public Pagination pageDataBySuperAdmin(PageForm page, Cnd cnd, ProposalSearch search) {
		// Read once and reused by the child queries below, so parent and child rows use the same
		// undertake types.
		ProposalConfig proposalConfig = proposalProcessService.getProposalConfig();
		// The inner join keeps at most one reply per proposal: the subquery groups by proposalId
		// (its group by comes in through $temp_sql), and pr must match that row's id, proposalId
		// and max replyNumber. The outer group by pr.id lets count(prf.id) and GROUP_CONCAT fold
		// all forward records of one reply into isForward and proxyReplyUserName.
		Sql sql = Sqls.create(COMMON_SQL);

		// isAudit is a three-way text. "true" keeps implemented replies (isImplementState 1) whose
		// state is at or past UNIT_REPLY_IMPLEMENTATION. Any other non-blank text keeps
		// unimplemented replies whose state is exactly that node. Blank keeps both.
		if (StrUtil.isNotBlank(search.getIsAudit())) {
			int isReply = search.getIsAudit().equals("true") ? 1 : 0;
			// Spliced in as raw text, so only the computed 0 or 1 goes into it; for "true" it
			// becomes AND isImplementState = 1 group by proposalId.
			sql.setVar("temp_sql", "AND isImplementState = %d group by proposalId".formatted(isReply));
			cnd.and("info.stateCode", search.getIsAudit().equals("true") ? ">=" : "=", ProposalState.UNIT_REPLY_IMPLEMENTATION);
		} else {
			sql.setVar("temp_sql", "group by proposalId");
			cnd.and("info.stateCode", ">=", ProposalState.UNIT_REPLY_IMPLEMENTATION);
		}

		// Without co-organizer replies, the type is limited in two places: in the subquery through
		// the bound array, and on pr itself through the condition.
		if (proposalConfig.getSlaveUnitConfig().getIsNeedReply()) {
			sql.setParam("temp_undertakeType", new Integer[]{1, 2});// 承办类型 ( 1:主办 2:协办 )
		} else {
			sql.setParam("temp_undertakeType", new Integer[]{1});//  ( 1:主办 2:协办 )
			cnd.and("pr.underTakeType", "=", 1);// 承办类型 ( 1:主办 2:协办 )
		}
		// Sorting descending puts implemented replies (1) ahead of unimplemented ones (0).
		cnd.desc("pr.isImplementState");
		cnd.groupBy("pr.id");
		sql.setCondition(cnd);
		// Only parent rows are paged; the children of each row are loaded afterwards with one
		// extra query per row.
		Pagination pagination = listPageMap(page.getPageNumber(), page.getPageSize(), sql);

		List<NutMap> list = pagination.getList();
		// 处理子项数据
		list.forEach(v -> {

			// 获取子节点数据
			Sql sqlChild = Sqls.create(COMMON_SQL);
			if (proposalConfig.getSlaveUnitConfig().getIsNeedReply()) {
				sqlChild.setParam("temp_undertakeType", new Integer[]{1, 2});// 承办类型 ( 1:主办 2:协办 )
			} else {
				sqlChild.setParam("temp_undertakeType", new Integer[]{1});//  ( 1:主办 2:协办 )
			}
			// Children are the proposal's other reply rows. Here the subquery groups by id, so
			// each reply forms its own group and passes the join, and the parent's replyId is
			// excluded both in the subquery and in the outer condition.
			StringBuffer tempSqlBuffer = new StringBuffer("AND id != '%s'".formatted(v.getString("replyId")));

			// Cloned from the parent condition, which by now already holds the state filter, the
			// ordering and the group by; cloning leaves the parent cnd unchanged for the next row.
			Cnd childCnd = cnd.clone();
			if (StrUtil.isNotBlank(search.getIsAudit())) {
				int isReply = search.getIsAudit().equals("true") ? 1 : 0;
				tempSqlBuffer.append("AND isImplementState = %d".formatted(isReply));
				childCnd.and("info.stateCode", search.getIsAudit().equals("true") ? ">=" : "=", ProposalState.UNIT_REPLY_IMPLEMENTATION);
			} else {
				childCnd.and("info.stateCode", ">=", ProposalState.UNIT_REPLY_IMPLEMENTATION);
			}
			tempSqlBuffer.append("	group by id");
			sqlChild.setVar("temp_sql", tempSqlBuffer);
			// Limits children to the parent row's proposal; for example, a parent with replyId r1
			// on proposal p1 yields p1's remaining replies such as r2 and r3.
			childCnd.and("info.id", "=", v.getString("id"));
			childCnd.and("pr.id", "!=", v.getString("replyId"));
			childCnd.groupBy("pr.id");
			sqlChild.setCondition(childCnd);
			List<NutMap> childList = listMap(sqlChild);
			// Stored on the same NutMap the pagination holds, so the returned page carries the
			// children.
			v.put("children", childList);
		});
		return pagination;
	}

	@Override
	public Pagination pageDataByUnitAdmin(PageForm page, Cnd cnd, ProposalSearch search) {
		// Unlike the super admin query there is no latest-reply subquery, so every reply row that
		// passes the filters is listed, one row per pr.id.
		Sql sql = Sqls.create(UNIT_COMMON_SQL);
		// 承办类型 ( 1:主办 2:协办 )
		if (proposalProcessService.getProposalConfig().getSlaveUnitConfig().getIsNeedReply()) {
			// Filters pr directly, because this query has no subquery that would need the type as
			// well.
			cnd.and("pr.underTakeType", "in", new Integer[] {1, 2});
		} else {
			cnd.and("pr.underTakeType", "in", new Object[] {1});
		}
		// 单位管理员处理流程
		List<String> manageUnderTakeIds = proposalProcessService.getUnderTakeId(ShiroUtil.getUserId(), "2b17b5d68c754914b4637dddb66ea4ed");
		// Ids of replies that were forwarded to the current user as proxy replier.
		List<String> proxyReplyIds = getReplyIdList((String) ShiroUtil.getPrincipalProperty("id"));
		// A user with both roles sees the union of their units' replies and the replies forwarded
		// to them. Either role alone gives only its own set, and a user with neither role gets no
		// restriction from this block.
		if (ShiroUtil.hasRole("T01") && ShiroUtil.hasRole("proxyT01")) {
			SqlExpressionGroup seg = new SqlExpressionGroup();
			seg.or("pr.replyUnitId", "in", manageUnderTakeIds);
			seg.or("pr.id", "in", proxyReplyIds);  // 代办：查询待办的记录id，比对reply的id
			cnd.and(seg);
		} else if (ShiroUtil.hasRole("T01")) {
			cnd.and("pr.replyUnitId", "in", manageUnderTakeIds);
		} else if (ShiroUtil.hasRole("proxyT01")) {
			cnd.and("pr.id", "in", proxyReplyIds);
		}


		/**
		 * 0: 提案已回复未落实
		 * 1：提案已回复已落实
		 */
		if (Strings.isNotBlank(search.getIsAudit())) {
			// 是否落实
			cnd.and("pr.isImplementState", "=", search.getIsAudit().equals("true") ? 1 : 0);
			// 复核状态
			cnd.and("info.stateCode", search.getIsAudit().equals("true") ? ">=" : "=", ProposalState.UNIT_REPLY_IMPLEMENTATION);
		} else {
			// With no isAudit value, implemented and unimplemented replies are both listed, as
			// long as the proposal has reached this node.
			cnd.and("info.stateCode", ">=", ProposalState.UNIT_REPLY_IMPLEMENTATION);
		}
		cnd.groupBy("pr.id");
		sql.setCondition(cnd);
		// Paged by the base service's list helper instead of listPageMap, and no child rows are
		// attached.
		return list(page, sql);
	}

	@Override
	public List<NutMap> getHelpUnitRecords(String proposalId) {
		// The same latest-reply query, limited to the co-organizer (type 2) replies of one
		// proposal; the subquery groups by id, as the children query does, so each reply passes.
		String sqlString =
			"SELECT\n"
				+ "	info.*,\n"
				+ "	su.username,\n"
				+ "	su.loginname,\n"
				+ "	state.stateName,\n"
				+ "	state.stateColor,\n"
				+ "	type.typeCode,\n"
				+ "	type.typeName,\n"
				+ "	jdh.jdhallname meetingName,\n"
				+ "	dbt.`code` delegationCode,\n"
				+ "	dbt.dbtname delegationName,\n"
				+ "	manner.`name` mannerName,\n"
				+ "	result.`name` resultName,\n"
				+ "	pr.id AS replyId,\n"
				+ "	pr.replyUnitId,\n"
				+ "	pr.replyNumber,\n"
				+ "	pr.replyPersonId,\n"
				+ "	pr.isReply,\n"
				+ "	pr.leaderId,\n"
				+ "	pr.replyContent,\n"
				+ "	pr.isImplementState,\n"
				+ "	pr.implementState,\n"
				+ "	IF(pr.underTakeType=1,'主办','协办') AS undertakeType,\n"
				+ "	pu.unitName as underTakeName,\n"
				+ "	(\n"
				+ "     	 SELECT\n"
				+ "      	    count( 1 ) > 0\n"
				+ "         FROM\n"
				+ "            proposal_conjoin\n"
				+ "         where JSON_CONTAINS (proposalIds,JSON_QUOTE(info.id))\n"
				+ "    ) AS isConjoin,\n"
				+ "    (count(prf.id) > 0) isForward,\n"
				+ "    GROUP_CONCAT(proxyReplyUser.username) proxyReplyUserName\n"
				+ "FROM\n"
				+ "	proposal_reply pr\n"
				+ "	INNER JOIN ( SELECT id,proposalId, max( replyNumber ) AS replyNumber FROM proposal_reply WHERE undertakeType in (@temp_undertakeType) $temp_sql ) b ON b.proposalId = pr.proposalId\n"
				+ "    AND b.replyNumber = pr.replyNumber\n"
				+ "    AND b.id = pr.id\n"
				+ "	LEFT JOIN proposal_undertake pu on pu.id = pr.replyUnitId\n"
				+ "	LEFT JOIN proposal_info info on info.id = pr.proposalId\n"
				+ "	LEFT JOIN `user` su ON su.id = info.createUser\n"
				+ "	LEFT JOIN proposal_state state ON state.stateCode = info.stateCode\n"
				+ "	LEFT JOIN proposal_type type ON type.id = info.typeId\n"
				+ "	LEFT JOIN jdh_jdhxx jdh ON jdh.id = info.teacherMeetingId\n"
				+ "	LEFT JOIN jdh_dbt dbt ON dbt.id = info.delegationId\n"
				+ "	LEFT JOIN sys_dict manner ON manner.`code` = info.mannerCode\n"
				+ "	LEFT JOIN sys_dict result ON result.`code` = info.resultCode\n"
				+ "	LEFT JOIN proposal_reply_forward prf ON prf.replyId = pr.id\n"
				+ "	LEFT JOIN `user` proxyReplyUser ON proxyReplyUser.id = prf.proxyReplyUserId\n"
				+ "$condition\n";
		Sql sql = Sqls.create(sqlString);
		sql.setParam("temp_undertakeType", new Object[]{2}); // 承办类型 ( 1:主办 2:协办 )
		sql.setVar("temp_sql", "group by id");
		Cnd cnd = Cnd.NEW();
		// Type 2 is filtered both through the subquery parameter and on pr.
		cnd.and("pr.underTakeType", "=", 2);// 承办类型 ( 1:主办 2:协办 )
		cnd.and("pr.proposalId", "=", proposalId);
		cnd.groupBy("pr.id");
		sql.setCondition(cnd);
		return listMap(sql);
	}

	@Override
	public Boolean checkAllReply(String proposalId) {
		// All reply rows of the proposal, host and co-organizer alike.
		List<ProposalReply> replyRecords = dao().query(ProposalReply.class, Cnd.where("proposalId", "=", proposalId));
		ProposalConfig proposalConfig = proposalProcessService.getProposalConfig();
		ProposalReplyConfig slaveUnitConfig = proposalConfig.getSlaveUnitConfig();
		// contains(false) only finds an explicit false. For example, host states [true, false]
		// return false at once, while an empty list (no host reply at all) passes.
		List<Boolean> hostReply = replyRecords.stream().filter(v -> v.getUndertakeType() == 1).map(ProposalReply::getIsImplementState).collect(Collectors.toList());
		if (hostReply.contains(false)) return false;


		// Co-organizer states only matter when the config requires them to reply. For example,
		// hosts [true] with helpers [true, false] give false when replies are required and true
		// when they are not.
		if (slaveUnitConfig.getIsNeedReply()) {
			List<Boolean> helpReply = replyRecords.stream().filter(v -> v.getUndertakeType() == 2).map(ProposalReply::getIsImplementState).collect(Collectors.toList());
			if (helpReply.contains(false))
				return false;
			else return true;
		} else {
			return true;
		}
	}

	@Override
	public Object getUndertakeReply(String proposalId) {
		// Lists each reply with its unit name, the user names of the reply person and the leader,
		// and both signatures' data, newest replyTime first.
		CndPlus cnd = CndPlus.create();
		/** 主办、协办回复列表 */
		String sql = "SELECT\n"
			+ "	pr.*,\n"
			+ "	pu.unitName,\n"
			+ "	dfr.username AS dfrUserName,\n"
			+ "	dfr.loginname AS dfrLoginName,\n"
			+ "	xld.username AS xldUserName,\n"
			+ "	xld.loginname AS xldLoginName,\n"
			+ "    replySign.`data` replySignData,\n"
			+ "    leaderSign.`data` leaderSignData\n"
			+ "FROM\n"
			+ "	proposal_reply pr\n"
			+ "	LEFT JOIN proposal_undertake pu ON pu.id = pr.replyUnitId\n"
			+ "	LEFT JOIN sys_signature replySign ON replySign.id=pr.replySignId\n"
			+ " 	LEFT JOIN sys_signature leaderSign ON leaderSign.id=pr.leaderSignId\n"
			+ "	LEFT JOIN `user` dfr ON dfr.id = pr.replyPersonId\n"
			+ "	LEFT JOIN `user` xld ON xld.id = pr.leaderId\n"
			+ "    $condition\n";

		Sql select = Sqls.create(sql);
		// 承办类型 ( 1:主办 2:协办 )
		if (proposalProcessService.getProposalConfig().getSlaveUnitConfig().getIsNeedReply()) {
			cnd.and("pr.underTakeType", "in", new Object[]{1, 2});
		} else {
			cnd.and("pr.underTakeType", "in", new Object[]{1});
		}
		cnd.andExcludeEmpty("pr.proposalId", "=", proposalId);
		cnd.desc("pr.replyTime");
		select.setCondition(cnd);
		return listMap(select);
	}

	// Runs in one Nutz transaction at READ COMMITTED, so the reply updates and any state changes
	// commit or roll back together.
	@Aop("txREAD_COMMITTED")
	@Override
	public void audit(ProposalReply reply, String replySign) {
		String implementState = reply.getImplementState();

		String proposalId = reply.getProposalId();
		String replyUnitId = reply.getReplyUnitId();

		// Marks the reply as implemented, storing the given implementState text and the current
		// time.
		Chain chain = Chain.make("implementState", implementState);
		chain.add("isImplementState", true);
		chain.add("implementStateDate",new Date());

		// 更新联名提案中该单位的回复记录
		List<String> conjoin = proposalCommonService.findConjoin(proposalId);
		// Applies to this unit's reply rows on every proposal that findConjoin returns for
		// proposalId, so joint proposals share one implementation result per unit.
		Cnd cnd = Cnd.NEW();
		cnd.and("proposalId", "in",conjoin);
		cnd.and("replyUnitId", "=", replyUnitId);
		// Must run before the loop, because checkAllReply reads these rows and would otherwise
		// still see false.
		dao().update(ProposalReply.class, chain,cnd);

		//查询联名提案是否可以进入下个节点
		conjoin.forEach(v->{
			ProposalInfo proposalInfo = dao().fetch(ProposalInfo.class, v);
			// Advances a proposal only when all its required replies are implemented; any other
			// proposal stays at this node until its last unit is audited.
			Boolean allReply = checkAllReply(v);
			if(allReply){
				//进入下个节点
				int nextStateCode = proposalProcessService.getSomeNodeNextStateCode(ProposalState.UNIT_REPLY_IMPLEMENTATION, ProposalStateDirectionEnum.NEXT);
				proposalInfo.setStateCode(nextStateCode);
				// updateIgnoreNull writes only the non-null fields of the fetched entity, which
				// now include the new stateCode.
				dao().updateIgnoreNull(proposalInfo);
			}
		});
	}

	@Override
	public List<String> getReplyIdList(String userId) {
		// Each forward record links a reply to a proxy replier; the returned ids feed the pr.id
		// filter for proxyT01 users.
		List<ProposalReplyForward> list = dao().query(ProposalReplyForward.class, Cnd.where("proxyReplyUserId", "=", userId));
		return list.stream().map(v->v.getReplyId()).collect(Collectors.toList());
	}
}
