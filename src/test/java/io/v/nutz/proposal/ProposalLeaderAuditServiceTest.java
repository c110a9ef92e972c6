/*
 * 分管校领导审核（ProposalLeaderAuditService）的测试：审核列表、单位管理员列表、协办记录与审核。
 * 造数的小方法与 ProposalReplyServiceTest 共用。
 */
package io.v.nutz.proposal;

import static io.v.nutz.proposal.ProposalReplyServiceTest.T04;
import static io.v.nutz.proposal.ProposalReplyServiceTest.fetch;
import static io.v.nutz.proposal.ProposalReplyServiceTest.proposal;
import static io.v.nutz.proposal.ProposalReplyServiceTest.reply;
import static io.v.nutz.proposal.ProposalReplyServiceTest.replyIds;
import static io.v.nutz.proposal.ProposalReplyServiceTest.role;
import static io.v.nutz.proposal.ProposalReplyServiceTest.search;
import static io.v.nutz.proposal.ProposalReplyServiceTest.state;
import static io.v.nutz.proposal.ProposalReplyServiceTest.user;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.wizzer.framework.page.Pagination;

import io.v.nutz.IocTestBase;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.proposal.models.ProposalReply;
import io.v.nutz.proposal.services.ProposalLeaderAuditService;
import io.v.nutz.todoTask.TodoTask;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.lang.util.NutMap;

/**
 * The data helpers come from ProposalReplyServiceTest. In reply calls, 1 marks a host reply and 2
 * a co-unit reply, as the filters checked below show.
 */
class ProposalLeaderAuditServiceTest extends IocTestBase {

    // 分管校领导 lead 分管 u1、u2
    @BeforeEach
    void leader() {
        // Leader lead holds role T04 over units u1 and u2. Unit u3 has no leader until one is
        // added.
        user("lead", "y", "领导");
        role("lead", T04, "u1");
        role("lead", T04, "u2");
    }

    static ProposalLeaderAuditService service() {
        return bean(ProposalLeaderAuditService.class);
    }

    /**
     * Marks a reply as already audited by lead, bypassing the service.
     */
    static void audited(String replyId) {
        dao.update(ProposalReply.class, Chain.make("isLeaderAudit", true).add("leaderId", "lead"), Cnd.where("id", "=", replyId));
    }

    // 只列落实提案的主办答复（校领导审核及之后）；按已审/未审筛选；分管校领导只看所分管的单位
    @Test
    void pageDataListsDetermineHostRepliesByAuditStateAndLeaderUnits() {
        proposal("p1", "determine", 600);
        proposal("p2", "determine", 600);
        proposal("p3", "opinion", 600);
        // p4 is at state 500, before the leader node, so r4 is never listed.
        proposal("p4", "determine", 500);
        reply("r1", "p1", "u1", 1, 1, true);
        reply("r2", "p2", "u3", 1, 1, true);
        reply("r3", "p3", "u1", 1, 1, true);
        reply("r4", "p4", "u1", 1, 1, false);
        reply("c1", "p1", "u2", 2, 1, true);
        audited("r2");
        // Without a signed-in leader there is no unit restriction. Unaudited gives r1 only,
        // because r2 is audited, r3 is an opinion proposal and c1 is a co-unit reply.
        assertEquals(Set.of("r1"), replyIds(service().pageData(new PageForm(), Cnd.NEW(), search("false")).getList()));
        assertEquals(Set.of("r2"), replyIds(service().pageData(new PageForm(), Cnd.NEW(), search("true")).getList()));
        // Once lead is signed in, only replies from u1 and u2 qualify, so r2 from u3 drops out
        // even without the audit filter.
        signIn("lead");
        List<NutMap> rows = service().pageData(new PageForm(), Cnd.NEW(), search(null)).getList();
        assertEquals(Set.of("r1"), replyIds(rows));
        // The undertaker name is the T04 holder for the reply's unit.
        assertEquals("领导", rows.get(0).getString("underTakeNameUser"));
    }

    // 单位管理员列表只按调用方的条件筛选，并分页
    @Test
    void unitAdminListRunsCallersConditionPaged() {
        proposal("p1", "determine", 600);
        proposal("p2", "opinion", 500);
        reply("r1", "p1", "u1", 1, 1, true);
        reply("r2", "p2", "u1", 1, 1, false);
        reply("r3", "p2", "u3", 2, 1, false);
        PageForm page = new PageForm();
        page.setPageSize(1);
        // Only the caller's unit condition filters here, so r2 is included despite its opinion
        // result and state 500.
        Pagination pagination = service().pageDataByUnitAdmin(page, Cnd.where("pr.replyUnitId", "=", "u1"));
        // The total counts both matching replies while page size 1 returns one row. The row is not
        // fixed, so the assertion accepts either.
        assertEquals(2, pagination.getTotalCount());
        List<NutMap> rows = pagination.getList();
        assertEquals(1, rows.size());
        assertEquals("领导", rows.get(0).getString("underTakeNameUser"));
        assertTrue(Set.of("r1", "r2").contains(rows.get(0).getString("replyId")));
    }

