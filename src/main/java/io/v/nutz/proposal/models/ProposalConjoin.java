/*
 * 联办（并案）记录 proposal_conjoin：proposalIds 为同组提案 id 的 JSON 数组。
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

@Table("proposal_conjoin")
public class ProposalConjoin {

    // 主键，插入时生成 uuid
    @Name
    @Prev(els = @EL("uuid()"))
    private String id;

    // 同组提案 id
    @Column
    @ColDefine(type = ColType.MYSQL_JSON)
    private List<String> proposalIds;

    /**
     * The uuid() expression sets the id before insert, so a new group has no id until it is saved.
     */
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Returns the stored list itself, not a copy, so edits to it change this object. The order and
     * any duplicate ids are kept as written in the JSON array.
     */
    public List<String> getProposalIds() {
        return proposalIds;
    }

    public void setProposalIds(List<String> proposalIds) {
        this.proposalIds = proposalIds;
    }
}
