package com.obvelor.lisa.util.os;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.app.helpers.LisaCoreHelper;
import com.obvelor.lisa.app.helpers.ModuleUtils;
import com.obvelor.util.StrUtil;
import com.obvelor.util.Utilities;
import com.obvelor.util.module.ModuleITKOUtils;
import com.jniwrapper.Function;
import com.jniwrapper.Pointer;
import com.jniwrapper.Str;
import com.jniwrapper.UInt32;
import com.jniwrapper.win32.LastErrorException;
import com.jniwrapper.win32.system.Kernel32;

import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/**
 * General OS utilties for LISA
 *
 */
public class OSUtils {
    private static final Logger log = Logger.getLogger("com.obvelor.lisa.util.os.OSUtils");

    private static final LisaCoreHelper LISA_CORE_HELPER = ModuleUtils.getModuleHelper(LisaCoreHelper.class);

    /**
     * operating system &quot;enumeration&quot;
     */
    public static final int OS_OTHER = 0;

    /**
     * operating system &quot;enumeration&quot;
     */
    public static final int OS_WINNT = 1;

    /**
     * operating system &quot;enumeration&quot;
     */
    public static final int OS_WIN95 = 2;

    /**
     * operating system &quot;enumeration&quot;
     */
    public static final int OS_WIN98 = 4;

    /**
     * operating system &quot;enumeration&quot;
     */
    public static final int OS_SOLARIS = 8;

    /**
     * operating system &quot;enumeration&quot;
     */
    public static final int OS_LINUX = 16;

    /**
     * operating system &quot;enumeration&quot;
     */
    public static final int OS_HP = 32;

    /**
     * operating system &quot;enumeration&quot;
     */
    public static final int OS_AIX = 64;

    /**
     * operating system &quot;enumeration&quot;
     */
    public static final int OS_IRIX = 128;

    /**
     * operating system &quot;enumeration&quot;
     */
    public static final int OS_SUNOS = 256;

    /**
     * operating system &quot;enumeration&quot;
     */
    public static final int OS_DEC = 512;

    /**
     * operating system &quot;enumeration&quot;
     */
    public static final int OS_OS2 = 1024;

    /**
     * operating system &quot;enumeration&quot;
     */
    public static final int OS_MAC = 2048;

    /**
     * operating system &quot;enumeration&quot;
     */
    public static final int OS_WIN2000 = 4096;

    /**
     * operating system &quot;enumeration&quot;
     */
    public static final int OSX_MAC = 8192;

    /**
     * operating system &quot;enumeration&quot;
     */
    public static final int OS_WINXP = 16384;

    /**
     * operating system &quot;enumeration&quot;
     */
    public static final int OS_WIN2003 = 32768;
    /**
     * operating system &quot;enumeration&quot;
     */
    public static final int OS_VISTA = 65536;

    /**
     * Operating system enumeration.
     */
    public static final int OS_WINDOWS7             = 131072;
    /**
     * operating system &quot;enumeration&quot;
     */
    public static final int OS_WIN2008              = 262144;
    /**
     * Operating system enumeration.
     */
    public static final int OS_WINDOWS8             = 524288;
    /**
     * Operating system enumeration.
     */
    public static final int OS_WIN2012              = 1048576;
    /**
     * Windows OS ids.
     */
    public static final int OS_WINDOWS_MASK = OS_WINNT | OS_WIN95 | OS_WIN98 | OS_WIN2000 | OS_WIN2003 | OS_WINXP
            | OS_VISTA | OS_WINDOWS7 | OS_WIN2008 | OS_WINDOWS8 | OS_WIN2012;

    /**
     * UNIX OS ids.
     */
    public static final int OS_UNIX_MASK = OS_SOLARIS | OS_LINUX | OS_HP | OS_AIX | OS_IRIX | OS_SUNOS | OS_DEC
            | OSX_MAC;

    private static int os = -1;

    private static String osName = null;

