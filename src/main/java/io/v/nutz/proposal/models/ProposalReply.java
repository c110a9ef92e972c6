/*
 * 承办单位答复记录 proposal_reply：每个承办单位每轮答复一行（undertakeType 1 主办、2 协办），
 * 含答复、领导审批与落实情况。replyFiles 以 JSON 数组文本存放。
 */
package io.v.nutz.proposal.models;

import io.v.nutz.sys.models.Sys_file;

import java.util.Date;
import java.util.List;

import org.nutz.dao.entity.annotation.ColDefine;
import org.nutz.dao.entity.annotation.ColType;
import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.EL;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Prev;
import org.nutz.dao.entity.annotation.Table;

/**
 * replyUnitId and replyNumber together tell one unit's rounds apart. leaderCheckNumber is a
 * separate counter, so the two counters on one row need not match.
 */
@Table("proposal_reply")
public class ProposalReply {

    // 主键，插入时生成 uuid
    @Name
    @Prev(els = @EL("uuid()"))
    private String id;

    // 所属提案 id
    @Column
    private String proposalId;

    // 答复单位 id（proposal_undertake）
    @Column
    private String replyUnitId;

    // 承办类型（1:主办 2:协办）
    @Column
    private Integer undertakeType;

    // 答复轮次
    @Column
    private Integer replyNumber;

    // 领导审批轮次
    @Column
    private Integer leaderCheckNumber;

    // 是否已答复
    @Column
    private Boolean isReply;

    // 答复人 id
    @Column
    private String replyPersonId;

    // 答复时间
    @Column
    private String replyTime;

    // 答复人签名 id
    @Column
    private String replySignId;

    // 答复内容
    @Column
    private String replyContent;

    // 办理意见
    @Column
    private String handleOpinion;

    // 答复附件
    @Column
    @ColDefine(type = ColType.MYSQL_JSON)
    private List<Sys_file> replyFiles;

    // 答复待办任务 id
    @Column
    private String replyTaskId;

    // 领导是否已审批
    @Column
    private Boolean isLeaderAudit;

    // 审批领导 id
    @Column
    private String leaderId;

    // 领导审批时间
    @Column
    private String leaderCheckTime;

    // 领导审批意见
    @Column
    private String leaderCheckOpinion;

    // 领导签名 id
    @Column
    private String leaderSignId;

    // 领导审批待办任务 id
    @Column
    private String leaderAuditReplyTaskId;

    // 是否已落实
    @Column
    private Boolean isImplementState;

    // 落实情况
    @Column
    private String implementState;

    // 落实时间
    @Column
    private Date implementStateDate;

    /**
     * The uuid() expression fills the id before insert.
     */
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getProposalId() {
        return proposalId;
    }

    public void setProposalId(String proposalId) {
        this.proposalId = proposalId;
    }

    public String getReplyUnitId() {
        return replyUnitId;
    }

    public void setReplyUnitId(String replyUnitId) {
        this.replyUnitId = replyUnitId;
    }

    /**
     * Only 1 (main unit) and 2 (assisting unit) are described. The Integer may also be null, so
     * compare it with equals, for example Integer.valueOf(1).equals(getUndertakeType()).
     */
    public Integer getUndertakeType() {
        return undertakeType;
    }

    public void setUndertakeType(Integer undertakeType) {
        this.undertakeType = undertakeType;
    }

    /**
     * Rounds are counted in this Integer. Nothing here starts the count at a given number or
     * increments it, so callers set each round explicitly.
     */
    public Integer getReplyNumber() {
        return replyNumber;
    }

    public void setReplyNumber(Integer replyNumber) {
        this.replyNumber = replyNumber;
    }

    public Integer getLeaderCheckNumber() {
        return leaderCheckNumber;
    }

    public void setLeaderCheckNumber(Integer leaderCheckNumber) {
        this.leaderCheckNumber = leaderCheckNumber;
    }

    /**
     * isReply, isLeaderAudit and isImplementState are Boolean and can be null, which is neither
     * true nor false. Boolean.TRUE.equals treats a null as false, while unboxing a null throws.
     */
    public Boolean getIsReply() {
        return isReply;
    }

