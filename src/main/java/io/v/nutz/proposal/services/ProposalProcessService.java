/*
 * Workflow helper that reads proposals' positions in a chain of ProposalState nodes linked through
 * prevState and nextState, and moves them along it. A lookup starts from a proposal's stateCode or
 * from a given code, fetches the ProposalState row with that code, loads the wanted link through
 * the Nutz Dao, and returns the neighbour's code, or -1 when there is none. The class also writes
 * a new state code directly, numbers proposals per meeting and result type, loads the single
 * ProposalConfig with its unit configs, and lists the units a user holds under a role. The class
 * keeps no state of its own beyond the Dao.
 */
package io.v.nutz.proposal.services;

import cn.hutool.core.util.StrUtil;

import io.v.nutz.proposal.constants.ProposalStateDirectionEnum;
import io.v.nutz.proposal.models.ProposalConfig;
import io.v.nutz.proposal.models.ProposalInfo;
import io.v.nutz.proposal.models.ProposalState;
import io.v.nutz.sys.models.Sys_user_role;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Lang;
import org.nutz.lang.util.NutMap;

/**
 * Registered as a Nutz IoC bean so that the Dao field gets injected; unlike the other services
 * here, it is a concrete class with no interface.
 */
@IocBean
public class ProposalProcessService {

    /**
     * Injected by the IoC container; every method reads or writes through this Dao.
     */
    @Inject
    private Dao dao;

    /**
     * 获取当前流程node节点的任意方向的节点
     *
     * @param proposalId
     * @param directionEnum 方向枚举 next prev
     * @return
     */
    public int getStateCode(String proposalId, ProposalStateDirectionEnum directionEnum,boolean isUpdate) {
        //获取提案当前状态码
        int stateCode = dao.fetch(ProposalInfo.class, proposalId).getStateCode();
        //当前状态节点
        ProposalState currentState = dao.fetch(ProposalState.class, Cnd.where("stateCode", "=", stateCode));
        //获取当前状态指定方向的节点
        ProposalState fullState = dao.fetchLinks(currentState, directionEnum.getValue());
        // Throws NullPointerException when the link load gives back nothing, so for an
        // unresolvable current state the caller gets an exception rather than -1.
        if(Lang.isEmpty(fullState)){
            throw new NullPointerException("节点信息为空？？？？？？？");
        }
        // The direction is compared by value with PREV, so any other direction, NEXT included,
        // reads nextState; either branch returns -1 when the node has no neighbour that way, for
        // example the last node asked for NEXT.
        if (ProposalStateDirectionEnum.PREV.getValue().equals(directionEnum.getValue())){
            if (!Lang.isEmpty( fullState.getPrevState())) {
                return fullState.getPrevState().getStateCode();
            }else {
                return -1;
            }
        }else {
            if (!Lang.isEmpty( fullState.getNextState())) {
                return fullState.getNextState().getStateCode();
            }else {
                return -1;
            }
        }

    }


    // 获取某个节点指定方向的节点
    public int getSomeNodeNextStateCode(int stateCode, ProposalStateDirectionEnum directionEnum) {
        // Starts from a state code instead of a proposal, and picks the link name in each branch
        // itself instead of passing the enum's value.
        ProposalState currentState = dao.fetch(ProposalState.class, Cnd.where("stateCode", "=", stateCode));
        // Here NEXT is the value tested, so any other direction reads prevState; -1 again means
        // there is no neighbour.
        if (directionEnum.getValue().equals(ProposalStateDirectionEnum.NEXT.getValue())) {
            ProposalState state = dao.fetchLinks(currentState, "nextState");
            if (Lang.isNotEmpty(state.getNextState())) {
                return state.getNextState().getStateCode();
            } else {
                return -1;
            }
        } else {
            ProposalState state = dao.fetchLinks(currentState, "prevState");
            if (Lang.isNotEmpty(state.getPrevState())) {
                return state.getPrevState().getStateCode();
            } else {
                return -1;
            }
        }
    }


    /**
     * 任意节点更改
     *
     * @param proposalId
     * @param stateCode
     */
    public void custom(String proposalId, int stateCode) {
        // Writes the given code as it is; call isNode first to confirm that the code is an enabled
        // node with links.
        change(proposalId, stateCode);
    }


    /**
     * Updates every matching ProposalInfo row in one statement through a Chain, so only stateCode
     * changes and the other columns keep their values.
     */
    private void change(String proposalId, int changeStateCode) {
        Chain stateCodeChain = Chain.make("stateCode", changeStateCode);
        dao.update(ProposalInfo.class, stateCodeChain, Cnd.where("id", "=", proposalId));
    }

    /**
     * True only for a code whose ProposalState row exists, is enabled and links to at least one
     * neighbour.
     */
    public boolean isNode(int stateCode) {
        //获取关联的状态
        ProposalState currentState = dao.fetch(ProposalState.class, Cnd.where("stateCode", "=", stateCode));
        // A missing state and a disabled state both count as not a node.
        if (currentState == null) return false;
        if (!currentState.getIsEnable()) return false;
        // A null link name loads every link, so both prevState and nextState are filled in before
        // the test below.
        ProposalState fullState = dao.fetchLinks(currentState, null);
        // An enabled node with neither link returns false.
        return fullState.getPrevState() != null || fullState.getNextState() != null;
    }

