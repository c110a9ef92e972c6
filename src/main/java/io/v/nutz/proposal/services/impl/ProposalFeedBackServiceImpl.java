/*
 * Loads a proposal's feedback records, highest feedbackNumber first, with the feedback person's
 * names, the dictionary name of the feedback result and the score signature data joined in. Each
 * row's stored list of unsatisfied units is then resolved to ProposalUndertake records.
 */
package io.v.nutz.proposal.services.impl;

import io.v.nutz.proposal.models.ProposalFeedback;
import io.v.nutz.proposal.models.ProposalUndertake;
import io.v.nutz.proposal.services.ProposalFeedBackService;
import io.v.nutz.service.impl.ViServiceImpl;

import java.util.Collections;
import java.util.List;

import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.json.Json;
import org.nutz.lang.Lang;
import org.nutz.lang.Strings;
import org.nutz.lang.util.NutMap;

@IocBean(args = {"refer:dao"})
public class ProposalFeedBackServiceImpl extends ViServiceImpl<ProposalFeedback> implements ProposalFeedBackService {
    public ProposalFeedBackServiceImpl(Dao dao) {
        super(dao);
    }

    @Override
    public List<NutMap> getFeedbackList(String proposalId) {
        Sql sql = Sqls.create("""
                SELECT
                	pf.*,
                	su.username,
                 	su.loginname,
                	dict.`name` feedbackResult,
                	sign.`data` scoreSign
                FROM
                	proposal_feedback pf
                	LEFT JOIN sys_user su ON su.id = pf.feedbackPerson
                	LEFT JOIN sys_signature sign ON sign.id=pf.scoreSignId
                	LEFT JOIN sys_dict dict ON dict.`code` = pf.feedbackCode
                WHERE
                	pf.proposalId = @proposalId
                ORDER BY
                	pf.feedbackNumber DESC
                """).setParam("proposalId", proposalId);

        List<NutMap> list = listMap(sql);

        // unsatisfiedUnit holds a JSON array of undertake ids. For example, ["a","b"] is parsed
        // and the matching ProposalUndertake rows are set as units. A blank value sets units to
        // null, so every row carries the key.
        list.forEach(v ->{
            if (Strings.isNotBlank(v.getString("unsatisfiedUnit"))) {
                String[] units = Json.fromJsonAsArray(String.class, v.getString("unsatisfiedUnit"));
                v.setv("units",dao().query(ProposalUndertake.class,Cnd.where("id","IN",units)));
            } else v.setv("units",null);
        });
        // Returns an empty list when the proposal has no feedback records.
        return Lang.isEmpty(list)? Collections.emptyList() : list;
    }
}
