package com.obvelor.lisa.remote.client.socket.trackers;

import com.obvelor.lisa.remote.client.socket.SocketTracker;
import com.obvelor.lisa.remote.utils.SocketUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * Hands out the local addresses new connections are to come from, spread over the added hosts
 * by the strategy: ROUND_ROBIN or RANDOM.
 */
public class IPSpoofingTracker extends SocketTracker {

    public static final int ROUND_ROBIN = 0;

    public static final int RANDOM = 1;

    private final List m_hosts = new ArrayList();

    private final Random m_random = new Random();

    private int m_strategy = ROUND_ROBIN;

    private int m_next;

    /** the addresses of this machine */
    public static List getDefaultIPs() {
        return new ArrayList(Arrays.asList(SocketUtils.getLocalIPs()));
    }

    public void setStrategy(int strategy) {
        m_strategy = strategy;
    }

    public synchronized void addHosts(List hosts) {
        m_hosts.addAll(hosts);
    }

    public synchronized void clearHosts() {
        m_hosts.clear();
        m_next = 0;
    }

    /** the address the next connection is to come from, or null when not spoofing */
    public synchronized String nextHost() {
        if (m_hosts.isEmpty()) return null;
        int i = m_strategy == RANDOM ? m_random.nextInt(m_hosts.size()) : m_next++ % m_hosts.size();
        return String.valueOf(m_hosts.get(i));
    }
}
