/*
 * Serves proposal reply records: it builds paged listings of the latest reply per proposal for
 * super admins and for unit admins, decides whether an undertaking unit may reply yet, saves a
 * reply across all conjoined proposals, and manages reply forwarding to proxy users. Every method
 * reads the shared ProposalConfig from proposalProcessService when it is called. Its slave-unit
 * isNeedReply flag decides whether type 2 rows (labelled 协办) count alongside type 1 rows (labelled
 * 主办). audit calls checkAllReply after its update, so state advancement sees the reply just
 * written. pageDataByUnitAdmin filters by getReplyIdList, which reads the rows forwardReply
 * writes.
 */
package io.v.nutz.proposal.services.impl;

import cn.hutool.core.util.StrUtil;
import cn.wizzer.framework.base.Result;
import cn.wizzer.framework.page.Pagination;

import io.v.nutz.base.utils.DateUtil;
import io.v.nutz.dao.CndPlus;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.proposal.constants.ProposalState;
import io.v.nutz.proposal.constants.ProposalStateDirectionEnum;
import io.v.nutz.proposal.models.ProposalConfig;
import io.v.nutz.proposal.models.ProposalInfo;
import io.v.nutz.proposal.models.ProposalReply;
import io.v.nutz.proposal.models.ProposalReplyConfig;
import io.v.nutz.proposal.models.ProposalReplyForward;
import io.v.nutz.proposal.models.ProposalSearch;
import io.v.nutz.proposal.services.ProposalCommonService;
import io.v.nutz.proposal.services.ProposalProcessService;
import io.v.nutz.proposal.services.ProposalReplyService;
import io.v.nutz.service.impl.ViServiceImpl;
import io.v.nutz.sys.models.Sys_file;
import io.v.nutz.sys.models.Sys_signature;
import io.v.nutz.sys.models.Sys_user;
import io.v.nutz.sys.models.Sys_user_role;
import io.v.nutz.sys.models.User;
import io.v.nutz.sys.services.SysRoleService;
import io.v.nutz.sys.services.SysUserService;
import io.v.nutz.todoTask.TodoTask;
import io.v.nutz.todoTask.TodoTaskEnum;
import io.v.nutz.todoTask.TodoTaskInterface;
import io.v.nutz.util.ShiroUtil;
import io.v.nutz.web.commons.base.Globals;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.dao.util.cri.SqlExpressionGroup;
import org.nutz.ioc.aop.Aop;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Strings;
import org.nutz.lang.random.R;
import org.nutz.lang.util.NutMap;

/**
 * The IoC container builds this bean by passing the bean named "dao" to the constructor, and the
 * base class then serves dao(), list, listMap and listPageMap from it.
 */
@IocBean(args = {"refer:dao"})
public class ProposalReplyServiceImpl extends ViServiceImpl<ProposalReply> implements ProposalReplyService {

    // Supplies the reply configuration, the undertaking-unit ids managed by a user, and the state
    // code that follows a node.
    @Inject
    private ProposalProcessService proposalProcessService;
    // Used by audit to find the conjoined proposal ids whose reply rows are updated together.
    @Inject
    private ProposalCommonService proposalCommonService;
    @Inject
    private SysUserService sysUserService;
    @Inject
    private SysRoleService sysRoleService;
    // Pushes leader-approval tasks and marks existing reply tasks complete during audit.
    @Inject
    private TodoTaskInterface todoTaskInterface;

    // The injected Dao goes to the base class, which every query in this class then uses.
    public ProposalReplyServiceImpl(Dao dao) {
        super(dao);
    }

