package com.obvelor.lisa.swing.common;

import com.obvelor.lisa.swing.common.exceptions.ClientException;
import com.obvelor.lisa.swing.common.testactions.InputSwingTestAction;

import java.io.Serializable;
import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Interface for swing test process manager.  This interface is needed since we 
 * need to get callbacks to know when the swing test program has started
 * and what swing events it is dispatching on the AWT event queue. 
 */
public interface ISwingTestProgramManagerRemote extends Remote 
{
	/**
	 * Inform Swing test server that test program has started 
	 * and all initialization of services has completed
	 */
    public void testProgramProcessStarted(ISwingTestProgramStarterRemote starter) 
    	throws RemoteException;
    
    /**
     * Notify server when the Swing Test Program has started 
     */
    public void testProgramStarted() throws RemoteException;
    
    /**
     * Called by swing test program when a swing event is dispatched on the
     * AWT Event Queue Thread
     */
    public void testProgramEventDispatched(InputSwingTestAction anAction) 
    	throws java.rmi.RemoteException;
    
    /**
     * Notify server when the component hierarchy has changed
     */
    public void testProgramComponentHierarchyChanged() throws RemoteException;
    
    /**
     * Notify server when a property has changed.
     */
    public void testProgramPropertyChanged(String propertyName, 
    		                               Serializable oldValue, 
    		                               Serializable newValue) 
        		throws java.rmi.RemoteException;
    
    /**
     * Retrieve the current test program testing mode
     */
    public TestingMode getTestProgramTestingMode() throws RemoteException;
    /**
     * Set the current test program testing mode
     */
    public void setTestProgramTestingMode(TestingMode testingMode)
    	throws RemoteException, ClientException;
}
