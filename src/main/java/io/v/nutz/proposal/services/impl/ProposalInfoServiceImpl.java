/*
 * Serves proposal records: paged listings with search and sort, add, edit and cascading delete, a
 * Word export of one proposal, and lookups of audit opinions and state codes. pageData supplies a
 * joined listing SQL with a $condition placeholder, and initSql fills that placeholder from the
 * page form and search fields and then runs the paged query. sortAndSearch applies the same filter
 * rules to a caller's Cnd but runs nothing itself. Export runs several queries keyed by the
 * proposal id, or by audit ids stored on the proposal row, reshapes the rows for display and
 * renders them into one template. Write operations run inside READ_COMMITTED transactions.
 */
package io.v.nutz.proposal.services.impl;

import cn.hutool.core.collection.ListUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.http.HtmlUtil;
import cn.wizzer.framework.base.service.BaseService;

import com.deepoove.poi.XWPFTemplate;
import com.deepoove.poi.config.Configure;
import com.deepoove.poi.policy.HackLoopTableRenderPolicy;

import io.v.nutz.base.utils.DateUtil;
import io.v.nutz.base.utils.Html2Text;
import io.v.nutz.base.utils.Vi;
import io.v.nutz.dao.CndPlus;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.proposal.constants.ProposalState;
import io.v.nutz.proposal.models.ProposalInfo;
import io.v.nutz.proposal.models.ProposalSearch;
import io.v.nutz.proposal.services.ProposalInfoService;
import io.v.nutz.service.impl.ViServiceImpl;
import io.v.nutz.sys.models.Sys_signature;
import io.v.nutz.util.ShiroUtil;
import io.v.nutz.web.commons.base.Globals;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.FieldFilter;
import org.nutz.dao.Sqls;
import org.nutz.dao.entity.Record;
import org.nutz.dao.sql.Sql;
import org.nutz.dao.util.Daos;
import org.nutz.dao.util.cri.SqlExpressionGroup;
import org.nutz.ioc.aop.Aop;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.json.Json;
import org.nutz.lang.Lang;
import org.nutz.lang.Strings;
import org.nutz.lang.util.NutMap;

/**
 * The Ioc container builds this bean by passing the bean named dao to the constructor.
 */
@IocBean(args = {"refer:dao"})
public class ProposalInfoServiceImpl extends ViServiceImpl<ProposalInfo> implements ProposalInfoService {

    // Hands the Dao to ViServiceImpl, which backs insert, delete, listMap, listPageMap and the
    // other inherited query helpers used below.
    public ProposalInfoServiceImpl(Dao dao) {
        super(dao);
    }

    // Injected by Ioc; Export runs all of its queries through this reference rather than through
    // this.
    @Inject
    private ProposalInfoService proposalInfoService;

    // Used only by doDelete, to clear child tables that have no entity class here.
    @Inject
    private BaseService baseService;

    // Accepts a plain identifier, optionally qualified by one prefix, e.g. "title" or
    // "su.username"; "su.username desc" or "a.b.c" fail.
    private static final Pattern COLUMN_NAME = Pattern.compile("^[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z_][A-Za-z0-9_]*)?$");

    // The search column name becomes part of the SQL text rather than a bound parameter, so only
    // names matching COLUMN_NAME are used. A null or non-matching name makes the keyword search
    // silently skipped.
    private static boolean isColumnName(String name) {
        return name != null && COLUMN_NAME.matcher(name).matches();
    }


