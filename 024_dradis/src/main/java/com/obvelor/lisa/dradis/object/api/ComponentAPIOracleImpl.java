/*
 * Overrides the two component lookups with queries that compare names and urls case-insensitively.
 * Each builds a where clause on a ComplexFilterBean and hands it to the Component constructor. A
 * name lookup scoped to a registry also pins the lab, matching only rows with no lab when labUUID
 * is null.
 */
package com.obvelor.lisa.dradis.object.api;

import com.obvelor.lisa.dradis.client.ComplexFilterBean;
import com.obvelor.lisa.dradis.client.ComponentColumns;
import com.obvelor.lisa.dradis.object.Component;
import com.obvelor.lisa.dradis.security.SecurityContext;
import com.obvelor.lisa.dradis.security.SecurityViolation;

import java.sql.SQLException;

import org.apache.log4j.Logger;

public class ComponentAPIOracleImpl extends ComponentAPIDefaultImpl {
	private static Logger log = Logger.getLogger(ComponentAPIOracleImpl.class);

	@Override
	public Component getComponentByUrl(SecurityContext context, String url) 
		throws SecurityViolation, SQLException {
		ComplexFilterBean cfb = new ComplexFilterBean();
		cfb.setColumns("*");
		cfb.setWhereClause("WHERE " + 
									"LOWER("+ ComponentColumns.COMPONENT_URL.getDatabaseName() +") " +
									"=" + "'" + url.toLowerCase().replace("'", "''") + "'");
		Component result = new Component(null, cfb);
		return result;
	}
	
	@Override
	public Component getComponentByName(SecurityContext context,
										String registryUuid, 
										String componentName,
										String labUUID)
			throws SecurityViolation, SQLException {
		ComplexFilterBean cfb = new ComplexFilterBean();
		cfb.setColumns("*");
		// single quotes are doubled so the values stay inside the SQL literals
		String where = "WHERE " + "LOWER(" + ComponentColumns.COMPONENT_NAME.getDatabaseName() + ") " +
										"=" + "'" + componentName.toLowerCase().replace("'", "''") + "'";
		// Registry and lab conditions are added only when registryUuid is set; without it labUUID
		// is ignored. For example, registry r1 with a null lab adds the condition that the lab
		// uuid is NULL.
		if (registryUuid != null) {
			where += " AND " + ComponentColumns.REGISTRY_UUID.getDatabaseName() + "=" + "'" + registryUuid.replace("'", "''") + "'";
			where += " AND " + ComponentColumns.LAB_UUID.getDatabaseName() + (labUUID != null ? ("='" + labUUID.replace("'", "''") + "'") : " is NULL");
		}

		cfb.setWhereClause(where);
		log.debug("getComponentByName: where='"+where+"'");

		Component result = new Component(null, cfb);
		return result;
	}
}
