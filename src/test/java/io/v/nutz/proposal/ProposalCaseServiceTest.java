/*
 * 立案初核（ProposalCaseService）的测试：列表的状态窗口与 canEdit、立案的各条编号分支与生成的记录、
 * 重新拟办、撤回整组并案、回退信息。
 */
package io.v.nutz.proposal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.v.nutz.IocTestBase;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.proposal.models.ProposalAudit;
import io.v.nutz.proposal.models.ProposalConjoin;
import io.v.nutz.proposal.models.ProposalInfo;
import io.v.nutz.proposal.models.ProposalSearch;
import io.v.nutz.proposal.services.ProposalCaseService;

import java.time.Year;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.json.Json;
import org.nutz.lang.util.NutMap;

class ProposalCaseServiceTest extends IocTestBase {

    /**
     * Same year prefix as in the confirm tests; fresh codes are this prefix plus a result letter
     * and a three-digit number.
     */
    static final String Y = String.valueOf(Year.now().getValue());

    static ProposalCaseService service() {
        return bean(ProposalCaseService.class);
    }

    // 会议 m1 下的一条提案
    static void proposal(String id, int state, String resultCode, String code, String oldCode) {
        // Sets teacherMeetingId m1 but no author. A row without the meeting makes filing fail, as
        // auditWithoutMeetingFailsAndKeepsNoAudit shows.
        dao.insert("proposal_info", Chain.make("id", id).add("stateCode", state).add("teacherMeetingId", "m1")
                .add("resultCode", resultCode).add("proposalCode", code).add("oldProposalCode", oldCode));
    }

    static ProposalInfo info(String id) {
        return dao.fetch(ProposalInfo.class, id);
    }

    static String file(List<String> ids, String resultCode, String level, List<String> helpUnits) {
        ProposalAudit audit = new ProposalAudit();
        // Host unit h and type t1 are fixed, and the last argument is always "case". The service
        // fills the passed audit, whose id is returned.
        service().audit(ids, resultCode, level, "h", helpUnits, "t1", audit, "case");
        return audit.getId();
    }

    // 按 isAudit 取列表，返回 提案 id -> canEdit
    static Map<String, Boolean> canEdit(String isAudit) {
        ProposalSearch search = new ProposalSearch();
        search.setIsAudit(isAudit);
        Map<String, Boolean> map = new HashMap<>();
        for (NutMap p : service().pageData(new PageForm(), search).getList(NutMap.class)) {
            map.put(p.getString("id"), p.getBoolean("canEdit"));
        }
        return map;
    }

    static int count(String table, String proposalId) {
        return dao.count(table, Cnd.where("proposalId", "=", proposalId));
    }

    @Test
    void pageDataWindowsByIsAudit() {
        // Per the assertions, 200 is before the case window, 300 waits in it and 350 is past it.
        // An empty isAudit therefore lists 3 rows, and pre is never shown.
        proposal("pre", 200, null, null, null);
        proposal("wait", 300, null, null, null);
        proposal("given", 350, "notGive", null, null);
        proposal("done", 350, "determine", null, null);
        assertEquals(Map.of("wait", false), canEdit("false"));
        // Both filed proposals are at 350. The notGive one is editable and the determine one is
        // not.
        assertEquals(Map.of("given", true, "done", false), canEdit("true"));
        assertEquals(3, canEdit("").size());
    }

    // canEdit 跟随立案后的下一节点：该节点的工作未开始才可编辑
    @Test
    void canEditFollowsTheNodeAfterCase() {
        // For each candidate next node of state 300, one proposal with no work (free) and one with
        // work (busy) sit at that node.
        int[] nodes = {400, 420, 450};
        for (int node : nodes) {
            dao.update("proposal_state", Chain.make("nextStateCode", node), Cnd.where("stateCode", "=", 300));
            proposal("free" + node, node, null, null, null);
            proposal("busy" + node, node, null, null, null);
        }
        // Each busy proposal has work of the kind checked at its own node: an executor opinion at
        // 400, secretary opinions at 450, and an audited branch-leader row at 420.
        dao.update("proposal_info", Chain.make("executorOpinion", "a"), Cnd.where("id", "=", "busy400"));
        dao.update("proposal_info", Chain.make("secretaryOpinions", "[\"a\"]"), Cnd.where("id", "=", "busy450"));
        dao.insert("proposal_branch_leader_audit", Chain.make("id", "b").add("proposalId", "busy420").add("isAudit", 1));
        for (int node : nodes) {
            // Points state 300's nextStateCode at each node in turn. The free proposal at that
            // node must be editable and the busy one must not.
            dao.update("proposal_state", Chain.make("nextStateCode", node), Cnd.where("stateCode", "=", 300));
            Map<String, Boolean> map = canEdit("true");
            assertTrue(map.get("free" + node), "node " + node);
            assertEquals(false, map.get("busy" + node), "node " + node);
        }
    }

