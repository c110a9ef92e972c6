/*
 * 测试公共夹具：整个测试进程只按启动类建立一次 Ioc（第一次时按建表脚本重建全部表），
 * 每个测试前清空脚本建的表、重放脚本中的初始数据，并以 admin 登录。
 */
package io.v.nutz;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.junit.jupiter.api.BeforeEach;
import org.nutz.dao.Dao;
import org.nutz.ioc.Ioc;

public abstract class IocTestBase {

    /**
     * Captures the table name from each CREATE TABLE statement, with or without backquotes. These
     * names drive both the one-time drops and the per-test deletes.
     */
    private static final Pattern TABLE = Pattern.compile("CREATE TABLE IF NOT EXISTS `?(\\w+)`?");

    protected static Ioc ioc;

    protected static Dao dao;

    private static final List<String> tables = new ArrayList<>();

    private static final List<String> inserts = new ArrayList<>();

    @BeforeEach
    void resetAndSignIn() throws Exception {
        // The static ioc stays set after the first boot. Later tests in the same JVM skip schema
        // parsing and rebuilding and only reset the data.
        if (ioc == null) {
            List<String> schema = Start.schemaStatements();
            List<String> drops = new ArrayList<>();
            for (String stmt : schema) {
                Matcher m = TABLE.matcher(stmt);
                if (m.find()) {
                    tables.add(m.group(1));
                    drops.add("DROP TABLE IF EXISTS `" + m.group(1) + "`");
                } else if (stmt.startsWith("INSERT")) {
                    inserts.add(stmt);
                }
            }
            ioc = Start.boot();
            dao = ioc.get(Dao.class, "dao");
            // Drops run before the schema because CREATE TABLE IF NOT EXISTS alone would keep
            // tables and columns left over from an earlier run.
            Start.runSchema(dao, drops);
            Start.runSchema(dao, schema);
        }
        List<String> reset = new ArrayList<>();
        for (String table : tables) {
            reset.add("DELETE FROM `" + table + "`");
        }
        // Deletes come before the seed inserts, so each test starts from exactly the seeded rows.
        reset.addAll(inserts);
        Start.runSchema(dao, reset);
        signIn("admin");
    }

    protected static void signIn(String loginname) {
        // Logs out first so this login replaces whoever the previous test or an earlier signIn
        // left on the subject.
        SecurityUtils.getSubject().logout();
        SecurityUtils.getSubject().login(new UsernamePasswordToken(loginname, ""));
    }

    protected static <T> T bean(Class<T> type) {
        return ioc.getByType(type);
    }
}
