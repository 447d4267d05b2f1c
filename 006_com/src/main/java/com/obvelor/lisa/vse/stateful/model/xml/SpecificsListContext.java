/*
 * Reads and writes the specifics list of a transaction node, one transaction element per specific.
 * While parsing, each child becomes a plain Transaction linked to the owning node through
 * setParentTransaction. Writing is skipped when the node has no specifics.
 */
package com.obvelor.lisa.vse.stateful.model.xml;

import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.model.Transaction;
import com.obvelor.lisa.vse.stateful.model.TransactionNode;
import com.obvelor.util.DocumentParser;

import java.io.PrintWriter;

import org.xml.sax.Attributes;

final class SpecificsListContext extends DocumentParser.Context {

    private static final Tag SPECIFICS_TAG = new Tag("specifics", "sp");
    
    /**
     * The node that owns every specific parsed by this context.
     */
    private TransactionNode node;

    static boolean canProcess(String tagName) {
        return SPECIFICS_TAG.isUs(tagName);
    }

    static final void writeXML(PrintWriter out, TransactionNode node, int indent, boolean verbose) {
        if(node.getSpecifics().size() > 0) {
            int nextIndent = verbose ? indent+2 : 0;

            XMLHelper.startTag(out, SPECIFICS_TAG.getText(verbose), indent);

            for(Transaction transaction : node.getSpecifics()) {
                // Specifics are written as plain transactions, without node attributes, child
                // lists or nested specifics.
                TransactionContext.writeXML(out, transaction, nextIndent, verbose);
            }

            XMLHelper.endTag(out, SPECIFICS_TAG.getText(verbose), indent);
        }
    }
    
    SpecificsListContext(TransactionNode node) { 
        this.node = node;
    }

    @Override
    protected DocumentParser.Context getNextContext(String tag, Attributes attrs) throws Exception {
        if(TransactionContext.canProcess(tag)) {
            // A plain TransactionContext is used, so a specifics entry cannot itself hold child
            // nodes or specifics.
            TransactionContext context = new TransactionContext(attrs);

            // The only link made here is setParentTransaction; nothing in this method adds the
            // transaction to the node's list.
            context.getTransaction().setParentTransaction(node);

            return context;
        }
        
        throw new IllegalArgumentException(ModuleVSE.resources.get("autogen.vse.stateful.jpamodel.xml.BodyContext.str.0", new String[] { tag }));
    }
}
