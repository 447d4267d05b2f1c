/*
 * Abstract wizard step that exposes the app server and JNDI connection settings a user entered,
 * including a built-in-server flag, credentials, and the server type, host and port as strings.
 */
package com.obvelor.lisa.core.helpers;

import com.obvelor.lisa.gui.WizardStep;

/**
 * EJBWizardStep abstract class
 */
public abstract class EJBWizardStep extends WizardStep {
	
    public abstract boolean getBuiltInServerOption();
    public abstract String getAppServerType();
    public abstract String getAppServerHost();
    public abstract String getAppServerPort();
    public abstract String getJndiFactory();
    public abstract String getJndiServerURL();
    
    public abstract String getUser();
    public abstract String getPassword();
}
