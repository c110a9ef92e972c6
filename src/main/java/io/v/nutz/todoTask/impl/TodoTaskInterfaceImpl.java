/*
 * 待办任务接口的本程序实现：任务行记在 todo_task 表里（插入、更新、删除），
 * 之后 dao().fetch(TodoTask.class, taskId) 即可取到。
 */
package io.v.nutz.todoTask.impl;

import io.v.nutz.todoTask.TodoTask;
import io.v.nutz.todoTask.TodoTaskInterface;

import org.nutz.dao.Dao;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;

@IocBean(name = "todoTaskInterface")
public class TodoTaskInterfaceImpl implements TodoTaskInterface {

    /**
     * Ioc fills this when it creates the bean. An instance made with new would leave it null.
     */
    @Inject
    private Dao dao;

    @Override
    public void pushTask(TodoTask task) {
        dao.insert(task);
    }

    @Override
    public void updateTask(TodoTask task) {
        dao.update(task);
    }

    @Override
    public void deleteTask(TodoTask task) {
        dao.delete(task);
    }
}