    public void setIsReply(Boolean isReply) {
        this.isReply = isReply;
    }

    public String getReplyPersonId() {
        return replyPersonId;
    }

    public void setReplyPersonId(String replyPersonId) {
        this.replyPersonId = replyPersonId;
    }

    /**
     * replyTime and leaderCheckTime are Strings, while implementStateDate is a java.util.Date. The
     * Date has to be formatted, for example with DateUtil.format, before it can be shown next to
     * the others.
     */
    public String getReplyTime() {
        return replyTime;
    }

    public void setReplyTime(String replyTime) {
        this.replyTime = replyTime;
    }

    public String getReplySignId() {
        return replySignId;
    }

    public void setReplySignId(String replySignId) {
        this.replySignId = replySignId;
    }

    public String getReplyContent() {
        return replyContent;
    }

    public void setReplyContent(String replyContent) {
        this.replyContent = replyContent;
    }

    /**
     * handleOpinion is kept apart from replyContent, so each can be set without the other.
     */
    public String getHandleOpinion() {
        return handleOpinion;
    }

    public void setHandleOpinion(String handleOpinion) {
        this.handleOpinion = handleOpinion;
    }

    /**
     * replyFiles is stored in one column as a JSON array of Sys_file objects. The getter returns
     * the stored list itself, so changing that list changes this object.
     */
    public List<Sys_file> getReplyFiles() {
        return replyFiles;
    }

    public void setReplyFiles(List<Sys_file> replyFiles) {
        this.replyFiles = replyFiles;
    }

    /**
     * replyTaskId and leaderAuditReplyTaskId tie the row to the to-do tasks of its two steps, the
     * answer and the leader approval. Both are kept as plain id strings.
     */
    public String getReplyTaskId() {
        return replyTaskId;
    }

    public void setReplyTaskId(String replyTaskId) {
        this.replyTaskId = replyTaskId;
    }

    public Boolean getIsLeaderAudit() {
        return isLeaderAudit;
    }

    public void setIsLeaderAudit(Boolean isLeaderAudit) {
        this.isLeaderAudit = isLeaderAudit;
    }

    /**
     * The leader fields are independent of the reply fields. Setting them does not change isReply
     * or replyNumber.
     */
    public String getLeaderId() {
        return leaderId;
    }

    public void setLeaderId(String leaderId) {
        this.leaderId = leaderId;
    }

    public String getLeaderCheckTime() {
        return leaderCheckTime;
    }

    public void setLeaderCheckTime(String leaderCheckTime) {
        this.leaderCheckTime = leaderCheckTime;
    }

    public String getLeaderCheckOpinion() {
        return leaderCheckOpinion;
    }

    public void setLeaderCheckOpinion(String leaderCheckOpinion) {
        this.leaderCheckOpinion = leaderCheckOpinion;
    }

    public String getLeaderSignId() {
        return leaderSignId;
    }

    public void setLeaderSignId(String leaderSignId) {
        this.leaderSignId = leaderSignId;
    }

    public String getLeaderAuditReplyTaskId() {
        return leaderAuditReplyTaskId;
    }

    public void setLeaderAuditReplyTaskId(String leaderAuditReplyTaskId) {
        this.leaderAuditReplyTaskId = leaderAuditReplyTaskId;
    }

    public Boolean getIsImplementState() {
        return isImplementState;
    }

    public void setIsImplementState(Boolean isImplementState) {
        this.isImplementState = isImplementState;
    }

    /**
     * implementState holds the text of the follow-up, while isImplementState only flags whether it
     * is done. The two are set separately.
     */
    public String getImplementState() {
        return implementState;
    }

    public void setImplementState(String implementState) {
        this.implementState = implementState;
    }

    public Date getImplementStateDate() {
        return implementStateDate;
    }

    /**
     * The Date may be null; DateUtil.format then returns null.
     */
    public void setImplementStateDate(Date implementStateDate) {
        this.implementStateDate = implementStateDate;
    }
}
