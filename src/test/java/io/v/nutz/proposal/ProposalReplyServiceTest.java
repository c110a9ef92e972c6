/*
 * 承办单位答复（ProposalReplyService）的测试：两种列表、协办记录、能否答复、是否答复完、答复记录、
 * 答复保存（草稿与提交、并案、流转、待办）、同单位用户与转发。
 */
package io.v.nutz.proposal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.wizzer.framework.page.Pagination;

import io.v.nutz.IocTestBase;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.proposal.models.ProposalReply;
import io.v.nutz.proposal.models.ProposalReplyForward;
import io.v.nutz.proposal.models.ProposalSearch;
import io.v.nutz.proposal.services.ProposalReplyService;
import io.v.nutz.proposal.services.ProposalUnitReplyImplementationService;
import io.v.nutz.sys.models.Sys_file;
import io.v.nutz.sys.models.Sys_signature;
import io.v.nutz.sys.models.Sys_user_role;
import io.v.nutz.todoTask.TodoTask;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.lang.util.NutMap;

class ProposalReplyServiceTest extends IocTestBase {

    static final String T01 = "2b17b5d68c754914b4637dddb66ea4ed", PROXY = "aaae478f203c4e50ba9b512c5e6d7d50",
            T04 = "153cba3fb88b4c88b7c1002f0eb63749";

    static void user(String id, String unit, String name) {
        // The login name is set equal to the id, so signIn can be called with the same string the
        // role rows use as userId.
        dao.insert("sys_user", Chain.make("id", id).add("loginname", id).add("username", name).add("unitid", unit));
    }

    static void role(String userId, String roleId, String unit) {
        dao.insert("sys_user_role", Chain.make("userId", userId).add("roleId", roleId).add("cbdwid", unit));
    }

    static void proposal(String id, String result, int state) {
        dao.insert("proposal_info", Chain.make("id", id).add("proposalName", "提案" + id)
                .add("resultCode", result).add("stateCode", state).add("createUser", "u0"));
    }

    // 答复行如立案时所建：领导审批第 1 轮、未审批
    static void reply(String id, String proposalId, String unit, int type, int number, boolean isReply) {
        // replyNumber is the reply round, and the tests pass 2 to build a repeat round for the
        // same unit. leaderCheckNumber and isLeaderAudit are fixed so that every row starts
        // unapproved.
        dao.insert("proposal_reply", Chain.make("id", id).add("proposalId", proposalId).add("replyUnitId", unit)
                .add("undertakeType", type).add("replyNumber", number).add("isReply", isReply)
                .add("leaderCheckNumber", 1).add("isLeaderAudit", false));
    }

    // 答复配置：主办先答复；协办需答复、协办先答复
    static void config(boolean masterFirst, boolean slaveNeed, boolean slaveFirst) {
        // The first config row holds the host's answer-first flag. The second holds the co-unit's
        // need-reply and answer-first flags, so config(false, true, true) means co-units must
        // answer and go first.
        dao.update("proposal_reply_config", Chain.make("isFirstReply", masterFirst), Cnd.where("id", "=", "86904fd816d84783abf4f19652ca64cf"));
        dao.update("proposal_reply_config", Chain.make("isNeedReply", slaveNeed).add("isFirstReply", slaveFirst),
                Cnd.where("id", "=", "ddd770d866d8d6067ef9be5f8fa6f896"));
    }

    static ProposalReply fetch(String id) {
        return dao.fetch(ProposalReply.class, id);
    }

    static void set(String replyId, Chain chain) {
        dao.update(ProposalReply.class, chain, Cnd.where("id", "=", replyId));
    }

    static int state(String proposalId) {
        return dao.fetch("proposal_info", Cnd.where("id", "=", proposalId)).getInt("stateCode");
    }

    static ProposalReplyService service() {
        return bean(ProposalReplyService.class);
    }

    static List<NutMap> unitAdminRows() {
        // No isAudit filter is applied, and the result depends on who is signed in, so callers
        // sign in before using this.
        return service().pageDataByUnitAdmin(new PageForm(), Cnd.NEW(), search(null)).getList();
    }

