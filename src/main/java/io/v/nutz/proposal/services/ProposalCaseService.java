/*
 * Service for the case first-check step that also assigns undertaking units. It offers paging, a
 * batch audit that records the acting admin user id, batch re-drafting and single-proposal revoke.
 * backShow gathers the display data for one proposal's reception plan into a string-keyed map. Its
 * audit signature is the same as ProposalCaseConfirmService.audit, with adminUserId added at the
 * end.
 */
package io.v.nutz.proposal.services;

import cn.wizzer.framework.page.Pagination;

import io.v.nutz.modules.models.PageForm;
import io.v.nutz.proposal.models.ProposalAudit;
import io.v.nutz.proposal.models.ProposalSearch;
import io.v.nutz.service.ViService;

import java.util.List;
import java.util.Map;

public interface ProposalCaseService extends ViService {

    /**
     * 获取提案接待方案立案初核，待审核提案
     *
     * @return
     */
    Pagination pageData(PageForm pageForm , ProposalSearch searchForm);


    /**
     * 接待方案立案初核审查
     *
     * @param proposalId
     * @param resultCode 立案结果（determine、opinion、notGive）
     * @param determineTypeCode 立案级别
     * @param hostUnit 主办单位Id
     * @param helpUnitIds 协办单位Id
     * @param typeId 提案类型Id
     */
    void audit(List<String> proposalId, String resultCode, String determineTypeCode , String hostUnit,List<String> helpUnitIds, String typeId, ProposalAudit audit,String adminUserId);

    /**
     * 重新拟办
     *
     * @param  proposalId
     */
    void edit(List<String> proposalId);


    /**
     * 撤回
     *
     * @param proposalId
     */
    void revoke(String proposalId);




    /**
     * 后台获取查看接待方案需要显示的信息
     * @param proposalId
     * @return
     */
    Map<String,Object> backShow(String proposalId);

}
