package com.obvelor.lisa.vse.stateful.protocol;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.annotations.vse.DPHEditorType;
import com.obvelor.lisa.annotations.vse.DataHandling;
import com.obvelor.lisa.annotations.vse.TPHEditorType;
import com.obvelor.lisa.annotations.vse.processors.persistence.DPHInfo;
import com.obvelor.lisa.annotations.vse.processors.persistence.TPHInfo;
import com.obvelor.lisa.app.Resources;
import com.obvelor.lisa.editor.Intersections;
import com.obvelor.lisa.vse.extensions.VseExtensionMetaData;
import com.obvelor.util.Dependencies;
import com.obvelor.util.StrUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Registry of protocol handler descriptions. Entries are gathered from the annotated transport and data protocol handlers and from the
 * legacy "vseProtocols" type map entries, and can be looked up by class name, protocol name or id.
 */

public final class ProtocolInfo {
    private static final Log log = LogFactory.getLog("com.obvelor.lisa.vse.stateful.protocol.ProtocolInfo");

    /**
     * A flag that indicates that you cannot have multiple protocols configured with the same specifics.
     */
    @NonNls
    public static final String DUPLICATE_SPECIFICS_NOT_HANDLED = "NODST";

    /**
     * A flag that indicates that the protocol should not appear in the dropdown lists, while still being registered.
     */
    @NonNls
    public static final String NOT_SELECTABLE = "NOSEL";

    /**
     * A flag indicating that your protocol has a data editor that should be shown in the response side editor node.
     */
    @NonNls
    public static final String PROVIDES_RESPONSE_EDITORS = "RESPED";

    /**
     * A flag indicating that your protocol handles some set of operations at request time.
     */
    @NonNls
    public static final String PROVIDES_OPERATION_CONSTRAINTS = "OPCON";

    /**
     * A flag indicating that your protocol handles the request side in a series of recordings.
     */
    @NonNls
    public static final String PROCESSES_REQUEST_SIDE = "REQ";

    /**
     * A flag indicating that your protocol handles the response side in a series of recordings.
     */
    @NonNls
    public static final String PROCESSES_RESPONSE_SIDE = "RESP";

    /** A flag indicating that your DATA protocol is ok to be used in a server context. */
    @NonNls
    public static final String DPFLAG_SERVERCAPABLE = "SCAP";

    /**
     * A flag indicating that this protocol can consume pcap data.
     */
    @NonNls
    public static final String PCAP_STREAM_CONSUMER_FLAG = "PCAPCON";

    /**
     * These maps are filled once by the static initializer and iterated in insertion order, so
     * list results follow the registration order: TPH, then DPH, then type map.
     */
    private static final Map<String, ProtocolInfo> classNameToPrototocolInfoMap = new LinkedHashMap<>();
    private static final Map<String, ProtocolInfo> protocolNameToProtocolInfoMap = new LinkedHashMap<>();
    private static final Map<String, ProtocolInfo> protocolIdToProtocolInfoMap = new LinkedHashMap<>();

    private String name;
    private String id;
    private String dataName;
    private String className;
    private Type type;
    private String description;
    private Set<String> flags;

    static {

        // Add in the annotated protocol handlers, then the type map entries

        ProtocolInfo.addMissingPIs(getTphPIs());
        ProtocolInfo.addMissingPIs(getDphPIs());
        ProtocolInfo.addMissingPIs(getTypemapPIs());
    }

    private static void addMissingPIs(List<ProtocolInfo> infos) {
        infos.forEach(pi -> {
            // A later entry for an already known class is discarded, except that its OPCON flag is
            // merged into the existing entry.
            if (!classNameToPrototocolInfoMap.containsKey(pi.getClassName())) {
                classNameToPrototocolInfoMap.put(pi.getClassName(), pi);
                // Keyed by display name, so two classes with the same name leave only the later
                // one reachable by name. DPH entries can have a null name, which is stored under a
                // null key.
                protocolNameToProtocolInfoMap.put(pi.getName(), pi);
                if (StrUtil.isNotEmpty(pi.getId())) { // Avoid putting null id's in the map
                    protocolIdToProtocolInfoMap.put(pi.getId(), pi);
                }
            } else {
                if (pi.isSet(PROVIDES_OPERATION_CONSTRAINTS)) {
                    ProtocolInfo existing = classNameToPrototocolInfoMap.get(pi.getClassName());
                    existing.flags.add(PROVIDES_OPERATION_CONSTRAINTS);
                }
            }
        });
    }

