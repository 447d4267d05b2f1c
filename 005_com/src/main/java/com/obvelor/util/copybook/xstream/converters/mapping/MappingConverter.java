/*
 * Reads a payload mapping XML tree into a PayloadMappingDoc with XStream's
 * HierarchicalStreamReader; writing XML is refused with an exception. Parsing goes down one level
 * per method: unmarshal hands each child to unmarshalPayload, which reads payload attributes and
 * then its section and key children. Sections go to unmarshalSection, which collects copybook
 * children through unmarshalCopybook. Each method starts with the reader on its own element, and
 * the caller wraps every call in a moveDown/moveUp pair. A bad payload type, a missing required
 * attribute or an ALL matchType without a value raises XStreamException.
 */
package com.obvelor.util.copybook.xstream.converters.mapping;

import com.google.common.base.Strings;
import com.google.common.collect.Iterators;
import com.obvelor.util.StrUtil;
import com.obvelor.util.copybook.StrUtils;
import com.obvelor.util.copybook.beans.mapping.CopybookMapping;
import com.obvelor.util.copybook.beans.mapping.PayloadMapping;
import com.obvelor.util.copybook.beans.mapping.PayloadMappingDoc;
import com.obvelor.util.copybook.beans.mapping.SectionMapping;
import com.thoughtworks.xstream.XStreamException;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.Iterator;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.math.NumberUtils;

/**
 * Unmarshalls a payload mapping XML file into a PayloadMappingDoc.  No support for marshalling.
 */
public class MappingConverter implements Converter
{

	// special tag names / types
	public static final String MAPPING_FILE_ROOT_ELEMENT = "payloads";
	public static final String NAME_ATTR = "name";
	public static final String KEY_ATTR = "key";
	public static final String KEY_START_ATTR = "keyStart";
	public static final String KEY_END_ATTR = "keyEnd";
	public static final String VALUE_ATTR = "value";
	public static final String MATCH_TYPE_KEY_ATTR = "matchType";
	public static final String ORDER_ATTR = "order";
	public static final String PAYLOAD_TYPE_ATTR = "type";
	public static final String LENGTH_FIELD_ATTR = "length-field";
	public static final String HEADER_BYTES_ATTR = "headerBytes";
	public static final String FOOTER_BYTES_ATTR = "footerBytes";
	public static final String SAVE_HEADER_FOOTER_ATTR = "saveHeaderFooter";
	public static final String DEFINES_RESPONSE_ATTR = "definesResponse";
	public static final String MAX_ATTR = "max";

	// valid types in payload mapping doc
	public static final String REQUEST_PAYLOAD_TYPE = "request";
	public static final String RESPONSE_PAYLOAD_TYPE = "response";

	// valid tags in the mapping doc
	public static final String PAYLOAD_TAG = "payload";
	public static final String KEY_TAG = "key";
	public static final String SECTION_TAG = "section";
	public static final String COPYBOOK_TAG = "copybook";


	/**
	 * Always throws, so this converter can only read mapping files.
	 */
	@Override
	public void marshal(Object obj, HierarchicalStreamWriter writer, MarshallingContext context)
	{
		throw new XStreamException("Marshaling to XML is not implemented for the payload mapping file");
	}

