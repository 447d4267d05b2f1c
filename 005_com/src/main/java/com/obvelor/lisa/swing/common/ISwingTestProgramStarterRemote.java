package com.obvelor.lisa.swing.common;

import com.obvelor.lisa.remoteproxy.common.RemoteObjectExecuteCall;
import com.obvelor.lisa.remoteproxy.common.RemoteObjectInvocationHandler;
import com.obvelor.lisa.remoteproxy.common.RemoteObjectProperty;
import com.obvelor.lisa.remoteproxy.common.RemoteProxyCheckedException;
import com.obvelor.lisa.swing.common.exceptions.ClientException;
import com.obvelor.lisa.swing.common.id.ComponentId;
import com.obvelor.lisa.swing.common.settings.SwingTestSettings;
import com.obvelor.lisa.swing.common.testactions.InputSwingTestAction;

import java.io.IOException;
import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Remote interface for a class that is responsible for starting the swing test
 * program.  By using a remote object, we can control the thread that every call
 * into this object is executed on since we can forcing our implementing class
 * of this interface to process method calls on a specific thread, such as the 
 * AWT Event Queue Thread.
 */
public interface ISwingTestProgramStarterRemote extends Remote {
	
	/**
	 * Start the swing test program based on the command line arguments.
	 */
	public void startTestProgram(String mainClassName, String name, String[] classpath, String[] args, StartTestProgramOptions options) throws java.rmi.RemoteException, ClientException;
	
	/**
	 * Start applet
	 */
	public void startTestApplet(String appletClassName)
			throws RemoteException, ClientException;

	/**
	 * Start applet
	 */
	public void startTestApplet(String appletClassName, int width, int height,
			String[][] params) throws RemoteException, ClientException;

	/**
	 * All of these run in the test program process and may be dispatched onto a specific thread
	 * such as the AWT event thread.
	 */
	public void startRecording() throws java.rmi.RemoteException, ClientException;

	public void stopRecording() throws java.rmi.RemoteException, ClientException;

	public TestingMode getTestingMode() throws java.rmi.RemoteException;

	public void setTestingMode(TestingMode testingMode) throws java.rmi.RemoteException, ClientException;
	
	/**
	 * Throws ClientException when the action cannot be run on the test program side.
	 */
	public SwingTestActionExecutionResults executeAction(InputSwingTestAction anAction, SwingTestSettings swingTestSettings) 
    	throws java.rmi.RemoteException, ClientException;

	/**
	 * Callers can poll this to wait until queued input events have drained before checking
	 * results.
	 */
	public int getNumberOfQueuedEvents() throws java.rmi.RemoteException;
	
	/**
	 * Declares only IOException; RemoteException is a subclass, so remote failures still surface
	 * here.
	 */
	public byte[] getComponentImage(ComponentId componentId) throws IOException;

	/**
	 * Returns properties of the component by searching the component
	 * hierarchy for the properties.  Can only discover information about
	 *  components managed by this process.
	 */
	public RemoteObjectProperty[] getComponentProperties(ComponentId componentId) throws java.rmi.RemoteException;
	
	/**
	 * Find all the root windows and return component information about them
	 */
	public ComponentInfo[] getRootWindows() throws java.rmi.RemoteException;
	
	/**
	 * Create a remote object proxy for the component specified by the component id
	 */
	public RemoteObjectInvocationHandler createRemoteComponentProxy(ComponentId componentId) throws java.rmi.RemoteException;

	/**
	 * Create a swing component proxy for the specified class.
	 */
	public RemoteObjectInvocationHandler createRemoteProxy(String className) 
			throws java.rmi.RemoteException, RemoteProxyCheckedException;
	
	/**
	 * Invoke the method described in the call
	 */
	public RemoteObjectExecuteCall executeRemoteProxyCall(RemoteObjectExecuteCall theCall, RemoteObjectInvocationHandler invocationHandler, SwingTestSettings swingTestSettings) throws java.rmi.RemoteException, RemoteProxyCheckedException;
}
