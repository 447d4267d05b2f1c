package com.obvelor.lisa.vse.stateful.model.xml;

import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.model.TransactionNode;
import com.obvelor.util.DocumentParser;

import java.io.PrintWriter;

import org.xml.sax.Attributes;

/**
 * Child node context for a transaction node.
 */
final class ChildNodeListContext extends DocumentParser.Context
{
    /* child tag name */
    private static final Tag CHILDREN_TAG = new Tag("children", "ch");

    /* detect the child node */
    static boolean canProcess(String tagName)
    {
        return CHILDREN_TAG.isUs(tagName);
    }

    /* print the children when writing */
    static final void writeXML(PrintWriter out, TransactionNode node, int indent, boolean verbose)
    {
        final int num = node.getChildren().size();
        // With no children, no children element is written.
        if (num > 0)
        {
            int nextIndent = verbose ? indent + 2 : 0;

            XMLHelper.startTag(out, CHILDREN_TAG.getText(verbose), indent);

            for (TransactionNode child : node.getChildren())
                TransactionNodeContext.writeXML(out, child, nextIndent, verbose);

            XMLHelper.endTag(out, CHILDREN_TAG.getText(verbose), indent);
        }
    }

    /* make a context to read in children */
    ChildNodeListContext(TransactionNode theNode)
    {
        node = theNode;
    }

    /* allow transaction node as child, which should be all the time */
    protected DocumentParser.Context getNextContext(String tag, Attributes attributes)
            throws Exception
    {
        if (TransactionNodeContext.canProcess(tag))
        {
            TransactionNodeContext context = new TransactionNodeContext(attributes, true);
            TransactionNode child = context.getTransactionNode();
            // The parent is linked as soon as the child context is made, before the child's
            // contents are parsed.
            child.setParentTransaction(node);
            return context;
        }

        throw new IllegalArgumentException(
                ModuleVSE.resources.get("autogen.vse.stateful.jpamodel.xml.BodyContext.str.0", new String[]{tag}));
    }

    private TransactionNode node;
}
