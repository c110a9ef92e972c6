package io.v.nutz.proposal.services.impl;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.StrUtil;

import io.v.nutz.base.service.BaseService;
import io.v.nutz.base.utils.MsgApi;
import io.v.nutz.proposal.models.ProposalConfig;
import io.v.nutz.proposal.models.ProposalInfo;
import io.v.nutz.proposal.models.ProposalSeconded;
import io.v.nutz.proposal.services.ProposalSecondedService;
import io.v.nutz.service.impl.ViServiceImpl;
import io.v.nutz.sys.models.Sys_user;
import io.v.nutz.todoTask.TodoTask;
import io.v.nutz.todoTask.TodoTaskEnum;
import io.v.nutz.todoTask.TodoTaskInterface;
import io.v.nutz.web.commons.base.Globals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Lang;
import org.nutz.lang.random.R;
import org.nutz.lang.util.NutMap;

@IocBean(args = {"refer:dao"})
public class ProposalSecondedServiceImpl extends ViServiceImpl<ProposalSeconded> implements ProposalSecondedService {

    @Inject
    private MsgApi msgApi;
    @Inject
    private BaseService baseService;
    @Inject
    private TodoTaskInterface todoTaskInterface;

    public ProposalSecondedServiceImpl(Dao dao) {
        super(dao);
    }

    @Override
    public void sendMsgToHead(String proposalId) {
        ProposalInfo info = dao().fetch(ProposalInfo.class, proposalId);
        ProposalConfig config = dao().fetch(ProposalConfig.class);
        Sys_user sysUser = dao().fetch(Sys_user.class, info.getCreateUser());
        // dbtid is unqualified and resolved against the joined tables; @tzRoleId and @dbtId are
        // bound on the following lines.
        Sql sql = Sqls.fetchRecord("""
                SELECT
                	u.username,
                	u.mobile,
                	u.unitid,
                	u.unitname,
                	u.loginname
                FROM
                	`user` u
                	LEFT JOIN sys_user_role sur ON sur.userid = u.id
                WHERE
                	sur.roleId = @tzRoleId
                	AND dbtid = @dbtId
                """);
        sql.setParam("dbtId", info.getDelegationId());
        sql.setParam("tzRoleId", "c1765c03459840c2b621d140f575c869");

        List<NutMap> listMap = baseService.listMap(sql);
        if (Lang.isNotEmpty(listMap)) {
            // 逐个发送
            List<TodoTask.Processor> processors = new ArrayList<>();
            listMap.forEach(v -> {
                // Each message gets its own recipient list with a single touser entry, so heads
                // are messaged one call at a time.
                ArrayList<Map> list = new ArrayList<>();
                list.add(Map.of("touser", v.getString("loginname"))); // 接收人
                // The {} slots are filled in order by the head's username and then the proposal
                // name.
                msgApi.sendMsg(StrUtil.format(TZ_TEMPLATE, v.getString("username"), info.getProposalName()), list, List.of(Map.of("tool", MsgApi.sendTool.wechat_enterprise.name())));
                // 记录待办
                TodoTask.Processor pro = new TodoTask.Processor();
                pro.setProcessorId(v.getString("loginname"));
                processors.add(pro);
            });
            // 记录待办
            TodoTask todoTask = new TodoTask();
            todoTask.setTaskId(TodoTaskInterface.createTaskId(R.UU16()));
            String taskName = "【提案】%s%s".formatted(info.getProposalName(), "--团长审核");
            todoTask.setSubject(taskName);
            todoTask.setInitiatorId(sysUser.getLoginname());

            todoTask.setPcViewUrl(Globals.AppDomain + "/platform/proposal/transact/delegation");
            todoTask.setH5ViewUrl(Globals.AppDomain + "/platform/mobile/proposal/delegation");
            todoTask.setBizId(proposalId);
            todoTask.setBizType("团长审核");
            todoTask.setStatus(TodoTaskEnum.TaskStatus.ACTIVE.name());
            todoTask.setCreateTime(DateUtil.now());
            // All heads share this one task as processors rather than each getting their own.
            todoTask.setProcessors(processors);
            todoTaskInterface.pushTask(todoTask);

        }
    }
}
