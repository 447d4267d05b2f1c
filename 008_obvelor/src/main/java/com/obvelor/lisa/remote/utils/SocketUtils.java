/*
 * Provides static networking helpers for local ports, local host names and IP addresses, and for
 * rewriting loopback or wildcard hosts to this machine's IP. Host name, IP, per-hostname results
 * and the non-loopback address lists are cached in static fields on first use, so later calls
 * reuse them. The IP and host-name fallbacks, as well as hostname and URL normalization, all end
 * in getLocalIP or getFirstNonLoopbackAddress/HostName, which read the address lists that
 * initAddresses builds once. getIPForPort instead reads "ip:port" keys from AgentTopology's
 * persistent ports.
 */
package com.obvelor.lisa.remote.utils;

import com.obvelor.lisa.remote.plumbing.AgentTopology;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SocketUtils
{

    /**
     * test if the given port can be bound to
     * 
     * @param portNum
     *            the port to test
     * @return true if the port cannot be bound to
     */
    public static boolean isPortInUse(final int portNum)
    {
        // Binds an unconnected client socket to the wildcard address, so no traffic is sent. Any
        // IOException, not only "address in use", is reported as in use. Port 0 asks for an
        // ephemeral port, so it reports false.
        Socket s = new Socket();
        try
        {
            s.bind(new InetSocketAddress(portNum));
        }
        catch (final IOException e)
        {
            return true;
        }
        finally
        {
            try
            {
                // Closing in finally releases the port on both paths, so the probe leaves the port
                // free.
                s.close();
            }
            catch (final IOException e)
            {
                // ignore
            }
        }
        return false;
    }

    /**
     * return a free port number on localhost
     * 
     * @param alternative
     *            return value if an unexpected IOException occurs
     * @return a free port number on localhost
     */
    public static int getFreePort(final int alternative)
    {
        try
        {
            Socket s = new Socket();
            try
            {
                // A null address binds to an ephemeral port on the wildcard address, and
                // getLocalPort reports which one was picked. The port is read before the finally
                // block closes the socket.
                s.bind(null);
                return s.getLocalPort();
            }
            finally
            {
                s.close();
            }
        }
        catch (final IOException e)
        {
            // ignore
        }
        return alternative;
    }

    /**
     * Filled on the first getLocalIP call and returned from then on.
     */
    private static String s_localIp;

    /**
     * Filled on the first getHostName call and returned from then on.
     */
    private static String s_hostName;
    /**
     * get the hostname of the local machine
     * 
     */
    public static String getHostName()
    {
        if (s_hostName == null)
        {
            try
            {
                s_hostName = InetAddress.getLocalHost().getHostName();
            }
            catch (final UnknownHostException e)
            {
                // Used when the local host name cannot be resolved. It takes the name of the
                // preferred IPv4 non-loopback address, and is null if no such address exists.
                s_hostName = getFirstNonLoopbackHostName(false);                
            }
        }
        return s_hostName;
    }

    /**
     * get the IP address of the local machine
     * 
     */
    public static String getLocalIP()
    {
        if (s_localIp == null)
        {
            try
            {
                s_localIp = InetAddress.getLocalHost().getHostAddress();
            }
            catch (final UnknownHostException e)
            {
                // Same fallback as in getHostName, but returns the textual address instead of the
                // name.
                s_localIp = getFirstNonLoopbackAddress(false);
            }
        }
        return s_localIp;
    }

    public static String[] getLocalIPs()
    {
        List nis = new ArrayList();
        try
        {
            // Unlike initAddresses, this keeps loopback addresses, is not cached, and uses
            // interface order. If a SocketException is thrown, whatever was collected before it is
            // returned.
            Enumeration ifaces = NetworkInterface.getNetworkInterfaces();
            while (ifaces.hasMoreElements())
            {
                NetworkInterface iface = (NetworkInterface) ifaces.nextElement();
                Enumeration iaddresses = iface.getInetAddresses();

                while (iaddresses.hasMoreElements())
                {
                    InetAddress iaddress = (InetAddress) iaddresses.nextElement();
                    nis.add(iaddress.getHostAddress());
                }
            }
        }
        catch (SocketException e)
        {
        }

        return (String[]) nis.toArray(new String[nis.size()]);
    }

    /**
     * map the given address to the IP address of the local machine
     * if it is null, the loopback address or the 'any' address (0.0.0.0)
     * 
     */
    public static String normalizeIP(InetAddress address)
    {
        String ip;
        if (address == null || address.isLoopbackAddress() || address.isAnyLocalAddress())
        {
            ip = SocketUtils.getLocalIP();
        }
        else
        {
            ip = address.getHostAddress();
        }
        return ip;
    }
    /**
     * Maps each hostname to its normalized IP. Entries are never removed, so a hostname keeps its
     * first result for the life of the process. The synchronized wrapper lets concurrent callers
     * share it.
     */
    private static final Map s_normalizedHostnames = Collections.synchronizedMap(new HashMap());

    /**
     * map the given hostname to the IP address of the local machine if it is the
     * loopback address or the 'any' address (0.0.0.0)
     * 
     */
    public static String normalizeHostname(String hostname)
    {
        try
        {
            String ret = (String) s_normalizedHostnames.get(hostname);
            if (ret != null)
            {
                return ret;
            }
            // May do a DNS lookup; an unknown host throws, and the catch below returns the
            // hostname unchanged without caching it.
            InetAddress address = InetAddress.getByName(hostname);
            if (address != null)
            {
                ret = normalizeIP(address);
                s_normalizedHostnames.put(hostname, ret);
                return ret;
            }
        }
        catch (Exception e)
        {
            // null or bad hostname we will just return hostname
        }
        return hostname;
    }

    /**
     * map the given url to the IP address of the local machine if it is the loopback address
     * or the 'any' address (0.0.0.0)
     * 
     */
    public static String normalizeUrl(String url)
    {
        try
        {
            URL u = new URL(url);
            String hostname = u.getHost();
            if (hostname == null)
            {
                return url;
            }
            String nHostname = normalizeHostname(hostname);
            // When the host is unchanged, the original string is returned as is.
            if (hostname.equals(nHostname))
            {
                return url;
            }
            int idx = url.indexOf(hostname);
            return url.substring(0, idx) + nHostname + url.substring(idx + hostname.length());
        }
        catch (Exception e)
        {
            // ignore and return url
        }

        return url;
    }

    // return the IP of the first persistent "ip:port" entry whose port matches the given one
    public static String getIPForPort(int port)
    {
        Iterator it = AgentTopology.getPersistentPorts().keySet().iterator();

        while (it.hasNext())
        {
            String key = (String) it.next();

            // Splits at the last colon so IPv6 keys work: "fe80::1:9000" gives ip "fe80::1" and
            // port "9000".
            String ip = key.substring(0, key.lastIndexOf(':'));
            String portString = key.substring(key.lastIndexOf(':') + 1);

            try
            {
                // Keys whose port part is not numeric are skipped. The first match in the key
                // set's iteration order wins.
                if (Integer.parseInt(portString) == port)
                {
                    return ip;
                }
            }
            catch (Exception e)
            {
                // ignore and continue
            }
        }

        return null;
    }

    /**
     * Non-loopback IPv4 addresses, with non-site-local ones first. Built once by initAddresses.
     */
    private static List s_ipv4Addresses;
    /**
     * Same as the IPv4 list, for IPv6 addresses.
     */
    private static List s_ipv6Addresses;

    /**
     * Synchronized so the one-time fill in initAddresses and the reads are not interleaved.
     */
    public synchronized static String getFirstNonLoopbackAddress(boolean preferIPv6)
    {
        initAddresses();
        // When both families exist, the flag picks one. Otherwise the family that is present is
        // used, and null means no non-loopback address was found. Each list's first entry is a
        // non-site-local address if the list has any.
        if (!s_ipv4Addresses.isEmpty() && !s_ipv6Addresses.isEmpty())
        {
            InetAddress addr = preferIPv6 ? (InetAddress) s_ipv6Addresses.iterator().next() : (InetAddress) s_ipv4Addresses.iterator().next();
            return addr.getHostAddress();
        }
        if (!s_ipv4Addresses.isEmpty() && s_ipv6Addresses.isEmpty())
        {
            InetAddress addr = (InetAddress) s_ipv4Addresses.iterator().next();
            return addr.getHostAddress();
        }

        if (s_ipv4Addresses.isEmpty() && !s_ipv6Addresses.isEmpty())
        {
            InetAddress addr = (InetAddress) s_ipv6Addresses.iterator().next();
            return addr.getHostAddress();
        }

        return null;

    }
    
    public synchronized static String getFirstNonLoopbackHostName(boolean preferIPv6)
    {
        initAddresses();
        if (!s_ipv4Addresses.isEmpty() && !s_ipv6Addresses.isEmpty())
        {
            InetAddress addr = preferIPv6 ? (InetAddress) s_ipv6Addresses.iterator().next() : (InetAddress) s_ipv4Addresses.iterator().next();
            // getHostName may do a reverse lookup; the address text is returned if that lookup
            // fails.
            return addr.getHostName();
        }
        if (!s_ipv4Addresses.isEmpty() && s_ipv6Addresses.isEmpty())
        {
            InetAddress addr = (InetAddress) s_ipv4Addresses.iterator().next();
            return addr.getHostName();
        }
        
        if (s_ipv4Addresses.isEmpty() && !s_ipv6Addresses.isEmpty())
        {
            InetAddress addr =  (InetAddress) s_ipv6Addresses.iterator().next();
            return addr.getHostName();
        }
        
        return null;

    }

    private static void initAddresses()
    {
        // Runs only while a list is null. Both lists are assigned before enumeration starts, so an
        // enumeration that stops on a SocketException leaves partial lists that are never rebuilt.
        if (s_ipv4Addresses == null || s_ipv6Addresses == null)
        {
            s_ipv4Addresses = new ArrayList();
            s_ipv6Addresses = new ArrayList();
            try
            {
                Enumeration ifaces = NetworkInterface.getNetworkInterfaces();
                while (ifaces.hasMoreElements())
                {
                    NetworkInterface iface = (NetworkInterface) ifaces.nextElement();
                    Enumeration iAddresses = iface.getInetAddresses();

                    while (iAddresses.hasMoreElements())
                    {
                        InetAddress iAddress = (InetAddress) iAddresses.nextElement();

                        if (iAddress.isLoopbackAddress())
                        {
                            continue;
                        }
                        if (iAddress instanceof Inet4Address)
                        {
                            // Site-local (private-range) addresses are appended in discovery
                            // order. Other addresses are inserted at index 0, so they come first
                            // in reverse discovery order. For example, private A, then public B,
                            // then public C gives [C, B, A], and callers take C.
                            if (iAddress.isSiteLocalAddress())
                            {
                                s_ipv4Addresses.add(iAddress);
                            }
                            else
                            {
                                // add non-site-local addresses to the front
                                s_ipv4Addresses.add(0, iAddress);
                            }
                        }
                        else if (iAddress instanceof Inet6Address)
                        {
                            if (iAddress.isSiteLocalAddress())
                            {
                                s_ipv6Addresses.add(iAddress);
                            }
                            else
                            {
                                // add non-site-local addresses to the front
                                s_ipv6Addresses.add(0, iAddress);
                            }
                        }
                    }
                }
            }
            catch (SocketException e)
            {
            }
        }
    }

}
