/*
 * 代表团团长审核提醒测试：sendMsgToHead 找出提案所在代表团的团长，给他们合推一条待办。
 */
package io.v.nutz.proposal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.v.nutz.IocTestBase;
import io.v.nutz.proposal.services.ProposalSecondedService;
import io.v.nutz.todoTask.TodoTask;
import io.v.nutz.todoTask.TodoTaskEnum;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;

class ProposalSecondedServiceTest extends IocTestBase {

    /**
     * The role id that, paired with a dbtid, marks a user as head of that delegation.
     */
    private static final String HEAD = "c1765c03459840c2b621d140f575c869";

    private void user(String id, String roleId, String dbtid) {
        dao.insert("sys_user", Chain.make("id", id).add("loginname", "L" + id).add("username", "U" + id));
        dao.insert("sys_user_role", Chain.make("userId", id).add("roleId", roleId).add("dbtid", dbtid));
    }

    // 只有本代表团的团长成为处理人（别团团长、本团其他角色不算），发起人为提案人
    @Test
    void pushesOneTodoForTheDelegationHeads() {
        user("c", "2b17b5d68c754914b4637dddb66ea4ed", "d1");
        user("h1", HEAD, "d1");
        user("h2", HEAD, "d1");
        user("h3", HEAD, "d2");
        dao.insert("proposal_info", Chain.make("id", "p1").add("proposalName", "食堂改造").add("createUser", "c").add("delegationId", "d1"));
        // The subject is built from the proposal name. Processor ids are sorted before comparing
        // because the expected set, Lh1 and Lh2, is checked without relying on insertion order.
        bean(ProposalSecondedService.class).sendMsgToHead("p1");
        List<TodoTask> tasks = dao.query(TodoTask.class, Cnd.where("bizId", "=", "p1"));
        assertEquals(1, tasks.size());
        TodoTask task = tasks.get(0);
        assertEquals("【提案】食堂改造--团长审核", task.getSubject());
        assertEquals("Lc", task.getInitiatorId());
        assertEquals("团长审核", task.getBizType());
        assertEquals(TodoTaskEnum.TaskStatus.ACTIVE.name(), task.getStatus());
        List<String> processors = task.getProcessors().stream().map(TodoTask.Processor::getProcessorId).sorted().collect(Collectors.toList());
        assertEquals(List.of("Lh1", "Lh2"), processors);
    }

    // 代表团没有团长时不推待办
    @Test
    void pushesNothingWithoutHeads() {
        user("c", "2b17b5d68c754914b4637dddb66ea4ed", "d1");
        dao.insert("proposal_info", Chain.make("id", "p1").add("proposalName", "食堂改造").add("createUser", "c").add("delegationId", "d1"));
        bean(ProposalSecondedService.class).sendMsgToHead("p1");
        assertEquals(0, dao.count(TodoTask.class));
    }
}
