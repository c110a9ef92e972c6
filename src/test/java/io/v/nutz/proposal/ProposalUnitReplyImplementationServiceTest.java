/*
 * 答复落实（UNIT_REPLY_IMPLEMENTATION）服务的测试：超级管理员与单位管理员的两种列表、协办记录、
 * 答复列表、落实审核（联名提案同单位一起落实，全部落实才进入下一节点）与协办是否须答复的配置。
 */
package io.v.nutz.proposal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.v.nutz.IocTestBase;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.proposal.constants.ProposalState;
import io.v.nutz.proposal.models.ProposalInfo;
import io.v.nutz.proposal.models.ProposalReply;
import io.v.nutz.proposal.models.ProposalSearch;
import io.v.nutz.proposal.services.ProposalUnitReplyImplementationService;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.lang.util.NutMap;

/**
 * Each test builds proposals in the implementation or earlier states together with
 * already-answered reply rows, then checks the list queries, checkAllReply and the implementation
 * audit of ProposalUnitReplyImplementationService.
 */
class ProposalUnitReplyImplementationServiceTest extends IocTestBase {

    /**
     * Used as createUser on every seeded proposal and as the second argument when calling audit.
     */
    private static final String ADMIN = "21232f297a57a5a743894a0e4a801fc3";

    private static ProposalUnitReplyImplementationService service() {
        return bean(ProposalUnitReplyImplementationService.class);
    }

    private void proposal(String id, int stateCode) {
        dao.insert("proposal_info", Chain.make("id", id).add("stateCode", stateCode).add("createUser", ADMIN));
    }

    // 已答复的一条记录：implemented 为是否已落实
    private void reply(String id, String proposalId, String unitId, int type, boolean implemented) {
        // Every row is round 1 and answered. The reply time takes its day from the id's second
        // character, so a higher id digit means a later reply, and time-ordered results follow the
        // id number.
        dao.insert("proposal_reply", Chain.make("id", id).add("proposalId", proposalId).add("replyUnitId", unitId)
                .add("undertakeType", type).add("replyNumber", 1).add("isReply", 1).add("isImplementState", implemented)
                .add("replyTime", "2024-01-0" + id.charAt(1)));
    }

    // p1：两单位均未落实；p2：均已落实；p3 尚在答复初核
    private void data() {
        // Only u1 and u2 get names. u3, added in one test, has none.
        dao.insert("proposal_undertake", Chain.make("id", "u1").add("unitName", "教务处"));
        dao.insert("proposal_undertake", Chain.make("id", "u2").add("unitName", "后勤处"));
        proposal("p1", ProposalState.UNIT_REPLY_IMPLEMENTATION);
        proposal("p2", ProposalState.UNIT_REPLY_IMPLEMENTATION);
        proposal("p3", ProposalState.CASE_CHECK);
        reply("r1", "p1", "u1", 1, false);
        reply("r2", "p1", "u2", 2, false);
        reply("r3", "p2", "u1", 1, true);
        reply("r4", "p2", "u2", 2, true);
        reply("r5", "p3", "u1", 1, false);
    }

    private static void slaveNeedsReply(boolean need) {
        dao.update("proposal_reply_config", Chain.make("isNeedReply", need), Cnd.where("id", "=", "ddd770d866d8d6067ef9be5f8fa6f896"));
    }

    private static ProposalSearch search(String isAudit) {
        ProposalSearch search = new ProposalSearch();
        search.setIsAudit(isAudit);
        return search;
    }

    // 行的 "提案:答复" 及其子项
    @SuppressWarnings("unchecked")
    private static List<String> rows(List<?> list) {
        // Each row is formatted as "proposal:reply", followed by the sorted child reply ids in
        // brackets. A row without a children key gets no brackets, so "p1:r1[]" (empty list) is
        // distinct from "p1:r1" (no key).
        return list.stream().map(o -> {
            NutMap v = (NutMap) o;
            List<NutMap> children = (List<NutMap>) v.get("children");
            return v.getString("id") + ":" + v.getString("replyId")
                    + (children == null ? "" : children.stream().map(c -> c.getString("replyId")).sorted().collect(Collectors.joining(",", "[", "]")));
        }).collect(Collectors.toList());
    }

