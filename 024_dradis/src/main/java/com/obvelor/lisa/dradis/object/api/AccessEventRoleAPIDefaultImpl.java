/*
 * Reads the license role ids tied to one access event from the access event role table. The query
 * text is built by hand and passed to DbUtility.select with the caller's security context. Each
 * returned row is fed to an anonymous QueryReceiver, which appends its values to a list shared
 * with the enclosing method. Failures of either checked type are logged and rethrown unchanged.
 */
package com.obvelor.lisa.dradis.object.api;

import com.obvelor.lisa.dradis.client.AccessEventRoleColumns;
import com.obvelor.lisa.dradis.db.DbUtility;
import com.obvelor.lisa.dradis.db.QueryReceiver;
import com.obvelor.lisa.dradis.db.Tables;
import com.obvelor.lisa.dradis.security.SecurityContext;
import com.obvelor.lisa.dradis.security.SecurityViolation;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class AccessEventRoleAPIDefaultImpl extends ObjectAPIImpl implements AccessEventRoleAPI {
	private static Logger log = Logger.getLogger(AccessEventRoleAPIDefaultImpl.class);
    
    @Override
    public String getTableName() {
        return Tables.ACCESS_EVENT_ROLE;
    }
    
    /**
     * A null uuid becomes the text null through String.valueOf instead of throwing, so the query
     * still runs and matches only rows holding that text.
     */
    @Override
    public List<String> getLicenseRoleListByUuid(SecurityContext context, String uuid)
    	throws SecurityViolation, SQLException {
    	// single quotes are doubled so the value stays inside the SQL literal
    	String sql = "SELECT "+ AccessEventRoleColumns.LICENSE_ROLE_ID.getDatabaseName() +
    				 " FROM " + Tables.ACCESS_EVENT_ROLE +
    				 " WHERE " + AccessEventRoleColumns.ACCESS_EVENT_UUID.getDatabaseName() + " = '" + String.valueOf(uuid).replace("'", "''") + "'";
    	
    	QueryReceiver qr = null;
        log.debug("getLicenseRoleListByUuid, the query is " + sql);
        final List<String> licenseRoles = new ArrayList<String>();
        try {
            qr = new QueryReceiver() {
                @Override
                public boolean receive(Map<String, Object> m) {
                    // Only the role id column is selected, so each row normally adds one entry. A
                    // null role id adds nothing, and duplicates across rows are kept.
                    for (final Iterator<String> iter = m.keySet().iterator(); iter.hasNext();) {
                        final String columnName = iter.next();

                        if ( m.get(columnName) == null ) {
                            continue;
                        }

                        final Object columnValue = m.get(columnName);
                        licenseRoles.add(columnValue.toString());
                    }
                    return true;
                }
            };
            DbUtility.select(context, sql, qr);
            log.debug("Get license roles for a given access event uuid query executed successfully");
            // The list is returned only after select completes, so it holds the values from every
            // row handed to the receiver.
            return licenseRoles;
        } catch (SecurityViolation sv) {
            log.error("Error executing get license roles for a given access event uuid.", sv);
            throw sv;
        } catch (SQLException sqle) {
        	log.error("Error executing get license roles for a given access event uuid.", sqle);
        	throw sqle;
        }
    }
}
