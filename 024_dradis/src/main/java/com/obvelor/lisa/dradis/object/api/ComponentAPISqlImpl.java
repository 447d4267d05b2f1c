/*
 * Builds the same case-insensitive url and name lookups as a ComplexFilterBean where clause passed
 * to the Component constructor, but treats a missing lab as no lab filter at all.
 */
package com.obvelor.lisa.dradis.object.api;

import com.obvelor.lisa.dradis.client.ComplexFilterBean;
import com.obvelor.lisa.dradis.client.ComponentColumns;
import com.obvelor.lisa.dradis.object.Component;
import com.obvelor.lisa.dradis.security.SecurityContext;
import com.obvelor.lisa.dradis.security.SecurityViolation;

import java.sql.SQLException;

public class ComponentAPISqlImpl extends ComponentAPIDefaultImpl {
	@Override
	public Component getComponentByUrl(SecurityContext context, String url) 
		throws SecurityViolation, SQLException {
		// Lowering both the column and the value makes the url match regardless of case; a null
		// url throws NullPointerException.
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
		// With a registry but a null labUUID, the lab condition is left out, so components in any
		// lab of that registry match. The Oracle variant, unlike this one, requires a NULL lab.
		if (registryUuid != null) {
			where += " AND " + ComponentColumns.REGISTRY_UUID.getDatabaseName() + "=" + "'" + registryUuid.replace("'", "''") + "'";
			if (labUUID != null) {
				where += " AND " + ComponentColumns.LAB_UUID.getDatabaseName() + "=" + "'" + labUUID.replace("'", "''") + "'";
			}
		}

		cfb.setWhereClause(where);
		Component result = new Component(null, cfb);
		return result;
	}
}
