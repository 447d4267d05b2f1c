/*
 * Holds one virtual service builder session: its descriptive fields, an ordered list of transports
 * keyed by protocol id, each transport's data protocols, and one content detector per transport
 * recorder. The constructors create the Project and TestExec and load JSON through the V1 or V2
 * serializer, chosen by the config's "version" field; saving always goes through the V2
 * serializer. Each data protocol is kept in two lists that must stay in step: the session's
 * combined per-transport list in user order, and the transport's own request or response list, so
 * every add, update, reorder and remove edits both. Transports and data protocols are addressed by
 * their current list position, so removing one shifts the indexes of those after it. Transaction
 * lookups by data protocol turn a position in the combined list into request-side and
 * response-side indexes for the transport.
 */
package com.ca.sv.vsbuilder;

import com.ca.lisa.core.json.JSONSerializer;
import com.ca.lisa.core.json.LisaJSON;
import com.ca.sv.remote.VSProtocolJSON;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.lisa.repo.ProjectUtils;
import com.obvelor.lisa.test.Project;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.vse.VSTransaction;
import com.obvelor.lisa.vse.extensions.VseExtensionMetaData;
import com.obvelor.lisa.vse.stateful.detection.ContentDetectionFacade;
import com.obvelor.lisa.vse.stateful.model.NavigationTolerance;
import com.obvelor.lisa.vse.stateful.model.Transaction;
import com.obvelor.lisa.vse.stateful.protocol.DataProtocol;
import com.obvelor.lisa.vse.stateful.protocol.DataProtocolConfiguration;
import com.obvelor.lisa.vse.stateful.protocol.TransportProtocol;
import com.obvelor.lisa.vse.stateful.recorder.TransactionCounter;
import com.obvelor.util.DateUtils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntSupplier;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Core implementation of VSBuilderSession.
 */
final class VSBuilderSessionImpl implements DestroyableSession
{
    /**
     * initFromJSON compares the config's "version" string with this value to choose the V2
     * serializer; a missing or different value falls back to the V1 serializer.
     */
    static final String sessionVersion = "2";

    private static final Log log = LogFactory.getLog(VSBuilderSessionImpl.class.getName());

    private String name;
    private String displayName;
    private String description;
    private String createDate;
    private String modifyDate;
    /**
     * Tolerances are stored as strings rather than enums, so they can hold text that
     * testExec.parseInState resolves before the enum lookup in the *Enum getters.
     */
    private String defaultLeafTolerance = NavigationTolerance.LOOSE.name();
    private String defaultNonLeafTolerance = NavigationTolerance.WIDE.name();
    private VSBuilderSession.MigrationSource migrationSource = VSBuilderSession.MigrationSource.NONE;

    /**
     * The position in this list is the tpIndex used by every index-based method. Entries are
     * immutable pairs, so changing a protocol id means replacing the entry, not editing it.
     */
    private List<Map.Entry<String, VSBuilderTransport>> transportProtocols = new ArrayList<>();
    /**
     * Keyed by the transport object itself; each list holds that transport's data protocols in
     * user order, with request-side and response-side handlers mixed. addTransportProtocol creates
     * the empty list for each new transport.
     */
    private Map<VSBuilderTransport, List<VSBuilderDPH>> dataProtocolsForTp = new HashMap<>();
    /**
     * Keyed by recorder so that BuilderSessionDetectingTransportRecorder, which only receives a
     * recorder, can find its facade.
     */
    private Map<VSTransportRecorder, ContentDetectionFacade> contentDetectorForTp = new HashMap<>();

    /**
     * Maps a resource type to a project-relative path string; adding a second path for the same
     * type replaces the first.
     */
    private Map<String, String> associatedResources = new HashMap<>();

    private String bundleId;
    private Project project;
    private TestExec testExec;

    private boolean regenCapable = true;

    /**
     * A HashSet, so registering the same producer twice leaves one entry, and one deregister
     * removes it.
     */
    private Set<VSBuilderSessionTxnProducer> producers = new HashSet<>();

    private boolean hasArtifacts;

    /**
     * The project and TestExec are created inside the name consumer handed to the serializer, and
     * the session name is also stored in the TestExec state under VS_BUILDER_SESSION_NAME.
     */
    VSBuilderSessionImpl(LisaJSON config, Function<String, Project> makeProjectForName) throws IOException
    {
        // A null config fails here with NullPointerException before any serializer is built.
        Preconditions.checkNotNull(config);
        initFromJSON(config, name -> {
            project = makeProjectForName.apply(name);
            testExec = ProjectUtils.createTestExec(project);
            testExec.setStateValue("VS_BUILDER_SESSION_NAME", name);
        });
    }

    /**
     * The TestExec is created before initFromJSON so that the serializer receives a live instance;
     * here the consumer only records the name in the TestExec state.
     */
    VSBuilderSessionImpl(Project project, LisaJSON config) throws IOException
    {
        this.project = project;
        this.testExec = ProjectUtils.createTestExec(project);

        if (config != null)
        {
            initFromJSON(config, name -> {
                testExec.setStateValue("VS_BUILDER_SESSION_NAME", name);
            });
        }
        else
        {
            // With no config the session takes its name from the project, so a fresh session and
            // its project share one name.
            String name = project.getName();
            setName(name);
            testExec.setStateValue("VS_BUILDER_SESSION_NAME", name);
        }
    }

