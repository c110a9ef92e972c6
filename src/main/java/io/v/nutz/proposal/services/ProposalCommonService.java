/*
 * Proposal helpers shared by the workflow stages: applying sort and search filters to a condition,
 * reading one proposal as a map, resolving joint proposals, finding the proposals of a leader's
 * unit, and batch deletion.
 */
package io.v.nutz.proposal.services;

import io.v.nutz.modules.models.PageForm;
import io.v.nutz.proposal.models.ProposalSearch;
import io.v.nutz.service.ViService;

import java.util.List;

import org.nutz.dao.Cnd;
import org.nutz.lang.util.NutMap;

public interface ProposalCommonService extends ViService {

    /**
     * Adds filters and ordering to the caller's Cnd in place; the method returns nothing, so the
     * Cnd that was passed in carries the result.
     */
    void sortAndSearch(Cnd cnd,  PageForm pageForm, ProposalSearch searchForm);


    /**
     * Returns the proposal as a NutMap rather than as an entity.
     */
    NutMap findOne(String id);

    /**
     * 查找提案关联的联合提案
     * @param proposalId
     * @return
     */
    List<String> findConjoin(String proposalId);


    /**
     * 根据负责人和提案ID查询所属单位的提案
     * @param replyUnitId
     * @param proposalId
     * @return
     */
    List<String> getUnderTakeByLeaderAndProId(String replyUnitId, String proposalId);


    /**
     * 批量删除
     * @param ids
     */
    void doBatchDelete(List<String> ids);

    /**
     * 查询关联提案信息
     * @param proposalId
     * @return
     */
    List<NutMap> conJoinInfoList(String proposalId);
}
