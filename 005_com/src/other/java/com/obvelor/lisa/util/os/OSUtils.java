package com.obvelor.lisa.util.os;

import com.obvelor.lisa.stats.jmx.JavaProcessMonitor;
import com.obvelor.lisa.stats.jmx.StatisticsData;
import com.obvelor.util.StrUtil;
import com.jniwrapper.Function;
import com.jniwrapper.Pointer;
import com.jniwrapper.Str;
import com.jniwrapper.UInt32;
import com.jniwrapper.win32.LastErrorException;
import com.jniwrapper.win32.system.Kernel32;

import java.io.FileNotFoundException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/**
 * Static utilities for discovering what platform we are on
 *
 */
public class OSUtils {
  private static final Logger log = Logger.getLogger("com.obvelor.lisa.util.os.OSUtils");

  public static final int OS_OTHER = 0;
  public static final int OS_WINNT = 1;
  public static final int OS_WIN95 = 2;
  public static final int OS_WIN98 = 4;
  public static final int OS_SOLARIS = 8;
  public static final int OS_LINUX = 16;
  public static final int OS_HP = 32;
  public static final int OS_AIX = 64;
  public static final int OS_IRIX = 128;
  public static final int OS_SUNOS = 256;
  public static final int OS_DEC = 512;
  public static final int OS_OS2 = 1024;
  public static final int OS_MAC = 2048;
  public static final int OS_WIN2000 = 4096;
  public static final int OSX_MAC = 8192;
  public static final int OS_WINXP = 16384;
  public static final int OS_WIN2003 = 32768;
  public static final int OS_VISTA = 65536; // either Vista or Windows NT (unknown)
  public static final int OS_WINDOWS7 = 131072;
  public static final int OS_WIN2008 = 262144;

  /**
   * Each OS constant is a distinct bit, so family tests are a single AND against these masks.
   */
  public static final int OS_WINDOWS_MASK =
      OS_WINNT | OS_WIN95 | OS_WIN98 | OS_WIN2000 | OS_WINXP | OS_WIN2003 | OS_VISTA | OS_WINDOWS7 | OS_WIN2008;

  public static final int OS_UNIX_MASK =
      OS_SOLARIS | OS_LINUX | OS_HP | OS_AIX | OS_IRIX | OS_SUNOS | OS_DEC | OSX_MAC;

  /**
   * -1 marks detection not yet run; the result is then cached in os and osName.
   */
  private static int os = -1;
  private static String osName = null;

  /**
   * Fast way to discover the OS
   * @return int representing our OS from OS_xxxxx
   */
  public static final int getOperatingSystem() {
    if (os != -1) {
      return os;
    }

    osName = System.getProperty("os.name");
    // A null os.name property makes the startsWith checks below throw.
    if ("Windows NT".equals(osName)) {
      os = OS_WINNT;
    } else if ("Windows 95".equals(osName)) {
      os = OS_WIN95;
    } else if ("Windows 98".equals(osName)) {
      os = OS_WIN98;
    } else if ("Windows 2000".equals(osName)) {
      os = OS_WIN2000;
    } else if ("Windows 2003".equals(osName) || "Windows Server 2003".equals(osName)) {
      os = OS_WIN2003;
    } else if ("Windows XP".equals(osName)) {
      os = OS_WINXP;
    } else if ("Windows Vista".equals(osName) || "Windows NT (unknown)".equals(osName)) {
      os = OS_VISTA;
    } else if ("Windows 7".equals(osName)) {
      os = OS_WINDOWS7;
    } else if (osName.startsWith("Windows Server 2008")) {
      os = OS_WIN2008;
    } else if (osName.startsWith("Windows")) {
      os = OS_VISTA;
    } else if ("Solaris".equals(osName)) {
      os = OS_SOLARIS;
    } else if (osName.startsWith("SunOS")) {
      os = OS_SOLARIS;
    } else if ("Linux".equals(osName)) {
      os = OS_LINUX;
    } else if ("HP-UX".equals(osName)) {
      os = OS_HP;
    } else if ("AIX".equals(osName)) {
      os = OS_AIX;
    } else if ("Irix".equals(osName)) {
      os = OS_IRIX;
    } else if ("SunOS".equals(osName)) {
      os = OS_SUNOS;
    } else if ("Digital UNIX".equals(osName)) {
      os = OS_DEC;
    } else if ("OS/2".equals(osName)) {
      os = OS_OS2;
    } else if ("Mac OS".equals(osName)) {
      os = OS_MAC;
    } else if ("Mac OS X".equals(osName)) {
      os = OSX_MAC;
    } else {
      os = OS_OTHER;
    }

    return os;
  }

