/*
 * Core proposal service for ProposalInfo. It provides paged queries built from a Sql and a CndPlus
 * where clause, add, edit and delete, and opinion lists for the executor, branch leader and
 * secretary stages. It also provides lookups of workflow state codes and export to an output
 * stream. initSql takes the same four inputs as the pageData overload that takes a Sql.
 */
package io.v.nutz.proposal.services;

import io.v.nutz.dao.CndPlus;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.proposal.models.ProposalInfo;
import io.v.nutz.proposal.models.ProposalSearch;
import io.v.nutz.proposal.models.ProposalState;
import io.v.nutz.service.ViService;

import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.nutz.dao.Cnd;
import org.nutz.dao.sql.Sql;
import org.nutz.lang.util.NutMap;

public interface ProposalInfoService extends ViService<ProposalInfo> {

    /**
     * This overload has no Sql argument; the overload below also takes a prepared Sql.
     */
    Object pageData(PageForm pageForm, ProposalSearch searchForm,CndPlus sqlWhere);

    Object pageData(Sql sql, PageForm pageForm, ProposalSearch searchForm,CndPlus sqlWhere);

    /**
     * 添加提案
     *
     * @param proposalInfo
     */
    ProposalInfo doAdd(ProposalInfo proposalInfo);

    /**
     * 修改提案
     *
     * @param proposalInfo
     */
    void doEdit(ProposalInfo proposalInfo);



    /**
     * Deletes one proposal by id; batch deletion is ProposalCommonService.doBatchDelete.
     */
    void doDelete(String id);

    /**
     * Has the same signature as ProposalCommonService.sortAndSearch and likewise changes the given
     * Cnd in place.
     */
    void sortAndSearch(Cnd cnd, PageForm pageForm, ProposalSearch searchForm);

    /**
     * Each of the three opinion lookups takes a proposal id and returns its rows as NutMap.
     */
    List<NutMap> executorReadOpinion(String id);

    List<NutMap> branchLeaderOpinion(String id);

    List<NutMap> secretaryOpinion(String id);

    /**
     * 获得所有的提案流程所有节点
     * @return
     * @throws InstantiationException
     * @throws IllegalAccessException
     * @throws NoSuchMethodException
     * @throws InvocationTargetException
     */
    NutMap getProposalAllStateCode() throws InstantiationException, IllegalAccessException, NoSuchMethodException, InvocationTargetException;


    /**
     * 获得开启的提案流程节点
     * @return
     */
    List<ProposalState> getProposalEnableStateCode();


    /**
     * 获得需要提案人签名的流程节点
     * @return
     */
    List<ProposalState> getProposalNeedSignStateCode();


    /**
     * Returns Object, as pageData does, so callers must know the concrete type they get back.
     */
    Object  initSql(Sql sql, PageForm pageForm, ProposalSearch searchForm,CndPlus sqlWhere);

    /**
     * 导出提案
     * @param proposalId
     * @param outputStream
     */
    void Export(String proposalId, OutputStream outputStream);
}
