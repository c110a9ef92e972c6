/*
 * 提案导出为 Word：按模板导出一条带附议人、签名、立案结果与确认、主办单位答复及其审核的提案，再用 POI 打开导出的文档查看内容。
 */
package io.v.nutz.proposal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.v.nutz.IocTestBase;
import io.v.nutz.proposal.services.ProposalInfoService;
import io.v.nutz.web.commons.base.Globals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.Test;
import org.nutz.dao.Chain;
import org.nutz.dao.Sqls;
import org.nutz.trans.Trans;

/**
 * Exports one fully populated proposal with ProposalInfoService.Export into a byte buffer, then
 * reopens the bytes with POI and checks the extracted text and the embedded pictures. The fixture
 * links creator and seconder users, a single signature row used three times, case-unit audit a1,
 * reply r1 from unit hq and that reply's audit a2. The export runs in a transaction whose session
 * uses strict grouping, so the export must run under that SQL mode.
 */
class ProposalExportTest extends IocTestBase {

    // 1x1 的 PNG，以 data URL 存放，如签名板所存
    private static final String SIGN = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==";

    /**
     * Both users are in unit1 with a position, so their unit name and title can be resolved in the
     * export.
     */
    private static void user(String id, String name) {
        dao.insert("sys_user", Chain.make("id", id).add("loginname", id).add("username", name)
                .add("unitid", "unit1").add("position", "教授"));
    }

    // 导出的文件能打开，含提案名称、学校名称、附议人姓名、签名、转为意见建议的主办单位、立案确认时间、主办单位答复的落实情况和答复审核
    @Test
    void exportsProposalToWord() throws Exception {
        dao.insert("sys_unit", Chain.make("id", "unit1").add("name", "计算机学院"));
        user("creator", "张提案");
        user("seconder", "李附议");
        dao.insert("sys_signature", Chain.make("id", "sign1").add("data", SIGN));
        // resultCode opinion together with the undertaking unit hq is what the expected sentence
        // about forwarding the proposal as an opinion to the logistics office draws on.
        dao.insert("proposal_info", Chain.make("id", "p1").add("proposalName", "改善食堂伙食")
                .add("proposalCode", "TA001").add("createUser", "creator").add("signId", "sign1")
                .add("brief", "<p>食堂菜品单一</p>").add("measures", "<p>增加窗口</p>").add("stateCode", 500)
                .add("resultCode", "opinion").add("caseUnitAuditId", "a1"));
        // a1's audit time is expected in the export in Chinese year-month-day form as the case
        // confirmation time.
        dao.insert("proposal_audit", Chain.make("id", "a1").add("signId", "sign1").add("auditTime", "2024-05-02 09:00:00"));
        dao.insert("proposal_audit", Chain.make("id", "a2").add("other", "答复合格").add("auditTime", "2024-05-12 09:00:00"));
        // Links audit a2 to hq's first reply audit, which is expected as one line with unit name,
        // round number, the audit's other text and its time.
        dao.insert("proposal_reply_audit", Chain.make("proposalId", "p1").add("replyUnitId", "hq").add("auditId", "a2").add("auditNumber", 1));
        dao.insert("proposal_seconded", Chain.make("id", "s1").add("proposalId", "p1").add("seconderId", "seconder")
                .add("isAgree", 1).add("seconderSignId", "sign1").add("secondedTime", "2024-05-01 09:00:00"));
        dao.insert("proposal_undertake", Chain.make("id", "hq").add("unitName", "后勤处"));
        dao.insert("proposal_reply", Chain.make("id", "r1").add("proposalId", "p1").add("replyUnitId", "hq")
                .add("undertakeType", 1).add("replyPersonId", "creator").add("replyTime", "2024-05-10 10:00:00")
                .add("replyContent", "<p>已增加两个窗口</p>").add("implementState", "部分落实"));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // 在严格分组（ONLY_FULL_GROUP_BY）的连接上导出
        Trans.exec(() -> {
            dao.execute(Sqls.create("SET SESSION sql_mode = 'ONLY_FULL_GROUP_BY,STRICT_TRANS_TABLES'"));
            bean(ProposalInfoService.class).Export("p1", out);
        });
        assertTrue(out.size() > 0, "导出没有写出内容");

        try (XWPFDocument doc = new XWPFDocument(new ByteArrayInputStream(out.toByteArray()))) {
            String text = new XWPFWordExtractor(doc).getText();
            assertTrue(text.contains("改善食堂伙食"), text);
            assertTrue(text.contains(Globals.MyConfig.getString("GxName")), text);
            assertTrue(text.contains("李附议"), text);
            // implementState 部分落实 is expected as option 2 with a tick.
            assertTrue(text.contains("2.部分落实（√）"), text);
            assertTrue(text.contains("作为意见建议转送后勤处参考"), text);
            assertTrue(text.contains("2024年05月02日"), text);
            assertTrue(text.contains("后勤处  第1次审核  答复合格  2024-05-12 09:00:00"), text);
            // Leftover {{ would mean a template placeholder was not filled.
            assertFalse(text.contains("{{"), text);
            // 提案人、附议人与立案结果的签名都以看得见的尺寸插入
            assertEquals(3, doc.getParagraphs().stream().flatMap(p -> p.getRuns().stream())
                    .flatMap(r -> r.getEmbeddedPictures().stream()).filter(pic -> pic.getWidth() > 0).count());
        }
    }
}
