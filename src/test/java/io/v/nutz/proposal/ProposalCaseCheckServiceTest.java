/*
 * 答复初核（CASE_CHECK）服务的测试：待初核列表，批量初核共用一条审核记录，
 * 需二次答复时退回承办单位答复并新开一轮主办答复，否则进入下一节点，出错时整批回滚。
 */
package io.v.nutz.proposal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.v.nutz.IocTestBase;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.proposal.constants.ProposalState;
import io.v.nutz.proposal.models.ProposalAudit;
import io.v.nutz.proposal.models.ProposalInfo;
import io.v.nutz.proposal.models.ProposalReply;
import io.v.nutz.proposal.models.ProposalSearch;
import io.v.nutz.proposal.services.ProposalCaseCheckService;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.lang.util.NutMap;

class ProposalCaseCheckServiceTest extends IocTestBase {

    /**
     * Used as createUser on proposals and as leaderId on seeded replies. The new reply round is
     * expected to drop leaderId back to null.
     */
    private static final String ADMIN = "21232f297a57a5a743894a0e4a801fc3";

    private void proposal(String id, int stateCode) {
        // Inserts by table name with a Chain, so only these columns are set. Every other column
        // takes its database default.
        dao.insert("proposal_info", Chain.make("id", id).add("stateCode", stateCode).add("createUser", ADMIN).add("proposalName", "提案" + id));
    }

    private void reply(String id, String proposalId, String unitId, int type) {
        // Also adds the undertake unit row whose unitName appears in the list, for example 单位u4
        // for u4. Each call in these tests passes a unit id not used before.
        dao.insert("proposal_undertake", Chain.make("id", unitId).add("unitName", "单位" + unitId));
        // The seeded reply is round 1, already replied, and leader-approved with an opinion. This
        // is the state the second-reply round is compared against.
        dao.insert("proposal_reply", Chain.make("id", id).add("proposalId", proposalId).add("replyUnitId", unitId)
                .add("undertakeType", type).add("replyNumber", 1).add("leaderCheckNumber", 1).add("isReply", 1)
                .add("isLeaderAudit", 1).add("leaderId", ADMIN).add("leaderCheckOpinion", "同意"));
    }

    /**
     * A null isAudit lists everything, "true" lists proposals past case check and "false" lists
     * those still waiting. Sorting the ids keeps the assertions independent of list order.
     */
    private List<String> ids(String isAudit) {
        ProposalSearch search = new ProposalSearch();
        search.setIsAudit(isAudit);
        List<NutMap> list = bean(ProposalCaseCheckService.class).pageData(new PageForm(), search).getList();
        return list.stream().map(v -> v.getString("id")).sorted().collect(Collectors.toList());
    }

    private ProposalAudit audit() {
        ProposalAudit audit = new ProposalAudit();
        // The opinion text goes in through other. Afterwards the stored other is parsed as a map
        // holding the two decision flags.
        audit.setOther("初核意见");
        return audit;
    }

    // 列表：待初核（=700）、已初核（>700）、全部（>=700），每个提案一行，带主办、协办单位名
    @Test
    void pageDataListsProposalsAtOrPastCaseCheck() {
        // p1 sits before case check and must never be listed. p2 gets one host reply and two
        // co-undertaking replies, and p3 only a host reply.
        proposal("p1", ProposalState.LEADERAUDIT);
        proposal("p2", ProposalState.CASE_CHECK);
        proposal("p3", ProposalState.UNIT_REPLY_IMPLEMENTATION);
        reply("r1", "p2", "u1", 1);
        reply("r2", "p2", "u2", 2);
        reply("r3", "p2", "u3", 2);
        reply("r4", "p3", "u4", 1);
        // p2 appears once even though it has three reply rows, so the list has one row per
        // proposal, not one per reply.
        assertEquals(List.of("p2", "p3"), ids(null));
        assertEquals(List.of("p3"), ids("true"));
        assertEquals(List.of("p2"), ids("false"));
        ProposalSearch search = new ProposalSearch();
        search.setIsAudit("true");
        NutMap row = (NutMap) bean(ProposalCaseCheckService.class).pageData(new PageForm(), search).getList().get(0);
        // p3 has no co-undertaking reply, so the help part reads 协办（无）. The host name comes from
        // the undertake row that reply() added for u4.
        assertEquals("主办（单位u4）,协办（无）", row.getString("underTakeNames"));
    }

