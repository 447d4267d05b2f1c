package com.obvelor.lisa.pathfinder;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaMainPanel;
import com.obvelor.lisa.pathfinder.builders.AbstractConsolidatedBaselineBuilder;
import com.obvelor.lisa.pathfinder.builders.BuildSession;
import com.obvelor.lisa.pathfinder.builders.BuildSessionManager;
import com.obvelor.lisa.pathfinder.builders.Builder;
import com.obvelor.lisa.pathfinder.builders.BuilderRegistry;
import com.obvelor.lisa.pathfinder.builders.BuilderType;
import com.obvelor.lisa.pathfinder.builders.EjbInfo;
import com.obvelor.lisa.pathfinder.builders.JdbcFrameInfo;
import com.obvelor.lisa.pathfinder.builders.PfiFile;
import com.obvelor.lisa.remote.client.AgentHelper;
import com.obvelor.lisa.remote.client.utils.ServiceBoundaryTransactionFrameFilter;
import com.obvelor.lisa.remote.client.utils.TransactionFrameUtils;
import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.remote.transactions.trackers.ConnectionInfo;
import com.obvelor.lisa.remote.transactions.trackers.ParamInfo;
import com.obvelor.lisa.remote.transactions.trackers.StatementInfo;
import com.obvelor.lisa.remote.transactions.trackers.StatementParameter;
import com.obvelor.lisa.remote.utils.FrameUtils;
import com.obvelor.lisa.remote.utils.Log;
import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.lisa.repo.ProjectVersion;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.Project;
import com.obvelor.util.XMLUtils;

import java.io.IOException;
import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * This helper class creates PFI files, given a TransactionFrame. Optionally,
 * child frames of the TransactionFrame may also be passed as a List.
 */
public final class PathfinderHelper {

    @NonNls
    public static final String copyrightNotice = "Copyright 2013 Northwind Labs.  All rights reserved";

    private static final Map<String, Integer> CATEGORY_MAP = new TreeMap<String, Integer>();

    private static final Log log = Log.getLogger(PathfinderHelper.class.getName());

    static {
        // Codes here must match getCategoryName and the literals 40 and 50 used below.
        // getCategoryName also names 0, 9, 80, 100 and 140, which have no text key here.
        CATEGORY_MAP.put("thread", new Integer(5));
        CATEGORY_MAP.put("gui", new Integer(7));
        CATEGORY_MAP.put("throwable", new Integer(10));
        CATEGORY_MAP.put("logging", new Integer(15));
        CATEGORY_MAP.put("web_http", new Integer(20));
        CATEGORY_MAP.put("web_https", new Integer(21));
        CATEGORY_MAP.put("ws_http", new Integer(22));
        CATEGORY_MAP.put("ws_https", new Integer(23));
        CATEGORY_MAP.put("rest_http", new Integer(24));
        CATEGORY_MAP.put("rmi", new Integer(30));
        CATEGORY_MAP.put("rmi_http", new Integer(31));
        CATEGORY_MAP.put("rmi_ssl", new Integer(32));
        CATEGORY_MAP.put("ejb", new Integer(40));
        CATEGORY_MAP.put("jdbc", new Integer(50));
        CATEGORY_MAP.put("jca", new Integer(55));
        CATEGORY_MAP.put("jms", new Integer(60));
        CATEGORY_MAP.put("mq", new Integer(61));
        CATEGORY_MAP.put("wm", new Integer(62));
        CATEGORY_MAP.put("tibco", new Integer(64));
        CATEGORY_MAP.put("bw", new Integer(64));
        CATEGORY_MAP.put("bw_ws", new Integer(65));
        CATEGORY_MAP.put("bw_ws_http", new Integer(66));
        CATEGORY_MAP.put("bw_ws_https", new Integer(67));
        CATEGORY_MAP.put("bw_jms", new Integer(68));
        CATEGORY_MAP.put("amx", new Integer(70));
        CATEGORY_MAP.put("client", new Integer(90));
        CATEGORY_MAP.put("wps", new Integer(120));
        CATEGORY_MAP.put("sap", new Integer(130));
        // -- .Net Categories --
        CATEGORY_MAP.put("dn_default", new Integer(1000));
        CATEGORY_MAP.put("dn_remoting", new Integer(1010));
        CATEGORY_MAP.put("dn_sql", new Integer(1020));
    }

    /**
     * @return category, or -1 if undefined
     */
    public static int toCategory(String text) {
        if (text == null)   {
            return -1;
        }
        // Keys are all lower case, so lookup is case-insensitive. Example: "JDBC" gives 50.
        Integer value = CATEGORY_MAP.get(text.toLowerCase());
        return value == null ? -1 : value.intValue();
    }

    /**
     * Convert the integer to a String using reverse look up from the keys of the map
     */
    public static String toCategoryString(int category)    {
        // "tibco" and "bw" both map to 64. TreeMap key order makes 64 always give back "bw".
        // Numbers not in the map come back as their digits, e.g. 9 gives "9".
        Integer value = Integer.valueOf(category);
        for (Map.Entry<String, Integer> entry : CATEGORY_MAP.entrySet())    {
            if (value.equals(entry.getValue())) {
                return entry.getKey();
            }
        }
        return value.toString();
    }
    
