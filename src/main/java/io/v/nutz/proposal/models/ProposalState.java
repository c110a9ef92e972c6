/*
 * 流程节点 proposal_state：每个状态码一行，prevStateCode / nextStateCode 指向前后节点的 stateCode，
 * 经 @One 加载为 prevState / nextState，构成 ProposalProcessService 走的流程链。
 */
package io.v.nutz.proposal.models;

import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.One;
import org.nutz.dao.entity.annotation.Table;

@Table("proposal_state")
public class ProposalState {

    // 状态码（constants.ProposalState）
    @Column
    private Integer stateCode;

    // 节点名称
    @Column
    private String stateName;

    // 显示颜色
    @Column
    private String stateColor;

    // 是否启用
    @Column
    private Boolean isEnable;

    // 该节点是否需要签名
    @Column
    private Boolean isSign;

    // 上一节点状态码
    @Column
    private Integer prevStateCode;

    // 下一节点状态码
    @Column
    private Integer nextStateCode;

    // 上一节点
    @One(field = "prevStateCode", key = "stateCode")
    private ProposalState prevState;

    // 下一节点
    @One(field = "nextStateCode", key = "stateCode")
    private ProposalState nextState;

    public Integer getStateCode() {
        return stateCode;
    }

    public void setStateCode(Integer stateCode) {
        this.stateCode = stateCode;
    }

    public String getStateName() {
        return stateName;
    }

    public void setStateName(String stateName) {
        this.stateName = stateName;
    }

    public String getStateColor() {
        return stateColor;
    }

    public void setStateColor(String stateColor) {
        this.stateColor = stateColor;
    }

    public Boolean getIsEnable() {
        return isEnable;
    }

    public void setIsEnable(Boolean isEnable) {
        this.isEnable = isEnable;
    }

    public Boolean getIsSign() {
        return isSign;
    }

    public void setIsSign(Boolean isSign) {
        this.isSign = isSign;
    }

    public Integer getPrevStateCode() {
        return prevStateCode;
    }

    public void setPrevStateCode(Integer prevStateCode) {
        this.prevStateCode = prevStateCode;
    }

    public Integer getNextStateCode() {
        return nextStateCode;
    }

    public void setNextStateCode(Integer nextStateCode) {
        this.nextStateCode = nextStateCode;
    }

    /**
     * Stays null until the link is loaded, for example with Dao.fetchLinks, because a plain fetch
     * fills only columns; it is also null at the start of the chain, when prevStateCode is null or
     * matches no row.
     */
    public ProposalState getPrevState() {
        return prevState;
    }

    public void setPrevState(ProposalState prevState) {
        this.prevState = prevState;
    }

    /**
     * Null at the last node, so code walking forward through nextState must stop on null; a
     * nextStateCode that points back to an earlier node would make such a walk loop forever.
     */
    public ProposalState getNextState() {
        return nextState;
    }

    public void setNextState(ProposalState nextState) {
        this.nextState = nextState;
    }
}
