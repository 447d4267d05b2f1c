/*
 * Converts between IDoc messages and the virtual-service body carriers in both directions.
 * Incoming IDocs go through IdocToVSEConverter. A request message becomes a Request whose body is
 * the IDoc XML, whose metadata holds the conversation id, and whose arguments and attributes are
 * parsed from that XML. A response message becomes a Response with only the body and the
 * conversation id. Outgoing carriers go through VSEToIdocConverter, which parses the body XML
 * against the IDoc repository of the named SAP system and wraps the result as a request or
 * response message according to the carrier's type. The class also builds the empty, flagged
 * response used when no reply is to be sent.
 */
package com.ca.sv.protocol.jcoidoc.server;

import com.ca.sv.protocol.jcoidoc.IdocMessage;
import com.ca.sv.protocol.jcoidoc.IdocRequestMessage;
import com.ca.sv.protocol.jcoidoc.IdocResponseMessage;
import com.ca.sv.protocol.jcoidoc.connector.JcoIdocConnector;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.utils.Profiler;
import com.obvelor.lisa.vse.stateful.model.BodyCarrier;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.model.Response;
import com.obvelor.lisa.vse.stateful.protocol.xml.XMLParserUtils;
import com.obvelor.util.XMLUtils;
import com.sap.conn.idoc.IDocDocument;
import com.sap.conn.idoc.IDocDocumentIterator;
import com.sap.conn.idoc.IDocDocumentList;
import com.sap.conn.idoc.IDocParseException;
import com.sap.conn.idoc.IDocRepository;
import com.sap.conn.idoc.jco.JCoIDoc;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * The utility class responsible to transform JCo idoc message to VSE Request or Response object, and vice versa.
 */
@NonNls
public class IdocMessageConverter {

    /**
    * To avoid the response message, one need to send 0 byte response with meta data MetaFlagKey:  SEND_NO_RESPONSE 
    */
    public static final String NO_RESPONSE_META_FLAG = "SEND_NO_RESPONSE";
    /**
     * Metadata key linking a request to its responses; IdocMessageCorrelator groups carriers by
     * the value stored under it.
     */
    public static final String CONVERSATION_ID_META_KEY = "ConversationID";
    
    private static final Logger log = LoggerFactory.getLogger(IdocMessageConverter.class);

    /**
     * Method convertIdoc to a new Request/Response.
     *
     * @param idocMessage
     * @return BodyCarrier
     */
    public static BodyCarrier convertIdoc(IdocMessage idocMessage) {
        // A fresh Request or Response is built, chosen by the runtime type of the message.
        return new IdocToVSEConverter(idocMessage).getBodyCarrier();
    }

    /**
     * Method convertIdoc, used to update and return the given bodyCarrier:
     * a Request for a request message, a Response for a response message.
     * @param idocMessage
     * @param bodyCarrier
     * @return BodyCarrier.
     */
    public static BodyCarrier convertIdoc(IdocMessage idocMessage, BodyCarrier bodyCarrier) {
        // The given carrier must match the message: a request message needs a Request and a
        // response message needs a Response, otherwise the cast in convert throws
        // ClassCastException.
        return new IdocToVSEConverter(idocMessage, bodyCarrier).getBodyCarrier();
    }

    /**
     * Method convertBodyCarrier, constructs instance of idoc message from Request/Response. 
     * @param sapSystemName
     * @param bodyCarrier
     * @return IdocMessage
     */
    public static IdocMessage convertBodyCarrier(String sapSystemName, BodyCarrier bodyCarrier) {
        // A body that cannot be parsed as IDoc XML surfaces here as a RuntimeException.
        return new VSEToIdocConverter(bodyCarrier).getIdocMessage(sapSystemName);
    }

    /**
     * Both directions share this shape. In each converter, the method for the other direction
     * simply returns what the converter was built with.
     */
    static abstract class IdocConverter {
        abstract BodyCarrier getBodyCarrier();

        abstract IdocMessage getIdocMessage(String sapSystemName);
    }

    static class IdocToVSEConverter extends IdocConverter {
        private IdocMessage idocMessage;
        private BodyCarrier bodyCarrier;

        IdocToVSEConverter(IdocMessage idocMessage) {
            this.idocMessage = idocMessage;
        }

        IdocToVSEConverter(IdocMessage idocMessage, BodyCarrier bodyCarrier) {
            this.idocMessage = idocMessage;
            this.bodyCarrier = bodyCarrier;
        }

        @Override
        IdocMessage getIdocMessage(String sapSystemName) {
            return idocMessage;
        }

        @Override
        BodyCarrier getBodyCarrier() {
            // Any message that is not a request message is cast to a response message, so any
            // other IdocMessage type ends in ClassCastException here.
            if (idocMessage instanceof IdocRequestMessage) {
                return convert((IdocRequestMessage) idocMessage);
            } else {
                return convert((IdocResponseMessage) idocMessage);
            }
        }

        private Request convert(IdocRequestMessage idocRequestMessage) {
            Request req = null;
            if (bodyCarrier == null) {
                req = new Request();
                req.setCompress(false); // turn off compression by default
            } else {
                req = (Request) bodyCarrier;
            }
            // Body and metadata must be set first, because populateRequestFromIdocMessage copies
            // the body string into the raw request attribute.
            populateBodyCarrierFromIdocMessage(req);
            populateRequestFromIdocMessage(req);
            req.setOperation(idocRequestMessage.getOperationName());
            return req;
        }

