/*
 * 立案确认（ProposalCaseConfirmService）的测试：列表的状态窗口，确认时的承办单位、答复记录、
 * 主办单位负责人的待办与并案重组，重新拟办，撤回整组并案。
 */
package io.v.nutz.proposal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.v.nutz.IocTestBase;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.proposal.models.ProposalAudit;
import io.v.nutz.proposal.models.ProposalConjoin;
import io.v.nutz.proposal.models.ProposalInfo;
import io.v.nutz.proposal.models.ProposalReply;
import io.v.nutz.proposal.models.ProposalSearch;
import io.v.nutz.proposal.services.ProposalCaseConfirmService;
import io.v.nutz.todoTask.TodoTask;

import java.time.Year;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.lang.util.NutMap;

class ProposalCaseConfirmServiceTest extends IocTestBase {

    /**
     * Current calendar year as text. Expected codes are this prefix plus a result letter and a
     * three-digit sequence, as in Y + "A001".
     */
    static final String Y = String.valueOf(Year.now().getValue());

    static ProposalCaseConfirmService service() {
        return bean(ProposalCaseConfirmService.class);
    }

    // 会议 m1 下由 u1 提出的一条提案
    static void proposal(String id, int state, String resultCode, String code) {
        // Every proposal belongs to meeting m1 and author u1. Tests that confirm a proposal first
        // insert sys_user u1 so the author can be resolved.
        dao.insert("proposal_info", Chain.make("id", id).add("stateCode", state).add("teacherMeetingId", "m1")
                .add("createUser", "u1").add("proposalName", "N" + id).add("resultCode", resultCode).add("proposalCode", code));
    }

    /**
     * One conjoin row stores the id list of one merged group.
     */
    static void conjoin(String... ids) {
        ProposalConjoin c = new ProposalConjoin();
        c.setProposalIds(List.of(ids));
        dao.insert(c);
    }

    static String confirm(List<String> ids, String resultCode) {
        ProposalAudit audit = new ProposalAudit();
        // Fixed arguments are level lv1, host unit h, co-undertaking unit s1 and type t1. The
        // service fills the passed audit, so its id is read back after the call.
        service().audit(ids, resultCode, "lv1", "h", List.of("s1"), "t1", audit);
        return audit.getId();
    }

    static ProposalInfo info(String id) {
        return dao.fetch(ProposalInfo.class, id);
    }

    static List<List<String>> conjoins() {
        // Returns each group as its id list. An empty result means no group is left.
        return dao.query(ProposalConjoin.class, null).stream().map(ProposalConjoin::getProposalIds).collect(Collectors.toList());
    }

    static int count(String table, String proposalId) {
        return dao.count(table, Cnd.where("proposalId", "=", proposalId));
    }

    /**
     * "false" lists proposals waiting for confirmation, "true" those already confirmed, and an
     * empty string both.
     */
    static Set<String> ids(String isAudit) {
        ProposalSearch search = new ProposalSearch();
        search.setIsAudit(isAudit);
        return service().pageData(new PageForm(), search).getList(NutMap.class).stream()
                .map(p -> p.getString("id")).collect(Collectors.toSet());
    }

    // 还没有立案结果的提案确认后得到编号；批中有找不到的提案时整批不变
    @Test
    void auditWithoutStoredResultAndRollsBackOnUnknownId() {
        dao.insert("sys_user", Chain.make("id", "u1").add("loginname", "author"));
        proposal("p1", 350, null, null);
        proposal("p2", 350, "opinion", Y + "B001");
        // p2 holds B001, not an A code, so p1 gets the first A number: A001.
        confirm(List.of("p1"), "determine");
        assertEquals(Y + "A001", info("p1").getProposalCode());
        // "nope" has no row, so the batch containing p2 must fail.
        assertThrows(RuntimeException.class, () -> confirm(List.of("p2", "nope"), "determine"));
        assertEquals(350, info("p2").getStateCode());
        assertEquals(0, count("proposal_reply", "p2"));
        // Only the audit from the p1 call remains. The failed batch left no audit, no reply and no
        // state change on p2.
        assertEquals(1, dao.count(ProposalAudit.class));
    }

    @Test
    void pageDataWindowsByIsAudit() {
        // Per the assertions, state 300 is before the confirmation window, 350 waits in it and 400
        // is past it.
        proposal("case", 300, "determine", null);
        proposal("wait", 350, "determine", null);
        proposal("done", 400, "determine", null);
        assertEquals(Set.of("wait"), ids("false"));
        assertEquals(Set.of("done"), ids("true"));
        assertEquals(Set.of("wait", "done"), ids(""));
    }

