/*
 * 提案审核记录 proposal_audit：各节点的审核意见，other 存放该次审核附带的 JSON 信息。
 */
package io.v.nutz.proposal.models;

import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.EL;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Prev;
import org.nutz.dao.entity.annotation.Table;

@Table("proposal_audit")
public class ProposalAudit {

    // 主键，插入时生成 uuid
    @Name
    @Prev(els = @EL("uuid()"))
    private String id;

    // 附加信息（JSON 文本或字典编码）
    @Column
    private String other;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getOther() {
        return other;
    }

    public void setOther(String other) {
        this.other = other;
    }
}
