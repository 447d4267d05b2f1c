/*
 * Writes one conversation element and reads it back through the document parser's context chain.
 * writeXML puts the id, name, type and token pattern into attributes and nests the starter
 * transaction node. The constructor copies those attributes onto a Conversation supplied by the
 * caller. getNextContext then accepts one nested transaction node and sets it as the starter
 * before that node's own content is parsed.
 */
package com.obvelor.lisa.vse.stateful.model.xml;

import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.model.Conversation;
import com.obvelor.util.DocumentParser;

import java.io.PrintWriter;

import org.xml.sax.Attributes;

final class ConversationContext extends DocumentParser.Context
{
    /* the conversation tag */
    private static final Tag CONVERSATION_TAG = new Tag("conversation", "cnv");
    /* attribute names */
    private static final Attr NAME_ATTR = new Attr("name", "n");
    /* the type is written as its name() */
    private static final Attr TYPE_ATTR = new Attr("type", "t");
    /* the token pattern string */
    private static final Attr TOKEN_PATTERN_ATTR = new Attr("tokenPattern", "tp");

    /* detect the conversation tag */
    static boolean canProcess(String tagName)
    {
        return CONVERSATION_TAG.isUs(tagName);
    }

    /* print the conversation */
    static final void writeXML(PrintWriter out, Conversation conversation, int indent,
            boolean verbose)
    {
        // The id attribute appears only when the id is above zero. Attr.Set drops null values, so
        // a missing name or token pattern is left out, and the type enum is written by name().
        Attr.Set set = IdContext.createSet(conversation);
        // Verbose output indents children two more spaces, e.g. an indent of 4 becomes 6; compact
        // output uses no indentation.
        int nextIndent = verbose ? indent + 2 : 0;

        set.add(NAME_ATTR, conversation.getName(), verbose);
        set.add(TYPE_ATTR, conversation.getType(), verbose);
        set.add(TOKEN_PATTERN_ATTR, conversation.getTokenPattern(), verbose);

        XMLHelper.startTag(out, CONVERSATION_TAG.getText(verbose), set, indent);

        if (conversation.getStarter() != null)
            TransactionNodeContext.writeXML(out, conversation.getStarter(), nextIndent, verbose);

        XMLHelper.endTag(out, CONVERSATION_TAG.getText(verbose), indent);
    }

    /* make a context to read in a conversation */
    ConversationContext(Conversation theConversation, Attributes attributes)
    {
      String name = NAME_ATTR.getValue(attributes);
      // Passing the tag makes type mandatory, so a missing type is reported through
      // throwMissingAttr, while name and token pattern may be absent.
      String typeText = TYPE_ATTR.getValue(attributes, CONVERSATION_TAG);
      Conversation.Type type = Conversation.Type.valueOf(typeText);

      IdContext.setId(theConversation, attributes);

      // Kept for getNextContext, which checks and sets the starter on this same object.
      conversation = theConversation;
      // set the name and type
      if (name != null)
        theConversation.setName(name);
      if (type != null)
        theConversation.setType(type);
      // This is assigned whether or not the attribute exists, so an absent attribute sets the
      // pattern to null, unlike name, which keeps its prior value.
      theConversation.setTokenPattern(TOKEN_PATTERN_ATTR.getValue(attributes));
     }

    /* allow the starting transaction node, only once */
    protected DocumentParser.Context getNextContext(String tag, Attributes attributes) throws Exception
    {
        // A second transaction node, or any other tag, falls through to the exception.
        if (TransactionNodeContext.canProcess(tag) && conversation.getStarter() == null)
        {
            TransactionNodeContext context = new TransactionNodeContext(attributes, true);
            conversation.setStarter(context.getTransactionNode());
            return context;
        }

        throw new IllegalArgumentException(
                ModuleVSE.resources.get("autogen.vse.stateful.jpamodel.xml.BodyContext.str.0", new String[]{tag}));
    }

    private Conversation conversation;
}
