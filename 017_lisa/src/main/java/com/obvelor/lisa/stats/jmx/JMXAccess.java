/*
 * Provides the shared JMX access layer, where a subclass's delegatedConnect supplies either a
 * local MBeanServer or a remote MBeanServerConnection, and every query is routed to whichever one
 * was obtained. Each public query first calls connect, sets the thread context class loader to the
 * configured loader for the call, and restores the previous loader in finally. Composite
 * attributes are flattened into names of the form "attribute:key", which getAttribValue later
 * splits to read a single item. Failures become LisaException carrying a message from
 * describeTheProblem, except in getAttribValue, which logs the failure and returns null.
 * Properties are created lazily from getDefaultProps and can be written out as XML.
 */
package com.obvelor.lisa.stats.jmx;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.Utilities;
import com.obvelor.util.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.UndeclaredThrowableException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeType;
import javax.management.remote.JMXConnector;
import javax.naming.Context;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Abstract base class for use in accessing the JMX MBean server.
 */

public abstract class JMXAccess implements JMXConnection {
  
  /**
   * Static and shared by all instances; describeTheProblem also writes to it when debug logging is
   * enabled.
   */
  protected static Log log = LogFactory.getLog(JMXAccess.class.getName());
  /**
   * connect assigns at most one of these two fields; while both are null the object is not
   * connected, and each query method branches on whether mBeanServer is set.
   */
  private MBeanServer mBeanServer;	// local server
  private MBeanServerConnection mBeanServerConnection;	// remote server
  /**
   * Installed as the context class loader during connect, getProps and each query; it stays null
   * until setClassLoader is called.
   */
  private ClassLoader loader;
  /**
   * Filled by setProps, or on first use by getProps from getDefaultProps.
   */
  private ParameterList props;
  
  /* Maps primitive type names to their classes, since Class.forName cannot resolve them.
   */
  private static final Map<String, Class<?>> primitiveClasses = new HashMap<String, Class<?>>();
  static {
    // isCompositeType checks this map before it calls Class.forName.
    primitiveClasses.put("byte", byte.class);
    primitiveClasses.put("short", short.class);
    primitiveClasses.put("char", char.class);
    primitiveClasses.put("int", int.class);
    primitiveClasses.put("long", long.class);
    primitiveClasses.put("float", float.class);
    primitiveClasses.put("double", double.class);
    primitiveClasses.put("boolean", boolean.class);
  }
  
  public void setClassLoader(ClassLoader l) {
    loader = l;
  }
  
  public ClassLoader getClassLoader() {
    return loader;
  }
  
  public String getClassName() {
    return getClass().getName();
  }
  
  public void testConnect() throws LisaException {
    connect();
  }
  /**
   * Does work only while neither connection field is set, so after a success later calls do
   * nothing. After a failure both fields stay null and the next call tries again. A result that is
   * not an MBeanServer is cast to MBeanServerConnection, and a ClassCastException from that cast
   * is wrapped like any other failure.
   */
  private void connect() throws LisaException {
    
    if (mBeanServer == null && mBeanServerConnection == null) {
      ClassLoader l = Thread.currentThread().getContextClassLoader();
      try {
      	// delegatedConnect runs with the configured loader, so connector or provider classes are
      	// resolved through that loader.
      	Thread.currentThread().setContextClassLoader(loader);
      	Object c = delegatedConnect();
      	if (c instanceof MBeanServer) {
      		mBeanServer = (MBeanServer)c;
      	} else {
      		mBeanServerConnection = ((MBeanServerConnection) c);
      	}
      } catch (Throwable tw) {
        throw new LisaException(describeTheProblem(tw), tw);
      } finally {
        // The caller's loader is restored whether the connection succeeds or fails.
        Thread.currentThread().setContextClassLoader(l);
      }
    }
  }
    
  public void setProps(ParameterList props) {
    this.props = props;
  }
  
  public ParameterList getProps() {
    // Defaults are built only once; a later setProps replaces the cached list.
    if (props == null) {
      ClassLoader l = Thread.currentThread().getContextClassLoader();
      try {
        Thread.currentThread().setContextClassLoader(loader);
        props = getDefaultProps();
      }
      finally {
        Thread.currentThread().setContextClassLoader(l);
      }
    }
    return props;
  }
  