    /* (non-Javadoc)
     * @see com.ca.sv.vsbuilder.VSBuilderSession#getName()
     */
    @Override
    public String getName()
    {
        return name;
    }

    /* (non-Javadoc)
     * @see com.ca.sv.vsbuilder.VSBuilderSession#setName(java.lang.String)
     */
    @Override
    public void setName(String name)
    {
        this.name = name;
    }

    /* (non-Javadoc)
     * @see com.ca.sv.vsbuilder.VSBuilderSession#getDisplayName()
     */
    @Override
    public String getDisplayName()
    {
        return displayName;
    }

    /* (non-Javadoc)
     * @see com.ca.sv.vsbuilder.VSBuilderSession#setDisplayName(java.lang.String)
     */
    @Override
    public void setDisplayName(String displayName)
    {
        this.displayName = displayName;
    }

    /* (non-Javadoc)
     * @see com.ca.sv.vsbuilder.VSBuilderSession#getDescription()
     */
    @Override
    public String getDescription()
    {
        return description;
    }

    /* (non-Javadoc)
     * @see com.ca.sv.vsbuilder.VSBuilderSession#setDescription(java.lang.String)
     */
    @Override
    public void setDescription(String description)
    {
        this.description = description;
    }

    /* (non-Javadoc)
     * @see com.ca.sv.vsbuilder.VSBuilderSession#getCreateDate()
     */
    @Override
    public String getCreateDate()
    {
        return createDate;
    }

    /* (non-Javadoc)
     * @see com.ca.sv.vsbuilder.VSBuilderSession#setCreateDate(java.util.Date)
     */
    @Override
    public void setCreateDate(Date d)
    {
        // The Date is formatted as an ISO 8601 string through a calendar in the default time zone;
        // parseCreateDate turns that string back into a Date.
        Calendar cal = GregorianCalendar.getInstance();
        cal.setTime(d);
        setCreateDate(DateUtils.ISO8601FromCalendar(cal));
    }

    /* (non-Javadoc)
     * @see com.ca.sv.vsbuilder.VSBuilderSession#setCreateDate(java.lang.String)
     */
    @Override
    public void setCreateDate(String createDate)
    {
        this.createDate = createDate;
    }

    /* (non-Javadoc)
     * @see com.ca.sv.vsbuilder.VSBuilderSession#getModifyDate()
     */
    @Override
    public String getModifyDate()
    {
        return modifyDate;
    }

    /* (non-Javadoc)
     * @see com.ca.sv.vsbuilder.VSBuilderSession#setModifyDate(java.util.Date)
     */
    @Override
    public void setModifyDate(Date d)
    {
        // Same conversion as setCreateDate(Date): stored as an ISO 8601 string, read back by
        // parseModifyDate.
        Calendar cal = GregorianCalendar.getInstance();
        cal.setTime(d);
        setModifyDate(DateUtils.ISO8601FromCalendar(cal));
    }

    /* (non-Javadoc)
     * @see com.ca.sv.vsbuilder.VSBuilderSession#setModifyDate(java.lang.String)
     */
    @Override
    public void setModifyDate(String modifyDate)
    {
        this.modifyDate = modifyDate;
    }

    /* (non-Javadoc)
     * @see com.ca.sv.vsbuilder.VSBuilderSession#parseCreateDate()
     */
    @Override
    public Date parseCreateDate() throws ParseException
    {
        // Throws ParseException when the stored string is not ISO 8601, for instance one set
        // directly through setCreateDate(String).
        return DateUtils.ISO8601toCalendar(createDate).getTime();
    }

    /* (non-Javadoc)
     * @see com.ca.sv.vsbuilder.VSBuilderSession#parseModifyDate()
     */
    @Override
    public Date parseModifyDate() throws ParseException
    {
        return DateUtils.ISO8601toCalendar(modifyDate).getTime();
    }

    /* (non-Javadoc)
     * @see com.ca.sv.vsbuilder.VSBuilderSession#getDefaultLeafTolerance()
     */
    @Override
    public String getDefaultLeafTolerance()
    {
        return defaultLeafTolerance;
    }

    /* (non-Javadoc)
     * @see com.ca.sv.vsbuilder.VSBuilderSession#getDefaultLeafToleranceEnum()
     */
    @Override
    public NavigationTolerance getDefaultLeafToleranceEnum()
    {
        // The stored string is resolved against the TestExec state before valueOf, so a property
        // reference can select the tolerance; with the default "LOOSE" this returns
        // NavigationTolerance.LOOSE. A result that names no constant makes valueOf throw
        // IllegalArgumentException.
        return NavigationTolerance.valueOf(testExec.parseInState(getDefaultLeafTolerance()));
    }

    /* (non-Javadoc)
     * @see com.ca.sv.vsbuilder.VSBuilderSession#setDefaultLeafTolerance(java.lang.String)
     */
    @Override
    public void setDefaultLeafTolerance(String defaultLeafTolerance)
    {
        this.defaultLeafTolerance = defaultLeafTolerance;
    }

