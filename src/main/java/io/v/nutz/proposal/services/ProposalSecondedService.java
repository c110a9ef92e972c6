/*
 * Declares a review reminder for a proposal, with a two-placeholder message template.
 */
package io.v.nutz.proposal.services;

public interface ProposalSecondedService {

    void sendMsgToHead(String proposalId);

    String TZ_TEMPLATE = "智慧工会提醒：{}老师，您好！[{}]提案待您审核，请您登录智慧工会平台进行审核，手机端进入方式：学校企业号-智慧工会-民主管理；PC端进入方式：智慧理工服务门户-智慧工会-提案管理系统。";

}
