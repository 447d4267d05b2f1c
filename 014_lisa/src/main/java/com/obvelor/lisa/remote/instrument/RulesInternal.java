/*
 * Decides whether a class, or one method of a class, is left out of instrumentation, with true
 * meaning leave it out. The class-level check walks a fixed, ordered list of name prefixes,
 * substrings and suffixes and returns at the first match. Because of that order, the few entries
 * that return false keep classes instrumented only because they sit ahead of broader rules further
 * down. User-defined exclude and include rules held by Rules are consulted only after most of the
 * built-in list. The method-level check uses the name from a javassist CtClass plus the method
 * name and signature carried by a MethodInfo, and does not repeat the class-level checks.
 */
package com.obvelor.lisa.remote.instrument;

import com.obvelor.javassist.CtClass;
import com.obvelor.lisa.remote.utils.MethodInfo;

public class RulesInternal
{
  /**
   * Expects a dot-separated fully qualified name; a null name throws NullPointerException at the
   * first test. Order carries the logic: for example, a class under the servlet-internal prefix
   * further down returns false before the generic ".internal." test could return true, so moving a
   * false-returning entry below that test silently excludes its classes.
   */
  public static boolean exclude(String cname)
  {
    // dynamic proxied classes
    if (cname.indexOf("$$") != -1) return true;

    if (cname.startsWith("bsh.")) return true;

    // caucho
    
    if (cname.startsWith("com.caucho.loader.")) return true;
    if (cname.startsWith("com.caucho.util.Alarm")) return true;
    if (cname.startsWith("com.caucho.util.LruCache")) return true;
    if (cname.startsWith("com.caucho.util.TimedCache")) return true;
    if (cname.startsWith("com.caucho.vfs.Vfs")) return true;

    if (cname.startsWith("com.collaxa.")) return true;

    // IBM-WebSphere services
    if (cname.startsWith("com.ibm.ejs.container.EJSHome")) return true;
    if (cname.startsWith("com.ibm.ejs.container.MessageEndpointFactoryImpl")) return true;
    if (cname.startsWith("com.ibm.bpe.api.")) return true;
    // The equals exception only skips this one rule: the named class falls through to the later
    // checks rather than being forced back in.
    if ( cname.startsWith("com.ibm.bpe.framework.") && !cname.equals("com.ibm.bpe.framework.ProcessMDB")) return true;
    if (cname.startsWith("com.ibm.oti.")) return true;
    if (cname.startsWith("com.ibm.task.api.")) return true;
    if (cname.startsWith("com.ibm.task.framework.")) return true;
    if (cname.startsWith("com.ibm.wbiserver.")) return true;
    if (cname.startsWith("com.ibm.ws.portletcontainer.osgi.")) return true;
    if (cname.startsWith("com.ibm.wsspi.bootstrap.osgi.")) return true;
    // Here the exception is a prefix, so every class whose name begins with the async bean path
    // escapes this rule and continues to the later checks.
    if ( cname.startsWith("com.ibm.wsspi.sca.")
        && !cname.startsWith("com.ibm.wsspi.sca.async.bean")) return true;

    // ActiveMQ
    if (cname.startsWith("com.obvelor.activemq.") &&
        !cname.equals("com.obvelor.activemq.util.ListEditor")) return true;

    // LISA commons
    if (cname.startsWith("com.obvelor.commons.")) return true;

    // utility
    if (cname.startsWith("com.obvelor.javassist.")) return true;

    // JMS
    if (cname.startsWith("com.obvelor.jms.")) return true;

    // LISA remote (pathfinder)
    if ( cname.startsWith("com.obvelor.lisa.remote.") && !cname.startsWith("com.obvelor.lisa.remote.vse.ejb.IEJBCreator")) return true;
    
    // xstream
    if (cname.startsWith("com.obvelor.lisa.xstream.")) return true;

    // vse
    if (cname.startsWith("com.obvelor.lisa.vse.")) return true;

    if (cname.startsWith("com.obvelor.management.")) return true;

    if (cname.startsWith("com.obvelor.transaction.")) return true;

    // Oracle processing
    if (cname.startsWith("com.oracle.")) return true;
 

    if (cname.startsWith("com.p6spy.")) return true;

    // main sun jvm and servers
    if (cname.startsWith("com.sun.")) return true;

    // TIBCO operation proxies stay instrumented
    if (cname.startsWith("com.tibco.amf.platform.runtime.componentframework.internal.proxies.operation")) return false;
    
    if (cname.startsWith("com.wily.")) return true;

    // Wily internal
    if (cname.startsWith("com.wilytech.")) return true;

    // yourkit profiler
    if (cname.startsWith("com.yourkit.")) return true;

    if (cname.startsWith("javassist.")) return true;

    // JDK classes
    if (cname.startsWith("java.io.EOFException")) return true;
    if (cname.startsWith("java.io.FileNotFoundException")) return true;
    if (cname.startsWith("java.io.FilePermission")) return true;
    if (cname.startsWith("java.io.IOException")) return true;
    if (cname.startsWith("java.io.InterruptedIOException")) return true;
    if (cname.startsWith("java.io.PushbackInputStream")) return true;
    if (cname.startsWith("java.net.JarURLConnection")) return true;
    if (cname.startsWith("java.net.URLClassLoader")) return true;
    if (cname.startsWith("java.net.URLConnection")) return true;
    if (cname.startsWith("java.net.URLStreamHandler")) return true;
    if (cname.startsWith("java.nio.")) return true;
    // indexOf is case-sensitive and searches the whole name, so java.rmi.registry.LocateRegistry
    // falls through because it contains "Registry". A class in java.rmi.registry whose simple name
    // lacks that capitalised word is still excluded.
    if (cname.startsWith("java.rmi.") && cname.indexOf("Registry") == -1) return true;
    if (cname.startsWith("java.security.")) return true;
    if (cname.startsWith("java.text.")) return true;
    if (cname.startsWith("java.util.")) return true;
  
    // JDK crypto calls
    if (cname.startsWith("javax.crypto.")) return true;

    if (cname.startsWith("javax.swing.text.DefaultEditorKit$DefaultKeyTypedAction")) return true;
    
    if (cname.startsWith("jrockit.")) return true;

    // Matches only names whose first package is net; java.net classes are untouched here because
    // startsWith tests the start of the whole string.
    if (cname.startsWith("net.")) return true;

    // class loaders
    if (cname.startsWith("oracle.classloader.")) return true;

    if (cname.startsWith("oracle.integration.")) return true;

    if (cname.startsWith("oracle.sdpinternal.")) return true;

    if (cname.startsWith("oracle.tip.")) return true;

    if (cname.startsWith("oracle.wsm.")) return true;

    if (cname.startsWith("org.apache.derby.impl.drda.")) return true;

    // Server JBOSS-common
    if (cname.startsWith("org.jboss.invocation.unified.")) return true;

    // Eclipse OSGi classes stay instrumented
    if (cname.startsWith("org.eclipse.osgi.framework.internal.core.Framework")) return false;
    if (cname.startsWith("org.eclipse.osgi.framework.util.")) return false;
    // These false returns must stay above the generic ".internal." test further down. This
    // class-loader name and the framework name above both contain ".internal." and would otherwise
    // be excluded.
    if (cname.startsWith("org.eclipse.osgi.internal.baseadaptor.DefaultClassLoader")) return false;

    // hsql internal stuff
    if (cname.startsWith("org.hsqldb.persist.")) return true;
    if (cname.startsWith("org.hsqldb.scriptio.")) return true;

    // JavaEE server
    if (cname.startsWith("org.jnp.server.NamingServer")) return true;

    if (cname.startsWith("org.objectweb.jotm.")) return true;

    // app server internals
    if (cname.startsWith("org.ow2.carol.rmi.")) return true;

    // There is no trailing dot, so any name beginning with these characters matches, including
    // packages that merely share the prefix.
    if (cname.startsWith("org.quartz")) return true;

    if (cname.startsWith("sun.management.")) return true;

    if (cname.startsWith("sun.misc.")) return true;

    if (cname.startsWith("sun.net.httpserver.ServerImpl")) return true;

    if (cname.startsWith("sun.net.util.IPAddressUtil")) return true;
    if (cname.startsWith("sun.net.util.URLUtil")) return true;

    // Jar
    if (cname.startsWith("sun.net.www.protocol.jar.JarFileFactory")) return true;
    if (cname.startsWith("sun.net.www.protocol.jar.JarURLConnection")) return true;
    if (cname.startsWith("sun.net.www.protocol.jar.URLJarFile")) return true;

    if (cname.startsWith("sun.reflect.")) return true;
    // Same case-sensitive "Registry" escape as the java.rmi rule above.
    if (cname.startsWith("sun.rmi.") && cname.indexOf("Registry") == -1) return true;
    if (cname.startsWith("sun.security.")) return true;

    // text
    if (cname.startsWith("sun.text.")) return true;

    // Wls-cluster
    if (cname.startsWith("weblogic.cluster.")) return true;

    if (cname.startsWith("weblogic.connection.")) return true;

    if (cname.startsWith("weblogic.corba.")) return true;

    if (cname.startsWith("weblogic.ejb.container.internal.")) return true;

    if (cname.startsWith("weblogic.ejb20.internal.")) return true;

    if (cname.startsWith("weblogic.jdbc.")) return true;

    if (cname.startsWith("weblogic.jndi.internal.")) return true;

    if (cname.startsWith("weblogic.management.internal.")) return true;

    if (cname.startsWith("weblogic.management.security.")) return true;

    if (cname.startsWith("weblogic.messaging.")) return true;
    if (cname.startsWith("weblogic.rmi.internal")) return true;
    if (cname.startsWith("weblogic.transaction.internal.")) return true;

    if (cname.startsWith("weblogic.wsee.")) return true;

    // WebLogic servlet internals stay instrumented
    if (cname.startsWith("weblogic.servlet.internal.")) return false;

    // Generic internal class excludes
    if (cname.indexOf(".internal.") != -1) return true;

    // Generic management class excludes
    if (cname.indexOf(".management.") != -1) return true;

    // WebSphere JSPs
    if (cname.startsWith("_ibmjsp.com_2E_ibm_2E_ws_2E_console_2E_")) return true;

    if (cname.startsWith("_ibmjsp.secure.")) return true;

    // EJB 2 impl
    if (cname.endsWith("_ELOImpl")) return true;

    // Suffix tests look only at the end of the full name, so they match whatever the package is.
    if (cname.endsWith("_HomeImpl")) return true;

    // WebLogic proxied classes
    if (cname.indexOf("__WebLogic_") != -1) return true;
   
    // custom class-level excludes, unless explicitly included
    if (Rules.hasExclude(cname, "*", "*")
        && !Rules.hasInclude(cname, "*", "*")) return true;

    // These four checks run after the custom-rule test, so a user include rule cannot keep these
    // classes instrumented. An included class passes the custom test, falls through and is
    // excluded here anyway.
    if (cname.startsWith("sun.net.www.MessageHeader")) return true;
    if (cname.startsWith("sun.net.www.protocol.jar.")) return true;
    if (cname.startsWith("java.net.UnknownContentHandler")) return true;
    if (cname.startsWith("java.net.ContentHandler")) return true;

    // Reached only when no built-in rule matched and the custom lookup did not report an exclude
    // without a matching include.
    return false;
  }