    /**
     * 超级管理员分页数据
     */
    @Override
    public Pagination pageDataBySuperAdmin(
            PageForm page, Cnd cnd, ProposalSearch search) {
        // Read once and reused inside the per-row lambda, so parent and child queries use the same
        // type filter.
        ProposalConfig proposalConfig = proposalProcessService.getProposalConfig();
        // The derived table b groups proposal_reply by proposalId, and the inner join keeps only
        // the pr row whose id and replyNumber match b's row. $temp_sql is spliced in as raw text
        // and carries the group-by plus any isReply filter. @temp_undertakeType is bound as a
        // parameter list. The forward and user joins feed count and GROUP_CONCAT, so isForward is
        // true when any forward row exists, and proxyReplyUserName is a comma-joined list of proxy
        // usernames.
        Sql sql = Sqls.create(COMMON_SQL);
        // "true" keeps replied rows in state UNITREPLY or later. Any other non-blank value, such
        // as "false", keeps unreplied rows whose state equals UNITREPLY exactly. A blank value
        // applies no isReply filter and keeps states from UNITREPLY onward.
        if (StrUtil.isNotBlank(search.getIsAudit())) {
            int isReply = search.getIsAudit().equals("true") ? 1 : 0;
            // The isReply filter must be written before the group-by inside the derived table, so
            // both are supplied together as one raw fragment; for "true" the fragment becomes "AND
            // isReply = 1 group by proposalId".
            sql.setVar("temp_sql", "AND isReply = %d group by proposalId".formatted(isReply));
            cnd.and("info.stateCode",
                    search.getIsAudit().equals("true") ? ">=" : "=",
                    ProposalState.UNITREPLY);
        } else {
            sql.setVar("temp_sql", "group by proposalId");
            cnd.and("info.stateCode", ">=", ProposalState.UNITREPLY);
        }
        // When co-units need not reply, both the derived table and the outer condition are limited
        // to type 1, so no 协办 row can appear as a parent.
        if (proposalConfig.getSlaveUnitConfig().getIsNeedReply()) {
            sql.setParam("temp_undertakeType", new Integer[]{1, 2});
        } else {
            sql.setParam("temp_undertakeType", new Integer[]{1});
            cnd.and("pr.underTakeType", "=", 1);
        }
        // isReply descending lists replied rows (1) ahead of unreplied rows (0).
        cnd.desc("pr.isReply");
        // Grouping per reply row is what lets count(prf.id) and GROUP_CONCAT aggregate each
        // reply's forwards instead of collapsing the whole result into one row.
        cnd.groupBy("pr.id");
        sql.setCondition(cnd);
        // Only the parent rows are paged, so the page size and total count ignore the children
        // attached below.
        Pagination pagination = this.listPageMap(
                page.getPageNumber(), page.getPageSize(), sql);
        List<NutMap> list = pagination.getList();
        // Runs one child query for each parent row on the page, so a page of 10 rows costs 11
        // queries in all.
        list.forEach(v -> {
            Sql sqlChild = Sqls.create(
                    """
                            SELECT
                            	info.*,
                            	su.username,
                            	su.loginname,
                            	state.stateName,
                            	state.stateColor,
                            	type.typeCode,
                            	type.typeName,
                            	jdh.jdhallname meetingName,
                            	dbt.`code` delegationCode,
                            	dbt.dbtname delegationName,
                            	manner.`name` mannerName,
                            	result.`name` resultName,
                            	pr.id AS replyId,
                            	pr.replyUnitId,
                            	pr.replyNumber,
                            	pr.replyPersonId,
                            	pr.isReply,
                            	pr.leaderId,
                            	pr.replyContent,
                            	pr.handleOpinion,
                            	pr.replyFiles,
                            	IF(pr.underTakeType=1,'主办','协办') AS undertakeType,
                            	pu.unitName as underTakeName,
                            	(
                                 	 SELECT
                                  	    count( 1 ) > 0
                                     FROM
                                        proposal_conjoin
                                     where JSON_CONTAINS (proposalIds,JSON_QUOTE(info.id))
                                ) AS isConjoin,
                                (count(prf.id) > 0) isForward,
                                GROUP_CONCAT(proxyReplyUser.username) proxyReplyUserName
                            FROM
                            	proposal_reply pr
                            	INNER JOIN ( SELECT id,proposalId, max( replyNumber ) AS replyNumber FROM proposal_reply WHERE undertakeType in (@temp_undertakeType) $temp_sql ) b ON b.proposalId = pr.proposalId
                                AND b.replyNumber = pr.replyNumber
                                AND b.id = pr.id
                            	LEFT JOIN proposal_undertake pu on pu.id = pr.replyUnitId
                            	LEFT JOIN proposal_info info on info.id = pr.proposalId
                            	LEFT JOIN `user` su ON su.id = info.createUser
                            	LEFT JOIN proposal_state state ON state.stateCode = info.stateCode
                            	LEFT JOIN proposal_type type ON type.id = info.typeId
                            	LEFT JOIN jdh_jdhxx jdh ON jdh.id = info.teacherMeetingId
                            	LEFT JOIN jdh_dbt dbt ON dbt.id = info.delegationId
                            	LEFT JOIN sys_dict manner ON manner.`code` = info.mannerCode
                            	LEFT JOIN sys_dict result ON result.`code` = info.resultCode
                            	LEFT JOIN proposal_reply_forward prf ON prf.replyId = pr.id
                            	LEFT JOIN `user` proxyReplyUser ON proxyReplyUser.id = prf.proxyReplyUserId
                            $condition
                            """
            );
            // Mirrors the parent's type list so the child derived table admits the same
            // undertaking types.
            if (proposalConfig.getSlaveUnitConfig().getIsNeedReply()) {
                sqlChild.setParam("temp_undertakeType", new Integer[]{1, 2});
            } else {
                sqlChild.setParam("temp_undertakeType", new Integer[]{1});
            }
            // The child derived table starts by excluding the parent's own reply id.
            StringBuffer tempSqlBuffer = new StringBuffer(
                    "AND id != '%s'".formatted(v.getString("replyId")));
            // Builds on the parent's condition, which already holds the caller's filters, the type
            // filter and the state filter, and then adds the child-specific terms.
            Cnd childCnd = cnd.clone();
            if (StrUtil.isNotBlank(search.getIsAudit())) {
                int isReply = search.getIsAudit().equals("true") ? 1 : 0;
                tempSqlBuffer.append("AND isReply = %d".formatted(isReply));
                childCnd.and("info.stateCode",
                        search.getIsAudit().equals("true") ? ">=" : "=",
                        ProposalState.UNITREPLY);
            } else {
                childCnd.and("info.stateCode", ">=", ProposalState.UNITREPLY);
            }
            // Grouping the derived table by id makes every reply row its own group, so
            // max(replyNumber) is that row's own number. The children are therefore all other
            // reply rows of the proposal from every round, not only the latest.
            tempSqlBuffer.append("\tgroup by id");
            sqlChild.setVar("temp_sql", tempSqlBuffer);
            // Ties the children to the parent's proposal through info.id, which comes from info.*,
            // while pr.id is exposed as replyId.
            childCnd.and("info.id", "=", v.getString("id"));
            childCnd.and("pr.id", "!=", v.getString("replyId"));
            childCnd.groupBy("pr.id");
            sqlChild.setCondition(childCnd);
            List<NutMap> childList = listMap(sqlChild);
            // Each parent map gains a "children" list, which is empty when the proposal has no
            // other matching reply rows.
            v.put("children", childList);
        });
        return pagination;
    }