    // 确认一批：换新承办与分管领导阅示记录，主办答复各推一条待办给主办单位负责人，结果改变才换编号，旧并案组换成这一批
    @Test
    void auditAssignsUnitsPushesTasksAndRegroups() {
        dao.insert("sys_user", Chain.make("id", "u1").add("loginname", "author"));
        dao.insert("sys_user", Chain.make("id", "u2").add("loginname", "boss"));
        dao.insert("sys_user_role", Chain.make("userId", "u2").add("roleId", "2b17b5d68c754914b4637dddb66ea4ed").add("cbdwid", "h"));
        proposal("p1", 350, "determine", Y + "A001");
        proposal("p2", 350, "opinion", Y + "B001");
        proposal("p3", 350, "determine", Y + "A003");
        // p1 and p3 start in one group. After confirming p1 with p2, the only group left is [p1,
        // p2], so p3 is no longer grouped.
        conjoin("p1", "p3");
        // These stale rows for unit x must be replaced: p1 ends with two replies (h and s1) and
        // two leader-audit rows.
        dao.insert("proposal_reply", Chain.make("id", "old").add("proposalId", "p1").add("replyUnitId", "x"));
        dao.insert("proposal_branch_leader_audit", Chain.make("id", "old").add("proposalId", "p1").add("underTakeId", "x"));
        // p1 stays determine and keeps A001. p2 changes from opinion to determine and gets the
        // number after the highest existing A code, A003, which is A004. A count of A codes (2)
        // would have given A003.
        String auditId = confirm(List.of("p1", "p2"), "determine");
        assertEquals(Y + "A001", info("p1").getProposalCode());
        assertEquals(Y + "A004", info("p2").getProposalCode());
        for (String id : List.of("p1", "p2")) {
            ProposalInfo p = info(id);
            assertEquals(400, p.getStateCode());
            assertEquals(auditId, p.getCaseUnitAuditId());
            assertEquals("determine", p.getResultCode());
            assertEquals("lv1", p.getDetermineTypeCode());
            assertEquals("t1", p.getTypeId());
            // Two leader-audit rows per proposal, one for host h and one for s1. The old x row is
            // gone.
            assertEquals(2, count("proposal_branch_leader_audit", id));
            assertEquals(1, dao.count(ProposalReply.class, Cnd.where("proposalId", "=", id).and("replyUnitId", "=", "s1").and("undertakeType", "=", 2)));
            ProposalReply host = dao.fetch(ProposalReply.class, Cnd.where("proposalId", "=", id).and("undertakeType", "=", 1));
            assertEquals("h", host.getReplyUnitId());
            TodoTask task = dao.fetch(TodoTask.class, host.getReplyTaskId());
            assertEquals(id, task.getBizId());
            // The initiator is the author's loginname from sys_user u1, not the user id. The
            // processor is boss, found through the role row.
            assertEquals("author", task.getInitiatorId());
            assertEquals("ACTIVE", task.getStatus());
            assertEquals("boss", task.getProcessors().get(0).getProcessorId());
        }
        assertEquals(2, count("proposal_reply", "p1"));
        assertEquals(2, dao.count(TodoTask.class));
        assertEquals(List.of(List.of("p1", "p2")), conjoins());
    }

    // notGive 的一批：旧并案组解散，不再成组
    @Test
    void notGiveBatchDissolvesTheGroup() {
        dao.insert("sys_user", Chain.make("id", "u1").add("loginname", "author"));
        proposal("p1", 350, "notGive", Y + "C001");
        proposal("p2", 350, "notGive", Y + "C002");
        conjoin("p1", "p2");
        // Both proposals keep notGive. Confirming them removes their old group and creates no new
        // one.
        confirm(List.of("p1", "p2"), "notGive");
        assertEquals(List.of(), conjoins());
    }

    @Test
    void editClearsTheUnitsAndTheGroup() {
        dao.insert("sys_user", Chain.make("id", "u1").add("loginname", "author"));
        proposal("p1", 350, "determine", Y + "A001");
        proposal("p2", 350, "determine", Y + "A002");
        confirm(List.of("p1", "p2"), "determine");
        // Gives p1 executor work so edit also has to clear executorOpinion.
        dao.update("proposal_info", Chain.make("executorOpinion", "a"), Cnd.where("id", "=", "p1"));
        // edit must remove the leader-audit and reply rows of both proposals and dissolve the
        // group that confirm created.
        service().edit(List.of("p1", "p2"));
        for (String id : List.of("p1", "p2")) {
            assertEquals(0, count("proposal_branch_leader_audit", id) + count("proposal_reply", id));
        }
        assertNull(info("p1").getExecutorOpinion());
        assertEquals(List.of(), conjoins());
    }

    // 撤回一件：同组提案一起回到 CASEUNIT
    @Test
    void revokeTakesTheWholeGroupBack() {
        dao.insert("sys_user", Chain.make("id", "u1").add("loginname", "author"));
        proposal("p1", 350, "determine", Y + "A001");
        proposal("p2", 350, "determine", Y + "A002");
        confirm(List.of("p1", "p2"), "determine");
        // Only p1 is revoked, yet p2, its group partner from the confirm call, must also return to
        // 350 with no caseUnitAuditId.
        service().revoke("p1");
        for (String id : List.of("p1", "p2")) {
            assertEquals(350, info(id).getStateCode());
            assertNull(info(id).getCaseUnitAuditId());
        }
        assertEquals(List.of(), conjoins());
    }
}
