/*
 * Turns an uploaded .xlsx proposal form into a new unsubmitted ProposalInfo row.
 * readExcelAndImport reads fixed cells from the first sheet, at positions given by
 * ProposalImportEnum. It checks the submitter's identity, the currently open meeting and the
 * submitter's representative status. It then validates the required fields and resolves the manner
 * and type names to stored records. The first failed check returns an error Result and nothing is
 * inserted.
 */
package io.v.nutz.proposal.services.impl;

import cn.hutool.core.util.StrUtil;
import cn.wizzer.framework.base.Result;

import io.v.nutz.base.utils.DateUtil;
import io.v.nutz.jdh.model.cb.Jdh_jdhxx;
import io.v.nutz.jdh.model.db.Jdh_db;
import io.v.nutz.jdh.model.zzjg.Jdh_jgcy;
import io.v.nutz.proposal.constants.ProposalImportEnum;
import io.v.nutz.proposal.constants.ProposalState;
import io.v.nutz.proposal.models.ProposalInfo;
import io.v.nutz.proposal.models.ProposalType;
import io.v.nutz.proposal.services.ProposalImportService;
import io.v.nutz.service.impl.ViServiceImpl;
import io.v.nutz.sys.models.Sys_dict;
import io.v.nutz.sys.models.Sys_user;

import java.io.IOException;
import java.util.Calendar;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Lang;
import org.nutz.mvc.upload.TempFile;

@IocBean(args = "refer:dao")
public class ProposalImportServiceImpl extends ViServiceImpl<ProposalInfo> implements ProposalImportService{

    public ProposalImportServiceImpl(Dao dao) {
        super(dao);
    }

