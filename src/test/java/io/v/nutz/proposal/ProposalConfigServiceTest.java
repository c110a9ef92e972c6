/*
 * ProposalConfigService 的测试：保存与修改提案配置（答复配置、提案方式字典、最新开启的教代会的提醒调度），
 * 提案人提醒挑选的提案与提案人，提醒任务的调度、到点执行、替换与删除。
 * 替身 MsgApi 只把要发的消息写进日志（slf4j-simple 写到 System.err），测试从截下的 System.err 读出发送的内容。
 */
package io.v.nutz.proposal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.hutool.core.date.DateUtil;

import io.v.nutz.IocTestBase;
import io.v.nutz.proposal.constants.ProposalState;
import io.v.nutz.proposal.models.ProposalConfig;
import io.v.nutz.proposal.models.ProposalReplyConfig;
import io.v.nutz.proposal.services.ProposalConfigService;
import io.v.nutz.sys.models.Sys_dict;
import io.v.nutz.sys.models.Sys_task;
import io.v.nutz.task.job.ProposalRemindCreatorJob;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.json.Json;
import org.nutz.lang.random.R;
import org.quartz.JobKey;
import org.quartz.Scheduler;

class ProposalConfigServiceTest extends IocTestBase {

    /**
     * CONFIG is the id of the proposal config the tests fetch and edit; MANNER is the parentId
     * shared by the proposal manner dictionary entries.
     */
    private static final String CONFIG = "99fa4058c47462dde2e5f1e97f161514";
    private static final String MANNER = "d5d8b85fdbc49b27db5da2b84d73dc91";
    /**
     * Name by which the reminder's Sys_task row is found in the tests.
     */
    private static final String TASK = "提案人提醒";

    /**
     * Kept so restoreErr can put the original stream back, and so captured output still reaches
     * the console.
     */
    private final PrintStream stderr = System.err;
    private final ByteArrayOutputStream err = new ByteArrayOutputStream();

    @BeforeEach
    void captureErr() {
        // Every byte goes to both the buffer and the original stream; autoflush is on and the
        // stream is UTF-8, so err.toString(UTF_8) can read the Chinese message text.
        System.setErr(new PrintStream(new OutputStream() {
            public void write(int b) {
                err.write(b);
                stderr.write(b);
            }
        }, true, StandardCharsets.UTF_8));
    }

    @AfterEach
    void restoreErr() {
        // Without this, later tests would keep writing into this instance's buffer.
        System.setErr(stderr);
    }

    @Test
    void addInsertsConfigWithItsReplyConfigs() {
        ProposalConfig config = new ProposalConfig();
        config.setSeconderNum(3);
        config.setMasterUnitConfig(replyConfig(true));
        config.setSlaveUnitConfig(replyConfig(false));
        bean(ProposalConfigService.class).add(config);
        // fetchLinks loads the linked master and slave reply configs, which shows that add also
        // inserted both of them.
        ProposalConfig saved = dao.fetchLinks(dao.fetch(ProposalConfig.class, config.getId()), null);
        assertEquals(3, saved.getSeconderNum());
        assertTrue(saved.getMasterUnitConfig().getIsFirstReply());
        assertFalse(saved.getSlaveUnitConfig().getIsFirstReply());
    }

