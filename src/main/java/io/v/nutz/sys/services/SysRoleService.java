/*
 * 系统角色服务（sys_role）。
 */
package io.v.nutz.sys.services;

import io.v.nutz.service.ViService;
import io.v.nutz.sys.models.Sys_role;

/**
 * Extends ViService for Sys_role with clearCache, which the implementation leaves empty.
 */
public interface SysRoleService extends ViService<Sys_role> {

    /**
     * 清除角色缓存
     */
    void clearCache();
}