	/**
	 * Every child of the root is read as a payload, in document order. unmarshalPayload rejects
	 * any other tag, so one stray child aborts the whole document.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context)
	{
		PayloadMappingDoc mappingDoc = new PayloadMappingDoc();

		while (reader.hasMoreChildren())
		{
			reader.moveDown();
			mappingDoc.getPayloadMappings().add(unmarshalPayload(reader));
			reader.moveUp();
		}

		return mappingDoc;
	}


	@SuppressWarnings("unchecked")
	private PayloadMapping unmarshalPayload(HierarchicalStreamReader reader)
	{
		PayloadMapping payloadDef = new PayloadMapping();
		// The type text is kept here only so the final check can tell whether a type attribute was
		// present. The parsed flag itself is stored through setIsResponse.
		String type = null;

		// payload
		if (!MappingConverter.PAYLOAD_TAG.equalsIgnoreCase(reader.getNodeName()))
		{
			throw new XStreamException("Unrecognized tag while unmarshaling the mapping file.  Saw '" +
					reader.getNodeName() + "' expected '" + MappingConverter.PAYLOAD_TAG + "'");
		}

		// set payload attributes
		Iterator<String> attrIterator = reader.getAttributeNames();
		// Attributes not listed below are skipped without error.
		while (attrIterator.hasNext())
		{
			String attrName = attrIterator.next();

			if (NAME_ATTR.equalsIgnoreCase(attrName))
			{
				payloadDef.setName(reader.getAttribute(NAME_ATTR));
			}
			else if (PAYLOAD_TYPE_ATTR.equalsIgnoreCase(attrName))
			{
				type = reader.getAttribute(PAYLOAD_TYPE_ATTR);

				if (REQUEST_PAYLOAD_TYPE.equalsIgnoreCase(type))
					payloadDef.setIsResponse(false);
				else if (RESPONSE_PAYLOAD_TYPE.equalsIgnoreCase(type))
					payloadDef.setIsResponse(true);
				else
					throw new XStreamException("Mapping file payload 'type' attribute must be one of 'request' or 'response'");
			}
			else if (HEADER_BYTES_ATTR.equalsIgnoreCase(attrName))
			{
				// Integer.parseInt throws NumberFormatException on empty or non-numeric text. The
				// copybook order and max values use NumberUtils.toInt instead, which gives 0.
				payloadDef.setHeaderLength(Integer.parseInt(reader.getAttribute(HEADER_BYTES_ATTR)));
			}
			else if (FOOTER_BYTES_ATTR.equalsIgnoreCase(attrName))
			{
				payloadDef.setFooterLength(Integer.parseInt(reader.getAttribute(FOOTER_BYTES_ATTR)));
			}
			else if (SAVE_HEADER_FOOTER_ATTR.equalsIgnoreCase(attrName))
			{
				// BooleanUtils.toBoolean gives true only for text such as "true", "yes" or "on",
				// ignoring case; any other text gives false.
				payloadDef.setSaveHeaderFooter(BooleanUtils.toBoolean(reader.getAttribute(SAVE_HEADER_FOOTER_ATTR)));
			}
			else if (DEFINES_RESPONSE_ATTR.equalsIgnoreCase(attrName))
			{
				payloadDef.setDefinesResponse(BooleanUtils.toBoolean(reader.getAttribute(DEFINES_RESPONSE_ATTR)));
			}
			else if (KEY_ATTR.equalsIgnoreCase(attrName))
			{
				// A key attribute also pulls matchType, value, keyStart and keyEnd from this same
				// payload element.
				payloadDef.setKey(reader.getAttribute(KEY_ATTR));
				unmarshalExtraKeyInfo(payloadDef, reader);
			}
		}

		// walk down the children and grab both sections and keys
		while (reader.hasMoreChildren())
		{
			// Children other than section or key are stepped into and out of without being read.
			reader.moveDown();

			// section
			if (SECTION_TAG.equalsIgnoreCase(reader.getNodeName()))
			{
				SectionMapping sectionDef = unmarshalSection(reader);
				payloadDef.getSectionMappings().add(sectionDef);
			}
			// key element
			else if (KEY_TAG.equalsIgnoreCase(reader.getNodeName()))
			{
				// A key child element takes its extra attributes from itself and its text as the
				// key. Children are read after the payload attributes, so this key replaces a key
				// attribute, and a later key element replaces an earlier one.
				unmarshalExtraKeyInfo(payloadDef, reader);
				payloadDef.setKey(reader.getValue());
			}

			reader.moveUp();
		}


		// validate that we have a name, a type, and a key
		if (!StrUtils.isEmpty(payloadDef.getName()) && !StrUtils.isEmpty(type) &&
				!StrUtils.isEmpty(payloadDef.getKey()))
		{
			// done!  return
			return payloadDef;
		}

		// didn't have every attribute set
		throw new XStreamException("Attributes 'name', 'type', and 'key' are required on all payload mapping nodes.");
	}


	/**
	 * Check for extra attributes which are present on the payload tag or the key tag.
	 * @param payloadDef			mapping object passed by reference that we'll manipulate
	 * @param reader				stream for reading from
	 */
	private void unmarshalExtraKeyInfo(PayloadMapping payloadDef, HierarchicalStreamReader reader)
	{
		// key matching type
		if (Iterators.contains(reader.getAttributeNames(), MATCH_TYPE_KEY_ATTR))
		{
			// An empty matchType falls back to PAYLOAD; any other text is resolved by
			// MatchType.forValue.
			String value = reader.getAttribute(MATCH_TYPE_KEY_ATTR);
			PayloadMapping.MatchType matchType = StrUtil.isEmpty(value) ?
					PayloadMapping.MatchType.PAYLOAD : PayloadMapping.MatchType.forValue(value);
			payloadDef.setMatchType(matchType);
		}

		// value
		if (Iterators.contains(reader.getAttributeNames(), VALUE_ATTR))
		{
			payloadDef.setValue(reader.getAttribute(VALUE_ATTR));
		}

		// make sure if matchType is set to ALL we have a key and a value
		if (payloadDef.getMatchType() == PayloadMapping.MatchType.ALL && StrUtils.isEmpty(payloadDef.getValue()))
		{
			// The check sees a value read from this element or one set by an earlier key, so ALL
			// with neither fails here.
			throw new XStreamException("If your matchType is set to " + PayloadMapping.MatchType.ALL.getValue() +
			" you must provide both a key and a value.");
		}

		// keyStart
		if (Iterators.contains(reader.getAttributeNames(), KEY_START_ATTR))
		{
			// Positions in the file are 1-based and stored 0-based: keyStart="1" keyEnd="4" become
			// 0 and 3. keyEnd is read only inside this branch, so a keyEnd without keyStart is
			// ignored.
			payloadDef.setKeyStart(Integer.parseInt(reader.getAttribute(KEY_START_ATTR)) -1);	// -1 because of 0 index

			// keyEnd
			if (Iterators.contains(reader.getAttributeNames(), KEY_END_ATTR))
			{
				payloadDef.setKeyEnd(Integer.parseInt(reader.getAttribute(KEY_END_ATTR)) -1);	// -1 because of 0 index
			}
		}
	}


