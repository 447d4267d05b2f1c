/*
 * Builds TIBCO Hawk console instances from connection settings and derives a string key for
 * caching them. The createConsole method reads a HawkConnection and picks either the RV transport,
 * from the service, network and daemon values, or the EMS transport, from the server URL,
 * credentials and SSL parameters.
 */
package com.obvelor.lisa.stats.tibco.hawk;

import COM.TIBCO.hawk.console.hawkeye.TIBHawkConsole;

import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;

import java.util.Hashtable;

/**
 * Provides methods to create instances of Tibco Hawk console.
 */
public class TibHawkConsoles {

    /**
     * Returns null for a null connection; otherwise isRvMode decides which factory gets the
     * connection's values.
     */
    public static TIBHawkConsole createConsole(HawkConnection conn) {
        if (conn == null) {
            return null;
        }
        if (conn.isRvMode()) {
            return createRVConsole(conn.getHawkDomain(), conn.getRvService(), conn.getRvNetwork(), conn.getRvDaemon());
        } else {
            return createEMSConsole(conn.getHawkDomain(), conn.getServerURL(), conn.getUserName(), conn.getPassword(), conn.getSslParameters());
        }
    }

    public static TIBHawkConsole createRVConsole(String hawkDomain, String rvService, String rvNetwork, String rvDaemon) {
        TIBHawkConsole c = new TIBHawkConsole(hawkDomain, rvService, rvNetwork, rvDaemon);
        return c;
    }

    public static TIBHawkConsole createEMSConsole(String hawkDomain, String serviceURL, String user, String pwd, ParameterList sslProps) {
        TIBHawkConsole c;
        // With no user name, the console is built from the domain and URL alone, so the password
        // and SSL parameters are ignored.
        if (StrUtil.isEmpty(user)) {
            c = new TIBHawkConsole(hawkDomain, serviceURL);
        } else {
            Hashtable props = null;
            if (sslProps != null) {
                String[] keys = sslProps.getKeyArray();
                String key = null;
                Object val = null;
                // Each SSL parameter is copied into a Hashtable under its own key.
                if (keys != null) {
                    props = new Hashtable();
                    for (int i = 0; i < keys.length; i++) {
                        key = keys[i];
                        val = sslProps.getParameterValue(key);
                        props.put(key, val);
                    }
                }
            }
            // When no SSL parameters or keys exist, an empty table is passed instead of null.
            if (props == null) {
                props = new Hashtable();
            }
            c = new TIBHawkConsole(hawkDomain, serviceURL, user, pwd, props);
        }
        return c;
    }

    public static String getConsoleCacheKey(String hawkDomain, String rvService, String rvNetwork, String rvDaemon, String serviceURL, String user) {
        String dl = "|";
        StringBuffer key = new StringBuffer(33);
        if (!StrUtil.isEmpty(hawkDomain)) {
            key.append(hawkDomain);
            key.append(dl);
        }
        if (!StrUtil.isEmpty(rvService)) {
            key.append(rvService);
            key.append(dl);
        }
        if (!StrUtil.isEmpty(rvNetwork)) {
            key.append(rvNetwork);
            key.append(dl);
        }
        if (!StrUtil.isEmpty(rvDaemon)) {
            key.append(rvDaemon);
            key.append(dl);
        }
        if (!StrUtil.isEmpty(user)) {
            key.append(user);
            key.append(dl);
        }
        if (!StrUtil.isEmpty(serviceURL)) {
            key.append(serviceURL);
        }
        return key.toString();
    }
}
