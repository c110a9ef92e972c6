/*
 * Loads proposal audit records by id, each joined with its signature data and dictionary name. The
 * shape of the return value follows how many ids were passed, not how many rows matched.
 */
package io.v.nutz.proposal.services.impl;

import io.v.nutz.proposal.models.ProposalAudit;
import io.v.nutz.proposal.services.ProposalAuditService;
import io.v.nutz.service.impl.ViServiceImpl;

import java.util.Collections;
import java.util.List;

import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Lang;
import org.nutz.lang.util.NutMap;

@IocBean(args = { "refer:dao" })
public class ProposalAuditServiceImpl extends ViServiceImpl<ProposalAudit> implements ProposalAuditService {
	public ProposalAuditServiceImpl(Dao dao) {
		super(dao);
	}

	@Override
	public Object getAuditRecordList(String[] ids) {
		// DISTINCT applies to the whole selected row, so identical rows produced by the two left
		// joins collapse to one.
		Sql sql = Sqls.create(
				"SELECT\n    DISTINCT(pa.id),\n	pa.*,\n	sign.`data` auditSign,\n	dict.`name` dictName\nFROM\n	proposal_audit pa\n	LEFT JOIN sys_signature sign ON sign.id = pa.signId\n	LEFT JOIN sys_dict dict ON pa.other = dict.`code`\nWHERE pa.id in (@ids)\n");
		sql.setParam("ids", ids);
		List<NutMap> list = this.listMap(sql);
		if (Lang.isNotEmpty(list)) {
			// A single id returns the first map. Two ids with only one match still return a
			// one-element list.
			return ids.length == 1 ? list.get(0) : list;
		} else {
			// An empty result returns an empty map or an empty list, following the same single-id
			// rule.
			return ids.length == 1 ? Collections.emptyMap() : Collections.emptyList();
		}
	}
}
