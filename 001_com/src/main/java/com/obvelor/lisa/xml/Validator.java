package com.obvelor.lisa.xml;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.dynexec.axis.WSUtilities;
import com.obvelor.lisa.dynexec.axis.WebServiceNode;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.ws.nx.WSDLSchemaUtils;
import com.obvelor.lisa.xml.validation.ValidationUtils;
import com.obvelor.lisa.xml.validation.XmlSchemaResourceResolver;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.XMLUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.wsdl.WSDLException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.ws.commons.schema.XmlSchema;
import org.w3c.dom.Element;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Wraps up all the config info for validating an xml file.
 */
public class Validator implements ErrorHandler, Serializable {

    private static final Log log = LogFactory.getLog(Validator.class.getName());

    /** XML Tag name of validator node. */
    public static final String VALIDATOR_TAG = "Validator";

    /**
     * Apache XML Schema feature "honour-all-schemaLocations".
     */
    @NonNls
    public static final String HTTP_APACHE_ORG_XML_FEATURES_HONOUR_ALL_SCHEMA_LOCATIONS = "http://apache.org/xml/features/honour-all-schemaLocations";

    private boolean hasDTD;
    private boolean hasSchema;
    private boolean warnAsError;
    private boolean honourAllSchemaLocations = true;
    private String defaultSchema;
    private ParameterList schemaDefs = new ParameterList(); // of nvp'd URI NameSpace and URL
    private List<SAXException> exList = new LinkedList<>();
    private String wsdlURL;

    private static final String HASDTD_TAG = "dtd";
    private static final String HASSCHEMA_TAG = "schema";
    private static final String WARNS_TAG = "warns";
    private static final String HONOUR_ALL_TAG = "honourAll";
    private static final String DEFSCHEMA_TAG = "dschema";
    private static final String WSDL_TAG = "wsdl";
    private static final String SCHEMAS_TAG = "schemas";

    private static final long serialVersionUID = -2289707431388283340L;

    @NonNls
    public static final String CR = "\n";

    /**
     * Create this Validator.
     */
    public Validator() {
    }

    /**
     * Build this Validator from a config node.
     *
     * @param parent
     *            parent node of this guy (will not be a Document in general)
     */
    public Validator(Element parent) {
        Element e = XMLUtils.findChildElement(parent, VALIDATOR_TAG);
        if (e == null) {
            return;
        }
        hasDTD = StrUtil.safeBooleanValue(XMLUtils.findChildGetItsText(e, HASDTD_TAG), false);
        hasSchema = StrUtil.safeBooleanValue(XMLUtils.findChildGetItsText(e, HASSCHEMA_TAG), false);
        warnAsError = StrUtil.safeBooleanValue(XMLUtils.findChildGetItsText(e, WARNS_TAG), false);
        // Unlike the field default of true, a missing honourAll child reads as false.
        honourAllSchemaLocations = StrUtil.safeBooleanValue(XMLUtils.findChildGetItsText(e, HONOUR_ALL_TAG), false);
        defaultSchema = XMLUtils.findChildGetItsText(e, DEFSCHEMA_TAG);
        Element sde = XMLUtils.findChildElement(e, SCHEMAS_TAG);
        if (sde != null) {
            schemaDefs = new ParameterList(sde);
        }
        // Missing wsdl text becomes "" rather than null.
        wsdlURL = XMLUtils.findChildGetItsText(e, WSDL_TAG, "");
    }

    /**
     * Construct a validator object without relying on the XML encoding.
     *
     * @param hasDTD
     *            Does the instance have a DTD doctype declaration?
     * @param hasSchema
     *            Does the instance have XMLschema for validation?
     * @param warnAsError
     *            Should warnings be treated like errors?
     * @param honourAllSchemaLocations
     *            Apache schema feature - honour all schema locations
     * @param defaultSchema
     *            the default schema source(s), comma separated
     * @param wsdlURL
     *            The wsdl url for the WSDL service involved
     */
    public Validator(boolean hasDTD, boolean hasSchema, boolean warnAsError, boolean honourAllSchemaLocations, String defaultSchema, String wsdlURL) {
        this.hasDTD = hasDTD;
        this.hasSchema = hasSchema;
        this.warnAsError = warnAsError;
        this.honourAllSchemaLocations = honourAllSchemaLocations;
        this.defaultSchema = defaultSchema;
        this.wsdlURL = wsdlURL;
    }