  /**
   * Method names are matched without regard to signature, so every overload counts: toString(int)
   * is excluded just like toString().
   */
  public static boolean exclude(CtClass cc, MethodInfo mi)
  {
    String cname = cc.getName();
    // A null method name gets past the equals tests below, since they return false for null, and
    // then throws NullPointerException at the first startsWith.
    String mname = mi.getMethod();

    // common Object methods
    if ("clone".equals(mname)) return true;
    if ("hashCode".equals(mname)) return true;
    if ("toString".equals(mname)) return true;

    // bea specific bridge methods
    if(mname.startsWith("__WL_")) return true;

    // bea specific stub methods
    if(cname.endsWith("_WLStub")) {
      // These method names are excluded only when the class name ends with the stub suffix tested
      // above. The same names on other classes go on to the custom-rule check.
      if("create".equals(mname)) return true;
      if("ensureInitialized".equals(mname)) return true;
      if("getEJBHome".equals(mname)) return true;
      if("getHandle".equals(mname)) return true;
      if("getPrimaryKey".equals(mname)) return true;
      if("getRemoteRef".equals(mname)) return true;
      if("getStubInfo".equals(mname)) return true;
      if("writeReplace".equals(mname)) return true;
    }

    // custom method-level excludes, unless explicitly included
    if(Rules.hasExclude(cname, mname, mi.getSignature())
        && !Rules.hasInclude(cname, mname, mi.getSignature())) return true;

    // The custom lookup here passes the real method name and signature, unlike the class-level
    // check's "*" wildcards, so a rule can target one overload.
    return false;
  }
}
