/*
 * 富文本转纯文本：去掉 HTML 标签、还原转义字符，换行（<br>）和段落、块的结尾变为换行，连续的空行并成一个换行。
 */
package io.v.nutz.base.utils;

import cn.hutool.http.HtmlUtil;

public class Html2Text {

    public static String toPlainText(String html) {
        if (html == null) {
            return null;
        }
        // Line breaks and block ends become \n before cleanHtmlTag removes the tags. For example,
        // "<p>a</p><p>b</p>" becomes "a\nb\n", and the trim at the end makes it "a\nb".
        String text = html.replaceAll("\\r\\n?", "\n")
                .replaceAll("(?i)<br\\s*/?>", "\n")
                .replaceAll("(?i)</(p|div|li|tr|h[1-6])\\s*>", "\n");
        text = HtmlUtil.unescape(HtmlUtil.cleanHtmlTag(text));
        return text.replaceAll("\\n\\s*\\n", "\n").trim();
    }
}
