/*
 * 提案主表 proposal_info。审核意见 id 列表（preAuditId、caseCheckAuditId、secretaryOpinions）
 * 以 JSON 数组文本存放，SQL 用 JSON_CONTAINS 和 Json.fromJsonAs... 读取。
 */
package io.v.nutz.proposal.models;

import java.util.List;

import org.nutz.dao.entity.annotation.ColDefine;
import org.nutz.dao.entity.annotation.ColType;
import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.EL;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Prev;
import org.nutz.dao.entity.annotation.Table;

/**
 * Field names map straight to column names. The three List<String> fields can hold several audit
 * record ids each. caseAuditId, caseUnitAuditId and executorOpinion each hold a single id.
 * stateCode takes one of the ProposalState constants.
 */
@Table("proposal_info")
public class ProposalInfo {

    // 主键，插入时生成 uuid
    @Name
    @Prev(els = @EL("uuid()"))
    private String id;

    // 提案名称
    @Column
    private String proposalName;

    // 提案号
    @Column
    private String proposalCode;

    // 旧提案号（重新立案前的编号）
    @Column
    private String oldProposalCode;

    // 提案类型 id（proposal_type）
    @Column
    private String typeId;

    // 提案方式字典编码
    @Column
    private String mannerCode;

    // 立案结果：determine / opinion / notGive
    @Column
    private String resultCode;

    // 立案级别字典编码
    @Column
    private String determineTypeCode;

    // 流程节点状态码（proposal_state.stateCode）
    @Column
    private Integer stateCode;

    // 提案人 id
    @Column
    private String createUser;

    // 创建时间
    @Column
    private String createTime;

    // 教代会 id
    @Column
    private String teacherMeetingId;

    // 代表团 id
    @Column
    private String delegationId;

    // 专门委员会 id
    @Column
    private String committeeId;

    // 案由
    @Column
    private String brief;

    // 措施建议
    @Column
    private String measures;

    // 初审审核记录 id 列表
    @Column
    @ColDefine(type = ColType.MYSQL_JSON)
    private List<String> preAuditId;

    // 立案审核记录 id
    @Column
    private String caseAuditId;

    // 承办单位确认审核记录 id
    @Column
    private String caseUnitAuditId;

    // 执行主席阅示审核记录 id
    @Column
    private String executorOpinion;

    // 主要领导（秘书处）阅示审核记录 id 列表
    @Column
    @ColDefine(type = ColType.MYSQL_JSON)
    private List<String> secretaryOpinions;

    // 办结校验审核记录 id 列表
    @Column
    @ColDefine(type = ColType.MYSQL_JSON)
    private List<String> caseCheckAuditId;

    // 办结校验：是否需要再次答复
    @Column
    private Boolean caseCheckNeedSecondReply;

    // 办结校验：再次答复是否需要领导审核
    @Column
    private Boolean caseCheckNeedSecondAudit;

    // 办结校验结果
    @Column
    private String caseCheckResult;

    /**
     * The uuid() expression sets the id before insert, so after the insert the caller can read the
     * new id from this object.
     */
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getProposalName() {
        return proposalName;
    }

    public void setProposalName(String proposalName) {
        this.proposalName = proposalName;
    }

    /**
     * Both codes are plain strings. No format or uniqueness is enforced here.
     */
    public String getProposalCode() {
        return proposalCode;
    }

    public void setProposalCode(String proposalCode) {
        this.proposalCode = proposalCode;
    }

    public String getOldProposalCode() {
        return oldProposalCode;
    }

    public void setOldProposalCode(String oldProposalCode) {
        this.oldProposalCode = oldProposalCode;
    }

    public String getTypeId() {
        return typeId;
    }

    public void setTypeId(String typeId) {
        this.typeId = typeId;
    }

    public String getMannerCode() {
        return mannerCode;
    }

    public void setMannerCode(String mannerCode) {
        this.mannerCode = mannerCode;
    }

    /**
     * Nothing here restricts resultCode to determine, opinion or notGive, so any other text or
     * null is stored as given.
     */
    public String getResultCode() {
        return resultCode;
    }

    public void setResultCode(String resultCode) {
        this.resultCode = resultCode;
    }

    public String getDetermineTypeCode() {
        return determineTypeCode;
    }

