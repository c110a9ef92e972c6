/*
 * ProposalCommonService 的测试：提案详情、并案组、分管领导所管单位和批量删除（连同待办）。
 */
package io.v.nutz.proposal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.v.nutz.IocTestBase;
import io.v.nutz.proposal.models.ProposalAudit;
import io.v.nutz.proposal.models.ProposalUndertake;
import io.v.nutz.proposal.services.ProposalCommonService;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.lang.util.NutMap;

/**
 * Tests ProposalCommonService against the database of IocTestBase: each test inserts rows by table
 * name through the static dao, calls one service method and compares the result. info writes a
 * proposal_info row with stateCode 500 plus extra column/value pairs, and row writes a child row
 * tied to a proposal. ids turns either one map or a list of maps into the ordered list of their id
 * values, so any section of a result can be checked with List.of. findOneData builds the fixture
 * for the detail tests, and batchData builds the fixture for the batch-delete tests.
 */
class ProposalCommonServiceTest extends IocTestBase {

    /**
     * Set again before each test by getService from the IoC container, so every test works with
     * the bean the container hands out.
     */
    private ProposalCommonService service;

    @BeforeEach
    void getService() {
        service = bean(ProposalCommonService.class);
    }

    /**
     * pairs is read as alternating column name and value, so an odd-length array makes pairs[i +
     * 1] throw ArrayIndexOutOfBoundsException; every row starts with stateCode 500.
     */
    private static void info(String id, String name, Object... pairs) {
        Chain chain = Chain.make("id", id).add("proposalName", name).add("stateCode", 500);
        for (int i = 0; i < pairs.length; i += 2) {
            chain.add((String) pairs[i], pairs[i + 1]);
        }
        dao.insert("proposal_info", chain);
    }

    private static void row(String table, String id, String proposalId) {
        dao.insert(table, Chain.make("id", id).add("proposalId", proposalId));
    }

    private static List<Object> ids(Object rows) {
        // A single Map result, such as one audit looked up by a bare id, is wrapped in a
        // one-element list so callers can still compare against List.of; any other value must be a
        // List of maps or the cast fails.
        List<?> list = rows instanceof Map ? List.of(rows) : (List<?>) rows;
        return list.stream().map(v -> ((Map<?, ?>) v).get("id")).collect(Collectors.toList());
    }

    /**
     * p1 points at the three audits in several ways, through JSON id arrays and through bare ids,
     * while p2 has only a creator, so the same fixture serves both the full-detail test and the
     * empty-detail test; conjoin group c1 holds both proposals.
     */
    private static void findOneData() {
        dao.insert("sys_user", Chain.make("id", "u1").add("loginname", "zhang").add("username", "张三"));
        dao.insert("sys_signature", Chain.make("id", "s1").add("data", "sig"));
        dao.insert("proposal_undertake", Chain.make("id", "un1").add("unitName", "教务处"));
        // All three audits belong to p1, so any audit that appears in p2's detail would show a
        // lookup that ignores the proposal.
        for (String a : new String[]{"a1", "a2", "a3"}) {
            row("proposal_audit", a, "p1");
        }
        info("p1", "食堂", "createUser", "u1", "signId", "s1", "implementUnitId", "un1",
                "delegationAuditId", "[\"a1\"]", "preAuditId", "[\"a1\",\"a2\"]",
                "membersOpinions", "[\"a2\",\"a3\"]", "executorOpinion", "a3",
                "secretaryOpinions", "[\"a3\"]", "caseAuditId", "a1", "caseUnitAuditId", "a2",
                "caseCheckAuditId", "[\"a1\",\"a2\"]", "caseFinishOpinionAuditId", "a3");
        info("p2", "图书馆", "createUser", "u1");
        dao.insert("proposal_conjoin", Chain.make("id", "c1").add("proposalIds", "[\"p1\",\"p2\"]"));
        dao.insert("proposal_seconded", Chain.make("id", "sd1").add("proposalId", "p1").add("seconderId", "u1"));
        dao.insert("proposal_reply", Chain.make("id", "r1").add("proposalId", "p1").add("replyUnitId", "un1").add("undertakeType", 1));
        dao.insert("proposal_branch_leader_audit", Chain.make("id", "b1").add("proposalId", "p1").add("auditId", "a2"));
        dao.insert("proposal_under_take_first_opinion", Chain.make("id", "o1").add("proposalId", "p1").add("underTakeId", "un1"));
        dao.insert("proposal_feedback", Chain.make("id", "f1").add("proposalId", "p1").add("unsatisfiedUnit", "[\"un1\"]"));
    }

