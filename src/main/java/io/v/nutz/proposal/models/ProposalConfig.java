/*
 * 提案配置 proposal_config（全表一行）：附议人数、提案人提醒时间，
 * 以及主办、协办单位的答复配置（@One 关联 proposal_reply_config）。
 */
package io.v.nutz.proposal.models;

import java.util.Date;

import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.EL;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.One;
import org.nutz.dao.entity.annotation.Prev;
import org.nutz.dao.entity.annotation.Table;

@Table("proposal_config")
public class ProposalConfig {

    // 主键，插入时生成 uuid
    @Name
    @Prev(els = @EL("uuid()"))
    private String id;

    // 提案需要的附议人数
    @Column
    private Integer seconderNum;

    // 提醒提案人的时间
    @Column
    private Date remindProposalCreatorDate;

    // 主办单位答复配置 id
    @Column
    private String masterUnitConfigId;

    // 协办单位答复配置 id
    @Column
    private String slaveUnitConfigId;

    // 主办单位答复配置
    @One(field = "masterUnitConfigId")
    private ProposalReplyConfig masterUnitConfig;

    // 协办单位答复配置
    @One(field = "slaveUnitConfigId")
    private ProposalReplyConfig slaveUnitConfig;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * seconderNum is an Integer and may be null. Nothing here bounds it, so zero or a negative
     * number is stored as given.
     */
    public Integer getSeconderNum() {
        return seconderNum;
    }

    public void setSeconderNum(Integer seconderNum) {
        this.seconderNum = seconderNum;
    }

    /**
     * Unlike the String time fields of most of these models, this one is a java.util.Date, so it
     * is stored and read as a date rather than text.
     */
    public Date getRemindProposalCreatorDate() {
        return remindProposalCreatorDate;
    }

    public void setRemindProposalCreatorDate(Date remindProposalCreatorDate) {
        this.remindProposalCreatorDate = remindProposalCreatorDate;
    }

    /**
     * The id column and the linked object are separate fields. Setting one leaves the other as it
     * was.
     */
    public String getMasterUnitConfigId() {
        return masterUnitConfigId;
    }

    public void setMasterUnitConfigId(String masterUnitConfigId) {
        this.masterUnitConfigId = masterUnitConfigId;
    }

    public String getSlaveUnitConfigId() {
        return slaveUnitConfigId;
    }

    public void setSlaveUnitConfigId(String slaveUnitConfigId) {
        this.slaveUnitConfigId = slaveUnitConfigId;
    }

    public ProposalReplyConfig getMasterUnitConfig() {
        return masterUnitConfig;
    }

    public void setMasterUnitConfig(ProposalReplyConfig masterUnitConfig) {
        this.masterUnitConfig = masterUnitConfig;
    }

    /**
     * Both id columns may point at the same proposal_reply_config row; nothing here requires them
     * to differ.
     */
    public ProposalReplyConfig getSlaveUnitConfig() {
        return slaveUnitConfig;
    }

    public void setSlaveUnitConfig(ProposalReplyConfig slaveUnitConfig) {
        this.slaveUnitConfig = slaveUnitConfig;
    }
}
