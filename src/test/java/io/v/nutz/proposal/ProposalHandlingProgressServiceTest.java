/*
 * 办理进度服务的测试：按主办/协办答复与领导审批筛选的分页列表，以及每个承办单位的答复与联系人。
 */
package io.v.nutz.proposal;

import static io.v.nutz.proposal.ProposalDataBoardServiceTest.proposal;
import static io.v.nutz.proposal.ProposalDataBoardServiceTest.user;
import static org.junit.jupiter.api.Assertions.assertEquals;

import io.v.nutz.IocTestBase;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.proposal.models.ProposalSearch;
import io.v.nutz.proposal.services.ProposalHandlingProgressService;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.lang.util.NutMap;

/**
 * Tests ProposalHandlingProgressService: list filtering by master/slave reply and leader approval,
 * and the per-unit reply info with contacts. It reuses user and proposal from
 * ProposalDataBoardServiceTest and adds its own reply helper, which takes a round number. data
 * seeds proposals a, b and c, and page returns the ids that the list yields for the given filter
 * strings.
 */
class ProposalHandlingProgressServiceTest extends IocTestBase {

    /**
     * The round number is part of the id, so a second round for the same unit does not collide
     * with the first.
     */
    static void reply(String proposalId, String unitId, int type, int number, int isReply, int isLeaderAudit) {
        dao.insert("proposal_reply", Chain.make("id", proposalId + unitId + number).add("proposalId", proposalId)
                .add("replyUnitId", unitId).add("undertakeType", type).add("replyNumber", number)
                .add("isReply", isReply).add("isLeaderAudit", isLeaderAudit));
    }

    // a：主办已答复且领导已审批、协办未答复；b：主办未答复；c：尚在主要领导阅示，不列出（a 的第二轮主办答复不重复协办单位）
    static void data() {
        user("c1", "unitA", "UA");
        dao.insert("proposal_undertake", Chain.make("id", "U1").add("unitName", "教务处"));
        dao.insert("proposal_undertake", Chain.make("id", "U2").add("unitName", "后勤处"));
        proposal("a", 600, "determine", "M1", "c1");
        proposal("b", 500, "determine", "M1", "c1");
        proposal("c", 450, "determine", "M1", "c1");
        reply("a", "U1", 1, 1, 1, 1);
        reply("a", "U2", 2, 1, 0, 0);
        reply("b", "U1", 1, 1, 0, 0);
    }

    static Set<String> page(String... stateCnd) {
        List<NutMap> rows = bean(ProposalHandlingProgressService.class)
                .pageData(new PageForm(), new ProposalSearch(), stateCnd).getList();
        Set<String> ids = new TreeSet<>();
        rows.forEach(r -> ids.add(r.getString("id")));
        return ids;
    }

    @Test
    void pageDataFiltersByReplyAndLeaderAudit() {
        data();
        // With no filter only a and b are listed; c (state 450) is left out.
        assertEquals(Set.of("a", "b"), page());
        assertEquals(Set.of("a"), page("主办已答复"));
        assertEquals(Set.of("b"), page("主办未答复"));
        assertEquals(Set.of("a"), page("主办领导已审批"));
        assertEquals(Set.of("a"), page("协办未答复"));
        // a's slave U2 has not replied and b has no slave, so both slave-replied filters return
        // nothing.
        assertEquals(Set.of(), page("协办已答复"));
        assertEquals(Set.of(), page("协办领导已审批"));
        // A second master round for a makes replyInfo hold three rows (two U1 rounds plus U2),
        // while pruSlave still names 后勤处 only once.
        reply("a", "U1", 1, 2, 1, 1);
        NutMap a = bean(ProposalHandlingProgressService.class)
                .pageData(new PageForm(), new ProposalSearch(), new String[]{"主办已答复"}).getList(NutMap.class).get(0);
        assertEquals("教务处", a.getString("pruMaster"));
        assertEquals("后勤处", a.getString("pruSlave"));
        assertEquals(3, a.getList("replyInfo", NutMap.class).size());
    }

    // 主办在前；负责人（T01）与分管校领导（T04）按承办单位带出姓名和电话；未立案的提案没有答复信息
    @Test
    void getReplyInfoGivesEachUnitWithContacts() {
        data();
        dao.insert("sys_user", Chain.make("id", "f1").add("username", "张三").add("mobile", "13800000001"));
        dao.insert("sys_user", Chain.make("id", "l1").add("username", "李四").add("mobile", "13800000002"));
        // The role ids are the two that the comment above calls T01 and T04, both tied to unit U1.
        dao.insert("sys_user_role", Chain.make("userId", "f1").add("roleId", "2b17b5d68c754914b4637dddb66ea4ed").add("cbdwid", "U1"));
        dao.insert("sys_user_role", Chain.make("userId", "l1").add("roleId", "153cba3fb88b4c88b7c1002f0eb63749").add("cbdwid", "U1"));
        List<NutMap> info = bean(ProposalHandlingProgressService.class).getReplyInfo("a");
        assertEquals(2, info.size());
        assertEquals("教务处", info.get(0).getString("unitName"));
        // A contact is formatted as name followed by (tel:mobile).
        assertEquals("张三(tel:13800000001)", info.get(0).getString("fzrxx"));
        assertEquals("李四(tel:13800000002)", info.get(0).getString("xldxx"));
        assertEquals("后勤处", info.get(1).getString("unitName"));
        // No user holds a role for U2, so its contact fields are absent.
        assertEquals(null, info.get(1).get("fzrxx"));
        // Once resultCode becomes notGive, getReplyInfo returns no rows for a even though its
        // replies still exist.
        dao.update("proposal_info", Chain.make("resultCode", "notGive"), Cnd.where("id", "=", "a"));
        assertEquals(0, bean(ProposalHandlingProgressService.class).getReplyInfo("a").size());
    }
}
