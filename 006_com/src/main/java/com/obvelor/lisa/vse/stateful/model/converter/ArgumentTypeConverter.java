package com.obvelor.lisa.vse.stateful.model.converter;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.vse.stateful.model.ArgumentType;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * Converter for <code>ArgumentType</code>
 */
public final class ArgumentTypeConverter implements Converter {
	/**
	 * Defines the mandatory copyright notice to the class internally.
	 */
	@NonNls
	public static final String copyrightNotice = "Copyright 2013 Sample Vendor Inc.  All rights reserved";

	/**
	 * Returns true if aClass is <code>ArgumentType</code>.
	 * 
	 * @param aClass
	 *            the class to test.
	 * @return true if aClass is <code>ArgumentType</code>.
	 */

	@Override
	public boolean canConvert(@SuppressWarnings("rawtypes") Class aClass) {
		// Exact class match, so subclasses of ArgumentType are not handled by this converter.
		return ArgumentType.class == aClass;
	}

	@Override
	public void marshal(Object value, HierarchicalStreamWriter writer,
			MarshallingContext context) {
		ArgumentType type = (ArgumentType) value;
		// The whole value is written as its toString text, and unmarshal rebuilds it from that
		// same text, so the two must stay in step.
		writer.setValue(type.toString());
	}

	@Override
	public Object unmarshal(HierarchicalStreamReader reader,
			UnmarshallingContext context) {
		// No null check: an element with empty text is passed to the constructor as an empty
		// string.
		return new ArgumentType(reader.getValue());
	}
}
