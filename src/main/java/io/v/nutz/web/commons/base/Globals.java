/*
 * 全局配置：启动时由 init 用配置文件（Ioc 中的 conf）填充。AppDomain 是本应用对外的地址（待办链接的前缀），
 * MyConfig 是全部配置项，如 GxName（学校名称）。
 */
package io.v.nutz.web.commons.base;

import org.nutz.ioc.impl.PropertiesProxy;
import org.nutz.lang.util.NutMap;

public class Globals {

    public static String AppDomain;

    public static NutMap MyConfig;

    public static void init(PropertiesProxy conf) {
        AppDomain = conf.get("AppDomain");
        MyConfig = new NutMap();
        MyConfig.putAll(conf);
    }
}
