/*
 * Shared XStream conversion for request and response bodies. Marshal writes the common fields as
 * child elements in a fixed order: id, transaction, binary, charset, metaData, body. Unmarshal
 * picks a Request or Response from the root element name, fills the common fields and hands every
 * other child element to the subclass hook unmarshallChildElements. Subclasses call super.marshal
 * after adding their root attributes, then append their own elements. Nested transactions and
 * metadata go to other converters, and binary bodies travel as Base64 text.
 */
package com.obvelor.lisa.vse.stateful.model.converter;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.vse.stateful.model.BodyCarrier;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.model.Response;
import com.obvelor.lisa.vse.stateful.model.Transaction;
import com.obvelor.lisa.vse.stateful.model.TransactionNode;
import com.obvelor.util.Base64;
import com.obvelor.util.ParameterList;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

/**
 * Converter for <code>BodyCarrier</code>
 */
@NonNls
public abstract class BodyCarrierConverter implements Converter {
	/**
	 * Defines the mandatory copyright notice to the class internally.
	 */	
	@NonNls
	public static final String copyrightNotice = "Copyright 2013 Sample Vendor Inc.  All rights reserved";
	
	/**
	 * Element names used on both sides; unmarshal matches child names against these exact strings.
	 */
	static final String BODY_CARRIER = "bc";
	private static final String ID = "id";
	private static final String BINARY = "binary";
	private static final String CHARSET = "charset";
	private static final String META_DATA = "metaData";
	private static final String BODY = "body";
	private static final String BODY_BYTES = "bodyBytes";
	private static final String BODY_AS_STRING = "bodyAsString";
	private static final String TRANSACTION = "transaction";
	private static final String TRANSACTION_NODE = "transactionNode";
	
	@Override
	public void marshal(Object theObject, HierarchicalStreamWriter writer,
			MarshallingContext context) {
		BodyCarrier bodyCarrier = (BodyCarrier) theObject;
		ConverterUtil.addNode(writer, ID, String.valueOf(bodyCarrier.getId()));

		if (bodyCarrier.getTransaction() != null) {
			// The element name records whether the transaction is a TransactionNode, so unmarshal
			// can ask the context for that class instead of plain Transaction.
			if (bodyCarrier.getTransaction() instanceof TransactionNode) {
				ConverterUtil.addNodeAndConvertAnother(context, writer,
						TRANSACTION_NODE, bodyCarrier.getTransaction());
			} else {
				ConverterUtil.addNodeAndConvertAnother(context, writer, TRANSACTION,
						bodyCarrier.getTransaction());
			}
		}

		ConverterUtil.addNode(writer, BINARY, String.valueOf(bodyCarrier.isBinary()));
		
		// addNode writes nothing for a null value, so a null charset simply leaves its element
		// out; addNodeAndConvertAnother does the same for null metadata.
		ConverterUtil.addNode(writer, CHARSET, bodyCarrier.getCharset());
		
		ConverterUtil.addNodeAndConvertAnother(context, writer, META_DATA,
				bodyCarrier.getMetaData());

		// The body goes inside a body wrapper element holding exactly one of bodyBytes (Base64 of
		// the raw bytes when binary) or bodyAsString (the text form otherwise).
		if (bodyCarrier.getBodyAsByteArray() != null) {
			writer.startNode(BODY);
			if (bodyCarrier.isBinary()) {
				ConverterUtil.addNode(writer, BODY_BYTES,
						Base64.encodeBytes(bodyCarrier.getBodyAsByteArray()));
			} else {
				ConverterUtil.addNode(writer, BODY_AS_STRING,
						bodyCarrier.getBodyAsString());
			}
			writer.endNode();
		}
	}

