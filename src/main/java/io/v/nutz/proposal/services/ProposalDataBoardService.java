/*
 * Dashboard service: one method returns a page of proposals filtered to a single state code, the
 * other returns per-user counters as a NutMap.
 */
package io.v.nutz.proposal.services;

import cn.wizzer.framework.page.Pagination;

import io.v.nutz.modules.models.PageForm;
import io.v.nutz.proposal.models.ProposalSearch;

import org.nutz.lang.util.NutMap;

public interface ProposalDataBoardService {
    Pagination pageData(PageForm pageForm, ProposalSearch searchForm, String type);

    /**
     * 根据会议id统计数量
     * @param meetingId
     * @return
     */
    NutMap numData(String meetingId);
}
