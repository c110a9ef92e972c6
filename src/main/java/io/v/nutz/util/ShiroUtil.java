/*
 * 当前登录用户的工具：经 Shiro 的 Subject 读取登录主体（principal，即登录时放入的 Sys_user 实体）的属性与角色。
 * 属性按字段名反射读取（org.nutz.lang.Mirror），不依赖 Sys_user 的 getter。
 */
package io.v.nutz.util;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.nutz.lang.Mirror;

public class ShiroUtil {

    // 读取登录主体的一个属性，如 id、loginname、username；未登录时为 null
    public static Object getPrincipalProperty(String property) {
        // Reads the subject bound to the current thread. With nobody logged in, the principal is
        // null and null is returned before any reflection is tried.
        Object principal = SecurityUtils.getSubject().getPrincipal();
        if (principal == null) {
            return null;
        }
        // Reads the field by name through Mirror, not through a getter. The casts in getUserId and
        // getUnitId therefore expect the id and unitid fields to hold Strings.
        return Mirror.me(principal).getValue(principal, property);
    }

    // 登录用户 id（sys_user.id）
    public static String getUserId() {
        return (String) getPrincipalProperty("id");
    }

    // 登录用户所在单位 id（sys_user.unitid）
    public static String getUnitId() {
        return (String) getPrincipalProperty("unitid");
    }

    public static boolean hasRole(String role) {
        return SecurityUtils.getSubject().hasRole(role);
    }

    // 拥有其中任一角色即为 true
    public static boolean hasAnyRoles(String... roles) {
        Subject subject = SecurityUtils.getSubject();
        // Returns at the first role the subject holds. An empty roles array skips the loop and
        // yields false.
        for (String role : roles) {
            if (subject.hasRole(role)) {
                return true;
            }
        }
        return false;
    }
}
