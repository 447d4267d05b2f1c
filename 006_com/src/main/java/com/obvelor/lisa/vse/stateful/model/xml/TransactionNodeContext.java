/*
 * Extends transaction parsing and writing to transaction nodes, which add duplicate, current and
 * navigation settings, a child node list and specifics. The node is created through the
 * createTransaction hook during the superclass constructor, and the node attributes are applied
 * afterwards. When writing, child nodes and specifics are emitted between the start tag and the
 * shared notes, request and responses.
 */
package com.obvelor.lisa.vse.stateful.model.xml;

import com.obvelor.lisa.vse.stateful.model.NavigationTolerance;
import com.obvelor.lisa.vse.stateful.model.Transaction;
import com.obvelor.lisa.vse.stateful.model.TransactionNode;
import com.obvelor.util.DocumentParser;

import java.io.PrintWriter;

import org.xml.sax.Attributes;

final class TransactionNodeContext extends TransactionContext {

    /**
     * Has two deprecated names besides its verbose and compact forms.
     */
    private static final Attr   NODE_ATTR = new Attr("node", "nd", "meta", "m");
    private static final Attr   ALLOW_DUPS_ATTR = new Attr("allowDupSpecifics", "ads");
    private static final Attr   DECLINE_BEING_CURRENT_ATTR = new Attr("declineBeingCurrent", "dbc");
    private static final Attr   NAVIGATION_TOLERANCE_ATTR = new Attr("navigationTolerance", "n");

    /**
     * Has no initializer on purpose: it is assigned inside the superclass constructor, and an
     * initializer would run afterwards and reset it.
     */
    private TransactionNode     node;
    /**
     * Decides whether a child node list element is accepted inside this node.
     */
    private boolean             conversational;

    static final void writeXML(PrintWriter out, TransactionNode node, int indent, boolean verbose) {
        Attr.Set set = createSet(node, verbose);

        int nextIndent = verbose ? indent+2 : 0;

        // The node marker is always written as true, so a reader can tell node elements from plain
        // transactions.
        set.add(NODE_ATTR,  Boolean.TRUE, verbose);
        set.add(ALLOW_DUPS_ATTR,  node.isAllowDupSpecifics() ? Boolean.TRUE : Boolean.FALSE, verbose);
        set.add(DECLINE_BEING_CURRENT_ATTR, node.isDeclineBeingCurrent() ? Boolean.TRUE : Boolean.FALSE, verbose);
        set.add(NAVIGATION_TOLERANCE_ATTR, node.getNavigationTolerance(), verbose);
        
        startElement(out, set, indent, verbose);

        ChildNodeListContext.writeXML(out, node, nextIndent, verbose);
        SpecificsListContext.writeXML(out, node, nextIndent, verbose);
        
        finishElement(out, node, indent, verbose);
    }
    
    TransactionNodeContext(Attributes attrs, boolean conversational) {
        super(attrs);

        this.conversational = conversational;

        String ntText = NAVIGATION_TOLERANCE_ATTR.getValue(attrs);
        // An absent attribute falls back to NavigationTolerance.DEFAULT; otherwise the text is
        // resolved by name through valueOf.
        NavigationTolerance nt = ntText == null ? NavigationTolerance.DEFAULT : NavigationTolerance.valueOf(ntText); 

        node.setAllowDupSpecifics(Attr.asBoolean(ALLOW_DUPS_ATTR.getValue(attrs)));
        node.setDeclineBeingCurrent(Attr.asBoolean(DECLINE_BEING_CURRENT_ATTR.getValue(attrs)));
        node.setNavigationTolerance(nt);
    }

    @Override
    protected Transaction createTransaction() {
        node = new TransactionNode();

        return node;
    }
    
    TransactionNode getTransactionNode() {
        return node;
    }
    
    @Override
    protected DocumentParser.Context getNextContext(String tag, Attributes attrs) throws Exception {
        // In a non conversational node a child node list tag falls through to the superclass,
        // which rejects it as unknown.
        if(ChildNodeListContext.canProcess(tag) && conversational) {
            return new ChildNodeListContext(node);
        }

        if(SpecificsListContext.canProcess(tag)) {
            return new SpecificsListContext(node);
        }

        return super.getNextContext(tag, attrs);
    }
}
