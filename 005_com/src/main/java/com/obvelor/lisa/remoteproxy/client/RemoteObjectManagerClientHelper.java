package com.obvelor.lisa.remoteproxy.client;

import com.obvelor.lisa.remoteproxy.common.RemoteObjectInvocationHandler;
import com.obvelor.lisa.remoteproxy.common.RemoteProxyCheckedException;
import com.obvelor.lisa.remoteproxy.ejb.LISARemoteObjectManagerEJB;
import com.obvelor.lisa.test.TestExec;

import java.awt.Component;
import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;
import javax.swing.JOptionPane;

/**
 * Reaches the remote object manager bean of an application server and the EJB local homes it holds.
 */
public class RemoteObjectManagerClientHelper {

    /**
     * JNDI name of the remote object manager bean's home.
     */
    public static final String REMOTE_OBJECT_MANAGER_JNDI_NAME = "LISARemoteObjectManagerEJB";

    private RemoteObjectManagerClientHelper() {
    }

    public static LISARemoteObjectManagerEJB getEJBRemoteObjectManager(TestExec testExec, Context context)
            throws NamingException, RemoteException, CreateException {
        Object ref = context.lookup(REMOTE_OBJECT_MANAGER_JNDI_NAME);
        EJBHome home = (EJBHome) PortableRemoteObject.narrow(ref, EJBHome.class);
        try {
            return (LISARemoteObjectManagerEJB) home.getClass().getMethod("create").invoke(home);
        } catch (InvocationTargetException e) {
            Throwable t = e.getTargetException();
            if (t instanceof CreateException) {
                throw (CreateException) t;
            }
            if (t instanceof RemoteException) {
                throw (RemoteException) t;
            }
            throw new RemoteException(String.valueOf(t), t);
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new RemoteException(REMOTE_OBJECT_MANAGER_JNDI_NAME, e);
        }
    }

    public static LISARemoteObjectManagerEJB getEJBRemoteObjectManagerFromUI(TestExec testExec, Context context, Component parent, String title) {
        try {
            return getEJBRemoteObjectManager(testExec, context);
        } catch (Exception e) {
            JOptionPane.showMessageDialog(parent, String.valueOf(e.getMessage()), title, JOptionPane.ERROR_MESSAGE);
            return null;
        }
    }

    public static RemoteObjectInvocationHandler createEJBLocalHomeObject(LISARemoteObjectManagerEJB remoteObjectManager, String jndiName)
            throws RemoteException, RemoteProxyCheckedException {
        RemoteObjectInvocationHandler invocationHandler = remoteObjectManager.createEJBLocalHomeObject(jndiName);
        invocationHandler.setRemoteObjectClient(remoteObjectManager);
        return invocationHandler;
    }

    public static RemoteObjectInvocationHandler createEJBLocalHomeObjectFromUI(LISARemoteObjectManagerEJB remoteObjectManager, String jndiName,
            Component parent, String title) {
        if (remoteObjectManager == null) {
            return null;
        }
        try {
            return createEJBLocalHomeObject(remoteObjectManager, jndiName);
        } catch (Exception e) {
            JOptionPane.showMessageDialog(parent, String.valueOf(e.getMessage()), title, JOptionPane.ERROR_MESSAGE);
            return null;
        }
    }
}