    /* (non-Javadoc)
     * @see com.ca.sv.vsbuilder.VSBuilderSession#getDefaultNonLeafTolerance()
     */
    @Override
    public String getDefaultNonLeafTolerance()
    {
        return defaultNonLeafTolerance;
    }

    /* (non-Javadoc)
     * @see com.ca.sv.vsbuilder.VSBuilderSession#getDefaultNonLeafToleranceEnum()
     */
    @Override
    public NavigationTolerance getDefaultNonLeafToleranceEnum()
    {
        // Resolved the same way as the leaf tolerance; the default "WIDE" yields
        // NavigationTolerance.WIDE.
        return NavigationTolerance.valueOf(testExec.parseInState(getDefaultNonLeafTolerance()));
    }

    /* (non-Javadoc)
     * @see com.ca.sv.vsbuilder.VSBuilderSession#setDefaultNonLeafTolerance(java.lang.String)
     */
    @Override
    public void setDefaultNonLeafTolerance(String defaultNonLeafTolerance)
    {
        this.defaultNonLeafTolerance = defaultNonLeafTolerance;
    }

    /* (non-Javadoc)
     * @see com.ca.sv.vsbuilder.VSBuilderSession#getMigrationSource()
     */
    @Override
    public VSBuilderSession.MigrationSource getMigrationSource()
    {
        return migrationSource;
    }

    /* (non-Javadoc)
     * @see com.ca.sv.vsbuilder.VSBuilderSession#setMigrationSource(com.ca.sv.vsbuilder.VSBuilderSession.MigrationSource)
     */
    @Override
    public void setMigrationSource(VSBuilderSession.MigrationSource migrationSource)
    {
        this.migrationSource = migrationSource;
    }

    @Override
    public void setRegenCapable(boolean regenCapable)
    {
        this.regenCapable = regenCapable;
    }

    @Override
    public boolean isRegenCapable()
    {
        return regenCapable;
    }

    /* (non-Javadoc)
     * @see com.ca.sv.vsbuilder.VSBuilderSession#getTransportProtocolCount()
     */
    @Override
    public int getTransportProtocolCount()
    {
        // Counts transports only; data protocols are counted per transport by
        // getDataProtocolCount.
        return transportProtocols.size();
    }

    @Override
    public List<VSTransportRecorder> getTransportRecorders()
    {
        // The result is unmodifiable and in transport order, so element i is the recorder for
        // tpIndex i.
        return transportProtocols.stream()
            .map(e -> e.getValue().getTransportRecorder())
            .collect(Collectors.collectingAndThen(Collectors.toList(), Collections::unmodifiableList));
    }

    @Override
    public List<VSProtocolJSON> getTransportProtocols()
    {
        // Each call builds new VSProtocolJSON objects pairing the stored id with the transport's
        // current JSON.
        return transportProtocols.stream()
            .map(e -> new VSProtocolJSON(e.getKey(), e.getValue().getIdentifiableJSON()))
            .collect(Collectors.collectingAndThen(Collectors.toList(), Collections::unmodifiableList));
    }

    @Override
    public List<VSTrafficHandler> getTrafficHandlers()
    {
        // Same order as getTransportRecorders, so the two lists line up by index.
        return transportProtocols.stream()
            .map(e -> e.getValue().getTrafficHandler())
            .collect(Collectors.collectingAndThen(Collectors.toList(), Collections::unmodifiableList));
    }

    /* (non-Javadoc)
     * @see com.ca.sv.vsbuilder.VSBuilderSession#getTransportProtocol(int)
     */
    @Override
    public VSProtocolJSON getTransportProtocol(int index)
    {
        // An index outside the list makes List.get throw IndexOutOfBoundsException; every
        // tpIndex-based method below behaves the same way.
        Map.Entry<String, VSBuilderTransport> entry = transportProtocols.get(index);
        return new VSProtocolJSON(entry.getKey(), entry.getValue().getIdentifiableJSON());
    }

    /* (non-Javadoc)
     * @see com.ca.sv.vsbuilder.VSBuilderSession#updateTransportProtocol(int, com.ca.sv.remote.VSProtocolJSON)
     */
    @Override
    public VSProtocolJSON updateTransportProtocol(int index, VSProtocolJSON updated) throws IOException
    {
        // The transport object is reconfigured in place rather than replaced, so the maps keyed by
        // it and by its recorder stay valid. Only the id entry is swapped afterwards, which means
        // a failure in initFromJSON leaves the old id in place.
        Map.Entry<String, VSBuilderTransport> entry = transportProtocols.get(index);
        entry.getValue().getJSONSerializer().initFromJSON(updated.getJSON());
        transportProtocols.set(index, Maps.immutableEntry(updated.getProtocolId(), entry.getValue()));
        return new VSProtocolJSON(updated.getProtocolId(), entry.getValue().getIdentifiableJSON());
    }

