/*
 * 替身（stand-in）：代替短信云平台的模板短信接口（本机不可达）。不发送短信，只把要发送的内容写入日志，并报告成功。
 */
package io.v.nutz.base.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RCSCloudAPI {

    private static final Logger log = LoggerFactory.getLogger(RCSCloudAPI.class);

    // tplId 模板 id，mobile 接收手机号，content 模板参数（如 @1@=[提案名]），extno 扩展号
    public static boolean sendTplSms(String tplId, String mobile, String content, String extno) {
        log.info("短信（未发送，替身）模板={} 手机={} 参数={} 扩展号={}", tplId, mobile, content, extno);
        return true;
    }
}