    /**
     * Finds a single TransactionFrame by id, and returns it
     * after post-filtering.
     * If the id ends with "-SQL", the first JDBC child frame is returned instead,
     * when there is one.
     * 
     * @param frameId frame-id
     * @return returns post-filtered TransactionFrame or null
     * 
     */
    public static TransactionFrame getFrame(String frameId) {
        // A "-SQL" suffix is stripped before lookup. The suffix then selects the first JDBC
        // (category 50) child, falling back to the root when there is none.
        boolean isSQL = frameId.endsWith("-SQL");
        if (isSQL) {
            frameId = frameId.substring(0, frameId.length() - "-SQL".length());
        }
        ServiceBoundaryTransactionFrameFilter filter = AgentHelper.getServiceBoundedTree(
                frameId, AgentHelper.ByField.FRAME_ID);
        TransactionFrame frame = (filter == null) ? null : filter.getRoot();
        if (isSQL && frame != null) {
            for (TransactionFrame child : TransactionFrameUtils.getChildren(frame)) {
                if (child.getCategory() == TransactionFrame.CATEGORY_JDBC) {
                    frame = child;
                    break;
                }
            }
        }
        return frame;
    }

    /**
     * Finds the root TransactionFrame of a transaction by transaction id, and returns it
     * after post-filtering.
     *
     * @param transId transaction-id
     * @return returns post-filtered TransactionFrame or null
     *
     */
    public static TransactionFrame getTransactionRootFrame(String transId) {
        ServiceBoundaryTransactionFrameFilter filter = AgentHelper.getServiceBoundedTree(
                transId, AgentHelper.ByField.TRANSACTION_ID);
        return (filter == null) ? null : filter.getRoot();
    }

    /**
     * Searches for transaction frames based on the exec criteria
     *
     * @param startTime      - the min time of the trans
     * @param endTime        - the max time of the trans
     * @param locIPAddr      - The host IP address of the front end of the transaction
     * @param remoteIPAddr   - The remote (client) IP address of the front end of the transaction
     * @param category       - The category of the transaction
     * @param classPattern   - Pattern for matching the fully qualified class name for the front end
     * @param methodPattern  - Pattern for matching the method name for the front end
     * @param sessionID      - The session id of the request
     * @param transactionID  - The unique string (guid) of the transaction
     * @param minAgentTime   - The minimum agent time, in ms
     * @param cacheName      - The agent name
     * @param tags           - The tags for the search
     * @param maxIDsToReturn - The maximum number of ids to return
     * @return The number of transactions found
     */
    public static int countFrames(
            Date startTime,
            Date endTime,
            String locIPAddr,
            String remoteIPAddr,
            int category,
            String classPattern,
            String methodPattern,
            String sessionID,
            String transactionID,
            int minAgentTime,
            String cacheName,
            Map tags,
            int maxIDsToReturn) {
        return AgentHelper.findTransactionIds(
                0,
                0,
                startTime,
                endTime,
                locIPAddr,
                remoteIPAddr,
                category,
                classPattern,
                methodPattern,
                sessionID,
                transactionID,
                minAgentTime,
                cacheName,
                tags,
                true,
                maxIDsToReturn).size();
    }
    
    /**
     * Searches for transaction frames based on the exec criteria
     *
     * @param startTime      - the min time of the trans
     * @param endTime        - the max time of the trans
     * @param locIPAddr      - The host IP address of the front end of the transaction
     * @param remoteIPAddr   - The remote (client) IP address of the front end of the transaction
     * @param category       - The category of the transaction
     * @param classPattern   - Pattern for matching the fully qualified class name for the front end
     * @param methodPattern  - Pattern for matching the method name for the front end
     * @param sessionID      - The session id of the request
     * @param transactionID  - The unique string (guid) of the transaction
     * @param minAgentTime   - The minimum agent time, in ms
     * @param cacheName      - The agent name
     * @param tags           - The tags for the search
     * @param maxIDsToReturn - The maximum number of ids to return
     * @param startOffset    - Start point at which to return rows
     * @return List of TransactionFrame objects found
     */
    public static List<TransactionFrame> findFrames(
            Date startTime,
            Date endTime,
            String locIPAddr,
            String remoteIPAddr,
            int category,
            String classPattern,
            String methodPattern,
            String sessionID,
            String transactionID,
            int minAgentTime,
            String cacheName,
            Map tags,
            int maxIDsToReturn,
            int startOffset) {

        return findFrames(
                startTime,
                endTime,
                locIPAddr,
                remoteIPAddr,
                category,
                classPattern,
                methodPattern,
                sessionID,
                transactionID,
                minAgentTime,
                cacheName,
                tags,
                true,
                maxIDsToReturn,
                startOffset);

    }

    /**
     * Searches for transaction frames based on the exec criteria
     *
     * @param startTime      - the min time of the trans
     * @param endTime        - the max time of the trans
     * @param locIPAddr      - The host IP address of the front end of the transaction
     * @param remoteIPAddr   - The remote (client) IP address of the front end of the transaction
     * @param category       - The category of the transaction
     * @param classPattern   - Pattern for matching the fully qualified class name for the front end
     * @param methodPattern  - Pattern for matching the method name for the front end
     * @param sessionID      - The session id of the request
     * @param transactionID  - The unique string (guid) of the transaction
     * @param minAgentTime   - The minimum agent time, in ms
     * @param cacheName      - The agent name
     * @param tags           - The tags for the search
     * @param ordered        - If true, then returns ordered list based on occurrence time (oldest to newest)
     * @param maxIDsToReturn - The maximum number of ids to return
     * @param startOffset    - Start point at which to return rows
     * @return List of TransactionFrame objects found
     */
    public static List<TransactionFrame> findFrames(
            Date startTime,
            Date endTime,
            String locIPAddr,
            String remoteIPAddr,
            int category,
            String classPattern,
            String methodPattern,
            String sessionID,
            String transactionID,
            int minAgentTime,
            String cacheName,
            Map tags,
            boolean ordered,
            int maxIDsToReturn,
            int startOffset) {
        // Passes startOffset through for paging. The count query in countFrames instead uses
        // offset 0.
        List<String> transactionIDs = AgentHelper.findTransactionIds(
                startOffset,    // startOffset
                0,
                startTime,
                endTime,
                locIPAddr,
                remoteIPAddr,
                category,
                classPattern,
                methodPattern,
                sessionID,
                transactionID,
                minAgentTime,
                cacheName,
                tags,
                ordered,
                maxIDsToReturn);

        List<TransactionFrame> frames = new ArrayList<TransactionFrame>(transactionIDs.size());
        List<TransactionFrame> transactions;
        try {
            // On a lookup failure the error is logged and an empty list is returned.
            transactions = AgentHelper.getTransactionsClient().getTransactionsTree(transactionIDs.toArray(new String[transactionIDs.size()]));
        } catch (Exception e) {
            log.error("FindFrames exception:  " + e.getMessage());
            transactions = new ArrayList<TransactionFrame>();
        }

        for (TransactionFrame transaction : transactions) {
            // Filters out trees whose root started before startTime. startTime must not be null
            // here, though it is passed on to the search.
            if ( transaction.getTime() < startTime.getTime() ) {
                 continue;
            }
            ServiceBoundaryTransactionFrameFilter filter = new ServiceBoundaryTransactionFrameFilter();
            // Detaches the tree before filtering it in place, so the filter's root is a standalone
            // service-boundary tree.
            AgentHelper.detachFromParent(transaction);
            filter.filterInPlace(transaction);
            frames.add(filter.getRoot());
        }
        return frames;
    }

