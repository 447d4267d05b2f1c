package com.obvelor.lisa.util.wsdl;

import javax.wsdl.Definition;
import javax.wsdl.xml.WSDLLocator;

import org.w3c.dom.Document;

/**
 * Store all WSDL processing results (definition, doc, etc...). In some cases, this data may not be set, so be sure to try and
 * detect it.
 */
public class WSDLResultsBase
{
    /** The WSDL definition, may be null */
    private Definition m_definition;

    /** The loaded WSDL contents, may be null */
    private StreamContentBase  m_wsdlContents;

    /** The WSDL document, may be null */
    private Document   m_document;

    /** WSDL Locator that can be used (for later processing) */
    private WSDLLocator m_locator;


    /** URL the WSDL was processed for */
    private String m_wsdlURL;
    



    /**
     * Storage to return the results of the WSDL load operation.
     *
     * @param wsdlURL the URL to load (was asked for)
     * @param definition definition (if found)
     * @param document xml document (if loadable)
     * @param wsdlContents stream of the wsdl contents if possible to collect
     * @param locator WSDL locator
     */
    public WSDLResultsBase(final String wsdlURL,
                           final Definition definition,
                           final Document document,
                           final StreamContentBase  wsdlContents,
                           final WSDLLocator locator)
    {
        // Every value except the URL may be null; callers must check each getter.
        m_definition = definition;
        m_wsdlContents = wsdlContents;
        m_document = document;
        m_locator = locator;
        m_wsdlURL = wsdlURL;
    }



    /**
     * @return the wsdlURL
     */
    public String getWsdlURL()
    {
        return m_wsdlURL;
    }


    /**
     * May be NULL, check.
     *
     * @return definition (or NULL)
     */
    public Definition getDefinition()
    {
        return m_definition;
    }


    /**
     * WSDL contents if possible, else NULL;
     *
     * @return the wsdlContents
     */
    public StreamContentBase getWsdlContents()
    {
        return m_wsdlContents;
    }


    /**
     * May be NULL, check.
     *
     * @return document (or NULL)
     */
    public Document getDocument()
    {
        return m_document;
    }


    /**
     * Return the locator.
     *
     * @return the locator
     */
    public WSDLLocator getLocator()
    {
        return m_locator;
    }
}
