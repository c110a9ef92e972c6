/*
 * Service for the case first-check step: it lists, page by page, the proposals waiting for this
 * check, then decides a whole batch of them in one audit call that shares a single ProposalAudit
 * record.
 */
package io.v.nutz.proposal.services;

import cn.wizzer.framework.page.Pagination;

import io.v.nutz.modules.models.PageForm;
import io.v.nutz.proposal.models.ProposalAudit;
import io.v.nutz.proposal.models.ProposalSearch;
import io.v.nutz.service.ViService;

import java.util.List;

public interface ProposalCaseCheckService extends ViService {

    /**
     * 获取提案接待方案立案初核，待审核提案
     *
     * @return
     */
    Pagination pageData(PageForm pageForm , ProposalSearch searchForm);


    /**
     * 接待方案初核审查
     *
     * @param proposalId
     * @param caseCheckNeedSecondReply 是否需要二次办理答复
     * @param caseCheckNeedSecondAudit 是否需要二次审核
     */
    void audit(List<String> proposalId , ProposalAudit audit, boolean caseCheckNeedSecondReply , boolean caseCheckNeedSecondAudit);

}
