/*
 * 当前登录用户工具的另一个名字：全部转给 io.v.nutz.util.ShiroUtil；hasAnyRoles 接收一个逗号分隔的角色串，如 "sysadmin,tamange"。
 */
package io.v.nutz.web.commons.utils;

import org.nutz.lang.Strings;

public class ShiroUtil {

    public static Object getPrincipalProperty(String property) {
        return io.v.nutz.util.ShiroUtil.getPrincipalProperty(property);
    }

    public static boolean hasRole(String role) {
        return io.v.nutz.util.ShiroUtil.hasRole(role);
    }

    // 逗号分隔，各角色去掉两端空白
    public static boolean hasAnyRoles(String roles) {
        // Splits on commas, trims each piece and drops blank pieces. For example, "sysadmin,
        // tamange" checks the two roles sysadmin and tamange.
        return io.v.nutz.util.ShiroUtil.hasAnyRoles(Strings.splitIgnoreBlank(roles));
    }
}
