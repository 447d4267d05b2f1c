/*
 * Stores the text of a response body element on the Response passed in; any nested element is
 * rejected with IllegalArgumentException, so the body must be plain text.
 */
package com.obvelor.lisa.vse.stateful.jpamodel.xml;

import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.jpamodel.Response;
import com.obvelor.util.DocumentParser;
import com.obvelor.util.StrUtil;

import org.xml.sax.Attributes;

/** 
 *  Processes the text within response/body elements
 *
 */
public final class BodyContext extends DocumentParser.Context {
    private Response response;
    
    public BodyContext(Response response) {
        this.response = response;
    }
    
    protected DocumentParser.Context getNextContext(String tag, Attributes attr) throws Exception {
        throw new IllegalArgumentException(ModuleVSE.resources.get("autogen.vse.stateful.jpamodel.xml.BodyContext.str.0", 
                new String[] {tag})); //$NON-NLS-1$
    }   
    
    protected void setElementValue(String value) {
        // Empty text, as StrUtil.isEmpty judges it, is stored as null rather than as an empty
        // string.
        response.setBody(StrUtil.isEmpty(value) ? null : value);
    }
}
