/*
 * Converts Response objects: BodyCarrierConverter handles the shared fields, and this class adds
 * only the optional thinkTimeSpec element, written after them and read back through
 * unmarshallChildElements.
 */
package com.obvelor.lisa.vse.stateful.model.converter;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.vse.stateful.model.BodyCarrier;
import com.obvelor.lisa.vse.stateful.model.Response;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * Converter for <code>Response</code>
 */
@NonNls
public final class ResponseConverter extends BodyCarrierConverter {
	/**
	 * Defines the mandatory copyright notice to the class internally.
	 */
	@NonNls
	public static final String copyrightNotice = "Copyright 2013 Sample Vendor Inc.  All rights reserved";

	private static final String THINK_TIME_SPEC = "thinkTimeSpec";

	/**
	 * Returns true if theClass is <code>Response</code>.
	 * 
	 * @param theClass
	 * @return true if theClass is <code>Response</code>.
	 */
	@SuppressWarnings("rawtypes")
	@Override
	public boolean canConvert(Class theClass) {
		return Response.class.equals(theClass);
	}

	@Override
	public void marshal(Object theObject, HierarchicalStreamWriter writer,
			MarshallingContext context) {
		
		// Added before super.marshal so the namespace attribute lands on the root element rather
		// than on a child.
		writer.addAttribute(ConverterConstants.DEFAULT_NAMESPACE_DECLARATION, ConverterConstants.MODEL_NAMESPACE);
		super.marshal(theObject, writer, context);
		Response response = (Response) theObject;
		
		// Only a non-null think time spec is written, so when the element is absent the field is
		// left unset on reading.
		if(response.getThinkTimeSpec() != null) {
			ConverterUtil.addNode(writer, THINK_TIME_SPEC, response.getThinkTimeSpec());
		}
	}

	@Override
	protected void unmarshallChildElements(HierarchicalStreamReader reader,
			BodyCarrier bodyCarrier, UnmarshallingContext context) {

		final Response response = (Response) bodyCarrier;
		
		String childName = reader.getNodeName();

		// Every other child name the base class passes along, including body, is ignored.
		switch (childName) {
		case THINK_TIME_SPEC:
			response.setThinkTimeSpec(reader.getValue());
			break;
		}
	}
}