    /**
     * return the OS - see the OS definitions above
     */
    @NonNls
    public static final int getOperatingSystem() {
        // The result is computed once and cached. The -1 sentinel is never a valid id, because
        // every id is 0 or a single bit. The check is not synchronized, so concurrent first calls
        // may each compute the same value, which is harmless.
        if (os == -1) {
            osName = System.getProperty("os.name");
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
                // "Windows NT (unknown)" is treated as Vista
                os = OS_VISTA;
            } else if ("Windows 7".equals(osName)) {
                os = OS_WINDOWS7;
            } else if (osName.startsWith("Windows Server 2008")) {
                os = OS_WIN2008;
            } else if ("Windows 8".equals(osName)) {
                os = OS_WINDOWS8;
            } else if ("Windows 8.1".equals(osName)) {
                os = OS_WINDOWS8;
            } else if (osName.startsWith("Windows Server 2012")) {
                os = OS_WIN2012;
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
        }

        return os;
    }

    /**
     * @return the osName
     */
    public static String getOperatingSystemName() {
        // make sure it is initialized
        getOperatingSystem();
        return osName;
    }

    /**
     * return true if on Windows
     */
    public static final boolean isWindows() {
        // Each id is a distinct bit, so a single AND against the mask tests membership in the
        // family.
        return ((getOperatingSystem() & OSUtils.OS_WINDOWS_MASK) != 0);
    }

    /**
     * return true if on Windows and not Windows 9X or Windows NT 4
     */
    public static final boolean isModernWindows() {
        boolean res = false;
        if (isWindows()) {
            int os = getOperatingSystem();
            res = true;
            // Every Windows id not listed here counts as modern, including Vista and any later id
            // added to the Windows mask.
            switch (os) {
                case OS_WINNT:
                case OS_WIN95:
                case OS_WIN98:
                case OS_WIN2000:
                case OS_WINXP:
                case OS_WIN2003:
                    res = false;
                    break;
                default:
                    // true
            }
        }
        return res;
    }

    /**
     * Returns true if running on Windows.
     *
     * @return true if running on Windows.
     */
    public static final boolean isDoingNativeWindows() {
        return isWindows();
    }

    /**
     * return true if on unix
     */
    public static final boolean isUnix() {
        return ((getOperatingSystem() & OSUtils.OS_UNIX_MASK) != 0);
    }

    /**
     * return true if on Linux
     */
    public static final boolean isLinux() {
        return (getOperatingSystem() == OSUtils.OS_LINUX);
    }

    /**
     * return true if on Mac OS X
     */
    public static final boolean isOSX() {
        return (getOperatingSystem() == OSUtils.OSX_MAC);
    }

    /**
     * Simple code to look at the current OS and see if it meets the minimum version requirement
     *
     * @param needMajor
     *        major version like _x_.y
     * @param needMinor
     *        minor version like x._y_
     *
     * @return true if at least version needMajor.needMinor
     */
    public static final boolean isAtLeastVersion(int needMajor, int needMinor) {
        String[] osVer = System.getProperty("os.version", "").split("\\.");

        // A version with no minor part, such as "10", or a missing property, yields false rather
        // than an assumed minor of 0.
        if (osVer.length < 2) {
            return false;
        }

        try {
            int majVer = Integer.valueOf(osVer[0]);
            if (majVer < needMajor) {
                return false;
            }

            // A higher major version satisfies the requirement whatever the minor is. For example,
            // 7.0 meets a need of 6.1.
            if (majVer >= needMajor + 1) {
                return true;
            }

            // The minor part is compared only when the majors are equal. A suffix such as
            // "1-generic" makes parsing fail, and the method then returns false.
            int minVer = Integer.valueOf(osVer[1]);

            return (minVer >= needMinor);
        } catch (Exception e) {
            log.error("Error getting os version", e);
        }

        return false;
    }