    private static List<ProtocolInfo> getTphPIs() {
        List<TPHInfo> tphs = VseExtensionMetaData.allTPHs();

        return tphs.stream().map(t -> {
            String name = Resources.get(t.getModuleKey(), t.getNameKey(), new Object[0]);
            String dataName = StrUtil.isEmpty(t.getDataNameKey()) ? null : Resources.get(t.getModuleKey(), t.getDataNameKey(), new Object[0]);
            Type type = Type.HYBRID;
            // NONE maps to TRANSPORT and EXCLUSIVE to STANDALONE; every other data handling value
            // maps to HYBRID.
            if (t.getDataHandling() == DataHandling.NONE) {
                type = Type.TRANSPORT;
            } else if (t.getDataHandling() == DataHandling.EXCLUSIVE) {
                type = Type.STANDALONE;
            }
            String desc = StrUtil.isEmpty(t.getDescriptionKey()) ? null : Resources.get(t.getModuleKey(), t.getDescriptionKey(), new Object[0]);
            return new ProtocolInfo(name, t.getId(), dataName, t.getAnnotatedClass(), type, desc, getFlagsFromInfo(t));
        }).collect(Collectors.toList());
    }

    private static Set<String> getFlagsFromInfo(TPHInfo info) {
        Set<String> flags = new HashSet<>();

        if (!info.getAllowsDuplicateSpecifics()) {
            flags.add(ProtocolInfo.DUPLICATE_SPECIFICS_NOT_HANDLED);
        }

        if (info.getEditors().containsKey(TPHEditorType.RESPONSE_BODY)) {
            flags.add(ProtocolInfo.PROVIDES_RESPONSE_EDITORS);
        }

        if (info.getSupportsPcap()) {
            flags.add(ProtocolInfo.PCAP_STREAM_CONSUMER_FLAG);
        }

        return flags;
    }

    private static Set<String> getFlagsFromInfo(DPHInfo info) {
        Set<String> flags = new HashSet<>();

        // A DPH serving none of requests, responses or transient responses stays registered but is
        // hidden from selection lists.
        if ((!info.getForRequests()) && (!info.getForResponses()) && (!info.getForTransientResponses())) {
            flags.add(ProtocolInfo.NOT_SELECTABLE);
        }

        if (info.getEditors().containsKey(DPHEditorType.RESPONSE_BODY)) {
            flags.add(ProtocolInfo.PROVIDES_RESPONSE_EDITORS);
        }

        if (info.getForRequests()) {
            flags.add(ProtocolInfo.PROCESSES_REQUEST_SIDE);
        }

        if (info.getForResponses() || info.getForTransientResponses()) {
            flags.add(ProtocolInfo.PROCESSES_RESPONSE_SIDE);
        }

        // If this DPH has an id specified, that implicitly means it can be used server side
        if (StrUtil.isNotEmpty(info.getId())) {
            flags.add(DPFLAG_SERVERCAPABLE);
        }

        return flags;
    }

    private static List<ProtocolInfo> getDphPIs() {
        List<DPHInfo> dphs = VseExtensionMetaData.allDPHs();

        return dphs.stream().map(d -> {
            String name = StrUtil.isEmpty(d.getNameKey()) ? null : Resources.get(d.getModuleKey(), d.getNameKey(), new Object[0]);
            String desc = StrUtil.isEmpty(d.getDescriptionKey()) ? null : Resources.get(d.getModuleKey(), d.getDescriptionKey(), new Object[0]);
            return new ProtocolInfo(name, d.getId(), null, d.getAnnotatedClass(), Type.DATA, desc, getFlagsFromInfo(d));
        }).collect(Collectors.toList());
    }

