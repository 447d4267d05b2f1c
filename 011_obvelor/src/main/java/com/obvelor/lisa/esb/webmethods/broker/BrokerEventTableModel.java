/*
 * Tree-table model with a name column and a value column, whose node tree is built by BEUtils from
 * a BrokerTypeDef, a BrokerEvent or a DataTree. The constructors choose the tree builder by the
 * argument's type. setEvent replaces the root with a tree built the same way and fires
 * nodeStructureChanged so the view rebuilds. The editable flag gates isCellEditable for both
 * columns.
 */
package com.obvelor.lisa.esb.webmethods.broker;

import COM.activesw.api.client.BrokerEvent;
import COM.activesw.api.client.BrokerTypeDef;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.esb.ModuleESB;
import com.obvelor.lisa.esb.common.data.DataTree;
import com.garvarix.asc.treetable.DefaultTreeTableModel;

import java.awt.Component;

import javax.swing.tree.TreeNode;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BrokerEventTableModel extends DefaultTreeTableModel{
    protected static Log log = LogFactory.getLog("com.obvelor.lisa.esb.webmethods.broker.BrokerEventTableModel"); //$NON-NLS-1$
    public static final int KEY_COL = 0;
    public static final int VALUE_COL = 1;    
    @NonNls
    public static final String TOP = "top";
    
    /**
     * Loaded once from resources when the class initializes. Its two entries set getColumnCount
     * and the header names for KEY_COL and VALUE_COL.
     */
    static String[] COL_NAMES = { ModuleESB.resources.get("autogen.esb.webmethods.broker.BrokerEventTableModel.str.1", new String[] {}),   //$NON-NLS-1$
            ModuleESB.resources.get("autogen.esb.webmethods.broker.BrokerEventTableModel.str.2", new String[] {}) };//$NON-NLS-1$

    private Component owner;
    private boolean editable = true;  

    /**
     * After setEvent at most one of brokerTypeDef and brokerEvent is set. The DataTree constructor
     * and the DataTree path of setEvent leave both null.
     */
    private BrokerTypeDef brokerTypeDef;  
    private BrokerEvent brokerEvent;
    
    public BrokerEventTableModel(BrokerTypeDef event) throws Exception {
        super(BEUtils.eventDef2Tree(TOP,event,null));
        brokerTypeDef = event;
    }
    public BrokerEventTableModel(BrokerEvent event) throws Exception {
        super(BEUtils.event2Tree(TOP,event,null,false));
        brokerEvent = event;
    }
    public BrokerEventTableModel(DataTree event) throws Exception {
        super(BEUtils.dataTree2Tree("top", event.getRootElement(), null, false));
    }

    public void setEvent(Object event) {
    	if(event instanceof BrokerTypeDef){	
	        brokerEvent = null;	
	        brokerTypeDef = (BrokerTypeDef) event;
	        root = BEUtils.eventDef2Tree(TOP,brokerTypeDef,null);
    	} else if(event instanceof BrokerEvent){
    		brokerTypeDef = null;
    		brokerEvent = (BrokerEvent)event;
    		root = BEUtils.event2Tree(TOP,brokerEvent,null, false);
    	}
    	else{
    		brokerTypeDef = null;
    		brokerEvent = null;
    		// Any object that is not a type def or a BrokerEvent is cast to DataTree and fails
    		// with ClassCastException if it is neither.
    		root = BEUtils.dataTree2Tree("top", ((DataTree)event).getRootElement(), null, false);
    	}
        nodeStructureChanged(root);
    }
    public Object getEventObject() {
        // The type def takes precedence. A model built from a DataTree returns null.
        if (brokerTypeDef != null)
            return brokerTypeDef;
        else
            return brokerEvent;
    }
    public void setEditable(boolean editable) {
        this.editable = editable;
    }
    public boolean getEditable() {
        return editable;
    }
    public void refresh() {
        if (root == null)
            return;
        nodeStructureChanged(root);
    }
    public void refresh(TreeNode node) {
        if (node == null)
            return;
        nodeStructureChanged(node);
    }
    public int getColumnCount() {
        return COL_NAMES.length;
    }

    public boolean isCellEditable(Object o, int col) {
        if (!editable)
            return false;
        // Column indexes other than KEY_COL and VALUE_COL are never editable.
        switch (col) {
        case KEY_COL:
            return true;
        case VALUE_COL:
            return true;
        }
        return false;
    }

    public String getColumnName(int col) {
        return COL_NAMES[col];
    }
}
