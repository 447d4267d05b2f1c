/*
 * Declares what a WSDL-driven editor provides: loading and parsing a WSDL from a URL, returning
 * the parsed results, building sample SOAP messages, reacting to a port and operation choice,
 * reporting the request text and whether advanced mode is on.
 */
package com.obvelor.lisa.ws.nx.ui;

import com.obvelor.lisa.dynexec.axis.WSUtilities;
import com.obvelor.lisa.ws.nx.WSDLSchemaUtils;

import java.io.IOException;

import javax.wsdl.BindingOperation;
import javax.wsdl.Port;
import javax.wsdl.WSDLException;

public interface WSDLProcessor {

    public void processNewWSDL(String fullWsdlUrl, boolean resetCache) throws IOException, WSDLException;

    public WSUtilities.WSDLResults getWsdlResults();

    public void buildSampleSoapMessage(boolean request, WSDLSchemaUtils.BuildSampleOptions buildSampleOptions);

    public void processOperationChange(Port selectedPort, BindingOperation selectedBindingOperation);

    public String getRequestText();

    public boolean equalsLastSample(String currentXML);

    /**
     * Same as the two-argument form, but takes a Runnable to run afterwards.
     */
    public void buildSampleSoapMessage(boolean request, WSDLSchemaUtils.BuildSampleOptions buildSampleOptions, Runnable runAfter);

    public boolean isPro();
}
