package com.obvelor.lisa.dradis.object.api;

import com.obvelor.lisa.dradis.client.RegistryBean;
import com.obvelor.lisa.dradis.client.TimestampedRegistryBean;
import com.obvelor.lisa.dradis.object.Component;
import com.obvelor.lisa.dradis.security.SecurityContext;
import com.obvelor.lisa.dradis.security.SecurityViolation;

import java.sql.SQLException;
import java.util.List;

/**
 * Component lookups, including historical views of registries over a time range.
 */
public interface ComponentAPI extends ObjectAPI {
	public Component getComponentByUrl(SecurityContext context, String url) throws SecurityViolation, SQLException;
	
	/**
	 * Matching on the component name ignores case; a registryUuid of null widens the search to all
	 * registries.
	 */
	public Component getComponentByName(SecurityContext context,
											String registryUuid, 
											String componentName,
											String labUUID)
			throws SecurityViolation, SQLException;
	
	/**
	 * The TimestampedRegistryBean is returned for a specific registry that
	 * holds all the components also found in that registry at the specified 
	 * timestamp.  
	 * 
	 * @param securityContext
	 * @param registryUUID
	 * @param startTime
	 * @param endTime
	 * @return TimestampedRegistryBean 
	 * @throws SecurityViolation
	 * @throws SQLException
	 */
	public TimestampedRegistryBean getTimestampedRegistryBean(final SecurityContext securityContext,
																final java.lang.String registryUUID,
																final long startTime,
																final long endTime) throws SecurityViolation,
			SQLException;
	
	/**
	 * Retrieves the complete registry topology at a specific point in time 
	 * based upon the startTime and endTime.  All registries will be in the 
	 * returned collection, but only the registry's that had components
	 * active at the specified point in time will be populated.
	 *  
	 * @param securityContext
	 * @param startTime
	 * @param endTime
	 * @return List<RegistryBean> 
	 * @throws SecurityViolation
	 * @throws SQLException
	 */
	public List<RegistryBean> getHistoricalRegistryBeansForExport(final SecurityContext securityContext,
																	final long startTime,
																	final long endTime) 
		throws SecurityViolation, SQLException;
}