    /**
     * 单位管理员分页数据
     */
    @Override
    public Pagination pageDataByUnitAdmin(PageForm page, Cnd cnd, ProposalSearch search) {
        // Unlike the super-admin query there is no latest-round derived table, so every visible
        // reply row of every round is listed. max(pr.replyNumber) is taken within a single pr.id
        // group and equals that row's own number.
        Sql sql = Sqls.create(UNIT_COMMON_SQL);
        // Limits the rows to type 1 and, when co-units must reply, also type 2.
        if (proposalProcessService.getProposalConfig().getSlaveUnitConfig().getIsNeedReply()) {
            cnd.and("pr.underTakeType", "in", new Integer[]{1, 2});
        } else {
            cnd.and("pr.underTakeType", "in", new Object[]{1});
        }
        // The undertaking-unit ids the current user manages, used to filter rows by
        // pr.replyUnitId.
        List<String> manageUnderTakeIds = proposalProcessService
                .getUnderTakeId(ShiroUtil.getUserId(), "2b17b5d68c754914b4637dddb66ea4ed");
        // Reply ids forwarded to the current principal, used to filter rows by pr.id.
        List<String> proxyReplyIds = getReplyIdList(
                (String) ShiroUtil.getPrincipalProperty("id")
        );
        // 兼容有转发权限也有主办承办单位管理权限
        // 具有当前权限下的单位或者转发给当前用户的记录
        if (ShiroUtil.hasRole("T01") && ShiroUtil.hasRole("proxyT01")) {
            SqlExpressionGroup seg = new SqlExpressionGroup();
            seg.or("pr.replyUnitId", "in", manageUnderTakeIds);
            seg.or("pr.id", "in", proxyReplyIds);
            cnd.and(seg);
        } else if (ShiroUtil.hasRole("T01")) {
            cnd.and("pr.replyUnitId", "in", manageUnderTakeIds);
        } else if (ShiroUtil.hasRole("proxyT01")) {
            cnd.and("pr.id", "in", proxyReplyIds);
        }
        // Here isReply is filtered on the outer row directly, because each listed row is a single
        // reply rather than the latest round of a proposal.
        if (Strings.isNotBlank(search.getIsAudit())) {
            cnd.and("pr.isReply", "=", search.getIsAudit().equals("true") ? 1 : 0);
            cnd.and("info.stateCode", search.getIsAudit().equals("true") ? ">=" : "=",
                    ProposalState.UNITREPLY);
        } else {
            cnd.and("info.stateCode", ">=", ProposalState.UNITREPLY);
        }
        // Groups per reply row so the forward count and the proxy-name GROUP_CONCAT are computed
        // for each reply.
        cnd.groupBy("pr.id");
        sql.setCondition(cnd);
        return this.list(page, sql);
    }

