package com.obvelor.lisa.stats.jmx;

import com.obvelor.lisa.resources.Strings;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.Utilities;
import com.obvelor.util.XMLUtils;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 * Get the list of all possible JMXConnections for a given system.
 * 
 */
public class JMXFactory {

   /** Logging. */
   protected static Log log = LogFactory.getLog("com.obvelor.lisa.stats.jmx");

   /** To be shared. */
   public static final String JMXCONN_TAG = "jmxconn";

   /** For putting into an XML object. */
   public static final String JMXCONN_TYPE_KEY = "type";

   /** Used to map from type to full ParameterList property name. */
   private static ParameterList typeProps;
   static {
      // Maps each connector class name to the system property that holds its extra class path;
      // read once when the class loads.
      typeProps = new ParameterList(System.getProperty("lisa.jmx.typeprops"));
   }

   /**
    * Get ALL the connectors.
    * @return Map - key is the type name, value is the JMXConnection
    */
   public static Map getAllJMXConnectors() {
      // lisa.jmx.types is a comma-separated list of connector class names.
      String[] all = StrUtil.makeArrayFromCommas(System.getProperty("lisa.jmx.types"));
      Map connectors = new TreeMap();
      ClassLoader old = Thread.currentThread().getContextClassLoader();
      try {
         for (int i = 0; i < all.length; i++) {
            String type = all[i];
            try {
               JMXConnection jmx = factory(type);
               // Keyed by display type name in a TreeMap, so the chooser is sorted and two
               // connectors with the same name keep only the last.
               connectors.put(jmx.getTypeName(), jmx);
            } catch (Throwable ex) {
               log.info("JMX Connector of type " + type + " will not be available.  " + "Please refer to the LISA User's Guide to configure this connector in the lisa.properties file.", ex);
               log.debug("Exception...", ex);
            }
         }
      } finally {
         // need to make sure this gets set back so we don't contaminate other things
         Thread.currentThread().setContextClassLoader(old);
      }
      return connectors;
   }

   /**
    * Pass in the Element and we return the JMXConnection
    * that knows who to get and save props.
    * @param mce
    */
   public static JMXConnection factory(Element mce) throws ClassNotFoundException, IllegalAccessException, InstantiationException {
      Element jmxc = XMLUtils.findChildElement(mce, JMXCONN_TAG);
      ParameterList props = new ParameterList(jmxc);
      String type = props.getParameterValue(JMXCONN_TYPE_KEY);
      JMXConnection jmx = factory(type, props);
      return jmx;
   }

   /**
    * @param type
    * @param props may be null
    */
   public static JMXConnection factory(String type, ParameterList props) throws ClassNotFoundException, IllegalAccessException, InstantiationException {
      ClassLoader old = Thread.currentThread().getContextClassLoader();
      try {
         JMXConnection jmx = factory(type);
         // props may be null; it is passed on to the connector unchanged.
         jmx.setProps(props);
         return jmx;
      } finally {
         Thread.currentThread().setContextClassLoader(old);
      }
   }

   /** Load the connector class in its own loader and wrap it in a proxy. */
   private static JMXConnection factory(String type) throws ClassNotFoundException, InstantiationException, IllegalAccessException {
      ClassLoader loader = buildClassLoader(type);
      // Leaves the context loader set to the new loader; callers are expected to restore it, as
      // getAllJMXConnectors does.
      Thread.currentThread().setContextClassLoader(loader);
      // Each call builds a fresh loader, so each connector instance has its own copies of the jar
      // classes.
      Object jmxo = loader.loadClass(type).newInstance();

      // so now we see all types in the same imported LISA physical classes when we call them across the loader...
      JMXConnection jmx = (JMXConnection) JMXAccessProxy.makeConnectionProxy(jmxo, loader);
      jmx.setClassLoader(loader);
      return jmx;
   }

   /** Build a loader from lisa-jmx.lib plus any class path entries configured for the type. */
   private static ClassLoader buildClassLoader(String type) {
      List allEntries = new ArrayList();
      // lisa-jmx.lib is always on the path, ahead of any entries configured for the type.
      String jmxs = Environment.getLisaHomeFile("lib/lisa-jmx.lib");
      addToList(jmxs, allEntries);

      // get the special prop name to look up the classpath
      String prop = typeProps.getParameterValue(type);

      if (StrUtil.isEmpty(prop)) {
         log.debug("There is no custom classloader property for type " + type);
      } else {
         String path = System.getProperty(prop);
         if (StrUtil.isEmpty(path)) {
            log.debug("There are no additional class path entries defined for type " + type);
         } else {
            addToList(path, allEntries);
         }
      }

      URL[] urls = (URL[]) allEntries.toArray(new URL[allEntries.size()]);

      // for OSGi
      ClassLoader jmxClassLoader = JMXConnection.class.getClassLoader();
      String name = jmxClassLoader.getClass().getName();
      ClassLoader cl;
      // Under OSGi the bundle loader is the parent so the shared JMX interfaces resolve to the
      // same class; otherwise the system loader is used.
      if (name.startsWith("org.eclipse.osgi")) {
         cl = new URLClassLoader(urls, jmxClassLoader);
      } else {
         // likely we are in LISA ...
         cl = new URLClassLoader(urls, ClassLoader.getSystemClassLoader());
      }
      return cl;
   }

   /** Will tokenize, add the filenames to the list. Will try to do something valid with the contents. */
   @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "REC_CATCH_EXCEPTION",
      justification = "we know and dont add it to the list.")
   private static void addToList(String more, List list) {
      more = TestExec.lookupLisaPropsValue(more);
      // Entries are separated by the platform path separator, for example ';' on Windows and ':'
      // elsewhere.
      StringTokenizer st = new StringTokenizer(more, File.pathSeparator, false);
      while (st.hasMoreTokens()) {
         // Each entry is resolved again after splitting, so single tokens may also be property
         // references.
         String entry = TestExec.lookupLisaPropsValue(st.nextToken());
         try {
            if (Utilities.isWindows()) {
               entry = Utilities.buildWindowsFriendlyPath(entry);
            }
            File f = new File(entry);
            // Missing files are logged and skipped, not fatal.
            if (!f.exists()) {
               log.info("Entry for JMX provider " + entry + " does not exist.");
               continue;
            }
            list.add(f.toURI().toURL());
         } catch (Exception ex) { // NOPMD
            log.info("Invalid class path entry: " + entry);
         }
      }
   }

   /**
    * The throwable is ignored; the same class path message is always returned.
    */
   public static String explainException(Throwable tw) {
      return Strings.get("lisa.jmx.badclasspath");
   }

}
