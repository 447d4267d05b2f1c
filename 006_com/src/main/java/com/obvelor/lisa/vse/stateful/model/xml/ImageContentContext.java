/*
 * Writes and reads the body of a service image: notes, conversations, the stateless list and the
 * two unknown-request responses. writeXML delegates to each section's context in that fixed order,
 * all at the indent passed in. getNextContext sends each child tag to the matching context. All of
 * them share one ServiceImage, so every section fills the same object.
 */
package com.obvelor.lisa.vse.stateful.model.xml;

import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.model.ServiceImage;
import com.obvelor.util.DocumentParser;

import java.io.PrintWriter;

import org.xml.sax.Attributes;

final class ImageContentContext extends DocumentParser.Context
{
/* the unknown responses' XML tokens */
    private static final Tag UCRR_TAG = new Tag("unknownConversationalResponse", "ucrr"),
            USRR_TAG = new Tag("unknownStatelessResponse", "usrr");

    /* print the ServiceImage contents */
    static final void writeXML(PrintWriter out, ServiceImage serviceImage, int indent,
            boolean verbose)
    {
        // notes
        NotesContext.writeXML(out, serviceImage, indent, verbose);

        ConversationsContext.writeXML(out, serviceImage, indent, verbose);

        StatelessListContext.writeXML(out, serviceImage, indent, verbose);

        // the leftovers
        UnknownResponseContext.writeXML(out, serviceImage.getUnknownConversationalRequestResponse(),
                UCRR_TAG, indent, verbose);
        // Each unknown response has its own tag so the reader can tell them apart; getNextContext
        // passes true for ucrr and false for usrr to the same context class.
        UnknownResponseContext.writeXML(out, serviceImage.getUnknownStatelessRequestResponse(),
                USRR_TAG, indent, verbose);
    }

    /* make a context to read in the image contents */
    ImageContentContext(ServiceImage theServiceImage)
    {
        serviceImage = theServiceImage;
    }

    /* allow notes, conversations, stateless list and unknown responses as children */
    protected DocumentParser.Context getNextContext(String tag, Attributes attributes) throws Exception
    {
        // Tags are matched regardless of position, so sections are accepted in any order and a
        // repeated tag just opens another context; an unrecognised tag throws.
        if (NotesContext.canProcess(tag))
            return new NotesContext(serviceImage);
        else if (ConversationsContext.canProcess(tag))
            return new ConversationsContext(serviceImage);
        else if (StatelessListContext.canProcess(tag))
            return new StatelessListContext(serviceImage);
        else if (UCRR_TAG.isUs(tag))
            return new UnknownResponseContext(serviceImage, true);
        else if (USRR_TAG.isUs(tag))
            return new UnknownResponseContext(serviceImage, false);

        throw new IllegalArgumentException(
                ModuleVSE.resources.get("autogen.vse.stateful.jpamodel.xml.BodyContext.str.0", new String[]{tag}));
    }

    private ServiceImage serviceImage;
}