    /**
     * This method will turn a set of classpath entries that might contain
     * spaces in the path names into a string that should always be
     * parsed properly by a Java ClassLoader when launching a new JVM
     * by a shell command line.
     * <p/>
     * Special case for Windows.
     *
     * @param longFileName
     *        The classpath entries.
     *
     * @return A string that can be passed to the Java ClassLoader
     */
    public static String buildWindowsFriendlyPath(String longFileName)
            throws FileNotFoundException {
        // Null or empty input is rejected before the OS check, so it fails on every platform.
        if (StrUtil.isEmpty(longFileName)) {
            throw new IllegalArgumentException(ModuleITKOUtils.resources.get("autogen.util.os.OSUtils.str.21"));
        }

        // Outside Windows the input is returned unchanged, because short names exist only there.
        if (!isWindows()) {
            return longFileName;
        }

        log.debug("buildWindowsFriendlyPath - " + longFileName.getBytes().length + " About to get shortPath for "
                + longFileName);

        StringBuffer path = new StringBuffer();
        // Each entry is shortened on its own, so one missing entry makes the whole call fail with
        // FileNotFoundException.
        String[] paths = longFileName.split(";");

        for (int i = 0; i < paths.length; i++) {
            path.append(getShortPath(paths[i]));
            // A separator is appended after every entry, including the last, whenever there is
            // more than one entry. For example, "a;b" becomes "A~1;B~1;". A single entry gets no
            // separator.
            if (paths.length > 1) {
                path.append(";");
            }
        }

        return path.toString();
    }

    // convert the long file name to a short file name
    private synchronized static String getShortPath(String pathsString)
            throws FileNotFoundException {

        Function getShortPathNameW = Kernel32.getInstance().getFunction("GetShortPathNameW");

        Str longPath = new Str(pathsString, true);
        log.debug("Length of longPath Str: " + longPath.getLength());
        UInt32 retVal = new UInt32();
        // The first call passes a null buffer of size 0 only to learn the needed length. A zero
        // return together with error code 2 or 3 means the path does not exist, so no second call
        // is made. Other error codes fall through and still attempt the second call.
        long errorCode = getShortPathNameW.invoke(retVal, longPath, new Pointer.Void(), new UInt32(0));
        // 2 = ERROR_FILE_NOT_FOUND, 3 = ERROR_PATH_NOT_FOUND
        if (retVal.getValue() == 0
                && (errorCode == 2L || errorCode == 3L)) {
            throw new FileNotFoundException(String.format(ModuleITKOUtils.resources.get("autogen.util.os.OSUtils.str.23"), pathsString));
        }

        // GetShortPathNameW returns the required buffer size in characters, including the
        // terminating null, when the first call passes no buffer; one extra slot is added as
        // margin. For example, a reply of 20 gives a 21-character buffer.
        int bufferSizeForShortPath = (int) retVal.getValue() + 1;
        Str shortPath = new Str(bufferSizeForShortPath, true);
        errorCode = getShortPathNameW.invoke(retVal, longPath, shortPath, new UInt32(bufferSizeForShortPath));

        // Only the not-found codes are turned into an exception here; any other failure returns
        // whatever the buffer holds.
        if (errorCode == 2L || errorCode == 3L) {
            LastErrorException except = new LastErrorException(errorCode);
            log.error("There was an error getting the 8.3 name for " + pathsString + ".  Error was "
                    + except.getErrorMessage());
            throw new FileNotFoundException(String.format(ModuleITKOUtils.resources.get("autogen.util.os.OSUtils.str.23"), pathsString));
        }

        return shortPath.getValue();
    }

    private static int JVMMajor = -1;

    private static int JVMMinor = -1;

    private static String JVMRevision = ModuleITKOUtils.resources.get("autogen.util.os.OSUtils.str.24");

    private static InetAddress localHost;

    private static StringBuilder logBuilder;

    static {
        // This must run before the host lookup so that the version fields are set even if the
        // network lookups throw.
        setupJVMVersion();

        logBuilder = null;
        try {
            localHost = InetAddress.getLocalHost();
            // A loopback answer cannot be reached from other hosts, so the interface scan is tried
            // instead.
            if (localHost.isLoopbackAddress()) {
                localHost = getLocalHostLANAddress();
            }
        } catch (Throwable t) {
            // Any failure in either lookup falls back to loopback. If even that fails, localHost
            // stays null and the message is kept until getHost logs it.
            try {
                localHost = InetAddress.getLoopbackAddress();
            } catch (Throwable t2) {
                logBuilder = new StringBuilder();
                logBuilder.append(t2.getMessage());
                logBuilder.append(ModuleITKOUtils.resources.get("autogen.util.os.OSUtils.str.31"));
            }
        }
    }