    /**
     * Given a top TransactionFrame, and a List of child TransactionFrames, creates and returns a PFI file.
     *
     * @param session      - The session to be used to build the PfiFile
     * @param frame        - the service boundary transaction frame
     * @param frames       - the children frames to add to the PFI
     * @param type         - The type of the generator
     * @param useLisaSteps - use a LISA baseline
     * @return the generated PFI file
     * @throws IOException -
     */
    public static PfiFile createPfiFile(BuildSession session, TransactionFrame frame, List<TransactionFrame> frames, BuilderType type, boolean useLisaSteps) throws IOException, LisaException {
        // Stateful baselines are built by PathfinderAssetBuilder and skip the registry builder.
        // Other types return null when no frame was accepted into the session.
        if (type == BuilderType.STATEFUL_BASELINE) {
            new PathfinderAssetBuilder(session).buildStatefulBaseline(frame, frames);
        } else {
            createBuilder(session, frame, type, useLisaSteps);
            Builder<?> builder = session.getBuilder();
            for (TransactionFrame root : frames) {
                builder.addFrameToSession(root);
            }
            // The builder may reject frames, so an empty session yields no PFI and no file is
            // created.
            if (session.getFrames().size() == 0) {
                return null;
            }
            buildPfiFile(session);
        }
        return session.getPfiFile();
    }

    /**
     * Given a top TransactionFrame, and a List of child TransactionFrames, creates and returns a PFI file.
     *
     * @param session               - The session to be used to build the PfiFile
     * @param frame                 - the service boundary transaction frame
     * @param frames                - the children frames to add to the PFI
     * @param type                  - The type of the generator
     * @param useLisaSteps          - use a LISA baseline
     * @param responseAssertion     - The response assertion value
     * @param contentAssertion      - The content assertion value
     * @param responseCompareMode  - The response compare mode
     * @return the generated PFI file
     * @throws IOException -
     */
    public static PfiFile createPfiFile(BuildSession session, TransactionFrame frame, List<TransactionFrame> frames,
                                        BuilderType type, boolean useLisaSteps, int responseAssertion,
                                        int contentAssertion, int responseCompareMode)
            throws IOException, LisaException {
        if (type == BuilderType.STATEFUL_BASELINE) {
            PathfinderAssetBuilder asertBuild = new PathfinderAssetBuilder(session);
            asertBuild.setResponseAssertion(responseAssertion);
            asertBuild.setContentAssertion(contentAssertion);
            asertBuild.setResponseCompareMode(responseCompareMode);
            asertBuild.buildStatefulBaseline(frame, frames);
        } else {
            createBuilder(session, frame, type, useLisaSteps);
            Builder<?> builder = session.getBuilder();
            for (TransactionFrame root : frames) {
                builder.addFrameToSession(root);
            }
            if (session.getFrames().size() == 0) {
                return null;
            }
            buildPfiFile(session);
        }
        return session.getPfiFile();
    }

    /**
     * Given a List of TransactionFrames, and builds a PfiFile.
     *
     * @param session               - The session to be used to build the PfiFile
     * @param frames                - the children frames to add to the PFI
     * @param responseAssertion     - The response assertion value
     * @param contentAssertion      - The content assertion value
     * @param responseCompareMode  - The response compare mode
     * @return the generated PFI file
     * @throws IOException -
     */
    public static PfiFile createNoSessionStatefulPfiFile(BuildSession session, List<TransactionFrame> frames,
                                        int responseAssertion, int contentAssertion, int responseCompareMode)
            throws IOException, LisaException {
        PathfinderAssetBuilder asertBuild = new PathfinderAssetBuilder(session);
        asertBuild.setResponseAssertion(responseAssertion);
        asertBuild.setContentAssertion(contentAssertion);
        asertBuild.setResponseCompareMode(responseCompareMode);
        asertBuild.buildNoSessionStatefulBaseline(frames);
        return session.getPfiFile();
    }

    /**
     * pretty print the category names
     *
     * @param cat to return name for
     * @return the category name
     */
    public static String getCategoryName(int cat) {
        switch (cat) {
            case 0:
                return "Java";

            case 5:
                return "Thread";

            case 7:
                return "GUI";

            case 9:
                return "GUI Swing";

            case 10:
                return "Throwable";

            case 15:
                return "Logging";

            case 20:
                return "Web Http";

            case 21:
                return "Web Https";

            case 22:
                return "Web Service Http";

            case 23:
                return "Web Service Https";

            case 24:
                return "REST Http";

            case 30:
                return "RMI";

            case 31:
                return "RMI Http";

            case 32:
                return "RMI SSL";

            case 40:
                return "EJB";

            case 50:
                return "JDBC";

            case 55:
                return "JCA";
            
            case 60:
                return "JMS";

            case 61:
                return "MQ";

            case 62:
                return "webMethods";

            case 64:
                return "Tibco";

            case 70:
                return "AMX";

            case 80:
                return "UI Framework";

            case 90:
                return "Client";

            case 100:
                return "CICS";

            case 120:
                return "WPS";

            case 130:
                return "SAP";

            case 140:
                return "Synthetic Root";

            case 1000:
                return "DN Default";

            case 1010:
                return "DN Remoting";

            case 1020:
                return "DN SQL";

            default:
                return "UNKNOWN";

        }
    }

