/*
 * Stores the text of a request body element on the Request passed in; any nested element is
 * rejected with IllegalArgumentException.
 */
package com.obvelor.lisa.vse.stateful.jpamodel.xml;

import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.jpamodel.Request;
import com.obvelor.util.DocumentParser;
import com.obvelor.util.StrUtil;

import org.xml.sax.Attributes;

/** 
 *  Processes the text within request/body elements
 *
 */
public final class RequestBodyContext extends DocumentParser.Context {
    private Request request;
    
    public RequestBodyContext(Request request) {
        this.request = request;
    }
    
    protected DocumentParser.Context getNextContext(String tag, Attributes attr) throws Exception {
        throw new IllegalArgumentException(ModuleVSE.resources.get("autogen.vse.stateful.jpamodel.xml.BodyContext.str.0", 
                new String[] {tag})); //$NON-NLS-1$
    }   
    
    protected void setElementValue(String value) {
        // Empty text is stored as null, as BodyContext does for responses, so an empty element
        // leaves the request with no body.
        request.setBody(StrUtil.isEmpty(value) ? null : value);
    }
}
