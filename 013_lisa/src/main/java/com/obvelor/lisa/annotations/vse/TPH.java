package com.obvelor.lisa.annotations.vse;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Registers a VSE transport protocol handler (a {@code TransportProtocol}); read by TPHProcessor
 * into a TPHInfo.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface TPH {
	String moduleKey();

	String nameKey();

	String descriptionKey();

	/**
	 * Key of the name of the data the transport carries; empty if it has none.
	 */
	String dataNameKey() default "";

	String id();

	/**
	 * How the transport handles payload data itself; by default it handles it and still takes
	 * data protocols (its data is named by dataNameKey).
	 */
	DataHandling dataHandling() default DataHandling.INCLUSIVE;

	/**
	 * False if several protocols may not be configured with the same specifics.
	 */
	boolean allowsDuplicateSpecifics() default true;

	/**
	 * True if the transport can consume pcap data.
	 */
	boolean supportsPcap() default false;

	TPHEditor[] editors() default {};
}