    /* (non-Javadoc)
     * @see com.ca.sv.vsbuilder.VSBuilderSession#addTransportProtocol(com.ca.sv.remote.VSProtocolJSON)
     */
    @Override
    public int addTransportProtocol(VSProtocolJSON protocol) throws IOException
    {
        // Registers the transport in all three structures; for example with two transports already
        // present it is stored at index 2 and 2 is returned.
        VSBuilderTransport tp = VSBuilderTransport.getFor(protocol.getJSON(), testExec);
        transportProtocols.add(Maps.immutableEntry(protocol.getProtocolId(), tp));
        dataProtocolsForTp.put(tp, new ArrayList<>());
        // The detector is keyed by the transport recorder, not the transport. Its container
        // looks up this transport's index on each read.
        contentDetectorForTp.put(tp.getTransportRecorder(),
                new ContentDetectionFacade(tp.toTransportProtocol(),
                        new BuilderSessionDpContainer(tp)));
        return transportProtocols.size() - 1;
    }

    /* (non-Javadoc)
     * @see com.ca.sv.vsbuilder.VSBuilderSession#removeTransportProtocol(int)
     */
    @Override
    public void removeTransportProtocol(int index)
    {
        // Later transports move down one index. The recorder is cleaned up at removal, so destroy
        // only handles transports still in the list.
        Map.Entry<String, VSBuilderTransport> removed = transportProtocols.remove(index);
        if (removed != null)
        {
            VSBuilderTransport tp = removed.getValue();
            tp.getTransportRecorder().cleanup();
        }
    }

    @Override
    public List<DetectingTransportRecorder> getDetectingTransportRecorders()
    {
        // Each call builds new wrappers, one per transport in transport order; the returned list
        // is mutable.
        List<VSTransportRecorder> tpRecorders = getTransportRecorders();
        List<DetectingTransportRecorder> detectingTransportRecorders = new ArrayList<>(tpRecorders.size());

        for (VSTransportRecorder tpRecorder : tpRecorders)
        {
            detectingTransportRecorders.add(new BuilderSessionDetectingTransportRecorder(tpRecorder));
        }

        return detectingTransportRecorders;
    }

    /* (non-Javadoc)
     * @see com.ca.sv.vsbuilder.VSBuilderSession#getDataProtocols(int)
     */
    @Override
    public List<VSProtocolJSON> getDataProtocols(int tpIndex)
    {
        // Returned in the combined user order, not split by request and response side.
        VSBuilderTransport tp = transportProtocols.get(tpIndex).getValue();
        List<VSBuilderDPH> dps = dataProtocolsForTp.get(tp);
        return dps.stream()
                .map(d -> new VSProtocolJSON(d.getProtocolId(), d.getIdentifiableJSON()))
                .collect(Collectors.collectingAndThen(Collectors.toList(), Collections::unmodifiableList));
    }

    /* (non-Javadoc)
     * @see com.ca.sv.vsbuilder.VSBuilderSession#getDataProtocolCount(int)
     */
    @Override
    public int getDataProtocolCount(int tpIndex)
    {
        VSBuilderTransport tp = transportProtocols.get(tpIndex).getValue();
        return dataProtocolsForTp.get(tp).size();
    }

    /* (non-Javadoc)
     * @see com.ca.sv.vsbuilder.VSBuilderSession#addDataProtocol(int, com.ca.sv.remote.VSProtocolJSON)
     */
    @Override
    public int addDataProtocol(int tpIndex, VSProtocolJSON protocol) throws IOException
    {
        // Detected settings are overlaid on the new handler before it joins the lists; the return
        // value is its position in the combined list.
        VSBuilderTransport tp = transportProtocols.get(tpIndex).getValue();
        VSBuilderDPH dp = VSBuilderDPH.getInstance(tp, protocol);
        runThroughContentDetection(dp, tp);
        return addDataProtocolToLists(tp, dp);
    }

    /* (non-Javadoc)
     * @see com.ca.sv.vsbuilder.VSBuilderSession#updateDataProtocol(int, int, com.ca.sv.remote.VSProtocolJSON)
     */
    @Override
    public VSProtocolJSON updateDataProtocol(int tpIndex, int dpIndex, VSProtocolJSON updated) throws IOException
    {
        // The side is read before and after the update because a handler switched between request
        // and response must move between the transport's side lists; its position in the combined
        // list stays the same.
        VSBuilderTransport tp = transportProtocols.get(tpIndex).getValue();
        VSBuilderDPH dp = dataProtocolsForTp.get(tp).get(dpIndex);
        boolean wasForRequest = dp.isForRequest();
        dp.update(updated);
        boolean nowForRequest = dp.isForRequest();
        if (wasForRequest != nowForRequest)
        {
            updateDataProtocolSide(tp, dpIndex, dp);
        }
        // Detection runs again after the update because the handler's type or side may have
        // changed which detected settings apply.
        runThroughContentDetection(dp, tp);
        return new VSProtocolJSON(dp.getProtocolId(), dp.getIdentifiableJSON());
    }

