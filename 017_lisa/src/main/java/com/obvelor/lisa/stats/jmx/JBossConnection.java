/*
 * Connects to a JBoss server's MBean server by looking up an RMI adaptor through JNDI and wrapping
 * it in a GenericMBeanServerProxy. Settings live in a ParameterList keyed by the *_TAG constants:
 * getDefaultProps supplies defaults, and makeConnection builds a list from its arguments and hands
 * it to JMXFactory with this class's name. delegatedConnect reads that list, moves a plaintext
 * credential into an encrypted parameter, builds the JNDI environment, looks up the adaptor and
 * returns the proxy.
 */
package com.obvelor.lisa.stats.jmx;

import com.obvelor.util.AESCrypto;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;

/**
 * JMX/RMI connection that pokes at a JBoss server instance.
 */
public class JBossConnection extends JMXAccess {
	private static final String URL_TAG = "url";

    private static final String URL_LABEL = ModuleJMX.resources.get("stats.jmx.JBossConnection.server.naming.url");
    
    private static final String URL_DEFAULT = "jnp://localhost:1099";

    private static final String JNDI_TAG = "jndi";
    
    private static final String JNDI_LABEL = ModuleJMX.resources.get("stats.jmx.JBossConnection.agent.rmi.name");
    
    private static final String JNDI_DEFAULT = "jmx/rmi/RMIAdaptor";

    private static final String CONTEXT_FACTORY_TAG = "contextFactory";
    
    private static final String CONTEXT_FACTORY_LABEL = ModuleJMX.resources.get("stats.jmx.JBossConnection.contextFactory.label");
    
    private static final String CONTEXT_FACTORY_SECURE = "org.jboss.security.jndi.JndiLoginInitialContextFactory";

    private static final String CONTEXT_FACTORY_DEFAULT = "org.jnp.interfaces.NamingContextFactory";

    private static final String SECURITY_PRINCIPAL_TAG = "principal";
    
    private static final String SECURITY_PRINCIPAL_LABEL = ModuleJMX.resources.get("stats.jmx.JBossConnection.principal.label");
    
    private static final String SECURITY_PRINCIPAL_DEFAULT = "";

    private static final String SECURITY_CREDENTIAL_TAG = "credentials";

    /**
     * Tag of the encrypted credential that delegatedConnect writes back in place of the plaintext
     * one; it is absent from the defaults and only appears after a connect with a plaintext
     * credential.
     */
    private static final String SECURITY_CREDENTIAL_ENC_TAG = "credentials_enc";
    
    private static final String SECURITY_CREDENTIAL_LABEL = ModuleJMX.resources.get("stats.jmx.JBossConnection.credentials.label");
    
    private static final String SECURITY_CREDENTIAL_DEFAULT = "";
    
    private static final String SECURITY_PROTOCOL_TAG = "securityProtocol";
    
    private static final String SECURITY_PROTOCOL_LABEL = ModuleJMX.resources.get("stats.jmx.JBossConnection.jaas.label");
    
    private static final String SECURITY_PROTOCOL_DEFAULT = "other";
    
	/**
	 * Null url, jndi and factory fall back to the defaults, while principal, credential and
	 * jaasModule are stored as given, so an empty or null principal means no login.
	 */
	public static JMXConnection makeConnection(String url, String jndi, String factory, String principal, String credential, String jaasModule) 
		throws InstantiationException, IllegalAccessException, ClassNotFoundException {
		if(url == null)
			url = URL_DEFAULT;
		if(jndi == null)
			jndi = JNDI_DEFAULT;
		if(factory == null)
			factory = CONTEXT_FACTORY_DEFAULT;
		
		ParameterList pl = new ParameterList();
		pl.addParameter(new Parameter(JNDI_LABEL, JNDI_TAG, jndi, String.class));
        pl.addParameter(new Parameter(URL_LABEL, URL_TAG, url, String.class));
        pl.addParameter(new Parameter(CONTEXT_FACTORY_LABEL, CONTEXT_FACTORY_TAG, factory, String.class));
        pl.addParameter(new Parameter(SECURITY_PRINCIPAL_LABEL, SECURITY_PRINCIPAL_TAG, principal, String.class));
        pl.addParameter(new Parameter(SECURITY_CREDENTIAL_LABEL, SECURITY_CREDENTIAL_TAG, credential, String.class));    
        pl.addParameter(new Parameter(SECURITY_PROTOCOL_LABEL, SECURITY_PROTOCOL_TAG, jaasModule, String.class));    
        // The fully qualified name of this class is passed along with the built parameter list.
        return JMXFactory.factory("com.obvelor.lisa.stats.jmx.JBossConnection", pl);
	}
	
