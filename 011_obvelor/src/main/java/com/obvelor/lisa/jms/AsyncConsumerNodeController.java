package com.obvelor.lisa.jms;

import com.obvelor.lisa.StepDelegateController;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.DefaultAssertController;
import com.obvelor.lisa.editor.FilterController;

import java.util.ArrayList;
import java.util.Collection;

import javax.swing.Icon;

/**
 * Provides help for the editor to edit the async consumer.  This step does not allow remote
 * execution since the consumer is usually used to tag the last message sent through the
 * producer.  See the {@link com.obvelor.lisa.test.TestNode} class for a description of the
 * methods.
 * 
 *
 */
public class AsyncConsumerNodeController extends StepDelegateController<AsyncConsumerNode> {

	 @NonNls public static final String CLASS = "com.obvelor.lisa.jms.AsyncConsumerNodeController";
     @NonNls public static final String NAME = "AsyncConsumerNodeEditor";
   
    // remote execution is not allowed for this step
    public AsyncConsumerNodeController() {
        // The consumer must run where the paired producer's queue wrapper lives, so remote
        // execution is always turned off.
        setRemoteServerAllowed(false);
    }

    @Override
    protected AsyncConsumerNode createImpl() {
        // Every newly created consumer step gets an invocation assert added to its test node.
        DefaultAssertController.addInvocationAssert(getTestNode());
        return new AsyncConsumerNode();
    }

    @Override
    public Icon getSmallIcon() {
        return ModuleLegacy.resources.getIcon("icon.tctree.asyncconsumernode");
    }

    @Override
    public Icon getLargeIcon() {
        return ModuleLegacy.resources.getIcon("icon.tctree.asyncconsumernode.lg");
    }

    @Override
    public String getEditorName() {
        // Steps saved to disk refer to their editor by this name, so changing it breaks existing
        // tests.
        return NAME;
    }

    @Override
    public Collection getFavoriteFilters() {
        Collection c = new ArrayList();
        c.addAll(FilterController.otherFavorites);
        c.addAll(FilterController.xmlFavorites);
        c.addAll(FilterController.htmlFavorites);
        c.addAll(FilterController.javaFavorites);
        return c;
    }
    
    @Override
    public Collection getFavoriteCheckResults() {
        return FilterController.otherFavorites;
    }
    
    @Override
    public String getHelpString() {
        return ModuleLegacy.resources.get("gui.help.editor.nodes.asyncconsumernode");
    }
}
