package com.obvelor.lisa.swing.server.ui;

import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;

import org.junit.jupiter.api.Test;

import com.obvelor.lisa.dynexec.RemoteProxyDynObject;
import com.obvelor.lisa.remoteproxy.common.RemoteObjectInvocationHandler;
import com.obvelor.lisa.swing.server.testactions.InvokeComponentMethodsSwingTestAction;

/**
 * The editor of an invoke-component-methods action gives back the action it was opened with.
 */
class InvokeComponentMethodsSwingTestActionEditorTest {

    @Test
    void anOpenedActionIsSavedWithItsInvocationHandler() {
        RemoteObjectInvocationHandler handler = new RemoteObjectInvocationHandler(new ArrayList<String>());
        Object proxy = handler.getJavaProxyObject();
        InvokeComponentMethodsSwingTestAction action = new InvokeComponentMethodsSwingTestAction();
        action.setRemoteProxyDynObject(new RemoteProxyDynObject(proxy.getClass(), proxy));

        InvokeComponentMethodsSwingTestActionEditor editor = new InvokeComponentMethodsSwingTestActionEditor(null, action, null);
        InvokeComponentMethodsSwingTestAction saved = (InvokeComponentMethodsSwingTestAction) editor.getTestAction();

        assertSame(handler, saved.getInvocationHandler());
    }
}