    // Default listing: the SQL below joins each proposal to its creator, state, type, meeting,
    // delegation and the two dictionary labels, and adds per-row subqueries. The $condition
    // placeholder stays empty until initSql sets the where and order clause.
    @Override
    public Object pageData(PageForm page, ProposalSearch search, CndPlus cnd) {
        // isConjoin is true when any proposal_conjoin row lists this id in its proposalIds JSON
        // array. opinion and otherIOpinion count the current user's audit rows on the proposal,
        // the latter only those with a non-null other. pruMaster and pruSlave join undertaking
        // unit names for undertake types 1 and 2.
        Sql sql = Sqls.create(
                    "SELECT\n" +
                            "\tinfo.*,\n" +
                            "\tsu.username,\n" +
                            "\tsu.loginname,\n" +
                            "\tstate.stateName,\n" +
                            "\tstate.stateColor,\n" +
                            "\ttype.typeCode,\n" +
                            "\ttype.typeName,\n" +
                            "\tjdh.jdhallname meetingName,\n" +
                            "\tdbt.dbtname delegationName,\n" +
                            "\tdbt.`code` delegationCode,\n" +
                            "\tmanner.`name` mannerName,\n" +
                            "\tresult.`name` resultName,\n" +
                            "\t(\n" +
                            " \t SELECT\n" +
                            "  \t    count( 1 ) > 0\n" +
                            "     FROM\n" +
                            "        proposal_conjoin\n" +
                            "     where JSON_CONTAINS (proposalIds,JSON_QUOTE(info.id))\n" +
                            "    ) AS isConjoin,\n" +
                            "\t(SELECT COUNT(1) FROM proposal_audit audit WHERE audit.proposalId = info.id AND userId = @userId AND other IS NOT NULL) otherIOpinion,\n" +
                            "\t(SELECT COUNT(1) FROM proposal_audit audit WHERE audit.proposalId = info.id AND userId = @userId) opinion,\n" +
                            "    (\n" +
                            "    SELECT\n" +
                            "    \tGROUP_CONCAT( pu.unitName )\n" +
                            "    FROM\n" +
                            "    \tproposal_relation_undertake pru\n" +
                            "    \tLEFT JOIN proposal_undertake pu ON pu.id = pru.undertakeId\n" +
                            "    \tAND pru.undertakeType = 1\n" +
                            "    \tAND pru.proposalId = info.id\n" +
                            "    \tAND delFlag = 0\n" +
                            "    ) pruMaster,\n" +
                            "    (\n" +
                            "    SELECT\n" +
                            "    \tGROUP_CONCAT( pu.unitName )\n" +
                            "    FROM\n" +
                            "    \tproposal_relation_undertake pru\n" +
                            "    \tLEFT JOIN proposal_undertake pu ON pu.id = pru.undertakeId\n" +
                            "        AND pru.undertakeType = 2\n" +
                            "    \tAND pru.proposalId = info.id\n" +
                            "    \tAND delFlag = 0\n" +
                            "    ) pruSlave\n" +
                            "FROM\n" +
                            "\tproposal_info info\n" +
                            "\tLEFT JOIN `user` su ON su.id = info.createUser\n" +
                            "\tLEFT JOIN proposal_state state ON state.stateCode = info.stateCode\n" +
                            "\tLEFT JOIN proposal_type type ON type.id = info.typeId\n" +
                            "\tLEFT JOIN jdh_jdhxx jdh ON jdh.id = info.teacherMeetingId\n" +
                            "\tLEFT JOIN jdh_dbt dbt ON dbt.id = info.delegationId\n" +
                            "\tLEFT JOIN sys_dict manner ON manner.`code` = info.mannerCode\n" +
                            "\tLEFT JOIN sys_dict result ON result.`code` = info.resultCode\n" +
                            "\t$condition\n"
        ).setParam("userId", ShiroUtil.getPrincipalProperty("id"));

        // Search, sort and paging are applied to the query built above by initSql.
        return initSql(sql, page, search, cnd);
    }

    // Lets a caller supply its own SQL. It must contain a $condition placeholder and the aliases
    // info and su, because initSql writes conditions against them.
    @Override
    public Object pageData(Sql sql, PageForm page, ProposalSearch search, CndPlus cnd) {
        return initSql(sql, page, search, cnd);
    }

    // Runs in a READ_COMMITTED transaction through the Nutz tx interceptor; returns the inserted
    // entity as given back by insert.
    @Override
    @Aop("txREAD_COMMITTED")
    public ProposalInfo doAdd(ProposalInfo proposalInfo) {

        return this.insert(proposalInfo);
    }

    // Null fields on the argument are left unchanged in the database, so a partial object only
    // updates what it carries.
    @Override
    @Aop("txREAD_COMMITTED")
    public void doEdit(ProposalInfo proposalInfo) {
        updateIgnoreNull(proposalInfo);

    }

    //删除提案及其关联的审核、附议、承办、反馈、答复记录
    @Override
    @Aop("txREAD_COMMITTED")
    public void doDelete(String id) {
        // The proposal row and all six child tables are cleared inside one READ_COMMITTED
        // transaction, so a failure in any clear rolls back the whole delete. Clearing a table
        // with no rows for the id is not an error.
        this.delete(id);
        baseService.dao().clear("proposal_audit", Cnd.where("proposalId", "=", id));
        baseService.dao().clear("proposal_seconded", Cnd.where("proposalId", "=", id));
        baseService.dao().clear("proposal_relation_undertake", Cnd.where("proposalId", "=", id));
        baseService.dao().clear("proposal_feedback", Cnd.where("proposalId", "=", id));
        baseService.dao().clear("proposal_reply", Cnd.where("proposalId", "=", id));
        baseService.dao().clear("proposal_reply_audit", Cnd.where("proposalId", "=", id));
    }