    /**
     * Scan the "vseProtocols" category of the intersections type map (falling back to the system property of the same name) and return the
     * protocols described there. Each entry is a comma-separated "TYPE[:FLAG...],name[,dataName],description" value.
     *
     * @return a possibly empty list of protocol infos.
     */
    @Deprecated
    private static List<ProtocolInfo> getTypemapPIs() {
        List<ProtocolInfo> typemapPIs = new ArrayList<>();

        Properties typeMap = Intersections.getTypeMap();
        for (String className : Intersections.getNodesInCategory("vseProtocols")) {
            String source = typeMap.getProperty(className);
            if (source == null) {
                source = System.getProperty(className);
            }

            // For example, "HYBRID:REQ:RESP,name,dataName,desc" gives type HYBRID, flags {REQ,
            // RESP}, name "name", data name "dataName" and description "desc".
            String[] pieces = StrUtil.makeArrayFromCommas(source);
            String protocolName = (pieces.length < 2) ? null : pieces[1];

            // sanity checks
            if ((pieces.length < 2) || StrUtil.isEmpty(pieces[0]) || StrUtil.isEmpty(protocolName)) {
                log.warn("Missing or incomplete defnition found for VSE protocol class: " + className);
                continue;
            }

            Type type = null;
            Set<String> flags = new HashSet<>();

            // The type text, and so every flag, is uppercased. Lookups by flag uppercase their
            // argument to match.
            String typeText = pieces[0].toUpperCase();
            if (typeText.indexOf(':') >= 0) {
                String[] typePieces = typeText.split(":");
                for (int loop = 1; loop < typePieces.length; loop++) {
                    flags.add(typePieces[loop]);
                }

                typeText = typePieces[0];
            }

            try {
                type = Type.valueOf(typeText);
            } catch (IllegalArgumentException iae) {
                log.error("Invalid type " + typeText + " specified for VSE protocol class: " + className);
                // A bad type skips only this entry; the scan continues with the next class.
                continue; // try again on the next one
            }

            String dataName = ((type == Type.HYBRID) && (pieces.length > 2)) ? pieces[2] : null;
            // HYBRID entries carry an extra data name, which shifts the description from index 2
            // to index 3.
            int descIndex = (type == Type.HYBRID) ? 3 : 2;
            String description = (pieces.length <= descIndex) ? null : pieces[descIndex];

            // message lookups for the non-extension entries

            String localizedProtocolName = Resources.get(protocolName, new Object[0]);
            String localizedDataName = (dataName == null) ? null : Resources.get(dataName, new Object[0]);
            String localizedDescription = (description == null) ? null : Resources.get(description, new Object[0]);

            // Type map entries never have an id, so they cannot be found through
            // getProtocolInfoById.
            ProtocolInfo pi = new ProtocolInfo(localizedProtocolName, null, localizedDataName, className, type, localizedDescription, flags);
            typemapPIs.add(pi);
        }

        return typemapPIs;
    }

    public static final ProtocolInfo getProtocolInfo(String protocolClassName) {
        return classNameToPrototocolInfoMap.get(protocolClassName);
    }

    public static final ProtocolInfo getProtocolInfoByProtocolName(String protocolName) {
        return protocolNameToProtocolInfoMap.get(protocolName);
    }

    public static ProtocolInfo getProtocolInfoById(String id) {
        return protocolIdToProtocolInfoMap.get(id);
    }

    public static final ProtocolInfo[] getProtocolInfos(boolean wantNull, Type... types) {
        List<ProtocolInfo> work = new LinkedList<>();

        if (wantNull) {
            // The leading null serves as an empty choice in combo boxes. A LinkedList is used here
            // because it accepts null elements.
            work.add(null);
        }

        if (types != null) {
            for (ProtocolInfo info : classNameToPrototocolInfoMap.values()) {
                for (Type type : types) {
                    // An info is added at most once, even when it matches several of the requested
                    // types.
                    if ((info.type == type) && !info.isSet(NOT_SELECTABLE)) {
                        work.add(info);
                        break;
                    }
                }
            }
        }

        ProtocolInfo[] result = new ProtocolInfo[work.size()];
        work.toArray(result);

        return result;
    }

    /**
     * Deprecated overload; the extra flag is ignored and the call is delegated to {@link #getDataProtocolInfos(boolean)}.
     */
    @Deprecated
    public static final ProtocolInfo[] getDataProtocolInfos(boolean wantNull, boolean dynamic) {
        return getDataProtocolInfos(wantNull);
    }

