/*
 * 登录替身（stand-in）：代替 Web 应用的统一身份认证。按登录名在 sys_user 中找到用户即登录成功，不校验密码；
 * 主体（principal）是 Sys_user 实体，角色为经 sys_user_role 关联的 sys_role.code。
 */
package io.v.nutz.shiro;

import io.v.nutz.sys.models.Sys_user;

import java.util.HashSet;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.authc.UnknownAccountException;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.authc.credential.AllowAllCredentialsMatcher;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.SimpleAuthorizationInfo;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.subject.PrincipalCollection;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;

public class SignInRealm extends AuthorizingRealm {

    private final Dao dao;

    public SignInRealm(Dao dao) {
        this.dao = dao;
        setCredentialsMatcher(new AllowAllCredentialsMatcher());
        // With authorization caching off, Shiro reruns the role query on each check, so role rows
        // added after login take effect.
        setAuthorizationCachingEnabled(false);
    }

    @Override
    protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken token) throws AuthenticationException {
        String loginname = ((UsernamePasswordToken) token).getUsername();
        Sys_user user = dao.fetch(Sys_user.class, Cnd.where("loginname", "=", loginname));
        if (user == null) {
            throw new UnknownAccountException(loginname);
        }
        return new SimpleAuthenticationInfo(user, token.getCredentials(), getName());
    }

    @Override
    protected AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection principals) {
        Sys_user user = (Sys_user) principals.getPrimaryPrincipal();
        Sql sql = Sqls.create("SELECT DISTINCT r.code FROM sys_user_role ur JOIN sys_role r ON r.id = ur.roleId WHERE ur.userId = @userId");
        sql.setParam("userId", user.getId()).setCallback(Sqls.callback.strList());
        dao.execute(sql);
        return new SimpleAuthorizationInfo(new HashSet<>(sql.getList(String.class)));
    }
}