    // Lists a proposal's type 2 reply rows with the same joined columns as the super-admin
    // listing. Both the derived table and the outer condition are limited to type 2, and no state
    // or isReply filter is applied.
    @Override
    public List<NutMap> getHelpUnitRecords(String proposalId) {
        Sql sql = Sqls.create(
                """
                        SELECT
                        	info.*,
                        	su.username,
                        	su.loginname,
                        	state.stateName,
                        	state.stateColor,
                        	type.typeCode,
                        	type.typeName,
                        	jdh.jdhallname meetingName,
                        	dbt.`code` delegationCode,
                        	dbt.dbtname delegationName,
                        	manner.`name` mannerName,
                        	result.`name` resultName,
                        	pr.id AS replyId,
                        	pr.replyUnitId,
                        	pr.replyNumber,
                        	pr.replyPersonId,
                        	pr.isReply,
                        	pr.leaderId,
                        	pr.replyContent,
                        	pr.handleOpinion,
                        	pr.replyFiles,
                        	IF(pr.underTakeType=1,'主办','协办') AS undertakeType,
                        	pu.unitName as underTakeName,
                        	(
                             	 SELECT
                              	    count( 1 ) > 0
                                 FROM
                                    proposal_conjoin
                                 where JSON_CONTAINS (proposalIds,JSON_QUOTE(info.id))
                            ) AS isConjoin,
                            (count(prf.id) > 0) isForward,
                            GROUP_CONCAT(proxyReplyUser.username) proxyReplyUserName
                        FROM
                        	proposal_reply pr
                        	INNER JOIN ( SELECT id,proposalId, max( replyNumber ) AS replyNumber FROM proposal_reply WHERE undertakeType in (@temp_undertakeType) $temp_sql ) b ON b.proposalId = pr.proposalId
                            AND b.replyNumber = pr.replyNumber
                            AND b.id = pr.id
                        	LEFT JOIN proposal_undertake pu on pu.id = pr.replyUnitId
                        	LEFT JOIN proposal_info info on info.id = pr.proposalId
                        	LEFT JOIN `user` su ON su.id = info.createUser
                        	LEFT JOIN proposal_state state ON state.stateCode = info.stateCode
                        	LEFT JOIN proposal_type type ON type.id = info.typeId
                        	LEFT JOIN jdh_jdhxx jdh ON jdh.id = info.teacherMeetingId
                        	LEFT JOIN jdh_dbt dbt ON dbt.id = info.delegationId
                        	LEFT JOIN sys_dict manner ON manner.`code` = info.mannerCode
                        	LEFT JOIN sys_dict result ON result.`code` = info.resultCode
                        	LEFT JOIN proposal_reply_forward prf ON prf.replyId = pr.id
                        	LEFT JOIN `user` proxyReplyUser ON proxyReplyUser.id = prf.proxyReplyUserId
                        $condition
                        """);
        // $temp_sql groups the derived table by id, so every type 2 row is its own latest row.
        sql.setParam("temp_undertakeType", new Object[]{2});
        sql.setVar("temp_sql", "group by id");
        Cnd cnd = Cnd.NEW();
        cnd.and("pr.underTakeType", "=", 2);
        cnd.and("pr.proposalId", "=", proposalId);
        cnd.groupBy("pr.id");
        sql.setCondition(cnd);
        return listMap(sql);
    }

