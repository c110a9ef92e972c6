/*
 * 替身（stand-in）：代替企业消息接口（如企业微信，本机不可达）。不发送消息，只把要发送的内容写入日志。
 */
package io.v.nutz.base.utils;

import java.util.List;
import java.util.Map;

import org.nutz.ioc.loader.annotation.IocBean;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@IocBean
public class MsgApi {

    private static final Logger log = LoggerFactory.getLogger(MsgApi.class);

    // 发送渠道
    public enum sendTool {
        wechat_enterprise
    }

    // receivers 每项如 {touser: 登录名}，tools 每项如 {tool: sendTool 名}
    public void sendMsg(String text, List<Map> receivers, List<Map> tools) {
        log.info("消息（未发送，替身）渠道={} 接收人={} 内容={}", tools, receivers, text);
    }
}