    /**
     * Looks up the detector for this transport's recorder and asks for a configuration detected
     * for this handler type on the handler's side. When one is found and the handler has its own
     * configuration, the detected values are overlaid onto it using the session's TestExec;
     * otherwise the handler is left unchanged.
     */
    private void runThroughContentDetection(VSBuilderDPH dp, VSBuilderTransport tp)
    {
        ContentDetectionFacade cd = contentDetectorForTp.get(tp.getTransportRecorder());
        DataProtocolConfiguration dpConfigSource = null;

        if (dp.isForRequest())
        {
            dpConfigSource = cd
                    .findRequestSideDetectedDPHConfig(VseExtensionMetaData.findDPHById(dp.getTypeId()));
        }
        else
        {
            dpConfigSource = cd
                    .findResponseSideDetectedDPHConfig(VseExtensionMetaData.findDPHById(dp.getTypeId()));
        }

        if (dpConfigSource != null)
        {
            DataProtocolConfiguration dpConfig = dp.toDataProtocol().getConfig();
            if (dpConfig != null)
            {
                dpConfig.overlayConfig(dpConfigSource, testExec);
            }
        }
    }

    /**
     * Takes the handler out of both side lists and puts it into its new side list after the last
     * earlier handler in the combined list that is already on that side. Example: combined [A req,
     * B rsp, C req, D req] with D (index 3) switched to response: the response list is [B], the
     * scan over indexes 0 to 2 finds only B at side index 0, so D is inserted at 1, giving [B, D].
     * With no earlier match it goes to the front.
     */
    private void updateDataProtocolSide(VSBuilderTransport tp, int dpIndex, VSBuilderDPH dp)
    {
        boolean newSideIsRequest = dp.isForRequest();
        tp.getRequestDataProtocols().remove(dp.toDataProtocol());
        tp.getResponseDataProtocols().remove(dp.toDataProtocol());
        List<VSBuilderDPH> dps = dataProtocolsForTp.get(tp);
        List<DataProtocol> sideList = newSideIsRequest ? tp.getRequestDataProtocols() : tp.getResponseDataProtocols();
        int insertionIndex = 0;
        for (int i = 0; i < dpIndex; ++i)
        {
            int sideIndex = sideList.indexOf(dps.get(i).toDataProtocol());
            if (sideIndex != -1)
            {
                insertionIndex = sideIndex + 1;
            }
        }
        sideList.add(insertionIndex, dp.toDataProtocol());
    }

    @Override
    public void updateDataProtocols(int tpIndex, List<VSProtocolJSON> reorderedBuilderDPs) throws IOException
    {
        // The new order is resolved completely before anything is cleared, so an unknown protocol
        // id throws IOException and leaves all lists unchanged. Only the order is applied; the
        // handlers keep their current settings, and any handler not named in the new list is
        // dropped.
        Preconditions.checkNotNull(reorderedBuilderDPs);

        VSBuilderTransport tp = transportProtocols.get(tpIndex).getValue();
        List<VSBuilderDPH> reordered = getReorderedList(reorderedBuilderDPs, dataProtocolsForTp.get(tp));
        rebuildDPLists(tp, reordered);
    }

    /**
     * Matches each entry to the first existing handler with an equal protocol id, where a null id
     * matches a null id.
     */
    private List<VSBuilderDPH> getReorderedList(List<VSProtocolJSON> reorderedBuilderDPs, List<VSBuilderDPH> former) throws IOException
    {
        List<VSBuilderDPH> reordered = new ArrayList<>();
        for (VSProtocolJSON newDp : reorderedBuilderDPs)
        {
            Optional<VSBuilderDPH> current = former.stream().filter(d -> Objects.equals(d.getProtocolId(), newDp.getProtocolId())).findFirst();
            if (!current.isPresent())
            {
                throw new IOException("The data protocol to be updated (" + newDp.getProtocolId() + ") was not found in the existing list");
            }
            reordered.add(current.get());
        }
        return reordered;
    }

    /**
     * Clears the combined list and both side lists, then re-adds in the new order, so each side
     * list follows the relative order of the combined list. Example: new order [C req, A req, B
     * rsp] gives request [C, A] and response [B].
     */
    private void rebuildDPLists(VSBuilderTransport tp, List<VSBuilderDPH> reordered)
    {
        dataProtocolsForTp.get(tp).clear();
        tp.getRequestDataProtocols().clear();
        tp.getResponseDataProtocols().clear();
        reordered.forEach(dp -> addDataProtocolToLists(tp, dp));
    }

    /**
     * The single path that appends a handler to both its side list and the combined list; add,
     * reorder and detection-driven additions all use it. Returns the handler's position in the
     * combined list.
     */
    private int addDataProtocolToLists(VSBuilderTransport tp, VSBuilderDPH dp)
    {
        List<VSBuilderDPH> dps = dataProtocolsForTp.get(tp);

        if (dp.isForRequest())
        {
            tp.addRequestDataProtocol(dp.toDataProtocol());
        }
        else // not For Request that means it is for Response
        {
            tp.addResponseDataProtocol(dp.toDataProtocol());
        }
        dps.add(dp);

        return dps.size() - 1;
    }

    /* (non-Javadoc)
     * @see com.ca.sv.vsbuilder.VSBuilderSession#getDataProtocol(int, int)
     */
    @Override
    public VSProtocolJSON getDataProtocol(int tpIndex, int index)
    {
        VSBuilderTransport tp = transportProtocols.get(tpIndex).getValue();
        List<VSBuilderDPH> dpList = dataProtocolsForTp.get(tp);
        VSBuilderDPH dp = dpList.get(index);
        return new VSProtocolJSON(dp.getProtocolId(), dp.getIdentifiableJSON());
    }