    /**
     * Return the major release number of the JVM. For example under JDK 1.3.0_08 this will return 1
     *
     * @return major release number of JVM
     */
    public static int getJVMMajorRelease() {
        return JVMMajor;
    }

    /**
     * Return the minor release number of the JVM. For example under JDK 1.3.0_08 this will return 3
     *
     * @return minor release number of JVM
     */
    public static int getJVMMinorRelease() {
        return JVMMinor;
    }

    /**
     * Return the revision release number of the JVM.
     *
     * @return revision number of JVM
     */
    public static String getJVMRevision() {
        return JVMRevision;
    }

    /**
     * Return true if the minor number for the JVM is GREATER than or equal to 3. Will return false if it is not a JVM of 1.3 or above
     *
     * @return true if JVM is the 1.3 or greater
     */
    public static boolean isJVMVersion13Plus() {
        return getJVMMajorRelease() > 1 || ((getJVMMajorRelease() == 1) && (getJVMMinorRelease() >= 3));
    }

    /**
     * Return true if the minor number for the JVM is GREATER than 3. Will return false if it is not a JVM of 1.4 or above
     *
     * @return true if JVM is the 1.4.0 or greater
     */
    public static boolean isJVMVersion14Plus() {
        return getJVMMajorRelease() > 1 || ((getJVMMajorRelease() == 1) && (getJVMMinorRelease() > 3));
    }

    /**
     * Return true if the minor number for the JVM is GREATER than 4. Will return false if it is not a JVM of 1.5 or above
     *
     * @return true if JVM is the 1.5.0 or greater
     */
    public static boolean isJVMVersion15Plus() {
        return getJVMMajorRelease() > 1 || ((getJVMMajorRelease() == 1) && (getJVMMinorRelease() > 4));
    }

    /**
     * Return true if the minor number for the JVM is GREATER than 5. Will return false if it is not a JVM of 1.6 or above
     *
     * @return true if JVM is the 1.6.0 or greater
     */
    public static boolean isJVMVersion16Plus() {
        return getJVMMajorRelease() > 1 || ((getJVMMajorRelease() == 1) && (getJVMMinorRelease() > 5));
    }

