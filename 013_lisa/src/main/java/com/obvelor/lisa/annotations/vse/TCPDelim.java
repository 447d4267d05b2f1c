package com.obvelor.lisa.annotations.vse;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Registers a TCP delimiter (a {@code TCPDelimiter}); read by TCPDelimProcessor into a
 * TCPDelimInfo.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface TCPDelim {
	String moduleKey();

	String descriptionKey();

	String id();

	boolean forRequests();

	boolean forResponses();

	/**
	 * True if the delimited payloads are text.
	 */
	boolean payloadsAreText() default false;

	/**
	 * Key of the label of the delimiter's one configuration field; empty if it takes none.
	 */
	String configLabelKey() default "";
}
