/*
 * 系统用户服务（sys_user）。
 */
package io.v.nutz.sys.services;

import io.v.nutz.service.ViService;
import io.v.nutz.sys.models.Sys_user;

/**
 * Extends ViService for Sys_user with clearCache, which the implementation leaves empty.
 */
public interface SysUserService extends ViService<Sys_user> {

    /**
     * 清除用户缓存
     */
    void clearCache();
}
