/*
 * 初审测试：pageData 按待审（初审节点）、已审（初审之后）列出提案；audit 通过进下一节点、驳回回到未提交。
 */
package io.v.nutz.proposal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.v.nutz.IocTestBase;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.proposal.constants.ProposalState;
import io.v.nutz.proposal.models.ProposalAudit;
import io.v.nutz.proposal.models.ProposalInfo;
import io.v.nutz.proposal.models.ProposalSearch;
import io.v.nutz.proposal.models.ProposalSeconded;
import io.v.nutz.proposal.services.ProposalPreAuditService;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.nutz.dao.Chain;
import org.nutz.lang.util.NutMap;

class ProposalPreAuditServiceTest extends IocTestBase {

    /**
     * Gives each proposal one seconded row, so clearing by the audit can be counted afterwards.
     */
    private void proposal(String id, int stateCode, String preAuditId) {
        dao.insert("proposal_info", Chain.make("id", id).add("proposalCode", id).add("stateCode", stateCode).add("preAuditId", preAuditId));
        dao.insert("proposal_seconded", Chain.make("id", "s" + id).add("proposalId", id));
    }

    /**
     * isAudit is passed as the string "true", "false" or null, and ids are kept in returned order.
     */
    private List<String> page(String isAudit) {
        ProposalSearch search = new ProposalSearch();
        search.setIsAudit(isAudit);
        List<NutMap> list = bean(ProposalPreAuditService.class).pageData(new PageForm(), search).getList(NutMap.class);
        return list.stream().map(m -> m.getString("id")).collect(Collectors.toList());
    }

    // 待审只含初审节点，已审只含其后节点，不填两者都有；代表团审查及之前的不出现
    @Test
    void pageDataSplitsPendingAndDone() {
        proposal("a", ProposalState.UNSUBMIT, null);
        proposal("b", ProposalState.DELEGATION, null);
        proposal("c", ProposalState.PREAUDIT, null);
        proposal("d", ProposalState.CASE, null);
        assertEquals(List.of("c"), page("false"));
        assertEquals(List.of("d"), page("true"));
        // With no filter, the pre-audit and later rows both appear, in the order c, d.
        assertEquals(List.of("c", "d"), page(null));
    }

    // 通过进入初审的下一节点，驳回回到未提交；两者都清空附议记录、存下审核并把其 id 追加到 preAuditId
    @Test
    void auditPassesToNextNodeOrRejectsToUnsubmit() {
        // p already holds one earlier audit id in its JSON list, and r holds none.
        proposal("p", ProposalState.PREAUDIT, "[\"old\"]");
        proposal("r", ProposalState.PREAUDIT, null);
        ProposalAudit pass = new ProposalAudit();
        pass.setOther("同意");
        pass.setUserId("admin");
        pass.setAuditTime("2026-12-16 10:00:00");
        bean(ProposalPreAuditService.class).audit("p", true, pass);
        // A rejection with an empty audit still saves it and records its id, which gives r a list
        // of one.
        bean(ProposalPreAuditService.class).audit("r", false, new ProposalAudit());
        ProposalInfo p = dao.fetch(ProposalInfo.class, "p");
        ProposalInfo r = dao.fetch(ProposalInfo.class, "r");
        assertEquals(ProposalState.CASE, p.getStateCode());
        assertEquals(ProposalState.UNSUBMIT, r.getStateCode());
        // The service assigns pass's id and appends it after the existing entry.
        assertEquals(List.of("old", pass.getId()), p.getPreAuditId());
        assertEquals(1, r.getPreAuditId().size());
        ProposalAudit saved = dao.fetch(ProposalAudit.class, pass.getId());
        assertEquals(List.of("同意", "admin", "2026-12-16 10:00:00"), List.of(saved.getOther(), saved.getUserId(), saved.getAuditTime()));
        // One audit is stored for each call.
        assertEquals(2, dao.count(ProposalAudit.class));
        // The seconded rows of both proposals are gone.
        assertEquals(0, dao.count(ProposalSeconded.class));
    }
}
