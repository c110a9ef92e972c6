/*
 * ProposalInfoService 的测试：增改删提案、两种分页列表的检索排序分页、三种阅示意见和流程节点码。
 */
package io.v.nutz.proposal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.wizzer.framework.page.Pagination;

import io.v.nutz.IocTestBase;
import io.v.nutz.dao.CndPlus;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.proposal.models.ProposalInfo;
import io.v.nutz.proposal.models.ProposalSearch;
import io.v.nutz.proposal.models.ProposalState;
import io.v.nutz.proposal.services.ProposalInfoService;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.lang.util.NutMap;

class ProposalInfoServiceTest extends IocTestBase {

    /**
     * A fresh service bean is fetched before each test.
     */
    private ProposalInfoService service;

    @BeforeEach
    void getService() {
        service = bean(ProposalInfoService.class);
    }

    /**
     * unionid and unitid are set so that the union and unit filters of pageData have something to
     * match.
     */
    private static void user(String id, String login, String name, String union, String unit) {
        dao.insert("sys_user", Chain.make("id", id).add("loginname", login).add("username", name)
                .add("unionid", union).add("unitid", unit));
    }

    /**
     * delegationId is derived as "d" + meeting, so meeting m2 gives dm2. Every row has stateCode
     * 100, so they all share one state name.
     */
    private static void info(String id, String name, String user, String meeting, String result, String time, String code) {
        dao.insert("proposal_info", Chain.make("id", id).add("proposalName", name).add("createUser", user)
                .add("teacherMeetingId", meeting).add("delegationId", "d" + meeting).add("resultCode", result)
                .add("createTime", time).add("proposalCode", code).add("stateCode", 100));
    }

    /**
     * signId links to sys_signature, and other holds a dictionary code resolved to its name.
     */
    private static void audit(String id, String sign, String other) {
        dao.insert("proposal_audit", Chain.make("id", id).add("signId", sign).add("other", other));
    }

    /**
     * Null fields leave the service's default search, order and paging in effect.
     */
    private static PageForm form(String searchName, String keyword, String orderName, String orderBy) {
        PageForm form = new PageForm();
        form.setSearchName(searchName);
        form.setSearchKeyword(keyword);
        form.setPageOrderName(orderName);
        form.setPageOrderBy(orderBy);
        return form;
    }

    private static ProposalSearch search(String creator, String meeting, String result, String union, String unit) {
        ProposalSearch search = new ProposalSearch();
        search.setCreateUser(creator);
        search.setMeetingId(meeting);
        search.setResultCode(result);
        search.setUnionId(union);
        search.setUnitId(unit);
        return search;
    }

    /**
     * Runs pageData with an empty extra condition and keeps the id column in returned order, so
     * list assertions also check ordering.
     */
    private List<Object> ids(PageForm form, ProposalSearch search) {
        List<Map<String, Object>> rows = ((Pagination) service.pageData(form, search, CndPlus.create())).getList();
        return rows.stream().map(v -> v.get("id")).collect(Collectors.toList());
    }

    /**
     * Counts a child table's rows for one proposal.
     */
    private static long count(String table, String proposalId) {
        return dao.count(table, Cnd.where("proposalId", "=", proposalId));
    }

    // 新增得到生成的 id 并写入库；修改时参数里为空的字段保持原值
    @Test
    void doAddInsertsAndDoEditKeepsNullFields() {
        ProposalInfo p = new ProposalInfo();
        p.setProposalName("食堂");
        p.setBrief("案由");
        // doAdd returns the saved entity carrying its generated id.
        String id = service.doAdd(p).getId();
        assertNotNull(id);
        ProposalInfo edit = new ProposalInfo();
        edit.setId(id);
        edit.setProposalName("食堂改进");
        // Only the name is set on edit. The brief, left null, must keep its stored value.
        service.doEdit(edit);
        ProposalInfo row = dao.fetch(ProposalInfo.class, id);
        assertEquals("食堂改进", row.getProposalName());
        assertEquals("案由", row.getBrief());
    }