    // 详情的承办单位：每个单位一行，取它最新一轮的答复
    @Test
    void findOneListsEachUnitsLatestRound() {
        // un1 has rounds 1 and 2 and un2 has round 1, so the expected result is r2 (un1's highest
        // replyNumber) followed by r3, which shows one row per unit and not one row per reply.
        info("p1", "食堂");
        dao.insert("proposal_reply", Chain.make("id", "r1").add("proposalId", "p1").add("replyUnitId", "un1").add("undertakeType", 1).add("replyNumber", 1));
        dao.insert("proposal_reply", Chain.make("id", "r2").add("proposalId", "p1").add("replyUnitId", "un1").add("undertakeType", 1).add("replyNumber", 2));
        dao.insert("proposal_reply", Chain.make("id", "r3").add("proposalId", "p1").add("replyUnitId", "un2").add("undertakeType", 2).add("replyNumber", 1));
        assertEquals(List.of("r2", "r3"), ids(service.findOne("p1").get("undertake")));
    }

    // 详情：基本信息、并案组、附议、承办、各审核意见（经审核服务按 id 取出）、初步意见、答复和反馈
    @Test
    void findOneGathersFullDetail() {
        findOneData();
        NutMap one = service.findOne("p1");
        assertEquals("张三", one.getString("createUserName"));
        assertEquals("sig", one.getString("createUserSign"));
        assertEquals("教务处", one.getString("implementUnitName"));
        assertEquals(List.of("p1", "p2"), ids(one.get("conJoinList")));
        // The casts are unchecked: seconded and undertake are expected to be lists of NutMap,
        // whose names are joined from sys_user and proposal_undertake.
        assertEquals("张三", ((List<NutMap>) one.get("seconded")).get(0).getString("username"));
        assertEquals("教务处", ((List<NutMap>) one.get("undertake")).get(0).getString("unitName"));
        assertEquals(List.of("a1"), ids(one.get("delegationAudit")));
        assertEquals(List.of("a1", "a2"), ids(one.get("preAudit")));
        assertEquals(List.of("a2", "a3"), ids(one.get("membersOpinions")));
        // executorOpinion holds the bare id a3, and executorReadOpinion comes back as a list whose
        // first element is one map, which ids wraps again.
        assertEquals(List.of("a3"), ids(((List<?>) one.get("executorReadOpinion")).get(0)));
        assertEquals(List.of("a3"), ids(one.get("secretaryOpinion")));
        // branchLeaderOpinion comes from the proposal_branch_leader_audit row b1, which points at
        // a2, and not from a column of proposal_info.
        assertEquals(List.of("a2"), ids(one.get("branchLeaderOpinion")));
        assertEquals(List.of("a1"), ids(one.get("caseAudit")));
        assertEquals(List.of("a2"), ids(one.get("caseUnitAudit")));
        assertEquals(List.of("a1", "a2"), ids(one.get("caseCheckAudit")));
        // Unlike the other audit sections, caseFinishOpinionAudit is returned as a ProposalAudit
        // bean and not as a map.
        assertEquals("a3", ((ProposalAudit) one.get("caseFinishOpinionAudit")).getId());
        assertEquals("教务处", ((List<NutMap>) one.get("underTakeFirstOpinion")).get(0).getString("underTakeName"));
        assertEquals(List.of("r1"), ids(one.get("replyInfo")));
        List<NutMap> feedback = (List<NutMap>) one.get("feedback");
        // The feedback's unsatisfiedUnit JSON array ["un1"] is resolved into ProposalUndertake
        // beans under the key units.
        assertEquals("教务处", ((List<ProposalUndertake>) feedback.get(0).get("units")).get(0).getUnitName());
    }

    // 没有审核 id 的提案：列表类意见为空表，单条意见为 null，没有反馈
    @Test
    void findOneLeavesUnsetSectionsEmpty() {
        findOneData();
        NutMap one = service.findOne("p2");
        // p2 has no audit ids of its own but still gets the whole group, because its id is listed
        // in c1's proposalIds.
        assertEquals(List.of("p1", "p2"), ids(one.get("conJoinList")));
        // List-valued sections must come back as empty lists and not null; the key is passed as
        // the assertion message so a failure names the section.
        for (String key : new String[]{"delegationAudit", "preAudit", "membersOpinions", "branchLeaderOpinion", "caseCheckAudit", "feedback", "seconded"}) {
            assertTrue(((List<?>) one.get(key)).isEmpty(), key);
        }
        // Single-valued sections with no id must be null.
        for (String key : new String[]{"executorReadOpinion", "secretaryOpinion", "caseAudit", "caseUnitAudit", "caseFinishOpinionAudit"}) {
            assertNull(one.get(key), key);
        }
    }

