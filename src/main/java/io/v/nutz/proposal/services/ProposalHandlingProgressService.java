/*
 * Progress-tracking service: it pages proposals whose state matches any of several codes, and
 * lists reply details for one proposal.
 */
package io.v.nutz.proposal.services;

import cn.wizzer.framework.page.Pagination;

import io.v.nutz.modules.models.PageForm;
import io.v.nutz.proposal.models.ProposalSearch;
import io.v.nutz.service.ViService;

import java.util.List;

import org.nutz.lang.util.NutMap;

public interface ProposalHandlingProgressService extends ViService {

    /**
     * stateCnd lists reply and leader-approval conditions, such as 主办已答复, that a proposal must
     * all meet.
     */
    Pagination pageData(PageForm pageForm, ProposalSearch searchForm, String []stateCnd);

    List<NutMap> getReplyInfo(String proposalId);
}
