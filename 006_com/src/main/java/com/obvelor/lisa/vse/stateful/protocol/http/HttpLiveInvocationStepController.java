/*
 * Provides the controller for the HTTP live invocation step: it takes the icons, editor name and
 * help text from the module resources, creates new steps, and reports which properties the step
 * reads and writes, including those of the shared socket manager.
 */
package com.obvelor.lisa.vse.stateful.protocol.http;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.BaseLiveInvocationStepController;

import java.util.Collection;

import javax.swing.Icon;

public final class HttpLiveInvocationStepController extends BaseLiveInvocationStepController<HttpLiveInvocationStep> {
    @NonNls
    public static final String copyrightNotice = "Copyright 2014 Example Company.  All rights reserved";
    @NonNls
    public static final String CLASS = "com.obvelor.lisa.vse.stateful.protocol.http.HttpLiveInvocationStepController";
    
    @NonNls
    private static final String EDITOR_NAME = ModuleVSE.resources.get("HttpLiveInvocationStepController.Editor.Name");

    public Icon getSmallIcon() {
        return ModuleVSE.resources.getIcon("HttpLiveInvocationStepController.Icon.Small");
    }

    public Icon getLargeIcon() {
        return ModuleVSE.resources.getIcon("HttpLiveInvocationStepController.Icon.Large");    
    }

    public String getEditorName() {
        return EDITOR_NAME;
    }

    public String getHelpString() {
        return ModuleVSE.resources.get("HttpLiveInvocationStepController.Help");
    }

    /**
     * Creates a step with no think time and sets this controller as the next node.
     */
    protected HttpLiveInvocationStep createImpl() {
        HttpLiveInvocationStep step = new HttpLiveInvocationStep();
        setThinkTime(0, 0);
        setNextNode(this);
        return step;
    }

    /**
     * Adds the current-transaction and proxy-prefix properties to those the base class lists, then
     * the socket manager's own.
     */
    public void subFillPropsReferenced(Collection<String> collection) {
        super.subFillPropsReferenced(collection);
        collection.add("lisa.vse.http.current.transaction");
        collection.add("lisa.vse.http.live.invocation.proxy.prefix");

        HttpLiveInvocationStep.SOCKET_MANAGER.getPropertiesReferenced(collection);
    }

    /**
     * Adds the proxy prefix and both response properties to the base class's list, then the
     * properties the socket manager sets.
     */
    public void subFillPropsSet(Collection<String> collection) {
        super.subFillPropsSet(collection);
        collection.add("lisa.vse.http.live.invocation.proxy.prefix");
        collection.add("lisa.vse.live.response");
        collection.add("lisa.vse.response");

        HttpLiveInvocationStep.SOCKET_MANAGER.getPropertiesSet(collection);
    }
}
