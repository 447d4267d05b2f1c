/*
 * Implements the JEEHelper interface by handing work to EJB classes. Context lookup goes straight
 * to the static EJBNode.getContext, while each wizard-step factory copies the JNDI settings and
 * credentials into a new EJBNode and wraps it in a J2EEConnectWizPanel, returned as an
 * EJBWizardStep.
 */
package com.obvelor.lisa.ejb.helpers;

import com.obvelor.lisa.core.helpers.EJBWizardStep;
import com.obvelor.lisa.core.helpers.JEEHelper;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.ejb.EJBNode;
import com.obvelor.lisa.ejb.J2EEConnectWizPanel;
import com.obvelor.lisa.gui.WizardPanel;
import com.obvelor.lisa.test.TestExec;

import javax.naming.Context;
import javax.naming.NamingException;

/**
 * JEE specific helper
 * 
 */
public class JEEHelperImpl implements JEEHelper {

	/**
	 * Adds nothing of its own, so a NamingException or ClassNotFoundException from
	 * EJBNode.getContext reaches the caller unchanged.
	 */
	public Context getContext(TestExec ts, String jndiServerURL, String jndiFactory, String jndiPkgPrefixes, String user, String password) throws NamingException, ClassNotFoundException {
		return EJBNode.getContext(ts, jndiServerURL, jndiFactory, jndiPkgPrefixes, user, password);
	}

	public EJBWizardStep createJ2EEConnectWizPanel(WizardPanel wp, TestCaseInfo tc, TestExec ts, String jndiServerURL, String jndiFactory, String jndiPkgPrefixes, String user,
			String password) {
		// A new node is built on each call, so panels from separate calls do not share connection
		// settings.
		EJBNode ejbNode = new EJBNode();
		ejbNode.setJndiServerURL(jndiServerURL);
		ejbNode.setJndiFactory(jndiFactory);
		ejbNode.setJndiPkgPrefixes(jndiPkgPrefixes);
		ejbNode.setUser(user);
		ejbNode.setPassword(password);
		EJBWizardStep ejbConnectionPanel = new J2EEConnectWizPanel(wp, tc, ts, ejbNode);
		return (ejbConnectionPanel);
	}
	
	public EJBWizardStep createJ2EEConnectWizPanel(WizardPanel wp, TestCaseInfo tc, TestExec ts, String jndiServerURL, String jndiFactory, String jndiPkgPrefixes, String user,
			String password, String appServerType, String appServerHost, String appServerPort) {
		EJBNode ejbNode = new EJBNode();
		ejbNode.setJndiServerURL(jndiServerURL);
		ejbNode.setJndiFactory(jndiFactory);
		ejbNode.setJndiPkgPrefixes(jndiPkgPrefixes);
		ejbNode.setUser(user);
		ejbNode.setPassword(password);
		// The node is set up the same way as in the shorter overload; the application server type,
		// host and port go to the panel rather than to the node.
		EJBWizardStep ejbConnectionPanel = new J2EEConnectWizPanel(wp, tc, ts, ejbNode, appServerType, appServerHost, appServerPort);
		return (ejbConnectionPanel);
	}
}