    /**
     * Generate all the baseline agent artifact information
     *
     * @param sessionNamePrefix - The session name prefix, also it will be the initial part of the pfi file name
     * @param frames            - The transaction frames list found by Agent UI.
     * @param bsTypes           - The baseline types map of transaction frames.
     * @param session           - Properties to set on each created baseline session
     * @return the map of sessionid-PfiFile for the successfully created baselines
     */
    public static Map<String, PfiFile> createAgentPfiFile(String sessionNamePrefix, List<TransactionFrame> frames, Map<String, Integer> bsTypes, Map<String, String> session) {
        if (frames == null || frames.isEmpty()) {
            return null;
        }

        // check to see if there is a current project version set.
        // It uses for baseline building.
        LisaMainPanel lmp = LisaFrame.getLisaMainPanel();
        Project p = null;
        if (lmp != null) {
            p = lmp.getCurrentProject();
        }
        // Without a current project, the latest project version is made current before building,
        // because baseline building uses it.
        if (p == null) {
            ProjectManager.setCurrentProjectVersion(ProjectVersion.getLatest());
        }

        // one session and one pfi file for each category, same timestamp
        BuilderType type= BuilderType.EXPANDED_BASELINE;
        boolean useLisaStep = true;
        long createTime = new java.util.Date().getTime();
        Map<Integer, String> catSids = new HashMap<Integer, String>();
        Map<Integer, PfiFile> catPfis = new HashMap<Integer, PfiFile>();
        for (int i = 0; i < frames.size(); i++) {
            TransactionFrame frame = frames.get(i);
            try {
                // EJB frames get their own sessions later; all other categories share one session per category
                if (frame.getCategory() != TransactionFrame.CATEGORY_EJB && !catSids.containsKey(frame.getCategory())) {
                    String sessionId = BuildSessionManager.createBaselineSession(
                            sessionNamePrefix + (getCategoryName(frame.getCategory()) + "_" + createTime).replaceAll("[^_\\w]", "").replaceAll("_+", "_"), null, null, null, false, null, 0L);
                    if (session != null && !session.isEmpty()) {
                        BuildSession buildSession = BuildSessionManager.getBuildSession(sessionId);
                        for (String sk : session.keySet()) {
                            String sv = session.get(sk);
                            if (sv != null) {
                                buildSession.setProperty(sk, session.get(sk));
                            }
                        }
                    }
                    catSids.put(frame.getCategory(), sessionId);
                }

                if (!catPfis.containsKey(frame.getCategory())) {
                    String fileName = "_baseline_" + getCategoryName(frame.getCategory()) + "_" + createTime;
                    // The file name follows the same rule as the session name, prefixed by
                    // "_baseline_", and every frame of one category shares one PFI.
                    fileName = sessionNamePrefix + fileName.replaceAll("[^_\\w]", "").replaceAll("_+", "_") + ".pfi";
                    PfiFile file = new PfiFile(fileName);
                    file.setAgentArtifact(true);
                    catPfis.put(frame.getCategory(), file);
                }
            } catch (Exception e) {
                log.info("frame ignored when create agent artifact, frame:" + frame.toString() + "\r\nmessage:" + e.getMessage());
            }
        }

        //cache builders, one per category and step type
        Map<String, Builder> builders = new HashMap<String, Builder>();
        BuildSession buildSession = null;
        int sucCount = 0;
        for (int i = 0; i < frames.size(); i++) {
            // if lisa baseline created success, then next create will use lisa step as well
            // if lisa baseline created failed, then should retry by use execution step instead
            // but, only retry the frame if baseline selection is auto
            TransactionFrame frame = frames.get(i);
            String sessionId = null;
            try {
                if (frame.getCategory() == TransactionFrame.CATEGORY_EJB) {
                    EjbInfo ejbInfo = new EjbInfo(frame);
                    sessionId = BuildSessionManager.createEJBBaselineSession(
                            sessionNamePrefix + (getCategoryName(frame.getCategory()) + "_" + createTime).replaceAll("[^_\\w]", "").replaceAll("_+", "_"), frame, null, null, null, false,
                            ejbInfo.getJndiFactory(), ejbInfo.getJndiUrl(), ejbInfo.getJndiPkgPrefixes(), ejbInfo.getJndiName(), ejbInfo.getCredentials(), ejbInfo.isEjb3());
                    if (session != null && !session.isEmpty()) {
                        buildSession = BuildSessionManager.getBuildSession(sessionId);
                        for (String sk : session.keySet()) {
                            String sv = session.get(sk);
                            if (sv != null) {
                                buildSession.setProperty(sk, session.get(sk));
                            }
                        }
                    }
                    // Only the first EJB session is kept per category. Later EJB sessions are not
                    // cached and are closed in the finally block below.
                    if (!catSids.containsKey(frame.getCategory())) {
                        catSids.put(frame.getCategory(), sessionId);
                    }

                } else {
                    sessionId = catSids.get(frame.getCategory());
                }
                buildSession = BuildSessionManager.getBuildSession(sessionId);
                buildSession.setProperty("append_timestamp", "false");

                // Bit 1 of the baseline type allows LISA steps. Once false, this stays false until
                // a build succeeds or gives up, because the AND only clears it. A frame id missing
                // from bsTypes throws NullPointerException, which the outer catch logs before
                // skipping the frame.
                useLisaStep = useLisaStep && (bsTypes.get(frame.getFrameId()) & 1) > 0;
                // build asset

                String secondaryKey = createSecondaryKey(type, useLisaStep);
                // Builders are cached per category and step kind, so LISA-step and execution-step
                // builds of one category use different builders.
                String builderKey = FrameUtils.getCategoryDebug(frame) + secondaryKey;

                Builder builder = builders.get(builderKey);
                if (builder == null) {
                    builder = BuilderRegistry.createBuilder(type, frame, secondaryKey);
                    builders.put(builderKey, builder);
                }
                buildSession.setBuilder(builder);
                builder.setBuildSession(buildSession);
                // The session's frame list is cleared and marked single-frame, so each build
                // covers only this frame even though the session is shared by the category.
                buildSession.getFrames().clear();
                buildSession.setSingleFrame(true);
                builder.addFrameToSession(frame);

                try {
                    builder.buildAssets(catPfis.get(frame.getCategory()));
                    sucCount++;
                    useLisaStep = true;
                } catch (Exception e) {
                    // Retry with Execution Step
                    if (useLisaStep && (bsTypes.get(frame.getFrameId()) & 2) > 0) {
                        useLisaStep = false;
                        i--;
                    } else {
                        // Resets to LISA steps so one frame's failure does not force execution
                        // steps on the next frame.
                        useLisaStep = true;
                        log.info("frame ignored when create agent artifact, frame:" + frame.toString() + "\r\nmessage:" + e.getMessage());
                    }
                }
            } catch (Exception e) {
                log.info("frame ignored when create agent artifact, frame:" + frame.toString() + "\r\nmessage:" + e.getMessage());
            } finally {
                // Closes this frame's session when it is not the one cached for its category.
                if (sessionId != null && !sessionId.equals(catSids.get(frame.getCategory()))) {
                    // close the session that is not cached
                    BuildSessionManager.closeBuildSession(sessionId);
                }
            }
        }

        // close the file
        for (PfiFile file : catPfis.values()) {
            file.close();
        }

        log.info("createAgentArtifact has successfully created " + sucCount + " baselines");

        // With no successful build, every cached session is closed and no PFI is returned, though
        // the files were already closed above.
        if (sucCount <= 0) {
            // close all created sessions
            for (String sid : catSids.values()) {
                BuildSessionManager.closeBuildSession(sid);
            }
            return null;
        }

        Map<String, PfiFile> ret = new HashMap<String, PfiFile>(catSids.size());
        Set<Integer> usedCats = new HashSet<Integer>(2);
        // set pfi
        for (Integer cat : catPfis.keySet()) {
            BuildSession bs = BuildSessionManager.getBuildSession(catSids.get(cat));
            bs.setPfiFile(catPfis.get(cat));
            ret.put(catSids.get(cat), catPfis.get(cat));
            usedCats.add(cat);
        }

        //clean up unused session
        for (Integer cat : catSids.keySet()) {
            if (!usedCats.contains(cat)) {
                try {
                    BuildSessionManager.closeBuildSession(catSids.get(cat));
                } catch (Exception e) {
                    log.warn("Exception while closing session: " + e.getMessage());
                }
            }
        }

        return ret;
    }

