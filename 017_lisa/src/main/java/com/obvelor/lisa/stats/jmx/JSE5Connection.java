package com.obvelor.lisa.stats.jmx;

import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;

import java.util.Hashtable;

import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

/**
 * Uses the JSE5 JMX mechanism to access a remote JVM. The remote JVM exposes its
 * platform MBeanServer through a connector, for example when started with:
 *   -Dcom.sun.management.jmxremote \
 *   -Dcom.sun.management.jmxremote.port=9999 \
 *   -Dcom.sun.management.jmxremote.authenticate=false \
 *   -Dcom.sun.management.jmxremote.ssl=false \
 *
 * The connection is built from a JMXServiceURL made of the protocol ("rmi" for RMI,
 * "iiop" for IIOP/CORBA), the host, the port and the jndi name of the server object
 * on the remote resource.
 *
 * You may need to add -Djava.rmi.server.hostname=server.name to the remote JVM's parameters
 * if it uses a non-standard network configuration or has multiple interfaces.
 */

public class JSE5Connection extends JMXAccess {
  
  /**
   * Each setting has a TAG, its key in the ParameterList, a NAME, its display label from the
   * module resources, and where given a DEFAULT.
   */
  private static final String PROTO_TAG = "proto";
  private static final String PROTO_NAME = ModuleJMX.resources.get("stats.jmx.jmxprotocol.name");
  private static final String PROTO_DEFAULT = "rmi";
  private static final String HOST_TAG = "host";
  private static final String HOST_NAME = ModuleJMX.resources.get("stats.jmx.JSE5Connection.vm.host");
  private static final String HOST_DEFAULT = "localhost";
  private static final String PORT_TAG = "port";
  private static final String PORT_NAME = ModuleJMX.resources.get("stats.jmx.JSE5Connection.vm.port");
  private static final String PORT_DEFAULT = "12001";
  private static final String MBEANSERVER_TAG = "jndi";
  private static final String MBEANSERVER_NAME = ModuleJMX.resources.get("stats.jmx.JSE5Connection.jndi.name");
  private static final String MBEANSERVER_DEFAULT = "jmxrmi";
  private static final String USER_TAG = "user";
  private static final String USER_NAME = ModuleJMX.resources.get("stats.jmx.user.name");
  private static final String PWD_TAG = "pwd";
  private static final String PWD_NAME = ModuleJMX.resources.get("stats.jmx.password.name");
  private static final String PROVIDER_TAG = "provider";
  private static final String PROVIDER_NAME = ModuleJMX.resources.get("stats.jmx.provider");
  /**
   * The provider setting is not among the defaults. delegatedConnect reads it and uses it only
   * when it is present and non-empty.
   */
  private static final String PROVIDER_DEFAULT = "";
  
  /** The connector behind the connection last returned by delegatedConnect. */
  private JMXConnector connector;
  
  /** (non-Javadoc)
   * @see com.obvelor.lisa.stats.jmx.JMXConnection#getTypeName()
   */
  public String getTypeName() {
    return ModuleJMX.resources.get("stats.jmx.JSE5Connection.type.name");
  }
  
  /** (non-Javadoc)
   * @see com.obvelor.lisa.stats.jmx.JMXAccess#getDefaultProps()
   */
  @Override
  protected ParameterList getDefaultProps() {
    ParameterList pl = new ParameterList();
    pl.addParameter(new Parameter(PROTO_NAME, PROTO_TAG, PROTO_DEFAULT, String.class));
    pl.addParameter(new Parameter(HOST_NAME, HOST_TAG, HOST_DEFAULT, String.class));
    pl.addParameter(new Parameter(PORT_NAME, PORT_TAG, PORT_DEFAULT, String.class));
    pl.addParameter(new Parameter(USER_NAME, USER_TAG, "", String.class));
    pl.addParameter(new Parameter(PWD_NAME, PWD_TAG, "", String.class));
    pl.addParameter(new Parameter(MBEANSERVER_NAME, MBEANSERVER_TAG, MBEANSERVER_DEFAULT, String.class));
    return pl;
  }
  
  protected Object delegatedConnect() throws Exception {
    ParameterList pl = getProps();
    String protocol = pl.getParameterValue(PROTO_TAG);
    // Throws NumberFormatException for an empty or non-numeric port; connect() reports that as a
    // LisaException.
    Integer portInteger = Integer.valueOf(pl.getParameterValue(PORT_TAG));
    int port = portInteger.intValue();
    String hostname = pl.getParameterValue(HOST_TAG);
    String jndi = pl.getParameterValue(MBEANSERVER_TAG);
    
    // the jndi name attached to /jndi/ derived from protocol and hostname sockets available to that outer interface
    // Joins like this: proto://hostname:port/jndi
    String mserver = "/jndi/" + protocol + "://" + hostname + ":" + port + "/" + jndi;
    
    JMXServiceURL serviceURL = new JMXServiceURL(protocol, hostname, port, mserver);
    Hashtable h = new Hashtable(); // this is a legacy Java object, but works fine here
    String user = pl.getParameterValue(USER_TAG);
    String pwd = pl.getParameterValue(PWD_TAG);
    // Credentials are sent only for a non-empty user, both under the JNDI security keys and as the
    // {user, pwd} String array under jmx.remote.credentials.
    if (!StrUtil.isEmpty(user)) {
      if (StrUtil.isEmpty(pwd)) {
        // support server auth that checks for user alone, password may be unused.
        pwd = "";
      }
      h.put("java.naming.security.principal", user);
      h.put("java.naming.security.credentials", pwd);
      
      String[] credentials = new String[]{user, pwd};
      h.put("jmx.remote.credentials", credentials);
    }
    String provider = pl.getParameterValue(PROVIDER_TAG);
    if (! StrUtil.isEmpty(provider)) {
      h.put("jmx.remote.protocol.provider.pkgs", pl.getParameterValue(PROVIDER_TAG));
    }
    // Only the MBeanServerConnection is returned; the connector is kept so the next connect closes it.
    if (this.connector != null) {
      closeQuietly(this.connector);
      this.connector = null;
    }
    JMXConnector connector = JMXConnectorFactory.connect(serviceURL, h);
    
    // Return the plain MBeanServerConnection; JMXAccess works with either a local
    // MBeanServer or a remote connection.
    Object conn = getMBeanServerConnection(connector);
    this.connector = connector;
    return conn;
  }
}