  public TreeModel hashTreeOfDomainsAndObjects(String domainMatch) throws LisaException {
    connect();
    ClassLoader old = Thread.currentThread().getContextClassLoader();
    Thread.currentThread().setContextClassLoader(loader);
    try {
      // The pattern is chosen this way: an empty or null match gives "*:*", "java.lang" gives
      // "java.lang:*", and a text that already contains ':' is used as given.
      ObjectName dq = new javax.management.ObjectName(StrUtil.isEmpty(domainMatch) ? "*:*"
          : (domainMatch.indexOf(':') == -1 ? domainMatch + ":*" : domainMatch));
      // DefaultMutableTreeNode cache of ObjectName domains in the MBeanServer
      HashMap<String, DefaultMutableTreeNode> dcache = new HashMap<String, DefaultMutableTreeNode>(128);
      // Produces a tree of root, then one node per domain, then one leaf per object name string.
      // Leaf order follows the iteration order of the query result set.
      DefaultMutableTreeNode root = new DefaultMutableTreeNode("JMX Domains", true); // do children quickly
      Set<ObjectName> names = null;
      if (mBeanServer != null) {
      	names = mBeanServer.queryNames(dq, null);
      } else {
      	names = mBeanServerConnection.queryNames(dq, null);
      }
      Iterator<ObjectName> i = names.iterator();
      while (i.hasNext()) {
        ObjectName on = i.next();
        // The cache keeps exactly one domain node per domain name, so every object in the same
        // domain ends up under a single parent.
        DefaultMutableTreeNode dnode = dcache.get(on.getDomain());
        if (dnode == null) {
          dnode = new DefaultMutableTreeNode(on.getDomain(), true);
          root.add(dnode);
          dcache.put(on.getDomain(), dnode);
        }
        DefaultMutableTreeNode node = new DefaultMutableTreeNode(on.toString());
        dnode.add(node);
      }
      DefaultTreeModel tm = new DefaultTreeModel(root);
      return tm;
    }
    catch (Throwable tw) {
      throw new LisaException(describeTheProblem(tw), tw);
    }
    finally {
      Thread.currentThread().setContextClassLoader(old);
    }
  }
  /* Lists the attributes of the named MBean as ObjectAttributeInfo objects; composite
   * attributes are expanded into one entry per key of their composite type.
   */
  public List<ObjectAttributeInfo> getObjectAttributeInfoList(String objName) throws LisaException {
    connect();
    ClassLoader old = Thread.currentThread().getContextClassLoader();
    Thread.currentThread().setContextClassLoader(loader);
    try {
      ObjectName on = new ObjectName(objName);
      MBeanInfo mbi = null;
      if (mBeanServer != null) {
      	mbi = mBeanServer.getMBeanInfo(on);
      } else {
      	mbi = mBeanServerConnection.getMBeanInfo(on);
      }
      MBeanAttributeInfo[] attribs = mbi.getAttributes();
      List<ObjectAttributeInfo> l = new ArrayList<ObjectAttributeInfo>(attribs.length);
      for (int i = 0; i < attribs.length; i++) {
        if (attribs[i] != null) {
          // The declared type name is resolved with the current context class loader, which at
          // this point is the configured loader.
          if( isCompositeType(attribs[i].getType()) ) {
            // getAttribValue calls connect again, which does nothing now, and returns null on any
            // failure. A composite attribute that cannot be read therefore adds no entries instead
            // of aborting the whole list.
            CompositeData cd = (CompositeData)getAttribValue( objName, attribs[i].getName() );
            if (cd != null) {
              processCompositeData( l, on, attribs[i], cd );
            }
          } else {
            // A plain attribute keeps its declared type and description, with the last argument
            // passed as null.
            ObjectAttributeInfo oai = new ObjectAttributeInfo(
                on.toString(), 
                attribs[i].getName(), 
                attribs[i].getType(),
                attribs[i].getDescription(),
                null);
            l.add(oai);
          }
        }
      }
      return l;
    }
    catch (Throwable tw) {
      throw new LisaException(describeTheProblem(tw), tw);
    }
    finally {
      Thread.currentThread().setContextClassLoader(old);
    }
  }

