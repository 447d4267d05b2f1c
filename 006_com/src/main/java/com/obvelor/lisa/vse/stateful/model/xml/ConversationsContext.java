/*
 * Handles the wrapper element that groups the conversations of a service image. writeXML emits
 * nothing when the list is empty; otherwise it writes one ConversationContext element per
 * conversation, in iteration order. When reading, each nested conversation tag has the service
 * image add a new Conversation, which ConversationContext then fills from the tag's attributes and
 * children.
 */
package com.obvelor.lisa.vse.stateful.model.xml;

import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.model.Conversation;
import com.obvelor.lisa.vse.stateful.model.ServiceImage;
import com.obvelor.util.DocumentParser;

import java.io.PrintWriter;

import org.xml.sax.Attributes;

final class ConversationsContext extends DocumentParser.Context
{
    private static final Tag CONVERSATIONS_TAG = new Tag("conversations", "cnvs");

    /* detect the conversations tag */
    static boolean canProcess(String tagName)
    {
        return CONVERSATIONS_TAG.isUs(tagName);
    }

    /* print the conversations */
    static final void writeXML(PrintWriter out, ServiceImage serviceImage, int indent,
            boolean verbose)
    {
        final int num = serviceImage.getConversations().size();
        // With no conversations the wrapper is skipped, so a reader never enters this context for
        // such an image.
        if (num > 0)
        {
            // Verbose children sit two spaces deeper, e.g. 2 becomes 4, and compact output uses 0.
            int nextIndent = verbose ? indent + 2 : 0;

            XMLHelper.startTag(out, CONVERSATIONS_TAG.getText(verbose), indent);

            for (Conversation nextConversation : serviceImage.getConversations())
                ConversationContext.writeXML(out, nextConversation, nextIndent, verbose);

            XMLHelper.endTag(out, CONVERSATIONS_TAG.getText(verbose), indent);
        }
    }

    /* make a context to read in the conversations */
    ConversationsContext(ServiceImage theServiceImage)
    {
        serviceImage = theServiceImage;
    }

    /* allow a conversation as child */
    protected DocumentParser.Context getNextContext(String tag, Attributes attributes) throws Exception
    {
        if (ConversationContext.canProcess(tag))
        {
            // The object comes from addConversation, so the image already holds it before
            // ConversationContext populates it from the attributes.
            ConversationContext context = new ConversationContext(serviceImage.addConversation(),
                    attributes);
            return context;
        }

        throw new IllegalArgumentException(
                ModuleVSE.resources.get("autogen.vse.stateful.jpamodel.xml.BodyContext.str.0", new String[]{tag}));
    }

    private ServiceImage serviceImage;
}
