/*
 * Builds the paged list of proposals that have reached the unit-reply stage, with each row's reply
 * progress attached. pageData assembles one joined SQL query and narrows it by the state labels
 * passed in stateCnd. It hands sorting, searching and paging to the injected ProposalInfoService.
 * It then calls getReplyInfo once for each returned row to fill a "replyInfo" list of per-unit
 * reply details.
 */
package io.v.nutz.proposal.services.impl;

import cn.wizzer.framework.page.Pagination;

import io.v.nutz.modules.models.PageForm;
import io.v.nutz.proposal.constants.ProposalState;
import io.v.nutz.proposal.models.ProposalSearch;
import io.v.nutz.proposal.services.ProposalHandlingProgressService;
import io.v.nutz.proposal.services.ProposalInfoService;
import io.v.nutz.service.impl.ViServiceImpl;

import java.util.Arrays;
import java.util.List;

import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Lang;
import org.nutz.lang.util.NutMap;

@IocBean(args = "refer:dao")
public class ProposalHandlingProgressServiceImpl extends ViServiceImpl implements ProposalHandlingProgressService {

    public ProposalHandlingProgressServiceImpl(Dao dao) {
        super(dao);
    }
    
    /**
     * Supplies the caller's search and sort conditions through sortAndSearch, and runs the paged
     * query through list.
     */
    @Inject
	private ProposalInfoService proposalInfoService;
	
	@Override
	public Pagination pageData(PageForm page, ProposalSearch search, String[] stateCnd) {
		// The zbpr joins keep only undertakeType 1 replies and the xbpr joins only type 2. Names
		// from the type 2 units are merged by GROUP_CONCAT into pruSlave. isConjoin is true when
		// any proposal_conjoin row's proposalIds JSON array contains this proposal's id.
		// $condition is replaced by the Cnd given to setCondition.
		Sql sql = Sqls.create("""
			SELECT
			    info.id,
				info.proposalCode,
				info.proposalName,
				info.determineTypeCode,
				su.username,
				su.loginname,
				state.stateName,
				state.stateColor,
				type.typeName,
				jdh.jdhallname meetingName,
				dbt.dbtname delegationName,
				manner.`name` mannerName,
				result.`name` resultName,
				zbpu.unitName pruMaster,
				zbpu.unitCode pruMasterCode,
				GROUP_CONCAT( DISTINCT xbpu.unitName ) pruSlave,
				lalevel.`name` laLevelName,
				(
			 	 SELECT
			  	    count( 1 ) > 0 
			     FROM
			        proposal_conjoin 
			     where JSON_CONTAINS (proposalIds,JSON_QUOTE(info.id))
			    ) AS isConjoin
			FROM
				proposal_info info
				LEFT JOIN sys_user su ON su.id = info.createUser
				LEFT JOIN proposal_state state ON state.stateCode = info.stateCode
				LEFT JOIN proposal_type type ON type.id = info.typeId
				LEFT JOIN jdh_jdhxx jdh ON jdh.id = info.teacherMeetingId
				LEFT JOIN jdh_dbt dbt ON dbt.id = info.delegationId
				LEFT JOIN sys_dict manner ON manner.`code` = info.mannerCode
				LEFT JOIN sys_dict result ON result.`code` = info.resultCode
				LEFT JOIN proposal_reply zbpr ON zbpr.proposalId = info.id 
				AND zbpr.undertakeType = 1
				LEFT JOIN proposal_undertake zbpu ON zbpu.id = zbpr.replyUnitId
				LEFT JOIN proposal_reply xbpr ON xbpr.proposalId = info.id
				AND xbpr.undertakeType = 2
				LEFT JOIN proposal_undertake xbpu ON xbpu.id = xbpr.replyUnitId
				LEFT JOIN sys_dict lalevel ON lalevel.`code` = info.determineTypeCode
			$condition
			""");
		Cnd cnd = Cnd.NEW();
		// Each label found in stateCnd adds AND terms, so several labels must all hold at once.
		// The four leader-approval labels also require resultCode "determine". Labels that are not
		// recognised add nothing.
		if (Lang.isNotEmpty(stateCnd)) {
			List<String> stateCndList = Arrays.asList(stateCnd);
			if (stateCndList.contains("主办已答复")) {
				cnd.and("zbpr.isReply","=",1);
			}
			if (stateCndList.contains("主办未答复")) {
				cnd.and("zbpr.isReply","=",0);
			}
			if (stateCndList.contains("主办领导已审批")) {
				cnd.and("info.resultCode","=","determine");
				cnd.and("zbpr.isLeaderAudit","=",1);
			}
			if (stateCndList.contains("主办领导未审批")) {
				cnd.and("info.resultCode","=","determine");
				cnd.and("zbpr.isLeaderAudit","=",0);
			}
			
			if (stateCndList.contains("协办已答复")) {
				cnd.and("xbpr.isReply","=",1);
			}
			if (stateCndList.contains("协办未答复")) {
				cnd.and("xbpr.isReply","=",0);
			}
			if (stateCndList.contains("协办领导已审批")) {
				cnd.and("info.resultCode","=","determine");
				cnd.and("xbpr.isLeaderAudit","=",1);
			}
			if (stateCndList.contains("协办领导未审批")) {
				cnd.and("info.resultCode","=","determine");
				cnd.and("xbpr.isLeaderAudit","=",0);
			}
		}
		// This holds with or without stateCnd: only proposals whose stateCode is at least
		// UNITREPLY are listed.
		cnd.and("info.stateCode",">=",ProposalState.UNITREPLY);
		// The xbpr join yields one row per assisting reply, so grouping by info.id collapses these
		// back to one row per proposal for GROUP_CONCAT.
		cnd.groupBy("info.id");
		// Search terms and ordering must be added to cnd before setCondition copies it into the
		// SQL.
		proposalInfoService.sortAndSearch(cnd, page, search);
		sql.setCondition(cnd);
		Pagination pagination = proposalInfoService.list(page, sql);
		
		List<NutMap> list = pagination.getList();
		// Each row on the page triggers one more query. For a page of 10 proposals that is 10
		// getReplyInfo calls.
		for (NutMap proMap : list) {
			proMap.setv("replyInfo", getReplyInfo(proMap.getString("id")));
		}
		return pagination;
	}
	
