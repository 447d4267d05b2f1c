package com.obvelor.lisa.util.wsdl;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Map;

import javax.wsdl.WSDLException;

import org.apache.axis.encoding.SerializationContext;
import org.apache.axis.wsdl.gen.Generator;
import org.apache.axis.wsdl.symbolTable.TypeEntry;
import org.apache.axis.wsdl.toJava.Emitter;
import org.apache.log4j.Logger;
import org.apache.ws.security.WSSConfig;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Provides a mechanism to override specific aspects of our utilities to get around issues; this should be the module specific
 * portion of this functionality that can be optionally set by the module that loads in this jar.
 */
public interface IWSUtilitiesAdapter
{

    /**
     * For test time locks
     * @return FALSE if not supported
     */
    public boolean isTestExecAvailable();


    /**
     * Parses the WSDL found at the given URL.
     *
     * @param wsdlURL URL to the original or WSDL
     * @param useMockEndPoints (override parsed end points or not)
     * @return result of the overall process (and direct access to the loaded document,definition, etc... as needed)
     */
    public WSDLResultsBase processExternalWSDL(final String wsdlURL, boolean useMockEndPoints)
                                                                                      throws IOException,
                                                                                      WSDLException;


    /**
     * Parses the WSDL found at the given URL, starting from the given document contents.
     *
     * @param wsdlURL URL to the original or WSDL
     * @param contents starting WSDL document contents
     * @param useMockEndPoints (override parsed end points or not)
     * @return result of the overall process (and direct access to the loaded document,definition, etc... as needed)
     */
    public WSDLResultsBase processExternalWSDL(final String wsdlURL,
                                               final Document contents,
                                               boolean useMockEndPoints)
                                                                      throws IOException,
                                                                      WSDLException;



    /**
     * Methods needed for Axis to format time/dates.
     * 
     * @param value the value to convert
     * @param context context of serialization
     * @param namespace namespace
     * @param nsFormats formats per namespace
     * @return date format for the given value
     */
    public SimpleDateFormat getCalendarValueAsString(final Object value,
                                                       final SerializationContext context,
                                                       final String namespace,
                                                       final Map<String, SimpleDateFormat> nsFormats);

    /**
     * Same contract as the calendar variant: returns the format to use for a time value, chosen
     * per namespace from the given map.
     */
    public SimpleDateFormat getTimeValueAsString(final Object value,
                                                 final SerializationContext context,
                                                 final String namespace,
                                                 final Map<String, SimpleDateFormat> attrs);


    /**
     * Same contract as the calendar variant, for date-only values.
     */
    public SimpleDateFormat getDateValueAsString(final Object value,
                                                   final SerializationContext context,
                                                   final String namespace,
                                                   final Map<String, SimpleDateFormat> attrs);


    /**
     * Will create a special java undefined type writer.
     *
     * @param emitter emitter to use
     * @param typeEntry entry to write out
     * @return generator to write with
     */
    public Generator createJavaUndefinedTypeWriter(final Emitter emitter,
                                                   final TypeEntry typeEntry);


    /**
     * Allow for overriding the WSSConfig in some cases.
     *
     * @return desired config or null to use the default
     */
    public WSSConfig createWSSConfigOverride();






    /**
     * Opens a stream to the given URL. The input stream should be closed by the caller.
     *
     * @param url url to open the contents for
     * @return stream of the contents at the URL
     * @throws java.io.IOException for issues reading the file
     */
    public InputStream streamURL(final String url)
                                  throws IOException;


    /**
     * Attempt to return the raw contents from the URL (if ever possible).
     *
     * @param url url to return content for
     * @return null if not found/avail or contents of URL
     * @throws java.io.IOException if troubles
     */
    public byte[] getLastRawPage(final URL url)
                          throws IOException;


    /**
     * Checks if a file exists.
     *
     * @param aURL location of the file
     * @return whether the file exists
     * @throws Exception for issues reading the file
     */
    public boolean fileExists(final URL aURL)
                       throws Exception;


    /**
     * Reads the contents found at the given URL.
     *
     * @param url url to open the contents for
     * @return string of the characters contained at the URL
     * @throws java.io.IOException for issues reading the file
     */
    public String readURLContents(final String url)
                           throws IOException;



    /**
     * Will make a Document out of the given input WSDL using a new XML Builder.
     *
     * @param resourceString name of the resource
     * @param validate if true, will validate against the WSDL schema (typically IGNORED)
     * @return the Document
     * @throws IOException
     * @throws SAXException
     */
    public Document openXMLDocFromStrBuffer(final String resourceString,
                                            boolean validate)
                                     throws IOException,
                                     SAXException;


    /**
     * Will make a Document out of the given input WSDL using a new XML Builder.
     *
     * @param resourceString name of the resource
     * @param id_Attrib if null, will use tagID or ID as an id attribute instead
     * @return the Document
     * @throws IOException
     * @throws SAXException
     */
    public Document openXMLDocFromStrBuffer(final String resourceString,
                                            final String id_Attrib)
                                     throws IOException,
                                     SAXException;



    /**
     * <p>
     * Gets the value of a property.
     * </p>
     * <p>
     * May return <code>null</code>.
     * </p>
     *
     * @param key name of the property.
     * @param defaultValue to use
     * @return value of the property, possibly <code>null</code>.
     */
    public String getProperty(final String key,
                              final String defaultValue);


    /**
     * Send a message to the server to validate the SAML Token and return the result.
     *
     * @param url location
     * @param request to send (soap envelope)
     * @param logger log to write to
     * @return SAML result information returned
     * @throws Exception on any error
     */
    public SAMLResult sendPost(final String url,
                               final org.w3c.dom.Element request,
                               final Logger logger)
                        throws Exception;



    /**
     * Raises a response bandwidth event.
     *
     * @param nBytes size to post
     */
    public void raiseResponseBandwithEvent(final long nBytes);

    /**
     * Raises a bandwidth event.
     *
     * @param nBytes size to post
     */
    public void raiseBandwithEvent(final long nBytes);


    /**
     * Raises a request bandwidth event.
     *
     * @param nBytes size to post
     */
    public void  raiseRequestBandwithEvent (final long nBytes);



    /**
     * Raises an execution time event.
     *
     * @param nTime time to post
     */
    public void  raiseExecTimeEvent(final long nTime);



    /**
     * For returning SAML Result data
     */
    static class SAMLResult
    {
        /**
         * Plain holder for what sendPost returns; both fields start null and stay null until set.
         */
        private String m_responseContentType;
        private String m_response;

        /**
         * @return the responseContentType
         */
        public String getResponseContentType()
        {
            return m_responseContentType;
        }

        /**
         * @param aResponseContentType the responseContentType to set
         */
        public void setResponseContentType(final String aResponseContentType)
        {
            m_responseContentType = aResponseContentType;
        }

        /**
         * @return the response
         */
        public String getResponse()
        {
            return m_response;
        }

        /**
         * @param aResponse the response to set
         */
        public void setResponse(final String aResponse)
        {
            m_response = aResponse;
        }

    }




}