    static ProposalSearch search(String isAudit) {
        ProposalSearch search = new ProposalSearch();
        search.setIsAudit(isAudit);
        return search;
    }

    static Set<String> replyIds(List<NutMap> rows) {
        return rows.stream().map(v -> v.getString("replyId")).collect(Collectors.toSet());
    }

    // 超级管理员：每个答复中提案一行，其余答复在 children；按是否答复筛选时取该类答复
    @Test
    void superAdminListsOneRowPerProposalWithChildren() {
        // p2 is at state 400 and does not appear, so the total is 1. p1's row and its single child
        // must be h1 and c1 in either order. With "false", only the unanswered c1 comes back, with
        // an empty children list.
        proposal("p1", "determine", 500);
        proposal("p2", "determine", 400);
        reply("h1", "p1", "u1", 1, 1, true);
        reply("c1", "p1", "u2", 2, 1, false);
        reply("h2", "p2", "u1", 1, 1, false);
        Pagination page = service().pageDataBySuperAdmin(new PageForm(), Cnd.NEW(), search(null));
        assertEquals(1, page.getTotalCount());
        NutMap row = (NutMap) page.getList().get(0);
        List<NutMap> children = row.getList("children", NutMap.class);
        assertEquals(1, children.size());
        assertEquals(Set.of("h1", "c1"), Set.of(row.getString("replyId"), children.get(0).getString("replyId")));

        List<NutMap> unreplied = service().pageDataBySuperAdmin(new PageForm(), Cnd.NEW(), search("false")).getList();
        assertEquals(1, unreplied.size());
        assertEquals("c1", unreplied.get(0).getString("replyId"));
        assertTrue(unreplied.get(0).getList("children", NutMap.class).isEmpty());
    }

    // 第二轮主办答复后，全部与已答复列表都取该提案最新一轮的答复；两个接口的 COMMON_SQL 按提案分组时也一样
    @Test
    void superAdminListsLatestReplyRound() {
        // a and b are both host rows for p1, with b in round 2. The unfiltered list, the "true"
        // list and both COMMON_SQL templates must each return b alone.
        proposal("p1", "determine", 500);
        reply("a", "p1", "u1", 1, 1, true);
        reply("b", "p1", "u1", 1, 2, true);
        for (String isAudit : new String[]{null, "true"}) {
            List<NutMap> rows = service().pageDataBySuperAdmin(new PageForm(), Cnd.NEW(), search(isAudit)).getList();
            assertEquals(Set.of("b"), replyIds(rows));
        }
        for (String template : new String[]{ProposalReplyService.COMMON_SQL, ProposalUnitReplyImplementationService.COMMON_SQL}) {
            // Each template takes the undertake types as an array parameter and a temp_sql
            // variable. Here that variable is filled with a group-by and the condition also groups
            // by pr.id, so the check covers grouped output not bringing back the round-1 row.
            Sql sql = Sqls.create(template).setParam("temp_undertakeType", new Integer[]{1, 2});
            sql.setVar("temp_sql", "group by proposalId");
            sql.setCondition(Cnd.NEW().groupBy("pr.id"));
            assertEquals(Set.of("b"), replyIds(service().listMap(sql)));
        }
    }

    // 单位管理员：T01 看所管单位的答复，proxyT01 看转给自己的，两者兼有看两者
    @Test
    void unitAdminSeesManagedUnitsAndForwardedReplies() {
        // a is T01 for u1, b holds only the proxy role, and c is T01 for u3 and also a proxy. r2
        // is forwarded to both b and c. a sees r1. b sees r2 flagged isForward with both
        // forwardees' usernames joined by commas. c sees the union of r2 and r3.
        proposal("p1", "determine", 500);
        proposal("p2", "determine", 500);
        reply("r1", "p1", "u1", 1, 1, false);
        reply("r2", "p1", "u2", 2, 1, false);
        reply("r3", "p2", "u3", 1, 1, false);
        user("a", "x", "甲");
        user("b", "x", "乙");
        user("c", "x", "丙");
        role("a", T01, "u1");
        role("b", PROXY, null);
        role("c", T01, "u3");
        role("c", PROXY, null);
        for (String u : new String[]{"b", "c"}) {
            dao.insert("proposal_reply_forward", Chain.make("id", "f" + u).add("proposalId", "p1").add("replyId", "r2").add("proxyReplyUserId", u));
        }
        signIn("a");
        assertEquals(Set.of("r1"), replyIds(unitAdminRows()));
        signIn("b");
        List<NutMap> rows = unitAdminRows();
        assertEquals(Set.of("r2"), replyIds(rows));
        assertTrue(rows.get(0).getBoolean("isForward"));
        assertEquals(Set.of("乙", "丙"), Set.of(rows.get(0).getString("proxyReplyUserName").split(",")));
        signIn("c");
        assertEquals(Set.of("r2", "r3"), replyIds(unitAdminRows()));
    }

