-- 建表脚本（MariaDB 10.11，库 test）：表 proposal_state 不存在时由启动类逐句执行。
-- 含提案流程各服务的 SQL 与 Nutz 实体用到的表和列，以及流程节点、配置、角色和管理员的初始数据。
-- 列表类字段（id 列表、附件、处理人）以 JSON 文本存放，SQL 用 JSON_CONTAINS 读取。

-- ---------------------------------------------------------------- 系统

-- 系统用户：SQL 经 sys_user 与 user 两个名字读它
CREATE TABLE IF NOT EXISTS sys_user (
    id VARCHAR(64) NOT NULL,
    loginname VARCHAR(64),
    username VARCHAR(255),
    unitid VARCHAR(64),
    unitname VARCHAR(255),
    unionid VARCHAR(64),
    unionname VARCHAR(255),
    mobile VARCHAR(32),
    email VARCHAR(255),
    position VARCHAR(255),
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- 与 sys_user 同一批人
CREATE OR REPLACE VIEW `user` AS SELECT * FROM sys_user;

CREATE TABLE IF NOT EXISTS sys_role (
    id VARCHAR(64) NOT NULL,
    code VARCHAR(64),
    name VARCHAR(255),
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- 用户-角色：cbdwid 为该角色所管的承办单位 id，dbtid 为该角色所管的代表团 id（团长）
CREATE TABLE IF NOT EXISTS sys_user_role (
    userId VARCHAR(64),
    roleId VARCHAR(64),
    cbdwid VARCHAR(64),
    dbtid VARCHAR(64)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS sys_unit (
    id VARCHAR(64) NOT NULL,
    name VARCHAR(255),
    unionid VARCHAR(64),
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS sys_dict (
    id VARCHAR(64) NOT NULL,
    code VARCHAR(64),
    name VARCHAR(255),
    parentId VARCHAR(64),
    disabled TINYINT(1),
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- 手写签名数据
CREATE TABLE IF NOT EXISTS sys_signature (
    id VARCHAR(64) NOT NULL,
    data LONGTEXT,
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS sys_task (
    id VARCHAR(64) NOT NULL,
    name VARCHAR(255),
    jobClass VARCHAR(255),
    cron VARCHAR(64),
    data TEXT,
    note TEXT,
    disabled TINYINT(1),
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- 待办任务：processors 为处理人列表（JSON）
CREATE TABLE IF NOT EXISTS todo_task (
    taskId VARCHAR(64) NOT NULL,
    subject TEXT,
    initiatorId VARCHAR(64),
    pcViewUrl VARCHAR(512),
    h5ViewUrl VARCHAR(512),
    bizId VARCHAR(64),
    bizType VARCHAR(64),
    status VARCHAR(32),
    createTime VARCHAR(32),
    processors LONGTEXT,
    processorId VARCHAR(64),
    PRIMARY KEY (taskId)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ---------------------------------------------------------------- 教代会

-- 教代会：jdhkqzt 为开启状态（1 开启），jdhkqsj 为开启时间
CREATE TABLE IF NOT EXISTS jdh_jdhxx (
    id VARCHAR(64) NOT NULL,
    jdhallname VARCHAR(255),
    jdhkqzt INT,
    jdhkqsj VARCHAR(32),
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- 代表团
CREATE TABLE IF NOT EXISTS jdh_dbt (
    id VARCHAR(64) NOT NULL,
    dbtname VARCHAR(255),
    code VARCHAR(64),
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- 代表：dbid 为用户 id
CREATE TABLE IF NOT EXISTS jdh_db (
    dbid VARCHAR(64),
    jdhid VARCHAR(64),
    dbtid VARCHAR(64)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- 机构成员：sf 为身份
CREATE TABLE IF NOT EXISTS jdh_jgcy (
    userid VARCHAR(64),
    jdhid VARCHAR(64),
    sf INT,
    jgid VARCHAR(64)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- 工代会届次：startState 为当前届
CREATE TABLE IF NOT EXISTS workers_congress_session (
    gdhJs VARCHAR(64),
    startState TINYINT(1),
    `year` VARCHAR(16)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ---------------------------------------------------------------- 提案

-- 流程节点：prevStateCode / nextStateCode 指向前后节点的 stateCode
CREATE TABLE IF NOT EXISTS proposal_state (
    stateCode INT NOT NULL,
    stateName VARCHAR(64),
    stateColor VARCHAR(32),
    isEnable TINYINT(1),
    isSign TINYINT(1),
    prevStateCode INT,
    nextStateCode INT,
    PRIMARY KEY (stateCode)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS proposal_config (
    id VARCHAR(64) NOT NULL,
    seconderNum INT,
    remindProposalCreatorDate DATETIME,
    masterUnitConfigId VARCHAR(64),
    slaveUnitConfigId VARCHAR(64),
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS proposal_reply_config (
    id VARCHAR(64) NOT NULL,
    isNeedReply TINYINT(1),
    isFirstReply TINYINT(1),
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS proposal_type (
    id VARCHAR(64) NOT NULL,
    typeCode VARCHAR(64),
    typeName VARCHAR(255),
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- 承办单位
CREATE TABLE IF NOT EXISTS proposal_undertake (
    id VARCHAR(64) NOT NULL,
    unitName VARCHAR(255),
    unitCode VARCHAR(64),
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- 提案主表：delegationAuditId、preAuditId、membersOpinions、secretaryOpinions、caseCheckAuditId 为审核 id 的 JSON 数组
CREATE TABLE IF NOT EXISTS proposal_info (
    id VARCHAR(64) NOT NULL,
    proposalName TEXT,
    proposalCode VARCHAR(64),
    oldProposalCode VARCHAR(64),
    typeId VARCHAR(64),
    mannerCode VARCHAR(64),
    resultCode VARCHAR(64),
    determineTypeCode VARCHAR(64),
    stateCode INT,
    createUser VARCHAR(64),
    createTime VARCHAR(32),
    teacherMeetingId VARCHAR(64),
    delegationId VARCHAR(64),
    committeeId VARCHAR(64),
    implementUnitId VARCHAR(64),
    signId VARCHAR(64),
    brief LONGTEXT,
    measures LONGTEXT,
    delegationAuditId LONGTEXT,
    preAuditId LONGTEXT,
    membersOpinions LONGTEXT,
    caseAuditId VARCHAR(64),
    caseUnitAuditId VARCHAR(64),
    executorOpinion VARCHAR(64),
    secretaryOpinions LONGTEXT,
    caseCheckAuditId LONGTEXT,
    caseCheckNeedSecondReply TINYINT(1),
    caseCheckNeedSecondAudit TINYINT(1),
    caseCheckResult TEXT,
    caseFinishOpinionAuditId VARCHAR(64),
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- 审核记录：other 为附带的 JSON 信息或字典编码
CREATE TABLE IF NOT EXISTS proposal_audit (
    id VARCHAR(64) NOT NULL,
    proposalId VARCHAR(64),
    userId VARCHAR(64),
    other TEXT,
    signId VARCHAR(64),
    auditTime VARCHAR(32),
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- 附议
CREATE TABLE IF NOT EXISTS proposal_seconded (
    id VARCHAR(64) NOT NULL,
    proposalId VARCHAR(64),
    seconderId VARCHAR(64),
    isAgree TINYINT(1),
    seconderSignId VARCHAR(64),
    inviteTime VARCHAR(32),
    secondedTime VARCHAR(32),
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- 并案：proposalIds 为同组提案 id 的 JSON 数组
CREATE TABLE IF NOT EXISTS proposal_conjoin (
    id VARCHAR(64) NOT NULL,
    proposalIds LONGTEXT,
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- 分管领导阅示：每个承办单位一行，auditId 为阅示审核记录
CREATE TABLE IF NOT EXISTS proposal_branch_leader_audit (
    id VARCHAR(64) NOT NULL,
    proposalId VARCHAR(64),
    underTakeId VARCHAR(64),
    isMaster TINYINT(1),
    isAudit TINYINT(1),
    auditId VARCHAR(64),
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- 承办单位初步意见
CREATE TABLE IF NOT EXISTS proposal_under_take_first_opinion (
    id VARCHAR(64) NOT NULL,
    proposalId VARCHAR(64),
    underTakeId VARCHAR(64),
    opinion TEXT,
    opionTime VARCHAR(32),
    canTake TINYINT(1),
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- 提案与承办单位的关联（undertakeType 1 主办、2 协办）
CREATE TABLE IF NOT EXISTS proposal_relation_undertake (
    proposalId VARCHAR(64),
    undertakeId VARCHAR(64),
    undertakeType INT,
    isMake TINYINT(1),
    isReply TINYINT(1),
    isMakePass TINYINT(1),
    isReplyPass TINYINT(1),
    isCommitteePass TINYINT(1),
    delFlag TINYINT(1) DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- 承办单位答复：每个单位每轮一行，replyFiles 为附件的 JSON 数组
CREATE TABLE IF NOT EXISTS proposal_reply (
    id VARCHAR(64) NOT NULL,
    proposalId VARCHAR(64),
    replyUnitId VARCHAR(64),
    undertakeType INT,
    replyNumber INT,
    leaderCheckNumber INT,
    isReply TINYINT(1),
    replyPersonId VARCHAR(64),
    replyTime VARCHAR(32),
    replySignId VARCHAR(64),
    replyContent LONGTEXT,
    handleOpinion TEXT,
    replyResult VARCHAR(64),
    replyFiles LONGTEXT,
    replyTaskId VARCHAR(64),
    isLeaderAudit TINYINT(1),
    leaderId VARCHAR(64),
    leaderCheckTime VARCHAR(32),
    leaderCheckOpinion TEXT,
    leaderSignId VARCHAR(64),
    leaderAuditReplyTaskId VARCHAR(64),
    isImplementState TINYINT(1),
    implementState VARCHAR(64),
    implementStateDate DATETIME,
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- 答复审核
CREATE TABLE IF NOT EXISTS proposal_reply_audit (
    proposalId VARCHAR(64),
    replyUnitId VARCHAR(64),
    auditId VARCHAR(64),
    auditNumber INT
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- 答复转发给代答复人
CREATE TABLE IF NOT EXISTS proposal_reply_forward (
    id VARCHAR(64) NOT NULL,
    proposalId VARCHAR(64),
    replyId VARCHAR(64),
    proxyReplyUserId VARCHAR(64),
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- 提案人反馈：unsatisfiedUnit 为不满意承办单位 id 的 JSON 数组
CREATE TABLE IF NOT EXISTS proposal_feedback (
    id VARCHAR(64) NOT NULL,
    proposalId VARCHAR(64),
    feedbackPerson VARCHAR(64),
    feedbackCode VARCHAR(64),
    feedbackOpinion LONGTEXT,
    feedbackTime VARCHAR(32),
    feedbackNumber INT,
    scoreSignId VARCHAR(64),
    unsatisfiedUnit LONGTEXT,
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- 催办
CREATE TABLE IF NOT EXISTS proposal_urge (
    id VARCHAR(64) NOT NULL,
    proposalId VARCHAR(64),
    urgeUserName VARCHAR(255),
    urgeLoginName VARCHAR(64),
    operateUserId VARCHAR(64),
    operateTime VARCHAR(32),
    urgeContent TEXT,
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ---------------------------------------------------------------- 初始数据

-- 流程节点链（constants.ProposalState 的状态码，按先后相连）
INSERT IGNORE INTO proposal_state (stateCode, stateName, stateColor, isEnable, isSign, prevStateCode, nextStateCode) VALUES
    (0, '未提交', '#909399', 1, 1, NULL, 100),
    (100, '邀请附议', '#1890ff', 1, 0, 0, 150),
    (150, '代表团团长审查', '#13c2c2', 1, 0, 100, 200),
    (200, '初审', '#2f54eb', 1, 0, 150, 300),
    (300, '立案初核', '#722ed1', 1, 0, 200, 350),
    (350, '立案确认', '#9254de', 1, 0, 300, 400),
    (400, '执行主席阅示', '#eb2f96', 1, 0, 350, 420),
    (420, '分管领导阅示', '#f5222d', 1, 0, 400, 450),
    (450, '主要领导阅示', '#fa541c', 1, 0, 420, 500),
    (500, '承办单位答复', '#fa8c16', 1, 0, 450, 600),
    (600, '单位领导审核', '#faad14', 1, 0, 500, 700),
    (700, '答复初核', '#a0d911', 1, 0, 600, 800),
    (800, '答复落实', '#52c41a', 1, 0, 700, 900),
    (900, '反馈评分', '#08979c', 1, 0, 800, 1000),
    (1000, '办结', '#389e0d', 1, 0, 900, NULL);

-- 承办单位答复配置：主办单位先答复，协办单位也需答复
INSERT IGNORE INTO proposal_reply_config (id, isNeedReply, isFirstReply) VALUES
    ('86904fd816d84783abf4f19652ca64cf', 1, 1),
    ('ddd770d866d8d6067ef9be5f8fa6f896', 1, 0);

-- 提案配置（全表一行）
INSERT IGNORE INTO proposal_config (id, seconderNum, remindProposalCreatorDate, masterUnitConfigId, slaveUnitConfigId) VALUES
    ('99fa4058c47462dde2e5f1e97f161514', 2, NULL, '86904fd816d84783abf4f19652ca64cf', 'ddd770d866d8d6067ef9be5f8fa6f896');

-- 提案方式字典的上级条目（提案配置保存时按它启用、禁用下级方式）
INSERT IGNORE INTO sys_dict (id, code, name, parentId, disabled) VALUES
    ('d5d8b85fdbc49b27db5da2b84d73dc91', 'proposal_manner', '提案方式', NULL, 0);

-- 代码中写定的角色
INSERT IGNORE INTO sys_role (id, code, name) VALUES
    ('48a365b4ce1e322a55ae9017f3daf0c0', 'sysadmin', '系统管理员'),
    ('122b90afbfcb7c668c690e6ce9dccccb', 'tamange', '提案管理员'),
    ('b62bcdf30fde368200c898c65793d237', 'A06', '工会管理员'),
    ('ef66d7b87dc407a0e800af81e1672eb2', 'H04', '督办员'),
    ('2b17b5d68c754914b4637dddb66ea4ed', 'T01', '承办单位负责人'),
    ('aaae478f203c4e50ba9b512c5e6d7d50', 'proxyT01', '代答复人'),
    ('153cba3fb88b4c88b7c1002f0eb63749', 'T04', '分管校领导'),
    ('15e6c978ddd492df1ab53dade256c8fa', 'T03', '承办单位分管领导'),
    ('c1765c03459840c2b621d140f575c869', 'T02', '代表团团长');

-- 管理员
INSERT IGNORE INTO sys_user (id, loginname, username) VALUES
    ('21232f297a57a5a743894a0e4a801fc3', 'admin', '系统管理员');

INSERT INTO sys_user_role (userId, roleId)
    SELECT '21232f297a57a5a743894a0e4a801fc3', '48a365b4ce1e322a55ae9017f3daf0c0' FROM DUAL
    WHERE NOT EXISTS (SELECT 1 FROM sys_user_role WHERE userId = '21232f297a57a5a743894a0e4a801fc3' AND roleId = '48a365b4ce1e322a55ae9017f3daf0c0');
