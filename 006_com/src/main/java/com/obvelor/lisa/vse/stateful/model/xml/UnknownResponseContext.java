/*
 * Parses the element holding the response to an unknown request, stores it in a service image, and
 * writes that response back out as XML. The parser calls getNextContext for each child element,
 * which accepts one response and hands its parsing to a ResponseContext. When the child ends,
 * childElementComplete puts the response in the conversational or the stateless slot, as chosen by
 * the constructor flag.
 */
package com.obvelor.lisa.vse.stateful.model.xml;

import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.model.Response;
import com.obvelor.lisa.vse.stateful.model.ServiceImage;
import com.obvelor.util.DocumentParser;

import java.io.PrintWriter;

import org.xml.sax.Attributes;

/**
 * Processes the response of an unknown conversational or unknown stateless
 * request.
 * 
 */
final class UnknownResponseContext extends DocumentParser.Context {

    private ServiceImage serviceImage;
    private boolean ucrResponse;
    private Response response;

    /**
     * A null response writes nothing. When isRead is set, the nested response goes one INDENT step
     * deeper (indent 4 gives 6); otherwise it is written with indent 0.
     */
    static final void writeXML(PrintWriter out, Response response, Tag tag, int indent, boolean isRead) {
        if (response != null) {
            final int nextIndent = isRead ? indent + XMLHelper.INDENT : 0;
            XMLHelper.startTag(out, tag.getText(isRead), indent);
            ResponseContext.writeXML(out, response, nextIndent, isRead);
            XMLHelper.endTag(out, tag.getText(isRead), indent);
        }
    }

    UnknownResponseContext(ServiceImage serviceImage, boolean ucrResponse) {
        this.serviceImage = serviceImage;
        this.ucrResponse = ucrResponse;
        response = null;
    }

    @Override
    protected DocumentParser.Context getNextContext(String tagName, Attributes attributes) throws Exception {
        if (ResponseContext.canProcess(tagName)) {
            // A second response element is rejected, so the slot only ever receives a single
            // response.
            if (response != null) {
                throw new IllegalArgumentException(ModuleVSE.resources.get("autogen.vse.stateful.model.xml.UnknownResponseContext.str.0"));
            }
            final ResponseContext context = new ResponseContext(attributes);
            response = context.getResponse();
            return context;
        } else {
            throw new IllegalArgumentException(ModuleVSE.resources.get("autogen.vse.stateful.jpamodel.xml.BodyContext.str.0", tagName));
        }
    }

    @Override
    protected void childElementComplete(String tagName) {
        if (ucrResponse) {
            serviceImage.setUnknownConversationalRequestResponse(response);
        } else {
            serviceImage.setUnknownStatelessRequestResponse(response);
        }
    }
}