    // Returns success or an error message according to the reply-ordering configuration. A repeat
    // reply round by the host unit is always allowed, and any configuration combination not
    // covered below also falls through to success.
    @Override
    public Result checkCanReply(String proposalId, String underTakeId) {
        ProposalConfig proposalConfig = proposalProcessService.getProposalConfig();
        ProposalReplyConfig masterUnitConfig = proposalConfig.getMasterUnitConfig();
        ProposalReplyConfig slaveUnitConfig = proposalConfig.getSlaveUnitConfig();
        // Takes the undertaking type from the first reply row fetched for this unit on this
        // proposal.
        Integer undertakeType = dao().fetch(ProposalReply.class,
                        Cnd.where("proposalId", "=", proposalId)
                                .and("replyUnitId", "=", underTakeId))
                .getUndertakeType();
        // 如果是主办并且重复答复 则构成时间允许继续答复
        if (undertakeType == 1) {
            // Descending order makes the fetched row the unit's latest round. A value of 2 or more
            // means a repeat round, which passes before any ordering rule is checked.
            int replyNumber = dao().fetch(ProposalReply.class,
                            Cnd.where("proposalId", "=", proposalId)
                                    .and("replyUnitId", "=", underTakeId)
                                    .desc("replyNumber"))
                    .getReplyNumber();
            if (replyNumber > 1) {
                return Result.success();
            }
        }
        // With host-first ordering, the host unit may always reply, and a co-unit must wait until
        // the host row has isReply set.
        if (masterUnitConfig.getIsFirstReply()) {
            // 主办单位首次答复
            if (undertakeType == 1) {
                return Result.success();
            } else if (undertakeType == 2) {
                // 需要主办答复完答复
                Boolean isReply = dao().fetch(ProposalReply.class, Cnd.where("proposalId", "=", proposalId).and("undertakeType", "=", 1))
                        .getIsReply();
                if (isReply) {
                    return Result.success();
                } else {
                    return Result.error("主办单位还未答复！");
                }
            }
        } else {
            // With co-unit-first ordering (and co-unit replies required), the host must wait while
            // any type 2 row is unreplied. For example, 2 pending co-unit rows make count 2 and
            // return the error, while co-units may reply at any time.
            if (slaveUnitConfig.getIsNeedReply()
                    && slaveUnitConfig.getIsFirstReply()) {
                // 协办单位首次答复
                if (undertakeType == 1) {
                    // 判断所有协办单位是否答复完成
                    int count = dao().count(ProposalReply.class,
                            Cnd.where("proposalId", "=", proposalId)
                                    .and("undertakeType", "=", 2)
                                    .and("isReply", "=", false));
                    if (count > 0) {
                        return Result.error("协办办单位还未答复完！");
                    }
                    return Result.success();
                } else if (undertakeType == 2) {
                    return Result.success();
                }
            }
        }
        return Result.success();
    }

    // Returns false when any type 1 row is unreplied. When co-unit replies are required, it also
    // returns false when any type 2 row is unreplied. A proposal with no reply rows yields true,
    // because an empty list contains no false.
    @Override
    public Boolean checkAllReply(String proposalId) {
        List<ProposalReply> replyRecords = dao().query(ProposalReply.class,
                Cnd.where("proposalId", "=", proposalId));
        ProposalConfig proposalConfig = proposalProcessService.getProposalConfig();
        ProposalReplyConfig slaveUnitConfig = proposalConfig.getSlaveUnitConfig();
        // contains(false) matches only Boolean.FALSE, so a row whose isReply is null does not
        // block completion.
        List<Boolean> hostReply = replyRecords.stream()
                .filter(v -> v.getUndertakeType() == 1)
                .map(ProposalReply::getIsReply)
                .collect(Collectors.toList());
        if (hostReply.contains(false)) {
            return false;
        }
        // 判断是否需要协办单位答复
        if (slaveUnitConfig.getIsNeedReply()) {
            List<Boolean> helpReply = replyRecords.stream()
                    .filter(v -> v.getUndertakeType() == 2)
                    .map(ProposalReply::getIsReply)
                    .collect(Collectors.toList());
            return !helpReply.contains(false);
        }
        return true;
    }

