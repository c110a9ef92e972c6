/*
 * Service for the case confirmation step. pageData lists the proposals waiting for confirmation.
 * audit gives a batch of proposals one result, a host unit and help units, with one shared audit
 * record. edit sends a batch back for re-drafting, and revoke withdraws a single proposal.
 */
package io.v.nutz.proposal.services;

import cn.wizzer.framework.page.Pagination;

import io.v.nutz.modules.models.PageForm;
import io.v.nutz.proposal.models.ProposalAudit;
import io.v.nutz.proposal.models.ProposalSearch;
import io.v.nutz.service.ViService;

import java.util.List;

public interface ProposalCaseConfirmService extends ViService{

    /**
     * 获取提案接待方案立案初核，待审核提案
     *
     * @return
     */
    Pagination pageData(PageForm pageForm , ProposalSearch searchForm);


    /**
     * 接待方案立案确认审查
     *
     * @param proposalId
     * @param resultCode 立案结果（determine、opinion、notGive）
     * @param determineTypeCode 立案级别
     * @param hostUnit 主办单位Id
     * @param helpUnitIds 协办单位Id
     * @param typeId 提案类型Id
     */
    void audit(List<String> proposalId, String resultCode, String determineTypeCode , String hostUnit,List<String> helpUnitIds, String typeId,ProposalAudit audit);

    /**
     * 重新拟办
     * @param  proposalId
     */
    void edit(List<String> proposalId);


    /**
     * 撤回
     *
     * @param proposalId
     */
    void revoke(String proposalId);

}
