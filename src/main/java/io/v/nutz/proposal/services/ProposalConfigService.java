/*
 * Service for proposal configuration. add and edit save a ProposalConfig and also rework the state
 * machine of the workflow nodes. setRemindTaskForProposalCreator schedules a reminder task for a
 * meeting, and remindProposalCreator runs the reminder.
 */
package io.v.nutz.proposal.services;

import io.v.nutz.proposal.models.ProposalConfig;

public interface ProposalConfigService {

    /**
     * 添加提案配置，并修改流程节点状态机
     *
     * @param proposalConfig
     */
    void add(ProposalConfig proposalConfig);


    /**
     * 修改提案配置，并修改流程节点状态机
     * @param config
     * @param mannerList
     */
    void edit(ProposalConfig config, String[] mannerList);

    /**
     * 设置写提案催办提醒通知定时任务
     *
     * @param proposalConfig
     */
    void setRemindTaskForProposalCreator(ProposalConfig proposalConfig , String teacherMeetingId);

    /**
     * 催办通知提案人的的提案（逾期未提交的或者必须参与通过的提案）
     */
    void remindProposalCreator(String teacherMeetingId);
}
