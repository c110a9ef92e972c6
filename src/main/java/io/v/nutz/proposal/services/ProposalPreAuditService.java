/*
 * Service for the preliminary review: it pages through proposals waiting for it, then passes or
 * rejects one proposal at a time with a ProposalAudit that carries the opinion.
 */
package io.v.nutz.proposal.services;

import cn.wizzer.framework.page.Pagination;

import io.v.nutz.modules.models.PageForm;
import io.v.nutz.proposal.models.ProposalAudit;
import io.v.nutz.proposal.models.ProposalSearch;

public interface ProposalPreAuditService {


    /**
     * 获取提案初审，待审核提案
     * @return
     */
    Pagination pageData(PageForm pageForm , ProposalSearch searchForm);


    /**
     * 提案初审
     *
     * @param proposalId
     * @param isPass 是否通过
     * @param audit 审核意见、反馈
     */
    void audit(String proposalId , boolean isPass, ProposalAudit audit);
}
