/*
 * 数据看板服务的测试：各卡片类型的分页列表（带 replyInfo）、按教代会与全部的计数，以及督办员只看所管工会。
 */
package io.v.nutz.proposal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.v.nutz.IocTestBase;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.proposal.models.ProposalSearch;
import io.v.nutz.proposal.services.ProposalDataBoardService;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.nutz.dao.Chain;
import org.nutz.lang.util.NutMap;

/**
 * Tests ProposalDataBoardService card lists and counts; the static helpers user and proposal are
 * also imported by ProposalHandlingProgressServiceTest. board seeds nine proposals with different
 * stateCode and resultCode values over meetings M1 and M2, all created by c1 of union UA, plus
 * single-round replies. page queries M1 for one card type with a default PageForm, and ids
 * collects the returned ids into a sorted set for order-free comparison.
 */
class ProposalDataBoardServiceTest extends IocTestBase {

    /**
     * A sys_unit row with the same union is written only when unitId is not null, so a user
     * without a unit has no unit row to reach a union through.
     */
    static void user(String id, String unitId, String unionId) {
        dao.insert("sys_user", Chain.make("id", id).add("loginname", id).add("username", id)
                .add("unitid", unitId).add("unionid", unionId));
        if (unitId != null) {
            dao.insert("sys_unit", Chain.make("id", unitId).add("unionid", unionId));
        }
    }

    static void proposal(String id, int state, String result, String meeting, String creator) {
        dao.insert("proposal_info", Chain.make("id", id).add("stateCode", state).add("resultCode", result)
                .add("teacherMeetingId", meeting).add("createUser", creator));
    }

    /**
     * The id is proposalId+unitId and replyNumber is always 1, so each unit can have only one
     * reply per proposal in this fixture.
     */
    static void reply(String proposalId, String unitId, int type, int isReply, int isLeaderAudit) {
        dao.insert("proposal_reply", Chain.make("id", proposalId + unitId).add("proposalId", proposalId)
                .add("replyUnitId", unitId).add("undertakeType", type).add("replyNumber", 1)
                .add("isReply", isReply).add("isLeaderAudit", isLeaderAudit));
    }

    // 教代会 M1 中 c1（工会 UA）的 p1..p8，M2 中的 p9
    static void board() {
        user("c1", "unitA", "UA");
        dao.insert("proposal_undertake", Chain.make("id", "U1").add("unitName", "教务处"));
        dao.insert("proposal_undertake", Chain.make("id", "U2").add("unitName", "后勤处"));
        proposal("p1", 0, "determine", "M1", "c1");
        proposal("p2", 150, null, "M1", "c1");
        proposal("p3", 300, null, "M1", "c1");
        proposal("p4", 500, "determine", "M1", "c1");
        proposal("p5", 600, "determine", "M1", "c1");
        proposal("p6", 700, "determine", "M1", "c1");
        proposal("p7", 900, "opinion", "M1", "c1");
        proposal("p8", 1000, "notGive", "M1", "c1");
        proposal("p9", 100, null, "M2", "c1");
        // p4 has an unreplied master (U1) and slave (U2), p5 has a master reply awaiting leader
        // audit, and p6 has a master reply that the leader has already audited.
        reply("p4", "U1", 1, 0, 0);
        reply("p4", "U2", 2, 0, 0);
        reply("p5", "U1", 1, 1, 0);
        reply("p6", "U1", 1, 1, 1);
    }

    static List<NutMap> page(String type) {
        ProposalSearch search = new ProposalSearch();
        search.setMeetingId("M1");
        return bean(ProposalDataBoardService.class).pageData(new PageForm(), search, type).getList();
    }

    static Set<String> ids(List<NutMap> rows) {
        Set<String> ids = new TreeSet<>();
        rows.forEach(r -> ids.add(r.getString("id")));
        return ids;
    }