    /**
     * Given a top TransactionFrame, and a List of child TransactionFrames, creates and returns a PFI file
     * built with LDS assets.
     *
     * @param session      - The session to be used to build the PfiFile
     * @param frame        - the TransactionFrame
     * @param frames       - the List of child frames
     * @param type         - The type of the generator
     * @param useLisaSteps - use a LISA baseline
     * @return the generated PFI file
     * @throws IOException -
     */
    public static PfiFile createLDSFile(BuildSession session, TransactionFrame frame, List<TransactionFrame> frames, BuilderType type, boolean useLisaSteps) throws IOException, LisaException {
        createBuilder(session, frame, type, useLisaSteps);
        Builder<?> builder = session.getBuilder();
        for (TransactionFrame root : frames) {
            builder.addFrameToSession(root);
        }
        if (session.getFrames().size() == 0) {
            return null;
        }
        buildLDSPfiFile(session, useLisaSteps);
        return session.getPfiFile();
    }

    /**
     * Queries a list of frames that will appear in the GUI.
     *
     * @return the session's frames, or null if there are none
     */
    public static List<TransactionFrame> queryPfiFrames(BuildSession session, TransactionFrame frame, List<TransactionFrame> frames, BuilderType type, boolean useLisaSteps) throws IOException, LisaException {
        if (type == BuilderType.STATEFUL_BASELINE) {
            return new PathfinderAssetBuilder(session).queryStatefulBaselineFrames(frame, frames);
        } else {
            createBuilder(session, frame, type, useLisaSteps);
            Builder<?> builder = session.getBuilder();
            for (TransactionFrame root : frames) {
                builder.addPfiFrames(root);
            }
            if (session.getFrames().size() == 0) {
                return null;
            }
            return session.getFrames();
        }
    }

    /**
     * Given a TransactionFrame, creates a Builder, based on the categories, and adds it to the BuildSession.
     *
     * @param session      - the BuildSession
     * @param frame        - the TransactionFrame
     * @param type         - The type of the generator
     * @param useLisaSteps - use a LISA baseline
     */
    public static void createBuilder(BuildSession session, TransactionFrame frame, BuilderType type, boolean useLisaSteps) {
        String secondaryKey = createSecondaryKey(type, useLisaSteps);

        Builder builder = BuilderRegistry.createBuilder(type, frame, secondaryKey);
        // A missing builder for this type, category and step kind is treated as a fatal state.
        if (builder == null) {
            throw new IllegalStateException(
                    ModulePathfinder.resources.get("pathfinder.command.line.no.builder",
                    new String[]{type.name(), FrameUtils.getCategoryDebug(frame), secondaryKey}));
        }
        session.setBuilder(builder);
        builder.setBuildSession(session);
    }

