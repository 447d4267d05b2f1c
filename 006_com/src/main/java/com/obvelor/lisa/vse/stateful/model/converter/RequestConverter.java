/*
 * Converts Request objects. BodyCarrierConverter writes the shared body fields, and this class
 * then adds the request-only elements: arguments, attributes, an optional DataSet, match script
 * settings, match tolerance and operation. On reading, the base class hands each child element it
 * does not recognise to unmarshallChildElements, which dispatches on the element name.
 */
package com.obvelor.lisa.vse.stateful.model.converter;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.test.DataSet;
import com.obvelor.lisa.vse.stateful.model.BodyCarrier;
import com.obvelor.lisa.vse.stateful.model.MatchTolerance;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.util.ParameterList;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * Converter for <code>Request</code>
 */

@NonNls
public final class RequestConverter extends BodyCarrierConverter {
	/**
	 * Defines the mandatory copyright notice to the class internally.
	 */
	@NonNls
	public static final String copyrightNotice = "Copyright 2013 Sample Vendor Inc.  All rights reserved";

	private static final String ARGUMENTS = "arguments";
	private static final String ATTRIBUTES = "attributes";
	private static final String DATASET = "DataSet";
	private static final String MATCH_SCRIPT = "matchScript";
	private static final String MATCH_SCRIPT_LANGUAGE = "matchScriptLanguage";
	private static final String DISABLE_MATCH_SCRIPT = "disableMatchScript";
	private static final String MATCH_TOLERANCE = "matchTolerance";
	private static final String OPERATION = "operation";

	/**
	 * Reused to parse the nested arguments, attributes and DataSet elements in place, with the
	 * reader positioned on that element.
	 */
	private ParameterListConverter parameterListConverter;
	private DataSetConverter dataSetConverter;

	public RequestConverter() {
		parameterListConverter = new ParameterListConverter();
		dataSetConverter = new DataSetConverter();
	}

	@SuppressWarnings("rawtypes")
	@Override
	public boolean canConvert(Class theClass) {
		return Request.class.equals(theClass);
	}

	@Override
	public void marshal(Object theObject, HierarchicalStreamWriter writer,
			MarshallingContext context) {

		// The namespace attribute goes on the root element, so it must be added before
		// super.marshal starts any child element.
		writer.addAttribute(ConverterConstants.DEFAULT_NAMESPACE_DECLARATION, ConverterConstants.MODEL_NAMESPACE);
		super.marshal(theObject, writer, context);

		Request request = (Request) theObject;

		ConverterUtil.addNodeAndConvertAnother(context, writer, ARGUMENTS,
				request.getArguments());
		ConverterUtil.addNodeAndConvertAnother(context, writer, ATTRIBUTES,
				request.getAttributes());
		if(request.getDataSet() != null) {
			ConverterUtil.addNodeAndConvertAnother(context, writer, DATASET,
					request.getDataSet());
		}

		ConverterUtil.addNode(writer, MATCH_SCRIPT, request.getMatchScript());
		ConverterUtil.addNode(writer, MATCH_SCRIPT_LANGUAGE,
				request.getMatchScriptLanguage());
		// String.valueOf never yields null here, so disableMatchScript is always written.
		ConverterUtil.addNode(writer, DISABLE_MATCH_SCRIPT,
				String.valueOf(request.isDisableMatchScript()));
		// Assumes a match tolerance is set. The code text written here is upper-cased on reading
		// and must then equal a MatchTolerance constant name, or valueOf throws
		// IllegalArgumentException.
		ConverterUtil.addNode(writer, MATCH_TOLERANCE, request
				.getMatchTolerance().getCodeText());
		ConverterUtil.addNode(writer, OPERATION, request.getOperation());
		
	}

	@Override
	protected void unmarshallChildElements(HierarchicalStreamReader reader,
			BodyCarrier bodyCarrier, UnmarshallingContext context) {

		final Request request = (Request) bodyCarrier;
		
		String childName = reader.getNodeName();
		
		// Also reached with the name body after the base class reads a body element; like any
		// other unlisted name it falls to default and is ignored.
		switch (childName) {
			case ARGUMENTS: 
				ParameterList arguments = (ParameterList) parameterListConverter
				.unmarshal(reader, context);
				request.setArguments(arguments);
				break;
			case ATTRIBUTES: 
				ParameterList attributes = (ParameterList) parameterListConverter
										.unmarshal(reader, context);
				request.setAttributes(attributes);	
				break;
			case MATCH_SCRIPT: 
				request.setMatchScript(reader.getValue());
				break;
			case MATCH_SCRIPT_LANGUAGE:
				request.setMatchScriptLanguage(reader.getValue());
				break;
			// disableMatchScript is written by marshal and read here.
			case DISABLE_MATCH_SCRIPT: 
				// parseBoolean gives true only for the text true in any letter case; any other
				// text reads as false.
				request.setDisableMatchScript(Boolean.parseBoolean(reader.getValue()));
				break;
			case MATCH_TOLERANCE: 
				request.setMatchTolerance(MatchTolerance.valueOf(reader.getValue().toUpperCase()));
				break;
			case OPERATION:
				request.setOperation(reader.getValue());
				break;
			case DATASET: 
				DataSet dataSet = (DataSet) dataSetConverter.unmarshal(reader, context);
				request.setDataSet(dataSet);
				break;
			default:
				break;
		}
	}

}