    /**
     * does the instance file that this will get a stream for have a doctype declaration?
     *
     * @return T if there is one
     */
    public boolean isHasDTD() {
        return hasDTD;
    }

    /**
     * does the instance file that this will get a stream for have a doctype declaration?
     *
     * @param hasDTD
     *            if there is one
     */
    public void setHasDTD(boolean hasDTD) {
        this.hasDTD = hasDTD;
    }

    /**
     * does the instance file that this will get a stream for have an schema declaration?
     *
     * @return T if there is one
     */
    public boolean isHasSchema() {
        return hasSchema;
    }

    /**
     * does the instance file that this will get a stream for have an schema declaration?
     *
     * @param hasSchema
     *            if there is one
     */
    public void setHasSchema(boolean hasSchema) {
        this.hasSchema = hasSchema;
    }

    /**
     * Should warnings be treated like errors?
     *
     * @return T if so
     */
    public boolean isWarnAsError() {
        return warnAsError;
    }

    /**
     * Should warnings be treated like errors?
     *
     * @param warnAsError
     *            if so
     */
    public void setWarnAsError(boolean warnAsError) {
        this.warnAsError = warnAsError;
    }

    /**
     * Should the honour-all-schemaLocations feature be enabled?
     *
     * @return T if so
     */
    public boolean isHonourAllSchemaLocations() {
        return honourAllSchemaLocations;
    }

    /**
     * Should the honour-all-schemaLocations feature be enabled?
     *
     * @param honourAllSchemaLocations
     *            if so
     */
    public void setHonourAllSchemaLocations(boolean honourAllSchemaLocations) {
        this.honourAllSchemaLocations = honourAllSchemaLocations;
    }

    /**
     * get the default schema for use with this schema
     *
     * @return the URI
     */
    public String getDefaultSchema() {
        return defaultSchema;
    }

    /**
     * set the default schema for use with this schema
     *
     * @param defaultSchema
     *            the URI
     */
    public void setDefaultSchema(String defaultSchema) {
        this.defaultSchema = defaultSchema;
    }

    /**
     * Add a schema schema definiton
     *
     * @param uriNameSpace
     *            nvp name of the URI name space
     * @param urlOfXSD
     *            the URL of the XML Schema definition
     */
    public void addSchemaDef(String uriNameSpace, String urlOfXSD) {
        if (schemaDefs == null) {
            schemaDefs = new ParameterList();
        }
        schemaDefs.put(uriNameSpace, urlOfXSD);
    }

    /**
     * Get all the schema defs
     *
     * @return nvp name of the URI name space and value URL of the XML Schema definition
     */
    public ParameterList getSchemaDefs() {
        return schemaDefs;
    }

    /**
     * Set the entire list or def from from a list
     *
     * @param schemaDefs
     *            nvp name of the URI name space and value URL of the XML Schema definition
     */
    public void setSchemaDefs(ParameterList schemaDefs) {
        this.schemaDefs = schemaDefs;
    }

    /**
     * Get the wsdl URL
     *
     * @return the wsdl URL that has the definition for the type that we are validating
     */
    public String getWsdlURL() {
        return wsdlURL;
    }

    /**
     * Set the wsdl URL
     *
     * @param wsdlURL
     *            the wsdl URL that has the definition for the type that we are validating
     */
    public void setWsdlURL(String wsdlURL) {
        this.wsdlURL = wsdlURL;
    }

    /**
     * get the list of org.xml.sax.SAXException's that were thrown during validation
     *
     * @return the accumalated exceptions
     */
    public List getSAXExceptionList() {
        return exList;
    }

    /**
     * If warnAsError, this work like error, else do nothing
     *
     * @param se
     *            the warning
     */
    public void warning(SAXParseException se) {
        // Warnings are ignored unless warnAsError is set, in which case they count as errors.
        if (warnAsError) {
            exList.add(se);
        }
    }

