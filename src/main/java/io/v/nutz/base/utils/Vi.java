/*
 * 督办员（H04）的数据范围与签名图片。getMangeUnionStr 给出登录用户所管的工会 id：其所在单位的工会
 * （sys_user.unitid -> sys_unit.unionid），写成括号内的 SQL 字符串字面量，如 ('abc')，没有时为 (NULL)，
 * 既可直接接在 "in " 之后，也可作为 Cnd 的 in 值（Cnd 再加一层括号）。getImg 把签名数据转成 poi-tl 的图片。
 */
package io.v.nutz.base.utils;

import io.v.nutz.util.ShiroUtil;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Base64;

import javax.imageio.ImageIO;

import com.deepoove.poi.data.PictureRenderData;
import com.deepoove.poi.data.PictureType;
import com.deepoove.poi.data.Pictures;

import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;

@IocBean
public class Vi {

    @Inject
    private Dao dao;

    /**
     * Finds the union through a LEFT JOIN. A user without a unit, or a unit without a union,
     * yields NULL and so gives (NULL), and "x in (NULL)" matches no row. A union id abc gives
     * ('abc').
     */
    public String getMangeUnionStr() {
        // fetchString returns the first column of the first row, or null when no user has this id.
        Sql sql = Sqls.fetchString("SELECT un.unionid FROM sys_user u LEFT JOIN sys_unit un ON un.id = u.unitid WHERE u.id = @userId");
        sql.setParam("userId", ShiroUtil.getUserId());
        dao.execute(sql);
        String unionId = sql.getString();
        // 只接受由字母、数字、下划线和连字符组成的 id，才能安全地写成字面量
        if (unionId == null || !unionId.matches("[A-Za-z0-9_-]+")) {
            return "(NULL)";
        }
        return "('" + unionId + "')";
    }

    // 签名数据：data URL（data:image/png;base64,...）或纯 base64 的 PNG；不能解码时抛出 IOException
    public static PictureRenderData getImg(String signatureData) throws IOException {
        // Keeps everything after the first comma. A plain base64 string has no comma, so indexOf
        // gives -1 and substring(0) keeps the whole string.
        String base64 = signatureData.substring(signatureData.indexOf(',') + 1).trim();
        byte[] bytes;
        try {
            bytes = Base64.getDecoder().decode(base64);
        } catch (IllegalArgumentException e) {
            throw new IOException("签名数据不是 base64", e);
        }
        // 不给尺寸时 poi-tl 按 0x0 插图，签名看不见：按图片本身的像素尺寸插入
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
        // ImageIO.read returns null when no installed reader recognizes the bytes, for example
        // valid base64 of plain text.
        if (image == null) {
            throw new IOException("签名数据不是图片");
        }
        return Pictures.ofBytes(bytes, PictureType.PNG).size(image.getWidth(), image.getHeight()).create();
    }
}
