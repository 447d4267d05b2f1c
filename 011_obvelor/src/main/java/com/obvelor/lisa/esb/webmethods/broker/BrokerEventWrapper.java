/*
 * Holds one broker event, either as a DataTree or as a Swing tree root, together with its type
 * name and a clean flag that starts out true. Reading the DataTree through getEventTree clears the
 * flag, and it stays cleared until setClean(true) is called. The XML export reads the field
 * directly and leaves the flag unchanged.
 */
package com.obvelor.lisa.esb.webmethods.broker;

import com.obvelor.lisa.esb.common.data.DataTree;
import com.obvelor.util.XMLObjectSerialization;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * <p>Used to hold a reference to a Broker event tree node.</p>
 */
public class BrokerEventWrapper {

    private String typeName;
    private boolean clean = true;
    private DefaultMutableTreeNode rootEventTreeNode;
    private DataTree eventTree;


    public BrokerEventWrapper() {
    }

    public BrokerEventWrapper(DataTree eventTree) {
        this.eventTree = eventTree;
    }

    /**
     * A null event leaves typeName null; otherwise the name is copied once, and
     * setRootEventTreeNode does not refresh it.
     */
    public BrokerEventWrapper(BETreeNode event) {
        this.rootEventTreeNode = event;
        if (event != null) {
            this.typeName = event.getTypeName();
        }
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public DataTree getEventTree() {
    	clean = false;
        return eventTree;
    }

    public void setEventTree(DataTree eventTree) {
        this.eventTree = eventTree;
    }

    public String getLISAIntCompressedEncodedValue() {
        return null;
    }

    public DefaultMutableTreeNode getRootEventTreeNode() {
        return rootEventTreeNode;
    }

    public void setRootEventTreeNode(DefaultMutableTreeNode rootEventTreeNode) {
        this.rootEventTreeNode = rootEventTreeNode;
    }

    public boolean isClean() {
        return clean;
    }

    public void setClean(boolean clean) {
        this.clean = clean;
    }

    /**
     * Returns null when no DataTree is set, as after the no-argument or BETreeNode constructor.
     */
    public String getEventTreeXMLforTestCaseSave() {
        if (eventTree != null)
            return XMLObjectSerialization.safeObjectToXML(eventTree);
        else
            return null;
    }
}