  /**
   * Use this if you need some descriptive information about the OS
   * @return String name of OS
   */
  public static String getOperatingSystemName() {
    // Ensures osName is filled before it is returned.
    getOperatingSystem();
    return osName;
  }


  /**
   * Fast way to determine if we're on Windows
   * @return true if we think we are on Windows, false otherwise
   */
  public static final boolean isWindows() {
    return (getOperatingSystem() & OS_WINDOWS_MASK) != 0;
  }

  /**
   * Fast way to determine that we are running a Host OS that uses the
   * native Windows libraries.
   * @return true if we think we are running on a Host OS that also uses native
   *      windows libraries.
   */

  public static final boolean isDoingNativeWindows() {
    // Same result as isWindows.
    return isWindows();
  }

  /**
   * Fast way to determine if we're on UNIX
   * @return true if we think we are on UNIX, false otherwise
   */
  public static final boolean isUnix() {
    return (getOperatingSystem() & OS_UNIX_MASK) != 0;
  }

  /**
   * Fast check if we think we're on Linux
   * @return true if OS detection thinks that is so
   */
  public static final boolean isLinux() {
    // Exact match; other Unix variants return false here but true from isUnix.
    return getOperatingSystem() == OS_LINUX;
  }

  /**
   * Fast check if we think we're on Macintosh OSX
   * @return true if OS detection thinks that is so
   */
  public static final boolean isOSX() {
    return getOperatingSystem() == OSX_MAC;
  }

  /**
   * Shorten the given path(s) to their Windows 8.3 form.
   *
   * DO NOT use this method to determine if you have a native Windows process or
   * not.  This method is an optimization to save time on executing native
   * Windows programs.  To determine whether this method should be called use
   * the isWindows() method.
   * @param longFileName String containing long file name(s), separated by ;
   * @return short file name on Windows, otherwise the long path unchanged
   * @throws FileNotFoundException if file cannot be found
   */
  public static String buildWindowsFriendlyPath(String longFileName) throws FileNotFoundException {
    if (StrUtil.isEmpty(longFileName)) {
      throw new IllegalArgumentException("Must supply longFileName to buildWindowsFriendlyPath");
    }
    //
    // If we are not running on Windows, we cannot make the path shorter
    //
    if (!isWindows()) {
      return longFileName;
    }

    log.debug("buildWindowsFriendlyPath - " + longFileName.getBytes().length + " About to get shortPath for " + longFileName);
	StringBuffer path = new StringBuffer();

        // Each entry is shortened on its own; with two or more entries every one, including the
        // last, gets a trailing ";", e.g. "a;b" gives "A;B;", while a single entry gets none.
        String[] pathParts = longFileName.split(";");
        
        for (int i = 0; i < pathParts.length; i++) {
		path.append(getShortPath(pathParts[i]));
                if (pathParts.length > 1) {
                    //If there is more than one part, add a ; separator
                    path.append(";");
                }
        }
	return path.toString();
  }

  /**
   * Native call into kernel32 to get the short form of the path
   * @param longFilePath String containing long file path
   * @return String of shortened file path
   * @throws FileNotFoundException if we cannot find the longFilePath
   */
  private static synchronized String getShortPath(String longFilePath) throws FileNotFoundException {
    Function getShortPathNameW = Kernel32.getInstance().getFunction("GetShortPathNameW");
    Str longPath = new Str(longFilePath, true);
    log.debug("Length of longPath Str: " + longPath.getLength());
    UInt32 retVal = new UInt32();

    //Get the buffer size needed for the short path.
    long errorCode = getShortPathNameW.invoke(retVal, longPath, new Pointer.Void(), new UInt32(0));

    // Codes 2 and 3 are file-not-found and path-not-found, checked only when no length came back.
    if ((retVal.getValue() == 0) && ((errorCode == 2) || (errorCode == 3))) {
      throw new FileNotFoundException(String.format("The longFilePath %s could not be found.", longFilePath));
    }


    // The plus one leaves room for the terminator, e.g. a reported length of 11 gives a
    // 12-character buffer.
    int bufferSizeForShortPath = (int) retVal.getValue() + 1; // room for the null terminator

    Str shortPath = new Str(bufferSizeForShortPath, true);

    errorCode = getShortPathNameW.invoke(retVal, longPath, shortPath, new UInt32(bufferSizeForShortPath));

    //errorCode from Windows == 2 or 3 if the file or path could not be found.
    if ((errorCode == 2) || (errorCode == 3)) {
      LastErrorException except = new LastErrorException(errorCode);
      log.error("There was an error getting the 8.3 name for " + longFilePath + ".  Error was " + except.getErrorMessage());
      throw new FileNotFoundException(String.format("The longFilePath %s could not be found.", longFilePath));
    }

    return shortPath.getValue();
  }

