package com.obvelor.lisa.remote.utils;

/**
 * Parses java.version and os.name once when the class loads.
 */
public final class VersionUtils {
 
   private static String s_os = System.getProperty("os.name").toLowerCase();
   private static int s_majorVersion;
   private static int s_minorVersion;
   private static int s_subVersion;
   private static int s_revision;
   private static boolean s_isIbm;
   
   static {
      String version = System.getProperty("java.version", "");
      // Java 9 and later drop the leading "1." ("17.0.15"); read them as 1.17.0.15, so the minor
      // version stays the feature release the checks compare.
      if (!version.startsWith("1.")) version = "1." + version;
      // Splits on "." and "_", e.g. "1.6.0_45" gives 1, 6, 0, 45; a missing part becomes -1.
      String[] versions = version.split("\\.|_");
      String vendor = System.getProperty("java.vendor", "");
      // A non-numeric part such as "-ea" makes parseInt throw, which fails class initialisation.
      s_majorVersion = (versions.length > 0 ? Integer.parseInt(versions[0]) : -1);
      s_minorVersion = (versions.length > 1 ? Integer.parseInt(versions[1]) : -1);
      s_subVersion = (versions.length > 2 ? Integer.parseInt(versions[2]) : -1);
      s_revision = (versions.length > 3 ? Integer.parseInt(versions[3]) : -1);
      String vmName = System.getProperty("java.vm.name", "");
      s_isIbm = vmName.toLowerCase().indexOf("ibm") != -1 || 
         vendor.toLowerCase().indexOf("ibm") != -1;
   }
   
   public static boolean isWindows() {
      return s_os.startsWith("win");
   }

   public static boolean isMac() {
      return s_os.startsWith("mac");
   }

   /**
    * Mac is not counted as Unix here.
    */
   public static boolean isUnix() {
      return (s_os.indexOf("linux") != -1) || (s_os.indexOf("unix") != -1);
   }

   public static boolean isIbm() {
      return s_isIbm;
   }
   
   /**
    * @return true on a JRockit VM of Java 1.4 or older
    */
   public static boolean isOldJRockit() {
      return System.getProperty("java.vm.name", "").toLowerCase().indexOf("jrockit") != -1 &&
         s_majorVersion == 1 && s_minorVersion <= 4;
   }
   
   public static int getMajorVersion() {
      return s_majorVersion;
   }
   
   public static int getMinorVersion() {
      return s_minorVersion;
   }
   
   public static int getSubVersion() {
      return s_subVersion;
   }
   
   public static int getRevision() {
      return s_revision;
   }
   
   public static void main(String[] args) {
      System.out.println(getMajorVersion());
      System.out.println(getMinorVersion());
      System.out.println(getSubVersion());
      System.out.println(getRevision());
   }
   
   /**
    * Weights 1000/100/10/1 let parts overflow into each other; e.g. "1.6.0_45" gives
    * 1000+600+0+45=1645, the same as "1.6.4_5".
    */
   public static int toInt(String version) {
      String[] versions = version.split("\\.|_");
      int majorVersion = (versions.length > 0 ? Integer.parseInt(versions[0]) : 0);
      int minorVersion = (versions.length > 1 ? Integer.parseInt(versions[1]) : 0);
      int subVersion = (versions.length > 2 ? Integer.parseInt(versions[2]) : 0);
      int revision = (versions.length > 3 ? Integer.parseInt(versions[3]) : 0);
      return (majorVersion * 1000 + minorVersion * 100 + subVersion * 10 + revision);
   }
   
}
