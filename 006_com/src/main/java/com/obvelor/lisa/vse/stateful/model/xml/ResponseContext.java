/*
 * Parses one response element into a new Response and writes a Response back out as that element.
 * The constructor reads id, think time and the optional binary flag. getNextContext hands metadata
 * and body children to their own contexts. childElementComplete then attaches the finished
 * metadata list. writeXML emits the same layout: attributes, then metadata, then body.
 */
package com.obvelor.lisa.vse.stateful.model.xml;

import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.model.Response;
import com.obvelor.util.DocumentParser;
import com.obvelor.util.ParameterList;

import java.io.PrintWriter;

import org.xml.sax.Attributes;

final class ResponseContext extends DocumentParser.Context {

    private static final Tag   RESPONSE_TAG = new Tag("response", "rp");
    private static final Attr THINK_TIME_ATTR = new Attr("thinkTime", "t");

    private Response response;
    /**
     * True when the element has no binary attribute; BodyContext receives it to choose how the
     * body is read.
     */
    private boolean theNewWay;
    /**
     * Holds the metadata list between the metadata start tag and its completion, and is null
     * otherwise.
     */
    private ParameterList parameterList;

    static boolean canProcess(String tagName) {
        return RESPONSE_TAG.isUs(tagName);
    }
    
    static final void writeXML(PrintWriter out, Response response, int indent, boolean verbose) {
        Attr.Set set = IdContext.createSet(response);
        // Compact output keeps every nested element at indent 0; verbose output indents children
        // two past the parent, for example 4 to 6.
        int nextIndent = verbose ? indent+2 : 0;

        set.add(THINK_TIME_ATTR, response.getThinkTimeSpec(), verbose);
        
        XMLHelper.startTag(out, RESPONSE_TAG.getText(verbose), set, indent);

        ParameterListContext.writeXML(out, ParameterListContext.META_DATA_TAG, response.getMetaData(), nextIndent, verbose);
        BodyContext.writeXML(out, response, nextIndent, verbose);

        XMLHelper.endTag(out, RESPONSE_TAG.getText(verbose), indent);
    }

    ResponseContext(Attributes attrs) {
        String binaryValue = BodyContext.BINARY_ATTR.getValue(attrs);

        response = new Response();
        theNewWay = (binaryValue == null);

        IdContext.setId(response, attrs);
        response.setThinkTimeSpec(THINK_TIME_ATTR.getValue(attrs));
        
        // The binary flag is only set when the attribute is present, leaving the Response default
        // otherwise.
        if(!theNewWay) {
            response.setBinary(Attr.asBoolean(binaryValue));
        }
    }

    Response getResponse() {
        return response;
    }

    @Override
    protected DocumentParser.Context getNextContext(String tag, Attributes attrs) throws Exception {
        if(ParameterListContext.META_DATA_TAG.isUs(tag)) {
            ParameterListContext context = new ParameterListContext();
            // The reference is kept so the list, filled while the child parses, can be stored on
            // the response once the metadata element completes.
            parameterList = context.getParameterList();

            return context;
        } else if(BodyContext.canProcess(tag)) {
            return new BodyContext(response, attrs, theNewWay);
        }

        // Any other child tag is rejected, which stops the parse.
        throw new IllegalArgumentException(ModuleVSE.resources.get("autogen.vse.stateful.jpamodel.xml.ParameterListContext.str.8", new String[] { tag }));
    }

    @Override
    protected void childElementComplete(String tag) {
        if(ParameterListContext.META_DATA_TAG.isUs(tag)) {
            // Clearing the field afterwards leaves it null between metadata elements.
            response.setMetaData(parameterList);
            parameterList = null;
        }
    }
}