    @Override
    public Result readExcelAndImport(TempFile tempFile) throws IOException{
        
        // Only the first sheet is read; any other sheets are ignored.
        Workbook workbook = new XSSFWorkbook(tempFile.getInputStream());
        Sheet sheet = workbook.getSheetAt(0);
        // Any of these cells can be null when blank. The required ones are null-checked below, and
        // brief and measures fall back to null.
        Cell loginNameCll = sheet.getRow(ProposalImportEnum.LOGINNAME.getRow()).getCell(ProposalImportEnum.LOGINNAME.getCol());
        Cell userNameCll = sheet.getRow(ProposalImportEnum.USERNAME.getRow()).getCell(ProposalImportEnum.USERNAME.getCol());
        Cell typeCll = sheet.getRow(ProposalImportEnum.TYPE.getRow()).getCell(ProposalImportEnum.TYPE.getCol());
        Cell mannerCll = sheet.getRow(ProposalImportEnum.MANNER.getRow()).getCell(ProposalImportEnum.MANNER.getCol());
        Cell nameCll = sheet.getRow(ProposalImportEnum.NAME.getRow()).getCell(ProposalImportEnum.NAME.getCol());
        Cell briefCll = sheet.getRow(ProposalImportEnum.BRIEF.getRow()).getCell(ProposalImportEnum.BRIEF.getCol());
        Cell measuresCll = sheet.getRow(ProposalImportEnum.MEASURES.getRow()).getCell(ProposalImportEnum.MEASURES.getCol());
        // 工号可能录成数字，按单元格显示的文字读取
        String loginName = loginNameCll == null ? null : new DataFormatter().formatCellValue(loginNameCll);
        if (StrUtil.isBlank(loginName)) {
            return Result.error("工号不能为空");
        }
        // The name must equal the stored username exactly, with no trimming and case-sensitive, or
        // the import stops with a mismatch error.
        if (userNameCll == null || StrUtil.isBlank(userNameCll.getStringCellValue())) {
            return Result.error("姓名不能为空");
        }
        Sys_user user = dao().fetch(Sys_user.class,Cnd.where("loginname","=",loginName));
        if (Lang.isEmpty(user)) {
            return Result.error("用户不存在");
        }
        if (!user.getUsername().equals(userNameCll.getStringCellValue())) {
            return Result.error("工号与姓名不匹配");
        }
        // With several meetings open (jdhkqzt 1), the one with the latest jdhkqsj is used, because
        // the query sorts descending and fetch returns the first row.
        Jdh_jdhxx jdhxx = dao().fetch(Jdh_jdhxx.class,Cnd.where("jdhkqzt","=",1).desc("jdhkqsj"));
        if (Lang.isEmpty(jdhxx)) {
            return Result.error("暂无开启的教代会");
        }
        // The representative record links the user to that meeting, and its dbtid later becomes
        // the proposal's delegation.
        Jdh_db jdhDb = dao().fetch(Jdh_db.class, Cnd.where("dbid", "=", user.getId()).and("jdhid", "=", jdhxx.getId()));
        if (Lang.isEmpty(jdhDb)) {
            return Result.error("您不是代表");
        }
        if (typeCll == null || StrUtil.isBlank(typeCll.getStringCellValue())) {
            return Result.error("提案类型不能为空");
        }
        if (mannerCll == null || StrUtil.isBlank(mannerCll.getStringCellValue())) {
            return Result.error("提案方式不能为空");
        }
        if (nameCll == null || StrUtil.isBlank(nameCll.getStringCellValue())) {
            return Result.error("提案名称不能为空");
        }
        // Manner and type are matched by their display text, so the sheet must use the exact
        // stored names.
        Sys_dict mannerDict = dao().fetch(Sys_dict.class,Cnd.where("name","=",mannerCll.getStringCellValue()));
        if (mannerDict == null) {
            return Result.error("系统中没有设置该提案方式");
        }
        ProposalType proposalType = dao().fetch(ProposalType.class,Cnd.where("typeName","=",typeCll.getStringCellValue()));
        if (proposalType == null) {
            return Result.error("系统中没有设置该提案类型");
        }
        ProposalInfo proposalInfo = new ProposalInfo();
        int year = Calendar.getInstance().get(Calendar.YEAR);
        // Numbering counts the proposals already in this meeting. With 4 existing, code is "005"
        // and the proposal code is the four-digit year followed by "005". From 999 existing onward
        // the suffix grows to four digits, because %03d only sets a minimum width.
        int count = dao().count(ProposalInfo.class, Cnd.where("teacherMeetingId", "=", jdhDb.getJdhid()));
        String code = String.format("%03d", (count + 1));
        proposalInfo.setProposalCode(year + code);
        proposalInfo.setProposalName(nameCll.getStringCellValue());
        proposalInfo.setMannerCode(mannerDict.getCode());
        proposalInfo.setTypeId(proposalType.getId());
        // Only manner code "W03" requires the user to be a member with sf 3 of a body in the
        // current meeting. That body's jgid is stored as committeeId.
        if ("W03".equals(mannerDict.getCode())) {
            Jdh_jgcy jgcy = dao().fetch(Jdh_jgcy.class, Cnd.where("userid", "=", user.getId()).and("jdhid", "=", jdhxx.getId()).and("sf", "=", 3));
            if (jgcy == null) {
                return Result.error("您不是委员会成员");
            }
            proposalInfo.setCommitteeId(jgcy.getJgid());
        }
        // The proposal starts as UNSUBMIT, owned by the matched user, and is tied to the meeting
        // and delegation found above.
        proposalInfo.setStateCode(ProposalState.UNSUBMIT);
        proposalInfo.setCreateUser(user.getId());
        proposalInfo.setDelegationId(jdhDb.getDbtid());
        proposalInfo.setTeacherMeetingId(jdhxx.getId());
        proposalInfo.setCreateTime(DateUtil.getDate());
        proposalInfo.setBrief(briefCll == null ? null : briefCll.getStringCellValue());
        proposalInfo.setMeasures(measuresCll == null ? null : measuresCll.getStringCellValue());
        // The proposal is inserted only after every check has passed. Success is returned with no
        // data.
        dao().insert(proposalInfo);

        return Result.success();
    }
    
}
