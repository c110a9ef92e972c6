/*
 * 流程节点方向；value 为 ProposalState 实体上要加载的关联名。
 */
package io.v.nutz.proposal.constants;

public enum ProposalStateDirectionEnum {

    NEXT("nextState"),
    PREV("prevState");

    private final String value;

    ProposalStateDirectionEnum(String value) {
        this.value = value;
    }

    /**
     * The value must equal the link field name on ProposalState. If that field is renamed, this
     * string has to change with it.
     */
    public String getValue() {
        return value;
    }
}