    private static String createSecondaryKey(BuilderType type, boolean useLisaSteps) {
        String secondaryKey = null;
        // Consolidated and expanded baselines pick a builder by step kind. Stateful always uses
        // LISA steps. Other types return null, which the registry gets as-is.
        if (type == BuilderType.CONSOLIDATED_BASELINE || type == BuilderType.EXPANDED_BASELINE) {
            if (useLisaSteps) {
                secondaryKey = "LISATestSteps";
            } else {
                secondaryKey = "TFExecutionStep";
            }
        } else if (type == BuilderType.STATEFUL_BASELINE) {
            secondaryKey = "LISATestSteps";
        }
        return secondaryKey;
    }

    /**
     * Actually build the pfi file from a BuildSession.
     *
     * @param session - the BuildSession
     * @throws IOException -
     */
    private static void buildPfiFile(BuildSession session) throws IOException, LisaException {
        String fileName = session.getName() + ".pfi";
        PfiFile file = new PfiFile(fileName);
        session.setPfiFile(file);
        file.setUser(session.getProperty("user"));
        file.setSource(session.getProperty("source"));

        if (session.isJdbcValidate()) {
            Map<String, List<JdbcFrameInfo>> sqlValidateInfoMap = new HashMap<String, List<JdbcFrameInfo>>();
            getJdbcValidateInfo(session.getFrames(), sqlValidateInfoMap);
            session.setJdbcValidateInfo(sqlValidateInfoMap);
        }

        // check to see if there is a current project version set.
        LisaMainPanel lmp = LisaFrame.getLisaMainPanel();
        Project p = null;
        if (lmp != null) {
            p = lmp.getCurrentProject();
        }
        if (p == null) {
            ProjectManager.setCurrentProjectVersion(ProjectVersion.getLatest());
        }

        // The file is closed even when building throws.
        try {
            session.getBuilder().buildAssets(file);
        } finally {
            file.close();
        }
    }

    /**
     * Actually build the pfi file with LDS assets from a BuildSession
     *
     * @param session - the BuildSession
     * @throws IOException -
     */
    private static void buildLDSPfiFile(BuildSession session, boolean useLisaSteps) throws IOException, LisaException {
        String fileName = session.getName() + ".pfi";
        PfiFile file = new PfiFile(fileName);
        session.setPfiFile(file);
        file.setUser(session.getProperty("user"));
        file.setSource(session.getProperty("source"));

        // check to see if there is a current project version set.
        LisaMainPanel lmp = LisaFrame.getLisaMainPanel();
        Project p = null;
        if (lmp != null) {
            p = lmp.getCurrentProject();
        }
        if (p == null) {
            ProjectManager.setCurrentProjectVersion(ProjectVersion.getLatest());
        }

        try {
            ((AbstractConsolidatedBaselineBuilder) session.getBuilder()).buildLDSAssets(file);
        } finally {
            file.close();
        }
    }

    /**
     * Hide the constructor, as this is a utility class.
     */
    private PathfinderHelper() {
        super();
    }
    
    /**
     * Collects the JDBC validation info of the sql frames below the given frames,
     * keyed by frame id.
     * @param frames
     * @param sqlValidateInfo
     */
    public static void getJdbcValidateInfo(List<TransactionFrame> frames, Map<String,List<JdbcFrameInfo>> sqlValidateInfo) {
        Map<String, List<TransactionFrame>> sqlFrames = findSqlFrames(frames);
        for (String frameId : sqlFrames.keySet()) {
            List<JdbcFrameInfo> sqlInfo = new ArrayList<JdbcFrameInfo>();
            List<TransactionFrame> sqlFramesList = sqlFrames.get(frameId);
            getValidateSqlInfo(sqlFramesList, sqlInfo);
            if (sqlInfo != null && sqlInfo.size() > 0)
                sqlValidateInfo.put(frameId, sqlInfo);
        }
        unifySqlParams(sqlValidateInfo);
    }

    /**
     * Finds the child SQL frames of the frame and adds them to the list
     */
    private static void findChildSqlFrame(TransactionFrame frame, List<TransactionFrame> sqlList, ServiceBoundaryTransactionFrameFilter filter) {
        String frameId = frame.getFrameId();
        // A "-SQL" frame's SQL children come from the filter and are not read from the frame
        // itself. Recursion stops there.
        if (frameId.endsWith("-SQL")) {
            for (TransactionFrame sqlframe : filter.getSQLFrames(frameId)) {
                sqlList.add(sqlframe);
            }
        } else {
            for (TransactionFrame child : TransactionFrameUtils.getChildren(frame)) {
                findChildSqlFrame(child, sqlList, filter);
            }
        }
    }