    /* (non-Javadoc)
     * @see com.ca.sv.vsbuilder.VSBuilderSession#removeDataProtocol(int, int)
     */
    @Override
    public void removeDataProtocol(int tpIndex, int index)
    {
        // Removal from the side list relies on the transport's list finding the same DataProtocol
        // object that toDataProtocol returns; later handlers then shift down one index in the
        // combined list.
        VSBuilderTransport tp = transportProtocols.get(tpIndex).getValue();
        List<VSBuilderDPH> dpList = dataProtocolsForTp.get(tp);
        VSBuilderDPH builderDataProtocol = dpList.get(index);
        if (builderDataProtocol.isForRequest())
        {
            tp.getRequestDataProtocols().remove(builderDataProtocol.toDataProtocol());
        }
        else
        {
            tp.getResponseDataProtocols().remove(builderDataProtocol.toDataProtocol());
        }
        dpList.remove(index);
    }

    /* (non-Javadoc)
     * @see com.ca.sv.vsbuilder.VSBuilderSession#getProject()
     */
    @Override
    public Project getProject()
    {
        return project;
    }

    /* (non-Javadoc)
     * @see com.ca.sv.vsbuilder.VSBuilderSession#getBundleId()
     */
    @Override
    public String getBundleId()
    {
        return bundleId;
    }

    /* (non-Javadoc)
     * @see com.ca.sv.vsbuilder.VSBuilderSession#setBundleId(java.lang.String)
     */
    @Override
    public void setBundleId(String bundleId)
    {
        this.bundleId = bundleId;
    }

    @Override
    public List<VSTransaction> getRawTransactions(int tpIndex)
    {
        // A transport with no raw list yields an empty list; otherwise each call returns a new
        // list of converted transactions.
        VSBuilderTransport tp = transportProtocols.get(tpIndex).getValue();
        List<Transaction> rawTransactions = tp.getRawTransactions();
        if (rawTransactions != null)
        {
            return rawTransactions.stream()
                .map(VSBuilderTransaction::fromTransaction)
                .collect(Collectors.toList());
        }

        return Collections.emptyList();
    }

    @Override
    public int getRawTransactionCount(int tpIndex)
    {
        return transportProtocols.get(tpIndex).getValue().getTransactionCount();
    }

    @Override
    public void clearTransactions(int tpIndex)
    {
        transportProtocols.get(tpIndex).getValue().clearTransactions();
    }

    @Override
    public VSTransaction getRawTransaction(int tpIndex, int transactionIndex)
    {
        // The index is checked against the raw list size first, so an out-of-range index throws
        // IndexOutOfBoundsException; when the transport has no raw list, null is returned.
        VSBuilderTransport tp = transportProtocols.get(tpIndex).getValue();
        List<Transaction> rawTxns = tp.getRawTransactions();

        if (rawTxns != null)
        {
            Preconditions.checkElementIndex(transactionIndex, rawTxns.size());

            Transaction txn = tp.getRawTransaction(transactionIndex);
            return VSBuilderTransaction.fromTransaction(txn);
        }

        return null;
    }

    @Override
    public void deleteTransaction(int tpIndex, int transactionIndex)
    {
       transportProtocols.get(tpIndex).getValue().deleteTransaction(transactionIndex);
    }

    @Override
    public List<VSTransaction> getTransactionsFromDPH(int tpIndex, int dpIndex)
    {
        // The index on the handler's own side is its position in that side list. For the other
        // side, getOtherIndex gives the combined-list position of the nearest earlier handler on
        // the opposite side, or -1. Example: combined [A req, B rsp, C req] with dpIndex 2 gives
        // reqIndex 1 (C in request list [A, C]) and rspIndex 1 (B); with dpIndex 0 it gives
        // reqIndex 0 and rspIndex -1.
        VSBuilderTransport tp = transportProtocols.get(tpIndex).getValue();
        List<VSBuilderDPH> dpList = dataProtocolsForTp.get(tp);
        VSBuilderDPH dp = dpList.get(dpIndex);
        int reqIndex = getDPIndex(dp, dp.isForRequest(), tp.getRequestDataProtocols(), () -> getOtherIndex(dpIndex, dpList));
        int rspIndex = getDPIndex(dp, !dp.isForRequest(), tp.getResponseDataProtocols(), () -> getOtherIndex(dpIndex, dpList));
        return tp.getParsedTransactionsForDps(reqIndex, rspIndex)
                .stream()
                .map(VSBuilderTransaction::fromTransaction)
                .collect(Collectors.collectingAndThen(Collectors.toList(), Collections::unmodifiableList));
    }

    /**
     * The supplier is only evaluated when forList is false, so the backward scan runs for the
     * opposite side alone.
     */
    private int getDPIndex(VSBuilderDPH dp, boolean forList, List<DataProtocol> dps, IntSupplier otherIndex)
    {
        int index;
        if (forList)
        {
            index = dps.indexOf(dp.toDataProtocol());
        }
        else
        {
            index = otherIndex.getAsInt();
        }
        return index;
    }

