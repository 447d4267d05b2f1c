/*
 * Connects XStream to the Payload bean, handing writing to PayloadMarshaler and reading to
 * PayloadUnmarshaler, and keeps no state of its own. Its constants name the XML tags and
 * attributes both directions share: the root element, the unknown-body element, the raw header and
 * footer tags, and the item attributes for binary flag, origin length and left padding.
 */
package com.obvelor.util.copybook.xstream.converters.payload;

import com.obvelor.util.copybook.beans.payload.Payload;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * Converter used to marshal and unmarshal Payloads.
 */
public class PayloadConverter implements Converter
{

	// special tag names / types
	public static final String COPYBOOK_PAYLOAD_ROOT_ELEMENT = "copybook-payload";
	public static final String UNKNOWN_PAYLOAD_ELEMENT = "unknown-copybook";
	public static final String BINARY_ATTR = "binary";
	public static final String ORIGIN_LENGTH_ATTR = "origin-length";
	public static final String LEFT_PAD_ATTR = "left-pad-length";
	public static final String RAW_HEADER_TAG = "rawHeader";
	public static final String RAW_FOOTER_TAG = "rawFooter";


	@Override
	public void marshal(Object o, HierarchicalStreamWriter writer, MarshallingContext marshallingContext)
	{
		// XStream calls this only for objects canConvert accepted, so the cast to Payload holds.
		PayloadMarshaler.marshalPayload((Payload)o, writer);
	}


	@Override
	public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext unmarshallingContext)
	{
		return PayloadUnmarshaler.unmarshalPayload(reader);
	}


	@Override
	@SuppressWarnings("unchecked")
	public boolean canConvert(Class aClass)
	{
		// Only the exact Payload class matches, not its subclasses.
		return aClass.equals(Payload.class);
	}


}
