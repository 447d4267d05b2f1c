package com.obvelor.util.copybook.xstream.converters.payload;

import com.google.common.base.Strings;
import com.obvelor.util.copybook.beans.payload.Copybook;
import com.obvelor.util.copybook.beans.payload.Item;
import com.obvelor.util.copybook.beans.payload.Payload;
import com.obvelor.util.copybook.beans.payload.Section;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * Writes a Payload as XML where section, copybook and item names are the element tag names; the
 * counterpart of PayloadUnmarshaler.
 */
public class PayloadMarshaler
{

	public static void marshalPayload(Payload payload, HierarchicalStreamWriter writer)
	{
		if (payload.isUnknown())
		{
			writeValue(writer, PayloadConverter.UNKNOWN_PAYLOAD_ELEMENT, payload.getBody());
			return;
		}

		if (payload.getRawHeader() != null)
		{
			writeValue(writer, PayloadConverter.RAW_HEADER_TAG, payload.getRawHeader());
		}

		for (Section section : payload.getSections())
		{
			writer.startNode(section.getName());
			for (Copybook copybook : section.getCopybooks())
			{
				writer.startNode(copybook.getName());
				for (Item item : copybook.getChildren())
				{
					marshalItem(item, writer);
				}
				writer.endNode();
			}
			writer.endNode();
		}

		if (payload.getRawFooter() != null)
		{
			writeValue(writer, PayloadConverter.RAW_FOOTER_TAG, payload.getRawFooter());
		}
	}


	private static void marshalItem(Item item, HierarchicalStreamWriter writer)
	{
		writer.startNode(item.getName());

		if (item.getChildren().isEmpty())
		{
			// leaf: keep what is needed to write the field back at its original length
			if (item.isBinary())
			{
				writer.addAttribute(PayloadConverter.BINARY_ATTR, "true");
			}
			writer.addAttribute(PayloadConverter.ORIGIN_LENGTH_ATTR, String.valueOf(item.getOriginLength()));
			if (item.getLeftPadLength() > 0)
			{
				writer.addAttribute(PayloadConverter.LEFT_PAD_ATTR, String.valueOf(item.getLeftPadLength()));
			}
			writer.setValue(Strings.nullToEmpty(item.getValue()));
		}
		else
		{
			for (Item child : item.getChildren())
			{
				marshalItem(child, writer);	// recurse!
			}
		}

		writer.endNode();
	}


	private static void writeValue(HierarchicalStreamWriter writer, String tag, String value)
	{
		writer.startNode(tag);
		writer.setValue(Strings.nullToEmpty(value));
		writer.endNode();
	}
}
