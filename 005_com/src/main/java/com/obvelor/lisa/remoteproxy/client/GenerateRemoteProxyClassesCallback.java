package com.obvelor.lisa.remoteproxy.client;

import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.remoteproxy.common.RemoteObjectInvocationHandler;

import javax.swing.JOptionPane;

/**
 * Makes the Java proxy object of a remote object for an editor, telling the user when that fails.
 */
public class GenerateRemoteProxyClassesCallback {

    private GenerateRemoteProxyClassesCallback() {
    }

    public static Object getJavaProxyObjectFromUI(RemoteObjectInvocationHandler invocationHandler, String title, TestCaseInfo testCaseInfo) {
        try {
            return invocationHandler.getJavaProxyObject();
        } catch (RuntimeException e) {
            JOptionPane.showMessageDialog(null, String.valueOf(e.getMessage()), title, JOptionPane.ERROR_MESSAGE);
            throw e;
        }
    }
}
