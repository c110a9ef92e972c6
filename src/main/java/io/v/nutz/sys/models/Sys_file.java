/*
 * 附件：答复附件列表（ProposalReply.replyFiles，JSON 文本）中的一项，没有自己的表。
 * 这里的代码不读附件的任何属性，所以它是一个 NutMap：页面传来的各个键原样存入、原样读出。
 */
package io.v.nutz.sys.models;

import org.nutz.lang.util.NutMap;

/**
 * As a map subclass with no fields, it serializes to a JSON object directly.
 */
public class Sys_file extends NutMap {
}