    public void setDetermineTypeCode(String determineTypeCode) {
        this.determineTypeCode = determineTypeCode;
    }

    /**
     * stateCode is a boxed Integer, like the ProposalState constants, so compare it with equals.
     * For codes above 127, such as 200, two Integer objects that both hold 200 can still differ
     * under ==.
     */
    public Integer getStateCode() {
        return stateCode;
    }

    /**
     * Nothing here checks that the new code exists in proposal_state. The change reaches the table
     * only when the row is saved.
     */
    public void setStateCode(Integer stateCode) {
        this.stateCode = stateCode;
    }

    public String getCreateUser() {
        return createUser;
    }

    public void setCreateUser(String createUser) {
        this.createUser = createUser;
    }

    /**
     * createTime is a String, not a Date, so ordering by it is textual. Strings in the yyyy-MM-dd
     * HH:mm:ss form that DateUtil.getDateTime makes sort in time order.
     */
    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getTeacherMeetingId() {
        return teacherMeetingId;
    }

    public void setTeacherMeetingId(String teacherMeetingId) {
        this.teacherMeetingId = teacherMeetingId;
    }

    public String getDelegationId() {
        return delegationId;
    }

    public void setDelegationId(String delegationId) {
        this.delegationId = delegationId;
    }

    public String getCommitteeId() {
        return committeeId;
    }

    public void setCommitteeId(String committeeId) {
        this.committeeId = committeeId;
    }

    public String getBrief() {
        return brief;
    }

    public void setBrief(String brief) {
        this.brief = brief;
    }

    public String getMeasures() {
        return measures;
    }

    public void setMeasures(String measures) {
        this.measures = measures;
    }

    /**
     * Returns the stored list itself, so adding an id to it changes this object. The list is null
     * when it was never set.
     */
    public List<String> getPreAuditId() {
        return preAuditId;
    }

    public void setPreAuditId(List<String> preAuditId) {
        this.preAuditId = preAuditId;
    }

    public String getCaseAuditId() {
        return caseAuditId;
    }

    public void setCaseAuditId(String caseAuditId) {
        this.caseAuditId = caseAuditId;
    }

    public String getCaseUnitAuditId() {
        return caseUnitAuditId;
    }

    public void setCaseUnitAuditId(String caseUnitAuditId) {
        this.caseUnitAuditId = caseUnitAuditId;
    }

    public String getExecutorOpinion() {
        return executorOpinion;
    }

    public void setExecutorOpinion(String executorOpinion) {
        this.executorOpinion = executorOpinion;
    }

    /**
     * secretaryOpinions, like preAuditId and caseCheckAuditId, is a list, so one proposal can
     * carry more than one audit id for this step.
     */
    public List<String> getSecretaryOpinions() {
        return secretaryOpinions;
    }

    public void setSecretaryOpinions(List<String> secretaryOpinions) {
        this.secretaryOpinions = secretaryOpinions;
    }

    public List<String> getCaseCheckAuditId() {
        return caseCheckAuditId;
    }

    public void setCaseCheckAuditId(List<String> caseCheckAuditId) {
        this.caseCheckAuditId = caseCheckAuditId;
    }

    /**
     * Boolean, so besides true and false it can be null. if (getCaseCheckNeedSecondReply()) throws
     * NullPointerException on a null, while Boolean.TRUE.equals treats a null as false. The same
     * holds for caseCheckNeedSecondAudit.
     */
    public Boolean getCaseCheckNeedSecondReply() {
        return caseCheckNeedSecondReply;
    }

    public void setCaseCheckNeedSecondReply(Boolean caseCheckNeedSecondReply) {
        this.caseCheckNeedSecondReply = caseCheckNeedSecondReply;
    }

    public Boolean getCaseCheckNeedSecondAudit() {
        return caseCheckNeedSecondAudit;
    }

    public void setCaseCheckNeedSecondAudit(Boolean caseCheckNeedSecondAudit) {
        this.caseCheckNeedSecondAudit = caseCheckNeedSecondAudit;
    }

    /**
     * caseCheckResult is free text, and no set of values is defined for it here.
     */
    public String getCaseCheckResult() {
        return caseCheckResult;
    }

    public void setCaseCheckResult(String caseCheckResult) {
        this.caseCheckResult = caseCheckResult;
    }
}
