/*
 * 日期工具：当前日期、当前日期时间的字符串，以及按格式输出日期；由 hutool 的 DateUtil 完成。
 */
package io.v.nutz.base.utils;

import java.util.Date;

public class DateUtil {

    // 当前日期，yyyy-MM-dd
    public static String getDate() {
        return cn.hutool.core.date.DateUtil.today();
    }

    // 当前日期时间，yyyy-MM-dd HH:mm:ss
    public static String getDateTime() {
        return cn.hutool.core.date.DateUtil.now();
    }

    // 按格式输出，如 "yyyy年MM月dd日"；date 为 null 时为 null
    public static String format(Date date, String format) {
        return cn.hutool.core.date.DateUtil.format(date, format);
    }
}
