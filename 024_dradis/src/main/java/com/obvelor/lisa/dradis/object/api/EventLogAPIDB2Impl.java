package com.obvelor.lisa.dradis.object.api;

@SuppressWarnings("serial")
/**
 * Specific implementation for DB2 databases.
 */
public class EventLogAPIDB2Impl extends EventLogAPIDefaultImpl {

}