    @Test
    void pageDataListsEachCard() {
        board();
        // No card lists p1 (state 0), and unknown lists every other M1 proposal. p4 shows up under
        // determine and waitUnitReply, and p6 under three reply cards and caseCheck.
        Map<String, Set<String>> cards = Map.ofEntries(
                Map.entry("determine", Set.of("p4", "p5", "p6")), Map.entry("opinion", Set.of("p7")),
                Map.entry("notGive", Set.of("p8")), Map.entry("delegation", Set.of("p2")),
                Map.entry("case", Set.of("p3")), Map.entry("waitUnitReply", Set.of("p4")),
                Map.entry("unitReplyFinish", Set.of("p5", "p6")), Map.entry("awaitLeaderAuditReply", Set.of("p5")),
                Map.entry("LeaderAuditReplyFinish", Set.of("p6")), Map.entry("caseCheck", Set.of("p6")),
                Map.entry("feedback", Set.of("p7")), Map.entry("finish", Set.of("p8")),
                Map.entry("unknown", Set.of("p2", "p3", "p4", "p5", "p6", "p7", "p8")));
        // Wrapping in TreeSet makes the comparison ignore order; the type is the failure message.
        cards.forEach((type, expected) -> assertEquals(new TreeSet<>(expected), ids(page(type)), type));
        // waitUnitReply holds only p4, so get(0) is p4; the master and slave names come from its
        // undertakeType 1 and 2 replies.
        NutMap p4 = page("waitUnitReply").get(0);
        assertEquals("教务处", p4.getString("pruMaster"));
        assertEquals("后勤处", p4.getString("pruSlave"));
        assertEquals(2, p4.getList("replyInfo", NutMap.class).size());
    }

    @Test
    void numDataCountsOneMeetingAndAll() {
        board();
        NutMap m1 = bean(ProposalDataBoardService.class).numData("M1");
        Map<String, Integer> expected = Map.ofEntries(Map.entry("all", 7), Map.entry("determine", 4),
                Map.entry("opinion", 1), Map.entry("notGive", 1), Map.entry("delegation", 1), Map.entry("case", 1),
                Map.entry("waitUnitReply", 1), Map.entry("unitReplyFinish", 2), Map.entry("awaitLeaderAuditReply", 1),
                Map.entry("LeaderAuditReplyFinish", 1), Map.entry("feedback", 1), Map.entry("finish", 1),
                Map.entry("other", 1));
        expected.forEach((k, v) -> assertEquals(v, m1.getInt(k), k));
        NutMap all = bean(ProposalDataBoardService.class).numData(null);
        // Without a meeting, all rises from 7 to 8 and other from 1 to 2, because p9 (state 100,
        // M2) is added.
        assertEquals(8, all.getInt("all"));
        assertEquals(2, all.getInt("other"));
    }

    // 督办员（H04，无 sysadmin/A06/tamange）只看自己单位所属工会的提案人；没有单位的督办员什么也看不到
    @Test
    void supervisorSeesOnlyHisUnion() {
        board();
        // c2 belongs to union UB, and q1 raises the unknown list to 8 before any signIn in this
        // test.
        user("c2", "unitB", "UB");
        proposal("q1", 150, null, "M1", "c2");
        assertEquals(8, ids(page("unknown")).size());
        // h04's unit unitA2 is also in union UA, so h04 sees c1's proposals but not q1; h04b has
        // no unit and so no union.
        user("h04", "unitA2", "UA");
        user("h04b", null, null);
        for (String h : List.of("h04", "h04b")) {
            // Both users get the supervisor role id, so they differ only by unit.
            dao.insert("sys_user_role", Chain.make("userId", h).add("roleId", "ef66d7b87dc407a0e800af81e1672eb2"));
        }
        signIn("h04");
        assertEquals(Set.of("p2", "p3", "p4", "p5", "p6", "p7", "p8"), ids(page("unknown")));
        assertEquals(Set.of("p2"), ids(page("delegation")));
        NutMap num = bean(ProposalDataBoardService.class).numData("M1");
        assertEquals(7, num.getInt("all"));
        assertEquals(1, num.getInt("delegation"));
        signIn("h04b");
        // h04b sees nothing in the list, and its count for all is 0 as well.
        assertEquals(Set.of(), ids(page("unknown")));
        assertEquals(0, bean(ProposalDataBoardService.class).numData("").getInt("all"));
    }
}
