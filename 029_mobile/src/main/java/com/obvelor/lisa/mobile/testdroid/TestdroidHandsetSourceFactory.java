package com.obvelor.lisa.mobile.testdroid;

import com.obvelor.lisa.mobile.testdroid.impl.TestdroidHandsetSourceFactoryImpl;

/**
 * Callers obtain sources through INSTANCE, which reuses a source for a repeated host, user and
 * password triple.
 */
public interface TestdroidHandsetSourceFactory {

    /**
     * Single shared pool, so sources with the same credentials are shared across the whole
     * process.
     */
    static final TestdroidHandsetSourceFactory INSTANCE = new TestdroidHandsetSourceFactoryImpl();

    /**
     * Creates a new source
     *
     * @param hostName
     *            base URL (http://hostname:port) for API calls
     * @param userName
     *            name of a user of the API
     * @param password
     *            authentication password for the API user
     *
     * @return source
     */
    TestdroidHandsetSource create(String hostName, String userName, String password);

}
