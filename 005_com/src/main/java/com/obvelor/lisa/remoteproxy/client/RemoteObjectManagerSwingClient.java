/*
 * Serves remote proxy requests for Swing tests by handing them to the SwingTestProgramManager
 * singleton. A SwingTestSettings object set on the client beforehand goes along with every proxy
 * call it executes, so callers set it before routing calls through the client. Creating a proxy
 * does not need a running test program, but executing a call does.
 */
package com.obvelor.lisa.remoteproxy.client;

import com.obvelor.lisa.remoteproxy.common.GUID;
import com.obvelor.lisa.remoteproxy.common.RemoteObjectExecuteCall;
import com.obvelor.lisa.remoteproxy.common.RemoteObjectInvocationHandler;
import com.obvelor.lisa.remoteproxy.common.RemoteProxyCheckedException;
import com.obvelor.lisa.remoteproxy.common.RemoteProxyException;
import com.obvelor.lisa.swing.common.settings.SwingTestSettings;
import com.obvelor.lisa.swing.server.SwingTestProgramManager;
import com.obvelor.lisa.swing.server.exceptions.ServerRuntimeException;

import java.io.Serializable;
import java.rmi.RemoteException;

public class RemoteObjectManagerSwingClient
    implements IRemoteObjectManagerClient, Serializable {

    /**
     * Passed to executeTestProgramRemoteProxyCall on every executed call; it stays null until
     * setSwingTestSettings is called, and is then passed as null.
     */
    private SwingTestSettings swingTestSettings;

    private static final long serialVersionUID = -5995725634542201434L;

    public RemoteObjectManagerSwingClient() {
        super();
    }

    /**
     * Asks the manager to build the proxy handler for the named type; unlike
     * executeRemoteProxyCall, it does not check that the test program is running.
     */
    public RemoteObjectInvocationHandler createRemoteProxyFromTypeName(String typeName) throws
                                                                                       RemoteException,
                                                                                       RemoteProxyCheckedException {

        return
SwingTestProgramManager.getInstance().createTestProgramRemoteProxy(typeName);
    }

    /**
     * Fails with ServerRuntimeException when the test program is not running. Otherwise the
     * manager runs the call with this client's settings, and the call object it returns is passed
     * back.
     */
    public RemoteObjectExecuteCall executeRemoteProxyCall(RemoteObjectExecuteCall executableCall,
                                                          RemoteObjectInvocationHandler invocationHandler) throws
                                                                                                           RemoteException,
                                                                                                           RemoteProxyCheckedException {
        SwingTestProgramManager swingTestProgramManager = SwingTestProgramManager.getInstance();
        if (!swingTestProgramManager.isTestProgramRunning()) {
            throw new ServerRuntimeException("The test program isn't running.");
        }
        return
swingTestProgramManager.executeTestProgramRemoteProxyCall(executableCall,
                                                          invocationHandler,
                                                          getSwingTestSettings());
    }

    public boolean removeObject(GUID remoteObjectGUID) throws RemoteException {
        throw new RemoteProxyException("Method not implemented.");
    }

    public SwingTestSettings getSwingTestSettings() {
        return swingTestSettings;
    }

    public void setSwingTestSettings(SwingTestSettings swingTestSettings) {
        this.swingTestSettings = swingTestSettings;
    }

}
