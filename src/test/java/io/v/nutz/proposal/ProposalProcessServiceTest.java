/*
 * ProposalProcessService 的测试：沿流程链前后取节点、判断节点、改状态、生成提案号、读提案配置和用户所管单位。
 */
package io.v.nutz.proposal;

import static io.v.nutz.proposal.constants.ProposalStateDirectionEnum.NEXT;
import static io.v.nutz.proposal.constants.ProposalStateDirectionEnum.PREV;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.v.nutz.IocTestBase;
import io.v.nutz.proposal.models.ProposalConfig;
import io.v.nutz.proposal.services.ProposalProcessService;

import java.util.Calendar;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;

class ProposalProcessServiceTest extends IocTestBase {

    private ProposalProcessService service;

    @BeforeEach
    void getService() {
        service = bean(ProposalProcessService.class);
    }

    private static void proposal(String id, int stateCode) {
        dao.insert("proposal_info", Chain.make("id", id).add("stateCode", stateCode));
    }

    private static void coded(String id, String meetingId, String code, String oldCode) {
        dao.insert("proposal_info", Chain.make("id", id).add("teacherMeetingId", meetingId)
                .add("proposalCode", code).add("oldProposalCode", oldCode));
    }

    /**
     * Reads the raw row, so the state comes from the database rather than from an entity.
     */
    private static int stateOf(String id) {
        return dao.fetch("proposal_info", Cnd.where("id", "=", id)).getInt("stateCode");
    }

    // 从提案当前节点取前后节点；链的两端返回 -1
    @Test
    void getStateCodeWalksBothWaysFromProposal() {
        proposal("p1", 100);
        proposal("p0", 0);
        proposal("pEnd", 1000);
        // Seeded states place 150 after 100 and 0 before it.
        assertEquals(150, service.getStateCode("p1", NEXT, false));
        assertEquals(0, service.getStateCode("p1", PREV, false));
        // 0 has nothing before it and 1000 nothing after it, so each gives -1.
        assertEquals(-1, service.getStateCode("p0", PREV, false));
        assertEquals(-1, service.getStateCode("pEnd", NEXT, false));
    }

    // 从给定状态码取前后节点；链的两端返回 -1
    @Test
    void getSomeNodeNextStateCodeWalksBothWays() {
        // This works from a bare state code, with no proposal row needed.
        assertEquals(500, service.getSomeNodeNextStateCode(450, NEXT));
        assertEquals(420, service.getSomeNodeNextStateCode(450, PREV));
        assertEquals(-1, service.getSomeNodeNextStateCode(1000, NEXT));
        assertEquals(-1, service.getSomeNodeNextStateCode(0, PREV));
    }

    // 只有存在、启用且连着前后节点的状态码才算节点
    @Test
    void isNodeNeedsExistingEnabledLinkedState() {
        assertTrue(service.isNode(400));
        assertFalse(service.isNode(123));
        dao.update("proposal_state", Chain.make("isEnable", false), Cnd.where("stateCode", "=", 400));
        assertFalse(service.isNode(400));
        // 5000 exists and is enabled but links to no other state, so it is not a node.
        dao.insert("proposal_state", Chain.make("stateCode", 5000).add("isEnable", true));
        assertFalse(service.isNode(5000));
    }

    // custom 只改这一个提案的状态码
    @Test
    void customSetsStateOfThatProposalOnly() {
        proposal("p1", 100);
        proposal("p2", 100);
        service.custom("p1", 500);
        assertEquals(500, stateOf("p1"));
        assertEquals(100, stateOf("p2"));
    }

    // 某次会议某字母的第一个提案号是 001，之后取新旧提案号中带这个字母的最大的加一；别的会议和字母不算
    @Test
    void getProposalCodeNumbersPerMeetingAndLetter() {
        int year = Calendar.getInstance().get(Calendar.YEAR);
        // determine maps to letter A, opinion to B and notGive to C. With no prior codes, the
        // first one is the year plus A001.
        assertEquals(year + "A001", service.getProposalCode("m1", "determine"));
        coded("a", "m1", year + "A003", year + "A005");
        // Old codes count too: b's old code adds another A number under m1.
        coded("b", "m1", year + "B009", year + "A004");
        coded("c", "m2", year + "A007", null);
        // The highest A under m1 is a's old code A005, so the next is A006. m2's A007 is ignored.
        assertEquals(year + "A006", service.getProposalCode("m1", "determine"));
        // B009 is the only B, so the next is B010.
        assertEquals(year + "B010", service.getProposalCode("m1", "opinion"));
        // No C code exists yet, so numbering starts at C001.
        assertEquals(year + "C001", service.getProposalCode("m1", "notGive"));
    }

    // 提案配置带上主办、协办单位的答复配置
    @Test
    void getProposalConfigLoadsUnitConfigs() {
        ProposalConfig config = service.getProposalConfig();
        // The host-unit config has isFirstReply true and the co-unit config false in the seeded
        // data.
        assertTrue(config.getMasterUnitConfig().getIsFirstReply());
        assertFalse(config.getSlaveUnitConfig().getIsFirstReply());
    }

    // 用户在该角色下所管的非空单位 id；没有行时为空
    @Test
    void getUnderTakeIdListsUnitsOfUserInRole() {
        dao.insert("sys_user_role", Chain.make("userId", "u1").add("roleId", "r1").add("cbdwid", "unit1"));
        dao.insert("sys_user_role", Chain.make("userId", "u1").add("roleId", "r1").add("cbdwid", ""));
        dao.insert("sys_user_role", Chain.make("userId", "u1").add("roleId", "r2").add("cbdwid", "unit2"));
        dao.insert("sys_user_role", Chain.make("userId", "u2").add("roleId", "r1").add("cbdwid", "unit3"));
        // The empty cbdwid, the other role and the other user are all left out.
        assertEquals(List.of("unit1"), service.getUnderTakeId("u1", "r1"));
        // A user with no role rows gets an empty list, not null.
        assertTrue(service.getUnderTakeId("u3", "r1").isEmpty());
    }
}