    // Adds keyword, creator, equality filters and ordering to cnd, binds cnd to the $condition
    // placeholder and returns one page of rows as maps. The cnd passed in is changed in place.
    @Override
    public Object initSql(Sql sql, PageForm page, ProposalSearch search, CndPlus cnd) {
        // Keyword search runs only when both name and keyword are non-blank and the name passes
        // isColumnName.
        if (Strings.isNotBlank(page.getSearchName()) && Strings.isNotBlank(page.getSearchKeyword())
                && isColumnName(page.getSearchName())) {
            cnd.where().andLike(page.getSearchName(), page.getSearchKeyword());
        }
        // The creator text matches either the display name or the login name. Grouping the two ORs
        // keeps them from escaping the ANDed conditions, e.g. username LIKE x OR loginname LIKE x
        // AND stateCode = y.
        if (Strings.isNotBlank(search.getCreateUser())) {
            SqlExpressionGroup group = new SqlExpressionGroup();
            group.orLike("su.username", search.getCreateUser() );
            group.orLike("su.loginname", search.getCreateUser());
            cnd.and(group);
        }
        // Each search field is compared by equality against its joined column; su.unionId and
        // su.unitId filter on the creator's union and unit.
        cnd.andExcludeEmpty("info.resultCode", "=", search.getResultCode());
        cnd.andExcludeEmpty("info.teacherMeetingId", "=", search.getMeetingId());
        cnd.andExcludeEmpty("info.delegationId", "=", search.getDelegationId());
        cnd.andExcludeEmpty("su.unionId", "=", search.getUnionId());
        cnd.andExcludeEmpty("su.unitId", "=", search.getUnitId());
        if (StrUtil.isNotBlank(page.getPageOrderName())) {
            // Any order direction not starting with "asc" sorts descending; "asc" and "ascending"
            // give ASC, "desc" or "" give DESC.
            String orderBy = page.getPageOrderBy().startsWith("asc") ? "ASC" : "DESC";
            // The client names display columns; these map to the underlying id or code columns, so
            // "typeName" orders by info.typeId rather than alphabetically. An unknown name falls
            // into default and adds no ordering at all, not even the fallback below.
            switch (page.getPageOrderName()) {
                case "createTime":
                    cnd.orderBy("info.createTime", orderBy);
                    break;
                case "typeName":
                    cnd.orderBy("info.typeId", orderBy);
                    break;
                case "meetingName":
                    cnd.orderBy("info.teacherMeetingId", orderBy);
                    break;
                case "delegationName":
                    cnd.orderBy("info.delegationId", orderBy);
                    break;
                case "stateName":
                    cnd.orderBy("info.stateCode", orderBy);
                    break;
                default:
                    break;
            }

        } else {
            // The fallback order is used only when no sort column is requested at all.
            cnd.asc("info.proposalCode").asc("info.stateCode");
        }
        // Binding must come after all conditions and orderings are added, since the placeholder
        // takes cnd as it stands.
        sql.setCondition(cnd);

        // Page number and size come straight from the form; the paging itself is done by the
        // inherited listPageMap.
        return this.listPageMap(page.getPageNumber(), page.getPageSize(), sql);
    }

    // Same filter and sort rules as initSql, applied to a caller's Cnd without running a query.
    // The caller's SQL must use the aliases info and su.
    @Override
    public void sortAndSearch(Cnd cnd, PageForm page, ProposalSearch search) {
        if (Strings.isNotBlank(page.getSearchName()) && Strings.isNotBlank(page.getSearchKeyword())
                && isColumnName(page.getSearchName())) {
            cnd.where().andLike(page.getSearchName(), page.getSearchKeyword());
        }
        if (StrUtil.isNotBlank(search.getCreateUser())) {
            SqlExpressionGroup group = new SqlExpressionGroup();
            group.orLike("su.username", search.getCreateUser());
            group.orLike("su.loginname", search.getCreateUser());
            cnd.and(group);
        }
        // andEX is the Nutz form that adds the condition only when the value is not empty, so
        // unset search fields add nothing.
        cnd.andEX("info.teacherMeetingId", "=", search.getMeetingId());
        cnd.andEX("info.delegationId", "=", search.getDelegationId());
        cnd.andEX("info.resultCode", "=", search.getResultCode());
        cnd.andEX("su.unionId", "=", search.getUnionId());
        cnd.andEX("su.unitId", "=", search.getUnitId());
        if (StrUtil.isNotBlank(page.getPageOrderName())) {
            // As in initSql, anything not starting with "asc" gives DESC.
            String orderBy = page.getPageOrderBy().startsWith("asc") ? "ASC" : "DESC";
            switch (page.getPageOrderName()) {
                case "createTime":
                    cnd.orderBy("info.createTime", orderBy);
                    break;
                case "typeName":
                    cnd.orderBy("info.typeId", orderBy);
                    break;
                case "meetingName":
                    cnd.orderBy("info.teacherMeetingId", orderBy);
                    break;
                case "delegationName":
                    cnd.orderBy("info.delegationId", orderBy);
                    break;
                case "stateName":
                    cnd.orderBy("info.stateCode", orderBy);
                    break;
                default:
                    break;
            }


        } else {
            // This fallback differs from initSql's by sorting newer proposals first within one
            // proposal code.
            cnd.asc("info.proposalCode").desc("info.createTime").asc("info.stateCode");
        }

    }

