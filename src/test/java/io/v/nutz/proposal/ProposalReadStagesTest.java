/*
 * 阅示各节点的测试：执行主席阅示与主要领导阅示（意见写到整组并案，节点开启时才进下一状态，撤回），
 * 分管领导阅示列表（本人所管单位、节点开与关的状态窗口、协办单位需答复时的 children）。
 */
package io.v.nutz.proposal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import io.v.nutz.IocTestBase;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.proposal.models.ProposalAudit;
import io.v.nutz.proposal.models.ProposalConjoin;
import io.v.nutz.proposal.models.ProposalInfo;
import io.v.nutz.proposal.models.ProposalSearch;
import io.v.nutz.proposal.services.ProposalBranchLeaderReadService;
import io.v.nutz.proposal.services.ProposalExecutorReadService;
import io.v.nutz.proposal.services.ProposalPrincipalReadService;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.lang.util.NutMap;

/**
 * Every test seeds rows straight into the tables through the shared dao, then calls a read-stage
 * service bean and checks the rows it wrote back, so the assertions see only what the test
 * inserted plus the proposal_state and reply config rows the tests change in place.
 */
class ProposalReadStagesTest extends IocTestBase {

    /**
     * Only the id and state code are set, and every other proposal column is left unset. That is
     * why the opinion assertions can expect null on proposals that no audit touched.
     */
    static void proposal(String id, int state) {
        dao.insert("proposal_info", Chain.make("id", id).add("stateCode", state));
    }

    static ProposalInfo info(String id) {
        return dao.fetch(ProposalInfo.class, id);
    }

    // p1、p2 并案，p3 单独
    static void group(int state) {
        proposal("p1", state);
        proposal("p2", state);
        proposal("p3", state);
        ProposalConjoin c = new ProposalConjoin();
        c.setProposalIds(List.of("p1", "p2"));
        dao.insert(c);
    }

    static void disable(int state) {
        // A node is switched off by setting isEnable to 0 on the proposal_state row with that
        // state code. The off-node tests then expect audit and revoke to leave the state code
        // where it was.
        dao.update("proposal_state", Chain.make("isEnable", 0), Cnd.where("stateCode", "=", state));
    }

    @Test
    void executorReadMovesTheGroupAndRevokes() {
        // Only p1 is audited, yet p2 must also get the same opinion id and state 420 because the
        // two are conjoined. Revoking through p2 then has to clear both and put both back to 400,
        // so revoke follows the group from either member.
        group(400);
        ProposalAudit audit = new ProposalAudit();
        bean(ProposalExecutorReadService.class).audit(audit, List.of("p1"));
        for (String id : List.of("p1", "p2")) {
            assertEquals(audit.getId(), info(id).getExecutorOpinion());
            assertEquals(420, info(id).getStateCode());
        }
        assertNull(info("p3").getExecutorOpinion());
        bean(ProposalExecutorReadService.class).revoke("p2");
        for (String id : List.of("p1", "p2")) {
            assertNull(info(id).getExecutorOpinion());
            assertEquals(400, info(id).getStateCode());
        }
    }

    @Test
    void executorReadOffNodeKeepsState() {
        // The group starts at 350 and node 400 is disabled. After the audit p2 is still at 350,
        // and after revoking through p2, p1 has no executor opinion and is still at 350 rather
        // than 400.
        group(350);
        disable(400);
        bean(ProposalExecutorReadService.class).audit(new ProposalAudit(), List.of("p1"));
        assertEquals(350, info("p2").getStateCode());
        bean(ProposalExecutorReadService.class).revoke("p2");
        assertNull(info("p1").getExecutorOpinion());
        assertEquals(350, info("p1").getStateCode());
    }

    @Test
    void principalReadMovesTheGroupAndRevokes() {
        group(450);
        // The stale "old" entry on p1 makes the later equality check prove that the audit leaves
        // exactly one entry, the new audit id, rather than appending to what was there.
        dao.update("proposal_info", Chain.make("secretaryOpinions", "[\"old\"]"), Cnd.where("id", "=", "p1"));
        ProposalAudit audit = new ProposalAudit();
        bean(ProposalPrincipalReadService.class).audit(audit, List.of("p1", "p2"));
        for (String id : List.of("p1", "p2")) {
            assertEquals(List.of(audit.getId()), info(id).getSecretaryOpinions());
            assertEquals(500, info(id).getStateCode());
        }
        assertNull(info("p3").getSecretaryOpinions());
        // Only p2 gets an executor opinion before the principal revoke goes through p1. The loop
        // then shows that the revoke clears both opinion kinds on both group members and returns
        // them to 450.
        dao.update("proposal_info", Chain.make("executorOpinion", "e"), Cnd.where("id", "=", "p2"));
        bean(ProposalPrincipalReadService.class).revoke("p1");
        for (String id : List.of("p1", "p2")) {
            assertNull(info(id).getSecretaryOpinions());
            assertNull(info(id).getExecutorOpinion());
            assertEquals(450, info(id).getStateCode());
        }
    }

