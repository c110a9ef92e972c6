/*
 * 承办单位答复配置 proposal_reply_config：主办或协办单位是否需要答复、是否先答复。
 */
package io.v.nutz.proposal.models;

import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.EL;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Prev;
import org.nutz.dao.entity.annotation.Table;

/**
 * Nutz Dao entity for proposal_reply_config whose two flags are boxed Booleans, so each can be
 * true, false or null, and any caller reading them has to handle all three.
 */
@Table("proposal_reply_config")
public class ProposalReplyConfig {

    // 主键，插入时生成 uuid
    @Name
    @Prev(els = @EL("uuid()"))
    private String id;

    // 是否需要答复
    @Column
    private Boolean isNeedReply;

    // 是否先于另一方答复
    @Column
    private Boolean isFirstReply;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Returns the stored value as is, so a field never set, or loaded from a SQL NULL, comes back
     * as null; unboxing it straight into an if condition would throw NullPointerException.
     */
    public Boolean getIsNeedReply() {
        return isNeedReply;
    }

    public void setIsNeedReply(Boolean isNeedReply) {
        this.isNeedReply = isNeedReply;
    }

    public Boolean getIsFirstReply() {
        return isFirstReply;
    }

    public void setIsFirstReply(Boolean isFirstReply) {
        this.isFirstReply = isFirstReply;
    }
}
