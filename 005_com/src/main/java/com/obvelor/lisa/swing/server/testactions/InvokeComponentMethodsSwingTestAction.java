/*
 * A component test action that holds a remote proxy object and the invocation handler used to call
 * methods on the target component remotely. Reading the handler through its getter attaches a new
 * RemoteObjectManagerSwingClient to it each time. Cloning replaces both held objects with their
 * own clones, so the copy does not share them with the source action.
 */
package com.obvelor.lisa.swing.server.testactions;

import com.obvelor.lisa.dynexec.RemoteProxyDynObject;
import com.obvelor.lisa.remoteproxy.client.RemoteObjectManagerSwingClient;
import com.obvelor.lisa.remoteproxy.common.RemoteObjectInvocationHandler;
import com.obvelor.lisa.swing.common.testactions.ComponentSwingTestAction;

public class InvokeComponentMethodsSwingTestAction extends ComponentSwingTestAction {

    private static final long serialVersionUID = -4985694431334078109L;

    /**
     * Reported through getVersion; it starts at 3 for each new instance.
     */
    private int version = 3;

    private RemoteProxyDynObject remoteProxyDynObject;
    private RemoteObjectInvocationHandler invocationHandler;

    public RemoteProxyDynObject getRemoteProxyDynObject() {
        return remoteProxyDynObject;
    }

    public void setRemoteProxyDynObject(RemoteProxyDynObject remoteProxyDynObject) {
        this.remoteProxyDynObject = remoteProxyDynObject;
    }

    /**
     * Each call with a non-null handler creates a new RemoteObjectManagerSwingClient and sets it
     * on the handler before returning it, so callers always receive a handler with a client
     * attached; a null handler is returned unchanged.
     */
    public RemoteObjectInvocationHandler getInvocationHandler() {
        if (invocationHandler != null) {
            RemoteObjectManagerSwingClient remoteObjectClient = new RemoteObjectManagerSwingClient();
            invocationHandler.setRemoteObjectClient(remoteObjectClient);
        }
        return invocationHandler;
    }

    public void setInvocationHandler(RemoteObjectInvocationHandler invocationHandler) {
        this.invocationHandler = invocationHandler;
    }

    public String paramString() {
        StringBuffer buf = new StringBuffer();
        buf.append(super.paramString()).append(",");
        buf.append("remoteProxyDynObject=").append(getRemoteProxyDynObject()).append(",");
        // Calling the getter here means that building this string also gives the handler a new
        // client.
        buf.append("invocationHandler=").append(getInvocationHandler());
        return buf.toString();
    }

    public String toString() {
        return "Invoke component methods on " + getComponentId();
    }

    public int getVersion() {
        return version;
    }

    /**
     * The handler getter runs on the clone before the handler is replaced, so the handler it
     * references at that point also receives a new client; the clone then gets its own copies of
     * the handler and the proxy object whenever they are non-null.
     */
    public Object clone() throws CloneNotSupportedException {
        InvokeComponentMethodsSwingTestAction clone = (InvokeComponentMethodsSwingTestAction) super.clone();
        if (clone.getInvocationHandler() != null) {
            clone.setInvocationHandler((RemoteObjectInvocationHandler) clone.getInvocationHandler().clone());
        }
        if (clone.getRemoteProxyDynObject() != null) {
            clone.setRemoteProxyDynObject((RemoteProxyDynObject) clone.getRemoteProxyDynObject().clone());
        }
        return clone;
    }
}
