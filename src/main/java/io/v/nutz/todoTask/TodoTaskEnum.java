/*
 * Holds the two states a to-do task can take: active or complete.
 */
package io.v.nutz.todoTask;

public class TodoTaskEnum {

    /**
     * 待办任务状态
     */
    public enum TaskStatus {
        ACTIVE,
        COMPLETE
    }
}
