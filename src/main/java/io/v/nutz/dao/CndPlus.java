/*
 * A Cnd that adds a term only when its value is not empty.
 */
package io.v.nutz.dao;

import org.nutz.dao.Cnd;

public class CndPlus extends Cnd {

    private static final long serialVersionUID = 1L;

    public static CndPlus create() {
        return new CndPlus();
    }

    /**
     * 值不为空时才追加 and 条件
     */
    public CndPlus andExcludeEmpty(String name, String op, Object value) {
        andEX(name, op, value);
        return this;
    }
}