    // 初次立案（旧编号为空）：按会议与结果编号，生成主办/协办的阅示与答复记录，两件以上并案
    @Test
    void firstFilingOfABatch() {
        proposal("p1", 300, null, null, null);
        proposal("p2", 300, null, null, null);
        // With no earlier codes, p1 and p2 get A001 and A002 in batch order. Host h and
        // co-undertaking unit s1 are saved as JSON in the audit's other.
        String auditId = file(List.of("p1", "p2"), "determine", "lv1", List.of("s1"));
        NutMap other = Json.fromJson(NutMap.class, dao.fetch(ProposalAudit.class, auditId).getOther());
        assertEquals("h", other.get("hostUnit"));
        assertEquals(List.of("s1"), other.get("helpUnit"));
        ProposalInfo p1 = info("p1");
        assertEquals(Y + "A001", p1.getProposalCode());
        assertEquals(Y + "A002", info("p2").getProposalCode());
        assertNull(p1.getOldProposalCode());
        assertEquals(350, p1.getStateCode());
        assertEquals(auditId, p1.getCaseAuditId());
        assertEquals("lv1", p1.getDetermineTypeCode());
        assertEquals("t1", p1.getTypeId());
        // The host leader-audit row is master and not yet audited, and the co-undertaking row is
        // non-master. Replies follow the same split: type 1 not yet replied for h, type 2 for s1.
        assertEquals(1, dao.count("proposal_branch_leader_audit", Cnd.where("proposalId", "=", "p1").and("underTakeId", "=", "h").and("isMaster", "=", 1).and("isAudit", "=", 0)));
        assertEquals(1, dao.count("proposal_branch_leader_audit", Cnd.where("proposalId", "=", "p2").and("underTakeId", "=", "s1").and("isMaster", "=", 0)));
        assertEquals(1, dao.count("proposal_reply", Cnd.where("proposalId", "=", "p1").and("replyUnitId", "=", "h").and("undertakeType", "=", 1).and("isReply", "=", 0)));
        assertEquals(1, dao.count("proposal_reply", Cnd.where("proposalId", "=", "p2").and("replyUnitId", "=", "s1").and("undertakeType", "=", 2)));
        // Filing two or more proposals together creates one group holding their ids in batch
        // order.
        List<ProposalConjoin> conjoins = dao.query(ProposalConjoin.class, null);
        assertEquals(1, conjoins.size());
        assertEquals(List.of("p1", "p2"), conjoins.get(0).getProposalIds());
    }

    // 再次立案：结果不变则新旧编号互换；结果改变则按新结果续号、现编号存为旧编号，非 determine 清空等级
    @Test
    void refilingSwapsOrRenumbers() {
        // same keeps result determine, so its current code 2020B004 and old code 2020A002 are just
        // swapped, whatever the year prefix.
        proposal("same", 300, "determine", "2020B004", "2020A002");
        proposal("other", 300, "determine", Y + "A005", Y + "B001");
        // c is already at 900 with code C004 and only sets the highest C number. other's notGive
        // refiling therefore continues at C005.
        proposal("c", 900, "notGive", Y + "C004", null);
        // other holds level lv0 beforehand. Because the new result is not determine, the level
        // must end up null even though lv1 is passed.
        dao.update("proposal_info", Chain.make("determineTypeCode", "lv0"), Cnd.where("id", "=", "other"));
        file(List.of("same"), "determine", "lv1", List.of());
        file(List.of("other"), "notGive", "lv1", List.of());
        assertEquals("2020A002", info("same").getProposalCode());
        assertEquals("2020B004", info("same").getOldProposalCode());
        assertEquals(Y + "C005", info("other").getProposalCode());
        assertEquals(Y + "A005", info("other").getOldProposalCode());
        assertNull(info("other").getDetermineTypeCode());
        // Each filing here has one proposal, so no group is created.
        assertEquals(0, dao.count(ProposalConjoin.class));
    }

    // 结果不在 determine/opinion/notGive 内：只改提案，不建阅示与答复记录
    @Test
    void otherResultWritesNoUnitRows() {
        proposal("p1", 300, null, null, null);
        // withdraw is outside determine, opinion and notGive. The state still moves to 350, but no
        // leader-audit or reply rows are made.
        file(List.of("p1"), "withdraw", "lv1", List.of("s1"));
        assertEquals(350, info("p1").getStateCode());
        assertNull(info("p1").getDetermineTypeCode());
        assertEquals(0, count("proposal_branch_leader_audit", "p1") + count("proposal_reply", "p1"));
    }

