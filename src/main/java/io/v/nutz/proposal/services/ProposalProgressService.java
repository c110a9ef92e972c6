/*
 * Reminder service whose notice template has {} placeholders for proposal titles and counts.
 */
package io.v.nutz.proposal.services;

public interface ProposalProgressService {

    /**
     * Implicitly public static final; the first line has one placeholder and the second line has
     * two.
     */
    String remindTemplate = "您的《{}》提案，已经附议完成，但还未提交，请关注！\n" +
            "您的《{}》提案，已经有（{}）人附议，但还没有达到提交的要求数量，请关注！\n";

    /**
     * 催办通知提案人的的提案（逾期未提交的或者必须参与通过的提案）
     */
    void remindProposalCreator(String proposalId);



}