    // Returns every reply row of the proposal, across all rounds, with the unit name, the replier
    // and leader names, and both signature data values, newest replyTime first. The type filter
    // follows the same co-unit flag as the listings.
    @Override
    public Object getUndertakeReply(String proposalId) {
        CndPlus cnd = CndPlus.create();
        Sql sql = Sqls.create(
                """
                        SELECT
                        	pr.*,
                        	pu.unitName,
                        	dfr.username AS dfrUserName,
                        	dfr.loginname AS dfrLoginName,
                        	xld.username AS xldUserName,
                        	xld.loginname AS xldLoginName,
                            replySign.`data` replySignData,
                            leaderSign.`data` leaderSignData
                        FROM
                        	proposal_reply pr
                        	LEFT JOIN proposal_undertake pu ON pu.id = pr.replyUnitId
                        	LEFT JOIN sys_signature replySign ON replySign.id=pr.replySignId
                         	LEFT JOIN sys_signature leaderSign ON leaderSign.id=pr.leaderSignId
                        	LEFT JOIN `user` dfr ON dfr.id = pr.replyPersonId
                        	LEFT JOIN `user` xld ON xld.id = pr.leaderId
                            $condition
                        """);
        if (proposalProcessService.getProposalConfig().getSlaveUnitConfig().getIsNeedReply()) {
            cnd.and("pr.underTakeType", "in", new Object[]{1, 2});
        } else {
            cnd.and("pr.underTakeType", "in", new Object[]{1});
        }
        cnd.andExcludeEmpty("pr.proposalId", "=", proposalId);
        cnd.desc("pr.replyTime");
        sql.setCondition(cnd);
        return listMap(sql);
    }