	@SuppressWarnings("unchecked")
	private SectionMapping unmarshalSection(HierarchicalStreamReader reader)
	{
		SectionMapping sectionMapping = new SectionMapping();

		// consume attributes
		if (Iterators.contains(reader.getAttributeNames(), NAME_ATTR))
		{
			// name is the only attribute read from a section.
			sectionMapping.setName(reader.getAttribute(NAME_ATTR));
		}

		// required attr
		if (StrUtils.isEmpty(sectionMapping.getName()))
		{
			// Fails when the name is missing or empty.
			throw new XStreamException("Attribute 'name' is required on all section nodes in the payload mapping file");
		}


		// children - copybooks
		while (reader.hasMoreChildren())
		{
			reader.moveDown();

			// Only copybook children are kept; other tags are skipped.
			if (COPYBOOK_TAG.equalsIgnoreCase(reader.getNodeName()))
			{
				CopybookMapping copybookMapping = unmarshalCopybook(reader);
				sectionMapping.getCopybooks().add(copybookMapping);
			}

			reader.moveUp();
		}


		// Runs once, after every copybook has been added, so it sees the complete list.
		sectionMapping.organizeCopybookGroups();
		return sectionMapping;
	}


	@SuppressWarnings("unchecked")
	private CopybookMapping unmarshalCopybook(HierarchicalStreamReader reader)
	{
		// Attributes are read first, then the element's text is taken as the copybook file name;
		// child elements are not read.
		CopybookMapping copybookMapping = new CopybookMapping();

		// consume attributes
		Iterator<String> attrIterator = reader.getAttributeNames();
		while (attrIterator.hasNext())
		{
			String attrName = attrIterator.next();

			if (KEY_ATTR.equalsIgnoreCase(attrName))
			{
				// Strings.nullToEmpty stores an empty string instead of null.
				copybookMapping.setKey(Strings.nullToEmpty(reader.getAttribute(KEY_ATTR)));
			}
			else if (ORDER_ATTR.equalsIgnoreCase(attrName))
			{
				// NumberUtils.toInt gives 0 for empty or non-numeric text, so order="x" becomes 0.
				copybookMapping.setOrder(NumberUtils.toInt(reader.getAttribute(ORDER_ATTR)));
			}
			else if (MAX_ATTR.equalsIgnoreCase(attrName))
			{
				copybookMapping.setMaxTimes(NumberUtils.toInt(reader.getAttribute(MAX_ATTR)));
			}
			else if (NAME_ATTR.equalsIgnoreCase(attrName))
			{
				copybookMapping.setName(reader.getAttribute(NAME_ATTR));
			}
			else if (LENGTH_FIELD_ATTR.equalsIgnoreCase(attrName))
			{
				copybookMapping.setLengthField(reader.getAttribute(LENGTH_FIELD_ATTR));
			}
		}

		// grab the copybook filename
		copybookMapping.setFile(reader.getValue());

		return copybookMapping;
	}

	@Override
	@SuppressWarnings("unchecked")
	public boolean canConvert(Class aClass)
	{
		// Uses an exact class match, so subclasses of PayloadMappingDoc are not handled here.
		return aClass.equals(PayloadMappingDoc.class);
	}

}
