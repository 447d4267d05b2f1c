/*
 * Config handler for the copybook protocol whose init and validate return null and whose update
 * only checks the config's type. update hands back the given object itself when it is a
 * CopybookDataProtocolConfig, and otherwise logs an error and returns a fresh empty
 * DataProtocolConfig.
 */
package com.obvelor.lisa.vse.stateful.protocol.copybook;

import com.obvelor.lisa.vse.CopybookDataProtocolConfig;
import com.obvelor.lisa.vse.DataProtocolConfig;
import com.obvelor.lisa.vse.VSRecordedTransaction;
import com.obvelor.lisa.vse.stateful.protocol.DataProtocolConfigHandler;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CopybookDataProtocolConfigHandler implements DataProtocolConfigHandler {

    private static final Logger log = LoggerFactory.getLogger("RestDataProtocolConfigHandler");

    /**
     * Returns null without reading either argument; validate below does the same.
     */
    @Override
    public DataProtocolConfig init(
            List<VSRecordedTransaction> transactions,
            DataProtocolConfig config) {
        return null;
    }

    @Override
    public DataProtocolConfig validate(
            List<VSRecordedTransaction> transactions,
            DataProtocolConfig config) {
        return null;
    }

    @Override
    public DataProtocolConfig update(List<VSRecordedTransaction> transactions,
            DataProtocolConfig config) {
        // config must not be null, because toJsonObject is called on it before the type check.
        log.debug("CopybookDataProtocolConfigHandler -- update -- \nconfig:" + config.toJsonObject(false));
        if(!(config instanceof CopybookDataProtocolConfig)) {
            log.error("CopybookDataProtocolConfigHandler -- update -- config is not an instance of CopybookDataProtocolConfig");
            return new DataProtocolConfig();
        }

        // The cast only narrows the type; the caller gets back the same instance it passed in,
        // unchanged.
        CopybookDataProtocolConfig copybookConfig = (CopybookDataProtocolConfig)config;
        return copybookConfig;

    }

}