        private Response convert(IdocResponseMessage idocResponseMessage) {
            Response rsp = null;
            if (bodyCarrier == null) {
                rsp = new Response();
                rsp.setCompress(false); // turn off compression by default
            } else {
                rsp = (Response) bodyCarrier;
            }
            populateBodyCarrierFromIdocMessage(rsp);
            return rsp;
        }

        /**
         * Method to populate design time arguments, attributes from the request and load into request bodycarrier.  
         * @param request
         */
        private void populateRequestFromIdocMessage(Request request) {
            Profiler p = Profiler.start(this, "populateRequestFromIdocMessage");
            try {
                // The IDoc XML is parsed again into a DOM so that XMLParserUtils can read
                // arguments and attributes from its root element.
                XMLParserUtils xmlParserUtils = new XMLParserUtils(XMLUtils.openXMLDocFromStrBuffer(idocMessage.getIdocXML(), false)
                        .getDocumentElement());
                xmlParserUtils.parseArgumentsAndAttributes();
                request.getArguments().addAll(xmlParserUtils.getArgumentParameterList());
                request.getAttributes().addAll(xmlParserUtils.getAttributeParameterList());
                // Any raw request attribute from parsing, or one already on a reused carrier, is
                // removed before the body is stored under that name, so the stored value is the
                // carrier's body.
                request.getAttributes().removeParameter(XMLParserUtils.RAW_REQUEST_ATTR_NAME);
                request.getAttributes().put(XMLParserUtils.RAW_REQUEST_ATTR_NAME, request.getBodyAsString());
            } catch (IOException | SAXException e) {
                log.error("Error in populating request ", e);
            } finally {
                if (p != null) {
                    p.finish();
                }
            }
        }

        private void populateBodyCarrierFromIdocMessage(BodyCarrier bodyCarrier) {
            try {
                setMetaDataFromIdocMessage(bodyCarrier);
                setBodyFromIdocMessage(bodyCarrier);
            } catch (NullPointerException npe) {
                log.error("Failed to convert IDocDocument: {}", idocMessage);
                log.error(npe.getMessage(), npe);
                throw npe;
            }
        }

        private void setMetaDataFromIdocMessage(BodyCarrier bodyCarrier) {
            bodyCarrier.getMetaData().put(CONVERSATION_ID_META_KEY, idocMessage.getConversationId());
        }

        private void setBodyFromIdocMessage(BodyCarrier bodyCarrier) {
            bodyCarrier.setBody(idocMessage.getIdocXML());
            // IDoc XML is always stored as text, so the carrier is marked non-binary.
            bodyCarrier.setBinary(false);
        }
    }

    static class VSEToIdocConverter extends IdocConverter {
        BodyCarrier bodyCarrier;
        long thinkTime;

        VSEToIdocConverter(BodyCarrier bodyCarrier) {
            this.bodyCarrier = bodyCarrier;
        }

        @Override
        BodyCarrier getBodyCarrier() {
            return bodyCarrier;
        }

        @Override
        IdocMessage getIdocMessage(String sapSystemName) {
            IDocDocumentList idocDocumentList = null;
            // The repository is looked up on every call from the connector singleton by system
            // name, and it supplies the segment structure used to read the XML.
            IDocRepository idocRepository = JcoIdocConnector.getInstance().getRepository(sapSystemName);
            String bodyAsString = bodyCarrier.getBodyAsString();
            Profiler p = Profiler.start(this, "getIdocMessage");
            try {
                // The body must be IDoc XML that fits that repository; the resulting list may hold
                // several IDoc documents.
                idocDocumentList = JCoIDoc.getIDocFactory().getIDocXMLProcessor().parse(idocRepository, bodyAsString);
                if (log.isDebugEnabled()) {
                    // Segment counts are logged per document only when debug logging is on, so the
                    // list is not walked otherwise.
                    IDocDocumentIterator iter = idocDocumentList.iterator();
                    while (iter.hasNext()) {
                        IDocDocument doc = iter.next();
                        log.debug("created IDoc with " + doc.getNumSegments() + " segments");
                    }
                }
            } catch (IDocParseException e) {
                // The full body is logged between dashed markers so that leading or trailing
                // whitespace stays visible, then the exception is wrapped as unchecked.
                log.error("Error in creating IDocDocumentList from body {}", "-------" + bodyAsString + "-------", e);
                throw new RuntimeException(e);
            } finally {
                if (p != null) {
                    p.finish();
                }
            }
            // The carrier's type decides the message type: a Request becomes a request message,
            // and any other carrier becomes a response message.
            if (bodyCarrier instanceof Request) {
                return new IdocRequestMessage(idocDocumentList);
            } else {
                return new IdocResponseMessage(idocDocumentList);
            }
        }
    }

    /** 
     * Returns a "zero" response, for one-way scenarios, this response will be converted into 0 data response by jco idoc protocol.
     * @return Response
     */
    public static Response getVSENoResponseObject() {
        // Builds the placeholder for a request that got no reply: an empty byte body, and metadata
        // cleared so the no-response flag, set to the string true, is its only entry.
        Response response = new Response();
        response.setBody(new byte[0]);
        response.getMetaData().clear();
        response.getMetaData().put(NO_RESPONSE_META_FLAG, Boolean.toString(true));
        return response;
    }

}