    @Test
    void auditWithoutMeetingFailsAndKeepsNoAudit() {
        // This row has no teacherMeetingId, so filing must throw. Neither an audit row nor the
        // state change may remain.
        dao.insert("proposal_info", Chain.make("id", "p1").add("stateCode", 300));
        assertThrows(RuntimeException.class, () -> file(List.of("p1"), "determine", "lv1", List.of()));
        assertEquals(0, dao.count(ProposalAudit.class));
        assertEquals(300, info("p1").getStateCode());
    }

    @Test
    void editClearsTheWorkAfterFiling() {
        proposal("p1", 300, null, null, null);
        proposal("p2", 300, null, null, null);
        file(List.of("p1", "p2"), "determine", "lv1", List.of("s1"));
        // Adds work from later nodes on both proposals: a first opinion, feedback, executor and
        // secretary opinions, a confirmation audit id and a case-check result.
        dao.insert("proposal_under_take_first_opinion", Chain.make("id", "o").add("proposalId", "p1"));
        dao.insert("proposal_feedback", Chain.make("id", "f").add("proposalId", "p2"));
        dao.update("proposal_info", Chain.make("executorOpinion", "a").add("secretaryOpinions", "[\"a\"]")
                .add("caseUnitAuditId", "a").add("caseCheckResult", "x"), Cnd.where("id", "in", List.of("p1", "p2")));
        // edit clears all of that work and the group, but keeps result determine and state 350.
        service().edit(List.of("p1", "p2"));
        for (String id : List.of("p1", "p2")) {
            assertEquals(0, count("proposal_under_take_first_opinion", id) + count("proposal_branch_leader_audit", id)
                    + count("proposal_reply", id) + count("proposal_feedback", id));
            ProposalInfo p = info(id);
            assertNull(p.getExecutorOpinion());
            assertNull(p.getSecretaryOpinions());
            assertNull(p.getCaseUnitAuditId());
            assertNull(p.getCaseCheckResult());
            assertEquals("determine", p.getResultCode());
            assertEquals(350, p.getStateCode());
        }
        assertEquals(0, dao.count(ProposalConjoin.class));
    }

    // 撤回一件：同组提案一起回到 CASE，编号换回；同样结果再立案时用回原编号
    @Test
    void revokeTakesTheWholeGroupBack() {
        proposal("p1", 300, null, null, null);
        proposal("p2", 300, null, null, null);
        file(List.of("p1", "p2"), "determine", "lv1", List.of("s1"));
        dao.update("proposal_info", Chain.make("executorOpinion", "a"), Cnd.where("id", "=", "p1"));
        String p1Code = info("p1").getProposalCode();
        // Revoking only p2 also returns its group partner p1. p1's executor opinion is cleared as
        // well.
        service().revoke("p2");
        for (String id : List.of("p1", "p2")) {
            ProposalInfo p = info(id);
            assertEquals(300, p.getStateCode());
            assertNull(p.getProposalCode());
            // The current code moves into oldProposalCode and proposalCode becomes null. The exact
            // A number depends on the batch order, so only the prefix is checked.
            assertTrue(p.getOldProposalCode().startsWith(Y + "A00"));
            assertNull(p.getResultCode());
            assertNull(p.getCaseAuditId());
            assertNull(p.getDetermineTypeCode());
            assertNull(p.getExecutorOpinion());
            assertEquals(0, count("proposal_branch_leader_audit", id) + count("proposal_reply", id));
        }
        assertEquals(0, dao.count(ProposalConjoin.class));
        // 以原来的结果再立案：换回原编号
        file(List.of("p1"), "determine", "lv1", List.of());
        assertEquals(p1Code, info("p1").getProposalCode());
    }

    @Test
    void backShowGivesFilingAndUnits() {
        proposal("p1", 300, null, null, null);
        String auditId = file(List.of("p1"), "determine", "lv1", List.of("s1", "s2"));
        // backShow returns the proposal under basic_info, the filing audit as a map, the host unit
        // id, and the co-undertaking unit ids.
        Map<String, Object> map = service().backShow("p1");
        assertEquals("p1", ((ProposalInfo) map.get("basic_info")).getId());
        assertEquals(auditId, ((Map<?, ?>) map.get("caseAuditRecord")).get("id"));
        assertEquals("h", map.get("hostUnitId"));
        // helpUnitIds is compared as a set, so the order in which s1 and s2 come back does not
        // matter.
        assertEquals(Set.of("s1", "s2"), Set.copyOf((List<?>) map.get("helpUnitIds")));
    }
}