    // 缺的协办配置先插入；提案方式只启用选中的；提醒排给最新开启的教代会
    @Test
    void editSavesConfigSwitchesMannersAndSchedulesLatestOpenMeeting() {
        // m1 and m2 are open (jdhkqzt 1) and m3 is closed even though it is the latest, so the
        // latest open meeting is m2 by jdhkqsj.
        meeting("m1", 1, "2024-01-01 09:00:00");
        meeting("m2", 1, "2025-01-01 09:00:00");
        meeting("m3", 0, "2026-01-01 09:00:00");
        // w03 starts disabled and is selected, w02 is not selected, and x has another parent, so
        // the only disabled row afterwards must be w02: w03 is enabled and x is left alone.
        dict("w01", MANNER, false);
        dict("w02", MANNER, false);
        dict("w03", MANNER, true);
        dict("x", "other", false);
        ProposalConfig config = dao.fetchLinks(dao.fetch(ProposalConfig.class, CONFIG), null);
        config.setSeconderNum(5);
        config.getMasterUnitConfig().setIsFirstReply(false);
        // Clearing the slave id while setting a new slave config makes edit insert a new reply
        // config; the assertion below checks that the saved id is not that fixed id.
        config.setSlaveUnitConfigId(null);
        config.setSlaveUnitConfig(replyConfig(true));
        // Three days ahead, so the reminder is scheduled but cannot fire during the test.
        config.setRemindProposalCreatorDate(DateUtil.offsetDay(new Date(), 3));
        bean(ProposalConfigService.class).edit(config, new String[] {"w01", "w03"});
        ProposalConfig saved = dao.fetchLinks(dao.fetch(ProposalConfig.class, CONFIG), null);
        assertEquals(5, saved.getSeconderNum());
        assertFalse(saved.getMasterUnitConfig().getIsFirstReply());
        assertNotEquals("ddd770d866d8d6067ef9be5f8fa6f896", saved.getSlaveUnitConfigId());
        assertTrue(saved.getSlaveUnitConfig().getIsFirstReply());
        List<Sys_dict> disabled = dao.query(Sys_dict.class, Cnd.where("disabled", "=", true));
        assertEquals(List.of("w02"), disabled.stream().map(Sys_dict::getId).toList());
        Sys_task task = dao.fetch(Sys_task.class, Cnd.where("name", "=", TASK));
        // The task's data is a JSON map whose teacherMeetingId names the meeting the reminder is
        // for.
        assertEquals("m2", Json.fromJsonAsMap(String.class, task.getData()).get("teacherMeetingId"));
    }

    // 只提醒本次会议、W01、邀请附议中且同意附议数达到配置人数的提案的提案人，消息只说附议已完成
    @Test
    void remindPicksInvitedW01ProposalsOfTheMeetingWithEnoughSeconders() {
        user("u1", "zhang");
        user("u2", "li");
        // p1 matches every condition with two agreeing rows plus one with a null isAgree. p2 has
        // only one agreement plus a refusal, so it falls short where p1's two agreements are
        // enough. p3 differs only by manner, p4 only by state and p5 only by meeting.
        proposal("p1", "u1", "m1", "W01", ProposalState.INVIRTE, 2);
        seconded("p1", null);
        proposal("p2", "u2", "m1", "W01", ProposalState.INVIRTE, 1);
        seconded("p2", false);
        proposal("p3", "u2", "m1", "W02", ProposalState.INVIRTE, 2);
        proposal("p4", "u2", "m1", "W01", ProposalState.DELEGATION, 2);
        proposal("p5", "u2", "m2", "W01", ProposalState.INVIRTE, 2);
        bean(ProposalConfigService.class).remindProposalCreator("m1");
        String log = err.toString(StandardCharsets.UTF_8);
        // The number of split pieces minus one equals the number of times the recipient marker
        // occurs, so exactly one message was sent.
        assertEquals(1, log.split("接收人=").length - 1);
        assertTrue(log.contains("接收人=[{touser=zhang}]"));
        assertTrue(log.contains("内容=您的《提案p1》提案，已经附议完成，但还未提交，请关注！\n\n"));
    }