    /**
     * Scans backwards from dpIndex - 1 and stops at the first handler whose side differs; -1 when
     * none does, including dpIndex 0.
     */
    private int getOtherIndex(int dpIndex, List<VSBuilderDPH> dpList)
    {
        boolean forRequest = dpList.get(dpIndex).isForRequest();
        int index = -1;
        for (int i = dpIndex - 1; i >= 0; --i)
        {
            VSBuilderDPH dp = dpList.get(i);
            if (dp.isForRequest() != forRequest)
            {
                index = i;
                break;
            }
        }
        return index;
    }

    @Override
    public VSTransaction getTransactionFromDPH(int tpIndex, int dpIndex, int transactionIndex)
    {
        // Uses the same index pair as getTransactionsFromDPH but fetches a single parsed
        // transaction.
        VSBuilderTransport tp = transportProtocols.get(tpIndex).getValue();
        List<VSBuilderDPH> dpList = dataProtocolsForTp.get(tp);
        VSBuilderDPH dp = dpList.get(dpIndex);
        int reqIndex = getDPIndex(dp, dp.isForRequest(), tp.getRequestDataProtocols(), () -> getOtherIndex(dpIndex, dpList));
        int rspIndex = getDPIndex(dp, !dp.isForRequest(), tp.getResponseDataProtocols(), () -> getOtherIndex(dpIndex, dpList));
        Transaction transaction = tp.getParsedTransactionForDps(reqIndex, rspIndex, transactionIndex);
        return VSBuilderTransaction.fromTransaction(transaction);
    }

    /* (non-Javadoc)
     * @see com.ca.sv.vsbuilder.VSBuilderSession#initFromJSON(com.ca.lisa.core.json.LisaJSON)
     */
    @Override
    public void initFromJSON(LisaJSON config) throws IOException
    {
        // The public overload passes no name consumer to the serializer.
        initFromJSON(config, null);
    }

    /**
     * Only the V1 serializer receives the TestExec. Any failure, checked or not, is logged and
     * rethrown unchanged; rethrowing the caught Throwable compiles because the try block can only
     * throw IOException or unchecked exceptions.
     */
    private void initFromJSON(LisaJSON config, Consumer<String> nameConsumer) throws IOException
    {
        try
        {
            JSONSerializer serializer;
            if (config.has("version") && config.optString("version").equals(sessionVersion))
            {
                serializer = new VSBuilderSessionV2Serializer(this, nameConsumer);

            }
            else
            {
                serializer = new VSBuilderSessionV1Serializer(this, nameConsumer, testExec);
            }

            serializer.initFromJSON(config);
        }
        catch (Throwable t)
        {
            log.error(t.getMessage(), t);
            throw t;
        }
    }

    /* (non-Javadoc)
     * @see com.ca.sv.vsbuilder.VSBuilderSession#getJSONConfig()
     */
    @Override
    public LisaJSON getJSONConfig()
    {
        // Always written with the V2 serializer, so a session loaded from a V1 config is saved
        // back as version 2.
        return new VSBuilderSessionV2Serializer(this).getJSONConfig();
    }

    /* (non-Javadoc)
     * @see com.ca.sv.vsbuilder.VSBuilderSession#getJSONSchema()
     */
    @Override
    public LisaJSON getJSONSchema() throws IOException
    {
        return new VSBuilderSessionV2Serializer(this).getJSONSchema();
    }

    /* (non-Javadoc)
     * @see com.ca.sv.vsbuilder.VSBuilderSession#getAssociatedResources()
     */
    @Override
    public Map<String, String> getAssociatedResources()
    {
        // A read-only view over the live map, so later calls to addAssociatedResource show through
        // it.
        return Collections.unmodifiableMap(associatedResources);
    }

    /* (non-Javadoc)
     * @see com.ca.sv.vsbuilder.VSBuilderSession#addAssociatedResource(java.lang.String, java.lang.String)
     */
    @Override
    public void addAssociatedResource(String resourceType, String resourcePath)
    {
        // The path is turned into a property string relative to the project before it is stored,
        // so the stored value may differ from resourcePath.
        String pathToAdd = ProjectManager.convertPathToPropertyString(resourcePath, project);
        associatedResources.put(resourceType, pathToAdd);
    }

    @Override
    public void destroy() throws IOException
    {
        // Cleans up recorders of transports still in the list; removed transports were cleaned up
        // in removeTransportProtocol.
        transportProtocols.forEach(e -> e.getValue().getTransportRecorder().cleanup());
    }

    @Override
    public void registerActiveProducer(VSBuilderSessionTxnProducer producer)
    {
        producers.add(producer);
    }

    @Override
    public void deregisterActiveProducer(VSBuilderSessionTxnProducer producer)
    {
        producers.remove(producer);
    }

    @Override
    public boolean hasArtifacts()
    {
        return hasArtifacts;
    }

    @Override
    public void setHasArtifacts(boolean hasArtifacts)
    {
        this.hasArtifacts = hasArtifacts;
    }

    @Override
    public boolean hasActiveProducer()
    {
        // True while at least one registered producer has not been deregistered.
        return producers.size() > 0;
    }

