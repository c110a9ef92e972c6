/*
 * 定时任务记录（表 sys_task）：任务类、cron 表达式和传给任务的 JSON 数据；
 * 行的 id 同时作为调度器里的任务名和组名。
 */
package io.v.nutz.sys.models;

import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.EL;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Prev;
import org.nutz.dao.entity.annotation.Table;

/**
 * Entity for sys_task whose fields line up with the parameters of TaskPlatformService.add, with
 * the row id passed as both job name and group.
 */
@Table("sys_task")
public class Sys_task {

    @Name
    @Prev(els = {@EL("uuid()")})
    private String id;

    @Column
    private String name;

    /**
     * 任务类全名
     */
    @Column
    private String jobClass;

    /**
     * Quartz cron expression with a leading seconds field, e.g. "0 0 8 * * ?" fires daily at
     * 08:00; CronScheduleBuilder rejects an invalid one when the task is added.
     */
    @Column
    private String cron;

    /**
     * 任务数据（JSON）
     */
    @Column
    private String data;

    @Column
    private String note;

    /**
     * Boxed flag, null when unset; TaskPlatformService.add takes no disabled argument, so skipping
     * disabled tasks is up to whoever calls it.
     */
    @Column
    private Boolean disabled;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getJobClass() {
        return jobClass;
    }

    public void setJobClass(String jobClass) {
        this.jobClass = jobClass;
    }

    public String getCron() {
        return cron;
    }

    public void setCron(String cron) {
        this.cron = cron;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public Boolean getDisabled() {
        return disabled;
    }

    public void setDisabled(Boolean disabled) {
        this.disabled = disabled;
    }
}
