/*
 * Builds sample SOAP request and response messages for a WSDL operation by walking its XML Schema
 * definitions. It also reads SOAP binding details, loads schemas from WSDL types, imports and a
 * bundled standard-schema archive, and flattens operations and services across imported WSDLs. A
 * build starts in createSampleSoapMessage, which gathers schemas through processWsdlSchema, picks
 * body and header parts from the binding's extensibility elements, and hands them to processParts
 * and addParts; these recurse through buildSampleForSchemaElement,
 * buildSampleContentForSchemaType, buildSampleForParticle and buildSampleForAttributes, and leaf
 * text comes from createSamplePrimitiveDataFor. Static state is shared: lazily created namespaces,
 * cached standard schemas, the throwException flag cleared after each build, and a per-thread
 * prefix counter reset per message. Stacks of elements and type names in progress stop endless
 * recursion, and BuildSampleOptions counters cap elements and types per message.
 */
package com.obvelor.lisa.ws.nx;

import com.ibm.wsdl.BindingOperationImpl;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.dynexec.axis.WSUtilities;
import com.obvelor.lisa.dynexec.axis.WebServiceNode;
import com.obvelor.lisa.resources.ResourceLoader;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.ws.ModuleWS;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.Stack;
import java.util.Vector;

import javax.wsdl.Binding;
import javax.wsdl.BindingInput;
import javax.wsdl.BindingOperation;
import javax.wsdl.BindingOutput;
import javax.wsdl.Definition;
import javax.wsdl.Import;
import javax.wsdl.Input;
import javax.wsdl.Message;
import javax.wsdl.Operation;
import javax.wsdl.OperationType;
import javax.wsdl.Output;
import javax.wsdl.Part;
import javax.wsdl.PortType;
import javax.wsdl.Service;
import javax.wsdl.Types;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.ExtensibilityElement;
import javax.wsdl.extensions.UnknownExtensibilityElement;
import javax.wsdl.extensions.mime.MIMEContent;
import javax.wsdl.extensions.mime.MIMEMimeXml;
import javax.wsdl.extensions.mime.MIMEMultipartRelated;
import javax.wsdl.extensions.schema.Schema;
import javax.wsdl.extensions.soap.SOAPBinding;
import javax.wsdl.extensions.soap.SOAPBody;
import javax.wsdl.extensions.soap.SOAPHeader;
import javax.wsdl.extensions.soap.SOAPOperation;
import javax.wsdl.extensions.soap12.SOAP12Binding;
import javax.wsdl.extensions.soap12.SOAP12Body;
import javax.wsdl.extensions.soap12.SOAP12Header;
import javax.wsdl.extensions.soap12.SOAP12Operation;
import javax.xml.namespace.QName;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMAttribute;
import org.apache.axiom.om.OMComment;
import org.apache.axiom.om.OMContainer;
import org.apache.axiom.om.OMDocument;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNamespace;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPFactory;
import org.apache.axis.constants.Style;
import org.apache.axis.constants.Use;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.ws.commons.schema.SchemaBuilder;
import org.apache.ws.commons.schema.XmlSchema;
import org.apache.ws.commons.schema.XmlSchemaAll;
import org.apache.ws.commons.schema.XmlSchemaAny;
import org.apache.ws.commons.schema.XmlSchemaAttribute;
import org.apache.ws.commons.schema.XmlSchemaAttributeGroup;
import org.apache.ws.commons.schema.XmlSchemaAttributeGroupRef;
import org.apache.ws.commons.schema.XmlSchemaChoice;
import org.apache.ws.commons.schema.XmlSchemaCollection;
import org.apache.ws.commons.schema.XmlSchemaComplexContent;
import org.apache.ws.commons.schema.XmlSchemaComplexContentExtension;
import org.apache.ws.commons.schema.XmlSchemaComplexContentRestriction;
import org.apache.ws.commons.schema.XmlSchemaComplexType;
import org.apache.ws.commons.schema.XmlSchemaContent;
import org.apache.ws.commons.schema.XmlSchemaContentModel;
import org.apache.ws.commons.schema.XmlSchemaElement;
import org.apache.ws.commons.schema.XmlSchemaEnumerationFacet;
import org.apache.ws.commons.schema.XmlSchemaFacet;
import org.apache.ws.commons.schema.XmlSchemaForm;
import org.apache.ws.commons.schema.XmlSchemaFractionDigitsFacet;
import org.apache.ws.commons.schema.XmlSchemaGroup;
import org.apache.ws.commons.schema.XmlSchemaGroupBase;
import org.apache.ws.commons.schema.XmlSchemaGroupRef;
import org.apache.ws.commons.schema.XmlSchemaLengthFacet;
import org.apache.ws.commons.schema.XmlSchemaMaxExclusiveFacet;
import org.apache.ws.commons.schema.XmlSchemaMaxInclusiveFacet;
import org.apache.ws.commons.schema.XmlSchemaMaxLengthFacet;
import org.apache.ws.commons.schema.XmlSchemaMinExclusiveFacet;
import org.apache.ws.commons.schema.XmlSchemaMinInclusiveFacet;
import org.apache.ws.commons.schema.XmlSchemaMinLengthFacet;
import org.apache.ws.commons.schema.XmlSchemaNumericFacet;
import org.apache.ws.commons.schema.XmlSchemaObject;
import org.apache.ws.commons.schema.XmlSchemaObjectCollection;
import org.apache.ws.commons.schema.XmlSchemaObjectTable;
import org.apache.ws.commons.schema.XmlSchemaParticle;
import org.apache.ws.commons.schema.XmlSchemaPatternFacet;
import org.apache.ws.commons.schema.XmlSchemaSequence;
import org.apache.ws.commons.schema.XmlSchemaSimpleContent;
import org.apache.ws.commons.schema.XmlSchemaSimpleContentExtension;
import org.apache.ws.commons.schema.XmlSchemaSimpleContentRestriction;
import org.apache.ws.commons.schema.XmlSchemaSimpleType;
import org.apache.ws.commons.schema.XmlSchemaSimpleTypeContent;
import org.apache.ws.commons.schema.XmlSchemaSimpleTypeList;
import org.apache.ws.commons.schema.XmlSchemaSimpleTypeRestriction;
import org.apache.ws.commons.schema.XmlSchemaSimpleTypeUnion;
import org.apache.ws.commons.schema.XmlSchemaTotalDigitsFacet;
import org.apache.ws.commons.schema.XmlSchemaType;
import org.apache.ws.commons.schema.XmlSchemaUse;
import org.apache.ws.commons.schema.XmlSchemaWhiteSpaceFacet;
import org.apache.ws.commons.schema.constants.Constants;
import org.apache.ws.commons.schema.resolver.URIResolver;
import org.apache.xerces.impl.xs.SchemaSymbols;
import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Utility classes to build a soap message from a wsdl.
 * <p/>
 * <h3>Specific Extensions</h3>
 * <ul>
 * <li>xs:anySimpleType</li>
 * <li>NMTOKENS</li>
 * <li>xs:token</li>
 * </ul>
 */
@SuppressWarnings({"ThrowableResultOfMethodCallIgnored", "HardCodedStringLiteral"})
// TODO more log messages
public class WSDLSchemaUtils {
    private static final Log log = LogFactory.getLog("com.obvelor.lisa.ws.nx.WSDLSchemaUtils");

    // Created on first use by declareXSI and then shared by every message and thread; setNil and
    // the encoded xsi:type step in buildSampleContentForSchemaType attach their attributes with
    // it, so declareXSI must have run before either writes an attribute.
    private static OMNamespace xsiNS;
    // Filled once by the synchronized getStandardSchemas and then returned to every caller as the
    // same list; processWsdlSchema copies its entries to the front of each schema list it builds.
    private static List<XmlSchema> stdSchemas;
    // Namespace for the XML Schema URI with prefix xs, created on first use in processParts and
    // declared on every envelope that method touches, whatever the style or use.
    private static OMNamespace xs;
    // Encoding namespaces with prefix soapenc, created lazily in processParts the first time an
    // encoded body or header is built and then reused; processParts compares the chosen encoding
    // style against their URIs to decide which declarations the envelope gets.
    private static OMNamespace soap11enc;
    private static OMNamespace soap12enc;
    @NonNls
    private static final String HTTP_SCHEMAS_XMLSOAP_ORG_SOAP_ENCODING = "http://schemas.xmlsoap.org/soap/encoding/";
    @NonNls
    public static final String HTTP_SCHEMAS_XMLSOAP_ORG_SOAP_ENVELOPE = "http://schemas.xmlsoap.org/soap/envelope/";
    @NonNls
    private static final String HTTP_WWW_W3_ORG_2003_05_SOAP_ENCODING = "http://www.w3.org/2003/05/soap-encoding";
    @NonNls
    public static final String HTTP_WWW_W3_ORG_2003_05_SOAP_ENVELOPE = "http://www.w3.org/2003/05/soap-envelope";
    @NonNls
    public static final String HTTP_WWW_W3_ORG_2001_XMLSCHEMA_XSD = "http://www.w3.org/2001/XMLSchema.xsd";
    @NonNls
    private static final String HTTP_WWW_W3_ORG_2001_XMLSCHEMA_DATATYPES_XSD = "http://www.w3.org/2001/XMLSchema-datatypes.xsd";
    @NonNls
    public static final String HTTP_WWW_W3_ORG_2001_XMLSCHEMA = "http://www.w3.org/2001/XMLSchema";
    @NonNls
    public static final String SOAP_ENV = "Envelope";
    // Attribute names that buildSampleAttribute treats specially in encoded mode: instead of
    // generating a value, it copies one from a wsdl:arrayType attribute found on the attribute
    // declaration.
    @NonNls
    private static final QName SOAP11_ENC_ARRAY = new QName("http://schemas.xmlsoap.org/soap/encoding/", "arrayType");
    @NonNls
    private static final QName SOAP12_ENC_ARRAY = new QName("http://www.w3.org/2003/05/soap-envelope", "arrayType");
    // Per-thread counter behind generated prefixes such as ns1 and ns2. resetNsIndex must run on a
    // thread before getNexNSIndex, because get() on an unset ThreadLocal returns null and unboxing
    // it throws NullPointerException; createSampleSoapMessage resets it once per message, so each
    // message's prefixes restart at ns1.
    private static ThreadLocal<Integer> nsIndex = new ThreadLocal<>();
    // Shared source of randomness used by getRandom to pick an enumeration value when the options
    // ask for a random choice.
    private static final Random generator = new Random();
    @NonNls
    static final String XS = "xs";
    @NonNls
    static final String XSI = "xsi";
    @NonNls
    private static final String ENC = "enc";
    @NonNls
    private static final String SOAPENC = "soapenc";
    @NonNls
    private static final String ENCODING_STYLE = "encodingStyle";
    // Prototype options; the six-argument createSampleSoapMessage clones it for each call, so the
    // counters a build increments and resets belong to the copy rather than to this shared object.
    public static final BuildSampleOptions DEFAULT_OPTIONS = new BuildSampleOptions();
    @NonNls
    private static final String ANY_TYPE1 = "anyType";
    // Full name of xs:anyType; buildSampleContentForSchemaType compares a type name with it to
    // place an anyType comment before the element.
    @NonNls
    private static final QName ANY_TYPE = new QName(HTTP_WWW_W3_ORG_2001_XMLSCHEMA, ANY_TYPE1);
    // When true, logWarnOrThrow and logErrorOrThrow throw RuntimeException instead of logging,
    // turning schema problems into failures. It is static, so every thread sees the setting until
    // the finally block of the message-building createSampleSoapMessage sets it back to false.
    private static boolean throwException = false;
    private static final String[] STD_SCHEMA_URLS = {HTTP_WWW_W3_ORG_2001_XMLSCHEMA_XSD,
            HTTP_SCHEMAS_XMLSOAP_ORG_SOAP_ENCODING, HTTP_WWW_W3_ORG_2003_05_SOAP_ENCODING,
            HTTP_SCHEMAS_XMLSOAP_ORG_SOAP_ENVELOPE, HTTP_WWW_W3_ORG_2003_05_SOAP_ENVELOPE,
            HTTP_WWW_W3_ORG_2001_XMLSCHEMA_DATATYPES_XSD};
    // Meta-info key set to true on each schema kept by getStandardSchemas, so code holding an
    // XmlSchema can tell a bundled standard schema from one read out of a WSDL.
    @NonNls
    public static final String ITKO_STANDARD_SCHEMA_META_INFO_KEY = "itkoStandardSchema";
    @NonNls
    public static final String HTTP_SCHEMAS_XMLSOAP_ORG_WSDL = "http://schemas.xmlsoap.org/wsdl/";
    @NonNls
    private static final String ARRAY_TYPE = "arrayType";
    @NonNls
    private static final String HREF = "href";
    @NonNls
    private static final String ID = "id";
    @NonNls
    private static final String OFFSET = "offset";
    @NonNls
    private static final String REQUIRED = "required";
    @NonNls
    private static final String ANY_SIMPLE_TYPE = "anySimpleType";
    @NonNls
    private static final String LOGICAL_TARGET_NAMESPACE = "logicalTargetNamespace";

    /**
     * turns on finding errors using RuntimeException instead of log
     */
    public static void turnOnThrowException() {
        // Must be called before the message build it should affect: the flag is cleared whenever a
        // message build ends, including when an exception escapes it.
        throwException = true;
    }

    // When logging, callers carry on or return after this call, so a schema problem leaves a
    // partial sample with a warning rather than stopping the build.
    private static void logWarnOrThrow(String s) {
        if (throwException) {
            throw new RuntimeException(s);
        } else {
            log.warn(s);
        }
    }

    private static void logErrorOrThrow(String s) {
        if (throwException) {
            throw new RuntimeException(s);
        } else {
            log.error(s);
        }
    }

    // Same switch as the other two helpers, keeping the cause attached both to the thrown
    // RuntimeException and to the logged error.
    private static void logErrorOrThrow(String s, Exception e) {
        if (throwException) {
            throw new RuntimeException(s, e);
        } else {
            log.error(s, e);
        }
    }

    /**
     * Determine the HTTP soap action for the given binding operation.
     *
     * @param bop the bop to process
     * @return mostly best guess as to what the SOAPAction string should be
     */
    public static String getSoapActionFromBindingOperation(BindingOperation bop) {
        // Only the first SOAP 1.1 or 1.2 operation element is consulted: if it lacks a usable
        // action the loop breaks instead of trying later elements. Example: a soap12:operation
        // with soapActionRequired=false and an action URI gives an empty string, not that URI.
        List<?> list = bop.getExtensibilityElements();

        // A null extensibility list is treated like an empty one and falls through to the
        // empty-string result.
        for (int i = 0; (list != null) && (i < list.size()); i++) {
            Object obj = list.get(i);

            if (obj instanceof SOAPOperation) {
                SOAPOperation sop = (SOAPOperation) obj;
                String action = sop.getSoapActionURI();

                if (action != null) {
                    return action;
                } else {
                    break;
                }
            } else if (obj instanceof SOAP12Operation) {
                SOAP12Operation sop = (SOAP12Operation) obj;
                Boolean actionRequired = sop.getSoapActionRequired();
                String action = sop.getSoapActionURI();

                // A SOAP 1.2 action counts only when soapActionRequired is absent or true; an
                // explicit false discards the URI.
                if (action != null && (actionRequired == null || actionRequired)) {
                    return action;
                } else {
                    break;
                }

            }
        }
        return "";
    }

    /**
     * Find the soap style from the binding or the bindingOperation
     *
     * @param bop the node to look for
     * @param b   the binding that might have the style
     * @return the style or {@link org.apache.axis.constants.Style#DOCUMENT} style of not found
     */
    public static String getStyle(Binding b, BindingOperation bop) {
        // Are we specified on the operation?
        List<?> list = bop.getExtensibilityElements();

        // Operation-level style wins: the first SOAP 1.1 or 1.2 operation element with a non-null
        // style decides, and elements without a style are passed over rather than ending the
        // search.
        for (int i = 0; (list != null) && (i < list.size()); i++) {
            Object obj = list.get(i);

            if (obj instanceof SOAPOperation) {
                SOAPOperation sop = (SOAPOperation) obj;

                if (sop.getStyle() != null) {
                    return sop.getStyle();
                }
            } else if (obj instanceof SOAP12Operation) {
                SOAP12Operation sop = (SOAP12Operation) obj;

                if (sop.getStyle() != null) {
                    return sop.getStyle();
                }
            }
        }

        // Or are we specified on in the binding?
        if (b != null) {
            // Reached only when no operation element names a style; the binding's soap:binding or
            // soap12:binding style is the fallback, and a null binding skips this step. With
            // neither source naming a style the result is document, so messages are built
            // document-style by default.
            list = b.getExtensibilityElements();

            for (int i = 0; (list != null) && (i < list.size()); i++) {
                Object obj = list.get(i);

                if (obj instanceof SOAPBinding) {
                    SOAPBinding sop = (SOAPBinding) obj;

                    if (sop.getStyle() != null) {
                        return sop.getStyle();
                    }
                } else if (obj instanceof SOAP12Binding) {
                    SOAP12Binding sop = (SOAP12Binding) obj;

                    if (sop.getStyle() != null) {
                        return sop.getStyle();
                    }
                }
            }
        }

        // Default!
        return Style.DOCUMENT.getName();
    }

    /**
     * Find the soap style from the wsdl operation
     *
     * @param bop the node to get the style from
     * @return the operation type of the wsdl operation
     * @see javax.wsdl.OperationType
     */
    public static OperationType getOperationStyle(BindingOperation bop) {
        // Unlike getStyle this reports the WSDL operation type, such as request-response or
        // one-way, taken from the abstract operation rather than from the SOAP binding.
        return bop.getOperation().getStyle();
    }

