/*
 * 提案导入测试：用 POI 按 ProposalImportEnum 的版式（A 列标签、B 列值）做出工作表，
 * 经 ProposalImportService.readExcelAndImport 导入，检查写入的提案行与各项拒绝。
 */
package io.v.nutz.proposal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import cn.wizzer.framework.base.Result;

import io.v.nutz.IocTestBase;
import io.v.nutz.proposal.constants.ProposalImportEnum;
import io.v.nutz.proposal.constants.ProposalState;
import io.v.nutz.proposal.models.ProposalInfo;
import io.v.nutz.proposal.services.ProposalImportService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.mvc.upload.TempFile;

class ProposalImportServiceTest extends IocTestBase {

    /**
     * The fixture makes user u1, with login 1001 and name 张三, a delegate of meeting m1 (delegation
     * d1) and a committee member there (organisation c1). It also marks m1 as open, and the
     * assertions below reuse these ids as expected values.
     */
    @BeforeEach
    void data() {
        dao.insert("sys_user", Chain.make("id", "u1").add("loginname", "1001").add("username", "张三"));
        // The open time only matters when a second open meeting is added. The latest open meeting
        // is the one whose delegates are checked.
        dao.insert("jdh_jdhxx", Chain.make("id", "m1").add("jdhkqzt", 1).add("jdhkqsj", "2024-03-01 08:00:00"));
        dao.insert("jdh_db", Chain.make("dbid", "u1").add("jdhid", "m1").add("dbtid", "d1"));
        dao.insert("jdh_jgcy", Chain.make("userid", "u1").add("jdhid", "m1").add("sf", 3).add("jgid", "c1"));
        dao.insert("proposal_type", Chain.make("id", "t1").add("typeName", "教学"));
        // Manners are matched by name. 个人提案 resolves to W01 and 专门委员会提案 to W03, and only the
        // committee manner leads to the committee-member check and a committeeId.
        dao.insert("sys_dict", Chain.make("id", "w1").add("code", "W01").add("name", "个人提案"));
        dao.insert("sys_dict", Chain.make("id", "w3").add("code", "W03").add("name", "专门委员会提案"));
    }

    // 按枚举的行列填表：每行 A 列标签、B 列值（null 的值不建单元格，数字建成数字单元格）
    private Result importSheet(Object... values) throws Exception {
        // Both the workbook and the byte stream are closed by try-with-resources. The bytes are
        // copied out before that, so the import reads a finished file.
        try (XSSFWorkbook wb = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = wb.createSheet();
            // values is indexed by enum ordinal, so callers pass one value per constant in
            // declaration order, and a shorter array makes values[f.ordinal()] throw.
            for (ProposalImportEnum f : ProposalImportEnum.values()) {
                // The row and the value column come from the enum, not from loop order, so the
                // sheet matches whatever layout the enum defines.
                Row row = sheet.createRow(f.getRow());
                row.createCell(0).setCellValue(f.name());
                Object value = values[f.ordinal()];
                // A Number becomes a numeric cell. For example, 1001 is stored as 1001.0, which
                // checks that a numeric login is still matched to user 1001.
                if (value instanceof Number n) {
                    row.createCell(f.getCol()).setCellValue(n.doubleValue());
                } else if (value != null) {
                    row.createCell(f.getCol()).setCellValue((String) value);
                }
            }
            wb.write(out);
            byte[] bytes = out.toByteArray();
            // The anonymous TempFile hands the service a new in-memory stream over the workbook
            // bytes on each getInputStream call, so no file on disk is involved.
            return bean(ProposalImportService.class).readExcelAndImport(new TempFile(null, null) {
                @Override
                public InputStream getInputStream() {
                    return new ByteArrayInputStream(bytes);
                }
            });
        }
    }

    /**
     * A rejection must carry code 1 and the exact message, and it must leave proposal_info empty,
     * so every check has to fail before anything is inserted.
     */
    private void assertRejected(String msg, String... values) throws Exception {
        Result r = importSheet(values);
        assertEquals(msg, r.getMsg());
        assertEquals(1, r.getCode());
        assertEquals(0, dao.count(ProposalInfo.class));
    }