	@Override
	public List<NutMap> getReplyInfo(String proposalId) {
		Sql sql = Sqls.create("""
			SELECT
				pu.unitName,
				pr.underTakeType,
				pr.isReply,
				pr.replyNumber,
				pr.isLeaderAudit,
				pr.leaderCheckNumber,
				GROUP_CONCAT( DISTINCT fzr.username, '(tel:', fzr.mobile, ')' ) AS fzrxx,
				GROUP_CONCAT( DISTINCT xld.username, '(tel:', xld.mobile, ')' ) AS xldxx 
			FROM
				proposal_reply pr
				LEFT JOIN proposal_info info on info.id = pr.proposalId
				LEFT JOIN proposal_undertake pu ON pu.id = pr.replyUnitId
				LEFT JOIN sys_user_role fzrsur ON fzrsur.cbdwid = pr.replyUnitId
				AND fzrsur.roleId = '2b17b5d68c754914b4637dddb66ea4ed'
				LEFT JOIN sys_user fzr ON fzr.id = fzrsur.userId
				LEFT JOIN sys_user_role xldsur ON xldsur.cbdwid = pr.replyUnitId
				AND xldsur.roleId = '153cba3fb88b4c88b7c1002f0eb63749'
				LEFT JOIN sys_user xld ON xld.id = xldsur.userId
			$condition
			""");
		Cnd cnd = Cnd.NEW();
		// The list is empty unless the proposal's resultCode is "determine" or "opinion" and its
		// stateCode is past CASEUNIT.
		cnd.and("info.resultCode","in",new String[]{"determine","opinion"});
		cnd.and("info.stateCode",">",ProposalState.CASEUNIT);
		cnd.and("pr.proposalId","=",proposalId);
		// Grouping per reply collapses the row multiplication caused by the two role joins.
		cnd.groupBy("pr.id");
		// undertakeType 1 replies come before type 2, and each group is ordered by replyNumber.
		cnd.asc("pr.undertakeType").asc("pr.replyNumber");
		sql.setCondition(cnd);
		return listMap(sql);
	}
	
	
	
}