    /**
     * bank the exception
     *
     * @param se
     *            the error
     */
    public void error(SAXParseException se) {
        exList.add(se);
    }

    /**
     * bank the exception
     *
     * @param se
     *            the fatal error
     */
    public void fatalError(SAXParseException se) {
        exList.add(se);
    }

    /**
     * did the last validation produce any errors?
     *
     * @return T if it did
     */
    public boolean hasErrors() {
        return exList.size() > 0;
    }

    /**
     * get all the errors in one string
     *
     * @return the errors, one per line
     */
    public String getErrorsAsString() {
        // exList is never null in the shown code, but the check keeps the empty case returning the
        // no-error message.
        if ((exList == null) || (exList.size() == 0)) {
            return ModuleXML.resources.get("autogen.xml.Validator.str.0");
        }
        StringBuffer sb = new StringBuffer(256);
        sb.append(ModuleXML.resources.get("autogen.xml.Validator.str.1")).append(exList.size()).append(CR);
        for (Object element : exList) {
            SAXException se = (SAXException) element;
            log.debug(se.getMessage(), se);
            sb.append(se.getMessage()).append(CR);
        }
        return sb.toString();
    }

    /**
     * Validate the XML text and note down all the errors in it.
     *
     * @param ts
     *            the test exec we are in
     * @param xmlBuffer
     *            the XML text that we are proofing
     * @return T if the text passed
     */
    public boolean validate(TestExec ts, String xmlBuffer) {
        StringReader reader = new StringReader(xmlBuffer);
        InputSource is = new InputSource(reader);
        // Two separate readers over the same text are needed: one for the DOM parse and one for
        // the second schema pass, since a reader can be consumed only once.
        return validate(ts, is, new StringReader(xmlBuffer));
    }

    /**
     * validate the input stream against the doctype and schema
     *
     * @param ts
     *            test exec
     * @param is
     *            the stream to examine
     * @return T if it passes
     * @throws IOException
     *             on read err
     */
    public boolean validate(TestExec ts, InputStream is) throws IOException {
        String xmlDoc = StreamHelp.readFileIntoString(is);
        return validate(ts, xmlDoc);
    }

