/*
 * Saves and edits the proposal configuration, switches which proposal-manner dictionary entries
 * are enabled, and schedules a one-time reminder task for proposal creators. edit saves the config
 * and then reschedules the reminder for the latest meeting with jdhkqzt 1.
 * setRemindTaskForProposalCreator always removes the existing reminder task first, so at most one
 * exists. remindProposalCreator loads one meeting's proposals that are still in the invite state,
 * with their seconder counts and creator details, and reminds the creator of each one whose count
 * reaches the configured seconder number.
 */
package io.v.nutz.proposal.services.impl;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.StrUtil;

import io.v.nutz.jdh.model.cb.Jdh_jdhxx;
import io.v.nutz.proposal.constants.ProposalState;
import io.v.nutz.proposal.models.ProposalConfig;
import io.v.nutz.proposal.services.ProposalConfigService;
import io.v.nutz.proposal.services.ProposalProgressService;
import io.v.nutz.service.impl.ViServiceImpl;
import io.v.nutz.sys.models.Sys_dict;
import io.v.nutz.sys.models.Sys_task;
import io.v.nutz.sys.services.SysDictService;
import io.v.nutz.task.job.ProposalRemindCreatorJob;
import io.v.nutz.task.services.TaskPlatformService;

import java.util.List;
import java.util.Map;

import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.aop.Aop;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.json.Json;
import org.nutz.lang.Strings;
import org.nutz.lang.util.NutMap;

/**
 * Service over ProposalConfig. remindProposalCreator fetches a config without any condition,
 * treating the table as holding one configuration.
 */
@IocBean(args = { "refer:dao" })
public class ProposalConfigServiceImpl extends ViServiceImpl<ProposalConfig>
        implements ProposalConfigService {

    // Registers and removes scheduled jobs that match Sys_task rows.
    @Inject
    private TaskPlatformService taskPlatformService;
    @Inject
    private SysDictService sysDictService;
    @Inject
    private ProposalProgressService proposalProgressService;


    public ProposalConfigServiceImpl(Dao dao) {
        super(dao);
    }

    @Override
    @Aop("txREAD_COMMITTED")
    public void add(ProposalConfig config) {
        dao().insertWith(config, null);
    }

    @Override
    @Aop("txREAD_COMMITTED")
    public void edit(ProposalConfig config, String[] mannerList) {
        // When the config has no master or slave unit config id yet, the linked record is inserted
        // first, before the config is updated.
        if (StrUtil.isBlank(config.getMasterUnitConfigId())) {
            dao().insertLinks(config, "masterUnitConfig");
        }
        if (StrUtil.isBlank(config.getSlaveUnitConfigId())) {
            dao().insertLinks(config, "slaveUnitConfig");
        }
        dao().updateWith(config, null);
        //禁用所有的，然后启用选中的
        Sys_dict dict = sysDictService.fetch(Cnd.where("code", "=", "proposal_manner"));
        sysDictService.update(Chain.make("disabled", true),
                Cnd.where("parentId", "=", Strings.sNull(dict.getId())));
        for (var s : mannerList) {
            sysDictService.update(Chain.make("disabled", false), Cnd.where("id", "=", s));
        }
        //设置调度
        Jdh_jdhxx latestJdh = dao().fetch(Jdh_jdhxx.class,
                Cnd.where("jdhkqzt", "=", 1).desc("jdhkqsj"));
        if (latestJdh != null) {
            setRemindTaskForProposalCreator(config, latestJdh.getId());
        }
    }

    @Override
    @Aop("txREAD_COMMITTED")
    public void setRemindTaskForProposalCreator(ProposalConfig config, String teacherMeetingId) {
        String jobClass = ProposalRemindCreatorJob.class.getCanonicalName();
        // The reminder task is found by its fixed name, and any previous one is removed from the
        // scheduler and from the table. When no reminder date is set, the method only removes it.
        Sys_task oldTask =
                dao().fetch(Sys_task.class, Cnd.where("name", "=", "提案人提醒"));
        if (oldTask != null) {
            taskPlatformService.delete(oldTask.getId(), oldTask.getId());
            dao().delete(oldTask);
        }

        if (config.getRemindProposalCreatorDate() != null) {
            Sys_task task = new Sys_task();
            task.setDisabled(false);
            task.setName("提案人提醒");
            task.setJobClass(jobClass);
            // The cron fixes second, minute, hour, day, month and year from the date, so it fires
            // once. For example, 08:30:15 on day 5 of month 3 formats as "15 30 08 05 03 ?"
            // followed by the year.
            String cron =
                    DateUtil.format(config.getRemindProposalCreatorDate(), "ss mm HH dd MM ? yyyy");
            task.setCron(cron);
            task.setData(Json.toJson(Map.of("teacherMeetingId", teacherMeetingId)));
            task.setNote(null);
            // The row is inserted first so it has an id, which is then passed as both the job name
            // and the group.
            dao().insert(task);
            taskPlatformService.add(task.getId(), task.getId(), task.getJobClass(), task.getCron(),
                    task.getNote(), task.getData());
        }
    }


    @Override
    public void remindProposalCreator(String teacherMeetingId) {
        // seconderNum is the threshold compared with each proposal's seconder count.
        ProposalConfig proposalConfig = dao().fetch(ProposalConfig.class);
        Integer seconderNum = proposalConfig.getSeconderNum();
        // Selects this meeting's proposals with manner code W01 that are in the invite state. It
        // returns one row per proposal, with creator details and the count of its agreeing seconders.
        Sql sql = Sqls.create("SELECT\n" + 
                "	info.id,\n" + 
                "	info.proposalName,\n" + 
                "	info.createUser,\n" + 
                "	info.stateCode,\n" + 
                "	u.loginname AS creatorLoginName,\n" + 
                "	u.username AS creatorUserName,\n" + 
                "	u.unitid AS creatorUnitId,\n" + 
                "	u.unitname AS creatorUnitName,\n" + 
                "	u.mobile AS creatorMobile,\n" + 
                "	count( ps.isAgree = 1 OR NULL ) as alreadySecondedCount\n" + 
                "FROM\n" + 
                "	proposal_info info\n" + 
                "	LEFT JOIN proposal_seconded ps ON ps.proposalId = info.id\n" + 
                "	LEFT JOIN user u on u.id = info.createUser\n" + 
                "WHERE\n" + 
                "	info.teacherMeetingId = @teacherMeetingId\n" + 
                "	AND info.mannerCode = 'W01'\n" + 
                "	AND info.stateCode = @inviteStateCode\n" + 
                "GROUP BY\n" + 
                "	info.id\n");
        sql.setParam("teacherMeetingId", teacherMeetingId);
        sql.setParam("inviteStateCode", ProposalState.INVIRTE);
        List<NutMap> list = listMap(sql);
        list.forEach(v->{
            int alreadySecondedCount = v.getInt("alreadySecondedCount");
            if(alreadySecondedCount >= seconderNum) {
                proposalProgressService.remindProposalCreator(v.getString("id"));
            }
        });

    }

}
