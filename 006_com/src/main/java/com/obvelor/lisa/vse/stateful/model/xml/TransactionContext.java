/*
 * Reads and writes a transaction element: its id and enabled flag, then notes, the request and
 * responses in that order. Writing is split into createSet, startElement and finishElement so that
 * TransactionNodeContext can add attributes and insert its own children between the start tag and
 * the shared content. Parsing creates the model object through the overridable createTransaction
 * hook, called from the constructor. After the request child completes, the request is prepared
 * for storage.
 */
package com.obvelor.lisa.vse.stateful.model.xml;

import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.model.Transaction;
import com.obvelor.util.DocumentParser;

import java.io.PrintWriter;

import org.xml.sax.Attributes;

class TransactionContext extends DocumentParser.Context {

    static protected final Tag     TRANSACTION_TAG = new Tag("transaction", "t");
    private static final Attr ENABLED_ATTR = new Attr("enabled", "en");

    private Transaction transaction;

    static boolean canProcess(String tagName) {
        return TRANSACTION_TAG.isUs(tagName);
    }

    static final void writeXML(PrintWriter out, Transaction transaction, int indent, boolean verbose) {
        Attr.Set set = createSet(transaction, verbose);
        
        startElement(out, set, indent, verbose);
        finishElement(out, transaction, indent, verbose);
    }

    static protected final Attr.Set createSet(Transaction transaction, boolean verbose) {
        Attr.Set set = IdContext.createSet(transaction);

        // Only a disabled transaction gets an explicit "false"; enabled ones pass null for this
        // attribute.
        set.add(ENABLED_ATTR, transaction.isEnabled() ? null : "false", verbose);
        
        return set;
    }
    
    static protected final void startElement(PrintWriter out, Attr.Set set, int indent, boolean verbose) {
        XMLHelper.startTag(out, TRANSACTION_TAG.getText(verbose), set, indent); 
    }
    
    /**
     * Writes the children every transaction shares and then closes the element; callers must
     * already have written the start tag with startElement.
     */
    static protected final void finishElement(PrintWriter out, Transaction transaction, int indent, boolean verbose) {
        int nextIndent = verbose ? indent+2 : 0;

        NotesContext.writeXML(out, transaction, nextIndent, verbose);    
        RequestContext.writeXML(out, transaction.getRequest(), nextIndent, verbose);
        ResponsesContext.writeXML(out, transaction, nextIndent, verbose);

        XMLHelper.endTag(out, TRANSACTION_TAG.getText(verbose), indent);
    }

    TransactionContext(Attributes attrs) {
        String enabledAttr = ENABLED_ATTR.getValue(attrs);

        // Called from the constructor, so an override runs before any subclass field initializers
        // and constructor body.
        transaction = createTransaction();

        IdContext.setId(transaction, attrs);
        // A missing attribute means enabled. Otherwise only "true" in any case enables, so "TRUE"
        // enables and "yes" disables.
        transaction.setEnabled(enabledAttr == null ? true : "true".equalsIgnoreCase(enabledAttr));
    }

    protected Transaction createTransaction() {
        return new Transaction();
    }
    
    Transaction getTransaction() {
        return transaction;
    }
    
    @Override
    protected DocumentParser.Context getNextContext(String tag, Attributes attrs) throws Exception {
        if(NotesContext.canProcess(tag)) {
            return new NotesContext(transaction);
        }
        if(RequestContext.canProcess(tag)) {
            // The request object already held by the transaction is filled in place rather than
            // replaced.
            return new RequestContext(transaction.getRequest(), attrs, tag.length());
        } else if(ResponsesContext.canProcess(tag)) {
            return new ResponsesContext(transaction);
        }
        
        // Unknown child tags abort the parse.
        throw new IllegalArgumentException(ModuleVSE.resources.get("autogen.vse.stateful.jpamodel.xml.ParameterListContext.str.8", new String[] { tag }));
    }

    @Override
    protected void childElementComplete(String tag) {
        if(RequestContext.canProcess(tag)) {
            // The request is prepared for storage only once its whole element has been parsed.
            getTransaction().getRequest().prepareForStorage();
        }
    }
}