  private static int JVMMajor = -1;
  private static int JVMMinor = -1;
  private static String JVMRevision = "NONE";

  static {
    // Runs at class load, so the version getters never call setupJVMVersion themselves.
    setupJVMVersion();
  }

  public static int getJVMMajorRelease() {
    return JVMMajor;
  }

  public static int getJVMMinorRelease() {
    return JVMMinor;
  }

  public static String getJVMRevision() {
    return JVMRevision;
  }

  /**
   * These checks handle the "1.x" scheme; a version string whose major number exceeds 1, such as
   * "9.0.1", counts as newer than every 1.x version.
   */
  public static boolean isJVMVersion13Plus() {
    return getJVMMajorRelease() > 1 || (getJVMMajorRelease() == 1 && getJVMMinorRelease() >= 3);
  }

  public static boolean isJVMVersion14Plus() {
    return getJVMMajorRelease() > 1 || (getJVMMajorRelease() == 1 && getJVMMinorRelease() > 3);
  }

  public static boolean isJVMVersion15Plus() {
    return getJVMMajorRelease() > 1 || (getJVMMajorRelease() == 1 && getJVMMinorRelease() > 4);
  }

  public static boolean isJVMVersion16Plus() {
    return getJVMMajorRelease() > 1 || (getJVMMajorRelease() == 1 && getJVMMinorRelease() > 5);
  }