    /**
     * Loop through all the frames and filter them into a map of frameId with list of sql frames
     */
    private static Map<String, List<TransactionFrame>> findSqlFrames(List<TransactionFrame> frames) {
        Map<String, List<TransactionFrame>> result = new HashMap<String, List<TransactionFrame>>();
        List<String> transactionIds = new ArrayList<String>();
        // Duplicate transaction ids are removed so each tree is fetched once.
        for (TransactionFrame frame : frames) {
           if(!transactionIds.contains(frame.getTransactionId()))
             transactionIds.add(frame.getTransactionId());
        }

        // On lookup failure the error is logged and an empty list is used.
        List<TransactionFrame> transactions = null;
        try {
            transactions = AgentHelper.getTransactionsClient().getTransactionsTree(transactionIds.toArray(new String[transactionIds.size()]));
        } catch (Exception e) {
            log.error("findSqlFrames exception:  " + e.getMessage());
            transactions = new ArrayList<TransactionFrame>();
        }
        Map<String, ServiceBoundaryTransactionFrameFilter> transactionFilters = new HashMap<String, ServiceBoundaryTransactionFrameFilter>();
        for (TransactionFrame transaction : transactions) {
            ServiceBoundaryTransactionFrameFilter filter = new ServiceBoundaryTransactionFrameFilter();
            AgentHelper.detachFromParent(transaction);
            filter.filterInPlace(transaction);
            transactionFilters.put(transaction.getTransactionId(), filter);
        }

        for (TransactionFrame frame : frames) {
            // A frame whose transaction was not returned gets a null filter. That only matters
            // when its subtree contains a "-SQL" frame.
            ServiceBoundaryTransactionFrameFilter filter = transactionFilters.get(frame.getTransactionId());
            List<TransactionFrame> sqlList = new ArrayList<TransactionFrame>();
            findChildSqlFrame(frame, sqlList, filter);
            if (sqlList.size() > 0)
                result.put(frame.getFrameId(), sqlList);
        }

        return result;
    }

    /**
     * convert the list of sql frames to an sql info list
     */
    private static void getValidateSqlInfo(List<TransactionFrame> sqlList, List<JdbcFrameInfo> sqlInfoList) {

        for (TransactionFrame sqlFrame : sqlList) {
            ConnectionInfo ci = new ConnectionInfo().fromXML(sqlFrame.getState());

            JdbcFrameInfo sql = new JdbcFrameInfo();
            if (ci.getDriverClass() != null) {
                if (ci.getDriverClass().contains("sqlserver"))
                    sql.setDriverClass("com.microsoft.sqlserver.jdbc.SQLServerDriver");
                else if (ci.getDriverClass().contains("derby"))
                    sql.setDriverClass("org.apache.derby.jdbc.ClientDriver");
                else if (ci.getDriverClass().contains("db2"))
                    sql.setDriverClass("com.ibm.db2.jcc.DB2Driver");
                else if (ci.getDriverClass().contains("oracle"))
                    sql.setDriverClass("oracle.jdbc.driver.OracleDriver");
                else
                    sql.setDriverClass(ci.getDriverClass());
            }
            // If the driver class was null, sql's driver class is not set and equals may throw.
            // SQL Server URLs without a databaseName get it appended from the connection
            // properties.
            if (sql.getDriverClass().equals("com.microsoft.sqlserver.jdbc.SQLServerDriver")) {
                if (!ci.getUrl().toLowerCase().contains(";databasename")) {
                    String dbName = ci.getProperties().getProperty("databaseName");
                    sql.setConnectUrl(ci.getUrl() + ";databaseName=" + dbName);
                } else
                    sql.setConnectUrl(ci.getUrl());
            } else
                sql.setConnectUrl(ci.getUrl());

            sql.setUser(ci.getUsername());
            sql.setPassword(ci.getPassword());

            getValidateSql(sqlFrame.getRequest(), sql);

            String type = sql.getSqlType();
            // Only DELETE, UPDATE and INSERT statements are kept for validation.
            if ("DELETE".equals(type) || "UPDATE".equals(type) || "INSERT".equals(type))
                sqlInfoList.add(sql);
        }

    }

    /**
     * Extracts server, port and "server:port" from a jdbc url; empty strings if not found
     */
    private static String[] getDBServerAndPort(String dbURL) {
        int pos = dbURL.indexOf("//");
        if (pos != -1) {
            String temp = dbURL.substring(pos + 2);
            pos = temp.indexOf("/");
            if (pos == -1)
                pos = temp.indexOf(";");
            if (pos != -1) {
                temp = temp.substring(0, pos);
                pos = temp.indexOf(":");
                if (pos != -1 && !temp.endsWith(":")) {
                    String server = temp.substring(0, pos);
                    String port = temp.substring(pos + 1);
                    return new String[]{server, port, temp};
                }
            }
        }
        return new String[]{"", "", ""};
    }