    public static final ProtocolInfo[] getDataProtocolInfos(boolean wantNull) {

        // Only selectable DATA entries are returned, in registration order.
        List<ProtocolInfo> work = classNameToPrototocolInfoMap.values().stream().filter(info -> (info.type == Type.DATA) && !info.isSet(NOT_SELECTABLE)).collect(
            Collectors.toList());

        if (wantNull) {
            // The null is inserted at index 0 so the empty choice comes first.
            work.add(0, null);
        }

        return work.toArray(new ProtocolInfo[work.size()]);
    }

    /**
     * Deprecated overload; the extra flags are ignored and the call is delegated to {@link #getDataProtocolInfos(boolean)}.
     */
    @Deprecated
    public static final ProtocolInfo[] getDataProtocolInfos(boolean wantNull, boolean standard, boolean dynamic) {
        return getDataProtocolInfos(wantNull);
    }

    public static final ProtocolInfo[] getProtocolInfos(String... flags) {
        return getProtocolInfos(false, flags);
    }

    /**
     * Iterate the list of available protocol infos, and return an array of 0 or more that match the specified set of flags. Protocols that
     * contain ANY of the flags will come back.
     *
     * @param wantNull if true, a null element will be added at the start of the results.
     * @param flags    a set of zero or more flags.
     * @return an array of matching infos, which will be of size 0 if nothing matched and no null was wanted
     */
    public static final ProtocolInfo[] getProtocolInfos(boolean wantNull, String... flags) {
        List<ProtocolInfo> work = new LinkedList<>();

        if (wantNull) {
            work.add(null);
        }

        if (flags != null) {
            for (ProtocolInfo info : classNameToPrototocolInfoMap.values()) {
                for (String flag : flags) {
                    // Each flag is uppercased before matching, so the query is case-insensitive
                    // against the uppercase flags stored from the type map.
                    if (info.isSet(flag.toUpperCase()) && !work.contains(info)) {
                        work.add(info);
                        break;
                    }
                }
            }
        }

        ProtocolInfo[] result = new ProtocolInfo[work.size()];
        work.toArray(result);

        return result;
    }

    private ProtocolInfo(String name, String id, String dataName, String className, Type type, String description, Set<String> flags) {
        this.name = name;
        this.id = id;
        this.dataName = dataName;
        this.className = className;
        this.type = type;
        this.description = description;
        this.flags = flags;
    }

    public String getId() {
        return id;
    }

    public String getDataName() {
        return dataName;
    }

    public String getClassName() {
        return className;
    }

    public Type getType() {
        return type;
    }

    public boolean isSet(String flag) {
        return flags.contains(flag);
    }

    public String getDescription() {
        return description;
    }

    public Protocol createProtocol() {
        try {
            // The class is loaded through the Dependencies class loader and built with its public
            // no-argument constructor. Any failure is rethrown as a RuntimeException.
            return (Protocol) Class.forName(className, true, Dependencies.getClassLoader()).newInstance();
        } catch (Throwable th) {
            throw new RuntimeException("Cannot create a protocol handler instance for " + this + "", th);
        }
    }

    public TransportProtocol createTransportProtocol() {
        try {
            // A class that is not a TransportProtocol fails here with a ClassCastException, which
            // is wrapped in a RuntimeException.
            return (TransportProtocol) createProtocol();
        } catch (Throwable th) {
            throw new RuntimeException("Cannot create a protocol handler instance for " + this + "", th);
        }
    }

    public TransportProtocol createTransportProtocol(File file) {
        try {
            return (TransportProtocol) Class.forName(className, true, Dependencies.getClassLoader()).getConstructor(File.class).newInstance(file);
        } catch (Throwable th) {
            throw new RuntimeException("Cannot create a protocol handler instance for " + this + "", th);
        }
    }

    public DataProtocol createDataProtocol() {
        try {
            return (DataProtocol) createProtocol();
        } catch (Throwable th) {
            throw new RuntimeException("Cannot create a protocol handler instance for " + this + "", th);
        }
    }

    @Override
    public String toString() {
        // Returns the display name, which combo boxes show and ParameterListDataProtocol uses as
        // its title, so it may be null for unnamed DPH entries.
        return name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public enum Type {
        TRANSPORT, STANDALONE, HYBRID, DATA
    }
}
