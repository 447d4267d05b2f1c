/*
 * Names that EventBucket registers as XStream aliases for its own class, the event, filter and
 * assertion classes and its private fields, plus a few tag names for flags and containers.
 * Renaming an aliased value changes the element names written and the names expected when reading
 * XML saved earlier.
 */
package com.obvelor.lisa.web20.types;

import com.obvelor.lisa.annotations.NonNls;

public class EventConstants {
	
	// Flags tags
	@NonNls public final static String WEB_GUID = "Guid";
	@NonNls public final static String WEB_NAME = "Name";
	@NonNls public final static String WEB_VERSION = "Version";
	
	
	// Containers/elements
	@NonNls public final static String WEB_EVENTS   = "WebEvents";
	@NonNls public final static String WEB_EVENT    = "WebEvent";
	@NonNls public final static String ARRAY_OF_BUCKETS  = "ArrayOfEventBucket";
	@NonNls public final static String EVENT_BUCKETS     = "EventBuckets";
	@NonNls public final static String EVENT_BUCKET      = "EventBucket";

	/**
	 * One alias per concrete event class, registered in both toXML and fromXML.
	 */
	@NonNls public final static String DOM_EVENT       = "DOMEvent";
	@NonNls public final static String APPLET_EVENT    = "AppletEvent";
	@NonNls public final static String NATIVE_EVENT    = "NativeEvent";
	@NonNls public final static String ACTIVEX_EVENT   = "ActiveXEvent";
	@NonNls public final static String EXTERNAL_EVENT  = "ExternalEvent";
	@NonNls public final static String FLEX_EVENT  = "FlexEvent";

	/**
	 * These replace the private m_ field names of EventBucket in its XML.
	 */
	@NonNls public final static String PHYSICAL_EVENTS = "PhysicalEvents";
	@NonNls public final static String LOGICAL_INDEX   = "LogicalIndex";
	@NonNls public final static String UNIQUE_INDEX    = "UniqueIndex";
    @NonNls public final static String EVENT_FILTERS   = "Filters";
    @NonNls public final static String EVENT_FILTER    = "EventFilter";
	@NonNls public final static String EVENT_ASSERTIONS = "Assertions";
	@NonNls public final static String EVENT_ASSERTION  = "EventAssertion";
	
}