  private static void setupJVMVersion() {
    try {
      String JDK = System.getProperty("java.version");
      // A string with fewer than three dot-separated parts makes nextToken throw; the catch then
      // keeps whatever fields were already set, so the revision stays "NONE".
      StringTokenizer st = new StringTokenizer(JDK, ".");
      String tmp = null;

      if (st.hasMoreTokens()) {
        tmp = st.nextToken();  // should be 1 as in JDK 1.5
        JVMMajor = Integer.parseInt(tmp);
        tmp = null;
        tmp = st.nextToken();  // should be 2, 3, 4, 5 as in JDK 1.2
        JVMMinor = Integer.parseInt(tmp);
        tmp = null;
        tmp = st.nextToken();
        if (tmp != null) {
          JVMRevision = tmp;
        }
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Given a list of package prefixes to use for protocol handlers,
   * adds the list to the system property java.protocol.handler.pkgs.
   *
   * @param   handlerPkgs one or more "|" separated package prefixes.
   */
  public static void addProtocolHandlerPkgs(String handlerPkgs) {
    String currentPkgs = System.getProperty("java.protocol.handler.pkgs");
    String newPkgs = null;

    if (currentPkgs == null) {
      newPkgs = handlerPkgs;
    } else {
      // Appended with "|" so earlier handler packages keep priority in lookup order.
      newPkgs = currentPkgs + "|" + handlerPkgs;
    }

    System.setProperty("java.protocol.handler.pkgs", newPkgs);
  }

  public static void main(String args []) {
    System.out.println("doing nothing");
  }


  /**
   * Get runtime heap and memory usage info - human readable
   * @return String message with our heap memory status
   */
  public static String getJvmHeapInfo() {
    Runtime rt = Runtime.getRuntime();
    // All figures are in MiB; the percentage is used memory against the maximum heap, not against
    // the allocated heap.
    Double maxHeapMb = (rt.maxMemory() / 1024.0 / 1024.0);
    Double usedMb = ((rt.totalMemory()-rt.freeMemory() )/ 1024.0 / 1024.0);
    Double allocatedMb = (rt.totalMemory() / 1024.0 / 1024.0);
    Double percentHeapUsed = (usedMb / maxHeapMb * 100);

    String msg = "Memory used " + usedMb.intValue() + "mb, allocated " + allocatedMb.intValue() + "mb, max " + maxHeapMb.intValue() + "mb (" + percentHeapUsed.intValue() + "%)";
    return msg;
  }

  /**
   * Get our cpu used, and system cpu used
   * @return String message
   */
  public static String getCpuInfo() {
    JavaProcessMonitor jpm = new JavaProcessMonitor();
    jpm.refresh();
    StatisticsData sd = jpm.getStatisticsData();

    String s = "Our cpu usage " + sd.getThisJvmsCpuLoadPercent() + "%, system cpu used " + sd.getOverallCpuLoadPercent() + "%";
    return s;
  }

  public static boolean isSunVM() {
    // Throws if the java.vendor property is null.
    return System.getProperty("java.vendor").startsWith("Sun");
  }

  /**
   * machine address
   */
  private static InetAddress localHost;

  static {
    // Resolved once at class load; a loopback result is swapped for a LAN address when one can be
    // found.
    try {
      localHost = InetAddress.getLocalHost();
      if (localHost.isLoopbackAddress()) {
        localHost = getLocalHostLANAddress();
      }
    } catch (Throwable th) {
      // no usable address could be determined
      localHost=null;
    }

  }

  public static InetAddress getHost() {
    return localHost;
  }

  public static String getHostName() {
    // Falls back to the loopback literal when no address was resolved at load time.
    return localHost == null ? "127.0.0.1" : localHost.getHostName();
  }

  /**
   * Returns an <code>InetAddress</code> object encapsulating what is most likely the machine's LAN IP address.
   * <p/>
   * This method is intended for use as a replacement of JDK method <code>InetAddress.getLocalHost</code>, because
   * that method is ambiguous on Linux systems. Linux systems enumerate the loopback network interface the same
   * way as regular LAN network interfaces, but the JDK <code>InetAddress.getLocalHost</code> method does not
   * specify the algorithm used to select the address returned under such circumstances, and will often return the
   * loopback address, which is not valid for network communication.
   * <p/>
   * This method will scan all IP addresses on all network interfaces on the host machine to determine the IP address
   * most likely to be the machine's LAN address. If the machine has multiple IP addresses, this method will prefer
   * a site-local IP address (e.g. 192.168.x.x or 10.10.x.x, usually IPv4) if the machine has one (and will return the
   * first site-local address if the machine has more than one), but if the machine does not hold a site-local
   * address, this method will return simply the first non-loopback address found (IPv4 or IPv6).
   * <p/>
   * If this method cannot find a non-loopback address using this selection algorithm, it will fall back to
   * calling and returning the result of JDK method <code>InetAddress.getLocalHost</code>.
   * <p/>
   *
   * @throws UnknownHostException If the LAN address of the machine cannot be found.
   */
  private static InetAddress getLocalHostLANAddress() throws UnknownHostException {
    // The first site-local address wins at once; otherwise the first other non-loopback address in
    // interface order is returned.
    try {
      InetAddress candidateAddress = null;
      // Iterate all NICs (network interface cards)...
      for (Enumeration ifaces = NetworkInterface.getNetworkInterfaces(); ifaces.hasMoreElements();) {
        NetworkInterface iface = (NetworkInterface) ifaces.nextElement();
        // Iterate all IP addresses assigned to each card...
        for (Enumeration inetAddrs = iface.getInetAddresses(); inetAddrs.hasMoreElements();) {
          InetAddress inetAddr = (InetAddress) inetAddrs.nextElement();
          if (!inetAddr.isLoopbackAddress()) {
            if (inetAddr.isSiteLocalAddress()) {
              // Found non-loopback site-local address. Return it immediately...
              return inetAddr;
            } else if (candidateAddress == null) {
              // Found non-loopback address, but not necessarily site-local.
              // Store it as a candidate to be returned if site-local address is not subsequently found...
              candidateAddress = inetAddr;
              // Note that we don't repeatedly assign non-loopback non-site-local addresses as candidates,
              // only the first. For subsequent iterations, candidate will be non-null.
            }
          }
        }
      }
      if (candidateAddress != null) {
        // We did not find a site-local address, but we found some other non-loopback address.
        // Server might have a non-site-local address assigned to its NIC (or it might be running
        // IPv6 which deprecates the "site-local" concept).
        // Return this non-loopback candidate address...
        return candidateAddress;
      }
      // At this point, we did not find a non-loopback address.
      // Fall back to returning whatever InetAddress.getLocalHost() returns...
      InetAddress jdkSuppliedAddress = InetAddress.getLocalHost();
      if (jdkSuppliedAddress == null) {
        throw new UnknownHostException("The JDK InetAddress.getLocalHost() method unexpectedly returned null.");
      }
      return jdkSuppliedAddress;
    } catch (Exception e) {
      // Every failure, including the null check above, is rethrown as UnknownHostException with
      // the original kept as its cause.
      UnknownHostException unknownHostException = new UnknownHostException("Failed to determine LAN address: " + e);
      unknownHostException.initCause(e);
      throw unknownHostException;
    }
  }
}