	@Override
	public Object unmarshal(HierarchicalStreamReader reader,
			UnmarshallingContext context) {

		String nodeName = reader.getNodeName();
		BodyCarrier bodyCarrier = createCorrectChild(nodeName);
		
		// Metadata is parsed by calling this converter directly on the current node rather than
		// through the context.
		ParameterListConverter paramListConverter = new ParameterListConverter();

		while (reader.hasMoreChildren()) {		
			reader.moveDown();

			String childName = reader.getNodeName();
			// Local final ints with constant initializers are compile-time constants, which is
			// what lets them serve as case labels below; a name not listed keeps code -1 and falls
			// to default.
			final int ID_C = 0;
			final int TRANSNODE_C = 1;
			final int TRANS_C = 2;
			final int BINARY_C = 3;
			final int CHARSET_C = 4;
			final int METADATA_C = 5;
			final int BODYBYTES_C = 6;
			final int BODY_C = 7;
			
			int code = -1;
			
			if (childName.equals(ID)) { 
				code = ID_C;
			} else if(childName.equals(TRANSACTION_NODE)) {
				code = TRANSNODE_C;
			} else if(childName.equals(TRANSACTION)) {
				code = TRANS_C;
			} else if (childName.equals(BINARY)) {
				code = BINARY_C;
			} else if(childName.equals(CHARSET)) {
				code = CHARSET_C;
			} else if (childName.equals(META_DATA)) {
				code = METADATA_C;
			} else if (childName.equals(BODY_BYTES)) {
				code = BODYBYTES_C;
			} else if(childName.equals(BODY)) {
				code = BODY_C;
			} 
			
			switch (code) {
			case ID_C:
				bodyCarrier.setId(Long.valueOf(reader.getValue()));
				break;
			case TRANSNODE_C:
				TransactionNode t = (TransactionNode) context.convertAnother(bodyCarrier,
						TransactionNode.class);
				bodyCarrier.setTransaction(t);
				break;
			case TRANS_C: 
				Transaction tn = (Transaction) context.convertAnother(bodyCarrier,
						Transaction.class);
				bodyCarrier.setTransaction(tn);
				break;
			case BINARY_C:
				bodyCarrier.setBinary(Boolean.valueOf(reader.getValue()));
				break;
			case CHARSET_C: 
				bodyCarrier.setCharset(reader.getValue());
				break;
			case METADATA_C: 
				ParameterList metaData = (ParameterList) paramListConverter.unmarshal(reader, context);
				bodyCarrier.setMetaData(metaData);
				break;
			// A bodyBytes element directly under the root is also accepted, besides the wrapped
			// form that marshal writes.
			case BODYBYTES_C:
				bodyCarrier.setBody(Base64.decode(reader.getValue()));
				break;
			case BODY_C:
				// Steps into the single element inside body; each known case steps back up,
				// leaving the reader on body, so the subclass hook then sees the name body.
				reader.moveDown();
				switch(reader.getNodeName()) {
					case BODY_BYTES:
						bodyCarrier.setBody(Base64.decode(reader.getValue()));
						reader.moveUp();
						break;
					case BODY_AS_STRING:
						bodyCarrier.setBody(reader.getValue());
						reader.moveUp();
						break;
				}
				unmarshallChildElements(reader, bodyCarrier, context);
				break;
			default:
				// nodes not known here are handed to the subclass
				unmarshallChildElements(reader, bodyCarrier, context);
				break;
			}
			
			// Balances the moveDown above; the hook and nested converters must leave the reader on
			// the same child they received.
			reader.moveUp();
		}
		return bodyCarrier;
	}

	/**
	 * Called with the reader positioned on one child element of the root; implementations read
	 * that element and must not move up out of it.
	 */
	abstract void unmarshallChildElements(HierarchicalStreamReader reader,
			BodyCarrier bodyCarrier, UnmarshallingContext context);

	/** Creates the body carrier matching the node name, or null for an unknown name. */
	private BodyCarrier createCorrectChild(String nodeName) {
		// Any name containing TransientResponse maps to a transient copy of a new Response;
		// Request and request both give a Request.
		String theNode=nodeName.contains("TransientResponse")?"TransientResponse":nodeName;
		switch (theNode) {
		case "Request":
		case "request":
			return new Request();
		case "TransientResponse":
			return new Response().createTransientCopy();
		case "Response":
			return new Response();
		default:
			return null;
		}
	}
}
