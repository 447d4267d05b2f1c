package com.obvelor.lisa.annotations.vse;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Registers a VSE data protocol handler (a {@code DataProtocol}); read by DPHProcessor into a
 * DPHInfo. The id is empty for a handler that cannot be used server side.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DPH {
	String moduleKey();

	String nameKey();

	String descriptionKey();

	String id();

	boolean forRequests();

	boolean forResponses();

	boolean forTransientResponses();

	/**
	 * Content detectors that recognise payloads this handler parses.
	 */
	DPHDetector[] detectors() default {};

	/**
	 * Weight of this handler when several detected handlers fit.
	 */
	int detectedWeight() default 0;

	DPHEditor[] editors() default {};
}
