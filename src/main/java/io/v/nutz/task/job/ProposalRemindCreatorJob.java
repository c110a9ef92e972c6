/*
 * 提案人提醒任务：到点时对任务数据中的会议（teacherMeetingId）执行 ProposalConfigService.remindProposalCreator。
 * 实例由 Ioc 给出（非单例），调度器的 JobFactory 用 ioc.get(任务类) 取得，服务经 @Inject 注入。
 */
package io.v.nutz.task.job;

import io.v.nutz.proposal.services.ProposalConfigService;

import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.quartz.Job;
import org.quartz.JobExecutionContext;

/**
 * singleton = false gives each firing a fresh instance, so the job keeps no state between runs.
 */
@IocBean(singleton = false)
public class ProposalRemindCreatorJob implements Job {

    @Inject
    private ProposalConfigService proposalConfigService;

    @Override
    public void execute(JobExecutionContext context) {
        // getMergedJobDataMap combines job and trigger data; if the task's JSON lacked
        // teacherMeetingId, getString returns null and that null is passed on to the service.
        proposalConfigService.remindProposalCreator(context.getMergedJobDataMap().getString("teacherMeetingId"));
    }
}