    private static void setupJVMVersion() {
        try {
            String JDK = System.getProperty("java.version");
            StringTokenizer st = new StringTokenizer(JDK, ".");
            String tmp = null;
            if (st.hasMoreTokens()) {
                // first token is major verison
                tmp = st.nextToken();
                JVMMajor = Integer.parseInt(tmp);
                // second token is minor verion
                tmp = null;
                // nextToken throws when a token is missing, as with "9" or "11", which have no
                // dots. The exception is caught below, leaving the remaining fields at their
                // defaults. For example, "1.8.0_292" gives 1, 8 and "0_292".
                tmp = st.nextToken();
                JVMMinor = Integer.parseInt(tmp);
                // third token is revision version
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
     * Adds the given package handlers to the handler package list statically. No duplicate check is made.
     *
     * @param handlerPkgs
     *        '|'-delimited packages
     */
    public static void addProtocolHandlerPkgs(String handlerPkgs) {
        String currentPkgs = System.getProperty("java.protocol.handler.pkgs");
        String newPkgs = null;
        if (currentPkgs == null) {
            newPkgs = handlerPkgs;
        } else {
            // The existing value comes first, so earlier-registered packages keep precedence.
            // Calling this twice with the same value adds a duplicate entry.
            newPkgs = currentPkgs + "|" + handlerPkgs;
        }
        System.setProperty("java.protocol.handler.pkgs", newPkgs);
    }

    /**
     * This is main
     *
     * @param args
     *        command line args
     */
    @NonNls
    public static void main(String[] args) {
        System.out.println("doing nothing");
    }

    /**
     * Return a string describing the JVM heap usage: used, allocated and max heap in MB, and percent of the max heap
     * used
     */
    public static String getJvmHeapInfo() {
        Runtime rt = Runtime.getRuntime();
        Double maxHeapMb = rt.maxMemory() / 1024.0 / 1024.0;
        Double usedMb = (rt.totalMemory() - rt.freeMemory()) / 1024.0 / 1024.0;
        Double allocatedMb = rt.totalMemory() / 1024.0 / 1024.0;
        // Percent is measured against the maximum heap, not the allocated heap. For example, 256
        // MB used of 1024 MB max gives 25. All values are truncated to whole numbers for display.
        Double percentHeapUsed = usedMb / maxHeapMb * 100.0;

        String msg = ModuleITKOUtils.resources.get("autogen.util.os.OSUtils.str.25", usedMb.intValue(), allocatedMb.intValue(), maxHeapMb.intValue(), percentHeapUsed.intValue());

        return msg;
    }

    /**
     * @return Information describing the available processor features.
     */
    public static String getCpuInfo() {
        return LISA_CORE_HELPER.getCPUInfo();
    }

    /**
     * Return true if this is a sun java.vendor
     */
    public static boolean isSunVM() {
        // This throws NullPointerException if the java.vendor property is unset.
        return System.getProperty("java.vendor").startsWith(ModuleITKOUtils.resources.get("autogen.util.os.OSUtils.str.27"));
    }

    /**
     * @return The closest thing to the current host as possible. May not necessarily be the actual host, but rather, something of a LAN hostname usable by a separate host in the event
     * of DNS issues.
     */
    public static InetAddress getHost() {
        if (logBuilder != null) {
            log.debug(logBuilder.toString());
        }
        return localHost;
    }

    /**
     * @return The hostname of the current host.
     */
    public static String getHostName() {
        // Falls back to the loopback literal only when the static setup left localHost null.
        return localHost == null ? "127.0.0.1" : localHost.getHostName();
    }

    /**
     * @return The fully qualified name of the current host, or its plain host name when it has none.
     */
    public static String getCanonicalHostName() {
        return localHost == null ? getHostName() : localHost.getCanonicalHostName();
    }

    /**
     * @param host a host name or address, as found in a service name.
     * @return The fully qualified name of the given host. An empty or loopback host stands for the current
     *         host.
     * @throws UnknownHostException if the host cannot be resolved; callers fall back to the name as given.
     */
    public static String getCanonicalHostName(String host) throws UnknownHostException {
        if (host == null || host.trim().length() == 0) {
            return getCanonicalHostName();
        }
        InetAddress address = InetAddress.getByName(host);
        return address.isLoopbackAddress() ? getCanonicalHostName() : address.getCanonicalHostName();
    }

    /**
     * Returns an <code>InetAddress</code> object encapsulating what is most likely the machine's LAN IP address.
     * <p/>
     * <p/>
     * This method is intended for use as a replacement of JDK method <code>InetAddress.getLocalHost</code>, because that method is ambiguous on Linux systems. Linux systems enumerate the
     * loopback network interface the same way as regular LAN network interfaces, but the JDK <code>InetAddress.getLocalHost</code> method does not specify the algorithm used to select
     * the address returned under such circumstances, and will often return the loopback address, which is not valid for network communication.
     * <p/>
     * <p/>
     * This method will scan all IP addresses on all network interfaces on the host machine to determine the IP address most likely to be the machine's LAN address. If the machine has
     * multiple IP addresses, this method will prefer a site-local IP address (e.g. 192.168.x.x or 10.10.x.x, usually IPv4) if the machine has one (and will return the first site-local
     * address if the machine has more than one), but if the machine does not hold a site-local address, this method will return simply the first non-loopback address found (IPv4 or
     * IPv6).
     * <p/>
     * <p/>
     * If this method cannot find a non-loopback address using this selection algorithm, it will fall back to calling and returning the result of JDK method <code> InetAddress.getLocalHost
     * </code>.
     *
     * @return The closest available address that can be used outside the host.
     * @throws UnknownHostException If the LAN address of the machine cannot be found.
     */
    private static InetAddress getLocalHostLANAddress() throws UnknownHostException {
        try {
            InetAddress candidateAddress = null;

            // Iterate all NICs (network interface cards)...
            for (Enumeration ifaces = NetworkInterface.getNetworkInterfaces(); ifaces.hasMoreElements(); ) {
                NetworkInterface iface = (NetworkInterface) ifaces.nextElement();

                // Iterate all IP addresses assigned to each card...
                for (Enumeration inetAddrs = iface.getInetAddresses();

             inetAddrs.hasMoreElements();

                ) {
                    InetAddress inetAddr = (InetAddress) inetAddrs.nextElement();

                    if (!inetAddr.isLoopbackAddress()) {

                        // The first site-local address wins at once, so the order of interfaces
                        // and addresses decides which one is returned.
                        if (inetAddr.isSiteLocalAddress()) {
                            // Found non-loopback site-local address. Return it immediately...
                            return inetAddr;
                        } else if (candidateAddress == null) {
                            // Found non-loopback address, but not necessarily site-local.
                            // Store it as a candidate to be returned if site-local address is not subsequently found...
                            candidateAddress = inetAddr; // Note that we don't repeatedly assign non-site-local addresses as candidates,
                            // only the first. For subsequent iterations, candidate will be non-null.
                        }
                    }
                }
            }

            if (candidateAddress != null) {
                // We did not find a site-local address, but we found some other non-loopback address.
                // Server could have a non-site-local address assigned to its NIC (or it might be running
                // IPv6 which deprecates the "site-local" concept).
                // Return this non-loopback candidate address...

                return candidateAddress;
            }

            // At this point, we did not find a non-loopback address.
            // Fall back to returning whatever InetAddress.getLocalHost() returns...

            InetAddress jdkSuppliedAddress = InetAddress.getLocalHost();

            // Any exception inside the scan, including this one, is rewrapped below with the
            // original as its cause.
            if (jdkSuppliedAddress == null) {
                throw new UnknownHostException(ModuleITKOUtils.resources.get("autogen.util.os.OSUtils.str.29"));
            }

            return jdkSuppliedAddress;
        } catch (Exception e) {
            UnknownHostException unknownHostException = new UnknownHostException(ModuleITKOUtils.resources.get("autogen.util.os.OSUtils.str.30", e));
            unknownHostException.initCause(e);
            throw unknownHostException;
        }
    }

    /**
     * Inside the JDK the handle of a process is the real system pid on UNIX and a pointer to the process handle on Windows
     *
     * @param p
     *        Provide a reference to the process you want the pid/handle of
     * @return The pid/handle as a long value or 0 if the handle/pid field wasn't found or couldn't be read.
     * @throws IllegalAccessException
     *         Inherited by used method of Field class
     */
    public static long getPid_Handle(Process p) throws IllegalAccessException {
        long pid_handle = 0;
        try {
            if (Utilities.isWindows()) {
                // This reads a private JDK field by reflection. If the field is absent or access
                // is refused, the Throwable is logged and 0 is returned.
                Field f = p.getClass().getDeclaredField("handle");
                f.setAccessible(true);
                try {
                    pid_handle = (Long) f.get(p);
                } catch (ClassCastException cce) {
                    pid_handle = (Integer) f.get(p);
                    log.debug("IBM JRE PID = " + pid_handle);
                }
            } else {
                /* UNIX */
                Field f = p.getClass().getDeclaredField("pid");
                f.setAccessible(true);
                // The pid is read as an Integer. Any other field type lands in the catch below,
                // and the method returns 0.
                pid_handle = (Integer) f.get(p);
            }
        } catch (Throwable nsfe) {
            log.info("Could not read the pid/handle " + nsfe.getMessage(), nsfe);
        }

        return pid_handle;
    }
}
