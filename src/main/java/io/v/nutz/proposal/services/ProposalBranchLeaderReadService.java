/*
 * Service for a paged proposal list that takes a Nutz condition built by the caller, along with
 * the page form and the search form.
 */
package io.v.nutz.proposal.services;

import cn.wizzer.framework.page.Pagination;

import io.v.nutz.modules.models.PageForm;
import io.v.nutz.proposal.models.ProposalSearch;
import io.v.nutz.service.ViService;

import org.nutz.dao.Cnd;

/**
 * Extends the raw ViService type, so the inherited methods are not bound to an entity type.
 */
public interface ProposalBranchLeaderReadService extends ViService {


    Pagination pageData(PageForm pageForm, Cnd cnd , ProposalSearch searchForm);
}