    // Saves a unit's reply content on every conjoined proposal and advances each proposal's state
    // once all required replies exist. For a submitted reply (not a draft) it then pushes
    // leader-approval tasks where the result is "determine" and marks the unit's reply tasks
    // complete. The order matters: rows are updated first so that checkAllReply sees this reply.
    @Override
    public void audit(ProposalReply reply, String replySign, Boolean isSave) {
        String auditUserId = ShiroUtil.getUserId();
        String auditTime = DateUtil.getDateTime();
        String proposalId = reply.getProposalId();
        String replyUnitId = reply.getReplyUnitId();
        String handleOpinion = reply.getHandleOpinion();
        List<Sys_file> replyFiles = reply.getReplyFiles();
        // Unboxed to an int, so the reply must carry a replyNumber.
        int replyNumber = reply.getReplyNumber();
        // 保存签名数据
        String signId = dao().insert(new Sys_signature().setData(replySign)).getId();
        Chain chain = Chain.make("handleOpinion", handleOpinion);
        chain.add("replyContent", reply.getReplyContent());
        chain.add("replyPersonId", auditUserId);
        chain.add("replyTime", auditTime);
        chain.add("replySignId", signId);
        // A draft (isSave true) stores isReply 0, so checkAllReply still treats the row as
        // unreplied and the state does not advance for that proposal.
        chain.add("isReply", isSave ? 0 : 1);
        chain.add("replyFiles", replyFiles);
        chain.add("isImplementState", false);
        // 首次答复时重置领导审批状态
        if(replyNumber == 1){
            chain.add("isLeaderAudit", 0);
        }
        //同时更新所有关联提案答复信息
        List<String> conjoin = proposalCommonService.findConjoin(proposalId);
        Cnd cnd = Cnd.NEW();
        cnd.and("proposalId", "in", conjoin);
        cnd.and("replyUnitId", "=", replyUnitId);
        cnd.and("replyNumber", "=", replyNumber);
        // Matching on unit and round gives the same unit's same-round rows on every conjoined
        // proposal identical content, signature and time.
        dao().update(ProposalReply.class, chain, cnd);
        // Finds one user-role row for the fixed role id tied to this unit. That row's user becomes
        // the only processor of the leader task.
        Sys_user_role userRole = dao().fetch(Sys_user_role.class,
                Cnd.where("roleid", "=", "153cba3fb88b4c88b7c1002f0eb63749")
                        .and("cbdwid", "=", replyUnitId));
        List<TodoTask.Processor> processors = new ArrayList<>();
        // When no such role row exists, processors stays empty and no leader task is pushed below.
        if (null != userRole) {
            Sys_user sysUser = dao().fetch(Sys_user.class, userRole.getUserId());
            TodoTask.Processor pro = new TodoTask.Processor();
            pro.setProcessorId(sysUser.getLoginname());
            processors.add(pro);
        }
        // 更新分管领导审批
        conjoin.forEach(v -> {
            ProposalInfo proposalInfo = dao().fetch(ProposalInfo.class, v);
            User user = dao().fetch(User.class, Cnd.where("id", "=", proposalInfo.getCreateUser()));
            // 查询提案的主办单位记录
            List<ProposalReply> replyList = dao().query(ProposalReply.class,
                    Cnd.where("proposalId", "=", v)
                            .and("undertakeType", "=", 1));
            ProposalReply proposalReply = replyList.stream()
                    .max(Comparator.comparingInt(ProposalReply::getReplyNumber)).get();
            // 所有答复完成时：选了落实进入下一节点，否则进入满意度调查阶段
            Boolean allReply = checkAllReply(v);
            if (allReply) {
                // A "determine" result moves the proposal to whatever state follows UNITREPLY,
                // while "opinion", any other result code or none moves it to FEEDBACKSCORE.
                if ("determine".equals(proposalInfo.getResultCode())) {
                    // 如果是落实进入下一个节点步骤
                    int nextStateCode = proposalProcessService.getSomeNodeNextStateCode(
                            ProposalState.UNITREPLY,
                            ProposalStateDirectionEnum.NEXT
                    );
                    proposalInfo.setStateCode(nextStateCode);
                } else if ("opinion".equals(proposalInfo.getResultCode())) {
                    proposalInfo.setStateCode(ProposalState.FEEDBACKSCORE);
                } else {
                    //如果没有选择办理结果，默认进入满意度调查
                    proposalInfo.setStateCode(ProposalState.FEEDBACKSCORE);
                }
                // Writes only the non-null fields of the fetched entity, so the state code change
                // is persisted.
                dao().updateIgnoreNull(proposalInfo);
            }
            // The leader task depends only on the role user existing, the result being "determine"
            // and the reply being submitted rather than saved as a draft, not on allReply, so it
            // is pushed each time a unit submits a reply on such a proposal.
            if (null != userRole && !isSave) {
                if ("determine".equals(proposalInfo.getResultCode())) {
                    // Fetched again after the possible state update, and used for the proposal
                    // name in the subject.
                    ProposalInfo info = dao().fetch(ProposalInfo.class, v);
                    // A fresh random id on each call, so repeated audits create separate tasks.
                    String taskId = TodoTaskInterface.createTaskId(R.UU16());
                    TodoTask todoTask = new TodoTask();
                    todoTask.setTaskId(taskId);
                    todoTask.setSubject("【提案】" + info.getProposalName() + "--分管校领导审批答复");
                    todoTask.setInitiatorId(user.getLoginname());
                    todoTask.setPcViewUrl(Globals.AppDomain + "/platform/proposal/transact/leader/leaderAudit");
                    todoTask.setBizId(v);
                    todoTask.setBizType("分管校领导审批答复");
                    todoTask.setStatus(TodoTaskEnum.TaskStatus.ACTIVE.name());
                    todoTask.setCreateTime(cn.hutool.core.date.DateUtil.now());
                    todoTask.setProcessors(processors);
                    todoTaskInterface.pushTask(todoTask);
                    // The task id is written to every reply row of the proposal, for all units and
                    // rounds, overwriting any earlier value.
                    dao().update(ProposalReply.class,
                            Chain.make("leaderAuditReplyTaskId", taskId),
                            Cnd.where("proposalId", "=", v));
                }
            }
        });
        //更新代办：草稿不算答复，待办留着
        List<ProposalReply> proposalReplies = dao().query(ProposalReply.class,
                Cnd.where("proposalId", "in", conjoin).and("replyUnitId", "=", replyUnitId));
        proposalReplies.forEach(item -> {
            // Rows whose replyTaskId matches no task (co-unit rows have none) are skipped.
            TodoTask todoTask = dao().fetch(TodoTask.class, Cnd.where("taskId", "=", item.getReplyTaskId()));
            if (todoTask != null && !isSave) {
                todoTask.setProcessorId(ShiroUtil.getPrincipalProperty("loginname").toString());
                todoTask.setStatus(TodoTaskEnum.TaskStatus.COMPLETE.name());
                todoTaskInterface.updateTask(todoTask);
            }
        });
    }