    @Test
    void scheduledReminderFiresAndRemindsTheMeetingsCreators() throws Exception {
        user("u1", "zhang");
        proposal("p1", "u1", "m1", "W01", ProposalState.INVIRTE, 2);
        ProposalConfig config = dao.fetch(ProposalConfig.class, CONFIG);
        // Three seconds ahead, so the job fires while the loop below is polling.
        config.setRemindProposalCreatorDate(DateUtil.offsetSecond(new Date(), 3));
        bean(ProposalConfigService.class).setRemindTaskForProposalCreator(config, "m1");
        Sys_task task = dao.fetch(Sys_task.class, Cnd.where("name", "=", TASK));
        assertEquals(ProposalRemindCreatorJob.class.getName(), task.getJobClass());
        // Right after scheduling, nothing has been sent yet, which shows the message comes from
        // the scheduled job and not from setRemindTaskForProposalCreator itself.
        assertFalse(err.toString(StandardCharsets.UTF_8).contains("touser=zhang"));
        String sent = "《提案p1》提案，已经附议完成，但还未提交，请关注！";
        // Polls up to 100 times at 100 ms intervals, giving the job about ten seconds to log the
        // message.
        for (int i = 0; i < 100 && !err.toString(StandardCharsets.UTF_8).contains(sent); i++) {
            Thread.sleep(100);
        }
        assertTrue(err.toString(StandardCharsets.UTF_8).contains(sent));
    }

    // 再次设置替换旧任务（表中与调度器中）；没有提醒时间时只删除旧任务
    @Test
    void oldTaskIsReplacedAndNoDateOnlyRemovesIt() throws Exception {
        ProposalConfigService service = bean(ProposalConfigService.class);
        // The Quartz scheduler bean named scheduler, queried directly so the test can check the
        // registered jobs and not only the table rows.
        Scheduler scheduler = ioc.get(Scheduler.class, "scheduler");
        ProposalConfig config = dao.fetch(ProposalConfig.class, CONFIG);
        config.setRemindProposalCreatorDate(DateUtil.offsetDay(new Date(), 3));
        service.setRemindTaskForProposalCreator(config, "m1");
        // The old id is kept because job keys use the task id as both name and group, and the old
        // job must no longer exist after the second call.
        String old = dao.fetch(Sys_task.class, Cnd.where("name", "=", TASK)).getId();
        service.setRemindTaskForProposalCreator(config, "m2");
        List<Sys_task> tasks = dao.query(Sys_task.class, null);
        assertEquals(1, tasks.size());
        assertTrue(tasks.get(0).getData().contains("m2"));
        assertFalse(scheduler.checkExists(JobKey.jobKey(old, old)));
        JobKey current = JobKey.jobKey(tasks.get(0).getId(), tasks.get(0).getId());
        assertTrue(scheduler.checkExists(current));
        // With the date cleared, the next call must remove both the table row and the scheduled
        // job without creating new ones.
        config.setRemindProposalCreatorDate(null);
        service.setRemindTaskForProposalCreator(config, "m2");
        assertEquals(0, dao.count(Sys_task.class));
        assertFalse(scheduler.checkExists(current));
    }

    private ProposalReplyConfig replyConfig(boolean first) {
        ProposalReplyConfig c = new ProposalReplyConfig();
        c.setIsNeedReply(true);
        c.setIsFirstReply(first);
        return c;
    }

    private void meeting(String id, int open, String time) {
        dao.insert("jdh_jdhxx", Chain.make("id", id).add("jdhkqzt", open).add("jdhkqsj", time));
    }

    private void dict(String id, String parentId, boolean disabled) {
        dao.insert("sys_dict", Chain.make("id", id).add("code", id).add("parentId", parentId).add("disabled", disabled));
    }

    private void user(String id, String loginname) {
        dao.insert("sys_user", Chain.make("id", id).add("loginname", loginname).add("username", loginname));
    }

    private void proposal(String id, String creator, String meeting, String manner, int state, int agreed) {
        dao.insert("proposal_info", Chain.make("id", id).add("proposalName", "提案" + id).add("createUser", creator)
                .add("teacherMeetingId", meeting).add("mannerCode", manner).add("stateCode", state));
        for (int i = 0; i < agreed; i++) {
            seconded(id, true);
        }
    }

    private void seconded(String proposalId, Boolean agree) {
        dao.insert("proposal_seconded", Chain.make("id", R.UU16()).add("proposalId", proposalId).add("isAgree", agree));
    }
}