    private static List<String> superAdmin(String isAudit) {
        return rows(service().pageDataBySuperAdmin(new PageForm(), Cnd.NEW(), search(isAudit)).getList());
    }

    private static List<String> unitAdmin(String isAudit) {
        // Unit-admin rows are sorted after formatting so the assertions do not depend on query
        // order.
        return rows(service().pageDataByUnitAdmin(new PageForm(), Cnd.NEW(), search(isAudit)).getList()).stream().sorted().collect(Collectors.toList());
    }

    // 超级管理员：每个提案一行（已落实在前），其余答复为子项；协办无须答复时只列主办
    @Test
    void pageDataBySuperAdminListsLatestReplyPerProposalWithChildren() {
        data();
        // p3 is in CASE_CHECK and never appears, and the implemented p2 is listed before p1.
        // "true" and "false" split the two. With co-unit replies not required the children lists
        // are still present but empty.
        assertEquals(List.of("p2:r3[r4]", "p1:r1[r2]"), superAdmin(null));
        assertEquals(List.of("p2:r3[r4]"), superAdmin("true"));
        assertEquals(List.of("p1:r1[r2]"), superAdmin("false"));
        slaveNeedsReply(false);
        assertEquals(List.of("p2:r3[]", "p1:r1[]"), superAdmin(null));
    }

    // 第二轮主办答复后，仍列出该提案，取最新一轮的答复
    @Test
    void pageDataBySuperAdminTakesLatestReplyRound() {
        data();
        // r6 is a second host round for p1 with no reply time. It becomes the row, and round-1 r1
        // joins r2 as a child.
        dao.insert("proposal_reply", Chain.make("id", "r6").add("proposalId", "p1").add("replyUnitId", "u1")
                .add("undertakeType", 1).add("replyNumber", 2).add("isReply", 1).add("isImplementState", false));
        assertEquals(List.of("p2:r3[r4]", "p1:r6[r1,r2]"), superAdmin(null));
    }

    // 单位管理员：T01 看所管单位的答复，proxyT01 看转给自己的答复，两者兼有时看并集
    @Test
    void pageDataByUnitAdminListsManagedAndForwardedReplies() {
        data();
        dao.insert("sys_user", Chain.make("id", "t1").add("loginname", "t1").add("username", "单位负责人"));
        dao.insert("sys_user_role", Chain.make("userId", "t1").add("roleId", "2b17b5d68c754914b4637dddb66ea4ed").add("cbdwid", "u1"));
        dao.insert("proposal_reply_forward", Chain.make("id", "f1").add("proposalId", "p1").add("replyId", "r2").add("proxyReplyUserId", "t1"));
        // The forward of r2 to t1 is found through getReplyIdList before any proxy role exists.
        assertEquals(List.of("r2"), service().getReplyIdList("t1"));
        signIn("t1");
        // With only T01 for u1, t1 sees that unit's host rows r1 and r3, and "true" keeps only the
        // implemented r3. Adding the proxy role adds r2, and "false" drops r3. With all T01 rows
        // deleted, only the forwarded r2 remains. signIn is repeated after each role change before
        // listing.
        assertEquals(List.of("p1:r1", "p2:r3"), unitAdmin(null));
        assertEquals(List.of("p2:r3"), unitAdmin("true"));
        dao.insert("sys_user_role", Chain.make("userId", "t1").add("roleId", "aaae478f203c4e50ba9b512c5e6d7d50"));
        signIn("t1");
        assertEquals(List.of("p1:r1", "p1:r2", "p2:r3"), unitAdmin(null));
        assertEquals(List.of("p1:r1", "p1:r2"), unitAdmin("false"));
        dao.clear("sys_user_role", Cnd.where("roleId", "=", "2b17b5d68c754914b4637dddb66ea4ed"));
        signIn("t1");
        assertEquals(List.of("p1:r2"), unitAdmin(null));
    }