    // Searches users in the caller's unit, excluding the caller, by a substring of username or
    // login name, and returns at most the first 10.
    @Override
    public List<NutMap> findSameUnitUser(String keyword) {
        String unitId = ShiroUtil.getUnitId();
        String userId = (String) ShiroUtil.getPrincipalProperty("id");
        Sql sql = Sqls.create(
                """
                        select id,username,loginname from `user`
                        where unitid = @unitid and id != @me
                        and (username like @keyWord or loginname like @keyWord)
                        """).setParam("unitid", unitId)
                .setParam("me", userId);
        // The keyword is wrapped in % on both sides, so a % or _ inside it also acts as a LIKE
        // wildcard.
        sql.setParam("keyWord", "%" + keyword + "%");
        return listPageMap(1, 10, sql).getList();
    }

    // Runs inside the txREAD_COMMITTED interceptor, so the clears, inserts and role rebuild are
    // committed or rolled back together.
    @Aop("txREAD_COMMITTED")
    @Override
    public void forwardReply(List<ProposalReplyForward> replyForwardList) {
        // Collects the proposal and reply ids of the incoming forwards for the delete below.
        List<String> proposalIds = replyForwardList.stream().map(v -> v.getProposalId()).collect(Collectors.toList());
        List<String> replyIds = replyForwardList.stream().map(v -> v.getReplyId()).collect(Collectors.toList());
        // 清除原有数据
        dao().clear(ProposalReplyForward.class,
                Cnd.where("proposalId", "in", proposalIds)
                        .and("replyId", "in", replyIds));
        dao().insert(replyForwardList);
        // Reads the whole forward table, not just the new rows, so the role grants below reflect
        // every forward that still exists.
        List<ProposalReplyForward> prflist = dao().query(ProposalReplyForward.class, null);
        List<String> proxyUserIds = prflist.stream()
                .map(v -> v.getProxyReplyUserId())
                .distinct()
                .collect(Collectors.toList());

        // Removes every holder of this fixed role and then grants it again to each distinct proxy
        // user. For example, forwards to users A, B and A produce role rows for A and B only, and
        // a user with no remaining forwards loses the role.
        dao().clear(Sys_user_role.class, Cnd.where("roleid", "=", "aaae478f203c4e50ba9b512c5e6d7d50"));
        // 设置人员角色
        List<Sys_user_role> userRoles = new ArrayList<>();
        for (String proxyUserId : proxyUserIds) {
            Sys_user_role userRole = new Sys_user_role();
            userRole.setRoleId("aaae478f203c4e50ba9b512c5e6d7d50");
            userRole.setUserId(proxyUserId);
            userRoles.add(userRole);
        }
        dao().insert(userRoles);
        // 清除缓存
        sysUserService.clearCache();
        sysRoleService.clearCache();
    }

    // Returns the reply ids forwarded to the given user, one entry per forward row, so a reply
    // forwarded twice appears twice.
    @Override
    public List<String> getReplyIdList(String userId) {
        List<ProposalReplyForward> list = dao().query(ProposalReplyForward.class, Cnd.where("proxyReplyUserId", "=", userId));
        return list.stream().map(v -> v.getReplyId()).collect(Collectors.toList());
    }
}
