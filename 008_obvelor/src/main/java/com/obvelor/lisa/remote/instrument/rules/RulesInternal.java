/*
 * Decides which classes and methods instrumentation should skip, returning true for "skip". The
 * class-name check runs a fixed, ordered series of prefix, suffix and substring tests in which the
 * first test that returns decides the result, and only afterwards asks the rules configured in
 * Rules. The method check applies name filters first and then the configured rules, using the
 * class name, method name and signature. The hot check consults only the configured class-wide
 * rules. Nothing is stored here, so every answer reflects the current state of Rules.
 */
package com.obvelor.lisa.remote.instrument.rules;

import com.obvelor.javassist.CtClass;
import com.obvelor.lisa.remote.instrument.Rules;
import com.obvelor.lisa.remote.utils.MethodInfo;

public class RulesInternal {

	/**
	 * Order is the rule: a test that returns true or false ends the search, so an early `return
	 * false` skips every later test, including the configured rules at the end, while a nested
	 * test that fails falls through to the remaining checks. A null name throws
	 * NullPointerException at the first indexOf.
	 */
	public static boolean exclude(String cname) {
		// Any name containing "$$" is skipped unless it also contains "$$_javassist"; e.g.
		// "a.B$$X1" returns true, while "a.B_$$_javassist_3" goes on to the next tests.
		if ((cname.indexOf("$$") != -1) && (cname.indexOf("$$_javassist") == -1)) {
		    return true;
		}
		if (cname.startsWith("bsh.")) {
		    return true;
		}
		if (cname.startsWith("com.caucho.loader.")) {
		    return true;
		}
		if (cname.startsWith("com.caucho.util.Alarm")) {
		    return true;
		}
        if (cname.startsWith("com.caucho.util.LruCache")) {
            return true;
        }
        if (cname.startsWith("com.caucho.util.TimedCache")) {
		    return true;
		}
		if (cname.startsWith("com.caucho.vfs.Vfs")) {
		    return true;
		}
		if (cname.startsWith("com.collaxa.")) {
		    return true;
		}
		if (cname.startsWith("com.dynatrace")) {
            return true;
        }
		if (cname.startsWith("com.ibm.ejs.container.EJSHome")) {
		    return true;
		}
		if (cname.startsWith("com.ibm.ejs.container.EJSLocalWrapper")) {
		    return true;
		}
		if (cname.startsWith("com.ibm.ejs.container.finder.")) {
		    return true;
		}
		if (cname.startsWith("com.ibm.ejs.container.MessageEndpointFactoryImpl")) {
		    return true;
		}
		if (cname.startsWith("com.ibm.bpe.api.")) {
		    return true;
		}
		if (cname.startsWith("com.ibm.bpe.framework.")) {
		    // The package is skipped except for exactly ProcessMDB; because equals is used, a
		    // nested class such as "com.ibm.bpe.framework.ProcessMDB$1" is still skipped.
		    if (!(cname.equals("com.ibm.bpe.framework.ProcessMDB"))) {
		        return true;
		    }
		}
		if (cname.startsWith("com.ibm.oti.")) {
		    return true;
		}
		if (cname.startsWith("com.ibm.task.api.")) {
		    return true;
		}
		if (cname.startsWith("com.ibm.task.framework.")) {
		    return true;
		}
        if (cname.startsWith("com.ibm.wbiserver.")) {
            return true;
        }
		if (cname.startsWith("com.ibm.ws.portletcontainer.osgi.")) {
		    return true;
		}
		if (cname.startsWith("com.ibm.ws.security.registry")) {
		    return true;
		}
		if (cname.startsWith("com.ibm.wsspi.bootstrap.osgi.")) {
		    return true;
		}
		if (cname.startsWith("com.ibm.wsspi.sca.")) {
		    // Being a prefix test, this keeps async.bean and any longer name starting with it,
		    // which then fall through to the later tests.
		    if (!(cname.startsWith("com.ibm.wsspi.sca.async.bean"))) {
		        return true;
		    }
		}
		if (cname.startsWith("com.obvelor.activemq.")) {
            if (!(cname.equals("com.obvelor.activemq.util.ListEditor"))) {
                return true;
            }
        }
		if (cname.startsWith("com.obvelor.commons.")) {
            return true;
        }
		if (cname.startsWith("com.obvelor.javassist.")) {
		    return true;
		}
		if (cname.startsWith("com.obvelor.jms.")) {
            return true;
        }
        // Inside this package the four listed prefixes return false at once, bypassing every later
        // test and the configured rules; every other class in the package is skipped.
        if (cname.startsWith("com.obvelor.lisa.remote.")) {
            if (cname.startsWith("com.obvelor.lisa.remote.vse.ejb.IEJBCreator")) {
                return false;
            }
            if (cname.startsWith("com.obvelor.lisa.remote.vse.ejb.IEJB2Marker")) {
                return false;
            }
            if (cname.startsWith("com.obvelor.lisa.remote.vse.ejb.IEJB3Marker")) {
                return false;
            }
            if (cname.startsWith("com.obvelor.lisa.remote.vse.jdbc.VSEJDBCEmptyRS")) {
                return false;
            }
            return true;
        }
        if (cname.startsWith("com.obvelor.lisa.xstream.")) {
            return true;
        }
        if (cname.startsWith("com.obvelor.lisa.vse.")) {
            return true;
        }
        if (cname.startsWith("com.obvelor.management.")) {
            return true;
        }
        if (cname.startsWith("com.obvelor.transaction.")) {
            return true;
        }
        if (cname.startsWith("com.oracle.")) {
            return true;
        }
        if (cname.startsWith("com.p6spy.")) {
            return true;
        }
        if (cname.startsWith("com.sap.jvm.")) {
            return true;
        }
        if (cname.startsWith("com.sap.ejbexplorer.")) {
            return true;
        }
        if (cname.startsWith("com.sap.engine.core.")) {
            return true;
        }
        if (cname.startsWith("com.sap.engine.services.deploy.")) {
            return true;
        }
        if (cname.startsWith("com.sap.engine.services.ejb3.runtime.impl.")) {
            // Only this exact class escapes; its nested classes are still skipped.
            if (!(cname.equals("com.sap.engine.services.ejb3.runtime.impl.DefaultRemoteObjectFactory"))) {
                return true;
            }
        }
        if (cname.startsWith("com.sap.engine.services.jndi.implserver.")) {
            return true;
        }
        if (cname.startsWith("com.sap.engine.services.jndi.JNDIProxyImpl")) {
            return true;
        }
        if (cname.startsWith("com.sap.engine.services.rmi_p4.")) {
            return true;
        }
        if (cname.startsWith("com.sap.glx.core.")) {
            return true;
        }
        if (cname.startsWith("com.sap.jms.server.")) {
            return true;
        }
        if (cname.startsWith("com.sun.")) {
            // "$Proxy" names are not returned as false here; they continue through the remaining
            // tests.
            if (!(cname.startsWith("com.sun.proxy.$Proxy"))) {
                return true;
            }
        }

		// The early false keeps these classes from reaching the generic ".internal." test below
		// and the configured rules.
		if (cname.startsWith("com.tibco.amf.platform.runtime.componentframework.internal.proxies.operation")) {
		    return false;
		}
		if (cname.startsWith("com.wily.")) {
		    return true;
		}
		if (cname.startsWith("com.wilytech.")) {
		    return true;
		}
        if (cname.startsWith("com.yourkit.")) {
            return true;
        }
        if (cname.startsWith("javassist.")) {
		    return true;
		}
        if (cname.startsWith("java.applet.")) {
            return true;
        }
        if (cname.startsWith("java.awt.")) {
            // java.awt.event classes fall through, while the rest of java.awt is skipped.
            if (!(cname.startsWith("java.awt.event."))) {
                return true;
            }
        }
        if (cname.startsWith("java.io.EOFException")) {
            return true;
        }
        if (cname.startsWith("java.io.FileNotFoundException")) {
            return true;
        }
        if (cname.startsWith("java.io.FilePermission")) {
            return true;
        }
        if (cname.startsWith("java.io.IOException")) {
            return true;
        }
        if (cname.startsWith("java.io.InterruptedIOException")) {
            return true;
        }
        if (cname.startsWith("java.io.PushbackInputStream")) {
            return true;
        }
        if (cname.startsWith("java.io.StringWriter")) {
            return true;
        }
        if (cname.startsWith("java.net.JarURLConnection")) {
            return true;
        }
        if (cname.startsWith("java.net.NetworkInterface")) {
            return true;
        }
        if (cname.startsWith("java.net.URLClassLoader")) {
            return true;
        }
        if (cname.startsWith("java.net.URLConnection")) {
            return true;
        }
        if (cname.startsWith("java.net.URLStreamHandler")) {
            return true;
        }
        if (cname.startsWith("java.nio.")) {
            return true;
        }
        if (cname.startsWith("java.rmi.")) {
            // java.rmi names containing "Registry" anywhere continue; e.g.
            // "java.rmi.registry.LocateRegistry" passes on, while "java.rmi.Remote" returns true.
            if (cname.indexOf("Registry") == -1) {
                return true;
            }
        }
        if (cname.startsWith("java.security.")) {
            return true;
        }
        if (cname.startsWith("java.text.")) {
            return true;
        }
        if (cname.startsWith("java.util.")) {
            return true;
        }
        if (cname.startsWith("javax.activation.")) {
            return true;
        }
        if (cname.startsWith("javax.awt.datatransfer.")) {
            return true;
        }
        if (cname.startsWith("javax.crypto.")) {
            return true;
        }
        if (cname.startsWith("javax.swing.text.DefaultEditorKit$DefaultKeyTypedAction")) {
            return true;
        }
        if (cname.startsWith("jrockit.")) {
            return true;
        }
		// Matches only names whose first segment is "net"; "java.net.X" does not start with "net."
		// and is unaffected.
		if (cname.startsWith("net.")) {
            return true;
        }
        if (cname.startsWith("oracle.classloader.")) {
            return true;
        }
        if (cname.startsWith("oracle.integration.")) {
            return true;
        }
        if (cname.startsWith("oracle.sdpinternal.")) {
            return true;
        }
        if (cname.startsWith("oracle.tip.")) {
            return true;
        }
        if (cname.startsWith("oracle.wsm.")) {
            return true;
        }
        if (cname.startsWith("org.apache.derby.impl.drda.")) {
            return true;
        }
        // These three early false returns matter because two of the packages contain ".internal."
        // and would otherwise be skipped by the generic substring test further down.
        if (cname.startsWith("org.eclipse.osgi.framework.internal.core.Framework")) {
		    return false;
		}
		if (cname.startsWith("org.eclipse.osgi.framework.util.")) {
            return false;
        }
        if (cname.startsWith("org.eclipse.osgi.internal.baseadaptor.DefaultClassLoader")) {
            return false;
        }
        if (cname.startsWith("org.hsqldb.persist.")) {
            return true;
        }
        if (cname.startsWith("org.hsqldb.scriptio.")) {
            return true;
        }
        if (cname.startsWith("org.jboss.invocation.unified.")) {
            return true;
        }
        if (cname.startsWith("org.jboss.invocation.jrmp.server.JRMPInvoker")) {
            return true;
        }
        if (cname.startsWith("org.jboss.net.protocol.")) {
            return true;
        }
        if (cname.startsWith("org.jnp.server.NamingServer")) {
            return true;
        }
        if (cname.startsWith("org.objectweb.jotm.")) {
            return true;
        }
        if (cname.startsWith("org.ow2.carol.rmi.")) {
            return true;
        }
        // There is no trailing dot, so any name beginning with "org.quartz" matches, not just that
        // package.
        if (cname.startsWith("org.quartz")) {
            return true;
        }
        if (cname.startsWith("org.xml.sax")) {
            return true;
        }
        if (cname.startsWith("sun.awt.")) {
            return true;
        }
        if (cname.startsWith("sun.java2d.")) {
            return true;
        }
        if (cname.startsWith("sun.management.")) {
            return true;
        }
        if (cname.startsWith("sun.misc.")) {
            return true;
        }
        if (cname.startsWith("sun.net.httpserver.ServerImpl")) {
            return true;
        }
        if (cname.startsWith("sun.net.InetAddressCachePolicy")) {
            return true;
        }
        if (cname.startsWith("sun.net.util.IPAddressUtil")) {
            return true;
        }
        if (cname.startsWith("sun.net.util.URLUtil")) {
            return true;
        }
        if (cname.startsWith("sun.net.www.protocol.jar.JarFileFactory")) {
            return true;
        }
        if (cname.startsWith("sun.net.www.protocol.jar.JarURLConnection")) {
            return true;
        }
        if (cname.startsWith("sun.net.www.protocol.jar.URLJarFile")) {
            return true;
        }
        if (cname.startsWith("sun.reflect.")) {
            return true;
        }
        if (cname.startsWith("sun.rmi.")) {
            if (cname.indexOf("Registry") == -1) {
                return true;
            }
        }
        if (cname.startsWith("sun.security.")) {
            return true;
        }
        if (cname.startsWith("sun.text.")) {
            return true;
        }
        if (cname.startsWith("weblogic.cluster.")) {
            return true;
        }
        if (cname.startsWith("weblogic.connection.")) {
            return true;
        }
        if (cname.startsWith("weblogic.corba.")) {
            return true;
        }
        if (cname.startsWith("weblogic.ejb.container.internal.")) {
            return true;
        }
        if (cname.startsWith("weblogic.ejb20.internal.")) {
            return true;
        }
        if (cname.startsWith("weblogic.jdbc.")) {
            return true;
        }
        if (cname.startsWith("weblogic.jndi.internal.")) {
            return true;
        }
        if (cname.startsWith("weblogic.management.internal.")) {
            return true;
        }
        if (cname.startsWith("weblogic.management.security.")) {
            return true;
        }
        if (cname.startsWith("weblogic.messaging.")) {
            return true;
        }
        if (cname.startsWith("weblogic.rmi.internal")) {
            return true;
        }
        if (cname.startsWith("weblogic.transaction.internal.")) {
            return true;
        }
        if (cname.startsWith("weblogic.wsee.")) {
            return true;
        }
        // Must stay above the ".internal." test, which would otherwise skip this package.
        if (cname.startsWith("weblogic.servlet.internal.")) {
            return false;
        }
        // Matches "internal" or "management" as an inner package segment; e.g. "a.internal.B"
        // returns true, but "internal.B" has no leading dot and does not match.
        if (cname.indexOf(".internal.") != -1) {
            return true;
        }
        if (cname.indexOf(".management.") != -1) {
            return true;
        }
        if (cname.startsWith("_ibmjsp.com_2E_ibm_2E_ws_2E_console_2E_")) {
            return true;
        }
        if (cname.startsWith("_ibmjsp.secure.")) {
            return true;
        }
        if (cname.endsWith("_ELOImpl")) {
            return true;
        }
        if (cname.endsWith("_HomeImpl")) {
            return true;
        }
        if (cname.indexOf("__WebLogic_") != -1) {
            return true;
        }

        // class-wide exclude rule without a matching include
        if (Rules.hasExclude(cname, "*", "*")) {
            if (!Rules.hasInclude(cname, "*", "*")) {
                return true;
            }
        }

        // These last four tests run after the configured rules, so they apply only to names that
        // configuration did not already skip.
        if (cname.startsWith("sun.net.www.MessageHeader") ) {
            return true;
        }
        if (cname.startsWith("sun.net.www.protocol.jar.") ) {
            return true;
        }
        if (cname.startsWith("java.net.UnknownContentHandler")) {
            return true;
        }
        if (cname.startsWith("java.net.ContentHandler")) {
            return true;
        }
		
		// Any name no test matched is instrumented.
		return false;
	}
	
	
	/**
	 * Method-level filter; it does not run the class-name check itself. The type argument only
	 * widens the filter: when it equals 1, hashCode and toString are skipped as well.
	 */
	public static boolean exclude(CtClass cc, MethodInfo mi, int type) {

        String cname = cc.getName();
		String mname = mi.getMethod();

		// clone is skipped for every class and every type value.
		if ("clone".equals(mname)) return true;

		if (type == 1) {
			if ("hashCode".equals(mname)) return true;
			if ("toString".equals(mname)) return true;
		}

		// Any method whose name starts with "__WL_" is skipped, whatever its class.
		if (mname.startsWith("__WL_")) return true;

		// For classes whose name ends in "_WLStub", these eight method names are skipped,
		// regardless of their signatures.
		if (cname.endsWith("_WLStub")) {
			if ("create".equals(mname)) return true;
			if ("ensureInitialized".equals(mname)) return true;
			if ("getEJBHome".equals(mname)) return true;
			if ("getHandle".equals(mname)) return true;
			if ("getPrimaryKey".equals(mname)) return true;
			if ("getRemoteRef".equals(mname)) return true;
			if ("getStubInfo".equals(mname)) return true;
			if ("writeReplace".equals(mname)) return true;
		}

		// an exclude rule for this method wins unless there is a matching include
		if (Rules.hasExclude(cname, mname, mi.getSignature())) {
		    if (!Rules.hasInclude(cname, mname, mi.getSignature())) {
		        return true;
		    }
		}

        // Builds a package wildcard from the class name; e.g. "a.b.C" gives "a.b.*" and "a.b.C$D"
        // also gives "a.b.*" because '$' is not a dot, while a name with no dot, such as "C",
        // gives "*".
        String ccpackage = cname;
        int cidx = ccpackage.lastIndexOf('.');
        if (cidx > -1) {
            ccpackage = ccpackage.substring(0,ccpackage.lastIndexOf('.'))+".*";
        } else {
            ccpackage="*";
        }

        // broader exclude, unless the class or its package is included
        if (Rules.hasFullExclude(cname)) {
            if (!Rules.hasFullInclude(cname)) {
                if (!Rules.hasInclude(ccpackage, "*", "*")) {
                    if (!Rules.hasInclude(cname, "*", "*")) {
                        return true;
                    }
                }
            }
        }

		return false;
	}

    /**
     * Unlike the class-name check, this ignores the built-in list entirely; e.g. "java.util.X"
     * returns false here unless a configured rule excludes it.
     */
    public static boolean excludeHot(String cname) {
        // an exclude rule for this class wins unless there is a matching include
        if (Rules.hasExclude(cname, "*", "*")) {
            if (!Rules.hasInclude(cname, "*", "*")) {
                return true;
            }
        }
        return false;
    }

}