    /**
     * Unify the DB server, url and port parameters
     */
    public static void unifySqlParams(Map<String, List<JdbcFrameInfo>> jdbcInfos) {
        int urlCount = 0;
        int dbServerCount = 0;
        int dbPortCount = 0;
        String configParam = "JDBCCONNECTURL";
        String configDBServer = "DBSERVER";
        String configDBPort = "DBPORT";
        int columnCount = 0;
        Map<String, String> urlTemp = new HashMap<String, String>();
        Map<String, String> dbServerTemp = new HashMap<String, String>();
        Map<String, String> dbPortTemp = new HashMap<String, String>();

        for (String frameId : jdbcInfos.keySet()) {
            for (JdbcFrameInfo sqlInfo : jdbcInfos.get(frameId)) {
                // Every statement is visited, so a URL seen before gets its existing parameter
                // name rather than a new one.
                String param = urlTemp.get(sqlInfo.getConnectUrl());
                String origDBURL = sqlInfo.getConnectUrl();
                if (param == null) {
                    param = configParam;
                    urlTemp.put(sqlInfo.getConnectUrl(), configParam);
                    sqlInfo.getParameters().put(configParam, sqlInfo.getConnectUrl());
                    sqlInfo.setConnectUrl("{{" + configParam + "}}");
                    urlCount = urlCount + 1;
                    // The first distinct URL gets "JDBCCONNECTURL", later ones get
                    // "JDBCCONNECTURL_1", "JDBCCONNECTURL_2" and so on. Equal URLs across all
                    // frames reuse one name.
                    configParam = "JDBCCONNECTURL_" + urlCount;
                } else {
                    sqlInfo.getParameters().put(param, sqlInfo.getConnectUrl());
                    sqlInfo.setConnectUrl("{{" + param + "}}");
                }

                // unify the db server and port
                String[] dbItems = getDBServerAndPort(origDBURL);
                if (!dbItems[0].isEmpty()) {
                    String paramDBServer = dbServerTemp.get(dbItems[0]);
                    // Servers and ports are keyed independently, so two hosts sharing port 1521
                    // both map to the same DBPORT parameter.
                    String paramDBPort = dbPortTemp.get(dbItems[1]);
                    if (paramDBServer == null) {
                        paramDBServer = configDBServer;
                        dbServerTemp.put(dbItems[0], configDBServer);
                        sqlInfo.getDBParameters().put(configDBServer, dbItems[0]);
                        dbServerCount = dbServerCount + 1;
                        configDBServer = "DBSERVER_" + dbServerCount;
                    } else {
                        sqlInfo.getDBParameters().put(paramDBServer, dbItems[0]);
                    }

                    if (paramDBPort == null) {
                        paramDBPort = configDBPort;
                        dbPortTemp.put(dbItems[1], configDBPort);
                        sqlInfo.getDBParameters().put(configDBPort, dbItems[1]);
                        dbPortCount = dbPortCount + 1;
                        configDBPort = "DBPORT_" + dbPortCount;
                    } else {
                        sqlInfo.getDBParameters().put(paramDBPort, dbItems[1]);
                    }
                    String dbURL = sqlInfo.getParameters().get(param);
                    dbURL = dbURL.replace(dbItems[2], "{{" + paramDBServer + "}}:{{" + paramDBPort + "}}");
                    sqlInfo.getParameters().put(param, dbURL);
                }

            }
        }

        // make the insert column parameter names unique across all statements
        for (String frameId : jdbcInfos.keySet()) {
            for (JdbcFrameInfo sqlInfo : jdbcInfos.get(frameId)) {
                for (int i = 0; i < sqlInfo.getInsertColumnParameters().size(); i++) {
                    String paramValue = sqlInfo.getInsertColumnParameters().get(i);
                    // columnCount runs across every statement of every frame, so equal column
                    // names in different inserts get distinct suffixes, e.g. ID_0 and ID_1.
                    String convertedParam = paramValue + "_" + String.valueOf(columnCount++);
                    sqlInfo.setValidtionSql(sqlInfo.getValidtionSql().replace("{{" + paramValue + "}}", "{{" + convertedParam + "}}"));
                    sqlInfo.getInsertColumnParameters().set(i, convertedParam);
                }
            }
        }
    }

    /**
     * Builds the source SQL of the statement: a statement without parameters is used as is,
     * otherwise the recorded parameter values are put in place of the '?' markers
     */
    public static void getValidateSql(String request, JdbcFrameInfo jdbcFrameInfo) {
        StatementInfo si = new StatementInfo().fromXML(request);
        String sql = XMLUtils.decodeString(si.getSql());
        if (!sql.contains("?")) {
            jdbcFrameInfo.setSourceSql(sql);
            JdbcValidation.createSqlQuery(jdbcFrameInfo);
        } else {
            StringBuffer sqlBuf = null;
            List<ParamInfo> params = si.getParams();
            // With no single-run parameters, the first batch entry supplies the values.
            if ((params == null || params.size() == 0) && si.getBatchParams() != null && si.getBatchParams().size() > 0)
                params = (List) si.getBatchParams().get(0);
            // Block comments are removed first, because a '?' inside one would otherwise be
            // counted as a parameter marker. The pattern is non-greedy, so each comment is
            // removed on its own.
            sql = sql.replaceAll("/\\*[\\s\\S]*?\\*/", "");
            // Splitting also removes whitespace before each '?'. A trailing '?' leaves no empty
            // piece, since String.split drops trailing empty strings.
            String[] sqltemp = sql.split("\\s*\\?");
            sqlBuf = new StringBuffer();
            for (int i = 0; i < sqltemp.length; i++) {
                sqlBuf.append(sqltemp[i]);
                // Pieces beyond the recorded parameters are appended with no value. Each piece i
                // is followed by parameter i.
                if (i < params.size()) {
                    String value = String.valueOf(params.get(i).getValue());
                    String valueType = params.get(i).getValueType();
                    String optional = params.get(i).getOptional();
                    // Single quotes are doubled, SQL style, before the value is quoted. Example:
                    // O'Neil becomes 'O''Neil'.
                    if (value.contains("'"))
                        value = value.replace("'", "''");
                    if ("SQLNULL".equals(optional)) {
                        sqlBuf.append(" NULL");
                    } else if (valueType.contains("String") || valueType.contains("Date") || valueType.contains("Timestamp") || valueType.contains("Time")) {
                        sqlBuf.append("'" + value + "'");
                    } else if (valueType.contains("Boolean")) {
                        StatementParameter paramsMetaData = si.getParameterData()[i];
                        String typeName = paramsMetaData.getTypeName();
                        // Booleans are written literally only for BOOLEAN columns. Otherwise false
                        // gives 0 and anything else gives 1.
                        if ("BOOLEAN".equalsIgnoreCase(typeName)) {
                            sqlBuf.append(value);
                        } else {
                            if (value.equalsIgnoreCase("false")) {
                                sqlBuf.append("0");
                            } else {
                                sqlBuf.append("1");
                            }
                        }
                    } else if (valueType.contains("Float") || valueType.contains("Double") || valueType.contains("BigDecimal")
                            || valueType.contains("Byte") || valueType.contains("Short") || valueType.contains("Integer") ||
                            valueType.contains("Long")) {
                        sqlBuf.append(value);
                    } else {
                        // other data types, such as binary data or LOBs, are not supported
                        jdbcFrameInfo.setSupportSql(false);
                    }
                }
            }
            jdbcFrameInfo.setSourceSql(sqlBuf.toString());
            JdbcValidation.createSqlQuery(jdbcFrameInfo);
        }
    }

}