  /**
   * Traced cases: "int" maps to int.class and gives false;
   * "javax.management.openmbean.CompositeData" or an implementing class gives true. A class name
   * that cannot be loaded prints its stack trace and gives false.
   */
  private boolean isCompositeType( String type ) {
    try {
      Class<?> cls = null;
      if( primitiveClasses.containsKey( type ) ) {
        cls = primitiveClasses.get( type );
      } else {
        cls = Class.forName( type, true, Thread.currentThread().getContextClassLoader() );
      }
      
      if( cls == null )
        return false;   // not a primitive type, not a class -> assume not a Composite type.
        
      return CompositeData.class.isAssignableFrom( cls );
    } catch( ClassNotFoundException e ) {
      e.printStackTrace();
    }
    return false;
  }

  public Object getAttribValue(String objName, String attribName) throws LisaException {
    connect();
    ClassLoader old = Thread.currentThread().getContextClassLoader();
    Thread.currentThread().setContextClassLoader(loader);
    try {
      ObjectName on = new ObjectName(objName);
      Object v = null;
      // Any colon in the name selects the composite path. For example, "Usage:used" reads the
      // attribute "Usage" and then its item "used".
      boolean composite = attribName.indexOf(COMPOSITE_DATA_SEP) != -1;
      if( composite ) {
        v = fetchFromComposite( on, attribName );
      } else {
        if (mBeanServer != null) {
        	v = mBeanServer.getAttribute(on, attribName);
        } else {
        	v = mBeanServerConnection.getAttribute(on, attribName);
        }
      }
      return v;
    }
    catch (Throwable tw) {
      log.debug( "Error reading the attribute for " + objName + "/" + attribName, tw );
      // return null so that at least partial results are wanted
      return null;
    }
    finally {
      Thread.currentThread().setContextClassLoader(old);
    }
  }

  /**
   * processCompositeData uses this separator to build names and fetchFromComposite uses it to
   * split them, so changing it changes every published composite attribute name.
   */
  private static final String COMPOSITE_DATA_SEP = ":";
  /**
   * Only the keys of the composite type are read, not the item values. Each key yields one entry
   * named "attribute:key" with type "CD" and a description suffixed the same way.
   */
  private void processCompositeData( List<ObjectAttributeInfo> l, ObjectName on, MBeanAttributeInfo attrib, CompositeData data ) {
    CompositeType type = data.getCompositeType();
    Iterator<String> i = type.keySet().iterator();
    while( i.hasNext() ) {
      String key = i.next();
      String name = attrib.getName() + COMPOSITE_DATA_SEP + key;
      String desc = attrib.getDescription() + COMPOSITE_DATA_SEP + key;
      ObjectAttributeInfo oai = new ObjectAttributeInfo(
          on.toString(), 
          name, 
          "CD",
          desc,
          null);
      l.add(oai);
    }
  }
  
  private Object fetchFromComposite( ObjectName on, String compositeAttribName ) throws InstanceNotFoundException, IOException, ReflectionException, AttributeNotFoundException, MBeanException {
    // The name is split at the first separator, so "A:b:c" reads attribute "A" and then the key
    // "b:c".
    String attribName = compositeAttribName.substring( 0, compositeAttribName.indexOf( COMPOSITE_DATA_SEP ) );
    CompositeData cd;
    if (mBeanServer != null) {
      // A value that is not CompositeData, or a null value, raises an exception here or at cd.get,
      // and getAttribValue turns that exception into a null result.
      cd = (CompositeData)mBeanServer.getAttribute(on, attribName);
    } else {
    	cd = (CompositeData)mBeanServerConnection.getAttribute(on, attribName);
    }
    String key = compositeAttribName.substring( compositeAttribName.indexOf( COMPOSITE_DATA_SEP )+COMPOSITE_DATA_SEP.length() );
    Object v = cd.get( key );
    return v;
  }
  
  public void writeXML(PrintWriter ps) {
    XMLUtils.streamOpenTag(ps, "jmxconn");
    // Because getProps returns the cached list, the "type" parameter added below stays in the
    // object's properties after this call.
    ParameterList pl = getProps();
    if (pl.getParameter("type") == null) {
      pl.addParameter(new Parameter("type", getClass().getName()));
    }
    pl.writeSimpleUnsafeXML(ps, 4);
    XMLUtils.streamCloseTag(ps, "jmxconn");
  }