    // 协办记录与答复列表：只列该提案的协办行；答复列表按答复时间倒序，带单位名
    @SuppressWarnings("unchecked")
    @Test
    void helpUnitRecordsAndUndertakeReplyOfOneProposal() {
        data();
        // r8 is a co-unit row for p2 with the latest reply time. Help records list only that
        // proposal's type-2 rows and are empty for p3. The reply list for p2 runs from newest to
        // oldest, r8, r4, r3, and the last row, r3 from u1, carries its unit name.
        reply("r8", "p2", "u3", 2, true);
        assertEquals(List.of("p1:r2"), rows(service().getHelpUnitRecords("p1")));
        assertEquals(List.of("p2:r4", "p2:r8"), rows(service().getHelpUnitRecords("p2")));
        assertEquals(List.of(), rows(service().getHelpUnitRecords("p3")));
        List<NutMap> replies = (List<NutMap>) service().getUndertakeReply("p2");
        assertEquals(List.of("r8", "r4", "r3"), replies.stream().map(v -> v.getString("id")).collect(Collectors.toList()));
        assertEquals("教务处", replies.get(2).getString("unitName"));
    }

    // 全部落实：主办未落实即否；协办未落实只在协办须答复时为否
    @Test
    void checkAllReplyNeedsCoUnitsOnlyWhenConfigured() {
        data();
        // Once r1 is implemented, p1 still has co-unit r2 open and is false until co-units are not
        // required. Reverting r1 then makes p1 false again because the host decides in every
        // config.
        dao.update("proposal_reply", Chain.make("isImplementState", true), Cnd.where("id", "=", "r1"));
        assertFalse(service().checkAllReply("p1"));
        assertTrue(service().checkAllReply("p2"));
        slaveNeedsReply(false);
        assertTrue(service().checkAllReply("p1"));
        dao.update("proposal_reply", Chain.make("isImplementState", false), Cnd.where("id", "=", "r1"));
        assertFalse(service().checkAllReply("p1"));
    }

    // 落实审核：联名提案中该单位的答复一起记为已落实；全部落实的提案进入下一节点，其余留在本节点
    @Test
    void auditMarksUnitOnConjoinedProposalsAndMovesFullyImplemented() {
        data();
        // p4 has u1 open and u2 done and is conjoined with p1. Auditing u1 on p1 marks both r1 and
        // r6 with state "1", the flag and a date, while r5 of the unconjoined p3 stays unchanged
        // even though it is the same unit. p1 keeps r2 open and stays, and p4 is now fully
        // implemented and moves to FEEDBACKSCORE.
        proposal("p4", ProposalState.UNIT_REPLY_IMPLEMENTATION);
        reply("r6", "p4", "u1", 1, false);
        reply("r7", "p4", "u2", 2, true);
        dao.insert("proposal_conjoin", Chain.make("id", "c1").add("proposalIds", "[\"p1\",\"p4\"]"));
        ProposalReply reply = new ProposalReply();
        reply.setProposalId("p1");
        reply.setReplyUnitId("u1");
        reply.setImplementState("1");
        service().audit(reply, ADMIN);

        for (String id : List.of("r1", "r6")) {
            ProposalReply r = dao.fetch(ProposalReply.class, id);
            assertTrue(r.getIsImplementState());
            assertEquals("1", r.getImplementState());
            assertTrue(r.getImplementStateDate() != null);
        }
        assertFalse(dao.fetch(ProposalReply.class, "r5").getIsImplementState());
        assertEquals(ProposalState.UNIT_REPLY_IMPLEMENTATION, dao.fetch(ProposalInfo.class, "p1").getStateCode());
        assertEquals(ProposalState.FEEDBACKSCORE, dao.fetch(ProposalInfo.class, "p4").getStateCode());
    }
}