	public String getTypeName() {
		return ModuleJMX.resources.get("stats.jmx.JBossConnection.type.name");
	}

	protected ParameterList getDefaultProps() {
		ParameterList pl = new ParameterList();
		pl.addParameter(new Parameter(URL_LABEL, URL_TAG, URL_DEFAULT, String.class));
        pl.addParameter(new Parameter(JNDI_LABEL, JNDI_TAG, JNDI_DEFAULT, String.class));
        pl.addParameter(new Parameter(CONTEXT_FACTORY_LABEL, CONTEXT_FACTORY_TAG, CONTEXT_FACTORY_DEFAULT, String.class));
        pl.addParameter(new Parameter(SECURITY_PRINCIPAL_LABEL, SECURITY_PRINCIPAL_TAG, SECURITY_PRINCIPAL_DEFAULT, String.class));
        pl.addParameter(new Parameter(SECURITY_CREDENTIAL_LABEL, SECURITY_CREDENTIAL_TAG, SECURITY_CREDENTIAL_DEFAULT, String.class));    
        pl.addParameter(new Parameter(SECURITY_PROTOCOL_LABEL, SECURITY_PROTOCOL_TAG, SECURITY_PROTOCOL_DEFAULT, String.class));    
        return pl;
	}

	protected Object delegatedConnect() throws Exception {
        // This sets a JVM-wide system property, so every JMX serialization in the process uses the
        // 1.1 serial form from here on, not just this connection.
        System.setProperty("jmx.serial.form","1.1");
        
		String url = getProps().getParameterValue(URL_TAG);
		String jndi = getProps().getParameterValue(JNDI_TAG);
		String factory = getProps().getParameterValue(CONTEXT_FACTORY_TAG);
        String principal = getProps().getParameterValue(SECURITY_PRINCIPAL_TAG);
        String credentials = getProps().getParameterValue(SECURITY_CREDENTIAL_TAG);
		String jaasModule = getProps().getParameterValue(SECURITY_PROTOCOL_TAG);
		
		// plaintext credentials are replaced by an encrypted parameter
		if(StrUtil.isEmpty(credentials)) {
			credentials = getProps().getParameterValue(SECURITY_CREDENTIAL_ENC_TAG);
			// If neither form is set, the credential stays empty.
			if(!StrUtil.isEmpty(credentials))
				credentials = AESCrypto.decrypt(credentials);
		} else {
			// The plaintext value is still used for this connection; only the stored parameter is
			// swapped for its encrypted form so later reads take the branch above.
			String enc = AESCrypto.encrypt(credentials);
			getProps().removeParameter(SECURITY_CREDENTIAL_TAG);
			getProps().addParameter(new Parameter(SECURITY_CREDENTIAL_LABEL, SECURITY_CREDENTIAL_ENC_TAG, enc, String.class));			
		}
		
		// Only the factory gets a fallback here, so an emptied url or jndi parameter is passed
		// through unchanged.
		if(StrUtil.isEmpty(factory))
			factory = CONTEXT_FACTORY_DEFAULT;
		
        Hashtable props = new Hashtable();
        props.put(Context.INITIAL_CONTEXT_FACTORY, factory);
        props.put(Context.PROVIDER_URL, url);
        // URL package prefixes let the naming layer resolve jnp: URLs and JBoss naming contexts.
        props.put("java.naming.factory.url.pkgs", "org.jboss.naming:org.jnp.interfaces");         
        // Credentials and basic authentication are added only when a principal is set, so a
        // credential without a principal is ignored.
        if(!StrUtil.isEmpty(principal)) {
            props.put(Context.SECURITY_PRINCIPAL, principal);
            props.put(Context.SECURITY_CREDENTIALS, credentials);
            props.put(Context.SECURITY_AUTHENTICATION, "basic");
        }
        // The JAAS security domain is passed only when non-empty; the default value is "other".
        if(!StrUtil.isEmpty(jaasModule))
            props.put(Context.SECURITY_PROTOCOL, jaasModule);
        InitialContext context = new InitialContext(props);
        
		Object rmiAdaptor;
		try {
			// On a failed lookup the context is closed before the exception is rethrown to the
			// caller.
			rmiAdaptor = context.lookup(jndi);
		} catch (Exception e) {
			closeQuietly(context);
			throw e;
		}
		
		//use a dynamic proxy to wrap this instance to enforce
		//the proper context loading etc
		Object mbeanServer = GenericMBeanServerProxy.buildServerProxy(rmiAdaptor, getClassLoader());
		return mbeanServer;			
	}
}