    @Test
    void helpUnitRecordsAreTheCoUnitRows() {
        // Only undertakeType 2 rows come back, answered or not, and the type column is returned as
        // its text label rather than the number.
        proposal("p1", "determine", 500);
        reply("h1", "p1", "u1", 1, 1, true);
        reply("c1", "p1", "u2", 2, 1, false);
        reply("c2", "p1", "u3", 2, 1, true);
        List<NutMap> rows = service().getHelpUnitRecords("p1");
        assertEquals(Set.of("c1", "c2"), replyIds(rows));
        assertEquals("协办", rows.get(0).getString("undertakeType"));
    }

    // 主办先答复：主办随时可答复，协办须等主办答复
    @Test
    void hostFirstMakesCoUnitsWait() {
        // The config is left as the tests find it. The co-unit u2 gets the message until h1 is
        // marked replied, while the host u1 gets code 0 throughout.
        proposal("p1", "determine", 500);
        reply("h1", "p1", "u1", 1, 1, false);
        reply("c1", "p1", "u2", 2, 1, false);
        assertEquals("主办单位还未答复！", service().checkCanReply("p1", "u2").getMsg());
        assertEquals(0, service().checkCanReply("p1", "u1").getCode());
        set("h1", Chain.make("isReply", true));
        assertEquals(0, service().checkCanReply("p1", "u2").getCode());
    }

    // 协办先答复：主办须等全部协办答复，协办随时可答复；主办的重复答复轮次不受限
    @Test
    void coUnitsFirstMakesHostWaitExceptInRepeatRound() {
        // With co-units first, host u1 is refused until c1 replies. In p2 the host already
        // answered round 1 and h3 is round 2, so u1 may answer even though c2 is still open.
        config(false, true, true);
        proposal("p1", "determine", 500);
        reply("h1", "p1", "u1", 1, 1, false);
        reply("c1", "p1", "u2", 2, 1, false);
        assertEquals("协办办单位还未答复完！", service().checkCanReply("p1", "u1").getMsg());
        assertEquals(0, service().checkCanReply("p1", "u2").getCode());
        set("c1", Chain.make("isReply", true));
        assertEquals(0, service().checkCanReply("p1", "u1").getCode());
        proposal("p2", "determine", 500);
        reply("h2", "p2", "u1", 1, 1, true);
        reply("h3", "p2", "u1", 1, 2, false);
        reply("c2", "p2", "u2", 2, 1, false);
        assertEquals(0, service().checkCanReply("p2", "u1").getCode());
    }

    // 协办答复是否计入：需协办答复时未答复的协办使提案未答复完，不需要时不计
    @Test
    void allReplyCountsCoUnitsOnlyWhenNeeded() {
        // Under the starting config the unanswered c1 makes p1 incomplete. After config(true,
        // false, false) co-units are ignored, so only h1's isReply decides the result, which flips
        // to false when h1 is unset.
        proposal("p1", "determine", 500);
        reply("h1", "p1", "u1", 1, 1, true);
        reply("c1", "p1", "u2", 2, 1, false);
        assertFalse(service().checkAllReply("p1"));
        config(true, false, false);
        assertTrue(service().checkAllReply("p1"));
        set("h1", Chain.make("isReply", false));
        assertFalse(service().checkAllReply("p1"));
    }