    // 不需二次答复：整批共用一条审核记录（记下两个选项），各提案追加审核 id 并进入下一节点
    @Test
    void auditWithoutSecondReplyMovesBatchToNextNode() {
        proposal("p1", ProposalState.CASE_CHECK);
        proposal("p2", ProposalState.CASE_CHECK);
        // p2 already holds one earlier audit id. This checks that the new id is appended after
        // "old" instead of replacing the list.
        dao.update("proposal_info", Chain.make("caseCheckAuditId", "[\"old\"]"), Cnd.where("id", "=", "p2"));
        // The two flags are needSecondReply=false and needSecondAudit=true. They match the values
        // asserted on the audit row and on p1.
        bean(ProposalCaseCheckService.class).audit(List.of("p1", "p2"), audit(), false, true);

        List<ProposalAudit> audits = dao.query(ProposalAudit.class, null);
        // A single audit row serves the whole batch, and both proposals end up referencing its id.
        assertEquals(1, audits.size());
        String auditId = audits.get(0).getId();
        NutMap other = NutMap.WRAP(audits.get(0).getOther());
        assertFalse(other.getBoolean("caseCheckNeedSecondReply"));
        assertTrue(other.getBoolean("caseCheckNeedSecondAudit"));
        ProposalInfo p1 = dao.fetch(ProposalInfo.class, "p1");
        ProposalInfo p2 = dao.fetch(ProposalInfo.class, "p2");
        assertEquals(ProposalState.UNIT_REPLY_IMPLEMENTATION, p1.getStateCode());
        assertEquals(ProposalState.UNIT_REPLY_IMPLEMENTATION, p2.getStateCode());
        assertEquals(List.of(auditId), p1.getCaseCheckAuditId());
        assertEquals(List.of("old", auditId), p2.getCaseCheckAuditId());
        assertFalse(p1.getCaseCheckNeedSecondReply());
        assertTrue(p1.getCaseCheckNeedSecondAudit());
        // Without a second reply, no reply row is written; the test seeded none, so the count
        // stays 0.
        assertEquals(0, dao.count(ProposalReply.class));
    }

    // 需二次答复：退回承办单位答复，新开一轮主办答复（轮次加一、未答复）；
    // 不需二次审核时领导审核记为已审，需二次审核时待审
    @Test
    void auditWithSecondReplyOpensNewHostReplyRound() {
        // Runs once per secondAudit value. The proposal ids pfalse and ptrue differ, so both runs
        // share one database without clashing.
        for (boolean secondAudit : new boolean[]{false, true}) {
            String p = "p" + secondAudit;
            proposal(p, ProposalState.CASE_CHECK);
            // The host reply uses unit upfalse or uptrue and the co-undertaking reply uses cpfalse
            // or cptrue. Only the host one may be copied into round 2.
            reply("h" + p, p, "u" + p, 1);
            reply("c" + p, p, "c" + p, 2);
            bean(ProposalCaseCheckService.class).audit(List.of(p), audit(), true, secondAudit);

            assertEquals(ProposalState.UNITREPLY, dao.fetch(ProposalInfo.class, p).getStateCode());
            List<ProposalReply> replies = dao.query(ProposalReply.class, Cnd.where("proposalId", "=", p).and("replyNumber", "=", 2));
            // Exactly one round-2 reply exists, so the co-undertaking reply was not carried into
            // the new round.
            assertEquals(1, replies.size());
            ProposalReply again = replies.get(0);
            assertEquals("u" + p, again.getReplyUnitId());
            assertEquals(1, again.getUndertakeType());
            // leaderCheckNumber follows the new round number 2. isReply, leaderId and
            // leaderCheckOpinion are reset so the host unit answers afresh.
            assertEquals(2, again.getLeaderCheckNumber());
            assertFalse(again.getIsReply());
            // With secondAudit false the leader check is already marked done (true). With true it
            // stays pending (false).
            assertEquals(!secondAudit, again.getIsLeaderAudit());
            assertEquals(null, again.getLeaderId());
            assertEquals(null, again.getLeaderCheckOpinion());
        }
    }

    // 再次要求二次答复：新一轮接着最新一轮编号（1、2 之后是 3）
    @Test
    void repeatedSecondReplyFollowsLatestRound() {
        proposal("p1", ProposalState.CASE_CHECK);
        reply("00", "p1", "u1", 1);
        // The first call builds round 2 from round 1. The second call, made while p1 is already in
        // UNITREPLY, must build round 3 from the latest round 2, not from round 1 again.
        bean(ProposalCaseCheckService.class).audit(List.of("p1"), audit(), true, false);
        bean(ProposalCaseCheckService.class).audit(List.of("p1"), audit(), true, false);
        // Ordering by replyNumber lets the rounds be compared directly with the list 1, 2, 3.
        List<ProposalReply> replies = dao.query(ProposalReply.class, Cnd.orderBy().asc("replyNumber"));
        assertEquals(List.of(1, 2, 3), replies.stream().map(ProposalReply::getReplyNumber).collect(Collectors.toList()));
        assertEquals(3, replies.get(2).getLeaderCheckNumber());
    }

    // 批中有不存在的提案：抛错，整批回滚（审核记录与已改的提案都不留）
    @Test
    void auditRollsBackBatchOnUnknownProposal() {
        proposal("p1", ProposalState.CASE_CHECK);
        // "none" has no proposal row, so the batch must fail with a RuntimeException.
        assertThrows(RuntimeException.class,
                () -> bean(ProposalCaseCheckService.class).audit(List.of("p1", "none"), audit(), false, false));
        // p1 is first in the batch, yet it keeps CASE_CHECK and no audit row remains. The whole
        // batch is expected to roll back together.
        assertEquals(ProposalState.CASE_CHECK, dao.fetch(ProposalInfo.class, "p1").getStateCode());
        assertEquals(0, dao.count(ProposalAudit.class));
    }
}
