package com.obvelor.lisa.dradis.object.api;

import com.obvelor.lisa.dradis.client.EventLogBean;
import com.obvelor.lisa.dradis.object.EventLog;
import com.obvelor.lisa.dradis.security.SecurityContext;
import com.obvelor.lisa.dradis.security.SecurityViolation;

import java.sql.SQLException;

public interface EventLogAPI extends ObjectAPI {

	/**
	 * Read in an event log object that matches the specified component UUID, event type, and event time.
	 * @param me SecurityContext object of the caller.
	 * @param elb EventLogBean, with componentUuid, eventType, and eventTime populated.
	 * @return EventLog object.
	 */
	EventLog getComponentEvent(SecurityContext me, EventLogBean elb) throws SecurityViolation, SQLException;

	/** Read in the relationship event log object of a component that falls within the hour of the specified event time.
	 * @param me SecurityContext object of the caller.
	 * @param compUuid Component UUID of the calling component.
	 * @param eventTime Start time of the specified relationship event.
	 * @return EventLog object.
	 */
	EventLog getComponentRelationshipEvent(SecurityContext me, String compUuid, String eventTime) throws SecurityViolation, SQLException;

}
