/*
 * Base editor controller shared by JMS node steps. It fixes the editor name, help key and icons,
 * and builds the favourite filter and assertion lists from the static collections held by
 * FilterController and AssertControllerBase. After the inherited migration it decides whether the
 * step may run on a remote server, based on the step's async property key.
 */
package com.obvelor.lisa.jms;

import com.obvelor.lisa.StepDelegateController;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.AssertControllerBase;
import com.obvelor.lisa.editor.FilterController;
import com.obvelor.util.StrUtil;

import java.util.ArrayList;
import java.util.Collection;

import javax.swing.Icon;

/**
 * JMS Controller helper for editing JMS nodes in the editor.
 *
 */
public abstract class AbstractJMSNodeController<K extends JMSNode> extends StepDelegateController<K> {
    
    @NonNls public static final String NAME = "JMSNodeEditor";
    /**
     * These connection-type labels are read from the resource bundle once, when the class loads,
     * so their text depends on the bundle present at that moment.
     */
    public static final String JNDI_CONN_TYPE = ModuleLegacy.resources.get("jms.editor.jndiconn.type");
    public static final String MQ_CONN_TYPE = ModuleLegacy.resources.get("jms.editor.mqconn.type");
    public static final String TIBRV_CONN_TYPE = ModuleLegacy.resources.get("jms.editor.tibrvconn.type");
    public static final String WMBROKER_CONN_TYPE = ModuleLegacy.resources.get("jms.editor.wmbroker.type");
    public static final String SONIC_CONN_TYPE = ModuleLegacy.resources.get("jms.editor.sonic.type");
    
    @Override
    public Icon getSmallIcon() {
        return ModuleLegacy.resources.getIcon("icon.tctree.jms");
    }

    @Override
    public Icon getLargeIcon() {
        return ModuleLegacy.resources.getIcon("icon.tctree.jms.lg");
    }

    /* (non-Javadoc)
     * @see com.obvelor.lisa.editor.StepController#migrate(java.lang.Object)
     */
    @Override
    public void migrate(Object tn) {
        super.migrate(tn);
        // This runs after the base migration so the flag reflects the migrated step: an empty
        // async property key allows remote execution, and any non-empty key forbids it.
        setRemoteServerAllowed(StrUtil.isEmpty(getStep().getAsyncPropKey()));
    }

    /* (non-Javadoc)
     * @see com.obvelor.lisa.editor.StepController#getHelpString()
     */
    @Override
    public String getHelpString() {
        return ModuleLegacy.resources.get("gui.help.editor.nodes.jmsnode");
    }
    
    /* (non-Javadoc)
     * @see com.obvelor.lisa.editor.StepController#getFavoriteFilters()
     */
    @Override
    public Collection getFavoriteFilters() {
        // A new list is built on each call, so callers can change it without altering the shared
        // static favourites; entries come in the order other, XML, then Java.
        Collection c = new ArrayList();
        c.addAll(FilterController.otherFavorites);
        c.addAll(FilterController.xmlFavorites);
        c.addAll(FilterController.javaFavorites);
        return c;
    }
    
    /* (non-Javadoc)
     * @see com.obvelor.lisa.editor.StepController#getFavoriteCheckResults()
     */
    @Override
    public Collection getFavoriteCheckResults() {
        // As with the filters, a fresh list holds the HTML favourites followed by the other
        // favourites.
        Collection c = new ArrayList();
        c.addAll(AssertControllerBase.htmlFavorites);
        c.addAll(AssertControllerBase.otherFavorites);
        return c;
    }

    /**
     * ensure the "editor" element does not change names.
     */
    @Override
    public String getEditorName() {
        // The literal equals NAME, and the javadoc requires it to stay fixed because it names the
        // "editor" element.
        return "JMSNodeEditor"; // This cannot change!!!
    }

}
