/*
 * 启动的测试：Ioc 建好、调度器运行、登录替身给出 admin 及其角色、开启的流程节点从库中读出。
 */
package io.v.nutz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.v.nutz.proposal.models.ProposalState;
import io.v.nutz.proposal.services.ProposalInfoService;
import io.v.nutz.util.ShiroUtil;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.quartz.Scheduler;

class StartTest extends IocTestBase {

    // 启动后：调度器在运行，admin 已登录并带有 sysadmin 角色，开启的流程节点从库中读出
    @Test
    void bootsSignsInAndListsEnabledStates() throws Exception {
        // The scheduler is looked up by bean name, and isStarted checks that boot started it, not
        // only created it.
        assertTrue(ioc.get(Scheduler.class, "scheduler").isStarted());
        assertEquals("admin", ShiroUtil.getPrincipalProperty("loginname"));
        assertTrue(ShiroUtil.hasRole("sysadmin"));
        List<ProposalState> states = bean(ProposalInfoService.class).getProposalEnableStateCode();
        // The count and order come from the seed inserts that IocTestBase replays before each
        // test. The test expects 15 enabled states with 未提交 first.
        assertEquals(15, states.size());
        assertEquals("未提交", states.get(0).getStateName());
    }
}