    // 导入写出未提交的提案：提案号为年份加本届序号，委员会提案带上所在机构
    @Test
    void importsUnsubmittedProposalsNumberedPerMeeting() throws Exception {
        // Code 0 means success. The committee-manner proposal is imported first so that it takes
        // sequence number 001.
        assertEquals(0, importSheet("1001", "张三", "教学", "专门委员会提案", "食堂改造", "案由一", "措施一").getCode());
        assertEquals(0, importSheet("1001", "张三", "教学", "个人提案", "图书馆延时", "案由二", "措施二").getCode());
        // Sorting by proposalCode puts the two imports in the order they were made, because codes
        // rise per meeting.
        List<ProposalInfo> list = dao.query(ProposalInfo.class, Cnd.orderBy().asc("proposalCode"));
        int year = Calendar.getInstance().get(Calendar.YEAR);
        ProposalInfo first = list.get(0);
        // The code is the current year followed by a three-digit per-meeting sequence that starts
        // at 001.
        assertEquals(year + "001", first.getProposalCode());
        assertEquals("食堂改造", first.getProposalName());
        assertEquals(ProposalState.UNSUBMIT, first.getStateCode());
        assertEquals("u1", first.getCreateUser());
        assertEquals("m1", first.getTeacherMeetingId());
        assertEquals("d1", first.getDelegationId());
        assertEquals("t1", first.getTypeId());
        // The stored manner is the dictionary code W03, not the displayed name.
        assertEquals("W03", first.getMannerCode());
        // committeeId comes from the organisation id of u1's committee row, because the manner was
        // the committee one.
        assertEquals("c1", first.getCommitteeId());
        assertEquals("案由一", first.getBrief());
        assertEquals("措施一", first.getMeasures());
        assertEquals(year + "002", list.get(1).getProposalCode());
        // The personal proposal gets the next number, 002, and no committeeId.
        assertNull(list.get(1).getCommitteeId());
        // 工号录成数字也认
        assertEquals(0, importSheet(1001, "张三", "教学", "个人提案", "图书馆延时", "b", "m").getCode());
    }

    // 委员会提案须是本届的委员会成员
    @Test
    void rejectsCommitteeMannerFromNonMember() throws Exception {
        // Emptying the committee table keeps u1 a delegate of m1 but no longer a committee member.
        dao.clear("jdh_jgcy", null);
        assertRejected("您不是委员会成员", "1001", "张三", "教学", "专门委员会提案", "n", "b", "m");
    }

    @Test
    void rejectsBlankLoginOrName() throws Exception {
        // A missing cell and a whitespace-only cell both count as an empty login.
        assertRejected("工号不能为空", null, "张三", "教学", "个人提案", "n", "b", "m");
        assertRejected("工号不能为空", " ", "张三", "教学", "个人提案", "n", "b", "m");
        assertRejected("姓名不能为空", "1001", "", "教学", "个人提案", "n", "b", "m");
    }

    @Test
    void rejectsUnknownUser() throws Exception {
        // Login 9999 has no sys_user row.
        assertRejected("用户不存在", "9999", "张三", "教学", "个人提案", "n", "b", "m");
    }

    @Test
    void rejectsNameNotMatchingLogin() throws Exception {
        // The login exists, but its username differs from the name in the sheet.
        assertRejected("工号与姓名不匹配", "1001", "李四", "教学", "个人提案", "n", "b", "m");
    }

    @Test
    void rejectsWhenNoMeetingIsOpen() throws Exception {
        // With its open flag set to 0, m1 is no longer open, and no other meeting exists.
        dao.update("jdh_jdhxx", Chain.make("jdhkqzt", 0), Cnd.where("id", "=", "m1"));
        assertRejected("暂无开启的教代会", "1001", "张三", "教学", "个人提案", "n", "b", "m");
    }

    // 代表资格按最近开启的一届查：只是较早一届的代表也不行
    @Test
    void rejectsWhenNotDelegateOfLatestOpenMeeting() throws Exception {
        // m2 opens later than m1 and has no delegate row for u1, so u1 is rejected even though u1
        // is still a delegate of m1.
        dao.insert("jdh_jdhxx", Chain.make("id", "m2").add("jdhkqzt", 1).add("jdhkqsj", "2025-03-01 08:00:00"));
        assertRejected("您不是代表", "1001", "张三", "教学", "个人提案", "n", "b", "m");
    }

    @Test
    void rejectsBlankOrUnknownTypeMannerAndBlankName() throws Exception {
        // Each row changes one field from the valid set. The last two use names that have no
        // proposal_type or sys_dict entry.
        assertRejected("提案类型不能为空", "1001", "张三", null, "个人提案", "n", "b", "m");
        assertRejected("提案方式不能为空", "1001", "张三", "教学", "", "n", "b", "m");
        assertRejected("提案名称不能为空", "1001", "张三", "教学", "个人提案", null, "b", "m");
        assertRejected("系统中没有设置该提案方式", "1001", "张三", "教学", "联名提案", "n", "b", "m");
        assertRejected("系统中没有设置该提案类型", "1001", "张三", "后勤", "个人提案", "n", "b", "m");
    }
}
