/*
 * Checks that a protocol handler class, given by its fully qualified name, can work with a numeric
 * frame category. It uses a fixed lookup table filled once in the static initializer and not
 * changed anywhere else. The table maps class names to sets of category numbers, and a set holding
 * -1 accepts any category. isCompatible either returns true or logs a warning and throws
 * LisaException with a localized message, so a caller sees success only as true.
 */
package com.obvelor.lisa.pathfinder;

import com.ca.sv.protocol.jcoidoc.JcoIdocProtocol;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.remote.utils.Log;
import com.obvelor.lisa.remote.utils.StringUtils;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.vse.stateful.protocol.cics.CICSProtocolHandler;
import com.obvelor.lisa.vse.stateful.protocol.http.FromRAMLProtocolHandler;
import com.obvelor.lisa.vse.stateful.protocol.http.FromSwaggerProtocolHandler;
import com.obvelor.lisa.vse.stateful.protocol.http.FromWADLProtocolHandler;
import com.obvelor.lisa.vse.stateful.protocol.http.FromWSDLProtocolHandler;
import com.obvelor.lisa.vse.stateful.protocol.http.HttpProtocolHandler;
import com.obvelor.lisa.vse.stateful.protocol.java.JavaProtocolHandler;
import com.obvelor.lisa.vse.stateful.protocol.javabased.jdbc.AgentBasedJDBCProtocolHandler;
import com.obvelor.lisa.vse.stateful.protocol.jdbc.JDBCProtocolHandler;
import com.obvelor.lisa.vse.stateful.protocol.messaging.jms.JmsProtocolHandler;
import com.obvelor.lisa.vse.stateful.protocol.messaging.mq.MQProtocolHandler;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stores relations of protocols to categories that protocol can handle
 */
public final class TransportProtocolToCategoryCompatibility {
    @NonNls
    public static final String copyrightNotice = "Copyright 2015 Example Vendor.  All rights reserved";
    private static final Log log = Log.getLogger(TransportProtocolToCategoryCompatibility.class.getName());

    /** Mapping between transport protocol class to the set of categories it handles (-1 means any) */
    private static final Map<String, Set<Integer>> TRANSPORT_PROTOCOL_TO_CATEGORY_MAP = new HashMap<String, Set<Integer>>();

    static {
        // The Java handler gets only the wildcard -1, so the check at the end of isCompatible
        // passes for it whatever category is given, even null.
        TRANSPORT_PROTOCOL_TO_CATEGORY_MAP.put(JavaProtocolHandler.class.getName(),
                new HashSet<Integer>(Arrays.asList(-1)));
        // This Integer array is shared by the HTTP handler and the four handlers built from RAML,
        // Swagger, WSDL and WADL. It is an Integer[] rather than an int[] so Arrays.asList yields
        // a List<Integer>, and each put wraps it in its own HashSet, so the five sets are
        // independent.
        final Integer[] HTTP_SET_VALUES = { 20, 21, 22, 23, 24 };
        TRANSPORT_PROTOCOL_TO_CATEGORY_MAP.put(HttpProtocolHandler.class.getName(),
                new HashSet<Integer>(Arrays.asList(HTTP_SET_VALUES)));
        TRANSPORT_PROTOCOL_TO_CATEGORY_MAP.put(FromRAMLProtocolHandler.class.getName(),
                new HashSet<Integer>(Arrays.asList(HTTP_SET_VALUES)));
        TRANSPORT_PROTOCOL_TO_CATEGORY_MAP.put(FromSwaggerProtocolHandler.class.getName(),
                new HashSet<Integer>(Arrays.asList(HTTP_SET_VALUES)));
        TRANSPORT_PROTOCOL_TO_CATEGORY_MAP.put(FromWSDLProtocolHandler.class.getName(),
                new HashSet<Integer>(Arrays.asList(HTTP_SET_VALUES)));
        TRANSPORT_PROTOCOL_TO_CATEGORY_MAP.put(FromWADLProtocolHandler.class.getName(),
                new HashSet<Integer>(Arrays.asList(HTTP_SET_VALUES)));
        // Both JDBC handlers accept the same single category, 50.
        TRANSPORT_PROTOCOL_TO_CATEGORY_MAP.put(JDBCProtocolHandler.class.getName(),
                new HashSet<Integer>(Arrays.asList(50)));
        TRANSPORT_PROTOCOL_TO_CATEGORY_MAP.put(AgentBasedJDBCProtocolHandler.class.getName(),
                new HashSet<Integer>(Arrays.asList(50)));
        TRANSPORT_PROTOCOL_TO_CATEGORY_MAP.put(JcoIdocProtocol.class.getName(),
                new HashSet<Integer>(Arrays.asList(130)));
        // This entry is keyed by a string literal instead of a class reference, so it matches only
        // a caller passing exactly this name, and no class import is needed for it.
        TRANSPORT_PROTOCOL_TO_CATEGORY_MAP.put("com.ca.sv.protocol.jcorfc.JcoRfcProtocol",
                new HashSet<Integer>(Arrays.asList(130)));
        TRANSPORT_PROTOCOL_TO_CATEGORY_MAP.put(JmsProtocolHandler.class.getName(),
                new HashSet<Integer>(Arrays.asList(60)));
        TRANSPORT_PROTOCOL_TO_CATEGORY_MAP.put(MQProtocolHandler.class.getName(),
                new HashSet<Integer>(Arrays.asList(61)));
        TRANSPORT_PROTOCOL_TO_CATEGORY_MAP.put(CICSProtocolHandler.class.getName(),
                new HashSet<Integer>(Arrays.asList(100)));
    }

