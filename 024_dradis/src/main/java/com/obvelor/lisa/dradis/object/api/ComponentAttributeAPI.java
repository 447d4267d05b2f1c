package com.obvelor.lisa.dradis.object.api;

import com.obvelor.lisa.dradis.client.AttributeKeyEnum;
import com.obvelor.lisa.dradis.client.ComponentAttributeBean;
import com.obvelor.lisa.dradis.client.NonUniqueObjectException;
import com.obvelor.lisa.dradis.client.ObjectNotFoundException;
import com.obvelor.lisa.dradis.object.ComponentAttribute;
import com.obvelor.lisa.dradis.security.SecurityContext;
import com.obvelor.lisa.dradis.security.SecurityViolation;

import java.sql.SQLException;
import java.text.ParseException;
import java.util.List;

/**
 * Component attribute queries, mostly usage counts over a start and end time.
 */
public interface ComponentAttributeAPI extends ObjectAPI {
    /**
     * Declares distinct exceptions for none found and more than one found, so callers can tell the
     * two apart.
     */
    public ComponentAttribute getComponentAttribute(SecurityContext context, String componentUUID, String attribID, String attribValue)
    	throws SecurityViolation, NonUniqueObjectException, ObjectNotFoundException, SQLException, ParseException;

	public List<ComponentAttributeBean> getConcurrentVsePerfUsage(SecurityContext securityContext, final long startTime, final long endTime)
		throws SecurityViolation, SQLException;
	
	/**
	 * For the defined performance mode (VSE provisioned or allocated), this method
	 * returns the total usage counted as a single licensed VSE using performance mode.
	 *  
	 * @param securityContext
	 * @param startTime
	 * @param endTime
	 * @return the single VSE performance usage
	 * @throws SecurityViolation
	 * @throws SQLException
	 */
	public int getSingleVSEPerfUsage(SecurityContext securityContext, final long startTime, final long endTime) 
		throws SecurityViolation, SQLException;
	
	/**
	 * Tracking attributes are selected by the given attribute key.
	 */
	public List<ComponentAttributeBean> getTrackingByParmType(SecurityContext context, AttributeKeyEnum attribKey)
		throws SecurityViolation, SQLException;
}
