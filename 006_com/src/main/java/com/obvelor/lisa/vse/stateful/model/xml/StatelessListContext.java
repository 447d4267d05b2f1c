/*
 * Reads and writes the statelessTransactions list of a service image. Each child transaction
 * element becomes a TransactionNode added to the image's stateless list as soon as its start tag
 * is seen. Writing delegates each node to TransactionNodeContext and leaves the wrapper out when
 * the list is empty.
 */
package com.obvelor.lisa.vse.stateful.model.xml;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.model.ServiceImage;
import com.obvelor.lisa.vse.stateful.model.TransactionNode;
import com.obvelor.util.DocumentParser;

import java.io.PrintWriter;

import org.xml.sax.Attributes;

final class StatelessListContext extends DocumentParser.Context {

    @NonNls
    public static final String STATELESS_TRANSACTIONS = "statelessTransactions";
    @NonNls
    public static final String ST = "st";

    /**
     * Matches either the long name or its short form "st".
     */
    private static final Tag STATELESS_TAG = new Tag(STATELESS_TRANSACTIONS, ST);
    
    private ServiceImage serviceImage;

    static boolean canProcess(String tagName) {
        return STATELESS_TAG.isUs(tagName);
    }

    static final void writeXML(PrintWriter out, ServiceImage serviceImage, int indent, boolean verbose) {
        // An image with no stateless transactions writes no wrapper element at all.
        if(serviceImage.getStatelessTransactions().size() > 0) {
            int nextIndent = verbose ? indent+2 : 0;
            
            XMLHelper.startTag(out, STATELESS_TAG.getText(verbose), indent);

            for(TransactionNode node : serviceImage.getStatelessTransactions()) {
                TransactionNodeContext.writeXML(out, node, nextIndent, verbose); 
            }

            XMLHelper.endTag(out, STATELESS_TAG.getText(verbose), indent);
        }
    }
    
    StatelessListContext(ServiceImage serviceImage) { 
        this.serviceImage = serviceImage;
    }

    @Override
    protected DocumentParser.Context getNextContext(String tag, Attributes attrs) throws Exception {
        if(TransactionNodeContext.canProcess(tag)) {
            // Stateless nodes are built with conversational false, so TransactionNodeContext
            // rejects child node lists inside them.
            TransactionNodeContext context = new TransactionNodeContext(attrs, false);

            // The node is added before its content is parsed, and the same object is filled in as
            // parsing continues.
            serviceImage.addStatelessTransaction(context.getTransactionNode());
            
            return context;
        }
        
        throw new IllegalArgumentException(ModuleVSE.resources.get("autogen.vse.stateful.jpamodel.xml.BodyContext.str.0", new String[] { tag }));
    }
}
