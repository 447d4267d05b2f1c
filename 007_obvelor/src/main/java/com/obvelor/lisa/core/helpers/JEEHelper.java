package com.obvelor.lisa.core.helpers;

import com.obvelor.lisa.app.helpers.ModuleHelper;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.gui.WizardPanel;
import com.obvelor.lisa.test.TestExec;

import javax.naming.Context;
import javax.naming.NamingException;

/**
 * JEEHelper interface
 */
public interface JEEHelper extends ModuleHelper {
	/**
	 * The class is named here as a string and loaded when needed, so renaming or moving the
	 * implementation breaks lookup.
	 */
	public final static String HELPER_IMPL_CLASS_NAME = "com.obvelor.lisa.ejb.helpers.JEEHelperImpl";
	
	//Get context object based on jndiFactory, jndiServerUrl, userId and password. 
	public Context getContext(TestExec texec, String jndiServerUrl, String jndiFactory, String jndiPkgPrefixes, String userId, String password)throws NamingException, java.lang.ClassNotFoundException;
	
    //Creates a generic step to alert the user on use of built-in server.
    //Returns a WizardStep which must be added to wp in the module
    public EJBWizardStep createJ2EEConnectWizPanel(WizardPanel wp, TestCaseInfo tinf, TestExec texec, String jndiServerUrl, String jndiFactory, String jndiPkgPrefixes, String jeeUser, String jeeCred);
    /**
     * This overload also takes a vendor name, user and credential, which can fill in those fields
     * in advance.
     */
    public EJBWizardStep createJ2EEConnectWizPanel(WizardPanel wp, TestCaseInfo tinf, TestExec texec, String jndiServerUrl, String jndiFactory, String jndiPkgPrefixes, String jeeUser, String jeeCred, String appServerType, String appServerHost, String appServerPort);
    
}