  /**
   * This is the factory method each sub-class implementation needs to provide for establishing
   * a connection with the <mbeanserver> at the other end of that mechanism.
   * 
   * @return MBeanServer or MBeanServerConnection 
   */
  protected abstract Object delegatedConnect() throws Exception;

  /** The default ParameterList properties of this object */
  protected abstract ParameterList getDefaultProps();

  /** default implementation */
  public void delegatedDisconnect() {
  	// no-op
  }

  /**
   * The server connection of a freshly opened connector. When that fails, the connector is closed
   * before the failure is rethrown.
   */
  protected static MBeanServerConnection getMBeanServerConnection(JMXConnector connector) throws Exception {
    try {
      return connector.getMBeanServerConnection();
    } catch (Exception e) {
      closeQuietly(connector);
      throw e;
    }
  }

  /** Closes the connector; a failure is ignored, as it may already be gone or an earlier failure is kept. */
  protected static void closeQuietly(JMXConnector connector) {
    try {
      connector.close();
    } catch (Exception ignored) {
    }
  }

  /** Closes the naming context; a failure is ignored, like closeQuietly(JMXConnector). */
  protected static void closeQuietly(Context context) {
    try {
      context.close();
    } catch (Exception ignored) {
    }
  }

  /**
   * Picks a resource key by exception type and returns "<resource text>: <message><extended>". The
   * branch order matters: MalformedURLException is an IOException but is tested first, so it gets
   * "lisa.jmx.badname" and not "lisa.jmx.commex". Naming exceptions are matched by the
   * "javax.naming." text in their class name.
   */
  private static String describeTheProblem(Throwable tw) {
    // first check the type and try to identify the issue
  	if (log.isDebugEnabled()) {
  		log.debug("describeTheProblem got this", tw);
  	}
    String msgkey = "lisa.jmx.unknownerror";
    String extended = "";
    if (tw instanceof InstanceAlreadyExistsException) {
      msgkey = "lisa.jmx.beandupe";
    } 
    else if (tw instanceof MalformedObjectNameException) {
      msgkey = "lisa.jmx.badname";
    } 
    else if (tw instanceof UndeclaredThrowableException) {
    	msgkey = "lisa.jmx.undeclared";
    	// Exceptions thrown through a dynamic proxy, such as JMXRemotingMBeanServerProxy, arrive
    	// wrapped this way; the message of the wrapped throwable's cause is appended.
    	UndeclaredThrowableException ue = (UndeclaredThrowableException)tw;
    	Throwable target = ue.getUndeclaredThrowable();
    	if (target != null && target.getCause() != null) {
    		extended = extended + " :: " + target.getCause().getMessage();
    	}
    }
    else if (tw instanceof NotCompliantMBeanException || tw instanceof MBeanRegistrationException) {
      // reported with the generic message
    } else if (tw instanceof MalformedURLException) {
    	msgkey = "lisa.jmx.badname";
    } else if (tw.getClass().getName().indexOf("javax.naming.") > -1 ||	// catches any javax.naming.* exceptions
    						tw instanceof IOException	// catches RMI exceptions
    						) {
    	msgkey = "lisa.jmx.commex";
    }
    
    // When the Throwable carries no message, fall back to the message of its cause,
    // or to its string form when there is no cause.
    String embedded = tw.getMessage();
    if (tw.getMessage() == null) {
    	// On JVMs older than 1.4 the message part is left empty.
    	if (!Utilities.isJVMVersion14Plus()) {
    		embedded = "";
    	} else {
    		if(tw.getCause() != null)
    			embedded = tw.getCause().getMessage();
    		else
    			embedded = tw.toString();
    	}
    }
    if (!StrUtil.isEmpty(extended)) {
    	// With a cause message "boom", extended first holds " :: boom" and then becomes " ::
    	// Extended message:  :: boom".
    	extended = " :: Extended message: " + extended;
    }
    return ModuleLegacy.resources.get(msgkey) + ": " + embedded + extended;
  }
}
