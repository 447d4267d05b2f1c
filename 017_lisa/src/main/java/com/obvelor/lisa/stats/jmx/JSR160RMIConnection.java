/*
 * Opens a JSR-160 RMI connection from host, port, jndi, user and password properties, each
 * resolved through TestExec.lookupLisaPropsValue before use. delegatedConnect builds the service
 * URL, attaches credentials only when a user is given, and wraps the resulting connection with
 * GenericMBeanServerProxy using this object's class loader. The wrapped object is handed back to
 * JMXAccess.connect, which stores it as a server or as a connection depending on its type.
 * makeJSR160RMIConnection creates a configured instance through JMXFactory.
 */
package com.obvelor.lisa.stats.jmx;

import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;

import java.util.HashMap;
import java.util.Map;

import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

/**
 * Implementation of the JSR-160 mechanisms to access a remote JMX vending agent.
 * 
 * On the server side, a JMXConnectorServer is registered against an RMI registry, making
 * the MBeanServer reachable by anything that has a JMXConnector:
 *   JMXConnectorServer cs = JMXConnectorServerFactory.newJMXConnectorServer(serviceURL, null, mbs);
 *   cs.start();
 * 
 * Starting multiple MBean Servers (jndi names) on the same hostname may require
 * -Djava.rmi.server.hostname=<hostname> in the startup of the target server; otherwise
 * later registrations can fail with a java.rmi.ConnectException.
 *
 */

public class JSR160RMIConnection extends JMXAccess {
  
  /**
   * Used when the port property resolves to an empty value.
   */
  private static final String DEFAULT_JMX_PORT = "2099";
  protected static final String HOST_TAG = "host";
  protected static final String HOST_NAME = ModuleJMX.resources.get("stats.jmx.JSR160RMIConnection.rmi.naming.host");
  protected static final String PORT_TAG = "port";
  protected static final String PORT_NAME = ModuleJMX.resources.get("stats.jmx.JSR160RMIConnection.rmi.naming.port");
  protected static final String JNDI_TAG = "jndi";
  protected static final String JNDI_NAME = ModuleJMX.resources.get("stats.jmx.JSR160RMIConnection.agent.rmi.name");
  protected static final String USER_TAG = "user";
  protected static final String USER_NAME = ModuleJMX.resources.get("stats.jmx.user.name");
  protected static final String PWD_TAG = "pwd";
  protected static final String PWD_NAME = ModuleJMX.resources.get("stats.jmx.password.name");
  
  /**
   * Builds the property list from the given values as they are, with no defaults applied, and lets
   * JMXFactory create the instance from the class name.
   */
  public static JMXConnection makeJSR160RMIConnection(String host, String port, String jndi, String user, String pwd) throws InstantiationException, IllegalAccessException, ClassNotFoundException {
    ParameterList pl = new ParameterList();
    pl.addParameter(new Parameter(HOST_NAME, HOST_TAG, host, String.class));
    pl.addParameter(new Parameter(PORT_NAME, PORT_TAG, port, String.class));
    pl.addParameter(new Parameter(JNDI_NAME, JNDI_TAG, jndi, String.class));
    pl.addParameter(new Parameter(USER_NAME, USER_TAG, user, String.class));
    pl.addParameter(new Parameter(PWD_NAME, PWD_TAG, pwd, String.class));
    return JMXFactory.factory(JSR160RMIConnection.class.getName(), pl);
  }
  
  public String getTypeName() {
    return ModuleJMX.resources.get("stats.jmx.JSR160RMIConnection.type.name");
  }
  
  /** (non-Javadoc)
   * @see com.obvelor.lisa.stats.jmx.JMXAccess#getDefaultProps()
   */
  protected ParameterList getDefaultProps() {
    // Every default is empty; only the port gets a fallback, applied later in delegatedConnect.
    ParameterList pl = new ParameterList();
    pl.addParameter(new Parameter(HOST_NAME, HOST_TAG, "", String.class));
    pl.addParameter(new Parameter(PORT_NAME, PORT_TAG, "", String.class));
    pl.addParameter(new Parameter(JNDI_NAME, JNDI_TAG, "", String.class));
    pl.addParameter(new Parameter(USER_NAME, USER_TAG, "", String.class));
    pl.addParameter(new Parameter(PWD_NAME, PWD_TAG, "", String.class));
    return pl;
  }
  
  protected Object delegatedConnect() throws Exception {
    ParameterList props = getProps();
    
    String nameHost = TestExec.lookupLisaPropsValue(props.getParameterValue(HOST_TAG));
    String port = TestExec.lookupLisaPropsValue(props.getParameterValue(PORT_TAG)); 
    if (StrUtil.isEmpty(port)) {
      port = DEFAULT_JMX_PORT;
    }
    String jndi = TestExec.lookupLisaPropsValue(props.getParameterValue(JNDI_TAG));
    // User and password are passed through safeString before lookup, so a missing value is handled
    // the same way as an empty one.
    String user = TestExec.lookupLisaPropsValue(StrUtil.safeString(props.getParameterValue(USER_TAG)));
    String pwd = TestExec.lookupLisaPropsValue(StrUtil.safeString(props.getParameterValue(PWD_TAG)));
    
    String serverProtocol = "rmi"; // rmi or iiop
    // A leading slash is ensured so that the jndi name joins the port correctly, for example
    // "jmxrmi" becomes "/jmxrmi".
    if (!jndi.startsWith("/")) {
      jndi = "/"+jndi;
    }
    JMXServiceURL url = new JMXServiceURL("service:jmx:" + serverProtocol + "://" +nameHost+ "/jndi/rmi://" +nameHost+ ":" +port+ jndi);
    Map env = null;
    
    // The environment stays null without a user. With a user, the password is coerced to a
    // non-null string inside the credentials pair.
    if (! StrUtil.isEmpty(user)) {
      env = new HashMap();
      String[] credentials = new String[] {user, StrUtil.safeString(pwd)};
      env.put("jmx.remote.credentials", credentials);
    }
    
    JMXConnector connector = JMXConnectorFactory.connect(url, env);
    // If fetching the connection fails, getMBeanServerConnection closes the connector before
    // rethrowing the failure.
    Object connection = getMBeanServerConnection(connector);
    
    // convert from plain connection to capable instance of MBeanServer
    Object svr = GenericMBeanServerProxy.buildServerProxy(connection, getClassLoader());
    return svr;
  }
}
