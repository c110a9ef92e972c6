/*
 * Serves the pre-audit step for proposals. pageData lists proposals past the DELEGATION state,
 * joined with creator, state, type, meeting, delegation and dictionary names. It can split them
 * into pending (stateCode equal to PREAUDIT) and done (above PREAUDIT), and it hands further
 * filtering and sorting to proposalInfoService.sortAndSearch. audit runs in a READ_COMMITTED
 * transaction: it clears the proposal's seconded records, stores the audit and appends its id to
 * preAuditId. It then sets the state to the next node on pass, or to UNSUBMIT on reject.
 */
package io.v.nutz.proposal.services.impl;

import cn.hutool.core.util.StrUtil;
import cn.wizzer.framework.page.Pagination;

import io.v.nutz.modules.models.PageForm;
import io.v.nutz.proposal.constants.ProposalState;
import io.v.nutz.proposal.constants.ProposalStateDirectionEnum;
import io.v.nutz.proposal.models.ProposalAudit;
import io.v.nutz.proposal.models.ProposalInfo;
import io.v.nutz.proposal.models.ProposalSearch;
import io.v.nutz.proposal.models.ProposalSeconded;
import io.v.nutz.proposal.services.ProposalInfoService;
import io.v.nutz.proposal.services.ProposalPreAuditService;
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
import org.nutz.lang.Lang;

@IocBean(args = {"refer:dao"})
public class ProposalProposalPreAuditServiceImpl extends ViServiceImpl implements ProposalPreAuditService {

    @Inject
    private ProposalInfoService proposalInfoService;
    @Inject
    private ProposalProcessService proposalProcessService;

    public ProposalProposalPreAuditServiceImpl(Dao dao) {
        super(dao);
    }

    @Override
    public Pagination pageData(PageForm page, ProposalSearch search) {
        String sqlTemplate = """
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
                	(
                 	 SELECT
                  	    count( 1 ) > 0
                     FROM
                        proposal_conjoin
                     where JSON_CONTAINS (proposalIds,JSON_QUOTE(info.id))
                    ) AS isConjoin
                    FROM
                	proposal_info info
                	LEFT JOIN `user` su ON su.id = info.createUser
                	LEFT JOIN proposal_state state ON state.stateCode = info.stateCode
                	LEFT JOIN proposal_type type ON type.id = info.typeId
                	LEFT JOIN jdh_jdhxx jdh ON jdh.id = info.teacherMeetingId
                	LEFT JOIN jdh_dbt dbt ON dbt.id = info.delegationId
                	LEFT JOIN sys_dict manner ON manner.`code` = info.mannerCode
                	LEFT JOIN sys_dict result ON result.`code` = info.resultCode
                	$condition
                """;
        Sql sql = Sqls.create(sqlTemplate);
        Cnd cnd = Cnd.NEW();
        // The base filter keeps only proposals whose state is above DELEGATION; the audit filter
        // below narrows that range further.
        cnd.and("info.stateCode", ">", ProposalState.DELEGATION);
        if (StrUtil.isNotBlank(search.getIsAudit())) {
            if ("true".equals(search.getIsAudit())) {
                // Example: "true" keeps proposals already past PREAUDIT, "false" keeps those
                // sitting at PREAUDIT, and a blank value keeps both.
                cnd.and("info.stateCode", ">", ProposalState.PREAUDIT);
            } else {
                cnd.and("info.stateCode", "=", ProposalState.PREAUDIT);
            }
        }
        // The cnd given to sortAndSearch is the instance already attached to sql, so its additions
        // are meant to land in $condition when list renders the query.
        sql.setCondition(cnd);
        proposalInfoService.sortAndSearch(cnd, page, search);
        return list(page, sql);
    }

    @Override
    @Aop("txREAD_COMMITTED")
    public void audit(String proposalId, boolean isPass, ProposalAudit audit) {
        // Both target states are settled before any write, and the next state comes from the
        // proposal's current position, so a reject ignores passStateCode.
        int passStateCode = proposalProcessService.getStateCode(proposalId, ProposalStateDirectionEnum.NEXT, false);
        int newStateCode = isPass ? passStateCode : ProposalState.UNSUBMIT;
        // 清空附议人记录
        dao().clear(ProposalSeconded.class, Cnd.where("proposalId", "=", proposalId));
        // Seconded records are cleared on pass and reject alike, and the audit is inserted before
        // the update so its generated id can be appended below.
        dao().insert(audit);
        // 更新提案状态
        ProposalInfo proposalInfo = dao().fetch(ProposalInfo.class, proposalId);
        List<String> preAuditId = proposalInfo.getPreAuditId();
        // A null or empty list is replaced with a new ArrayList; a non-empty one is appended to,
        // keeping earlier pre-audit ids, so [a1] becomes [a1, a2].
        if (Lang.isEmpty(preAuditId)) {
            preAuditId = new ArrayList<>();
        }
        preAuditId.add(audit.getId());
        Chain chain = Chain.make("preAuditId", preAuditId);
        chain.add("stateCode", newStateCode);
        // Only preAuditId and stateCode are written through the Chain, so other columns of the
        // fetched proposal stay untouched.
        dao().update(ProposalInfo.class, chain, Cnd.where("id", "=", proposalId));
    }


}
