package com.obvelor.lisa.remote.utils;

import com.obvelor.commons.logging.LogConfigurationException;
import com.obvelor.commons.logging.impl.LogFactoryImpl;

/**
 * Log factory that hands out the same FakeLog for every requested logger.
 */
public class FakeLogFactoryImpl extends LogFactoryImpl {
    private static com.obvelor.commons.logging.Log s_fakeLog = new FakeLog();
    
    public com.obvelor.commons.logging.Log getInstance(Class clazz) throws LogConfigurationException {
        return s_fakeLog;
    }

    public com.obvelor.commons.logging.Log getInstance(String name) throws LogConfigurationException {
        return s_fakeLog;
    }

}
