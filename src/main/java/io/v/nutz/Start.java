/*
 * 启动类：像 Web 应用的 @IocBy 一样建立 Ioc 容器（ioc/ 下的配置、io.v.nutz 的注解扫描、*tx 事务拦截器），
 * 表不存在时执行建表脚本，用配置填充 Globals，安装带登录替身的 Shiro 安全管理器，并启动定时任务调度器。
 * main 是 README 中的示例：启动、登录一个用户、列出开启的流程节点。
 */
package io.v.nutz;

import io.v.nutz.proposal.models.ProposalState;
import io.v.nutz.proposal.services.ProposalInfoService;
import io.v.nutz.shiro.SignInRealm;
import io.v.nutz.util.ShiroUtil;
import io.v.nutz.web.commons.base.Globals;

import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.mgt.DefaultSecurityManager;
import org.nutz.dao.Dao;
import org.nutz.ioc.Ioc;
import org.nutz.ioc.impl.NutIoc;
import org.nutz.ioc.impl.PropertiesProxy;
import org.nutz.ioc.loader.combo.ComboIocLoader;
import org.nutz.lang.Files;
import org.quartz.Scheduler;

public class Start {

    // 建表脚本，语句以行尾的分号结束
    public static final String SCHEMA = "db/schema.sql";

    /**
     * Order matters here. The security manager must be installed before any login. The job factory
     * must be set before start, so every job the scheduler fires is created through this Ioc.
     */
    public static Ioc boot() throws Exception {
        Ioc ioc = new NutIoc(new ComboIocLoader("*js", "ioc/", "*anno", "io.v.nutz", "*tx"));
        Dao dao = ioc.get(Dao.class, "dao");
        // Only proposal_state is checked. If that table exists, no statement of the script runs,
        // even when other tables of the script are missing.
        if (!dao.exists("proposal_state")) {
            runSchema(dao, schemaStatements());
        }
        Globals.init(ioc.get(PropertiesProxy.class, "conf"));
        SecurityUtils.setSecurityManager(new DefaultSecurityManager(new SignInRealm(dao)));
        Scheduler scheduler = ioc.get(Scheduler.class, "scheduler");
        // 任务实例从 Ioc 取得，任务里注入的服务由 Ioc 提供
        scheduler.setJobFactory((bundle, s) -> ioc.get(bundle.getJobDetail().getJobClass()));
        scheduler.start();
        return ioc;
    }

    public static List<String> schemaStatements() {
        List<String> list = new ArrayList<>();
        // The split happens only where a semicolon ends a line, so a semicolon inside a line does
        // not split. For example, "CREATE TABLE a (x INT);\n-- b\nCREATE TABLE b (y INT);\n" gives
        // two statements. The second one still begins with "-- b" until the next line strips it.
        for (String stmt : Files.read(SCHEMA).split(";\\s*\\n")) {
            // 去掉整行注释
            stmt = stmt.replaceAll("(?m)^\\s*--.*$", "").trim();
            if (!stmt.isEmpty()) {
                list.add(stmt);
            }
        }
        return list;
    }

    /**
     * Runs the statements in list order through one JDBC Statement on one connection. The first
     * statement that throws stops the loop, so the statements after it are not run.
     */
    public static void runSchema(Dao dao, List<String> statements) {
        dao.run(conn -> {
            try (Statement st = conn.createStatement()) {
                for (String stmt : statements) {
                    st.execute(stmt);
                }
            }
        });
    }

    public static void main(String[] args) throws Exception {
        Ioc ioc = boot();
        try {
            // The user name is the first argument, or admin if there is none, with an empty
            // password. SignInRealm decides whether this login passes.
            SecurityUtils.getSubject().login(new UsernamePasswordToken(args.length > 0 ? args[0] : "admin", ""));
            System.out.println("已登录: " + ShiroUtil.getPrincipalProperty("username"));
            for (ProposalState state : ioc.getByType(ProposalInfoService.class).getProposalEnableStateCode()) {
                System.out.println(state.getStateCode() + "\t" + state.getStateName());
            }
        } finally {
            // This runs in finally, so the scheduler stops and the container is disposed even when
            // the login or the listing throws. The scheduler is stopped first because its jobs are
            // fetched from this container.
            ioc.get(Scheduler.class, "scheduler").shutdown();
            ioc.depose();
        }
    }
}
