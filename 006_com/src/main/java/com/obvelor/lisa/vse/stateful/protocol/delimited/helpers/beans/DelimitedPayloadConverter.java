/*
 * Maps a DelimitedPayload to and from an XStream node tree. Marshalling puts each delimiter entry
 * on the current node as an attribute. It then writes each entry as a child element: the tag is
 * the entry name, the attributes are the value's attributes, and the text is the value. A name
 * that is not a valid XML name is written under the unparsableTag element, with the real name in
 * unparsableTagName. Unmarshalling maps that element back to the original name and drops the extra
 * attribute.
 */
package com.obvelor.lisa.vse.stateful.protocol.delimited.helpers.beans;

import com.obvelor.lisa.annotations.NonNls;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.xml.utils.XMLChar;

/**
 * An XStream converter which allows us to produce the following file format.
 * <xml <strong>rootTag="ROOT"</strong> startLine="START" endLine="STOP">
 * <child><strong>entry1</strong></child>
 * <child><strong>entry2</strong></child>
 * <child><strong>entry3</strong></child>
 * </xml>
 *
 */
@NonNls
public class DelimitedPayloadConverter implements Converter
{
	public static final String UNPARSABLE_TAG = "unparsableTag";
	public static final String UNPARSABLE_TAG_ATTR = "unparsableTagName";

	@Override
	public boolean canConvert(Class clazz)
	{
		return DelimitedPayload.class.isAssignableFrom(clazz);
	}

	@Override
	public void marshal(Object object, HierarchicalStreamWriter writer, MarshallingContext context)
	{
		DelimitedPayload payload = (DelimitedPayload)object;
		// Delimiter attributes must be added before the first child is started, because
		// addAttribute applies to whichever node is currently open.
		for (DelimitedEntry delimiter : payload.getDelimiterInfo())
		{
			writer.addAttribute(delimiter.getName(), delimiter.getValueString());
		}

		for (DelimitedEntry entry : payload.getEntries())
		{
			writeEntry(writer, entry);
		}
	}

	private void writeEntry(HierarchicalStreamWriter writer, DelimitedEntry entry)
	{
		String nodeName = entry.getName();
		// A name such as "1st" cannot start an XML tag, so it is written as an unparsableTag
		// element with unparsableTagName="1st".
		if (isValidTagName(nodeName))
		{
			writer.startNode(nodeName);
		}
		else
		{
			writer.startNode(UNPARSABLE_TAG);
			writer.addAttribute(UNPARSABLE_TAG_ATTR, nodeName);
		}

		// Attributes go on before setValue, because the writer expects a node's attributes before
		// its text.
		addAttributes(entry.getValue(), writer);

		writer.setValue(entry.getValueString());
		writer.endNode();
	}

	private boolean isValidTagName(String nodeName)
	{
		return XMLChar.isValidName(nodeName);
	}

	private void addAttributes(DelimitedValue value, HierarchicalStreamWriter writer)
	{
		for (String attrName : value.getAttributes().keySet())
		{
			writer.addAttribute(attrName, value.getAttributes().get(attrName));
		}
	}

	@Override
	public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context)
	{
		// Root attributes are read before any moveDown, because once the reader moves into a child
		// the attribute methods return that child's attributes; every root attribute becomes a
		// delimiter entry, whatever its name.
		List<DelimitedEntry> delimiters = getDelimitersFromReader(reader);
		List<DelimitedEntry> entries = getEntriesFromReader(reader);

		return new DelimitedPayload(delimiters, entries);
	}

	private List<DelimitedEntry> getDelimitersFromReader(HierarchicalStreamReader reader)
	{
		List<DelimitedEntry> delimiters = new ArrayList<>();
		for (int i = 0; i < reader.getAttributeCount(); i++)
		{
			delimiters.add(new DelimitedEntry(reader.getAttributeName(i), reader.getAttribute(i)));
		}
		return delimiters;
	}

	private List<DelimitedEntry> getEntriesFromReader(HierarchicalStreamReader reader)
	{
		List<DelimitedEntry> entries = new ArrayList<>();
		while (reader.hasMoreChildren())
		{
			entries.add(getEntryFromReader(reader));
		}
		return entries;
	}

	private DelimitedEntry getEntryFromReader(HierarchicalStreamReader reader)
	{
		// Each moveDown is paired with a moveUp, so the reader returns to the parent and
		// hasMoreChildren then checks the next sibling.
		reader.moveDown();
		String name = reader.getNodeName();
		if (UNPARSABLE_TAG.equals(name))
		{
			name = reader.getAttribute(UNPARSABLE_TAG_ATTR);
		}

		DelimitedValue val = getEntryValueFromReader(reader);

		reader.moveUp();

		return new DelimitedEntry(name, val);
	}

	private DelimitedValue getEntryValueFromReader(HierarchicalStreamReader reader)
	{
		Map<String, String> attributes = new HashMap<>();
		for(int i = 0; i < reader.getAttributeCount(); i++)
		{
			attributes.put(reader.getAttributeName(i), reader.getAttribute(i));
		}
		// Removing the helper attribute keeps it out of the entry's attributes, so a later marshal
		// does not write it twice.
		if(attributes.containsKey(UNPARSABLE_TAG_ATTR))
		{
			attributes.remove(UNPARSABLE_TAG_ATTR);
		}

		String value = reader.getValue();

		return new DelimitedValue(value, attributes);
	}


}