    @Test
    void principalReadOffNodeKeepsState() {
        // p3 has no partner, so only it is affected. With node 450 disabled the opinion list still
        // gets its one entry while the state stays at 420, and revoke empties the list without
        // moving the state.
        group(420);
        disable(450);
        bean(ProposalPrincipalReadService.class).audit(new ProposalAudit(), List.of("p3"));
        assertEquals(1, info("p3").getSecretaryOpinions().size());
        assertEquals(420, info("p3").getStateCode());
        bean(ProposalPrincipalReadService.class).revoke("p3");
        assertNull(info("p3").getSecretaryOpinions());
        assertEquals(420, info("p3").getStateCode());
    }

    // ---------------------------------------------------------------- 分管领导阅示列表

    // 提案在某单位的阅示行与答复行（主办 undertakeType 1，协办 2）
    static void unit(String proposalId, String unit, boolean master, boolean audited) {
        // Both rows get the same id, proposalId followed by unit, so pA with h gives pAh. One call
        // therefore keeps a unit's audit row and reply row paired.
        dao.insert("proposal_branch_leader_audit", Chain.make("id", proposalId + unit).add("proposalId", proposalId)
                .add("underTakeId", unit).add("isMaster", master).add("isAudit", audited));
        dao.insert("proposal_reply", Chain.make("id", proposalId + unit).add("proposalId", proposalId)
                .add("replyUnitId", unit).add("undertakeType", master ? 1 : 2));
    }

    // 分管领导 lead 管单位 h、s1；pA 在阅示中、pB 已阅并到答复，pF 中 s1 只是协办，pC 属别的单位，pD 尚未到阅示
    static void leaderData() {
        // The leader signs in as "lead". The units they manage are expressed as one role row per
        // unit, carried in cbdwid.
        dao.insert("sys_user", Chain.make("id", "u9").add("loginname", "lead"));
        for (String unit : List.of("h", "s1")) {
            dao.insert("sys_user_role", Chain.make("userId", "u9").add("roleId", "153cba3fb88b4c88b7c1002f0eb63749").add("cbdwid", unit));
        }
        // pA and pF sit at 420 with unaudited rows, pB is at 500 with its host row audited, pC
        // belongs only to unit x, and pD at 400 has not yet reached this node.
        proposal("pA", 420);
        unit("pA", "h", true, false);
        unit("pA", "s1", false, false);
        proposal("pB", 500);
        unit("pB", "h", true, true);
        unit("pB", "s1", false, false);
        proposal("pF", 420);
        unit("pF", "x", true, false);
        unit("pF", "s1", false, false);
        proposal("pC", 420);
        unit("pC", "x", true, false);
        proposal("pD", 400);
        unit("pD", "h", true, false);
    }

    static List<NutMap> rows(String isAudit) {
        ProposalSearch search = new ProposalSearch();
        search.setIsAudit(isAudit);
        // Runs the branch-leader page query with an empty condition and a default page form. Only
        // the isAudit text changes: "" applies no filter, and "true" or "false" pick audited or
        // unaudited rows.
        return bean(ProposalBranchLeaderReadService.class).pageData(new PageForm(), Cnd.NEW(), search).getList(NutMap.class);
    }

    static Set<String> ids(String isAudit) {
        return rows(isAudit).stream().map(v -> v.getString("id")).collect(Collectors.toSet());
    }

    @Test
    void branchLeaderSeesOwnUnitsByNodeWindow() {
        leaderData();
        signIn("lead");
        assertEquals(Set.of("pA", "pB", "pF"), ids(""));
        assertEquals(Set.of("pA", "pF"), ids("false"));
        assertEquals(Set.of("pB"), ids("true"));
        signIn("admin");
        assertEquals(Set.of("pA", "pB", "pF", "pC"), ids(""));
        disable(420);
        signIn("lead");
        assertEquals(Set.of("pB"), ids(""));
        assertEquals(Set.of("pB"), ids("true"));
    }

    // 协办单位需答复时每行带上同一提案其他单位的行；不需要时只列主办行且不带 children
    @Test
    void childrenOnlyWhenCoUnitsReply() {
        leaderData();
        signIn("lead");
        // Among unaudited rows, pA must carry exactly one child whose unit differs from the row's
        // own. Every other row, pF included, must carry an empty children list.
        for (NutMap row : rows("false")) {
            List<?> children = row.getList("children", NutMap.class);
            if (row.getString("id").equals("pA")) {
                assertEquals(1, children.size());
                assertNotEquals(row.getString("underTakeId"), ((NutMap) children.get(0)).getString("underTakeId"));
            } else {
                assertEquals(0, children.size());
            }
        }
        // Setting isNeedReply to 0 on this config row turns off co-unit replies. The unaudited
        // list then holds only pA, on its host unit h, and the row has no children key at all, so
        // pF, reachable only through co-unit s1, drops out.
        dao.update("proposal_reply_config", Chain.make("isNeedReply", 0), Cnd.where("id", "=", "ddd770d866d8d6067ef9be5f8fa6f896"));
        List<NutMap> rows = rows("false");
        assertEquals(List.of("pA"), rows.stream().map(v -> v.getString("id")).collect(Collectors.toList()));
        assertEquals("h", rows.get(0).getString("underTakeId"));
        assertFalse(rows.get(0).containsKey("children"));
    }
}