    // 答复记录：带单位名、答复人与签名，新答复在前；不需协办答复时只有主办
    @Test
    void undertakeReplyListsRepliesWithNamesNewestFirst() {
        // h1's later reply time puts it before c1. The unit name comes from proposal_undertake,
        // the dfrUserName from sys_user and the signature data from sys_signature, each found
        // through the ids set on h1. When co-unit replies are not needed only the host row
        // remains.
        proposal("p1", "determine", 500);
        dao.insert("proposal_undertake", Chain.make("id", "u1").add("unitName", "教务处"));
        user("a", "x", "甲");
        dao.insert("sys_signature", Chain.make("id", "s1").add("data", "签名甲"));
        reply("h1", "p1", "u1", 1, 1, true);
        reply("c1", "p1", "u2", 2, 1, true);
        set("h1", Chain.make("replyTime", "2024-01-02 00:00:00").add("replyPersonId", "a").add("replySignId", "s1"));
        set("c1", Chain.make("replyTime", "2024-01-01 00:00:00"));
        List<NutMap> rows = (List<NutMap>) service().getUndertakeReply("p1");
        assertEquals(List.of("h1", "c1"), rows.stream().map(v -> v.getString("id")).collect(Collectors.toList()));
        assertEquals("教务处", rows.get(0).getString("unitName"));
        assertEquals("甲", rows.get(0).getString("dfrUserName"));
        assertEquals("签名甲", rows.get(0).getString("replySignData"));
        config(true, false, false);
        assertEquals(1, ((List<NutMap>) service().getUndertakeReply("p1")).size());
    }

    static ProposalReply form(String proposalId, String unit, int number, String content) {
        // audit locates the row to fill by proposal, unit and round, and takes the content and a
        // fixed handling opinion from this form.
        ProposalReply reply = new ProposalReply();
        reply.setProposalId(proposalId);
        reply.setReplyUnitId(unit);
        reply.setReplyNumber(number);
        reply.setReplyContent(content);
        reply.setHandleOpinion("已办理");
        return reply;
    }

    // 提交答复：写到并案的各提案上，落实的提案进入下一节点，给分管校领导推待办，答复待办完成
    @Test
    void auditSavesReplyOnConjoinedProposalsAndMovesThemOn() {
        user("u0", "x", "提案人");
        user("lead", "y", "领导");
        role("lead", T04, "u1");
        proposal("p1", "determine", 500);
        proposal("p2", "determine", 500);
        dao.insert("proposal_conjoin", Chain.make("id", "j1").add("proposalIds", "[\"p1\",\"p2\"]"));
        reply("r1", "p1", "u1", 1, 1, false);
        reply("r2", "p2", "u1", 1, 1, false);
        for (String t : new String[]{"r1", "r2"}) {
            dao.insert("todo_task", Chain.make("taskId", "t" + t).add("status", "ACTIVE"));
            set(t, Chain.make("replyTaskId", "t" + t));
        }
        ProposalReply form = form("p1", "u1", 1, "答复内容");
        Sys_file file = new Sys_file();
        file.put("name", "答复.pdf");
        form.setReplyFiles(List.of(file));
        // The last argument false means a submission, not a draft. The signature text is passed
        // separately and stored as a sys_signature row.
        service().audit(form, "签名", false);
        for (String id : new String[]{"r1", "r2"}) {
            ProposalReply row = fetch(id);
            assertTrue(row.getIsReply());
            assertEquals("答复内容", row.getReplyContent());
            assertEquals("21232f297a57a5a743894a0e4a801fc3", row.getReplyPersonId());
            assertEquals("签名", dao.fetch(Sys_signature.class, row.getReplySignId()).getData());
            assertEquals("答复.pdf", row.getReplyFiles().get(0).getString("name"));
            assertEquals(600, state(row.getProposalId()));
            TodoTask leaderTask = dao.fetch(TodoTask.class, row.getLeaderAuditReplyTaskId());
            assertEquals(row.getProposalId(), leaderTask.getBizId());
            assertEquals("lead", leaderTask.getProcessors().get(0).getProcessorId());
            TodoTask replyTask = dao.fetch(TodoTask.class, "t" + id);
            assertEquals("COMPLETE", replyTask.getStatus());
            assertEquals("admin", replyTask.getProcessorId());
        }
    }