    // 在并案组里得整组，不在组里只得自己
    @Test
    void findConjoinAndConJoinInfoList() {
        dao.insert("sys_user", Chain.make("id", "u1").add("username", "张三"));
        info("p1", "a", "createUser", "u1");
        info("p2", "b");
        info("p3", "c");
        dao.insert("proposal_conjoin", Chain.make("id", "c1").add("proposalIds", "[\"p1\",\"p2\"]"));
        // For a member of a group, findConjoin returns the group's proposalIds in their stored
        // order; for a proposal outside every group it returns a list holding only the given id.
        assertEquals(List.of("p1", "p2"), service.findConjoin("p2"));
        assertEquals(List.of("p3"), service.findConjoin("p3"));
        List<NutMap> group = service.conJoinInfoList("p2");
        assertEquals(List.of("p1", "p2"), ids(group));
        // Group rows carry the creator's username joined from sys_user; p1 comes first because it
        // is first in the stored group.
        assertEquals("张三", group.get(0).getString("username"));
        assertEquals(List.of("p3"), ids(service.conJoinInfoList("p3")));
    }

    // 分管校领导（T04）所管的全部单位；该单位没有分管校领导时为空
    @Test
    void getUnderTakeByLeaderListsUnitsOfThatLeader() {
        String t04 = "153cba3fb88b4c88b7c1002f0eb63749";
        // L1 holds the t04 role for un1 and un2 and another role for un4, and L2 holds t04 for
        // un3. Asking for un1 finds leader L1 and returns all of L1's t04 units, which excludes
        // un3 (another leader) and un4 (another role).
        dao.insert("sys_user_role", Chain.make("userId", "L1").add("roleId", t04).add("cbdwid", "un1"));
        dao.insert("sys_user_role", Chain.make("userId", "L1").add("roleId", t04).add("cbdwid", "un2"));
        dao.insert("sys_user_role", Chain.make("userId", "L1").add("roleId", "other").add("cbdwid", "un4"));
        dao.insert("sys_user_role", Chain.make("userId", "L2").add("roleId", t04).add("cbdwid", "un3"));
        // The result is sorted before comparison because this assertion does not depend on the
        // order the service returns.
        assertEquals(List.of("un1", "un2"), service.getUnderTakeByLeaderAndProId("un1", "p1").stream().sorted().collect(Collectors.toList()));
        // No user holds t04 for un4, so there is no leader and the result is empty.
        assertTrue(service.getUnderTakeByLeaderAndProId("un4", "p1").isEmpty());
    }

    private static void batchData() {
        for (String p : new String[]{"p1", "p2", "p3"}) {
            info(p, p);
            for (String table : CHILDREN) {
                row(table, table + p, p);
            }
            dao.insert("todo_task", Chain.make("taskId", "t" + p).add("bizId", p));
        }
    }

    /**
     * Used both to seed the child rows and to check them after deletion, which keeps the two in
     * step.
     */
    private static final String[] CHILDREN = {"proposal_seconded", "proposal_branch_leader_audit", "proposal_reply",
            "proposal_under_take_first_opinion", "proposal_feedback"};

    // 批量删除提案、五张子表里它们的行和它们的待办，别的提案不动
    @Test
    void doBatchDeleteClearsProposalsRowsAndTasks() {
        batchData();
        service.doBatchDelete(List.of("p1", "p2"));
        // Only p3 may be left in proposal_info, so the deletion touches exactly the ids that were
        // passed in.
        assertEquals(List.of("p3"), dao.query("proposal_info", null).stream().map(v -> v.getString("id")).collect(Collectors.toList()));
        for (String table : CHILDREN) {
            // Both the total count and the count for p3 must be 1, which means the surviving row
            // belongs to p3.
            assertEquals(1, dao.count(table), table);
            assertEquals(1, dao.count(table, Cnd.where("proposalId", "=", "p3")), table);
        }
        assertEquals(List.of("tp3"), dao.query("todo_task", null).stream().map(v -> v.getString("taskId")).collect(Collectors.toList()));
    }

    // 删待办出错时整批回滚
    @Test
    void doBatchDeleteRollsBackWhenTasksFail() {
        batchData();
        dao.execute(Sqls.create("RENAME TABLE todo_task TO todo_task_off"));
        try {
            assertThrows(RuntimeException.class, () -> service.doBatchDelete(List.of("p1")));
        } finally {
            dao.execute(Sqls.create("RENAME TABLE todo_task_off TO todo_task"));
        }
        // All three proposals and all three feedback rows are still present, so none of p1's
        // deletions remained after the task step failed.
        assertEquals(3, dao.count("proposal_info"));
        assertEquals(3, dao.count("proposal_feedback"));
    }
}
