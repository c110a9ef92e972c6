var ioc = {
    // 读取 custom/ 下的配置
    conf : {
        type : "org.nutz.ioc.impl.PropertiesProxy",
        fields : {
            paths : ["custom/"]
        }
    },
    dataSource : {
        type : "org.nutz.dao.impl.SimpleDataSource",
        fields : {
            driverClassName : "com.mysql.cj.jdbc.Driver",
            jdbcUrl : {java : "$conf.get('db.url')"},
            username : {java : "$conf.get('db.username')"},
            password : {java : "$conf.get('db.password', '')"}
        }
    },
    dao : {
        type : "org.nutz.dao.impl.NutDao",
        args : [{refer : "dataSource"}]
    },
    // 定时任务调度器，由启动类设置任务工厂后启动
    scheduler : {
        type : "org.quartz.Scheduler",
        factory : "org.quartz.impl.StdSchedulerFactory#getDefaultScheduler"
    }
};
