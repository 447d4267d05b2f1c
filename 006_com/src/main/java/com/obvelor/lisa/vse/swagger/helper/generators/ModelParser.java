package com.obvelor.lisa.vse.swagger.helper.generators;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.function.Supplier;

/**
 * ModelParser
 * 
 * Generate an instance of the object representation of a schema property
 * or model.
 * 
 *
 */
public interface ModelParser {

	/**
	 * Each call formats the current time, so every generated date-time sample differs between
	 * calls.
	 */
	static final Supplier<String> dateTimeProvider = () -> {
		return DateTimeFormatter.ISO_DATE_TIME.format(OffsetDateTime.now());
	};
	
	/**
	 * Generate an object representation of a json or xml schema.
	 * 
	 * @return An object instance representing a sample of the parsed schema.
	 */
	public Object generate();
	
}