    // 删除提案连同六张子表里它的行，别的提案不动
    @Test
    void doDeleteClearsProposalAndItsChildRows() {
        info("p1", "a", null, "m1", null, null, null);
        info("p2", "b", null, "m1", null, null, null);
        String[] children = {"proposal_audit", "proposal_seconded", "proposal_relation_undertake",
                "proposal_feedback", "proposal_reply", "proposal_reply_audit"};
        for (String table : children) {
            for (String pid : new String[]{"p1", "p2"}) {
                Chain chain = Chain.make("proposalId", pid);
                // The undertake and reply-audit rows are inserted without an id column, while the
                // other tables get a unique id of table name plus proposal id.
                dao.insert(table, table.endsWith("undertake") || table.endsWith("reply_audit") ? chain : chain.add("id", table + pid));
            }
        }
        service.doDelete("p1");
        assertNull(dao.fetch(ProposalInfo.class, "p1"));
        assertNotNull(dao.fetch(ProposalInfo.class, "p2"));
        for (String table : children) {
            // The table name is the assertion message, so a failure names the child table that was
            // not cleared.
            assertEquals(0, count(table, "p1"), table);
            assertEquals(1, count(table, "p2"), table);
        }
    }

    // 默认列表：关键字（只认列名）、提案人姓名或登录名、会议/代表团/结果/工会/单位过滤、排序和分页
    @Test
    void pageDataSearchesSortsAndPages() {
        user("u1", "zhang", "张三", "un1", "ut1");
        user("u2", "li", "李四", "un2", "ut2");
        // The codes are out of creation order: p2 is A001, p1 A002 and p3 A003.
        info("p1", "食堂改进", "u1", "m1", "determine", "2024-01-01", "2024A002");
        info("p2", "图书馆", "u2", "m2", "opinion", "2024-02-01", "2024A001");
        info("p3", "食堂卫生", "u2", "m1", "determine", "2024-03-01", "2024A003");
        ProposalSearch none = search(null, null, null, null, null);
        // The default order follows proposalCode ascending, not createTime, which gives p2, p1,
        // p3.
        assertEquals(List.of("p2", "p1", "p3"), ids(form(null, null, null, null), none));
        // A qualified column name with keyword 食堂 matches the two names that contain it.
        assertEquals(List.of("p1", "p3"), ids(form("info.proposalName", "食堂", null, null), none));
        // A searchName that is not a column name applies no filter, so all three rows come back.
        assertEquals(3, ids(form("proposalName or 1=1", "食堂", null, null), none).size());
        // The creator filter matches part of a username: 张 finds only u1's proposal.
        assertEquals(List.of("p1"), ids(form(null, null, null, null), search("张", null, null, null, null)));
        // The creator filter also matches a login name, and it is combined with the meeting
        // filter: li in m1 leaves only p3.
        assertEquals(List.of("p3"), ids(form(null, null, null, null), search("li", "m1", null, null, null)));
        assertEquals(List.of("p2"), ids(form(null, null, null, null), search(null, null, "opinion", null, null)));
        // Union and unit filters go through the creator's user row.
        assertEquals(List.of("p1"), ids(form(null, null, null, null), search(null, null, null, "un1", null)));
        assertEquals(List.of("p2", "p3"), ids(form(null, null, null, null), search(null, null, null, null, "ut2")));
        ProposalSearch delegation = search(null, null, null, null, null);
        delegation.setDelegationId("dm2");
        // dm2 is the delegation that info derived for meeting m2.
        assertEquals(List.of("p2"), ids(form(null, null, null, null), delegation));
        // createTime descending reverses creation order.
        assertEquals(List.of("p3", "p2", "p1"), ids(form(null, null, "createTime", "desc"), none));
        // Sorting by delegationName ascending puts p2, the only proposal of m2, after the two m1
        // rows.
        assertEquals("p2", ids(form(null, null, "delegationName", "asc"), none).get(2));
        PageForm second = form(null, null, null, null);
        second.setPageNumber(2);
        // Page 2 with size 2 holds only the third row of the default order, while the total count
        // is still 3.
        second.setPageSize(2);
        Pagination page = (Pagination) service.pageData(second, none, CndPlus.create());
        assertEquals(3, page.getTotalCount());
        List<NutMap> rows = page.getList(NutMap.class);
        assertEquals("p3", rows.get(0).getString("id"));
        // username is joined from sys_user, and stateName from the state table's row for code 100.
        assertEquals("李四", rows.get(0).getString("username"));
        assertEquals("邀请附议", rows.get(0).getString("stateName"));
    }