    //按模板将提案及其附议、审核、答复、反馈信息导出为 Word 文档
    @Override
    public void Export(String proposalId, OutputStream outputStream) {
        // Any exception in the export is rethrown unchecked, so the caller learns that the
        // document was not written.
        try {

            // Fetches the single proposal with its creator's contact data and signature, unit,
            // type, meeting and delegation names, and the lead and assisting reply units
            // under1Unit and under2Unit. gdhJs comes from the workers_congress_session row with
            // startState true and the earliest year, and secondedUserName joins the names of
            // agreeing seconders.
            Sql sql = Sqls.create("SELECT\n" +
                            "    createUser_sign.data AS createUserSignData,\n" +
                            "\tinfo.*,\n" +
                            "\tsu.username,\n" +
                            "\tsu.mobile,\n" +
                            "\tsu.email,\n" +
                            "\tsu.unionname,\n" +
                            "\tun.`name` unitName,\n" +
                            "\ttype.typeName,\n" +
                            "\tpu.unitName implementUnitName,\n" +
                            "\tjdh.jdhallname jdhAllName,\n" +
                            "\tdbt.dbtname dbtName,\n" +
                            "\tdbt.dbtname delegationName,\n" +
                            "\tunder1.unitName under1Unit,\n" +
                            "\tunder2.unitName under2Unit,\n" +
                            "\t(SELECT gdhJs FROM workers_congress_session WHERE `startState` is TRUE ORDER BY `year` LIMIT 1) gdhJs,\n" +
                            "\t(SELECT GROUP_CONCAT(u.username) FROM proposal_seconded  ps LEFT JOIN `user` u ON u.id=ps.seconderId WHERE ps.proposalId=info.id AND ps.isAgree =1) secondedUserName\n" +
                            "FROM\n" +
                            "\tproposal_info info\n" +
                            "\tLEFT JOIN `user` su ON su.id = info.createUser\n" +
                            "\tLEFT JOIN sys_signature createUser_sign ON createUser_sign.id = info.signId\n" +
                            "\tLEFT JOIN sys_unit un ON un.id = su.unitid\n" +
                            "\tLEFT JOIN proposal_undertake pu ON pu.id = info.implementUnitId\n" +
                            "\tLEFT JOIN proposal_state state ON state.stateCode = info.stateCode\n" +
                            "\tLEFT JOIN proposal_type type ON type.id = info.typeId\n" +
                            "\tLEFT JOIN jdh_jdhxx jdh ON jdh.id=info.teacherMeetingId\n" +
                            "\tLEFT JOIN jdh_dbt dbt ON dbt.id=info.delegationId\n" +
                            "\tLEFT JOIN proposal_reply reply1 ON reply1.proposalId=info.id AND reply1.undertakeType=1\n" +
                            "\tLEFT JOIN proposal_undertake under1 ON under1.id=reply1.replyUnitId\n" +
                            "\tLEFT JOIN proposal_reply reply2 ON reply2.proposalId=info.id AND reply2.undertakeType=2\n" +
                            "\tLEFT JOIN proposal_undertake under2 ON under2.id=reply2.replyUnitId\n" +
                            "WHERE\n" +
                            "  info.id = @proposalId\n")
                    .setParam("proposalId", proposalId);
            // Later steps call methods on this map and read ids from it, so they rely on the
            // proposal being found.
            NutMap nutMap = proposalInfoService.fetch(sql);

            // brief and measures are rich text; the template gets them as plain text.
            nutMap.setv("brief", Html2Text.toPlainText(nutMap.getString("brief")));
            nutMap.setv("measures", Html2Text.toPlainText(nutMap.getString("measures")));
            String createUserSignData = nutMap.getString("createUserSignData");
            // The stored signature data is turned into an image value for the template by
            // Vi.getImg; a blank signature becomes null.
            nutMap.setv("createUserSign", StrUtil.isNotBlank(createUserSignData) ? Vi.getImg(createUserSignData) : null);

            // Lists agreeing seconders in secondedTime order, each with its signature id, name,
            // mobile, position and unit.
            Sql seconded = Sqls.create("SELECT\n" +
                    "    ps.seconderSignId,\n" +
                    "\tsu.username s_username,\n" +
                    "\tsu.mobile s_mobile,\n" +
                    "\tsu.position s_zw,\n" +
                    "\tun.`name` s_unitName\n" +
                    "FROM\n" +
                    "\tproposal_seconded ps\n" +
                    "\tLEFT JOIN sys_user su ON ps.seconderId = su.id\n" +
                    "\tLEFT JOIN sys_unit un ON un.id = su.unitid\n" +
                    "WHERE\n" +
                    "\tps.proposalId = @proposalId\n" +
                    "\tand ps.isAgree is true\n" +
                    "ORDER BY\n" +
                    "\tps.secondedTime\n").setParam("proposalId", proposalId);

            // Passed to the template unchanged as the rows of the secondedList table.
            List<Record> secondedList = proposalInfoService.list(seconded);

            List<NutMap> secondedSignList = new ArrayList<>();

            // A seconder whose signature row is missing adds no entry, so secondedSignList can be
            // shorter than secondedList and its positions need not line up with it.
            if (Lang.isNotEmpty(secondedList)){
                secondedList.forEach(v ->{
                    Sys_signature signData = proposalInfoService.dao().fetch(Sys_signature.class, v.getString("seconderSignId"));
                    if (signData != null){
                        try {
                            secondedSignList.add(NutMap.NEW().addv("secondedSign",
                                    StrUtil.isNotBlank(signData.getData()) ? Vi.getImg(signData.getData()) : null)
                            );
                        } catch (IOException e) {
                            // A failed image conversion drops that one signature and the loop
                            // moves on to the next seconder.
                            e.printStackTrace();
                        }
                    }
                });
            }

            // Stays empty when the proposal has no delegationAuditId.
            List<NutMap> delegationAuditList = new ArrayList<>();
            if (Strings.isNotBlank(nutMap.getString("delegationAuditId"))) {
                // delegationAuditId holds a JSON array of audit ids, e.g. ["a1","a2"], which
                // becomes an IN list.
                String[] delegationAuditIds = Json.fromJsonAsArray(String.class, nutMap.getString("delegationAuditId"));
                Cnd delegationCnd = Cnd.NEW();

                Sql delegationAuditSql = Sqls.create("     SELECT\n" +
                                "\tpa.*,\n" +
                                "\tsign.`data` auditSign ,\n" +
                                "\tdict.`name` dictName\n" +
                                "FROM\n" +
                                "\tproposal_audit pa\n" +
                                "\tLEFT JOIN sys_signature sign ON sign.id = pa.signId\n" +
                                "\tLEFT JOIN sys_dict dict ON pa.other = dict.`code`\n" +
                                "\t$condition\n");
                // The ids become an IN condition that fills the $condition placeholder of the
                // query above.
                delegationCnd.where().andIn("pa.id", delegationAuditIds);
                delegationAuditSql.setCondition(delegationCnd);

                delegationAuditList = proposalInfoService.listMap(delegationAuditSql);
                delegationAuditList.forEach(v -> {
                    try {
                        // Each audit's signature data is swapped for its image, or null when
                        // blank.
                        v.setv("auditSign", StrUtil.isNotBlank(v.getString("auditSign"))
                                ? Vi.getImg(v.getString("auditSign")) : null);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Only the first ten characters of auditTime are kept for display.
                    v.setv("auditTime", v.getString("auditTime").substring(0, 10));
                });


            }

            // Reads the audit row whose id is stored in caseUnitAuditId, with its signature data.
            Sql oneAuditRecordSql = Sqls.create(" SELECT\n" +
                    " \tpa.*,\n" +
                    " \tsign.`data` auditSign\n" +
                    " FROM\n" +
                    " \tproposal_audit pa\n" +
                    " \tLEFT JOIN sys_signature sign ON sign.id = pa.signId\n" +
                    "where pa.id=@id\n").setParam("id", nutMap.getString("caseUnitAuditId"));
            // At most one row is expected, since the query matches a single audit id.
            List<NutMap> oneAuditRecordList = proposalInfoService.listMap(oneAuditRecordSql);
            oneAuditRecordList.forEach(v -> {
                try {
                    v.setv("auditSign", StrUtil.isNotBlank(v.getString("auditSign"))
                            ? Vi.getImg(v.getString("auditSign")) : null);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // The result text depends on resultCode: "determine" states the proposal is filed
                // and names under1Unit as lead and under2Unit as assisting unit; "opinion"
                // forwards it as a suggestion to under1Unit; any other code states it is not filed.
                if (nutMap.getString("resultCode").equals("determine")) {
                    //予以立案，写明主办与协办单位
                    v.setv("resultAudit", ("经提案工作委员会研究，符合提案立案条件，予以立案，此提案建议由%s办理，%s协办").formatted(nutMap.getString("under1Unit"),nutMap.getString("under2Unit")));
                    //转为意见建议
                } else if (nutMap.getString("resultCode").equals("opinion")) {
                    v.setv("resultAudit", ("作为意见建议转送%s参考").formatted(nutMap.getString("under1Unit")));
                } else {
                    //不予立案
                    v.setv("resultAudit", ("该提案不予立项，不予立案原因属于以下提案内容"));
                }

            });


            // Same audit row as above, fetched as a single map for the caseUnit template entry.
            Sql caseUnitRecordSql = Sqls.create(" SELECT\n" +
                    " \tpa.*,\n" +
                    " \tsign.`data` auditSign\n" +
                    " FROM\n" +
                    " \tproposal_audit pa\n" +
                    " \tLEFT JOIN sys_signature sign ON sign.id = pa.signId\n" +
                    "where pa.id=@id\n").setParam("id", nutMap.getString("caseUnitAuditId"));
            NutMap caseUnitAudit = proposalInfoService.fetch(caseUnitRecordSql);
            // A missing audit or an empty auditTime leaves the row as it is; otherwise the time is
            // shown as a Chinese year-month-day date.
            if (caseUnitAudit != null && caseUnitAudit.getTime("auditTime") != null) {
                caseUnitAudit.setv("auditTime", DateUtil.format(caseUnitAudit.getTime("auditTime"), "yyyy年MM月dd日"));
            }


            // One row per reply audit of the proposal, joined to the full audit record and the
            // replying unit's name.
            Sql replyAuditSql = Sqls.create("SELECT\n" +
                    "\tpa.*,\n" +
                    "\tpra.auditNumber,\n" +
                    "\tpu.unitName\n" +
                    "FROM\n" +
                    "\tproposal_reply_audit pra\n" +
                    "\tLEFT JOIN proposal_undertake pu ON pu.id = pra.replyUnitId\n" +
                    "\tLEFT JOIN proposal_audit pa ON pa.id = pra.auditId\n" +
                    "where pra.proposalId=@proposalId\n").setParam("proposalId", proposalId);
            List<NutMap> replyAuditList = proposalInfoService.listMap(replyAuditSql);


            // The lead unit's reply (undertakeType 1), counted only once a reply person is set.
            Sql undertakeReplySql = Sqls.create("SELECT\n" +
                            "\tpr.*,\n" +
                            "\tpu.unitName,\n" +
                            "\tu.username,\n" +
                            "\tu.loginname\n" +
                            "FROM\n" +
                            "\tproposal_reply pr\n" +
                            "\tLEFT JOIN proposal_undertake pu ON pu.id = pr.replyUnitId\n" +
                            "\tLEFT JOIN `user` u ON u.id = pr.replyPersonId\n" +
                            "WHERE\n" +
                            "\tpr.proposalId = @proposalId\n" +
                            "\tAND pr.undertakeType = 1\n" +
                            "\tand pr.replyPersonId is not null\n")
                    .setParam("proposalId", proposalId);
            // fetch returns a single row; if the lead unit has several replies, only one of them
            // is used.
            NutMap hostReply = proposalInfoService.fetch(undertakeReplySql);
            // The fields below are formatted only when a reply exists; otherwise hostReply is
            // handed to the template as fetched.
            if (Lang.isNotEmpty(hostReply)) {
                hostReply.setv("replyTime", DateUtil.format(hostReply.getTime("replyTime"), "yyyy年MM月dd日"));
                // A missing implementState counts as fully implemented. The value becomes a
                // three-option line with the matching option ticked; an unrecognised value leaves
                // formatImplementState null.
                String implementState = hostReply.getString("implementState", "已经落实");
                String formatImplementState = null;
                switch (implementState) {
                    case "已经落实":
                        formatImplementState = "1.已经落实（√）2.部分落实（）3.未能落实（）";
                        break;
                    case "部分落实":
                        formatImplementState = "1.已经落实（）2.部分落实（√）3.未能落实（）";
                        break;
                    case "未能落实":
                        formatImplementState = "1.已经落实（）2.部分落实（）3.未能落实（√）";
                        break;
                }
                hostReply.setv("implementState", formatImplementState);

                // Same pattern for replyResult, which defaults to "可以办理", ticking option 1;
                // "部分可以办理" ticks option 2 and "不能办理" ticks option 3.
                String replyResult = hostReply.getString("replyResult", "可以办理");
                String formatReplyResult = null;
                switch (replyResult) {
                    case "可以办理":
                        formatReplyResult = "1.沟通答复，近期办理（√）2.列入下一年度工作计划（）3.其他（）";
                        break;
                    case "部分可以办理":
                        formatReplyResult = "1.沟通答复，近期办理（）2.列入下一年度工作计划（√）3.其他（）";
                        break;
                    case "不能办理":
                        formatReplyResult = "1.沟通答复，近期办理（）2.列入下一年度工作计划（）3.其他（√）";
                        break;
                }
                hostReply.setv("replyResult", formatReplyResult);
                // HTML tags are stripped from the reply content before rendering.
                hostReply.put("replyContent", HtmlUtil.cleanHtmlTag(hostReply.getString("replyContent")));

            }


            // All feedback rows for the proposal, with the feedback person, the dictionary label
            // of feedbackCode and the score signature data.
            Sql feedbackSql = Sqls.create("SELECT\n" +
                    "\tpf.*,\n" +
                    "\tsu.username,\n" +
                    " \tsu.loginname,\n" +
                    "\tdict.`name` feedbackResult,\n" +
                    "\tsign.`data` feedbackSign\n" +
                    "FROM\n" +
                    "\tproposal_feedback pf\n" +
                    "\tLEFT JOIN sys_user su ON su.id = pf.feedbackPerson\n" +
                    "\tLEFT JOIN sys_dict dict ON dict.`code` = pf.feedbackCode\n" +
                    "\tLEFT JOIN sys_signature sign ON sign.id = pf.scoreSignId\n" +
                    "WHERE\n" +
                    "\tpf.proposalId = @proposalId\n").setParam("proposalId", proposalId);
            List<NutMap> feedbackList = proposalInfoService.listMap(feedbackSql);

            // Each feedback opinion is reduced to plain text and its time shown as a Chinese
            // year-month-day date.
            for (NutMap map : feedbackList) {
                map.put("feedbackOpinion", Html2Text.toPlainText(map.getString("feedbackOpinion")));
                map.put("feedbackTime", DateUtil.format(map.getTime("feedbackTime"), "yyyy年MM月dd日"));
            }


            // Binding secondedList to HackLoopTableRenderPolicy makes the template repeat a table
            // row once per seconder; the other keys use the default tag policies.
            HackLoopTableRenderPolicy policy = new HackLoopTableRenderPolicy();
            Configure config = Configure.newBuilder().bind("secondedList", policy).build();
            // These keys are the names the template's tags refer to.
            HashMap<String, Object> map = new HashMap<>();

            map.put("proposal", nutMap);
            map.put("secondedList", secondedList);
            map.put("secondedSignList", secondedSignList);
            map.put("caseUnit", caseUnitAudit);
            map.put("delegationAuditList", delegationAuditList);
            map.put("replyAuditList", replyAuditList);
            map.put("oneAuditRecordList", oneAuditRecordList);
            map.put("hostReply", hostReply);
            map.put("feedbackList", feedbackList);
            // schoolName is read from the GxName entry of the global configuration.
            map.put("schoolName", Globals.MyConfig.getString("GxName"));
            // The template is loaded from the classpath.
            InputStream inputStream = Thread.currentThread().getContextClassLoader().getResourceAsStream("docTemplate/proposal/proposal_hnucm.docx");
            // Renders straight into the caller's stream; closing that stream is left to the
            // caller.
            XWPFTemplate.compile(inputStream, config).render(map, outputStream);

            // The input stream is closed only when rendering succeeds.
            inputStream.close();
        } catch (Exception e) {
            throw Lang.wrapThrow(e);
        }
    }

    // Returns the audit row with the given id, with its signature data and dictionary label. A
    // blank id returns an empty list without querying.
    @Override
    public List<NutMap> executorReadOpinion(String executorOpinionId) {
        if (Strings.isBlank(executorOpinionId)) {
            return ListUtil.empty();
        }
        Sql sql = Sqls.create("SELECT\n" +
                "\tpa.*,\n" +
                "\tsign.`data` auditSign ,\n" +
                "\tdict.`name` dictName\n" +
                "FROM\n" +
                "\tproposal_audit pa\n" +
                "\tLEFT JOIN sys_signature sign ON sign.id = pa.signId\n" +
                "\tLEFT JOIN sys_dict dict ON pa.other = dict.`code`\n" +
                "\t$condition\n");
        Cnd cnd = Cnd.NEW();
        cnd.and("pa.id", "=", executorOpinionId);
        sql.setCondition(cnd);
        List<NutMap> list = this.listMap(sql);
        // A null or empty result is normalised to an empty list.
        return Lang.isNotEmpty(list) ? list : ListUtil.empty();
    }

    // Finds branch-leader audits through the proposal_branch_leader_audit link table, which maps a
    // proposal to its audit ids.
    @Override
    public List<NutMap> branchLeaderOpinion(String proposalId) {
        Sql sql = Sqls.create("SELECT\n" +
                "\tpa.*,\n" +
                "\tsign.`data` auditSign ,\n" +
                "\tdict.`name` dictName\n" +
                "FROM\n" +
                "\tproposal_audit pa\n" +
                "\tLEFT JOIN sys_signature sign ON sign.id = pa.signId\n" +
                "\tLEFT JOIN sys_dict dict ON pa.other = dict.`code`\n" +
                "WHERE pa.id IN (select auditId from proposal_branch_leader_audit where proposalId = @proposalId)\n");
        sql.setParam("proposalId", proposalId);
        return this.listMap(sql);
    }

    // Unlike executorReadOpinion, this id argument is a JSON array of audit ids, e.g. ["a1","a2"],
    // matched with IN; a blank value returns an empty list.
    @Override
    public List<NutMap> secretaryOpinion(String secretaryOpinionId) {
        if (Strings.isBlank(secretaryOpinionId)) {
            return ListUtil.empty();
        }
        Sql sql = Sqls.create("SELECT\n" +
                "\tpa.*,\n" +
                "\tsign.`data` auditSign ,\n" +
                "\tdict.`name` dictName\n" +
                "FROM\n" +
                "\tproposal_audit pa\n" +
                "\tLEFT JOIN sys_signature sign ON sign.id = pa.signId\n" +
                "\tLEFT JOIN sys_dict dict ON pa.other = dict.`code`\n" +
                "\t$condition\n");
        Cnd cnd = Cnd.NEW();
        cnd.and("pa.id", "in", Json.fromJsonAsList(String.class, secretaryOpinionId));
        sql.setCondition(cnd);
        List<NutMap> list = this.listMap(sql);
        return Lang.isNotEmpty(list) ? list : ListUtil.empty();
    }

    // Reads every declared field of the ProposalState constants class by reflection into a map
    // from field name to value, e.g. a field DRAFT yields key "DRAFT". get(null) reads static
    // fields, so the class is expected to hold only static fields.
    @Override
    public NutMap getProposalAllStateCode() throws NoSuchMethodException, InvocationTargetException, InstantiationException, IllegalAccessException {
        NutMap stateMap = NutMap.NEW();
        Class<ProposalState> stateClazz = ProposalState.class;
        Field[] declaredFields = stateClazz.getDeclaredFields();
        for (Field field : declaredFields) {
            stateMap.put(field.getName(), field.get(null));
        }
        return stateMap;
    }

    // Returns states with isEnable true; the FieldFilter limits the loaded columns to stateCode,
    // stateName and isSign. The entity is fully qualified because the constants class of the same
    // simple name is imported.
    @Override
    public List<io.v.nutz.proposal.models.ProposalState> getProposalEnableStateCode() {
        FieldFilter fieldFilter = FieldFilter.create(io.v.nutz.proposal.models.ProposalState.class, "^stateCode|stateName|isSign$");
        return Daos.ext(dao(), fieldFilter).query(io.v.nutz.proposal.models.ProposalState.class, Cnd.where("isEnable", "=", true));
    }

    // Keeps only enabled states whose isSign is true; a null isSign counts as false.
    @Override
    public List<io.v.nutz.proposal.models.ProposalState> getProposalNeedSignStateCode() {
        List<io.v.nutz.proposal.models.ProposalState> proposalEnableStateCode = getProposalEnableStateCode();
        return proposalEnableStateCode.stream().filter(v -> v.getIsSign() != null && v.getIsSign()).collect(Collectors.toList());

    }
}
