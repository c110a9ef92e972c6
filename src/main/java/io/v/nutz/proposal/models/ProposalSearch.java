/*
 * 提案列表的检索条件表单（非实体）。
 */
package io.v.nutz.proposal.models;

public class ProposalSearch {

    // 是否已审核："true"/"false"，空为全部
    private String isAudit;

    // 提案人姓名或工号
    private String createUser;

    // 教代会 id
    private String meetingId;

    // 代表团 id
    private String delegationId;

    // 立案结果编码
    private String resultCode;

    // 提案人所属工会 id
    private String unionId;

    // 提案人所属单位 id
    private String unitId;

    /**
     * Returned as raw text; Boolean.parseBoolean turns both "false" and "" into false, so parsing
     * it that way would make the empty all-records case filter like "false".
     */
    public String getIsAudit() {
        return isAudit;
    }

    public void setIsAudit(String isAudit) {
        this.isAudit = isAudit;
    }

    /**
     * One value may be either a name or a login number, so a query using it has to test both
     * columns.
     */
    public String getCreateUser() {
        return createUser;
    }

    public void setCreateUser(String createUser) {
        this.createUser = createUser;
    }

    public String getMeetingId() {
        return meetingId;
    }

    public void setMeetingId(String meetingId) {
        this.meetingId = meetingId;
    }

    public String getDelegationId() {
        return delegationId;
    }

    public void setDelegationId(String delegationId) {
        this.delegationId = delegationId;
    }

    public String getResultCode() {
        return resultCode;
    }

    public void setResultCode(String resultCode) {
        this.resultCode = resultCode;
    }

    public String getUnionId() {
        return unionId;
    }

    public void setUnionId(String unionId) {
        this.unionId = unionId;
    }

    public String getUnitId() {
        return unitId;
    }

    public void setUnitId(String unitId) {
        this.unitId = unitId;
    }
}