    /**
     * 生成提案号
     *
     * @param teacherMeetingId 当次会议Id
     * @return
     */
    public String getProposalCode(String teacherMeetingId, String resultCode) {
        //1.获取当前年份
        int currentYear = Calendar.getInstance().get(Calendar.YEAR);

        // Letter for the result type; a resultCode that matches none of the cases leaves it empty,
        // and a null resultCode makes the switch throw NullPointerException.
        String codeEng = "";
        switch (resultCode) {
            //A确定提案
            case "determine":
                codeEng = "A";
                break;
            case "opinion":
                codeEng = "B";
                break;
            case "notGive":
                codeEng = "C";
                break;
        }
        //2.根据会议Id 查询最大的提案号
        // Each maximum takes only the codes that hold the letter, so a row whose old code has the
        // letter but whose new code has another one adds only its old code.
        Sql maxSql = Sqls.create("SELECT max(CASE WHEN proposalCode LIKE @letter THEN proposalCode END) as proposalCode,max(CASE WHEN oldProposalCode LIKE @letter THEN oldProposalCode END) as oldProposalCode FROM `proposal_info` $condition\n");
        maxSql.setParam("letter", "%" + codeEng + "%");
        // Matches rows of this meeting whose new or old code contains the letter, for example any
        // code with A for determine.
        Cnd maxCnd = Cnd.NEW();

        // The letter test is wrapped in a single expression so that its OR is grouped before the
        // AND on the meeting.
        maxCnd.and(Cnd.exps("proposalCode" , "like", "%" +codeEng + "%" ).or("oldProposalCode", "like", "%" +codeEng + "%"));
        maxCnd.and("teacherMeetingId", "=", teacherMeetingId);
        maxSql.setCondition(maxCnd);
        // The map callback turns the single aggregate row into a NutMap; both maxima are null when
        // no row matches, so the getString defaults below turn them into empty strings.
        maxSql.setCallback(Sqls.callback.map());
        dao.execute(maxSql);
        NutMap maxMap = (NutMap) maxSql.getResult();

        String proposalCode = maxMap.getString("proposalCode", "");
        String oldProposalCode = maxMap.getString("oldProposalCode", "");
        //对比大小 , 越后编码越大
        int i = proposalCode.compareTo(oldProposalCode);
        // The codes are compared as strings, which follows numeric order while they share the same
        // prefix and width; when they are equal or the old code is larger, oldProposalCode is
        // used.
        String maxProposalCode = "";
        //判断最终取值 ，
        if (i > 0) {
            maxProposalCode = proposalCode;
        } else {
            maxProposalCode = oldProposalCode;
        }
        // With no earlier code for this meeting and letter, maxCode stays 0, so the first number
        // becomes 001.
        int codeEngIndex = 0;
        String maxCode = "0";
        // Everything after the first occurrence of the letter is the running number; for example,
        // a stored maximum ending in A007 gives 007.
        if (StrUtil.isNotBlank(maxProposalCode)) {
            //获取最大code所在的下标
            codeEngIndex = maxProposalCode.indexOf(codeEng);
            //从下一位开始截取 , 得到当前最大号，
            maxCode = maxProposalCode.substring(codeEngIndex + 1);
        }
        //将数据加一 3位定长序列化
        maxCode = String.format("%03d", Integer.parseInt(maxCode) + 1);
        // Trace: a maximum ending in A007 gives 7 + 1 = 8, which %03d pads to 008, so the result
        // is the current year followed by A008; %03d only pads, so 999 + 1 gives the four-digit
        // 1000.
        return currentYear + codeEng + maxCode;
    }


    /**
     * Loads the first ProposalConfig found with an empty condition and fills both unit-config
     * links; the link argument is a regex, so the | selects either name.
     */
    public ProposalConfig getProposalConfig() {
        return dao.fetchLinks(dao.fetch(ProposalConfig.class, Cnd.NEW()), "masterUnitConfig|slaveUnitConfig");
    }


    /**
     * 获取用户在指定角色下配置的单位Id
     */
    public List<String> getUnderTakeId(String userId , String roleID) {
        // Each Sys_user_role row for this user and role may name a unit in cbdwid.
        List<Sys_user_role> roles = dao.query(Sys_user_role.class, Cnd.where("userId", "=", userId).and("roleId", "=", roleID));
        if (Lang.isEmpty(roles)) return Collections.emptyList();
        // Rows with a blank unit id are dropped, duplicates are kept and the order follows the
        // query result; when no rows match, the method returns the immutable empty list above, so
        // callers must not add to it.
        return roles.stream().filter(v -> StrUtil.isNotBlank(v.getCbdwid()))
                .map(Sys_user_role::getCbdwid)
                .collect(Collectors.toList());
    }


}
