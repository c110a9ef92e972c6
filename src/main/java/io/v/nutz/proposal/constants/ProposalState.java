/*
 * 提案流程节点状态码，按流程先后升序排列；proposal_state 表的 stateCode 取这些值。
 * 只含 Integer 常量：ProposalInfoServiceImpl.getProposalAllStateCode 逐个读取全部声明的字段。
 */
package io.v.nutz.proposal.constants;

public class ProposalState {

    // 未提交
    public static final Integer UNSUBMIT = 0;
    // 邀请附议
    public static final Integer INVIRTE = 100;
    // 代表团团长审查
    public static final Integer DELEGATION = 150;
    // 初审
    public static final Integer PREAUDIT = 200;
    // 立案初核
    public static final Integer CASE = 300;
    // 立案确认（承办单位）
    public static final Integer CASEUNIT = 350;
    // 执行主席阅示
    public static final Integer EXECUTORREAD = 400;
    // 分管领导阅示
    public static final Integer BRANCHLEADERREAD = 420;
    // 主要领导阅示
    public static final Integer PRINCIPALREAD = 450;
    // 承办单位答复
    public static final Integer UNITREPLY = 500;
    // 单位领导审核
    public static final Integer LEADERAUDIT = 600;
    // 答复初核
    public static final Integer CASE_CHECK = 700;
    // 答复落实
    public static final Integer UNIT_REPLY_IMPLEMENTATION = 800;
    // 反馈评分
    public static final Integer FEEDBACKSCORE = 900;
    // 办结
    public static final Integer FINISH = 1000;
}