    /**
     * validate the dtd and schema
     *
     * @param ts
     *            test exec
     * @param is
     *            the stream to examine
     * @param reader
     *            a second reader over the same content, used for schema validation
     * @return T if it passes
     */
    public boolean validate(TestExec ts, InputSource is, Reader reader) {
        // Errors from any earlier run are dropped first, so hasErrors and getErrorsAsString only
        // ever describe this call; the handler methods keep appending until the next clear.
        exList.clear();
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setCoalescing(true);
            dbf.setExpandEntityReferences(true);
            dbf.setNamespaceAware(true);
            dbf.setIgnoringComments(false);
            dbf.setIgnoringElementContentWhitespace(false);
            // External general and parameter entities are switched off even though entity
            // references are expanded, so only entities defined inside the document itself are
            // expanded.
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setXIncludeAware(false);
            // DTD or default-schema validation is on only when one of them applies; with hasSchema
            // but no defaultSchema the first parse only checks well-formedness and the DTD, and
            // schema checking is left to the second pass.
            dbf.setValidating((hasSchema && (defaultSchema != null)) || hasDTD);
            if (hasSchema && (defaultSchema != null)) {
                dbf.setAttribute("http://java.sun.com/xml/jaxp/properties/schemaLanguage", // leave the URL, it's a W3C thing
                        "http://www.w3.org/2001/XMLSchema"); // leave the URL, it's a W3C thing
                if (defaultSchema != null) {
                    // The default schema is substituted from test state first; a comma-separated
                    // result such as "a.xsd,b.xsd" becomes the two-element array
                    // {"a.xsd","b.xsd"}, otherwise a single-element array is passed.
                    String value[] = { ts.parseInState(defaultSchema) };
                    if (value[0].contains(",")) {
                        value = value[0].split(",");
                    }
                    dbf.setAttribute("http://java.sun.com/xml/jaxp/properties/schemaSource", value);
                }
            }
            // The feature is set only when enabled; leaving it unset when false keeps parsers that
            // do not recognise it from throwing here.
            if (honourAllSchemaLocations) {
                dbf.setFeature(HTTP_APACHE_ORG_XML_FEATURES_HONOUR_ALL_SCHEMA_LOCATIONS, honourAllSchemaLocations);
            }
            DocumentBuilder parser = dbf.newDocumentBuilder();
            // This object is the error handler, so parse errors are banked in exList rather than
            // thrown; parse returns normally even when the document is invalid.
            parser.setErrorHandler(this);
            parser.setEntityResolver(new CommTransEntityResolver(ts, WSUtilities.getStandardLocator()));
            parser.parse(is);
            // A second, independent validation runs against the explicit schema definitions and/or
            // the WSDL schemas, using the separate reader because the first InputSource has
            // already been consumed.
            if (hasSchema && (((schemaDefs != null) && (schemaDefs.size() > 0)) || !StrUtil.isEmpty(wsdlURL))) {
                // try to revalidate a second time with the schemaDecls override the default
                String substitutedWSDLURL = ts.parseInState(wsdlURL);
                SchemaFactory factory = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
                List<XmlSchema> wsdlSchemaList = getWSDLSchemas(ts, substitutedWSDLURL);
                List<XmlSchema> userSchemaList = getUserSchemas(ts, honourAllSchemaLocations);
                // WSDL schemas come first in the merged list; if merging fails the error is banked
                // and an empty source array is used.
                Source[] sources = mergeAndMinimizeSources(wsdlSchemaList, userSchemaList);
                // The resolver is given both schema lists so imports and includes between them
                // resolve to the already loaded schemas.
                factory.setResourceResolver(new XmlSchemaResourceResolver(wsdlSchemaList, userSchemaList));
                if (honourAllSchemaLocations) {
                    factory.setFeature(HTTP_APACHE_ORG_XML_FEATURES_HONOUR_ALL_SCHEMA_LOCATIONS, honourAllSchemaLocations);
                }
                Schema schema = factory.newSchema(sources);
                javax.xml.validation.Validator validator = schema.newValidator();
                if (honourAllSchemaLocations) {
                    validator.setFeature(HTTP_APACHE_ORG_XML_FEATURES_HONOUR_ALL_SCHEMA_LOCATIONS, honourAllSchemaLocations);
                }
                validator.setErrorHandler(this);
                validator.validate(new StreamSource(reader));
            }
        } catch (IOException ie) {
            log.debug(ie, ie);
            exList.add(new SAXException(ModuleXML.resources.get("autogen.xml.Validator.str.2", ie.getMessage()), ie));
        } catch (SAXException e) {
            log.debug(e, e);
            exList.add(new SAXException(ModuleXML.resources.get("autogen.xml.Validator.str.2", e.getMessage()), e));
        } catch (ParserConfigurationException ce) {
            log.debug(ce, ce);
            exList.add(new SAXException(ModuleXML.resources.get("autogen.xml.Validator.str.2", ce.getMessage()), ce));
        } catch (Exception e) {
            log.debug("Unexpected exception.", e);
            throw new RuntimeException(e);
        }
        // True only when neither pass nor any schema loading step recorded an exception.
        return exList.size() == 0;
    }

    /*
     * Concatenate schemas and remove overlaps
     */
    private Source[] mergeAndMinimizeSources(List<XmlSchema> wsdlSchemaList, List<XmlSchema> userSchemaList) {
        List<XmlSchema> mergedSchemaList = new ArrayList<XmlSchema>();
        mergedSchemaList.addAll(wsdlSchemaList);
        mergedSchemaList.addAll(userSchemaList);
        List<Source> sourceList = new ArrayList<Source>();
        try {
            sourceList.addAll(ValidationUtils.getMinimumSources(mergedSchemaList));
        } catch (Exception e) {
            exList.add(new SAXException(ModuleXML.resources.get("autogen.xml.Validator.str.3", e.getMessage()), e));
        }
        return sourceList.toArray(new Source[sourceList.size()]);
    }
    
    /**
     * Returns an empty list when the substituted URL is empty; load failures are banked in exList
     * rather than thrown.
     */
    private List<XmlSchema> getWSDLSchemas(TestExec testExec, String substitutedWSDLURL) {
        List<XmlSchema> xmlSchemaList = new ArrayList<XmlSchema>();
        if (!StrUtil.isEmpty(substitutedWSDLURL)) {
            processWSDL(testExec, substitutedWSDLURL, xmlSchemaList);
        }
        return xmlSchemaList;
    }

    /**
     * Each schema definition value is substituted from test state before loading; its name, the
     * namespace, is not used here. Includes are then resolved across the whole collected list.
     */
    private List<XmlSchema> getUserSchemas(TestExec testExec, boolean honourAllSchemaLocations) {
        List<XmlSchema> xmlSchemaList = new ArrayList<XmlSchema>();
        if (schemaDefs != null) {
            for (int i = 0; i < schemaDefs.size(); i++) {
                Parameter sourceInfo = schemaDefs.get(i);
                String sourceURI = testExec.parseInState(sourceInfo.getValue());
                CommTransEntityResolver resolver = new CommTransEntityResolver(testExec, WSUtilities.getStandardLocator());
                xmlSchemaList.addAll(WSDLSchemaUtils.getSchemas(sourceURI, resolver, honourAllSchemaLocations));                
            }
        }
        return ValidationUtils.processSchemaIncludes(xmlSchemaList, new CommTransEntityResolver(testExec, WSUtilities.getStandardLocator()), honourAllSchemaLocations);
    }
    
    /**
     * Temporarily set the testExec while loading the WSDL and collect its schemas.
     *
     * @param testExec
     *            the executing test
     * @param wsdlURL
     *            the url of the WSDL to take the schemas from
     * @param xmlSchemaList
     *            the list the WSDL schemas are added to
     */
    private void processWSDL(TestExec testExec, String wsdlURL, List<XmlSchema> xmlSchemaList) {
        // The previous TestExec is saved and restored in finally, so the shared WebServiceNode
        // state is put back even if WSDL loading fails.
        TestExec oldTestExec = WebServiceNode.getTestExec0();
        try {
            WebServiceNode.setupJustTestExec(testExec);
            WSUtilities.WSDLResults results = WSUtilities.processExternalWSDL(wsdlURL, false);
            xmlSchemaList.addAll(WSDLSchemaUtils.processWsdlSchema(testExec, results, false));
        } catch (IOException e) {
            exList.add(new SAXException(ModuleXML.resources.get("autogen.xml.Validator.str.4", wsdlURL, e.getMessage()), e));
        } catch (WSDLException e) {
            exList.add(new SAXException(ModuleXML.resources.get("autogen.xml.Validator.str.4", wsdlURL, e.getMessage()), e));
        } finally{
            WebServiceNode.setupJustTestExec(oldTestExec);
        }
    }

    /**
     * Dump myself as XML.
     *
     * @param pw
     *            the output stream
     */
    public void writeXML(PrintWriter pw) {
        XMLUtils.streamOpenTag(pw, VALIDATOR_TAG);
        XMLUtils.streamTagAndChild(pw, HASDTD_TAG, String.valueOf(hasDTD));
        XMLUtils.streamTagAndChild(pw, HASSCHEMA_TAG, String.valueOf(hasSchema));
        XMLUtils.streamTagAndChild(pw, WARNS_TAG, String.valueOf(warnAsError));
        XMLUtils.streamTagAndChild(pw, HONOUR_ALL_TAG, String.valueOf(honourAllSchemaLocations));
        XMLUtils.streamTagAndChild(pw, DEFSCHEMA_TAG, StrUtil.safeString(defaultSchema));
        XMLUtils.streamTagAndChild(pw, WSDL_TAG, StrUtil.safeString(wsdlURL));
        // Writing creates an empty list if schemaDefs was set to null, so the output always has a
        // schemas element.
        if (schemaDefs == null) {
            schemaDefs = new ParameterList();
        }
        XMLUtils.streamOpenTag(pw, SCHEMAS_TAG);
        schemaDefs.writeXML(pw, 4);
        XMLUtils.streamCloseTag(pw, SCHEMAS_TAG);
        XMLUtils.streamCloseTag(pw, VALIDATOR_TAG);
    }
}
