/*
 * Writes a ParameterList as one p element per Parameter, delegating each Parameter to the context,
 * with the list's duplicate options as attributes on the enclosing element; unmarshal rebuilds a
 * list from those p children.
 */
package com.obvelor.lisa.vse.stateful.model.converter;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.UniqueKeysParameterList;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * Converter for <code>ParameterList</code>
 */
public final class ParameterListConverter implements Converter {
	/**
	 * Defines the mandatory copyright notice to the class internally.
	 */
	@NonNls
	public static final String copyrightNotice = "Copyright 2013 Sample Vendor Inc.  All rights reserved";

	/**
	 * Returns true if aClass is <code>ParameterList</code> or <code>UniqueKeysParameterList</code>.
	 * 
	 * @param aClass
	 * @return true if aClass is one of the classes handled by this converter.
	 */
	@Override
	public boolean canConvert(@SuppressWarnings("rawtypes") Class aClass) {
		return ParameterList.class == aClass
				|| UniqueKeysParameterList.class == aClass;
	}

	@Override
	public void marshal(Object value, HierarchicalStreamWriter writer,
			MarshallingContext context) {
		ParameterList parameters = (ParameterList) value;

		// dupesAllowed is written only when false, so the attribute's absence means duplicates are
		// allowed; the delimiter is written only when set.
		if (!parameters.isDupesAllowed()) {
			writer.addAttribute(ConverterConstants.DUPES_ALLOWED, ConverterConstants.FALSE);
		}
		if (parameters.getMergeDupesDelimiter() != null) {
			writer.addAttribute(ConverterConstants.MERGE_DUPES_DELIMITER,
					parameters.getMergeDupesDelimiter());
		}

		// The list's iteration order decides the order of the p elements.
		for (Parameter parameter : parameters) {
			writer.startNode(ConverterConstants.PARAMETER_ALIAS);
			context.convertAnother(parameter);
			writer.endNode();
		}
	}

	@Override
	public Object unmarshal(HierarchicalStreamReader reader,
			UnmarshallingContext context) {
		ParameterList parameters = new ParameterList(true);
		String mergeDupesDelimiter = reader.getAttribute(ConverterConstants.MERGE_DUPES_DELIMITER);
		if (mergeDupesDelimiter != null) {
			parameters.setMergeDupesDelimiter(mergeDupesDelimiter);
		}

		while (reader.hasMoreChildren()) {
			reader.moveDown();
			// Children with any other name are skipped; moveUp still runs for them, so the reader
			// stays balanced.
			if (ConverterConstants.PARAMETER_ALIAS.equals(reader.getNodeName())) {
				Parameter param = (Parameter) context.convertAnother(parameters,
						Parameter.class);
				parameters.addParameter(param);
			}
			reader.moveUp();
		}

		return parameters;
	}
}
