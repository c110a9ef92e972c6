/*
 * 待办任务接口：推送、更新、删除待办。企业待办平台在此不可达，实现类把任务记在本库的 todo_task 表里。
 */
package io.v.nutz.todoTask;

public interface TodoTaskInterface {

    /**
     * 由一个唯一串生成任务 id；任务只记在本库，这个串本身即可作 id
     */
    static String createTaskId(String uniqueId) {
        return uniqueId;
    }

    /**
     * 推送（新建）待办
     */
    void pushTask(TodoTask task);

    /**
     * 更新待办（如标记完成）
     */
    void updateTask(TodoTask task);

    /**
     * 删除待办
     */
    void deleteTask(TodoTask task);
}