    // 草稿不算答复；需协办答复时等协办提交后，非落实的提案进入满意度调查，且不推领导待办
    @Test
    void draftDoesNotCountAndOpinionGoesToFeedbackWhenAllSent() {
        proposal("p1", "opinion", 500);
        reply("h1", "p1", "u1", 1, 1, false);
        reply("c1", "p1", "u2", 2, 1, false);
        user("lead", "y", "领导");
        role("lead", T04, "u1");
        service().audit(form("p1", "u1", 1, "主办答复"), "签名", false);
        assertEquals(500, state("p1"));
        service().audit(form("p1", "u2", 1, "草稿"), "签名", true);
        assertFalse(fetch("c1").getIsReply());
        assertEquals("草稿", fetch("c1").getReplyContent());
        assertEquals(500, state("p1"));
        service().audit(form("p1", "u2", 1, "协办答复"), "签名", false);
        assertTrue(fetch("c1").getIsReply());
        assertEquals(900, state("p1"));
        assertEquals(0, dao.count(TodoTask.class));
    }

    // 草稿不完成本单位的答复待办，也不给领导推待办
    @Test
    void draftKeepsReplyTaskOpen() {
        user("u0", "x", "提案人");
        user("lead", "y", "领导");
        role("lead", T04, "u1");
        proposal("p1", "determine", 500);
        reply("h1", "p1", "u1", 1, 1, false);
        dao.insert("todo_task", Chain.make("taskId", "t1").add("status", "ACTIVE"));
        set("h1", Chain.make("replyTaskId", "t1"));
        service().audit(form("p1", "u1", 1, "草稿"), "签名", true);
        assertEquals("ACTIVE", dao.fetch(TodoTask.class, "t1").getStatus());
        assertEquals(1, dao.count(TodoTask.class));
    }

    // 没有选办理结果的提案：答复齐后进入满意度调查
    @Test
    void auditWithoutResultGoesToFeedback() {
        // A null resultCode follows the same path as a non-"determine" result, so p1 moves to 900
        // once its only reply is submitted.
        proposal("p1", null, 500);
        reply("h1", "p1", "u1", 1, 1, false);
        service().audit(form("p1", "u1", 1, "答复"), "签名", false);
        assertEquals(900, state("p1"));
    }

    @Test
    void findSameUnitUserMatchesColleaguesOnly() {
        // a, b and c share unit x, while d is in y. Searching "张" as a returns only b: c fails the
        // name match, d fails the unit, and a, the signed-in user, is left out.
        user("a", "x", "张一");
        user("b", "x", "张二");
        user("c", "x", "李三");
        user("d", "y", "张四");
        signIn("a");
        List<NutMap> users = service().findSameUnitUser("张");
        assertEquals(List.of("b"), users.stream().map(v -> v.getString("id")).collect(Collectors.toList()));
    }

    static ProposalReplyForward forward(String replyId, String userId) {
        // Every forward built here belongs to proposal p1, so forwards differ only by reply and
        // proxy user.
        ProposalReplyForward forward = new ProposalReplyForward();
        forward.setProposalId("p1");
        forward.setReplyId(replyId);
        forward.setProxyReplyUserId(userId);
        return forward;
    }

    // 转发：替换同一答复原有的转发，按全部转发重建代答复人角色；getReplyIdList 读出转给某人的答复
    @Test
    void forwardReplyReplacesForwardsAndRebuildsProxyRoles() {
        // The first call forwards r1 to a and r2 to c. The second forwards r1 to b, replacing a's
        // forward but keeping c's on r2. Proxy roles then belong to exactly b and c, and a has no
        // forwarded reply ids left.
        service().forwardReply(List.of(forward("r1", "a"), forward("r2", "c")));
        service().forwardReply(List.of(forward("r1", "b")));
        List<Sys_user_role> roles = dao.query(Sys_user_role.class, Cnd.where("roleId", "=", PROXY));
        assertEquals(Set.of("b", "c"), roles.stream().map(Sys_user_role::getUserId).collect(Collectors.toSet()));
        assertEquals(List.of("r1"), service().getReplyIdList("b"));
        assertTrue(service().getReplyIdList("a").isEmpty());
    }
}
