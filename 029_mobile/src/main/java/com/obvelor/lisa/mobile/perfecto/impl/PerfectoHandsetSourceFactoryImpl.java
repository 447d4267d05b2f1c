package com.obvelor.lisa.mobile.perfecto.impl;

import com.obvelor.lisa.mobile.perfecto.PerfectoHandsetSource;
import com.obvelor.lisa.mobile.perfecto.PerfectoHandsetSourceFactory;
import com.obvelor.lisa.mobile.utils.StringUtils;

import java.util.Deque;
import java.util.LinkedList;

/**
 * Implementation of a source factory that keeps a most-recently-used pool of sources, so the
 * handsets a source has listed are reused for the same host and credentials.
 */
public class PerfectoHandsetSourceFactoryImpl implements PerfectoHandsetSourceFactory {

    /** the size of the pool */
    private static final int MAX = 10;

    private final Deque<PerfectoHandsetSource> pool = new LinkedList<PerfectoHandsetSource>();

    @Override
    public synchronized PerfectoHandsetSource create(String hostName, String userName, String password) {
        PerfectoHandsetSource source = null;
        for (PerfectoHandsetSource s : pool) {
            if (StringUtils.equal(hostName, s.getHostName()) && StringUtils.equal(userName, s.getUserName())
                    && StringUtils.equal(password, s.getPassword())) {
                source = s;
                break;
            }
        }
        if (source == null) {
            source = new PerfectoHandsetSourceImpl(hostName, userName, password);
        } else {
            pool.remove(source);
        }
        while (pool.size() >= MAX) {
            pool.removeLast();
        }
        pool.addFirst(source);
        return source;
    }
}
