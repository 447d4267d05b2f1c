/*
 * Rebuilds a Payload from XML in a fixed order of levels. Payload children are a raw header, a raw
 * footer, an unknown body, or sections. Section children are copybooks, and copybook children are
 * items, which nest to any depth. Sections, copybooks and items all take their names from their
 * tag names. Each method starts with the reader on its element and leaves it there, and the caller
 * moves down and up around each call.
 */
package com.obvelor.util.copybook.xstream.converters.payload;

import com.obvelor.util.copybook.beans.payload.Copybook;
import com.obvelor.util.copybook.beans.payload.Item;
import com.obvelor.util.copybook.beans.payload.Payload;
import com.obvelor.util.copybook.beans.payload.Section;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;

import java.util.Iterator;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.math.NumberUtils;

public class PayloadUnmarshaler
{


	public static Payload unmarshalPayload(HierarchicalStreamReader reader)
	{
		Payload payload = new Payload();

		while (reader.hasMoreChildren())
		{
			reader.moveDown();

			// raw header
			if (PayloadConverter.RAW_HEADER_TAG.equalsIgnoreCase(reader.getNodeName()))
			{
				payload.setRawHeader(reader.getValue());
			}
			// raw footer
			else if (PayloadConverter.RAW_FOOTER_TAG.equalsIgnoreCase(reader.getNodeName()))
			{
				payload.setRawFooter(reader.getValue());
			}
			// raw body
			else if (PayloadConverter.UNKNOWN_PAYLOAD_ELEMENT.equalsIgnoreCase(reader.getNodeName()))
			{
				// The whole body is kept as raw text and reading stops, so no sibling after this
				// element is read, including a rawFooter.
				payload.setUnknown(true);
				payload.setBody(reader.getValue());
				// Step back out of the unknown element before leaving the loop.
				reader.moveUp();
				break;	// stop at the unknown payload body
			}
			else
			{
				// Any other tag is taken to be a section.
				payload.addSection(unmarshalSection(reader));
			}

			reader.moveUp();
		}

		return payload;
	}


	private static Section unmarshalSection(HierarchicalStreamReader reader)
	{
		Section section = new Section();
		section.setName(reader.getNodeName());

		while (reader.hasMoreChildren())
		{
			reader.moveDown();
			section.addCopybook(unmarshalCopybook(reader));
			reader.moveUp();
		}

		return section;
	}


	private static Copybook unmarshalCopybook(HierarchicalStreamReader reader)
	{
		Copybook copybook = new Copybook();
		copybook.setName(reader.getNodeName());

		while (reader.hasMoreChildren())
		{
			reader.moveDown();
			copybook.addChild(unmarshalItem(reader, copybook));
			reader.moveUp();
		}

		return copybook;
	}


	/**
	 * Unmarshals an item and, recursively, its child items.
	 */
	@SuppressWarnings("unchecked")
	private static Item unmarshalItem(HierarchicalStreamReader reader, Copybook copybookOwner)
	{
		Item item = new Item();
		// Every item, at any depth, points to the same enclosing copybook.
		item.setCopybookOwner(copybookOwner);

		// consume attributes
		Iterator<String> attributes = reader.getAttributeNames();
		while (attributes.hasNext())
		{
			String attrName = attributes.next();

			if (PayloadConverter.BINARY_ATTR.equalsIgnoreCase(attrName))
			{
				item.setBinary(BooleanUtils.toBoolean(reader.getAttribute(PayloadConverter.BINARY_ATTR)));
			}
			else if (PayloadConverter.LEFT_PAD_ATTR.equalsIgnoreCase(attrName))
			{
				item.setLeftPadLength(NumberUtils.toInt(reader.getAttribute(PayloadConverter.LEFT_PAD_ATTR)));
			}
			else if (PayloadConverter.ORIGIN_LENGTH_ATTR.equalsIgnoreCase(attrName))
			{
				// parseInt throws on bad text here, while left-pad-length uses toInt and becomes
				// 0.
				item.setOriginLength(Integer.parseInt(reader.getAttribute(PayloadConverter.ORIGIN_LENGTH_ATTR)));
			}
		}

		// grab the name - same as tag
		item.setName(reader.getNodeName());

		// don't have children?  must be a value - otherwise, recurse
		if (!reader.hasMoreChildren())
		{
			// Only a leaf keeps its text as a value; an item with children stores no text of its
			// own.
			item.setValue(reader.getValue());
		}
		else
		{
			while (reader.hasMoreChildren())
			{
				reader.moveDown();
				Item child = unmarshalItem(reader, copybookOwner);	// recurse!
				item.addChild(child);
				reader.moveUp();
			}
		}


		return item;
	}


}