    /**
     * This lets content detection read and add data protocols for one transport, addressed by the
     * index that transport has at the time of each read.
     */
    private class BuilderSessionDpContainer implements DataProtocolContainer
    {
        /**
         * The transport this container serves; currentTpIndex looks for it by identity, and
         * addDataProtocol appends to its lists.
         */
        private VSBuilderTransport tp;

        public BuilderSessionDpContainer(VSBuilderTransport tp)
        {
            this.tp = tp;
        }

        @Override
        public List<DataProtocol> getDataProtocols(boolean wantRequestSide)
        {
            VSBuilderTransport builderTp = null;
            // Builds a separate transport from the session's current JSON for this transport and
            // its data protocols, then returns the requested side from that object. An IOException
            // is logged and rethrown as UncheckedIOException. If the transport has been removed,
            // the index is -1 and getTransportProtocol throws IndexOutOfBoundsException.
            int currentIndex = currentTpIndex();
            try
            {
                builderTp = VSBuilderTransport.getFor(
                        getTransportProtocol(currentIndex).getJSON(), testExec);
                for (VSProtocolJSON dph : VSBuilderSessionImpl.this.getDataProtocols(currentIndex))
                {
                    builderTp.addRequestDataProtocol(VSBuilderDataProtocol.
                            getFor(dph.getJSON()).toDataProtocol());
                }

            }
            catch (IOException e)
            {
                log.error("Error getting transport protocol info by content detection process" + e);
                throw new UncheckedIOException(e);
            }
            return builderTp.toTransportProtocol().getDataProtocols(wantRequestSide);
        }

        /**
         * A linear scan comparing by reference, so the index stays correct after earlier
         * transports are removed; returns -1 once this transport is no longer in the list.
         */
        private int currentTpIndex()
        {
            for (int i = 0; i < transportProtocols.size(); ++i)
            {
                if (transportProtocols.get(i).getValue() == tp)
                {
                    return i;
                }
            }
            return -1;
        }

        @Override
        public void addDataProtocol(DataProtocol dataProtocol, boolean requestSide)
        {
            try
            {
                // Only VSBuilderDataProtocol instances are added, and other types are silently
                // ignored. They are appended straight to the live lists without another content
                // detection pass, and an IOException is logged rather than passed on.
                if (dataProtocol instanceof VSBuilderDataProtocol)
                {
                    VSBuilderDPH dph = VSBuilderDPH.getInstance(tp, (VSBuilderDataProtocol) dataProtocol, requestSide);
                    addDataProtocolToLists(tp, dph);
                }
            }
            catch (IOException e)
            {
                log.error("Error adding data protocol by content detection process" + e);
            }
        }
    }

    /**
     * Wraps one transport recorder: detection start and stop go to the content detector registered
     * for that recorder, and every other call is forwarded to the recorder.
     */
    private class BuilderSessionDetectingTransportRecorder implements DetectingTransportRecorder
    {
        private VSTransportRecorder transportRecorder;

        private ContentDetectionFacade detectionFacade;

        public BuilderSessionDetectingTransportRecorder(VSTransportRecorder tpRecorder)
        {
            transportRecorder = tpRecorder;
            // The facade is looked up once, at construction; a recorder with no registered
            // detector leaves it null.
            detectionFacade = contentDetectorForTp.get(tpRecorder);
        }

        @Override
        public void startDetection()
        {
            // Detection is enabled or disabled from the recorder's allowsDetection flag on each
            // start, before the facade begins.
            enableOrDisableContentDetectionAsAppropriate(detectionFacade);
            detectionFacade.startDetection();
        }

        @Override
        public void stopDetection() throws IOException
        {
            // Stopping detection finalizes it through the facade; recording is stopped separately
            // by stopRecording.
            detectionFacade.finalizeDetection();
        }

        @Override
        public void setErrorHandler(TransportProtocol.ErrorHandler errorHandler)
        {
            transportRecorder.setErrorHandler(errorHandler);
        }

        @Override
        public void setCounters(TransactionCounter sessionCounter, TransactionCounter transactionCounter)
        {
            transportRecorder.setCounters(sessionCounter, transactionCounter);
        }

        @Override
        public void startRecording(TestExec testExec) throws Exception
        {
            transportRecorder.startRecording(testExec);
        }

        @Override
        public void stopRecording()
        {
            transportRecorder.stopRecording();
        }

        @Override
        public void addTransaction(Transaction transaction)
        {
            transportRecorder.addTransaction(transaction);
        }

        @Override
        public void cleanup()
        {
            transportRecorder.cleanup();
        }

        @Override
        public boolean allowsDetection()
        {
            return transportRecorder.allowsDetection();
        }

        @Override
        public void addUnparsedTransaction(Transaction txn)
        {
            transportRecorder.addUnparsedTransaction(txn);
        }

        @Override
        public Class<?> getTransportClass()
        {
            // Reports the wrapped recorder's runtime class, not the wrapper's.
            return transportRecorder.getClass();
        }

        private void enableOrDisableContentDetectionAsAppropriate(ContentDetectionFacade detectionFacade)
        {
            if (transportRecorder.allowsDetection())
            {
                detectionFacade.enableDetection();
            }
            else
            {
                detectionFacade.disableDetection();
            }
        }
    }
}