    /**
     * Find the binding use (literal or encoded) from the bindingOperation
     *
     * @param bop the node to look for
     * @return the use or null if not found
     */
    public static String getUse(BindingOperation bop) {
        // The binding input is preferred; the output is read only when the operation has no input.
        // The first SOAP 1.1 or 1.2 body element found decides, and header elements are ignored.
        BindingInput input = bop.getBindingInput();
        List<?> list = null;

        if (input != null) {
            list = input.getExtensibilityElements();
        } else {
            BindingOutput output = bop.getBindingOutput();

            if (output != null) {
                list = output.getExtensibilityElements();
            }
        }

        // No body element, or neither input nor output, gives null. The six-argument
        // createSampleSoapMessage compares the result with literal, so a null use takes the
        // encoded path.
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                Object obj = list.get(i);

                if (obj instanceof SOAPBody) {
                    SOAPBody soapBody = (SOAPBody) obj;

                    return soapBody.getUse();
                } else if (obj instanceof SOAP12Body) {
                    SOAP12Body soapBody = (SOAP12Body) obj;

                    return soapBody.getUse();
                }
            }
        }
        // Default value
        return null;
    }

    /**
     * Find the data encoding style (if present) from the binding operation. If Use is not encoded return null.
     *
     * @param bop the node to look for
     * @return the style or null if there is none
     */
    public static String getBodyEncodingFromBindingOperation(BindingOperation bop) {
        // As in getUse, the input is preferred and the output is read only when there is no input.
        BindingInput input = bop.getBindingInput();
        List<?> list = null;

        if (input != null) {
            list = input.getExtensibilityElements();
        } else {
            BindingOutput output = bop.getBindingOutput();

            if (output != null) {
                list = output.getExtensibilityElements();
            }
        }

        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                Object obj = list.get(i);

                // A literal SOAP 1.1 body is passed over and the scan continues; an encoded one
                // ends it. Several encoding styles are joined with single spaces, so styles A and
                // B give "A B", and an encoded body with no styles gives an empty string rather
                // than null.
                if (obj instanceof SOAPBody) {
                    SOAPBody soapBody = (SOAPBody) obj;

                    if (Use.ENCODED.getName().equals(soapBody.getUse())) {
                        List<String> encodingStyles = soapBody.getEncodingStyles();
                        StringBuilder sb = new StringBuilder();
                        if (encodingStyles != null) {
                            for (String encodingStyle : encodingStyles) {
                                if (sb.length() != 0) {
                                    sb.append(" ");
                                }
                                sb.append(encodingStyle); // may have more that one style
                            }
                        }
                        return sb.toString();
                    }
                } else if (obj instanceof SOAP12Body) {
                    // A SOAP 1.2 body carries a single encoding style, returned as is when its use
                    // is encoded.
                    SOAP12Body soapBody = (SOAP12Body) obj;

                    if (Use.ENCODED.getName().equals(soapBody.getUse())) {
                        return soapBody.getEncodingStyle();
                    }
                }
            }
        }
        // Default value
        return null;
    }

    /**
     * Find the header encoding style if specified.
     *
     * @param bop the node to look for
     * @return the style or null if none
     */
    public static String getHeaderEncodingFromBindingOperation(BindingOperation bop) {
        // Mirrors getBodyEncodingFromBindingOperation for headers: the first encoded SOAP 1.1 or
        // 1.2 header in the input, or in the output when there is no input, supplies the style;
        // literal headers are passed over.
        BindingInput input = bop.getBindingInput();
        List<?> list = null;

        if (input != null) {
            list = input.getExtensibilityElements();
        } else {
            BindingOutput output = bop.getBindingOutput();

            if (output != null) {
                list = output.getExtensibilityElements();
            }
        }

        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                Object obj = list.get(i);

                if (obj instanceof SOAPHeader) {
                    SOAPHeader soapHeader = (SOAPHeader) obj;

                    if (Use.ENCODED.getName().equals(soapHeader.getUse())) {
                        List<String> encodingStyles = soapHeader.getEncodingStyles();
                        StringBuilder sb = new StringBuilder();
                        if (encodingStyles != null) {
                            for (String encodingStyle : encodingStyles) {
                                if (sb.length() != 0) {
                                    sb.append(" ");
                                }
                                sb.append(encodingStyle); // may have more that one style
                            }
                        }
                        return sb.toString();
                    }
                } else if (obj instanceof SOAP12Header) {
                    SOAP12Header soapHeader = (SOAP12Header) obj;

                    if (Use.ENCODED.getName().equals(soapHeader.getUse())) {
                        return soapHeader.getEncodingStyle();
                    }
                }
            }
        }
        // Default value
        return null;
    }

    /**
     * Find the version of SOAP from the given binding operation
     *
     * @param bop the binding operation to inspect
     * @return the best guess to the version of the soap message
     */
    public static String getSoapVersion(BindingOperation bop) {
        // The first SOAP operation element decides; a null operation, no extensibility elements,
        // or only non-SOAP elements all give 1.1.
        if (bop != null) {
            List<?> list = bop.getExtensibilityElements();

            for (int i = 0; (list != null) && (i < list.size()); i++) {
                Object obj = list.get(i);

                if (obj instanceof SOAPOperation) {
                    return "1.1";
                } else if (obj instanceof SOAP12Operation) {
                    return "1.2";
                }
            }
        }
        return "1.1";
    }

    /**
     * Create a sample soap message
     *
     * @param testExec      the context
     * @param results       the {@link WSUtilities.WSDLResults} from the story to get more extended information
     * @param createRequest true to make a request, false to make a response
     * @param b             the binding to find the operation
     * @param bop           the binding operation to make the request/response for
     * @return the sample message, may be empty if the binding operation was not selected
     */
    public static String createSampleSoapMessage(TestExec testExec, WSUtilities.WSDLResults results, boolean createRequest,
                                                 Binding b, BindingOperation bop) {
        // Cloning gives this call its own counters, which the build resets and increments, leaving
        // DEFAULT_OPTIONS untouched for the next caller.
        return createSampleSoapMessage(testExec, results, createRequest, b, bop, (BuildSampleOptions) DEFAULT_OPTIONS.clone());
    }

    /**
     * Create a sample soap message
     *
     * @param testExec      the context
     * @param results       the {@link WSUtilities.WSDLResults} from the story to get more extended information
     * @param createRequest true to make a request, false to make a response
     * @param b             the binding to find the operation
     * @param bop           the binding operation to make the request/response for
     * @param options
     * @return the sample message, may be empty if the binding operation was not selected
     */
    public static String createSampleSoapMessage(TestExec testExec, WSUtilities.WSDLResults results, boolean createRequest,
                                                 Binding b, BindingOperation bop, BuildSampleOptions options) {
        // Flags come from the binding: document when getStyle reports document, which is also its
        // default; literal only when getUse reports literal exactly, so a missing use takes the
        // encoded path. Body encoding style and SOAP version come from the other helpers.
        return createSampleSoapMessage(testExec, results,
                createRequest, bop,
                Style.DOCUMENT.getName().equals(getStyle(b, bop)),
                Use.LITERAL.getName().equals(getUse(bop)), getBodyEncodingFromBindingOperation(bop),
                WSDLSchemaUtils.getSoapVersion(bop), options);
    }

    /**
     * Create a sample soap message
     *
     * @param testExec      to get your properties
     * @param results       calculated from the definition
     * @param createRequest true for request, false for response
     * @param bop           the binding operation to operate on
     * @param isDocument    document or rpc
     * @param isLiteral     literal or encoded
     * @param encoding      the name space encoding of literal, null if none - only used if isLiteral is true
     * @param soapVersion   the soap version to use
     * @param options
     * @return the message, if the binding operation is not found this may be empty
     */
    public static String createSampleSoapMessage(TestExec testExec, WSUtilities.WSDLResults results, boolean createRequest,
                                                 BindingOperation bop, boolean isDocument, boolean isLiteral,
                                                 String encoding, String soapVersion, BuildSampleOptions options) {
        // A locator is required because processWsdlSchema takes the WSDL's base URI from it and
        // resolves schema imports through it.
        if (results.getLocator() == null) {
            throw new IllegalArgumentException(ModuleWS.resources.get("autogen.ws.nx.WSDLSchemaUtils.str.1",
                    new String[0]));
        }

        // The schema list starts with the bundled standard schemas, followed by those from this
        // WSDL and every WSDL it imports.
        List<XmlSchema> schemaResults = processWsdlSchema(testExec, results);
        return createSampleSoapMessage(results, schemaResults, createRequest, bop, isDocument, isLiteral,
                encoding, soapVersion, options);
    }

    /**
     * Create a sample soap message
     *
     * @param results       result of processing the wsd for bindings and such
     * @param schemaResults result of processing the wsdl and (optionally) including std_schemas.wsdl
     * @param createRequest true for request, false for response
     * @param bop           the binding operation to operate on
     * @param isDocument    document or rpc
     * @param isLiteral     literal or encoded
     * @param encodingStyle the name space encoding of literal, null if none (null is implied if isLiteral is true)
     * @param soapVersion   the soap version we should use
     * @param options
     * @return the message, if the binding operation is not found this may be empty
     */
    public static String createSampleSoapMessage(WSUtilities.WSDLResults results, List<XmlSchema> schemaResults,
                                                 boolean createRequest, BindingOperation bop,
                                                 boolean isDocument, boolean isLiteral, String encodingStyle, String soapVersion,
                                                 BuildSampleOptions options) {
        try {
        // Counters start from zero so the element and type caps apply to each message separately.
        options.resetNums();
        // A null operation yields an empty message instead of an exception.
        if (bop == null) {
            log.warn("Unable to create sample soap request - no binding operation");
            return "";
        }
        log.info("Creating sample message " + (createRequest ? "request" : "response") + " for operation " + bop.getName());
        if (bop == null) {
            return null;
        }

        // Any version other than the exact string 1.2 produces a SOAP 1.1 envelope.
        SOAPFactory soapFactory = "1.2".equals(soapVersion) ? OMAbstractFactory.getSOAP12Factory() : OMAbstractFactory.getSOAP11Factory();
        SOAPEnvelope env = soapFactory.getDefaultEnvelope();

        // Restarts prefix numbering on this thread so the generated prefixes of this message begin
        // at ns1.
        resetNsIndex();

        List<Part> headerParts = new ArrayList<>();
        List<Part> bodyParts = new ArrayList<>();
        // Set when the operation has no input (for a request) or no output (for a response); the
        // envelope is still built but an empty string is returned at the end.
        boolean noEnv = false;

        String operationName = bop.getName();
        Operation operation = bop.getOperation();
        String bodyNamespace = null;
        String headerNamespace = null;
        String bodyEncodingStyle = null;
        String headerEncodingStyle = null;

        List<ExtensibilityElement> biees;
        Message message;

        // A request reads the binding input and the abstract operation's input message; a response
        // reads the output side of both.
        if (createRequest) {
            BindingInput binput = bop.getBindingInput();
            biees = (binput == null) ? null : binput.getExtensibilityElements();
            Input input = operation.getInput();
            message = (input == null) ? null : input.getMessage();
            noEnv = input == null;
        } else {
            BindingOutput boutput = bop.getBindingOutput();
            biees = (boutput == null) ? null : boutput.getExtensibilityElements();
            Output output = operation.getOutput();
            message = (output == null) ? null : output.getMessage();
            noEnv = output == null;
        }

        // Scans the binding input or output: a body element gives the named parts, the body
        // namespace and an encoding style; each header element adds one part. MIME and unknown
        // elements contribute nothing. With several body or header elements, the later one's
        // namespace and style overwrite the earlier.
        if (biees != null) {
            for (ExtensibilityElement ee : biees) {
                if (ee instanceof SOAPBody) {
                    SOAPBody element = (SOAPBody) ee;
                    List<String> parts = element.getParts();
                    bodyNamespace = element.getNamespaceURI();
                    List<String> encodingStyles = element.getEncodingStyles();
                    if (encodingStyles != null && encodingStyles.size() > 0) {
                        // Only the first of several SOAP 1.1 encoding styles is kept for the body.
                        bodyEncodingStyle = encodingStyles.get(0);
                    }

                    if (parts != null) {
                        for (String part : parts) {
                            Part messagePart = message.getPart(part);
                            if (messagePart != null) {
                                bodyParts.add(messagePart);
                            } else {
                                logErrorOrThrow("Unable to find part named " + part + " for operation " + operationName);
                            }
                        }
                    }
                } else if (ee instanceof SOAP12Body) {
                    SOAP12Body element = (SOAP12Body) ee;
                    List<String> parts = element.getParts();
                    bodyNamespace = element.getNamespaceURI();
                    bodyEncodingStyle = element.getEncodingStyle();
                    if (parts != null) {
                        for (String part : parts) {
                            Part messagePart = message.getPart(part);
                            if (messagePart != null) {
                                bodyParts.add(messagePart);
                            } else {
                                logErrorOrThrow("Unable to find part named " + part + " for operation " + operationName);
                            }
                        }
                    }
                } else if (ee instanceof SOAPHeader) {
                    SOAPHeader element = (SOAPHeader) ee;
                    QName header_message = element.getMessage();
                    String part = element.getPart();
                    headerNamespace = element.getNamespaceURI();
                    List<String> encodingStyles = element.getEncodingStyles();
                    if (encodingStyles != null && encodingStyles.size() > 0) {
                        headerEncodingStyle = encodingStyles.get(0);
                    }

                    // A header may name its own message; the part is then looked up in that
                    // message of the top-level definition, otherwise in the operation's input or
                    // output message.
                    Part messagePart =
                            (header_message != null ? findMessagePart(results, header_message, part) : message.getPart(part));
                    if (messagePart != null) {
                        headerParts.add(messagePart);
                    } else {
                        logErrorOrThrow("Unable to find header part named " + part + " for operation " + operationName);
                    }
                } else if (ee instanceof SOAP12Header) {
                    SOAP12Header element = (SOAP12Header) ee;
                    QName header_message = element.getMessage();
                    String part = element.getPart();
                    headerNamespace = element.getNamespaceURI();
                    headerEncodingStyle = element.getEncodingStyle();

                    Part messagePart =
                            (header_message != null ? findMessagePart(results, header_message, part) : message.getPart(part));
                    if (messagePart != null) {
                        headerParts.add(messagePart);
                    } else {
                        logErrorOrThrow("Unable to find header part named " + part + " for operation " + operationName);
                    }
                } else if (ee instanceof MIMEMultipartRelated) {
                    // multipart mime message - attachments are not presented
                } else if (ee instanceof MIMEContent) {
                    // existing method will work, this needs to be a type
                } else if (ee instanceof MIMEMimeXml) {
                    // xml attachment - need to present as a multipart relative
                } else if (ee instanceof UnknownExtensibilityElement) {

                    UnknownExtensibilityElement element = (UnknownExtensibilityElement) ee;
                }
            }
        }

        // body element
        org.apache.axiom.soap.SOAPBody body = env.getBody();
        // A body element that names no parts, or no body element at all, means every part of the
        // message, in declared order, goes into the body.
        if (bodyParts.size() == 0 && message != null) {
            bodyParts.addAll(message.getOrderedParts(null));
        }

        OMFactory factory = OMAbstractFactory.getOMFactory();
        // An encoding style passed by the caller overrides the one read from soap:body; a null or
        // empty argument falls back to it. Example: argument null and soap:body listing the SOAP
        // 1.1 encoding URI gives that URI as the body's encoding style.
        processParts(body, bodyParts, bop, env, bodyNamespace,
                isDocument, isLiteral, StrUtil.isEmpty(encodingStyle) ? bodyEncodingStyle : encodingStyle, schemaResults, results,
                factory, options);

        // Headers are built only when header parts were found; counters reset again so the header
        // has its own element and type budget, and it uses only the style read from header
        // elements, not the caller's argument.
        if (headerParts.size() > 0) {
            options.resetNums();
            org.apache.axiom.soap.SOAPHeader header = env.getHeader();
            processParts(header, headerParts, bop, env, headerNamespace,
                    isDocument, isLiteral, headerEncodingStyle, schemaResults, results, factory, options);
        }

        // The envelope is pretty printed; a missing input or output discards it and returns an
        // empty string.
        return noEnv ? "" : XMLUtils.xmlPrettyFormatter(env.toString());
        } finally {
            // Clearing the flag here means turnOnThrowException only applies to the message being
            // built, even when an exception escapes.
            throwException = false;
        }
    }

    static void resetNsIndex() {
        // The next getNexNSIndex call on this thread then returns 1.
        nsIndex.set(0);
    }

    // Looks only in the top-level definition; a header message absent there gives null, which the
    // caller reports as a missing header part.
    private static Part findMessagePart(WSUtilities.WSDLResults results, QName header_message, String part) {
        Message message = results.getDefinition().getMessage(header_message);

        if (message != null) {
            return message.getPart(part);
        } else {
            return null;
        }

    }

    private static void processParts(OMElement parent, List<Part> parts, BindingOperation bop,
                                     SOAPEnvelope env, String namespaceURI,
                                     boolean isDocument, boolean isLiteral, String encodingStyle,
                                     List<XmlSchema> schemaResults,
                                     WSUtilities.WSDLResults results,
                                     OMFactory factory,
                                     BuildSampleOptions options) {
        // Encoded output, with xsi:type attributes and encoding declarations, needs both a
        // non-literal use and a known encoding style; a non-literal use without a style is built
        // as plain content with no xsi:type.
        boolean bodyEncoded = false;
        if (!isLiteral) {
            if (encodingStyle != null) {
                bodyEncoded = true;
            }
        }

        if (bodyEncoded) {
            // The envelope declares the encoding style URI under soapenc when it equals a cached
            // encoding namespace's URI, and under enc whenever it does not equal the second cached
            // URI.
            if (soap11enc == null) {
                soap11enc = factory.createOMNamespace(HTTP_SCHEMAS_XMLSOAP_ORG_SOAP_ENCODING, SOAPENC);
            }
            if (soap12enc == null) {
                soap12enc = factory.createOMNamespace(HTTP_WWW_W3_ORG_2003_05_SOAP_ENVELOPE, SOAPENC);
            }

            // put in the encoding
            if (soap11enc.getNamespaceURI().equals(encodingStyle)) {
                env.declareNamespace(soap11enc);
            }
            if (soap12enc.getNamespaceURI().equals(encodingStyle)) {
                env.declareNamespace(soap12enc);
            } else {
                env.declareNamespace(encodingStyle, ENC);
            }

            // Encoded content carries xsi:type and may carry xsi:nil, so the xsi namespace is
            // declared on the envelope here.
            declareXSI(factory, env);
        }

        // The shared xs namespace is created once and then declared on each envelope, whatever the
        // style.
        if (xs == null) {
            xs = factory.createOMNamespace(HTTP_WWW_W3_ORG_2001_XMLSCHEMA, XS);
        }
        env.declareNamespace(xs);

        // create the xml if document else try to build a schema thing
        if (isDocument) {
            // Document style places each part directly under the body or header element passed in.
            addParts(parts, factory, schemaResults, parent, results, bodyEncoded, options);
        } else {
            // RPC style first adds a wrapper element named after the operation, in the body
            // namespace or, when that is empty, the WSDL target namespace; parts are then added
            // inside it with no namespace of their own.
            if (StrUtil.isEmpty(namespaceURI)) {
                namespaceURI = results.getDefinition().getTargetNamespace();
            }
            // Each call gets a freshly generated prefix, such as ns1 for the first one in a
            // message.
            OMNamespace ns = factory.createOMNamespace(namespaceURI, buildUniquePrefix(namespaceURI));
            OMElement root = factory.createOMElement(bop.getName(), ns);

            if (bodyEncoded) {
                // The encodingStyle attribute is placed in the envelope's own namespace.
                root.addAttribute(ENCODING_STYLE, encodingStyle, env.getDefaultNamespace());
            }

            parent.addChild(root);

            // An operation with no parts still gets its empty wrapper element.
            if (parts.size() > 0) {
                addParts(true, parts, factory, schemaResults, root, results, bodyEncoded, options);
            }
        }
    }

    // Creates the shared xsi namespace once and declares it on the given envelope on every call.
    private static void declareXSI(OMFactory factory, SOAPEnvelope env) {
        if (xsiNS == null) {
            xsiNS = factory.createOMNamespace(SchemaSymbols.URI_XSI, XSI);
        }

        env.declareNamespace(xsiNS);
    }

    // Pre-increments, so the first call after resetNsIndex returns 1. The remainder step turns
    // Integer.MAX_VALUE into 0, so the value after Integer.MAX_VALUE - 1 is 0 rather than an
    // overflowed negative number.
    static int getNexNSIndex() {
        int i = nsIndex.get();
        i++;
        i %= Integer.MAX_VALUE; // wraps
        nsIndex.set(i);
        return i;
    }

    // Document-style entry point: part wrapper elements stay in the WSDL target namespace.
    private static void addParts(List<Part> parts, OMFactory factory,
                                 List<XmlSchema> schemaResults,
                                 OMElement parent,
                                 WSUtilities.WSDLResults results,
                                 boolean encoded,
                                 BuildSampleOptions options) {
        addParts(false, parts, factory, schemaResults, parent, results, encoded,options);
    }

    private static void addParts(boolean forceEmptyNamespace, List<Part> parts, OMFactory factory, List<XmlSchema> schemaResults, OMElement parent, WSUtilities.WSDLResults results, boolean encoded, BuildSampleOptions options) {
        // The namespace used for unqualified names comes from the schema whose source URI matches
        // the WSDL document or a document reached through its imports; with no such schema the
        // WSDL target namespace is used instead.
        XmlSchema firstElement = findSchema(schemaResults, results.getDocument().getDocumentURI(), results.getDefinition().getImports());
        String sourceNS;

        if (firstElement != null) {
            sourceNS = firstElement.getTargetNamespace();
        } else {
            log.warn("Unable to load schema for wsdl - prehaps the wsdl does not contain any schema element?");
            sourceNS = results.getDefinition().getTargetNamespace();
        }

        for (Part part : parts) {
            QName elementName = part.getElementName();
            QName typeName = part.getTypeName();
            // Fresh recursion stacks for each part, so a type expanded under one part is expanded
            // again under the next.
            Stack<QName> processedTypes = new Stack<>();
            Stack<XmlSchemaElement> processedElements = new Stack<>();

            // An element part expands the global element itself. A type part gets a wrapper
            // element named after the part, with no namespace in RPC style or the WSDL target
            // namespace in document style, and the type's content goes inside it. A part with
            // neither is reported.
            if (elementName != null) {
                buildSampleForSchemaElement(factory, schemaResults, parent, processedElements, processedTypes, elementName, sourceNS, encoded, options);
            } else if (typeName != null) {
                OMNamespace ns;

                if (forceEmptyNamespace) {
                    ns = null;
                } else {
                    ns = factory.createOMNamespace(results.getDefinition().getTargetNamespace(), buildUniquePrefix(results.getDefinition().getTargetNamespace()));
                }

                OMElement root = factory.createOMElement(part.getName(), ns);
                parent.addChild(root);

                XmlSchemaType schemaType = findSchemaType(schemaResults, typeName, sourceNS);
                buildSampleContentForSchemaType(factory, schemaResults, root, processedElements, processedTypes, typeName, sourceNS, schemaType, encoded, options);
            } else {
                logErrorOrThrow("SCHEMA: Unable to determine type or element for part named " + part.getName());
            }
        }
    }

    /**
     * Build a sample message for a schema element
     *
     * @param factory           to create elements
     * @param schemaResults     our known schemas
     * @param parent            the place to hang the new node
     * @param processedElements have we done this one already? (no recursion)
     * @param processedTypes    have we done this one already? (no recursion)
     * @param elementName       the eleent name to process
     * @param sourceNS          the source namespace of the elements
     * @param options
     */
    private static void buildSampleForSchemaElement(OMFactory factory, List<XmlSchema> schemaResults, OMContainer parent, Stack<XmlSchemaElement> processedElements,
                                                    Stack<QName> processedTypes, QName elementName, String sourceNS, boolean encoded, BuildSampleOptions options) {
        // Looks the element up by name; an unknown name gives null, which the delegate reports and
        // skips.
        XmlSchemaElement schemaElement = findSchemaElement(schemaResults, elementName, sourceNS);
        buildSampleForSchemaElement(factory, schemaResults, parent, processedElements, processedTypes, schemaElement, sourceNS, encoded, options);
    }

    /**
     * Build a sample message for a schema element
     *
     * @param factory           to create elements
     * @param schemaResults     our known schemas
     * @param parent            the place to hang the new node
     * @param processedElements have we done this one already? (no recursion)
     * @param processedTypes    have we done this one already? (no recursion)
     * @param elementName       the eleent name to process
     * @param sourceNS          the source namespace of the elements
     * @param options
     */
    private static void buildSampleForSchemaElement(OMFactory factory, List<XmlSchema> schemaResults, OMContainer parent,
                                                    Stack<XmlSchemaElement> processedElements,
                                                    Stack<QName> processedTypes, QName elementName, QName original,
                                                    String sourceNS, boolean encoded, BuildSampleOptions options) {
        // Keeps the name the element was referred by, so a substitution-group member is written
        // under that name while its content comes from the group head.
        XmlSchemaElement schemaElement = findSchemaElement(schemaResults, elementName, sourceNS);
        buildSampleForSchemaElement(factory, schemaResults, parent, processedElements, processedTypes, schemaElement, original, sourceNS, encoded, options);
    }


    /**
     * Build a sample
     *
     * @param factory           to create elements
     * @param schemaResults     our known schemas
     * @param parent            the place to hang the new node
     * @param processedElements have we done this one already? (no recursion)
     * @param processedTypes    have we done this one already? (no recursion)
     * @param schemaElement     the element
     * @param sourceNS          the source namespace of the elements
     * @param options
     */
    static void buildSampleForSchemaElement(OMFactory factory, List<XmlSchema> schemaResults, OMContainer parent,
                                                    Stack<XmlSchemaElement> processedElements,
                                                    Stack<QName> processedTypes, XmlSchemaElement schemaElement, String sourceNS, boolean encoded, BuildSampleOptions options) {
        // Entry with no alternate name, used for elements met inside particles and parts.
        buildSampleForSchemaElement(factory, schemaResults, parent, processedElements, processedTypes, schemaElement, null, sourceNS, encoded, options);
    }

    /**
     * Build a sample
     *
     * @param factory           to create elements
     * @param schemaResults     our known schemas
     * @param parent            the place to hang the new node
     * @param processedElements have we done this one already? (no recursion)
     * @param processedTypes    have we done this one already? (no recursion)
     * @param schemaElement     the element
     * @param original          the Qname this element is referenced with, if its actual value is different
     * @param sourceNS          the source namespace of the elements
     * @param options
     */
    static void buildSampleForSchemaElement(OMFactory factory, List<XmlSchema> schemaResults, OMContainer parent,
                                                    Stack<XmlSchemaElement> processedElements,
                                                    Stack<QName> processedTypes, XmlSchemaElement schemaElement, QName original, String sourceNS, boolean encoded, BuildSampleOptions options) {
        // Order matters: resolve a ref, stop on a recursive element, count against the element
        // cap, choose namespace and name, unwrap a substitution group, handle a type already being
        // expanded, then attach the node, comment its cardinality and fill its content. Early
        // returns add at most a comment or, for a required nillable recursive element, an empty
        // nil element.
        if (schemaElement == null) {
            logErrorOrThrow("SCHEMA: unable to build sample for null schema element ");
            return;
        }

        XmlSchemaElement baseSchemaElement = schemaElement;
        // The referencing declaration is kept as baseSchemaElement because minOccurs and maxOccurs
        // belong to it, not to the global element a ref points at; resolveElement swaps in that
        // global element only for a pure ref.
        schemaElement = resolveElement(schemaResults, schemaElement, sourceNS);
        if (schemaElement == null) {
            logErrorOrThrow("SCHEMA: unable to build sample for schema element ref " + baseSchemaElement.getRefName());
            return;
        }

        XmlSchemaForm form = schemaElement.getForm();
        QName elementName = schemaElement.getQName();
        if (elementName == null) {
            logErrorOrThrow("SCHEMA: schema element qname is null for " + schemaElement);
            return;
        }

        // An element on the current path, or one sharing its element type object or type name,
        // would recurse forever, so a comment is written in its place; this comment is added even
        // when options turn comments off.
        if (contains(processedElements, schemaElement)) {
            parent.addChild(factory.createOMComment(null,
                    ModuleWS.resources.get("autogen.ws.nx.WSDLSchemaUtils.str.4",
                            new Object[]{elementName.getLocalPart(), schemaElement.getQName()})));
            return;
        }

        // The count rises before the check, so with the default cap of 5000 the 5001st element of
        // a message and every later one is dropped with a warning.
        if (options.incrementNumElements()) {
            logWarnOrThrow("We have exceeded the number of allowable elements in a single message (" + options.getMaxElements() + ").");
            return;
        }

        // minOccurs comes from the referencing declaration, nillable from the resolved one.
        long minOccurs = baseSchemaElement.getMinOccurs();
        boolean nillable = schemaElement.isNillable();
        // Unqualified form means no namespace at all; otherwise the element's own namespace and
        // prefix are used.
        OMNamespace ns = shouldForceEmptyNamespace(form) ? null : factory.createOMNamespace(elementName.getNamespaceURI(), elementName.getPrefix());

        // With an original name, namespace and local name both come from it instead.
        if (original != null) {
            ns = shouldForceEmptyNamespace(form) ? null : factory.createOMNamespace(original.getNamespaceURI(), original.getPrefix());
        }

        String localPart = (original != null) ? original.getLocalPart() : elementName.getLocalPart();
        OMElement node = factory.createOMElement(localPart, ns);

        // Find the schema type name or element type name
        QName schemaElementTypeName = schemaElement.getSchemaTypeName();
        // An element with an inline type has no type name, so the inline type's own name is tried;
        // for an anonymous type it stays null.
        if (schemaElementTypeName == null && schemaElement.getSchemaType() != null) {
            schemaElementTypeName = schemaElement.getSchemaType().getQName();
        }

        // Unwrap substitution group
        if (schemaElementTypeName == null && schemaElement.getSubstitutionGroup() != null) {
            // An element with no type that belongs to a substitution group is built from the group
            // head, keeping the name it is known by here.
            buildSampleForSchemaElement(factory, schemaResults, parent, processedElements, processedTypes,
                    schemaElement.getSubstitutionGroup(), (original != null) ? original : elementName, sourceNS, encoded, options);
            return;
        }

        // recursed problem
        if (schemaElementTypeName != null && processedTypes.contains(schemaElementTypeName)) {
            // Recursion through a named type: an optional element becomes a comment only; a
            // required nillable one is written empty with xsi:nil=true; a required non-nillable
            // one is left out with a comment. Example: element next of type Node inside Node,
            // minOccurs 0, yields only a comment.
            if (minOccurs == 0) {
                if (options.isShowComments()) {
                    parent.addChild(factory.createOMComment(null,
                            ModuleWS.resources.get("autogen.ws.nx.WSDLSchemaUtils.str.5",
                                    new Object[]{elementName.getLocalPart(), schemaElementTypeName})));
                }
            } else {
                if (nillable) {
                    parent.addChild(node);
                    // set the node nill attribute
                    setNil(node, factory);
                    if (options.isShowComments()) {
                        node.addChild(factory.createOMComment(null,
                                ModuleWS.resources.get("autogen.ws.nx.WSDLSchemaUtils.str.6",
                                        new Object[]{elementName.getLocalPart(), schemaElementTypeName})));
                    }
                } else {
                    if (options.isShowComments()) {
                        parent.addChild(factory.createOMComment(null,
                    ModuleWS.resources.get("autogen.ws.nx.WSDLSchemaUtils.str.7",
                            new Object[]{elementName.getLocalPart(), schemaElementTypeName})));
                    }
                }
            }
            return;
        }

        // normal case
        parent.addChild(node);

        // The node was attached just before this block because the comments below are inserted as
        // its preceding siblings.
        try {
            // The push is undone in the finally block, so the stack holds exactly the elements on
            // the path currently being built, even if a step throws.
            processedElements.push(schemaElement);//prevent stack overflow
            log.debug("SCHEMA: found scehma element " + schemaElement.getQName());

            // One sample instance is built whatever maxOccurs is; the comment placed before it
            // states the allowed count, with unbounded seen as Long.MAX_VALUE. Example: min 1 max
            // 3 gives str.10 with 3; min 0 unbounded gives str.15; min 2 max 5 gives str.16 with
            // both numbers. A nillable element adds the str.9 note.
            long maxOccurs = baseSchemaElement.getMaxOccurs();

            // record information about the node
            // comment
            boolean anAbstract = schemaElement.isAbstract();
            String defaultValue = schemaElement.getDefaultValue();
            String fixedValue = schemaElement.getFixedValue();
            schemaElement.getConstraints();

            // An abstract element gets a comment before it but is otherwise built normally.
            if (anAbstract) {
                if (options.isShowComments()) {
                    node.insertSiblingBefore(factory.createOMComment(null,
                            ModuleWS.resources.get("autogen.ws.nx.WSDLSchemaUtils.str.8", new String[]{node.getLocalName()})));
                }
            }

            // describe the cardinality of the element
            if (maxOccurs != 1 && minOccurs == 1) {
                if (maxOccurs < Long.MAX_VALUE) {
                    if (options.isShowComments()) {
                        node.insertSiblingBefore(factory.createOMComment(null,
                        ModuleWS.resources.get("autogen.ws.nx.WSDLSchemaUtils.str.10", new Object[]{node.getLocalName(),
                                nillable ? ModuleWS.resources.get("autogen.ws.nx.WSDLSchemaUtils.str.9", new String[0]) : "",
                                maxOccurs})));
                    }
                } else {
                    if (options.isShowComments()) {
                        node.insertSiblingBefore(factory.createOMComment(null,
                         ModuleWS.resources.get("autogen.ws.nx.WSDLSchemaUtils.str.11", new String[]{node.getLocalName(),
                            nillable ? ModuleWS.resources.get("autogen.ws.nx.WSDLSchemaUtils.str.9", new String[0]) : ""})));
                    }
                }
            } else if (maxOccurs != 1 && minOccurs == 0) {
                if (maxOccurs < Long.MAX_VALUE) {
                    if (options.isShowComments()) {
                        node.insertSiblingBefore(factory.createOMComment(null,
                        ModuleWS.resources.get("autogen.ws.nx.WSDLSchemaUtils.str.13", new Object[]{node.getLocalName(),
                                nillable ? ModuleWS.resources.get("autogen.ws.nx.WSDLSchemaUtils.str.9", new String[0]) :
                                        ModuleWS.resources.get("autogen.ws.nx.WSDLSchemaUtils.str.12", new String[0]), maxOccurs})));
                    }
                } else {
                    if (options.isShowComments()) {
                        node.insertSiblingBefore(factory.createOMComment(null,
                        ModuleWS.resources.get("autogen.ws.nx.WSDLSchemaUtils.str.15", new String[]{node.getLocalName(),
                                nillable ? ModuleWS.resources.get("autogen.ws.nx.WSDLSchemaUtils.str.9", new String[0]) :
                                        ModuleWS.resources.get("autogen.ws.nx.WSDLSchemaUtils.str.14", new String[0])})));
                    }
                }
            } else if (maxOccurs != 1) {
                if (maxOccurs < Long.MAX_VALUE) {
                    if (options.isShowComments()) {
                        node.insertSiblingBefore(factory.createOMComment(null,
                        ModuleWS.resources.get("autogen.ws.nx.WSDLSchemaUtils.str.16", new Object[]{node.getLocalName(),
                                nillable ? ModuleWS.resources.get("autogen.ws.nx.WSDLSchemaUtils.str.9", new String[0]) :
                                        "", minOccurs, maxOccurs})));
                    }
                } else {
                    if (options.isShowComments()) {
                        node.insertSiblingBefore(factory.createOMComment(null,
                        ModuleWS.resources.get("autogen.ws.nx.WSDLSchemaUtils.str.17", new Object[]{node.getLocalName(),
                                nillable ? ModuleWS.resources.get("autogen.ws.nx.WSDLSchemaUtils.str.9", new String[0]) :
                                        "", minOccurs})));
                    }
                }
            } else {
                // normal case
                if (minOccurs == 0) {
                    if (options.isShowComments()) {
                        node.insertSiblingBefore(factory.createOMComment(null,
                        ModuleWS.resources.get("autogen.ws.nx.WSDLSchemaUtils.str.18", new String[]{node.getLocalName(),
                                nillable ? ModuleWS.resources.get("autogen.ws.nx.WSDLSchemaUtils.str.9", new String[0]) :
                                        ModuleWS.resources.get("autogen.ws.nx.WSDLSchemaUtils.str.14", new String[0])})));
                    }
                } else {
                    if (nillable) {
                        if (options.isShowComments()) {
                            node.insertSiblingBefore(factory.createOMComment(null,
                        ModuleWS.resources.get("autogen.ws.nx.WSDLSchemaUtils.str.19", new String[]{node.getLocalName()})));
                        }
                    }
                }
            }

            // Content is filled with the fixed value if any, else the default, passed as sample
            // text; the element's own namespace becomes the source namespace for names inside its
            // type.
            buildSampleContentForSchemaType(factory, schemaResults, node, processedElements, processedTypes, schemaElementTypeName, schemaElement.getQName().getNamespaceURI(), schemaElement.getSchemaType(), encoded, fixedValue != null ? fixedValue : defaultValue, options);
        } finally {
            processedElements.pop();
        }
    }

    // An element counts as already processed when the same object, the same element type object,
    // or an equal type name is on the stack. Example: element a of type T inside element b of type
    // T is treated as a repeat, so T is expanded only once on that path.
    private static boolean contains(Stack<XmlSchemaElement> processedElements, XmlSchemaElement schemaElement) {
        for (XmlSchemaElement processedElement : processedElements) {
            if (processedElement == schemaElement) {
                return true;
            } else {
                if (processedElement.getElementType() != null && processedElement.getElementType() == schemaElement.getElementType()) {
                    return true;
                } else if (processedElement.getSchemaTypeName() != null && processedElement.getSchemaTypeName().equals(schemaElement.getSchemaTypeName())) {
                    return true;
                }
            }
        }
        return false;
    }

    // The node must already sit below an envelope: parents are walked to find it so xsi can be
    // declared there; a detached node only produces a warning and gets no attribute.
    private static void setNil(OMElement node, OMFactory factory) {
        // set the node nill attribute
        SOAPEnvelope env = getEnvelope(node);
        if (env != null) {
            declareXSI(factory, env);
            node.addAttribute("nil", "true", xsiNS);
        } else {
            logWarnOrThrow("SCHEMA: unable to find contaning envelope for " + node);
        }
    }

    // Climbs parent elements until an envelope is found; reaching a document or a node without an
    // element parent ends the climb with null.
    private static SOAPEnvelope getEnvelope(OMElement node) {
        if (node == null) {
            return null;
        }

        if (node instanceof SOAPEnvelope) {
            return (SOAPEnvelope) node;
        }

        OMContainer omContainer = node.getParent();
        if (omContainer instanceof OMElement) {
            OMElement element = (OMElement) omContainer;
            return getEnvelope(element);
        }

        return null;
    }

    /**
     * Compute if we should force the empty namespace, saves a bit of code to write this twice.
     *
     * @param form the form we are dealing with
     * @return true to use the empty namespace
     */
    private static boolean shouldForceEmptyNamespace(XmlSchemaForm form) {
        // Only unqualified forces no namespace; qualified and none both keep it, none being logged
        // as assumed qualified. The form must not be null, as its value is read unconditionally.
        boolean forceEmptyNamespace = false;
        if ("unqualified".equals(form.getValue())) {
            log.debug("SCHEMA:  FORM = unqualified ");
            forceEmptyNamespace = true;
        } else if ("qualified".equals(form.getValue())) {
            log.debug("SCHEMA:  FORM = qualified ");
        } else if ("none".equals(form.getValue())) {
            log.debug("SCHEMA:  FORM = none (assumed qualified)");
        }
        return forceEmptyNamespace;
    }

    /**
     * Look up a schema type and process it
     *
     * @param factory
     * @param schemaResults     list of schemas to look thru
     * @param parent            the element to tack this onto
     * @param processedElements have we done this one already? (no recursion)
     * @param processedTypes    stack of types in this schema we are still working on, used to prevent recursion
     * @param typeName          the name of the type we are looking for
     * @param sourceNS          the source namespace, schemaType may hold more info
     * @param encode
     * @param options
     */
    private static void buildSampleContentForSchemaType(OMFactory factory,
                                                        List<XmlSchema> schemaResults, OMElement parent,
                                                        Stack<XmlSchemaElement> processedElements, Stack<QName> processedTypes, QName typeName, String sourceNS, boolean encode, BuildSampleOptions options) {
        // Resolves the type by name before delegating; no fixed or default value is passed, so
        // simple content will be generated.
        XmlSchemaType schemaType = findSchemaType(schemaResults, typeName, sourceNS);
        buildSampleContentForSchemaType(factory, schemaResults, parent, processedElements, processedTypes, typeName, sourceNS, schemaType, encode, options);
    }

    /**
     * @param factory
     * @param schemaResults     list of schemas to look thru
     * @param root              the node, if this is an in-line thing we should hang it off this node
     * @param processedElements have we done this one already? (no recursion)
     * @param processedTypes    stack of types in this schema we are still working on, used to prevent recursion
     * @param typeName          the type name, if null then this must be an inline-type, only used for simple types. may be null
     * @param sourceNS          the namesapce of the source schema. may be null.
     * @param schematype        the schema type we are dealing with
     * @param options
     */
    static void buildSampleContentForSchemaType(OMFactory factory,
                                                        List<XmlSchema> schemaResults, OMElement root,
                                                        Stack<XmlSchemaElement> processedElements,
                                                        Stack<QName> processedTypes, QName typeName, String sourceNS,
                                                        XmlSchemaType schematype, boolean encode, BuildSampleOptions options) {
        // No fixed or default value is passed, so simple content is generated from the type.
        buildSampleContentForSchemaType(factory, schemaResults, root, processedElements, processedTypes, typeName,
                sourceNS, schematype, encode, null, options);
    }

    /**
     * @param factory
     * @param schemaResults     list of schemas to look thru
     * @param root              the node, if this is an in-line thing we should hang it off this node
     * @param processedElements have we done this one already? (no recursion)
     * @param processedTypes    stack of types in this schema we are still working on, used to prevent recursion
     * @param typeName          the type name, if null then this must be an inline-type, only used for simple types. may be null
     * @param sourceNS          the namesapce of the source schema. may be null.
     * @param schemaType        the schema type we are dealing with
     * @param options
     */
    private static void buildSampleContentForSchemaType(OMFactory factory,
                                                        List<XmlSchema> schemaResults, OMElement root,
                                                        Stack<XmlSchemaElement> processedElements, Stack<QName> processedTypes,
                                                        QName typeName, String sourceNS,
                                                        XmlSchemaType schemaType, boolean encoded, String sampleData, BuildSampleOptions options) {
        // When only a name is known, every schema is searched; a name that finds nothing gives a
        // warning and leaves the element empty.
        if (schemaType == null && typeName != null) {
            schemaType = findSchemaType(schemaResults, typeName, sourceNS);
        }

        if (schemaType != null) {
            // Counted before the check like elements; with the default cap of 7500, later types in
            // the message are skipped with a warning.
            if (options.incrementNumTypes()) {
                logWarnOrThrow("We have exceeded the number of allowable types in a single message (" + options.getMaxTypes() + ").");
                return;
            }

            log.debug("SCHEMA: found scehma type " + schemaType + " for " + typeName);

            // comment if any type
            if (typeName != null && ANY_TYPE.equals(typeName)) {
                if (options.isShowComments()) {
                    root.insertSiblingBefore(factory.createOMComment(null,
                            ModuleWS.resources.get("autogen.ws.nx.WSDLSchemaUtils.str.20", new String[]{root.getLocalName()})));
                }
            }

            // A type already on the stack is being expanded higher up the tree; a comment replaces
            // its content to end the recursion.
            if (typeName != null && processedTypes.contains(typeName)) {
                if (options.isShowComments()) {
                    root.addChild(factory.createOMComment(null, ModuleWS.resources.get("autogen.ws.nx.WSDLSchemaUtils.str.21",
                            new Object[]{root.getLocalName(), typeName})));
                }
                return;
            }

            try {
                // The name is pushed even when null, as for inline types, so the pop in finally
                // always matches this push.
                processedTypes.push(typeName);//prevent stack overflow

                // Encoded messages state each named type in xsi:type unless the element already
                // has one, so a derived type written first is kept when its base type is then
                // processed on the same element.
                if (typeName != null && encoded) {
                    if (null == root.getAttribute(new QName(SchemaSymbols.URI_XSI, "type"))) {
                        root.addAttribute("type", formatQName(root, typeName), xsiNS);
                    }
                }

                // With full off, no content is generated and each typed element is marked xsi:nil
                // instead.
                if (options.isFull()) {

                    if (schemaType instanceof XmlSchemaSimpleType) {
                        XmlSchemaSimpleType simpleSchemaType = (XmlSchemaSimpleType) schemaType;

                        // A fixed or default value from the declaration is used verbatim;
                        // otherwise sample text is generated from the simple type, with the
                        // element's local name as the sample's name.
                        if (!StrUtil.isEmpty(sampleData)) {
                            root.setText(sampleData);
                        } else {
                            root.setText(createSampleDataFor(factory, root, simpleSchemaType, schemaResults, root.getLocalName(), options));
                        }
                    } else if (schemaType instanceof XmlSchemaComplexType) {
                        XmlSchemaComplexType complexSchemaType = (XmlSchemaComplexType) schemaType;

                        createSampleDataFor(factory, schemaResults, root, processedElements, processedTypes, complexSchemaType, encoded, sampleData, options);
                    }
                } else {
                    setNil(root, factory);
                }
            } finally {
                processedTypes.pop();
            }
        } else {
            if (typeName != null) {
                logWarnOrThrow("didn't find schema type for " + typeName);
            } else {
                log.debug("SCHEMA: buildSampleContentForSchemaType called with null typeName and schema type for " + root);
            }
        }
    }

    /**
     * Create a giant set of options, for a given complexSchemaType set thru the sample message
     *
     * @param factory
     * @param schemaResults     list of schemas to look thru
     * @param root              the node we are currently dealing with
     * @param processedElements keep track of elements we have already done
     * @param processedTypes    processed types thus far
     * @param complexSchemaType the complex schema type to expand
     * @param options
     */
    private static void createSampleDataFor(OMFactory factory, List<XmlSchema> schemaResults, OMElement root, Stack<XmlSchemaElement> processedElements, Stack<QName> processedTypes, XmlSchemaComplexType complexSchemaType, boolean encoded, String sampleData, BuildSampleOptions options) {
        // The base type is resolved up front with the complex type's own namespace; only the
        // complexContent extension branch uses it.
        QName baseSchemaTypeName = complexSchemaType.getBaseSchemaTypeName();
        String sourceNS = getSourceNS(complexSchemaType);
        XmlSchemaType baseSchemaType = findSchemaType(schemaResults, baseSchemaTypeName, sourceNS);

        // An abstract type is still expanded; a comment is added inside the element.
        boolean anAbstract = complexSchemaType.isAbstract();
        if (anAbstract) {
            if (options.isShowComments()) {
                root.addChild(factory.createOMComment(null,
                        ModuleWS.resources.get("autogen.ws.nx.WSDLSchemaUtils.str.22",
                                new String[]{complexSchemaType.getQName().getLocalPart()})));
            }
        }

        // process content model
        XmlSchemaContentModel model = complexSchemaType.getContentModel();
        // A particle declared directly on the type is built and the content model is not read;
        // only without one is the simple or complex content model used.
        XmlSchemaParticle particle = complexSchemaType.getParticle();

        if (particle != null) {
            if (complexSchemaType.isMixed()) {
                // Mixed content gets sample text around the child elements: with patterns on it is
                // {{=[:mixed:A*(5-15)]}}, otherwise the options' literal string, which is ? by
                // default.
                root.addChild(factory.createOMText(root,
                        buildPattern("mixed", "A*(5-15)", options.isUsePattern(), options.getLiteralString())));
            }
            buildSampleForParticle(factory, schemaResults, root, processedElements, processedTypes, particle, sourceNS, encoded, sampleData, options);
            if (complexSchemaType.isMixed()) {
                root.addChild(factory.createOMText(root,
                        buildPattern("mixed", "A*(5-15)", options.isUsePattern(), options.getLiteralString())));
            }
        } else if (model != null) {
            if (complexSchemaType.isMixed()) {
                root.addChild(factory.createOMText(root,
                        buildPattern("mixed", "A*(5-15)", options.isUsePattern(), options.getLiteralString())));
            }
            if (model instanceof XmlSchemaSimpleContent) {
                XmlSchemaSimpleContent content = (XmlSchemaSimpleContent) model;
                XmlSchemaContent schemaContent = content.getContent();
                // Simple content extension writes its attributes, then the text of the base type
                // into the same element; a restriction writes only the base type's text.
                if (schemaContent instanceof XmlSchemaSimpleContentExtension) {
                    XmlSchemaSimpleContentExtension extension = (XmlSchemaSimpleContentExtension) schemaContent;
                    XmlSchemaObjectCollection attributes = extension.getAttributes();
                    buildSampleForAttributes(factory, schemaResults, root, attributes, complexSchemaType, encoded, options);
                    buildSampleContentForSchemaType(factory, schemaResults, root, processedElements, processedTypes,
                            extension.getBaseTypeName(), null, encoded, options);
                } else if (schemaContent instanceof XmlSchemaSimpleContentRestriction) {
                    XmlSchemaSimpleContentRestriction restriction = (XmlSchemaSimpleContentRestriction) schemaContent;
                    buildSampleContentForSchemaType(factory, schemaResults, root, processedElements, processedTypes,
                            restriction.getBaseTypeName(), null, encoded, options);
                } else {
                    log.debug("SCHEMA: unexpected content type in simpleContent " + schemaContent);
                }
            } else if (model instanceof XmlSchemaComplexContent) {
                XmlSchemaComplexContent content = (XmlSchemaComplexContent) model;
                XmlSchemaContent schemaContent = content.getContent();

                // Complex content extension writes the extension's attributes, then everything the
                // base type defines, then the extension's own particle, so inherited children come
                // before added ones.
                if (schemaContent instanceof XmlSchemaComplexContentExtension) {
                    XmlSchemaComplexContentExtension extension = (XmlSchemaComplexContentExtension) schemaContent;
                    XmlSchemaObjectCollection attributes = extension.getAttributes();
                    buildSampleForAttributes(factory, schemaResults, root, attributes, complexSchemaType, encoded, options);

                    // The base type resolved earlier is passed in so it is not looked up again by
                    // name.
                    buildSampleContentForSchemaType(factory, schemaResults, root, processedElements, processedTypes,
                            extension.getBaseTypeName(), null, baseSchemaType, encoded, options);

                    if (complexSchemaType.isMixed()) {
                        root.addChild(factory.createOMText(root,
                                buildPattern("mixed", "A*(5-15)", options.isUsePattern(), options.getLiteralString())));
                    }
                    buildSampleForParticle(factory, schemaResults, root, processedElements, processedTypes, extension.getParticle(), sourceNS, encoded, sampleData, options);
                    if (complexSchemaType.isMixed()) {
                        root.addChild(factory.createOMText(root,
                                buildPattern("mixed", "A*(5-15)", options.isUsePattern(), options.getLiteralString())));
                    }
                } else if (schemaContent instanceof XmlSchemaComplexContentRestriction) {
                    // A restriction restates the allowed content in its own particle, so only that
                    // particle is built and the base type's content is not expanded.
                    XmlSchemaComplexContentRestriction restriction = (XmlSchemaComplexContentRestriction) schemaContent;
                    if (complexSchemaType.isMixed()) {
                        root.addChild(factory.createOMText(root,
                                buildPattern("mixed", "A*(5-15)", options.isUsePattern(), options.getLiteralString())));
                    }
                    buildSampleForParticle(factory, schemaResults, root, processedElements, processedTypes, restriction.getParticle(), sourceNS, encoded, sampleData, options);
                    if (complexSchemaType.isMixed()) {
                        root.addChild(factory.createOMText(root,
                                buildPattern("mixed", "A*(5-15)", options.isUsePattern(), options.getLiteralString())));
                    }
                } else {
                    log.debug("SCHEMA: unexpected content type in complexContent " + schemaContent);
                }
            }
            if (complexSchemaType.isMixed()) {
                root.addChild(factory.createOMText(root,
                        buildPattern("mixed", "A*(5-15)", options.isUsePattern(), options.getLiteralString())));
            }
        }

        // do attributes
        XmlSchemaObjectCollection attributes = complexSchemaType.getAttributes();
        // Attributes declared directly on the type come last; setting an existing attribute only
        // changes its value, so repeats do not create duplicates.
        buildSampleForAttributes(factory, schemaResults, root, attributes, complexSchemaType, encoded, options);
        // An anyAttribute wildcard adds no attribute, only a comment before the element.
        if (complexSchemaType.getAnyAttribute() != null) {
            if (options.isShowComments()) {
                root.insertSiblingBefore(
                   factory.createOMComment(null, ModuleWS.resources.get("autogen.ws.nx.WSDLSchemaUtils.str.25",
                           new String[]{root.getLocalName()})));
            }
        }
    }

    // Anonymous types have no name, so null is returned and later lookups skip their
    // source-namespace step.
    private static String getSourceNS(XmlSchemaType complexType) {
        if (complexType.getQName() == null) {
            return null;
        }
        return complexType.getQName().getNamespaceURI();
    }

    /**
     * Fancier version
     *
     * @param factory
     * @param schemaResults the list of all known schames
     * @param root          the root node
     * @param attributes    the list of attributes for this schema element
     * @param schemaType    the schema type we got this attribute from
     * @param encoded       is this an encoded sucker?
     * @param options
     */
    private static void buildSampleForAttributes(OMFactory factory, List<XmlSchema> schemaResults, OMElement root,
                                                 XmlSchemaObjectCollection attributes, XmlSchemaType schemaType, boolean encoded, BuildSampleOptions options) {
        // Handles plain attributes, inline attribute groups and references to named groups,
        // recursing into each group's attributes; other items are only logged.
        for (int i = 0; i < attributes.getCount(); i++) {
            XmlSchemaObject item = attributes.getItem(i);

            if (item instanceof XmlSchemaAttribute) {
                XmlSchemaAttribute attribute = (XmlSchemaAttribute) item;

                buildSampleAttribute(factory, schemaResults, attribute, root, schemaType, encoded, options);
            } else if (item instanceof XmlSchemaAttributeGroup) {
                XmlSchemaAttributeGroup group = (XmlSchemaAttributeGroup) item;

                log.debug("SCHEMA: found attribute group " + group);

                XmlSchemaObjectCollection attributesFromGroup = group.getAttributes();
                buildSampleForAttributes(factory, schemaResults, root, attributesFromGroup, schemaType, encoded, options);
            } else if (item instanceof XmlSchemaAttributeGroupRef) {
                XmlSchemaAttributeGroupRef groupRef = (XmlSchemaAttributeGroupRef) item;

                QName qName = groupRef.getRefName();
                log.debug("SCHEMA: found attribute group ref + " + qName);

                // Group references are resolved across all schemas, first match in list order; a
                // reference naming no known group is reported.
                XmlSchemaAttributeGroup group = findAttributeGroup(schemaResults, qName);
                if (group != null) {
                    log.debug("SCHEMA: found attribute group " + group);
                    XmlSchemaObjectCollection attributesFromGroup = group.getAttributes();
                    buildSampleForAttributes(factory, schemaResults, root, attributesFromGroup, schemaType, encoded, options);
                } else {
                    logWarnOrThrow("SCHEMA: unable to look up attributeGroup for " + qName);
                }
            } else {
                log.debug("SCHEMA: ATTRIBUTE unknown type " + item);
            }
        }
    }

    // Writes one attribute on node, or nothing when encoded rules or a failed lookup say so.
    private static void buildSampleAttribute(OMFactory factory, List<XmlSchema> schemaComplexes, XmlSchemaAttribute attribute, OMElement node, XmlSchemaType schemaType, boolean encoded, BuildSampleOptions options) {
        // The owning type's namespace is used to resolve an attribute type given by an unqualified
        // name.
        String sourceNS = getSourceNS(schemaType);

        XmlSchemaAttribute baseAttribute = attribute;
        if (attribute == null) {
            logWarnOrThrow("SCHEMA: unable to build sample for null (base) attribute ");
            return;
        }

        // A ref is replaced by the global attribute it names; the original stays as baseAttribute
        // because use, default and fixed are read from the referencing declaration.
        attribute = resolveAttribute(schemaComplexes, attribute);
        if (attribute == null) {
            logWarnOrThrow("SCHEMA: unable to build sample for null attribute ");
            return;
        }

        //fixme handle form and namespace level tags for this
        OMNamespace ns = findDeclaredNamespace(node, attribute.getQName().getNamespaceURI());
        // A prefix already declared for the attribute namespace on this element or an ancestor is
        // reused; otherwise a new namespace is made with the declared prefix, or a generated one
        // such as ns3 when the prefix is empty.
        if (ns == null) {
            String prefix = attribute.getQName().getPrefix();
            if (prefix.equals("")) {
                prefix = buildUniquePrefix(attribute.getQName().getNamespaceURI());
            }

            ns = factory.createOMNamespace(attribute.getQName().getNamespaceURI(), prefix);
        }

        //special processing for encoded styles - href, id, offset when soap encoding namespace
        if (encoded) {
            // In encoded messages, attributes named href or id in any namespace, and offset in an
            // encoding namespace, are left out.
            if (attribute.getName().equals("href") ||
                    attribute.getName().equals("id") ||
                    (attribute.getName().equals("offset") &&
                            (HTTP_SCHEMAS_XMLSOAP_ORG_SOAP_ENCODING.equals(attribute.getQName().getNamespaceURI()) ||
                                    HTTP_WWW_W3_ORG_2003_05_SOAP_ENVELOPE.equals(attribute.getQName().getNamespaceURI())))) {
                return;
            } else if (SOAP11_ENC_ARRAY.equals(attribute.getQName()) || SOAP12_ENC_ARRAY.equals(attribute.getQName())) {
                Attr[] unhandled = attribute.getUnhandledAttributes();
                if (unhandled != null) {
                    for (Attr attr : unhandled) {
                        // The extra attribute is matched by the WSDL namespace and local name
                        // arrayType; the first match ends the method, whether or not it had a
                        // value.
                        if (HTTP_SCHEMAS_XMLSOAP_ORG_WSDL.equals(attr.getNamespaceURI()) && "arrayType".equals(attr.getLocalName())) {
                            String sampleValue = attr.getValue();
                            if (sampleValue != null) {
                                OMAttribute omAttribute = node.getAttribute(new QName(ns == null ? null : ns.getNamespaceURI(), attribute.getName()));
                                if (omAttribute != null) {
                                    omAttribute.setAttributeValue(sampleValue);
                                } else {
                                    node.addAttribute(attribute.getName(), sampleValue, ns);
                                }
                            } else {
                                logWarnOrThrow("SCHEMA: arraryType attribute value was null for " + attr);
                            }
                            return;
                        }
                    }
                }

                // not handled so skip
                return;
            } // otherwise process as normal
        }

        // required or optional option
        XmlSchemaUse use = baseAttribute.getUse();
        // Optional attributes, with no use or a use other than required, get a comment recorded on
        // the element.
        if (use == null || !"required".equals(use.getValue())) {
            // add this as a comment
            if (options.isShowComments()) {
                OMComment comment = factory.createOMComment(null,
                        ModuleWS.resources.get("autogen.ws.nx.WSDLSchemaUtils.str.26", new String[]{attribute.getName()}));
                // The comment goes before any existing first child so it leads the element's
                // content; an empty element receives it as its only child.
                if (node.getFirstOMChild() != null) {
                    node.getFirstOMChild().insertSiblingBefore(comment);
                } else {
                    node.addChild(comment);
                }
            }
        }

        // Fixed and default values are read from the referencing declaration, not from a
        // referenced global attribute.
        String defaultValue = baseAttribute.getDefaultValue();
        String fixedValue = baseAttribute.getFixedValue();

        QName simpleTypeName = attribute.getSchemaTypeName();
        XmlSchemaSimpleType simpleType = attribute.getSchemaType();

        // adjust simple type if we don't have one
        if (simpleType == null && attribute.getSchemaTypeName() != null) {
            // Without an inline simple type the named type is looked up; a complex or missing type
            // is reported, and createSampleDataFor then returns placeholder text from the
            // resources.
            XmlSchemaType attributeType = findSchemaType(schemaComplexes, attribute.getSchemaTypeName(), sourceNS);
            if (attributeType instanceof XmlSchemaSimpleType) {
                simpleType = (XmlSchemaSimpleType) attributeType;
            } else {
                logWarnOrThrow("SCHEMA: Found a non-simple type for attribute value " + attributeType + " for type " + attribute.getSchemaTypeName() + " with sourceNS of " + sourceNS);
            }
        }

        // Precedence is fixed value, then default value, then generated text.
        String sampleValue = fixedValue != null ? fixedValue :
                defaultValue != null ? defaultValue :
                        createSampleDataFor(factory, node, simpleTypeName, simpleType, schemaComplexes, attribute.getName(),
                                attribute.getQName().getNamespaceURI(), options);

        // Unqualified attributes carry no namespace.
        XmlSchemaForm form = attribute.getForm();
        if ("unqualified".equals(form.getValue())) {
            ns = null;
        }

        // An attribute already present, for example one written for a base type, gets its value
        // replaced instead of a second copy.
        OMAttribute omAttribute = node.getAttribute(new QName(ns == null ? null : ns.getNamespaceURI(), attribute.getName()));
        if (omAttribute != null) {
            omAttribute.setAttributeValue(sampleValue);
        } else {
            try {
                node.addAttribute(attribute.getName(), sampleValue, ns);
            } catch (StackOverflowError e) {
                // A stack overflow while adding is logged with the value and namespace, then
                // rethrown wrapped in a RuntimeException.
                log.error("Unable to add attribute " + attribute.getName() + " with sample " + sampleValue + " and namespace " + ns.getPrefix() + " " + ns.getNamespaceURI(), e);
                throw new RuntimeException(e);
            }
        }
    }

    // Well-known namespaces keep their usual prefixes; any other URI gets the next counter value,
    // so one URI requested twice gets two prefixes, ns2 then ns3 for example. Callers that want
    // reuse search the declared namespaces first.
    private static String buildUniquePrefix(String namespaceURI) {
        if ("http://www.w3.org/XML/1998/namespace".equals(namespaceURI)) {
            return "xml";
        } else if ("http://www.w3.org/2000/xmlns/".equals(namespaceURI)) {
            return "xmlns";
        } else if (SchemaSymbols.URI_XSI.equals(namespaceURI)) {
            return "xsi";
        } else if (SchemaSymbols.URI_SCHEMAFORSCHEMA.equals(namespaceURI)) {
            return "xs";
        } else {
            return "ns" + getNexNSIndex() + "";
        }
    }

    // A missing referenced attribute is reported and null returned, which buildSampleAttribute
    // treats as nothing to write.
    private static XmlSchemaAttribute resolveAttribute(List<XmlSchema> schemaResults, XmlSchemaAttribute attribute) {
        if (attribute == null) {
            return null;
        }

        QName refQName = attribute.getRefName();
        if (refQName != null) {
            attribute = findAttribute(schemaResults, refQName);
            if (attribute == null) {
                logWarnOrThrow("SCHEMA: unable to load attribute ref for " + refQName);
            }
        }

        return attribute;
    }

    // Only a pure ref, a ref name with no name of its own, is resolved, using the caller's source
    // namespace for an unqualified ref; a named declaration is returned unchanged, and a failed
    // lookup gives null.
    private static XmlSchemaElement resolveElement(List<XmlSchema> schemaResults, XmlSchemaElement schemaElement, String sourceNS) {
        if (schemaElement == null) {
            return null;
        }

        QName refQName = schemaElement.getRefName();
        if (refQName != null && schemaElement.getQName() == null) {
            String _sourceNS =
                    (schemaElement.getQName() != null && !StrUtil.isEmpty(schemaElement.getQName().getNamespaceURI())) ?
                            schemaElement.getQName().getNamespaceURI() : sourceNS;
            schemaElement = findSchemaElement(schemaResults, refQName, _sourceNS);

            if (schemaElement == null) {
                logWarnOrThrow("SCHEMA: unable to load schemaElement ref for " + refQName);
            }
        }

        return schemaElement;
    }

    // Writes a type name as prefix:local for xsi:type. Example: type {urn:shop}Item with no prefix
    // for urn:shop in scope gets a new prefix such as ns4, declared on the envelope, giving
    // ns4:Item; a prefix already in scope is reused.
    private static String formatQName(OMElement root, QName typeName) {
        String prefix = findNamespacePrefix(root, typeName.getNamespaceURI());
        log.debug("SCHEMA: found prefix of '" + prefix + "' for namespace " + typeName);

        if (prefix == null || prefix.length() == 0) {
            prefix = buildUniquePrefix(typeName.getNamespaceURI());

            SOAPEnvelope envelope = getEnvelope(root);
            if (envelope != null) {
                envelope.declareNamespace(typeName.getNamespaceURI(), prefix);
            }
        }

        String name = prefix + ":" + typeName.getLocalPart();

        return name;
    }


    private static String findNamespacePrefix(OMElement root, String namespaceURI) {
        OMNamespace ns = findDeclaredNamespace(root, namespaceURI);
        if (ns != null) {
            return ns.getPrefix();
        }
        return null;
    }

    // Declarations with an empty prefix are skipped, since a default namespace cannot qualify an
    // attribute or a prefix:local value. The search climbs parent elements and stops at a document
    // or a detached node.
    private static OMNamespace findDeclaredNamespace(OMElement root, String namespaceURI) {
        if (namespaceURI != null && root != null) {
            Iterator<?> iterator = root.getAllDeclaredNamespaces();
            while (iterator.hasNext()) {
                OMNamespace ns = (OMNamespace) iterator.next();
                if (namespaceURI.equals(ns.getNamespaceURI()) && !StrUtil.isEmpty(ns.getPrefix())) {
                    return ns;
                }
            }
            // search up the chain if I can
            OMContainer omContainer = root.getParent();
            if (omContainer instanceof OMElement) {
                OMElement parent = (OMElement) omContainer;
                return findDeclaredNamespace(parent, namespaceURI);
            } else if (omContainer instanceof OMDocument) {
                // top of the tree
            }
        }
        return null;
    }

    private static void buildSampleForParticle(OMFactory factory, List<XmlSchema> schemaResults, OMElement root,
                                               Stack<XmlSchemaElement> processedElements, Stack<QName> processedTypes,
                                               XmlSchemaParticle particle, String sourceNS, boolean encoded, String sampleData, BuildSampleOptions options) {
        // The particle supplies its own occurrence limits.
        buildSampleForParticle(factory, schemaResults, root, processedElements, processedTypes, particle, particle,
                sourceNS, encoded, sampleData, options);
    }

    // baseParticle supplies minOccurs and maxOccurs; for an expanded group reference it is the
    // reference, whose limits apply to the group's content.
    private static void buildSampleForParticle(OMFactory factory, List<XmlSchema> schemaResults, OMElement root,
                                               Stack<XmlSchemaElement> processedElements, Stack<QName> processedTypes,
                                               XmlSchemaParticle particle, XmlSchemaParticle baseParticle, String sourceNS,
                                               boolean encoded, String sampleData,
                                               BuildSampleOptions options) {
        if (particle == null) {
            return;
        }

        long minOccurs = baseParticle.getMinOccurs();
        long maxOccurs = baseParticle.getMaxOccurs();

        // The comment goes before root, the element holding the particle, by the same cases as the
        // element comments. Example: a sequence with minOccurs 0 and maxOccurs 1 gives str.34;
        // maxOccurs unbounded with minOccurs 1 gives str.29.
        if (options.isShowComments()) {
            if (maxOccurs != 1 && minOccurs == 1) {
                if (maxOccurs < Long.MAX_VALUE) {
                    root.insertSiblingBefore(factory.createOMComment(null,
                    ModuleWS.resources.get("autogen.ws.nx.WSDLSchemaUtils.str.28", new Object[]{root.getLocalName(), maxOccurs})));
                } else {
                    root.insertSiblingBefore(factory.createOMComment(null,
                                    ModuleWS.resources.get("autogen.ws.nx.WSDLSchemaUtils.str.29", new String[]{root.getLocalName()})));
                }
            } else if (maxOccurs != 1 && minOccurs == 0) {
                if (maxOccurs < Long.MAX_VALUE) {
                    root.insertSiblingBefore(factory.createOMComment(null,
                    ModuleWS.resources.get("autogen.ws.nx.WSDLSchemaUtils.str.30", new Object[]{root.getLocalName(), maxOccurs})));
                } else {
                    root.insertSiblingBefore(factory.createOMComment(null,
                                    ModuleWS.resources.get("autogen.ws.nx.WSDLSchemaUtils.str.31", new String[]{root.getLocalName()})));
                }
            } else if (maxOccurs != 1) {
                if (maxOccurs < Long.MAX_VALUE) {
                    root.insertSiblingBefore(factory.createOMComment(null,
                    ModuleWS.resources.get("autogen.ws.nx.WSDLSchemaUtils.str.32",
                            new Object[]{root.getLocalName(), minOccurs, maxOccurs})));
                } else {
                    root.insertSiblingBefore(factory.createOMComment(null,
                    ModuleWS.resources.get("autogen.ws.nx.WSDLSchemaUtils.str.33", new Object[]{root.getLocalName(), minOccurs})));
                }
            } else {
                if (minOccurs == 0) {
                    root.insertSiblingBefore(factory.createOMComment(null,
                            ModuleWS.resources.get("autogen.ws.nx.WSDLSchemaUtils.str.34", new String[]{root.getLocalName()})));
                }
            }
        }

        // A wildcard produces only a comment; no sample element is invented for it.
        if (particle instanceof XmlSchemaAny) {
            if (options.isShowComments()) {
                root.addChild(factory.createOMComment(null,
                        ModuleWS.resources.get("autogen.ws.nx.WSDLSchemaUtils.str.35", new String[]{root.getLocalName()})));
            }
        } else if (particle instanceof XmlSchemaElement) {
            XmlSchemaElement element = (XmlSchemaElement) particle;
            buildSampleForSchemaElement(factory, schemaResults, root, processedElements, processedTypes, element, sourceNS, encoded, options);
        } else if (particle instanceof XmlSchemaGroupRef) {
            // A group reference whose group is already attached is expanded directly; otherwise
            // the named group is looked up across all schemas. Either way no sample text is passed
            // on.
            XmlSchemaGroupRef groupRef = (XmlSchemaGroupRef) particle;
            XmlSchemaGroupBase base = groupRef.getParticle();

            if (base != null) {
                buildSampleForParticle(factory, schemaResults, root, processedElements, processedTypes, base,
                        groupRef, sourceNS, encoded, null, options);
            } else {
                XmlSchemaGroup ref = findGroup(schemaResults, groupRef.getRefName());
                if (ref != null) {
                    buildSampleForParticle(factory, schemaResults, root, processedElements, processedTypes, ref.getParticle(),
                            groupRef, sourceNS, encoded, null, options);
                } else {
                    logWarnOrThrow("SCHEMA: unable to find schema group for ref " + groupRef.getRefName());
                }
            }
        } else {
            XmlSchemaObjectCollection items = null;

            if (particle instanceof XmlSchemaAll) {
                XmlSchemaAll all = (XmlSchemaAll) particle;
                items = all.getItems();
            } else if (particle instanceof XmlSchemaSequence) {
                XmlSchemaSequence sequence = (XmlSchemaSequence) particle;
                items = sequence.getItems();
            } else if (particle instanceof XmlSchemaChoice) {
                // With buildAllChoices every alternative is built; otherwise only the first,
                // wrapped in a one-item collection. Both ways a comment gives the count and the
                // alternatives, joined by the str.38 separator. Example: a choice of a, b, c with
                // default options builds only a.
                XmlSchemaChoice choice = (XmlSchemaChoice) particle;

                // generate all choices or only the first one - add a comment
                if (options.isBuildAllChoices()) {
                    items = choice.getItems();

                    StringBuilder comment = new StringBuilder(ModuleWS.resources.get("autogen.ws.nx.WSDLSchemaUtils.str.36", new String[0])).append(items.getCount())
                        .append(ModuleWS.resources.get("autogen.ws.nx.WSDLSchemaUtils.str.37", new String[0]));
                    for (Iterator<?> iterator = items.getIterator(); iterator.hasNext();) {
                        XmlSchemaObject obj = (XmlSchemaObject) iterator.next();
                        if (obj instanceof XmlSchemaElement) {
                            XmlSchemaElement element = (XmlSchemaElement) obj;
                            comment.append(element.getName());
                        } else if (obj instanceof XmlSchemaType) {
                            XmlSchemaType type = (XmlSchemaType) obj;
                            comment.append(type.getName());
                        }
                        if (iterator.hasNext()) {
                          comment.append(ModuleWS.resources.get("autogen.ws.nx.WSDLSchemaUtils.str.38", new String[0]));
                        }
                    }
                    if (options.isShowComments()) {
                        root.addChild(factory.createOMComment(null, comment.toString()));
                    }
                } else {
                    XmlSchemaObjectCollection choiceItems = choice.getItems();
                    if (choiceItems.getCount() > 0) {
                        items = new XmlSchemaObjectCollection();
                        items.add(choiceItems.getItem(0));
                        StringBuilder comment = new StringBuilder(ModuleWS.resources.get("autogen.ws.nx.WSDLSchemaUtils.str.39", new String[0]))
                                .append(choiceItems.getCount())
                                .append(ModuleWS.resources.get("autogen.ws.nx.WSDLSchemaUtils.str.40", new String[0]));
                        for (Iterator<?> iterator = choiceItems.getIterator(); iterator.hasNext();) {
                            XmlSchemaObject obj = (XmlSchemaObject) iterator.next();
                            if (obj instanceof XmlSchemaElement) {
                                XmlSchemaElement element = (XmlSchemaElement) obj;
                                comment.append(element.getName());
                            } else if (obj instanceof XmlSchemaType) {
                                XmlSchemaType type = (XmlSchemaType) obj;
                                comment.append(type.getName());
                            }
                            if (iterator.hasNext()) {
                                comment.append(ModuleWS.resources.get("autogen.ws.nx.WSDLSchemaUtils.str.38", new String[0]));
                            }
                        }
                        if (options.isShowComments()) {
                            root.addChild(factory.createOMComment(null, comment.toString()));
                        }
                    } else {
                        // An empty choice builds nothing and is reported.
                        logWarnOrThrow("SCHEMA: choice element did not have any choices " + particle);
                    }
                }
            }

            // Items are built in declaration order: elements through buildSampleForSchemaElement,
            // named or inline types through buildSampleContentForSchemaType, nested groups by
            // recursion without sample text.
            if (items != null) {
                for (Iterator<?> iterator = items.getIterator(); iterator.hasNext();) {
                    XmlSchemaObject obj = (XmlSchemaObject) iterator.next();
                    if (obj instanceof XmlSchemaElement) {
                        XmlSchemaElement element = (XmlSchemaElement) obj;
                        buildSampleForSchemaElement(factory, schemaResults, root, processedElements, processedTypes, element, sourceNS, encoded, options);
                    } else if (obj instanceof XmlSchemaType) {
                        XmlSchemaType type = (XmlSchemaType) obj;
                        buildSampleContentForSchemaType(factory, schemaResults, root, processedElements, processedTypes, type.getQName(), null, type, encoded, options);
                    } else if (obj instanceof XmlSchemaParticle) {
                        XmlSchemaParticle type = (XmlSchemaParticle) obj;
                        buildSampleForParticle(factory, schemaResults, root, processedElements, processedTypes, type, sourceNS, encoded, null, options);
                    } else {
                        log.debug("SCHEMA: sequence contains " + obj + " that was not processed");
                    }
                }
            }
        }
    }

    // Name-or-type entry with no inherited facets.
    private static String createSampleDataFor(OMFactory factory, OMElement root, QName schemaTypeName, XmlSchemaSimpleType schemaSimpleType, List<XmlSchema> schemaResults, String name, String sourceNS, BuildSampleOptions options) {
        return createSampleDataFor(factory, root, schemaTypeName, schemaSimpleType, null, schemaResults, name, sourceNS, options);
    }

    // An inline simple type is used first; otherwise the name is resolved. A complex type, or
    // neither type nor name, gives placeholder text from the resources after the problem is
    // reported.
    private static String createSampleDataFor(OMFactory factory, OMElement root, QName schemaTypeName, XmlSchemaSimpleType schemaSimpleType, XmlSchemaObjectCollection baseTypeFacets, List<XmlSchema> schemaResults, String name, String sourceNS, BuildSampleOptions options) {
        if (schemaSimpleType != null) {
            return createSampleDataFor(factory, root, schemaSimpleType, baseTypeFacets, schemaResults, name, options);
        } else if (schemaTypeName != null) {
            XmlSchemaType schemaType = findSchemaType(schemaResults, schemaTypeName, sourceNS);

            if (schemaType instanceof XmlSchemaSimpleType) {
                XmlSchemaSimpleType schemaSimpleType1 = (XmlSchemaSimpleType) schemaType;
                return createSampleDataFor(factory, root, schemaSimpleType1, baseTypeFacets, schemaResults, name, options);
            } else if (schemaType instanceof XmlSchemaComplexType) {
                XmlSchemaComplexType schemaComplexType = (XmlSchemaComplexType) schemaType;
                logErrorOrThrow("SCHEMA: found complex type when trying to create data for simple type " + schemaComplexType);
                return ModuleWS.resources.get("autogen.ws.nx.WSDLSchemaUtils.str.41", new String[0]);
            }
        }
        logWarnOrThrow("SCHEMA: type and type name were null when trying to create sample data");
        return ModuleWS.resources.get("autogen.ws.nx.WSDLSchemaUtils.str.42", new String[0]);
    }


    // Starts the derivation walk for a simple type with no inherited facets.
    private static String createSampleDataFor(OMFactory factory, OMElement root, XmlSchemaSimpleType type,
                                              List<XmlSchema> schemaResults, String name,
                                              BuildSampleOptions options) {

        return createSampleDataFor(factory, root, type, null, schemaResults, name, options);
    }

    // Follows the restriction chain upward, gathering facets, until a built-in XSD type is
    // reached, whose generator applies them. Lists repeat one item value, unions use their first
    // resolvable member, and anything unresolved falls back to generation for the type itself.
    private static String createSampleDataFor(OMFactory factory, OMElement root, XmlSchemaSimpleType type,
                                              XmlSchemaObjectCollection baseTypeFacets, List<XmlSchema> schemaResults,
                                              String name, BuildSampleOptions options) {
        // A null type yields placeholder text from the resources after a warning.
        if (type == null) {
            logWarnOrThrow("SCHEMA: type was null");
            return ModuleWS.resources.get("autogen.ws.nx.WSDLSchemaUtils.str.42", new String[0]);
        }

        // A built-in XSD type ends the walk with the facets gathered so far.
        if (isPrimitive(type)) {
            return createSamplePrimitiveDataFor(factory, root, type, baseTypeFacets, name, options);
        }

        XmlSchemaSimpleTypeContent schemaSimpleTypeContent = type.getContent();

        if (schemaSimpleTypeContent != null) {
            String sourceNS = getSourceNS(type);

            if (schemaSimpleTypeContent instanceof XmlSchemaSimpleTypeRestriction) {
                XmlSchemaSimpleTypeRestriction restriction = (XmlSchemaSimpleTypeRestriction) schemaSimpleTypeContent;

                // handle special types - xs:anySimpleType
                if (isSpecialType(restriction.getBaseType(), restriction.getBaseTypeName())) {
                    // A restriction of anySimpleType or anyType stops the walk and generates text
                    // for the restricted type with the facets gathered from more derived types;
                    // unless enumeration values were gathered, a user-defined name then ends in
                    // the default pattern after a warning.
                    return createSamplePrimitiveDataFor(factory, root, type, baseTypeFacets, name, options);
                }

                // see what we can process
                if (restriction.getBaseType() != null) {
                    // The facets gathered so far are merged with this restriction's, which count
                    // as the base side; combineFacets decides which survive.
                    log.debug("SCHEMA: recursing restriction for " + type.getQName() + " with restriction type of " + restriction.getBaseTypeName());
                    return createSampleDataFor(factory, root, restriction.getBaseType(), combineFacets(baseTypeFacets, restriction.getFacets()), schemaResults, name, options);
                } else if (restriction.getBaseTypeName() != null) {
                    // A base given only by name is resolved with the type's own namespace; a
                    // non-simple result falls through to generation for this type.
                    XmlSchemaType restrictionType = findSchemaType(schemaResults, restriction.getBaseTypeName(), sourceNS);
                    if (restrictionType instanceof XmlSchemaSimpleType) {
                        XmlSchemaSimpleType restrictionSimpleType = (XmlSchemaSimpleType) restrictionType;
                        return createSampleDataFor(factory, root, restrictionSimpleType, combineFacets(baseTypeFacets, restriction.getFacets()), schemaResults, name, options);
                    } else {
                        log.debug("SCHEMA: falling thru because we didn't find a simpletype for the restriction " + restrictionType);
                    }
                } else {
                    // we seem to have fallen thru
                    log.debug("SCHEMA: falling thru to primative types for " + type.getQName() + " with restriction type of " + restriction.getBaseTypeName());
                }
            } else {
                if (schemaSimpleTypeContent instanceof XmlSchemaSimpleTypeList) {
                    XmlSchemaSimpleTypeList list = (XmlSchemaSimpleTypeList) schemaSimpleTypeContent;
                    // A list value is one generated item repeated three times with spaces; a list
                    // of xs:int with patterns off gives 1 1 1.
                    String sampleDataFor = createSampleDataFor(factory, root, list.getItemTypeName(), list.getItemType(), schemaResults, name, sourceNS, options);
                    return sampleDataFor + " " + sampleDataFor + " " + sampleDataFor;
                } else if (schemaSimpleTypeContent instanceof XmlSchemaSimpleTypeUnion) {
                    XmlSchemaSimpleTypeUnion union = (XmlSchemaSimpleTypeUnion) schemaSimpleTypeContent;

                    // check for member type source
                    QName[] typesQNames = union.getMemberTypesQNames();
                    // Member types named in memberTypes are tried in order; the first that
                    // resolves to a simple type supplies the value, and a name matching a global
                    // element instead returns placeholder text.
                    if (typesQNames != null) {
                        for (QName typesQName : typesQNames) {
                            XmlSchemaType unionSchemaType = findSchemaType(schemaResults, typesQName, sourceNS);
                            if (unionSchemaType != null) {
                                if (unionSchemaType instanceof XmlSchemaSimpleType) {
                                    XmlSchemaSimpleType simpleType = (XmlSchemaSimpleType) unionSchemaType;
                                    return createSampleDataFor(factory, root, simpleType, schemaResults, name, options);
                                } else if (unionSchemaType instanceof XmlSchemaComplexType) {
                                    XmlSchemaComplexType xmlSchemaComplexType = (XmlSchemaComplexType) unionSchemaType;

                                    logErrorOrThrow("SCHEMA: found complex base type when trying to create data for simple union type " + xmlSchemaComplexType);
                                    return ModuleWS.resources.get("autogen.ws.nx.WSDLSchemaUtils.str.43", new String[0]);
                                }
                            }
                            // This check runs even after a type was found for the name but was
                            // neither simple nor complex.
                            XmlSchemaElement unitonSchemaElement = findSchemaElement(schemaResults, typesQName, sourceNS);
                            if (unitonSchemaElement != null) {
                                return ModuleWS.resources.get("autogen.ws.nx.WSDLSchemaUtils.str.44", new String[0]);
                            }
                        }

                        if (typesQNames.length > 0) {
                            log.debug("SCHEMA: fell thru union member types for " + union.getMemberTypesSource());
                        }
                    }

                    // check for base types
                    XmlSchemaObjectCollection baseTypes = union.getBaseTypes();
                    // Inline member types are tried next; the first simple one is used, a complex
                    // one gives placeholder text.
                    for (Iterator<XmlSchemaType> iterator = baseTypes.getIterator(); iterator.hasNext();) {
                        XmlSchemaType baseType = iterator.next();
                        if (baseType instanceof XmlSchemaSimpleType) {
                            XmlSchemaSimpleType simpleBaseType = (XmlSchemaSimpleType) baseType;
                            return createSampleDataFor(factory, root, simpleBaseType, schemaResults, name, options);
                        } else if (baseType instanceof XmlSchemaComplexType) {

                            XmlSchemaComplexType complexBaseType = (XmlSchemaComplexType) baseType;
                            logErrorOrThrow("SCHEMA: found complex base type when trying to create data for simple base type " + complexBaseType);
                            return ModuleWS.resources.get("autogen.ws.nx.WSDLSchemaUtils.str.45", new String[0]);
                        }
                    }

                } else {
                    log.debug("SCHEMA: didn't find sub-type for " + schemaSimpleTypeContent);
                }
            }
        }
        // Anything unresolved goes to the primitive generator, which decides by the type's own
        // name and the facets gathered.
        return createSamplePrimitiveDataFor(factory, root, type, baseTypeFacets, name, options);
    }

    /**
     * Combine these two sets of facets giving preference to the fixed base values
     *
     * @param subFacets  the sub-facets
     * @param baseFacets the base facets
     * @return the combined facets, a new object when both sets have entries
     */
    private static XmlSchemaObjectCollection combineFacets(XmlSchemaObjectCollection subFacets, XmlSchemaObjectCollection baseFacets) {
        // When one side is empty the other is returned as the same object, so callers must not
        // modify the result. With entries on both sides all sub-facets are kept and a base facet
        // is added only when fixed. Example: sub maxLength 10 with non-fixed base maxLength 20
        // gives only 10; a fixed base 20 gives only 20.
        if (subFacets == null || subFacets.getCount() == 0) {
            return baseFacets;
        }

        if (baseFacets == null || baseFacets.getCount() == 0) {
            return subFacets;
        }

        XmlSchemaObjectCollection facets = new XmlSchemaObjectCollection();

        for (Iterator<XmlSchemaObject> iterator = subFacets.getIterator(); iterator.hasNext();) {
            facets.add(iterator.next());
        }
        for (Iterator<XmlSchemaObject> iterator = baseFacets.getIterator(); iterator.hasNext();) {
            XmlSchemaObject facet = iterator.next();

            if (facet instanceof XmlSchemaFacet) {
                XmlSchemaFacet schemaFacet = (XmlSchemaFacet) facet;

                // a fixed base facet replaces the facets of the same kind
                if (schemaFacet.isFixed()) {
                    // Removing through the iterator drops every earlier facet of the fixed facet's
                    // exact class before the fixed one is appended.
                    for (Iterator<XmlSchemaObject> newIterator = facets.getIterator(); newIterator.hasNext();) {
                        XmlSchemaFacet newFacet = (XmlSchemaFacet) newIterator.next();
                        if (newFacet.getClass().equals(schemaFacet.getClass())) {
                            newIterator.remove();
                        }
                    }

                    facets.add(facet);
                }
                if (schemaFacet instanceof XmlSchemaEnumerationFacet) {
                    // check base enums vs sub enums
                }
            }
        }
        return facets;
    }

    // True for the XSD anySimpleType and anyType names, taking the name from the base type object
    // when the name itself is missing.
    private static boolean isSpecialType(XmlSchemaSimpleType baseType, QName baseTypeName) {
        if (baseTypeName == null && baseType != null) {
            baseTypeName = baseType.getQName();
        }

        if (baseTypeName == null) {
            return false;
        } else if (HTTP_WWW_W3_ORG_2001_XMLSCHEMA.equals(baseTypeName.getNamespaceURI())) {
            // fixme add "anyAtomicType" but need to wrap it with {{=[pattern]}} to indicate it is, in fact, a tag
            if ("anySimpleType".equals(baseTypeName.getLocalPart())) {
                return true;
            } else if (ANY_TYPE1.equals(baseTypeName.getLocalPart())) {
                return true;
            }

        }

        return false;
    }

    /**
     * Compute sample data for primitives
     *
     * @param factory
     * @param root
     * @param type
     * @param baseTypeFacets the facets for the type
     * @param name           the name of the primitive we are processing
     * @param options
     * @return sample text
     */
    @NonNls
    private static String createSamplePrimitiveDataFor(OMFactory factory, OMElement root, XmlSchemaSimpleType type,
                                                       XmlSchemaObjectCollection baseTypeFacets,
                                                       String name,
                                                       BuildSampleOptions options) {
        // Defaults give an alphanumeric pattern of 5 to 15 characters. Facets adjust it:
        // enumeration values are collected, length sets both bounds, minLength and maxLength one
        // each, and a pattern facet replaces the character class. Later facets of one kind
        // overwrite earlier ones.
        List<String> enumeartedValues = null;
        String restrictionPattern = "[A-Za-z0-9]";// per string data type
        int restrictionMinLength = 5;
        int restrictionMaxLength = 15;

        if (baseTypeFacets != null) {
            for (Iterator<XmlSchemaObject> iterator = baseTypeFacets.getIterator(); iterator.hasNext();) {
                XmlSchemaObject xmlSchemaObject = iterator.next();

                if (xmlSchemaObject instanceof XmlSchemaFacet) {
                    XmlSchemaFacet facet = (XmlSchemaFacet) xmlSchemaObject;

                    // Each string enumeration value is kept in declaration order; a non-string
                    // value is reported and skipped.
                    if (facet instanceof XmlSchemaEnumerationFacet) {
                        if (enumeartedValues == null) {
                            enumeartedValues = new ArrayList<>();
                        }
                        XmlSchemaEnumerationFacet theFacet = (XmlSchemaEnumerationFacet) facet;
                        Object objValue = theFacet.getValue();
                        if (objValue instanceof String) {
                            String value = (String) objValue;
                            enumeartedValues.add(value);
                        } else {
                            logWarnOrThrow("Found a non-string as the value of a facet " + objValue);
                        }
                    } else if (facet instanceof XmlSchemaFractionDigitsFacet) {
                        XmlSchemaFractionDigitsFacet theFacet = (XmlSchemaFractionDigitsFacet) facet;
                        Object objValue = theFacet.getValue();
                        if (objValue instanceof String) {
                            String s = (String) objValue;
                        } else {
                            logWarnOrThrow("Found a non-string as the value of a facet " + objValue);
                        }
                    } else if (facet instanceof XmlSchemaLengthFacet) {
                        // A length facet fixes both bounds, so length 8 yields {8,8}; a value that
                        // is not an integer makes Integer.parseInt throw NumberFormatException.
                        XmlSchemaLengthFacet theFacet = (XmlSchemaLengthFacet) facet;
                        Object objValue = theFacet.getValue();
                        if (objValue instanceof String) {
                            String value = (String) objValue;
                            restrictionMinLength = Integer.parseInt(value);
                            restrictionMaxLength = Integer.parseInt(value);
                        } else {
                            logWarnOrThrow("Found a non-string as the value of a facet " + objValue);
                        }
                    } else if (facet instanceof XmlSchemaMaxExclusiveFacet) {
                        XmlSchemaMaxExclusiveFacet theFacet = (XmlSchemaMaxExclusiveFacet) facet;
                        Object objValue = theFacet.getValue();
                        if (objValue instanceof String) {
                            String s = (String) objValue;
                        } else {
                            logWarnOrThrow("Found a non-string as the value of a facet " + objValue);
                        }
                    } else if (facet instanceof XmlSchemaMaxInclusiveFacet) {
                        XmlSchemaMaxInclusiveFacet theFacet = (XmlSchemaMaxInclusiveFacet) facet;
                        Object objValue = theFacet.getValue();
                        if (objValue instanceof String) {
                            String s = (String) objValue;
                        } else {
                            logWarnOrThrow("Found a non-string as the value of a facet " + objValue);
                        }
                    } else if (facet instanceof XmlSchemaMaxLengthFacet) {
                        // maxLength changes only the upper bound; with the default lower bound,
                        // maxLength 8 yields {5,8}.
                        XmlSchemaMaxLengthFacet theFacet = (XmlSchemaMaxLengthFacet) facet;
                        Object objValue = theFacet.getValue();
                        if (objValue instanceof String) {
                            String value = (String) objValue;
                            restrictionMaxLength = Integer.parseInt(value);
                        } else {
                            logWarnOrThrow("Found a non-string as the value of a facet " + objValue);
                        }
                    } else if (facet instanceof XmlSchemaMinExclusiveFacet) {
                        XmlSchemaMinExclusiveFacet theFacet = (XmlSchemaMinExclusiveFacet) facet;
                        Object objValue = theFacet.getValue();
                        if (objValue instanceof String) {
                            String s = (String) objValue;
                        } else {
                            logWarnOrThrow("Found a non-string as the value of a facet " + objValue);
                        }
                    } else if (facet instanceof XmlSchemaMinInclusiveFacet) {
                        XmlSchemaMinInclusiveFacet theFacet = (XmlSchemaMinInclusiveFacet) facet;
                        Object objValue = theFacet.getValue();
                        if (objValue instanceof String) {
                            String s = (String) objValue;
                        } else {
                            logWarnOrThrow("Found a non-string as the value of a facet " + objValue);
                        }
                    } else if (facet instanceof XmlSchemaMinLengthFacet) {
                        // minLength changes only the lower bound; minLength 2 yields {2,15} with
                        // the default upper bound.
                        XmlSchemaMinLengthFacet theFacet = (XmlSchemaMinLengthFacet) facet;
                        Object objValue = theFacet.getValue();
                        if (objValue instanceof String) {
                            String value = (String) objValue;
                            restrictionMinLength = Integer.parseInt(value);
                        } else {
                            logWarnOrThrow("Found a non-string as the value of a facet " + objValue);
                        }
                    } else if (facet instanceof XmlSchemaNumericFacet) {
                        XmlSchemaNumericFacet theFacet = (XmlSchemaNumericFacet) facet;
                        Object objValue = theFacet.getValue();
                        if (objValue instanceof String) {
                            String s = (String) objValue;
                        } else {
                            logWarnOrThrow("Found a non-string as the value of a facet " + objValue);
                        }
                    } else if (facet instanceof XmlSchemaPatternFacet) {
                        // A pattern facet replaces the default character class as a whole.
                        XmlSchemaPatternFacet theFacet = (XmlSchemaPatternFacet) facet;
                        Object objValue = theFacet.getValue();
                        if (objValue instanceof String) {
                            String value = (String) objValue;
                            restrictionPattern = value;
                        } else {
                            logWarnOrThrow("Found a non-string as the value of a facet " + objValue);
                        }
                    } else if (facet instanceof XmlSchemaTotalDigitsFacet) {
                        XmlSchemaTotalDigitsFacet theFacet = (XmlSchemaTotalDigitsFacet) facet;
                        Object objValue = theFacet.getValue();
                        if (objValue instanceof String) {
                            String s = (String) objValue;
                        } else {
                            logWarnOrThrow("Found a non-string as the value of a facet " + objValue);
                        }
                    } else if (facet instanceof XmlSchemaWhiteSpaceFacet) {
                        XmlSchemaWhiteSpaceFacet theFacet = (XmlSchemaWhiteSpaceFacet) facet;
                        Object objValue = theFacet.getValue();
                        if (objValue instanceof String) {
                            String s = (String) objValue;
                        } else {
                            logWarnOrThrow("Found a non-string as the value of a facet " + objValue);
                        }
                    }
                } else {
                    // Anything in the collection that is not a facet is reported and otherwise
                    // ignored.
                    logWarnOrThrow("Found a non-Facet in a list of facets " + xmlSchemaObject);
                }
            }
        }

        // change the restriction pattern - support only * and + for now
        if (restrictionPattern.indexOf("{") == -1) {
            // Patterns without a brace get a length quantifier, after a trailing * or + is
            // dropped. Example: [A-Z]+ with maxLength 8 becomes [A-Z]{5,8}. A pattern already
            // containing a brace is kept and the length facets then have no effect.
            if (restrictionPattern.endsWith("*") || restrictionPattern.endsWith("+")) {
                restrictionPattern = restrictionPattern.substring(0, restrictionPattern.length() - 1);
            }
            restrictionPattern = restrictionPattern + "{" + restrictionMinLength + "," + restrictionMaxLength + "}";
        }

        // Java escaping doubles each backslash and escapes quotes, because the pattern is embedded
        // in a quoted string of the generated script; \d{3} becomes \\d{3}.
        restrictionPattern = StringEscapeUtils.escapeJava(restrictionPattern);

        // Enumerations win over the type: the values are listed in a comment before the element
        // and one of them is returned.
        if (enumeartedValues != null && enumeartedValues.size() > 0) {
            StringBuilder sb = new StringBuilder(name).append(" supports enumerated values: ");
            for (int i = 0; i < enumeartedValues.size(); i++) {
                sb.append(enumeartedValues.get(i));
                if (i + 1 < enumeartedValues.size()) {
                    sb.append(", ");
                }
            }
            // The list comment follows showComments; the value is returned either way.
            if (options.isShowComments()) {
                root.insertSiblingBefore(factory.createOMComment(null, sb.toString()));
            }
            return getRandom(enumeartedValues, options);
        }

        // Chooses by local name only. Each case returns a {{=[:name:pattern]}} expression when
        // patterns are on, or a fixed literal that fits the type when they are off.
        if (type.getQName() != null) {
            String localPart = type.getQName().getLocalPart();

            // String-like types use the facet-derived pattern through the script generator, or the
            // options' literal string.
            if ("string".equals(localPart)) {
                return buildScriptPattern(restrictionPattern, options.isUsePattern(), options.getLiteralString());
            } else if ("boolean".equals(localPart)) {
                // Booleans sample as 1 in literal form.
                return buildPattern(name, "[1,0]", options.isUsePattern(), "1");
            } else if ("decimal".equals(localPart)) {
                // Decimal-style numbers share one digit pattern and the literal 1.0.
                return buildPattern(name, "D*(1-3)\\.D*(1-2)", options.isUsePattern(), "1.0");     // digits follow
            } else if ("precisionDecimal".equals(localPart)) {
                return buildPattern(name, "D*(1-3)\\.D*(1-2)", options.isUsePattern(), "1.0");     // digits follow
            } else if ("float".equals(localPart)) {
                return buildPattern(name, "D*(1-3)\\.D*(1-2)", options.isUsePattern(), "1.0");   // digits follow
            } else if ("double".equals(localPart)) {
                return buildPattern(name, "D*(1-3)\\.D*(1-2)", options.isUsePattern(), "1.0");     // digits follow
            } else if ("duration".equals(localPart)) {
                return buildPattern(name, "\\P\\TD\\S", options.isUsePattern(), "PT1S");     // period p T digists S-seconds 's'
            } else if ("dateTime".equals(localPart)) {
                // Date and time types use fixed values from 1 January 2000 at midnight; the
                // pattern form escapes colons with backslashes, the literal form does not.
                return buildPattern(name, "2000-01-01T00\\:00\\:00", options.isUsePattern(),
                        "2000-01-01T00:00:00");// date T  time
            } else if ("time".equals(localPart)) {
                return buildPattern(name, "00\\:00\\:00", options.isUsePattern(),
                        "00:00:00");
            } else if ("date".equals(localPart)) {
                return buildPattern(name, "2000-01-01", options.isUsePattern(),
                        "2000-01-01");
            } else if ("gYearMonth".equals(localPart)) {
                return buildPattern(name, "2000-01", options.isUsePattern(),
                        "2000-01");
            } else if ("gYear".equals(localPart)) {
                return buildPattern(name, "2000", options.isUsePattern(),
                        "2000");
            } else if ("gMonthDay".equals(localPart)) {
                return buildPattern(name, "01-01", options.isUsePattern(),
                        "01-01");
            } else if ("gDay".equals(localPart)) {
                return buildPattern(name, "01", options.isUsePattern(),
                        "01");
            } else if ("gMonth".equals(localPart)) {
                return buildPattern(name, "01", options.isUsePattern(),
                        "01");
            } else if ("hexBinary".equals(localPart)) {
                // Binary types return fixed sample encodings; for hexBinary the pattern and
                // literal are identical.
                return buildPattern(name, "627269616e207761732068657265", options.isUsePattern(), "627269616e207761732068657265"); // hex values
            } else if ("base64Binary".equals(localPart)) {
                return buildPattern(name, "YnJpYW4gd2FzIG\\h\\lcmU=", options.isUsePattern(), "YnJpYW4gd2FzIGhlcmU="); // base64 values
            } else if ("anyURI".equals(localPart)) {
                return buildPattern(name, "urn\\:sample\\.example", options.isUsePattern(),
                        "urn:sample.example"
                );
            } else if ("QName".equals(localPart)) {
                return buildPattern(name, "ll\\:lll", options.isUsePattern(),
                        "ns:abc");
            } else if ("NOTATION".equals(localPart)) {  // fixme doesn't need prefix, just that unique name, example.
                return buildPattern(name, "ll\\:lll", options.isUsePattern(),
                        "ns:abc");
            } else if ("normalizedString".equals(localPart)) {
                // fall thru to generic pattern
                return buildScriptPattern(restrictionPattern, options.isUsePattern(), options.getLiteralString());
            } else if ("token".equals(localPart)) {
                // fall thru to generic pattern
                return buildScriptPattern(restrictionPattern, options.isUsePattern(), options.getLiteralString());
            } else if ("language".equals(localPart)) {
                // Language samples as en-US in both forms.
                return buildPattern(name, "en-US", options.isUsePattern(),
                        "en-US");
            } else if ("NMTOKEN".equals(localPart)) {     //spec does not check chars in string
                // NMTOKEN, Name, NCName, ID, IDREF and ENTITY reuse the facet-derived string
                // pattern, so length and pattern facets on them apply.
                return buildScriptPattern(restrictionPattern, options.isUsePattern(), options.getLiteralString());
            } else if ("Name".equals(localPart)) {   // spec does not check chars in string
                return buildScriptPattern(restrictionPattern, options.isUsePattern(), options.getLiteralString());
            } else if ("NCName".equals(localPart)) {   // spec does not check chars in string
                return buildScriptPattern(restrictionPattern, options.isUsePattern(), options.getLiteralString());
            } else if ("ID".equals(localPart)) {   // spec does not check chars in string
                return buildScriptPattern(restrictionPattern, options.isUsePattern(), options.getLiteralString());
            } else if ("IDREF".equals(localPart)) {   // spec does not check chars in string
                return buildScriptPattern(restrictionPattern, options.isUsePattern(), options.getLiteralString());
            } else if ("ENTITY".equals(localPart)) {   // spec does not check chars in string
                return buildScriptPattern(restrictionPattern, options.isUsePattern(), options.getLiteralString());
            } else if ("integer".equals(localPart)) {   // digits
                // Integer types return 1, except nonPositiveInteger gives 0 and negativeInteger
                // -1, so each sample keeps to its type's sign.
                return buildPattern(name, "1", options.isUsePattern(), "1");
            } else if ("nonPositiveInteger".equals(localPart)) {   // digits
                return buildPattern(name, "0", options.isUsePattern(), "0");
            } else if ("negativeInteger".equals(localPart)) {   // digits
                return buildPattern(name, "-1", options.isUsePattern(), "-1");
            } else if ("long".equals(localPart)) {     // digits
                return buildPattern(name, "1", options.isUsePattern(), "1");
            } else if ("int".equals(localPart)) {      // digits
                return buildPattern(name, "1", options.isUsePattern(), "1");
            } else if ("short".equals(localPart)) {
                return buildPattern(name, "1", options.isUsePattern(), "1");
            } else if ("byte".equals(localPart)) {
                return buildPattern(name, "1", options.isUsePattern(), "1");
            } else if ("nonNegativeInteger".equals(localPart)) {
                return buildPattern(name, "1", options.isUsePattern(), "1");
            } else if ("unsignedLong".equals(localPart)) {
                return buildPattern(name, "1", options.isUsePattern(), "1");
            } else if ("unsignedInt".equals(localPart)) {
                return buildPattern(name, "1", options.isUsePattern(), "1");
            } else if ("unsignedShort".equals(localPart)) {
                return buildPattern(name, "1", options.isUsePattern(), "1");
            } else if ("unsignedByte".equals(localPart)) {
                return buildPattern(name, "1", options.isUsePattern(), "1");
            } else if ("positiveInteger".equals(localPart)) {
                return buildPattern(name, "1", options.isUsePattern(), "1");
            } else if ("yearMonthDuration".equals(localPart)) {  // P digit Y digit M
                // Duration subtypes use fixed one-unit literals.
                return buildPattern(name, "\\P1Y1M", options.isUsePattern(), "P1Y1M");
            } else if ("dayTimeDuration".equals(localPart)) {    // P digit D
                return buildPattern(name, "\\P1D", options.isUsePattern(), "P1D");
            } else if ("dateTimeStamp".equals(localPart)) {      // date T time tz
                // dateTimeStamp adds the Z time zone that distinguishes it from dateTime.
                return buildPattern(name, "2000-01-01T00\\:00\\:00Z", options.isUsePattern(),
                        "2000-01-01T00:00:00Z"
                );
            } else if ("NMTOKENS".equals(localPart)) {
                // List-like built-ins give three space-separated tokens; with patterns off the
                // literal string is repeated three times.
                return buildPattern(name, "A*(5-15) A*(5-15) A*(5-15)", options.isUsePattern(),
                        options.getLiteralString() + " " + options.getLiteralString() + " " + options.getLiteralString());
            } else if ("IDREFS".equals(localPart)) {
                return buildPattern(name, "A*(5-15) A*(5-15) A*(5-15)", options.isUsePattern(),
                        options.getLiteralString() + " " + options.getLiteralString() + " " + options.getLiteralString());
            } else if ("ENTITIES".equals(localPart)) {
                return buildPattern(name, "A*(5-15) A*(5-15) A*(5-15)", options.isUsePattern(),
                        options.getLiteralString() + " " + options.getLiteralString() + " " + options.getLiteralString());
            } else if ("anySimpleType".equals(localPart)) {
                return buildScriptPattern(restrictionPattern, options.isUsePattern(), options.getLiteralString());
            } else if ("anySimpleType".equals(localPart)) {
                // fall thru to generic pattern
                return buildScriptPattern(restrictionPattern, options.isUsePattern(), options.getLiteralString());
            } else if (ANY_TYPE1.equals(localPart)) {
                // anyType gives empty text.
                return "";
            } else {
                // An unknown name, or a type with no name, is reported and then falls through to
                // the generic script pattern below.
                logWarnOrThrow("SCHEMA: fell all the way thru for type " + type);
            }
        } else {
            logWarnOrThrow("SCHEMA: no qname for type " + type + " maybe annonymous");
        }

        // by default use a scripted pattern to escape characters
        return buildScriptPattern(restrictionPattern, options.isUsePattern(), options.getLiteralString());
    }

    // Example: name qty and pattern 1 give {{=[:qty:1]}}; with usePattern false the literal is
    // returned unchanged.
    private static String buildPattern(String name, String pattern, boolean usePattern, String literal) {
        if (!usePattern) {
            return literal;
        }

        StringBuilder b = new StringBuilder("{{=[:").append(name).append(":").append(pattern).append("]}}");
        return b.toString();
    }

    // Wraps the already escaped regular expression in a beanshell script expression that produces
    // a matching string; with usePattern false the literal is returned. Example: [A-Za-z0-9]{5,15}
    // ends up as the script call's single quoted argument.
    private static String buildScriptPattern(String pattern, boolean usePattern, String literal) {
        if (!usePattern) {
            return literal;
        }

        StringBuilder b = new StringBuilder("{{=%beanshell% com.ca.sv.devtest.util.GenerateString.forRegex(\"").
                append(pattern).
                append("\");}}");

        return b.toString();
    }

    // Callers pass a non-empty list. With random enums on each value is equally likely; otherwise
    // the first declared value is returned every time.
    private static String getRandom(List<String> enumeartedValues, BuildSampleOptions options) {
        if (options.isUseRandomEnum()) {
            return enumeartedValues.get(generator.nextInt(enumeartedValues.size()));
        } else {
            return enumeartedValues.get(0);
        }
    }

    /**
     * Looks up the element: (1) by source ns when the name has no namespace, (2) by the name itself
     *
     * @param schemaResults
     * @param elementName
     * @param sourceNS
     * @return the element found, may be null
     */
    static XmlSchemaElement findSchemaElement(List<XmlSchema> schemaResults, QName elementName, String sourceNS) {
        // For a name without namespace and a known source namespace, schemas whose logical target
        // namespace equals it are searched first, under that namespace. Then every schema is
        // searched for the name as given; the first hit in list order wins, so standard schemas,
        // placed first, win over WSDL schemas declaring the same name.
        if (StrUtil.isEmpty(elementName.getNamespaceURI()) && sourceNS != null) {
            for (XmlSchema schema : schemaResults) {
                // look for the source namespace, should use full namespace within schema
                if (sourceNS.equals(getLocigcalNamespace(schema))) {
                    XmlSchemaElement element = schema.getElementByName(new QName(sourceNS, elementName.getLocalPart()));
                    if (element != null) {
                        return element;
                    }
                }
            }
        }

        for (XmlSchema schemaResult : schemaResults) {
            XmlSchemaElement element = schemaResult.getElementByName(elementName);
            if (element != null) {
                return element;
            }
        }
        return null;
    }

    // Reads the schema's private logicalTargetNamespace field by reflection; failures go through
    // logErrorOrThrow and an empty string is returned.
    private static String getLocigcalNamespace(XmlSchema schema) {
        try {
            Field field = schema.getClass().getDeclaredField("logicalTargetNamespace");
            field.setAccessible(true);
            return (String) field.get(schema);
        } catch (NoSuchFieldException e) {
            logErrorOrThrow("Unable to bypass logicalTargetNamespace field", e);
        } catch (IllegalAccessException e) {
            logErrorOrThrow("Unable to bypass logicalTargetNamespace field", e);
        }
        return "";
    }

    // The schema is matched by its source URI. Otherwise, each WSDL import location is resolved
    // against url and searched recursively. Each location is searched through its imports only
    // once, so an import cycle between WSDLs ends.
    private static XmlSchema findSchema(List<XmlSchema> schemaResults, String url, Map<String, Vector<Import>> imports) {
        return findSchema(schemaResults, url, imports, new HashSet<String>());
    }

    private static XmlSchema findSchema(List<XmlSchema> schemaResults, String url, Map<String, Vector<Import>> imports, Set<String> visited) {
        for (XmlSchema xmlSchema : schemaResults) {
            // A schema whose source URI equals the URL is returned at once.
            if (url.equals(xmlSchema.getSourceURI())) {
                return xmlSchema;
            }
        }

        if (!visited.add(url)) {
            return null;
        }

        // not a direct match search via imports
        for (Iterator<?> iterator = imports.values().iterator(); iterator.hasNext();) {
            List<Import> imports2 = (List<Import>) iterator.next();
            for (Import anImport : imports2) {
                String importURL = anImport.getLocationURI();
                // Relative import locations are resolved against the current URL; an empty URL
                // leaves the location to stand on its own, and a malformed one keeps the raw
                // location string for the next lookup.
                try {
                    // fixme what if this is not a file url??
                    URL parentURL = StrUtil.isEmpty(url) ? null : new URL(url);
                    URL newurl = new URL(parentURL, anImport.getLocationURI());
                    importURL = newurl.toString();
                } catch (MalformedURLException e) {
                    log.debug("Unable to process import url", e);
                }
                // The imported definition's own imports are searched depth first; the first schema
                // found ends the search.
                XmlSchema schema = findSchema(schemaResults, importURL, anImport.getDefinition().getImports(), visited);
                if (schema != null) {
                    return schema;
                }
            }
        }

        return null;
    }

    /**
     * Finds a schema by name
     *
     * @param schemaResults
     * @param typeName
     * @param sourceNS
     * @return the type
     */
    static XmlSchemaType findSchemaType(List<XmlSchema> schemaResults, QName typeName, String sourceNS) {
        // A null name gives null. Lookup order matches findSchemaElement: source-namespace schemas
        // first for an unqualified name, then every schema in list order.
        if (typeName == null) // fixme throw exception
        {
            return null;
        }

        if (StrUtil.isEmpty(typeName.getNamespaceURI()) && sourceNS != null) {
            for (XmlSchema schema : schemaResults) {
                // look for the source namespace, should use full namespace within schema
                if (sourceNS.equals(getLocigcalNamespace(schema))) {
                    XmlSchemaType type = schema.getTypeByName(new QName(sourceNS, typeName.getLocalPart()));
                    if (type != null) {
                        return type;
                    }
                }
            }
        }

        for (XmlSchema schemaResult : schemaResults) {
            XmlSchemaType type = schemaResult.getTypeByName(typeName);
            if (type != null) {
                return type;
            }
        }
        return null;
    }

    // The first schema in list order whose attribute-group table holds the name wins;
    // findAttribute and findGroup below use the same rule for attributes and model groups.
    private static XmlSchemaAttributeGroup findAttributeGroup(List<XmlSchema> schemaResults, QName qName) {
        for (XmlSchema schemaResult : schemaResults) {
            XmlSchemaObjectTable table = schemaResult.getAttributeGroups();
            if (table != null) {
                XmlSchemaObject item = table.getItem(qName);
                if (item != null && item instanceof XmlSchemaAttributeGroup) {
                    return (XmlSchemaAttributeGroup) item;
                }
            }
        }
        return null;
    }

    private static XmlSchemaAttribute findAttribute(List<XmlSchema> schemaResults, QName qName) {
        for (XmlSchema schemaResult : schemaResults) {
            XmlSchemaObjectTable table = schemaResult.getAttributes();
            if (table != null) {
                XmlSchemaObject item = table.getItem(qName);
                if (item != null && item instanceof XmlSchemaAttribute) {
                    return (XmlSchemaAttribute) item;
                }
            }
        }
        return null;
    }

    private static XmlSchemaGroup findGroup(List<XmlSchema> schemaResults, QName qName) {
        for (XmlSchema schemaResult : schemaResults) {
            XmlSchemaObjectTable table = schemaResult.getGroups();
            if (table != null) {
                XmlSchemaObject item = table.getItem(qName);
                if (item != null && item instanceof XmlSchemaGroup) {
                    return (XmlSchemaGroup) item;
                }
            }
        }
        return null;
    }


    /**
     * Create a standard set of schemas. This is actually stored as a single wsdl with the current set of known standard
     * schemas.
     *
     * @param testExec the testExec context
     * @return the list of standard schemas resources
     */
    public static synchronized List<XmlSchema> getStandardSchemas(TestExec testExec) {
        // Built once under the class lock: the bundled archive is copied to a temp file, read as a
        // WSDL and its schemas collected; the test context is bound to this thread for the
        // resolvers and put back afterwards.
        if (stdSchemas == null) {
            stdSchemas = new ArrayList<>();

            // save the old testexec to reset
            TestExec oldTestExec = WebServiceNode.getTestExecFromThread();
            // associate this test exec with this thread
            WebServiceNode.setupJustTestExec(testExec);
            try {
                File tempFile = getTempStdSchemaFile();
                // A missing archive resource returns null; processWsdlSchema then proceeds without
                // standard schemas.
                if (tempFile == null) {
                    return null;
                }

                WSUtilities.WSDLResults wsdlResults = WSUtilities.processExternalWSDL(tempFile.toURI().toURL().toExternalForm(), false);
                // Passing false keeps processWsdlSchema from asking for the standard schemas again
                // while this cache is still being filled.
                List<XmlSchema> xmlSchemaList = processWsdlSchema(testExec, wsdlResults, false);

                // Schemas without a source URI, and those whose URI ends with the wrapper WSDL's
                // resource path, are dropped; the rest are marked with the standard-schema meta
                // info and cached.
                for (XmlSchema xmlSchema:xmlSchemaList) {
                    // filter wsdl definitions

                    if (xmlSchema.getSourceURI() != null && !xmlSchema.getSourceURI().endsWith(COM_ITKO_LISA_RESOURCES_STD_SCHEMAS_WSDL)) {
                        xmlSchema.addMetaInfo(ITKO_STANDARD_SCHEMA_META_INFO_KEY, true);
                        stdSchemas.add(xmlSchema);
                    }
                }
            } catch (IOException e) {
                // Load failures are logged and leave what was collected so far, possibly nothing,
                // as the cached list.
                log.error("Unable to load standard schemas from local bundle", e);
            } catch (WSDLException e) {
                log.error("Unable to load standard schemas from local bundle", e);
            } finally {
                WebServiceNode.setupJustTestExec(oldTestExec);
            }

            // register xs:anySimpleType in the XML Schema schema
            for (XmlSchema schema : stdSchemas) {
                // The XML Schema schema gets an empty anySimpleType so findSchemaType can resolve
                // xs:anySimpleType; isPrimitive then sends it to the generic string pattern.
                if (HTTP_WWW_W3_ORG_2001_XMLSCHEMA_XSD.equals(schema.getSourceURI())) {
                    // fix not being able to find xs:anySimpleType
                    addSimpleType(schema, Constants.XSD_ANYSIMPLETYPE.getLocalPart());
                    break;
                }
            }
        }

        return stdSchemas;
    }

    /**
     * @return the URL for the temp file, all locations should use this instead of creating their own file to avoid
     *         redundant efforts
     * @throws IOException
     */
    public static String getTempStdSchemaFileURL() throws IOException {
        // null when the archive resource is missing; otherwise the file URL string of the shared
        // temp copy.
        File stdSchemaFile = getTempStdSchemaFile();
        if (stdSchemaFile == null) {
            return null;
        }

        return stdSchemaFile.toURI().toURL().toExternalForm();
    }

    // Created once per run by getTempStdSchemaFile and reused by both standard-schema entry
    // points.
    private static File stdSchemaTempFile;
    @NonNls
    private static final String COM_ITKO_LISA_RESOURCES_STD_SCHEMAS_WSDL = "/com/obvelor/lisa/resources/std_schemas.wsdl";

    // Resolved relative to the package of the ResourceLoader class.
    @NonNls
    private static final String STD_SCHEMAS_ZIP = "std_schemas.zip";

    // Copies the resource into memory, then writes it to a temp file the JVM deletes at exit.
    // Synchronized so concurrent first callers do not create two files.
    private static synchronized File getTempStdSchemaFile() throws IOException {
        if (stdSchemaTempFile == null) {
            URL resource = ResourceLoader.class.getResource(STD_SCHEMAS_ZIP);
            if (resource == null) {
                log.warn("Unable to locate std_scheamas.zip on resource path");
                return null;
            }
            InputStream inputStream = resource.openStream();

            BufferedInputStream in = new BufferedInputStream(inputStream);

            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(bout);
            int b;
            // Copied one byte at a time through buffered streams until read returns -1.
            while (-1 != (b = in.read())) {
                bufferedOutputStream.write(b);
            }
            in.close();
            bufferedOutputStream.close();

            stdSchemaTempFile = File.createTempFile("lisa_std_schemas_", ".zip");
            stdSchemaTempFile.deleteOnExit();

            // The temp file is written from the start, not appended to.
            FileOutputStream fileOutputStream = new FileOutputStream(stdSchemaTempFile, false);
            bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
            bufferedOutputStream.write(bout.toByteArray());
            bufferedOutputStream.close();
        }
        return stdSchemaTempFile;
    }

    /**
     * Create a list of schemas from the schema thing.
     *
     * @param schemaURL
     * @param entityResolver
     * @param honourAllSchemaLocations
     * @return the schemas read, empty if loading failed
     */
    public static List<XmlSchema> getSchemas(String schemaURL, final EntityResolver entityResolver, boolean honourAllSchemaLocations) {
        // Parses the schema at the URL with Xerces and reads it into a fresh XmlSchemaCollection,
        // returning every schema the collection then holds, including ones pulled in through
        // imports. I/O and parse errors are logged and give the list built so far, normally empty.
        List<XmlSchema> xmlSchemaList = new ArrayList<>();
        try {
            XmlSchemaCollection schemaCol = new XmlSchemaCollection();
            schemaCol.setBaseUri(schemaURL);
            schemaCol.setSchemaResolver(new URIResolver() {
                @Override
                public InputSource resolveEntity(String targetNamespace, String schemaLocation, String baseUri) {
                    try {
                        // The entity resolver receives baseUri in its public id position and
                        // schemaLocation as the system id; a failure is logged and null returned.
                        return entityResolver.resolveEntity(baseUri, schemaLocation);
                    } catch (SAXException e) {
                        log.debug("Unable to load URL for schemaLocation [" + schemaLocation + "] " +
                                "baseUri [" + baseUri + "] received ", e);
                    } catch (IOException e) {
                        log.debug("Unable to load URL for schemaLocation [" + schemaLocation + "] " +
                                "baseUri [" + baseUri + "] received ", e);
                    }
                    return null;
                }
            });

            DOMParser ps = new DOMParser();
            // The Xerces honour-all-schemaLocations feature is only switched on by this flag,
            // never explicitly off.
            if (honourAllSchemaLocations) {
                ps.setFeature("http://apache.org/xml/features/honour-all-schemaLocations", honourAllSchemaLocations);
            }

            ps.setEntityResolver(entityResolver);

            // The root document is also asked of the entity resolver first; only when it declines
            // is the URL streamed directly. The system id is set so relative references resolve
            // against schemaURL.
            InputSource source = entityResolver.resolveEntity(null, schemaURL);
            if (source == null) {
                InputStream inputStream1 = WSUtilities.streamURL(schemaURL);
                source = new InputSource(inputStream1);
            }
            source.setSystemId(schemaURL);
            ps.parse(source);

            // The parsed root element is read with schemaURL as its base URI.
            schemaCol.read(ps.getDocument().getDocumentElement(), schemaURL);
            XmlSchema[] schemas = schemaCol.getXmlSchemas();

            xmlSchemaList.addAll(Arrays.asList(schemas));
        } catch (IOException e) {
            log.error("unable to load standard schema file " + schemaURL, e);
        } catch (SAXException e) {
            log.error("unable to load standard schema file " + schemaURL, e);
        }
        return xmlSchemaList;
    }

    // Adds an empty, content-free simple type under the given name so lookups by that name
    // succeed.
    private static void addSimpleType(XmlSchema schema, String typeName) {
        XmlSchemaSimpleType type = new XmlSchemaSimpleType(schema);
        type.setName(typeName);
        schema.addType(type);
    }

    /**
     * Processes all referenced wsdls in this thing to organize
     *
     * @param testExec
     * @param results  contains the wsdl object
     * @return a list of schema definitions that are current processed from this wsdl and all wsdl the wsdl references
     */
    public static List<XmlSchema> processWsdlSchema(TestExec testExec, WSUtilities.WSDLResults results) {
        // we should always include the standard schemas
        return processWsdlSchema(testExec, results, true);
    }

    /**
     * Processes all referenced wsdls in this thing to organize
     *
     * @param testExec
     * @param results                contains the wsdl object
     * @param includeStandardSchemas true to include the standard schemas
     * @return a list of schema definitions that are current processed from this wsdl and all wsdl the wsdl references
     */
    public static List<XmlSchema> processWsdlSchema(TestExec testExec,
                                                    WSUtilities.WSDLResults results,
                                                    boolean includeStandardSchemas) {
        // save the old testexec to reset
        TestExec oldTestExec = WebServiceNode.getTestExecFromThread();
        // associate this test exec with this thread
        WebServiceNode.setupJustTestExec(testExec);
        // The test context is bound to this thread while schemas load and is restored in the
        // finally block, even when loading throws.
        try {
            List<XmlSchema> schemaResults = new ArrayList<>();
            // Standard schemas go first, so lookups that scan the list in order find them before
            // WSDL schemas.
            if (includeStandardSchemas) {
                List<XmlSchema> schemas = getStandardSchemas(testExec);
                if (schemas != null) {
                    schemaResults.addAll(schemas);
                }
            }

            // The schema-builder cache is initialised before any schema is read and cleared in the
            // finally block, so it spans exactly this call.
            SchemaBuilder.initCache();
            Definition def = results.getDefinition();

            // Starts the import walk at the locator's base URI with an empty set of visited URIs.
            processWsdlDefsForSchemas(schemaResults,
                    def,
                    results,
                    results.getLocator().getBaseURI(),
                    new HashSet<String>());

            return schemaResults;
        } finally {
            SchemaBuilder.clearCache();
            // put the old test exec back on the thread
            WebServiceNode.setupJustTestExec(oldTestExec);
        }
    }

    private static void processWsdlDefsForSchemas(List<XmlSchema> schemaResults,
                                                  Definition def, WSUtilities.WSDLResults results, String baseURI,
                                                  Set<String> wsdls) {
        // Each WSDL is processed once per base URI, which ends import cycles; imported definitions
        // are walked depth first using their own document base URI.
        if (wsdls.contains(baseURI)) {
            return;
        }
        wsdls.add(baseURI);
        Types types = def.getTypes();
        processTypes(schemaResults, types, def, results, baseURI);

        Map<String, List<Import>> imports = def.getImports();

        for (List<Import> aList : imports.values()) {
            for (Import anImport : aList) {
                Definition innerDef = anImport.getDefinition();

                processWsdlDefsForSchemas(schemaResults, innerDef, results, innerDef.getDocumentBaseURI(), wsdls);
            }
        }
    }

    // Each inline schema element under wsdl:types is read into XmlSchema objects and added to
    // schemaResults; other elements are logged and skipped.
    private static void processTypes(List<XmlSchema> schemaResults,
                                     Types types, Definition def,
                                     final WSUtilities.WSDLResults results, String url) {
        if (types != null) {
            List<?> extensibilityElements = types.getExtensibilityElements();

            if (extensibilityElements != null) {
                for (Object extensibilityElement : extensibilityElements) {
                    // fixme should process all schemas not just types
                    if (extensibilityElement instanceof Schema) {
                        Schema schema = (Schema) extensibilityElement;

                        Element schemaElement = schema.getElement();

                        // Ensure the schema element contains all namespace definitions.
                        Map<?, ?> namespace = def.getNamespaces();
                        // Namespace declarations of wsdl:definitions are copied onto the schema
                        // element where it lacks that prefix, so prefixed names such as tns:Order
                        // resolve when tns is declared only on the WSDL root. This changes the
                        // WSDL's DOM element in place.
                        for (Object o : namespace.entrySet()) {
                            Map.Entry entry = (Map.Entry) o;
                            String attribute = "xmlns:" + entry.getKey()
                                    + "";
                            if (StrUtil.isEmpty(schemaElement.getAttribute(attribute))) {
                                schemaElement.setAttribute(attribute, (String) entry.getValue());
                            }
                        }

                        // A fresh collection per schema element; with a locator, schema imports
                        // and includes resolve through it, and a location it cannot resolve is
                        // logged and passed on as null.
                        XmlSchemaCollection schemaCol = new XmlSchemaCollection();
                        schemaCol.setBaseUri(results.getWsdlURL());
                        if (results.getLocator() != null) {
                            schemaCol.setSchemaResolver(new URIResolver() {
                                @Override
                                public InputSource resolveEntity(String targetNamespace, String schemaLocation, String baseUri) {
                                    InputSource source = results.getLocator().getImportInputSource(baseUri, schemaLocation);
                                    if (source == null) {
                                        log.debug("Unable to resolve resource for targetNamespace= " + targetNamespace + " schemaLocation= " + schemaLocation + " baseUri= " + baseUri);
                                    }
                                    return source;
                                }
                            });

                            schemaCol.setEntityResolver(results.getLocator().createEntityResolver());
                        }

                        // url is the base URI of the WSDL being processed, so relative schema
                        // locations resolve from that document.
                        schemaCol.read(schemaElement, url);

                        XmlSchema[] xmlSchemas = schemaCol.getXmlSchemas();

                        // Only schemas with a source URI and not already in the list, by equals,
                        // are added.
                        for (XmlSchema xmlSchema : xmlSchemas) {
                            // filter wsdl definitions
                            if (xmlSchema.getSourceURI() != null && !schemaResults.contains(xmlSchema)) {
                                schemaResults.add(xmlSchema);
                            }
                        }
                    } else {
                        log.info("Unexpected extensibility element found while expecting Schema ("
                                + new QName("http://www.w3.org/2001/XMLSchema", "schema")
                                + ") but found " + extensibilityElement);
                    }
                }
            }
        }
    }

    /**
     * Return all of the flatten operation for this wsdl & any wsdl it may reference.
     *
     * @param def the wsdl to process.
     * @return the list of operations
     */
    public static List<BindingOperation> getAllOperations(Definition def) {
        // Builds a new binding operation for each port-type operation instead of reading the
        // WSDL's bindings, so results carry no SOAP extensibility elements and getStyle, getUse
        // and getSoapVersion give their defaults for them.
        return getAllOperations(def, new HashSet<String>());
    }

    private static List<BindingOperation> getAllOperations(Definition def, Set<String> imports) {
        List<BindingOperation> operations = new ArrayList<>();

        // A definition is visited once per document base URI, which stops import cycles.
        if (!imports.contains(def.getDocumentBaseURI())) {
            imports.add(def.getDocumentBaseURI());
            Map<QName, PortType> portTypeMap = def.getAllPortTypes();

            Collection<PortType> portTypes = portTypeMap.values();

            for (PortType portType : portTypes) {
                List<Operation> opList = portType.getOperations();
                for (Operation operation : opList) {
                    // The new operation gets only the name and the abstract operation.
                    BindingOperation tempBindingOperation = new BindingOperationImpl();
                    tempBindingOperation.setName(operation.getName());
                    tempBindingOperation.setOperation(operation);
                    operations.add(tempBindingOperation);
                }
            }

            Map<String, List<Import>> importMap = def.getImports();

            for (List<Import> importDefs : importMap.values()) {
                for (Import importDef : importDefs) {
                    Definition importedDef = importDef.getDefinition();

                    if (importedDef != null) {
                        List<BindingOperation> importedOperations = getAllOperations(importedDef, imports);
                        operations.addAll(importedOperations);
                    }
                }
            }
        }

        return operations;
    }

    /**
     * Return all of the services for this wsdl & any wsdl it may reference.
     *
     * @param def the wsdl to process.
     * @return the services by name
     */
    public static Map<QName, Service> getAllServices(Definition def) {
        // Services of imported WSDLs are merged in after the importer's, so a duplicate service
        // name keeps the imported entry.
        return getAllServices0(def, new HashSet<String>());
    }

    private static Map<QName, Service> getAllServices0(Definition def, Set<String> imports) {
        Map<QName, Service> services = new HashMap<>();

        if (!imports.contains(def.getDocumentBaseURI())) {
            imports.add(def.getDocumentBaseURI());
            services.putAll(def.getServices());

            Map<String, List<Import>> importMap = def.getImports();

            for (List<Import> importDefs : importMap.values()) {
                for (Import importDef : importDefs) {
                    Definition importedDef = importDef.getDefinition();

                    if (importedDef != null) {
                        Map<QName, Service> importedOperations = getAllServices0(importedDef, imports);
                        services.putAll(importedOperations);
                    }
                }
            }
        }

        return services;
    }

    /**
     * Options for supporting the {@link WSDLSchemaUtils#createSampleSoapMessage(WSUtilities.WSDLResults,java.util.List,boolean,javax.wsdl.BindingOperation,boolean,boolean,String,String,WSDLSchemaUtils.BuildSampleOptions) }
     */
    public static class BuildSampleOptions implements Cloneable {
        /**
         * Per-message caps; the counters below rise during a build and are reset at its start and
         * again before the header.
         */
        private long maxElements = 5000, maxTypes = 7500;
        private long numElements;
        private long numTypes;

        /**
         * When false, typed elements get xsi:nil instead of generated content.
         */
        private boolean full = true;

        /**
         * When true, values are pattern expressions; when false, fixed literals, with
         * literalString used for text.
         */
        private boolean usePattern = true;
        // the literal string used when patterns are turned off
        private String literalString = "?";
        // if buildPattern is turned off what date would you like to see
        private boolean useTodaysDate = false;
        private boolean buildAllChoices = false; // will we simply generate only the first choice or all choices
        private boolean showComments = true;  // true to include comments
        private boolean useRandomEnum = true; // true to use random enum, false to use the first one

        /**
         * Midnight on 1 January 2000 in the default time zone; Calendar months start at 0.
         */
        private static Date STATIC_DATE;

        static {
            Calendar calendar = Calendar.getInstance();
            calendar.set(2000, 0, 1, 0, 0, 0);
            STATIC_DATE = calendar.getTime();
        }

        /**
         * Captured when the options object is made; updateDate refreshes it.
         */
        private Date currentDate = new Date();

        public void updateDate() {
            currentDate = new Date();
        }

        /**
         * Shallow copy; the counters are primitives, so a clone counts on its own. If cloning
         * fails, fresh default options are returned.
         */
        @Override
        public Object clone() {
            Object o = null;
            try {
                o = super.clone();
            } catch (CloneNotSupportedException e) {
                o = new BuildSampleOptions();
                log.error("Unable to clone protypical BuildSampleOptions", e);
            }
            return o;
        }

        public long getNumElements() {
            return numElements;
        }

        /**
         * Increment the number of elements and return true if its above the maximum value.
         *
         * @return true if its above the max level, false if its not a problem
         */
        public boolean incrementNumElements() {
            // Pre-increment: with maxElements 2, the third call returns true.
            return ++numElements > maxElements;
        }

        public long getNumTypes() {
            return numTypes;
        }

        /**
         * Increment the number of types and return true if its above the maximum value.
         *
         * @return true if its above the max level, false if its not a problem
         */
        public boolean incrementNumTypes() {
            // Same pre-increment rule as elements, against maxTypes.
            return ++numTypes > maxTypes;
        }

        public void resetNums() {
            numElements = 0;
            numTypes = 0;
        }

        public long getMaxElements() {
            return maxElements;
        }

        public void setMaxElements(long maxElements) {
            this.maxElements = maxElements;
        }

        public long getMaxTypes() {
            return maxTypes;
        }

        public void setMaxTypes(long maxTypes) {
            this.maxTypes = maxTypes;
        }

        public boolean isUsePattern() {
            return usePattern;
        }

        public void setUsePattern(boolean usePattern) {
            this.usePattern = usePattern;
        }

        public String getLiteralString() {
            return literalString;
        }

        public void setLiteralString(String literalString) {
            this.literalString = literalString;
        }

        public boolean isUseTodaysDate() {
            return useTodaysDate;
        }

        public void setUseTodaysDate(boolean useTodaysDate) {
            this.useTodaysDate = useTodaysDate;
        }

        public boolean isBuildAllChoices() {
            return buildAllChoices;
        }

        public void setBuildAllChoices(boolean buildAllChoices) {
            this.buildAllChoices = buildAllChoices;
        }

        public boolean isFull() {
            return full;
        }

        public void setFull(boolean full) {
            this.full = full;
        }

        /**
         * The fixed 2000 date unless today's date is requested.
         */
        public Date getDate() {
            return isUseTodaysDate() ? currentDate : STATIC_DATE;
        }

        public boolean isShowComments() {
            return showComments;
        }

        public void setShowComments(boolean showComments) {
            this.showComments = showComments;
        }

        public boolean isUseRandomEnum() {
            return useRandomEnum;
        }

        public void setUseRandomEnum(boolean useRandomEnum) {
            this.useRandomEnum = useRandomEnum;
        }
    }

    // True only for built-in names in the XML Schema namespace; anonymous types and types from any
    // other namespace give false, so createSampleDataFor follows their derivation instead.
    @NonNls
    private static boolean isPrimitive(XmlSchemaSimpleType type) {
        if (type.getQName() != null) {
            String ns = type.getQName().getNamespaceURI();

            if (HTTP_WWW_W3_ORG_2001_XMLSCHEMA.equals(ns)) {
                String localPart = type.getQName().getLocalPart();
                if ("string".equals(localPart)) {
                    return true;
                } else if ("boolean".equals(localPart)) {
                    return true;
                } else if ("decimal".equals(localPart)) {
                    return true;     // digits follow
                } else if ("precisionDecimal".equals(localPart)) {
                    return true;     // digits follow
                } else if ("float".equals(localPart)) {
                    return true;   // digits follow
                } else if ("double".equals(localPart)) {
                    return true;     // digits follow
                } else if ("duration".equals(localPart)) {
                    return true;     // period p T digists S-seconds 's'
                } else if ("dateTime".equals(localPart)) {
                    return true;
                } else if ("time".equals(localPart)) {
                    return true;
                } else if ("date".equals(localPart)) {
                    return true;
                } else if ("gYearMonth".equals(localPart)) {
                    return true;
                } else if ("gYear".equals(localPart)) {
                    return true;
                } else if ("gMonthDay".equals(localPart)) {
                    return true;
                } else if ("gDay".equals(localPart)) {
                    return true;
                } else if ("gMonth".equals(localPart)) {
                    return true;
                } else if ("hexBinary".equals(localPart)) {
                    return true; // hex values
                } else if ("base64Binary".equals(localPart)) {
                    return true; // base64 values
                } else if ("anyURI".equals(localPart)) {
                    return true;
                } else if ("QName".equals(localPart)) {
                    return true;
                } else if ("NOTATION".equals(localPart)) {  // fixme doesn't need prefix, just that unique name, example.
                    return true;
                } else if ("normalizedString".equals(localPart)) {
                    // fall thru to generic pattern
                    return true;
                } else if ("token".equals(localPart)) {
                    // fall thru to generic pattern
                    return true;
                } else if ("language".equals(localPart)) {
                    return true;
                } else if ("NMTOKEN".equals(localPart)) {     //spec does not check chars in string
                    return true;
                } else if ("Name".equals(localPart)) {   // spec does not check chars in string
                    return true;
                } else if ("NCName".equals(localPart)) {   // spec does not check chars in string
                    return true;
                } else if ("ID".equals(localPart)) {   // spec does not check chars in string
                    return true;
                } else if ("IDREF".equals(localPart)) {   // spec does not check chars in string
                    return true;
                } else if ("ENTITY".equals(localPart)) {   // spec does not check chars in string
                    return true;
                } else if ("integer".equals(localPart)) {   // digits
                    return true;
                } else if ("nonPositiveInteger".equals(localPart)) {   // digits
                    return true;
                } else if ("negativeInteger".equals(localPart)) {   // digits
                    return true;
                } else if ("long".equals(localPart)) {     // digits
                    return true;
                } else if ("int".equals(localPart)) {      // digits
                    return true;
                } else if ("short".equals(localPart)) {
                    return true;
                } else if ("byte".equals(localPart)) {
                    return true;
                } else if ("nonNegativeInteger".equals(localPart)) {
                    return true;
                } else if ("unsignedLong".equals(localPart)) {
                    return true;
                } else if ("unsignedInt".equals(localPart)) {
                    return true;
                } else if ("unsignedShort".equals(localPart)) {
                    return true;
                } else if ("unsignedByte".equals(localPart)) {
                    return true;
                } else if ("positiveInteger".equals(localPart)) {
                    return true;
                } else if ("yearMonthDuration".equals(localPart)) {  // P digit Y digit M
                    return true;
                } else if ("dayTimeDuration".equals(localPart)) {    // P digit D
                    return true;
                } else if ("dateTimeStamp".equals(localPart)) {      // date T time tz
                    return true;
                } else if ("NMTOKENS".equals(localPart)) {
                    return true;
                } else if ("IDREFS".equals(localPart)) {
                    return true;
                } else if ("ENTITIES".equals(localPart)) {
                    return true;
                } else if ("anySimpleType".equals(localPart)) {
                    return true;
                } else if ("anySimpleType".equals(localPart)) {
                    // fall thru to generic pattern
                    return true;
                } else if (ANY_TYPE1.equals(localPart)) {
                    // fixme support anyatomic type based on schema 1.1
                    return true;
                }
            }
        }

        return false;
    }
}