    /**
     * Private so the class is used only through its static members.
     */
    private TransportProtocolToCategoryCompatibility() {
    }

    /**
     * Check is protocol handler supports this category frame
     * 
     * @param protocolHandlerClass
     *            protocol handler fully-qualified class name
     * @param category
     *            category
     * @return true if compatible, otherwise exception is thrown
     * @throws LisaException
     *             if check failed
     */
    public static boolean isCompatible(final String protocolHandlerClass, final Integer category) throws LisaException {

        // A name that StringUtils reports as empty is rejected before any lookup; the message
        // takes no arguments.
        if (StringUtils.isEmpty(protocolHandlerClass)) {
            log.warn("Protocol is not specified");
            throw new LisaException(ModulePathfinder.resources.get("pathfinder.server.console.vrs.transport.protocol.empty",
                    new String[0]), null);
        }

        // display class name, not whole class+package
        String compactClassName;
        try {
            // Cuts the package off for display: for "a.b.HttpProtocolHandler" pos is 3 and the
            // result is "HttpProtocolHandler". A name without a dot is shown whole.
            final int pos = protocolHandlerClass.lastIndexOf('.');
            if (pos != -1) {
                compactClassName = protocolHandlerClass.substring(pos + 1, protocolHandlerClass.length());
            } else {
                compactClassName = protocolHandlerClass;
            }
        } catch (Exception e) { // on failure the original string is displayed
            compactClassName = protocolHandlerClass;
        }
        // Used only in warnings and exception messages, for example "MQProtocolHandler - "
        // followed by the text PathfinderHelper gives for the category.
        final String protocolDisplayName = compactClassName + " - " + PathfinderHelper.toCategoryString(category);

        // The lookup uses the full qualified name, not the shortened one, so an unknown or short
        // name yields null and is reported as unsupported.
        final Set<Integer> possibleCategories = TRANSPORT_PROTOCOL_TO_CATEGORY_MAP.get(protocolHandlerClass);
        if ((possibleCategories == null) || possibleCategories.isEmpty()) {
            log.warn("Specified protocol is not supported : " + protocolDisplayName);
            throw new LisaException(ModulePathfinder.resources.get("pathfinder.server.console.vrs.transport.protocol.notsupported",
                    new String[] { protocolDisplayName }), null);
        }

        // Passes when the set holds the wildcard or the exact category. For example, the MQ
        // handler's set is {61}, so category 60 throws the incompatibility exception. A null
        // category passes only through the wildcard.
        if (!possibleCategories.contains(-1) && !possibleCategories.contains(category)) {
            log.warn("Specified protocol is not not compatible with the category : " + protocolDisplayName);
            throw new LisaException(ModulePathfinder.resources.get(
                    "pathfinder.server.console.vrs.transport.protocol.frame.category.incompatible",
                    new String[] { protocolDisplayName }), null);
        }

        // Reached only after all three checks pass.
        return true;
    }

}
