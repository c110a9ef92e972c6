/*
 * 定时任务平台：在 Ioc 中名为 scheduler 的 Quartz 调度器上增删任务。任务名与分组都用 Sys_task 的 id；
 * add 按 cron 建立触发器，data（JSON 对象文本）的各项放入任务的 JobDataMap。
 */
package io.v.nutz.task.services;

import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.json.Json;
import org.nutz.lang.Lang;
import org.nutz.lang.Strings;
import org.quartz.CronScheduleBuilder;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;

@IocBean
public class TaskPlatformService {

    @Inject
    private Scheduler scheduler;

    public void add(String name, String group, String jobClass, String cron, String note, String data) {
        try {
            JobDataMap dataMap = new JobDataMap();
            if (Strings.isNotBlank(data)) {
                // Parses data as a JSON object and copies each top-level value, e.g.
                // {"teacherMeetingId":"m1"} lets the job read "m1" by that key; blank data leaves
                // the map empty.
                dataMap.putAll(Json.fromJsonAsMap(Object.class, data));
            }
            // Class.forName throws if jobClass is not found, and asSubclass throws
            // ClassCastException if the class does not implement Job.
            JobDetail job = JobBuilder.newJob(Class.forName(jobClass).asSubclass(Job.class))
                    .withIdentity(name, group)
                    .withDescription(note)
                    .usingJobData(dataMap)
                    .build();
            Trigger trigger = TriggerBuilder.newTrigger()
                    .withIdentity(name, group)
                    .withSchedule(CronScheduleBuilder.cronSchedule(cron))
                    .build();
            // Job and trigger share one name and group, so adding a task whose id is already
            // scheduled fails with ObjectAlreadyExistsException instead of replacing it.
            scheduler.scheduleJob(job, trigger);
        } catch (Exception e) {
            // Lang.wrapThrow rethrows checked Quartz and reflection exceptions unchecked, so
            // callers need no throws clause.
            throw Lang.wrapThrow(e);
        }
    }

    // 删除任务及其触发器；调度器中没有该任务时什么也不做
    public void delete(String name, String group) {
        try {
            scheduler.deleteJob(JobKey.jobKey(name, group));
        } catch (Exception e) {
            throw Lang.wrapThrow(e);
        }
    }
}