    // 调用方自带 SQL 时同样套上检索条件
    @Test
    void pageDataWithOwnSqlAppliesSearch() {
        user("u1", "zhang", "张三", "un1", "ut1");
        info("p1", "a", "u1", "m1", null, null, null);
        info("p2", "b", null, "m1", null, null, null);
        Pagination page = (Pagination) service.pageData(
                Sqls.create("SELECT info.id FROM proposal_info info LEFT JOIN `user` su ON su.id = info.createUser $condition"),
                form(null, null, null, null), search("zhang", null, null, null, null), CndPlus.create());
        // p2 has no creator, so the join finds no zhang and only p1 is counted.
        assertEquals(1, page.getTotalCount());
        assertEquals("p1", page.getList(NutMap.class).get(0).getString("id"));
    }

    // 三种阅示意见：按审核 id、按分管领导阅示表、按 JSON id 数组；空 id 得空表
    @Test
    void opinionsResolveAuditRowsWithSignAndDictName() {
        dao.insert("sys_signature", Chain.make("id", "s1").add("data", "sig"));
        dao.insert("sys_dict", Chain.make("id", "d1").add("code", "agree").add("name", "同意"));
        audit("a1", "s1", "agree");
        audit("a2", null, null);
        audit("a3", null, null);
        dao.insert("proposal_branch_leader_audit", Chain.make("id", "b1").add("proposalId", "p1").add("auditId", "a1"));
        dao.insert("proposal_branch_leader_audit", Chain.make("id", "b2").add("proposalId", "p1").add("auditId", "a2"));
        dao.insert("proposal_branch_leader_audit", Chain.make("id", "b3").add("proposalId", "p2").add("auditId", "a3"));
        // Looking up by audit id gives one row, with the signature data joined by signId and the
        // dictionary name joined by the other code.
        List<NutMap> executor = service.executorReadOpinion("a1");
        assertEquals(1, executor.size());
        assertEquals("sig", executor.get(0).getString("auditSign"));
        assertEquals("同意", executor.get(0).getString("dictName"));
        // An empty id gives an empty list.
        assertTrue(service.executorReadOpinion("").isEmpty());
        // Branch-leader opinions are the audits that proposal_branch_leader_audit links to p1. The
        // link to p2 is excluded.
        assertEquals(List.of("a1", "a2"), auditIds(service.branchLeaderOpinion("p1")));
        // The secretary opinion parses its argument as a JSON array of audit ids.
        assertEquals(List.of("a2", "a3"), auditIds(service.secretaryOpinion("[\"a2\",\"a3\"]")));
        assertTrue(service.secretaryOpinion(null).isEmpty());
    }

    private static List<String> auditIds(List<NutMap> rows) {
        // Ids are sorted so that the comparison does not depend on query order.
        return rows.stream().map(v -> v.getString("id")).sorted().collect(Collectors.toList());
    }

    // 全部状态码来自常量类；开启的节点只含启用行（只读三列），需签名的再筛 isSign
    @Test
    void stateCodeLookups() throws Exception {
        NutMap all = service.getProposalAllStateCode();
        // The map is keyed by constant name, for example UNITREPLY maps to 500.
        assertEquals(15, all.size());
        assertEquals(500, all.getInt("UNITREPLY"));
        dao.update("proposal_state", Chain.make("isEnable", false), Cnd.where("stateCode", "=", 400));
        // 400 is both disabled and flagged to need a signature, which checks that the enabled
        // filter applies before the sign filter.
        dao.update("proposal_state", Chain.make("isSign", true), Cnd.where("stateCode", "in", List.of(100, 400)));
        List<ProposalState> enabled = service.getProposalEnableStateCode();
        // Disabling 400 drops the enabled list to 14 rows.
        assertEquals(14, enabled.size());
        assertTrue(enabled.stream().noneMatch(v -> v.getStateCode() == 400));
        // Only three columns are read, so stateColor stays null.
        assertNull(enabled.get(0).getStateColor());
        // 400 is missing because it is disabled. 0 must already be flagged in the seeded state
        // rows, since only 100 and 400 are flagged here.
        assertEquals(List.of(0, 100), service.getProposalNeedSignStateCode().stream()
                .map(ProposalState::getStateCode).sorted().collect(Collectors.toList()));
    }
}
