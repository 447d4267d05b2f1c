package com.obvelor.lisa.kiosk;

import com.obvelor.lisa.kiosk.ws.DeleteTokenCall;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Properties;

/***
 * Application context.
 */
public final class Context implements Runnable {
   /***
    * Configuration key for the web-services host name.
    */
   public static final String WEB_SERVICES_HOST = "WSHost";

   /***
    * Configuration key for the web-services port number.
    */
   public static final String WEB_SERVICES_PORT = "WSPort";

   /***
    * Application directory.
    */
   private static final File APPLICATION_DIRECTORY;

   /***
    * Configuration file.
    */
   private static final File CONFIGURATION_FILE;

   /***
    * Application configuration.
    */
   private static final Properties CONFIGURATION;

   /***
    * Static initializer.
    */
   static {
      // discover application directory
      File jar = new File(System.getProperty("java.class.path"));
      // Canonical form resolves "." and ".." so the parent below is a real directory; absolute
      // form is the fallback when the path cannot be resolved.
      try {
         jar = jar.getCanonicalFile();
      }
      catch (IOException ioe) {
         jar = jar.getAbsoluteFile();
      }

      // The configuration file sits next to the class path entry; this assumes the class path
      // names a single jar, since a path list would not name one file.
      APPLICATION_DIRECTORY = jar.getParentFile();

      CONFIGURATION_FILE = new File(APPLICATION_DIRECTORY, "kiosk.conf");

      CONFIGURATION = new Properties();
   }

   /***
    * Initialize the application context.
    * @param arguments the application arguments.
    */
   static void initialize(Map<String,String> arguments) {
      // Defaults go in first so the file can override them, and the command line, applied after
      // loading, overrides both.
      setupConfigurationDefaults();
      loadConfiguration();

      // Only keys given on the command line replace file values; an absent flag keeps whatever the
      // file or defaults set.
      if (arguments.containsKey(WEB_SERVICES_HOST)) {
         CONFIGURATION.setProperty(WEB_SERVICES_HOST, arguments.get(WEB_SERVICES_HOST));
      }

      if (arguments.containsKey(WEB_SERVICES_PORT)) {
         CONFIGURATION.setProperty(WEB_SERVICES_PORT, arguments.get(WEB_SERVICES_PORT));
      }

      // setup shutdown hook
      Runtime.getRuntime().addShutdownHook(new Thread(new Context()));
   }

   /***
    * Setup the default configuration.
    */
   private static void setupConfigurationDefaults() {
      // use the standard values
      CONFIGURATION.setProperty(WEB_SERVICES_HOST, "localhost");
      // The port is kept as a string; nothing here checks that it is numeric or in range.
      CONFIGURATION.setProperty(WEB_SERVICES_PORT, "8080");
   }

   /***
    * Load the application configuration file.
    */
   private static void loadConfiguration() {
      // Starts null so the finally block closes the stream only if opening succeeded.
      BufferedInputStream in = null;
      try {
         in = new BufferedInputStream(new FileInputStream(CONFIGURATION_FILE));
         // A partly read file leaves already loaded keys in place on top of the defaults.
         CONFIGURATION.load(in);
      }
      catch (IOException ioe) {
         // missing or unreadable file: keep the defaults
      }
      finally {
         if (in != null) {
            try { in.close(); } catch (IOException ioe) { /* ignored */ }
         }
      }
   }

   /***
    * Save the application configuration file.
    */
   private static void saveConfiguration() {
      // Called only from the shutdown hook, so command line overrides and setProperty changes are
      // written back to the file on exit.
      BufferedOutputStream out = null;
      try {
         // Opening the stream truncates the file; if writing then fails, the previous contents are
         // lost.
         out = new BufferedOutputStream(new FileOutputStream(CONFIGURATION_FILE));
         CONFIGURATION.store(out, " Kiosk Properties File");
      }
      catch (IOException ioe) {
         // the configuration is not saved
      }
      finally {
         if (out != null) {
            try { out.close(); } catch (IOException ioe) { /* ignored */ }
         }
      }
   }

   /***
    * Get a configuration property.
    * @param name the property name.
    * @return the property value, or <code>null</code>.
    */
   public final static String getProperty(String name) {
      return CONFIGURATION.getProperty(name);
   }

   /***
    * Set a configuration property.
    * @param name the property name.
    * @param value the property value, or <code>null</code> to remove the property.
    */
   public final static void setProperty(String name, String value) {
      // Blank or whitespace-only values remove the key, so getProperty then returns null rather
      // than an empty string.
      if (value == null || value.trim().length() == 0) {
         CONFIGURATION.remove(name);
      }
      else {
         CONFIGURATION.setProperty(name, value);
      }
   }

   /***
    * Creates a new <code>Context</code>.
    */
   private Context() { /* empty */ }

   /***
    * Executes this <code>Context</code> as the shutdown hook.
    */
   public void run() {
      // Runs before saving, so a failure in the token shutdown would stop the configuration from
      // being written.
      DeleteTokenCall.shutdown();
      saveConfiguration();
   }
}
