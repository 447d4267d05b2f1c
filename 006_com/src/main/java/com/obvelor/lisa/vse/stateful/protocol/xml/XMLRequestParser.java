package com.obvelor.lisa.vse.stateful.protocol.xml;

import com.obvelor.lisa.vse.stateful.model.Request;

import java.io.IOException;

import org.xml.sax.SAXException;

public abstract class XMLRequestParser {
    
    private Request request;
    
    public XMLRequestParser(Request request){
        this.request = request;
    }
    
    protected Request getRequest() {
        return request;
    }

    /**
     * Subclasses may override this to parse something other than the raw body.
     */
    protected String getXmlForParsing() {
        return getRequest().getBodyAsString();
    }
    
    /**
     * This should parse the xml of the request and keep the results for retrieval by the respective public methods.
     */
    protected abstract void doParseXml() throws IOException, SAXException;
    
    /**
     * Returns this so that parsing and saving can be chained; parseXml must run before the getters
     * or saveResultsToRequest.
     */
    public XMLRequestParser parseXml() throws IOException, SAXException{
        doParseXml();
        return this;
    }
    
    public abstract String getOperationNameFromXML();
    
    /**
     * Copies the parsed results to the request.
     */
    public abstract void saveResultsToRequest();
    
}
