/*
 * 催办测试：doUrge 记下催办人，给未办结单位有手机号的负责人、分管领导发短信，返回没有手机号的单位名。
 */
package io.v.nutz.proposal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cn.wizzer.framework.base.Result;

import io.v.nutz.IocTestBase;
import io.v.nutz.proposal.models.ProposalUrge;
import io.v.nutz.proposal.services.ProposalUrgeService;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.nutz.dao.Chain;

class ProposalUrgeServiceTest extends IocTestBase {

    /**
     * Role ids of the two contact roles that the urge reaches. Persons under any other role id are
     * ignored.
     */
    private static final String T01 = "2b17b5d68c754914b4637dddb66ea4ed", T03 = "15e6c978ddd492df1ab53dade256c8fa";

    @BeforeEach
    void data() {
        // Every test starts from proposal p1, and its name reappears inside the expected urge
        // text.
        dao.insert("proposal_info", Chain.make("id", "p1").add("proposalName", "食堂改造"));
    }

    // 单位 undertakeId 上的一个角色人员
    private void person(String id, String mobile, String roleId, String unitId) {
        dao.insert("sys_user", Chain.make("id", id).add("loginname", id).add("username", id).add("mobile", mobile));
        // The cbdwid column ties the role to a unit, which is how a person becomes that unit's
        // contact.
        dao.insert("sys_user_role", Chain.make("userId", id).add("roleId", roleId).add("cbdwid", unitId));
    }

    // finished：五个办理标记全为真
    private void unit(String id, boolean finished) {
        dao.insert("proposal_undertake", Chain.make("id", id).add("unitName", "单位" + id));
        // The first four flags are always true, so isCommitteePass alone decides whether the unit
        // counts as finished.
        dao.insert("proposal_relation_undertake", Chain.make("proposalId", "p1").add("undertakeId", id).add("isMake", true)
                .add("isReply", true).add("isMakePass", true).add("isReplyPass", true).add("isCommitteePass", finished));
    }

    // 未办结单位中无手机号的单位名返回；已办结单位与其他角色不参与
    @Test
    void urgesUnfinishedUnitsAndReturnsUnitsWithoutMobile() {
        unit("A", false);
        unit("B", false);
        unit("C", true);
        person("a1", "13800000001", T01, "A");
        // An empty mobile counts as missing, just like null, so unit B is reported.
        person("b1", "", T03, "B");
        // Unit C is finished, so its contact's missing mobile is not reported.
        person("c1", null, T01, "C");
        // A person with another role and no mobile does not put unit A in the result.
        person("x1", null, "153cba3fb88b4c88b7c1002f0eb63749", "A");
        Object back = bean(ProposalUrgeService.class).doUrge("p1");
        // Unit names are "单位" plus the id, so only B's name comes back.
        assertEquals(List.of("单位B"), back);
        List<ProposalUrge> urges = dao.query(ProposalUrge.class, null);
        // There is one record per call, not one per unit.
        assertEquals(1, urges.size());
        ProposalUrge urge = urges.get(0);
        assertEquals("p1", urge.getProposalId());
        // The urger fields match the admin account, not any person inserted by this test.
        assertEquals("admin", urge.getUrgeLoginName());
        assertEquals("系统管理员", urge.getUrgeUserName());
        assertEquals("21232f297a57a5a743894a0e4a801fc3", urge.getOperateUserId());
        assertEquals("您好，您有【'食堂改造'】提案尚未答复，请尽快登录智慧工会平台提案系统进行答复", urge.getUrgeContent());
    }

    // 没有未办结单位的负责人或分管领导：返回错误，催办记录照样留下
    @Test
    void errorsWhenNoUnfinishedUnitHasAContact() {
        unit("C", true);
        person("c1", "13800000003", T01, "C");
        // When no contact is found, doUrge returns a Result instead of a list, which is why the
        // cast is needed. Code 1 marks the error.
        Result r = (Result) bean(ProposalUrgeService.class).doUrge("p1");
        assertEquals("未找到单位负责人或分管校领导", r.getMsg());
        assertEquals(1, r.getCode());
        // The urge record is still written even though no contact was found.
        assertEquals(1, dao.count(ProposalUrge.class));
    }
}