    @Test
    void helpUnitRecordsAreTheCoUnitRowsWithTheirLeaders() {
        proposal("p1", "determine", 600);
        proposal("p2", "determine", 600);
        reply("r1", "p1", "u1", 1, 1, true);
        reply("c1", "p1", "u2", 2, 1, true);
        reply("c2", "p1", "u3", 2, 1, true);
        reply("c3", "p2", "u2", 2, 1, true);
        // Only co-unit replies of p1 are returned. The host reply r1 and p2's c3 are left out.
        List<NutMap> rows = service().getHelpUnitRecords("p1");
        assertEquals(Set.of("c1", "c2"), replyIds(rows));
        Map<String, Object> leaders = new NutMap();
        rows.forEach(v -> leaders.put(v.getString("replyId"), v.get("underTakeNameUser")));
        assertEquals("领导", leaders.get("c1"));
        // u3 has no T04 holder, so its row has no leader name.
        assertNull(leaders.get("c2"));
    }

    // 审核：在并案组内该领导所分管单位、同一审批轮次的答复上记下审批，领导待办完成；组内答复都审核后提案才进入下一节点
    @Test
    void auditStampsLeaderUnitsRepliesOfGroupAndMovesItOn() {
        proposal("p1", "determine", 600);
        proposal("p2", "determine", 600);
        // The conjoin row groups p1 and p2 through a JSON array of ids.
        dao.insert("proposal_conjoin", Chain.make("id", "j1").add("proposalIds", "[\"p1\",\"p2\"]"));
        reply("r1", "p1", "u1", 1, 1, true);
        reply("c1", "p1", "u2", 2, 1, true);
        reply("c3", "p1", "u3", 2, 1, true);
        reply("r2", "p2", "u1", 1, 1, true);
        for (String p : new String[]{"p1", "p2"}) {
            dao.insert("todo_task", Chain.make("taskId", "lt" + p).add("status", "ACTIVE").add("bizId", p));
            // Each proposal's replies carry its active leader task id, so the audit can complete
            // those tasks.
            dao.update(ProposalReply.class, Chain.make("leaderAuditReplyTaskId", "lt" + p), Cnd.where("proposalId", "=", p));
        }
        signIn("lead");
        ProposalReply form = new ProposalReply();
        form.setProposalId("p1");
        form.setReplyUnitId("u1");
        form.setLeaderCheckNumber(1);
        form.setLeaderSignId("s1");
        form.setLeaderCheckOpinion("同意");
        // lead audits round 1 of p1 for unit u1.
        service().audit(form);
        // The audit reaches the u1 and u2 replies of p1 and also r2 of the conjoined p2.
        for (String id : new String[]{"r1", "c1", "r2"}) {
            ProposalReply row = fetch(id);
            assertTrue(row.getIsLeaderAudit());
            assertEquals("lead", row.getLeaderId());
            assertEquals("同意", row.getLeaderCheckOpinion());
            assertEquals("s1", row.getLeaderSignId());
        }
        // c3 belongs to u3, which lead does not supervise, so it stays untouched.
        assertFalse(fetch("c3").getIsLeaderAudit());
        assertNull(fetch("c3").getLeaderId());
        // u3 的答复还未审核：同组提案都不流转，u3 的分管校领导审核后才一起流转
        assertEquals(600, state("p1"));
        // The state stays at 600 for the whole group while any reply in it is still unaudited.
        assertEquals(600, state("p2"));
        for (String p : new String[]{"p1", "p2"}) {
            TodoTask task = dao.fetch(TodoTask.class, "lt" + p);
            assertEquals("COMPLETE", task.getStatus());
            // Both tasks of the group are completed, with lead as processor.
            assertEquals("lead", task.getProcessorId());
        }
        user("lead3", "z", "领导三");
        role("lead3", T04, "u3");
        signIn("lead3");
        form.setReplyUnitId("u3");
        // The same form is reused for u3. Once c3 is audited, every reply in the group is done and
        // both proposals move from 600 to 700.
        service().audit(form);
        assertEquals(700, state("p1"));
        assertEquals(700, state("p2"));
    }

    // 校领导审核节点未启用：审核只记下审批，不改提案状态
    @Test
    void auditOffNodeKeepsState() {
        // With node 600 disabled, the audit cannot advance the state.
        dao.update("proposal_state", Chain.make("isEnable", false), Cnd.where("stateCode", "=", 600));
        proposal("p1", "determine", 800);
        reply("r1", "p1", "u1", 1, 1, true);
        dao.update(ProposalReply.class, Chain.make("leaderAuditReplyTaskId", "t"), Cnd.where("id", "=", "r1"));
        signIn("lead");
        ProposalReply form = new ProposalReply();
        form.setProposalId("p1");
        form.setReplyUnitId("u1");
        form.setLeaderCheckNumber(1);
        // No signature or opinion is set, and the reply is still marked as audited.
        service().audit(form);
        assertTrue(fetch("r1").getIsLeaderAudit());
        assertEquals(800, state("p1"));
    }
}
