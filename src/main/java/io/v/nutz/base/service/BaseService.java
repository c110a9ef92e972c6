/*
 * The untyped base service, injected by name as the Ioc bean "baseService" where a service
 * needs plain SQL or the Dao without an entity of its own.
 */
package io.v.nutz.base.service;

import io.v.nutz.service.ViService;

public interface BaseService extends ViService<Object> {
}
