/*
 * 待办任务（表 todo_task）：程序自己记下的待办，以 taskId 为键，bizId 为所属提案 id；
 * processors 为处理人列表，存为 JSON 文本。
 */
package io.v.nutz.todoTask;

import java.util.List;

import org.nutz.dao.entity.annotation.ColDefine;
import org.nutz.dao.entity.annotation.ColType;
import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Table;

@Table("todo_task")
public class TodoTask {

    /**
     * 任务 id（TodoTaskInterface.createTaskId 生成）
     */
    @Name
    private String taskId;

    /**
     * 标题
     */
    @Column
    private String subject;

    /**
     * 发起人登录名
     */
    @Column
    private String initiatorId;

    @Column
    private String pcViewUrl;

    @Column
    private String h5ViewUrl;

    /**
     * 业务 id（提案 id）
     */
    @Column
    private String bizId;

    @Column
    private String bizType;

    /**
     * 状态：TodoTaskEnum.TaskStatus 的名字
     */
    @Column
    private String status;

    @Column
    private String createTime;

    /**
     * 处理人列表（JSON）
     */
    @Column
    @ColDefine(type = ColType.MYSQL_JSON)
    private List<Processor> processors;

    /**
     * 实际处理人登录名（完成时填写）
     */
    @Column
    private String processorId;

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    /**
     * initiatorId holds a login name, not a sys_user id, despite its Id suffix.
     */
    public String getInitiatorId() {
        return initiatorId;
    }

    public void setInitiatorId(String initiatorId) {
        this.initiatorId = initiatorId;
    }

    public String getPcViewUrl() {
        return pcViewUrl;
    }

    public void setPcViewUrl(String pcViewUrl) {
        this.pcViewUrl = pcViewUrl;
    }

    public String getH5ViewUrl() {
        return h5ViewUrl;
    }

    public void setH5ViewUrl(String h5ViewUrl) {
        this.h5ViewUrl = h5ViewUrl;
    }

    /**
     * bizId holds the proposal id, so every task of one proposal shares it and they can be found
     * or closed together by that value.
     */
    public String getBizId() {
        return bizId;
    }

    public void setBizId(String bizId) {
        this.bizId = bizId;
    }

    public String getBizType() {
        return bizType;
    }

    public void setBizType(String bizType) {
        this.bizType = bizType;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    /**
     * The list is kept in a MySQL JSON column, where each Processor becomes an object with a
     * single processorId key, e.g. [{"processorId":"a01"},{"processorId":"b02"}].
     */
    public List<Processor> getProcessors() {
        return processors;
    }

    public void setProcessors(List<Processor> processors) {
        this.processors = processors;
    }

    /**
     * Distinct from processors: that list names everyone the task is assigned to, while this holds
     * the one login name of who actually handled it.
     */
    public String getProcessorId() {
        return processorId;
    }

    public void setProcessorId(String processorId) {
        this.processorId = processorId;
    }

    /**
     * 处理人
     */
    public static class Processor {

        /**
         * 处理人登录名
         */
        private String processorId;

        /**
         * Processor has only this property, so its JSON form is a one-key object.
         */
        public String getProcessorId() {
            return processorId;
        }

        public void setProcessorId(String processorId) {
            this.processorId = processorId;
        }
    }
}
