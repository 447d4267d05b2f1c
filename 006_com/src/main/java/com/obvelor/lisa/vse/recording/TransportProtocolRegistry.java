/*
 * Maps four transport protocol names in two ways: to the config class that createProtocol
 * instantiates by reflection, and to the fully qualified handler class name used for lookups in
 * both directions. The merger goes from a recorded handler's class name to a name with
 * getTPNameFromTPT, then to a new config with createProtocol. A new transport therefore needs an
 * entry in both maps under the same key.
 */
package com.obvelor.lisa.vse.recording;

import com.ca.sv.opaque.OdpProtocolConfig;
import com.obvelor.lisa.vse.TransportProtocolConfig;
import com.obvelor.lisa.vse.stateful.protocol.cics.CICSProtocolConfig;
import com.obvelor.lisa.vse.stateful.protocol.http.HttpGatewayProtocolConfig;
import com.obvelor.lisa.vse.stateful.protocol.tcp.TCPProtocolConfig;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public class TransportProtocolRegistry implements Serializable {

    /**
     * Raw Class values are instantiated through their no-argument constructor and cast to
     * TransportProtocolConfig, so each must be a TransportProtocolConfig subtype.
     */
    private static final Map<String, Class> protoRegistry = new HashMap<>();
    /**
     * Values are handler class names held as strings and compared ignoring case by
     * getTPNameFromTPT; keys must match those of protoRegistry.
     */
    private static final Map<String, String> mapTPNameToType = new HashMap<>();
    static {
        protoRegistry.put("HTTP_GATEWAY", HttpGatewayProtocolConfig.class);
        protoRegistry.put("TCP", TCPProtocolConfig.class);
        protoRegistry.put("ODP", OdpProtocolConfig.class);
        protoRegistry.put("CICS", CICSProtocolConfig.class);
    }

    static {
        mapTPNameToType.put("HTTP_GATEWAY", "com.obvelor.lisa.vse.stateful.protocol.http.HttpProtocolHandler");
        mapTPNameToType.put("TCP", "com.obvelor.lisa.vse.stateful.protocol.tcp.TCPProtocolHandler");
        mapTPNameToType.put("ODP", "com.ca.sv.opaque.OpaqueTransportProtocol");
        mapTPNameToType.put("CICS", "com.obvelor.lisa.vse.stateful.protocol.cics.CICSProtocolHandler");
    }

    /**
     * gives the Transport protocol configuration for the required type and version.
     * @param type  the type of the protocol name. i.e. HTTP_GATEWAY, TCP etc.
     * @param requestedLisaVersion requested lisa version
     * @return null if no transport protocol is found against the request. Otherwise TransportProtocolConfig instance for the request
     */
    public static TransportProtocolConfig createProtocol(String type, String requestedLisaVersion) {
        // An unknown type, or a class whose no-argument constructor is missing or inaccessible,
        // yields null. requestedLisaVersion is never read. Exceptions thrown inside the
        // constructor itself propagate, since Class.newInstance rethrows them.
        TransportProtocolConfig retTransportProtocolConfig = null;
        Object obj = null;
        Class anc = protoRegistry.get(type);

        try {
            if (anc != null) {
                obj = anc.newInstance();
            }
        } catch (IllegalAccessException iae) {
            return null;
        } catch (InstantiationException ie) {
            return null;
        }

        retTransportProtocolConfig = obj != null ? (TransportProtocolConfig) obj : null;
        return retTransportProtocolConfig;
    }

    /**
     * Direct key lookup, so an unregistered name such as "HTTP" rather than "HTTP_GATEWAY" returns
     * null.
     */
    public static String getTPTypeFromTPName(String key) {
        return mapTPNameToType.get(key);
    }

    /**
     * Linear scan comparing ignoring case, so the handler name in lower case still gives
     * HTTP_GATEWAY. No match, or a null argument, returns null, since equalsIgnoreCase(null) is
     * false. The four values are distinct, so HashMap iteration order does not change the result.
     */
    public static String getTPNameFromTPT(String clazz) {
        String retTPName = null;
        Iterator<Entry<String, String>> it = mapTPNameToType.entrySet().iterator();
        while (it.hasNext()) {
            Entry<String, String> entry = it.next();
            if (entry.getValue().equalsIgnoreCase(clazz)) {
                retTPName = entry.getKey();
                break;
            }
        }
        return retTPName;
    }

}
