/*
 * Builds a LISA baseline test case, and optionally its large-data (LDS) file, from the transaction
 * frames recorded in the build session. buildConsolidatedSteps pairs step names with frames. One
 * of the two build methods then has the subclass's createSteps turn the first matching frame into
 * test nodes, chains the nodes through their else links, adds the data set definition and stores
 * the result in the PfiFile. When JDBC validation is on, parameterizeJDBCNode runs first and
 * replaces recorded SQL values with {{...}} parameters found in the response, request or URL.
 * Those parameters are kept in the inherited dataSetParam and respFilters, numbered by the shared
 * paramIndex. generateBytesOfBackingFile then turns them into LDS bytes and clears dataSetParam.
 */
package com.obvelor.lisa.pathfinder.builders;

import com.obvelor.lisa.asset.payload.generic.JSONPayload;
import com.obvelor.lisa.pathfinder.ModulePathfinder;
import com.obvelor.lisa.pathfinder.PathfinderAssetBuilder;
import com.obvelor.lisa.pathfinder.PathfinderUtils;
import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.remote.utils.Log;
import com.obvelor.lisa.test.FailTestCaseCompanion;
import com.obvelor.lisa.test.LargeDataDataSet;
import com.obvelor.lisa.test.LargeDataTableFile;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.xml.payload.XmlPayload;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This is the base LISA Pathfinder baseline builder. All other baseline builder should extend this
 * builder and implements <code>createSteps</code> methods based on server recording. This builder
 * is responsible for getting to the recording frames and all other companion files needed for
 * baselining a LISA test.
 */
public abstract class AbstractConsolidatedBaselineBuilder<T extends BaselineBuildSession> extends AbstractBaselineBuilder<T> {
    private static Log log = Log.getLogger(AbstractConsolidatedBaselineBuilder.class.getName());

    /**
     * Three resource strings passed to the superclass constructor. The keys use this abstract
     * class's simple name, not the subclass's, so every subclass gets the same three names, with
     * the suffixes test, lds and config.
     */
    private static final List<String> ASSET_NAMES = new ArrayList<String>();
    static {
        ASSET_NAMES.add(ModulePathfinder.resources.get("pathfinder.server.console." + AbstractConsolidatedBaselineBuilder.class.getSimpleName() + ".test"));
        ASSET_NAMES.add(ModulePathfinder.resources.get("pathfinder.server.console." + AbstractConsolidatedBaselineBuilder.class.getSimpleName() + ".lds"));
        ASSET_NAMES.add(ModulePathfinder.resources.get("pathfinder.server.console." + AbstractConsolidatedBaselineBuilder.class.getSimpleName() + ".config"));
    }

    protected AbstractConsolidatedBaselineBuilder() {
        super(ASSET_NAMES);
    }

    /**
     * Chooses which parser (xmlToMap or toJSONMap) and which request rewriter (xmlReplace or
     * jsonReplace) the parameterization methods use.
     */
    public static enum JsonXmlFormat {
        JsonFormat, XmlFormat
    }

    /**
     * Produces only the LDS data file. The TestCase built here is scratch and is never added to
     * pfiFile. Frames are tried in order until createSteps returns a non-null step. If no step is
     * built and at least one frame threw, the first exception is rethrown. With zero frames, or
     * only null results and no exceptions, the method returns without adding anything.
     */
    public void buildLDSAssets(PfiFile pfiFile) throws IOException, LisaException {
        // do option on parameter need to be done here for LDS?
        super.buildParamtersForLDS();
        TestCase testCase = new TestCase(baseName);
        List<LisaException> expList = new ArrayList<LisaException>();
        TestNode step = null;
        for (int i = 0; i < session.getFrames().size(); ++i) {
            // track exceptions in instances where we are expecting to continue processing
            try {
                // A thrown LisaException is recorded and the loop moves on to the next frame.
                // Because the loop breaks at the first non-null step, step is still null whenever
                // an exception is caught.
                step = createSteps(testCase, session.getFrames().get(i));
            } catch (LisaException e) {
                expList.add(e);
            }
            if (step != null) {
                // as long as we've been successful at building at least one
                // step we shouldn't have any problem building the LDS
                break;
            }
        }
        if (step == null && (expList != null && expList.size() > 0)) {
            // if we successfully built nothing, and we encountered exceptions,
            // throw one
            throw expList.get(0);
        }

        if (step != null) {
            // createBackingDataFile may return null. The stream then stays empty and, by the
            // length check below, no .lds file is added.
            LargeDataTableFile tableFile = createBackingDataFile();
            // 10 KB is only the starting capacity; the stream grows as finalizeContent writes.
            ByteArrayOutputStream baos = new ByteArrayOutputStream(10 * 1024);

            if (tableFile != null)
                tableFile.finalizeContent(baos);
            byte[] rawData = baos.toByteArray();
            if (rawData.length > 0) {
                pfiFile.addDataFile(baseName + ".lds", rawData);
            }
        }

    }

    /**
     * Fills the caller's frameNameMap with step name to frame and returns the ordered step list as
     * name to step type. If the session already holds test steps, they are copied in their own
     * iteration order and frames only populate frameNameMap. Otherwise there is one entry per
     * frame, in frame order, typed by TransactionFrameSupport.getStepType. Two frames with the
     * same step name leave the later frame in frameNameMap; the LinkedHashMap keeps the name's
     * first position but takes the later type.
     */
    protected Map<String, String> buildConsolidatedSteps(Map<String, TransactionFrame> frameNameMap) {
        List<TransactionFrame> frames = session.getFrames();
        Map<String, String> stepInfos = session.getTestSteps();
        // Checked before putAll, so it reflects whether the session supplied any steps, not
        // whether the result is empty.
        boolean bEmptyStep = stepInfos.size() == 0;
        Map<String, String> steps = new LinkedHashMap<String, String>();
        steps.putAll(stepInfos);

        for (int i = 0; i < frames.size(); ++i) {
            String name = getStepName(frames.get(i));
            frameNameMap.put(name, frames.get(i));
            if (bEmptyStep) {
                steps.put(name, TransactionFrameSupport.getStepType(frames.get(i)));
            }
        }

        return steps;
    }

    /**
     * Builds a fresh test case. The first step name that has a recorded frame is expanded by
     * createSteps. Every other step name is copied by name from the template test case, when one
     * exists. All nodes are linked through else links in step order. If LDS data is produced, the
     * consolidated node gets the data set and the last node loops back to the test case's first
     * node. If no frame matched, the first collected exception is thrown, or else a LisaException
     * with the resource message.
     */
    @Override
    protected void buildBaselineAssets(PfiFile pfiFile) throws IOException, LisaException {
        // construct a new test case
        TestCase testCase = new TestCase(baseName);

        // get a template test case
        TestCase template = getTemplateTestCase();
        List<LisaException> expList = new ArrayList<LisaException>();
        Map<String, TransactionFrame> frameNameMap = new HashMap<String, TransactionFrame>();
        // The map of step names to frames is built before the JDBC parameterization below. That
        // parameterization rewrites these same frame objects through setters, so createSteps later
        // sees the {{...}} placeholders.
        Map<String, String> steps = buildConsolidatedSteps(frameNameMap);
        boolean bConsolidateStepCreated = false;
        TestNode consolidateTestNode = null;
        TestNode lastNode = null;

        // addconnectionurlParam runs first so the connection parameters are already in
        // dataSetParam. parameterizeJDBCNode then adds SQL-value parameters, and respFilters must
        // be filled before addFilters4Response runs in the loop.
        if (session.isJdbcValidate()) {
            addconnectionurlParam();
            parameterizeJDBCNode();
        }

        try {
            for (String key : steps.keySet()) {
                // Consolidate steps only if atleast a single step matches
                // with the list of steps created by step names.
                if (!bConsolidateStepCreated && frameNameMap.get(key) != null) {
                    // The bConsolidateStepCreated flag in the guard lets only one frame be
                    // expanded. A later step name that also has a frame falls through to the
                    // template lookup below.
                    TransactionFrame frame = frameNameMap.get(key);
                    // The node count before and after createSteps shows how many nodes the call
                    // added. For example, 3 before and 6 after means 3 nodes. getFirstNodeForStep
                    // then receives the returned step and the extra count 2, and the node it gives
                    // back becomes the consolidated node.
                    int stepNodesBefore = testCase.getNodes().size();
                    TestNode step = createSteps(testCase, frame);

                    int stepNodesAfter = testCase.getNodes().size();
                    // lastNode is non-null here only if template nodes came earlier in the step
                    // order. Those nodes then fall through to the returned step.
                    if (lastNode != null) {
                        lastNode.setElseNode(step);
                    }

                    lastNode = step;
                    if (stepNodesAfter - stepNodesBefore > 1) {
                        consolidateTestNode = getFirstNodeForStep(testCase, step, stepNodesAfter - stepNodesBefore - 1);
                    } else {
                        consolidateTestNode = step;
                    }

                    // check if set use of JDBC validation
                    if (session.isJdbcValidate()) {
                        // respFilters is filled by parameterizeSQL4Response and is applied to the
                        // response step before the validation step is appended after it.
                        if (respFilters != null && respFilters.size() > 0) {
                            addFilters4Response(lastNode);
                        }
                        // addJDBCValidationStep returns the new tail of the chain, so later
                        // template nodes link after the validation step.
                        lastNode = addJDBCValidationStep(testCase, frame, lastNode);
                        addSqlWarningDocToTestCase(testCase, frame);
                    }

                    bConsolidateStepCreated = true;
                    // Skips the template lookup for this key, since the key has already produced
                    // nodes.
                    continue;
                }

                // continue the step from template.
                if (template != null) {
                    // Template nodes are looked up by step name. A name that is not in the
                    // template is skipped without error and leaves the chain unchanged.
                    TestNode node = template.getNode(key);
                    if (node != null) {
                        testCase.addNode(node);
                        if (lastNode != null) {
                            // Unlike the generated step above, template nodes are linked by name.
                            lastNode.setElseNode(node.getName());
                        }

                        lastNode = node;
                    }
                }
            }
        } catch (LisaException e) {
            // packaging for later
            expList.add(e);
        }

        // only if at least a few test nodes were built
        if (consolidateTestNode != null && (lastNode != null || (expList == null || expList.size() <= 0))) {
            // Reached only when a frame produced a consolidated node. The test case is flagged as
            // a consolidated baseline even when lastNode is null and nothing is added to pfiFile.
            testCase.setConsolidatedBaseline(true);

            if (lastNode != null) {
                // generateBytesOfBackingFile clears dataSetParam, so the collected parameters are
                // used up by this single call.
                byte[] rawData = generateBytesOfBackingFile();
                if (rawData.length > 0) {
                    // extract first test node from the test case to point the else of last node if available.
                    TestNode first = testCase.getNodes().values().iterator().next();
                    // The first node in the test case's node map becomes the loop target. This can
                    // be a template node placed before the generated steps, not necessarily the
                    // consolidated node.
                    String dataSetFileName = pfiFile.addDataFile(baseName + ".lds", rawData);
                    // The data set is attached to the consolidated node and has atend "end".
                    // Execution therefore cycles last node to first node once per data row and
                    // stops when the rows run out.
                    addDataSetDefinition(consolidateTestNode, dataSetFileName);
                    lastNode.setElseNode(first.getName());
                }

                // A FailTestCaseCompanion is added whether or not a data file was produced.
                FailTestCaseCompanion comp = new FailTestCaseCompanion();
                testCase.getCompanions().add(comp);

                // Sync UID's to this new test case
                testCase.setUIDs();

                // add newly build test case to the pfi.
                pfiFile.addTestCase(testCase);
            }
        } else {
            // Any collected exception is thrown in preference to the generic resource message.
            log.error("AbstractConsolidatedBaselineBuilder::buildBaselineAssets, looks like there are no matching frames to create baseline.");
            if (expList != null && expList.size() > 0) {
                throw expList.get(0);
            }

            String detailErrorMsg = ModulePathfinder.resources.get("pathfinder.server.console.OpenBuildSessionHandler.no.matching.frames.error");
            throw new LisaException(detailErrorMsg, null);
        }
    }


    /**
     * Builds the baseline into the attached template test case, inserting the generated steps
     * after its placeholder step.
     */
    @Override
    protected void buildBaselineAssetsFromTestTemplate(PfiFile pfiFile) throws IOException, LisaException {
        // get a template test case
        TestCase testCase = getTemplateTestCase();
        // The try block wraps the whole loop, so at most one exception is collected and it ends
        // the loop.
        List<LisaException> expList = new ArrayList<LisaException>();

        log.debug("AbstractConsolidatedBaselineBuilder::" + "buildBaselineAssetsFromTestTemplate, Test template is attached to baseline steps.");

        // find test node in the test case which serves as test node place holder of all generated
        // steps.
        TestNode placeholderNode = validateAndRetrievePlaceholderStep(testCase);
        log.debug("AbstractConsolidatedBaselineBuilder::" + "buildBaselineAssetsFromTestTemplate, Test template has valid CAI placeholder step.");

        // set test case name and re-position node index where needs to add new generated steps.
        testCase.setName(baseName);
        // New nodes are inserted directly after the placeholder. For example, a placeholder at
        // index 2 sets the insertion position to 3.
        int indexPositionToAddNode = testCase.indexOf(placeholderNode);
        indexPositionToAddNode++;
        testCase.setIndexPositionToAddNodes(indexPositionToAddNode);

        TestNode lastNode = placeholderNode;
        // Captured before the placeholder's else link is rewritten below. Once the LDS rows are
        // exhausted, the data set's atend sends execution to this original successor.
        TestNode nextToPlaceholderNode = testCase.getNode(placeholderNode.getElseNode());

        Map<String, TransactionFrame> frameNameMap = new HashMap<String, TransactionFrame>();
        Map<String, String> steps = buildConsolidatedSteps(frameNameMap);
        boolean bConsolidateStepCreated = false;
        TestNode consolidateTestNode = null;

        TestNode firstNode = null;
        try {
            for (String key : steps.keySet()) {
                // Consolidate steps only if atleast a single step matches with the list of steps
                // created by step names.
                if (!bConsolidateStepCreated && frameNameMap.get(key) != null) {
                    // Only the first step name with a matching frame produces nodes. Unlike
                    // buildBaselineAssets, other names are not copied from anywhere, because the
                    // template already holds its own nodes.
                    TransactionFrame frame = frameNameMap.get(key);
                    int stepNodesBefore = testCase.getNodes().size();

                    // XXX: Header/Cookies set at recorder session shouldn't get add into step?
                    TestNode step = createSteps(testCase, frame);

                    int stepNodesAfter = testCase.getNodes().size();
                    if (stepNodesAfter - stepNodesBefore > 1) {
                        consolidateTestNode = getFirstNodeForStep(testCase, step, stepNodesAfter - stepNodesBefore - 1);
                    } else {
                        consolidateTestNode = step;
                    }

                    // The placeholder now continues into the first generated node, not the step
                    // returned by createSteps, so every node added by createSteps runs.
                    lastNode.setElseNode(consolidateTestNode);
                    lastNode = step;

                    // Only one frame is expanded, so firstNode always equals consolidateTestNode
                    // here.
                    if (firstNode == null) {
                        firstNode = consolidateTestNode;
                    }

                    // check if set use of JDBC validation
                    if (session.isJdbcValidate()) {
                        if (respFilters != null && respFilters.size() > 0) {
                            addFilters4Response(lastNode);
                        }
                        lastNode = addJDBCValidationStep(testCase, frame, lastNode);
                        addSqlWarningDocToTestCase(testCase, frame);
                    }

                    bConsolidateStepCreated = true;
                    continue;
                }
            }
        } catch (TestDefException e) {
            log.error("AbstractConsolidatedBaselineBuilder::buildBaselineAssetsFromTestTemplate. " + "In TestDefException block..." + e.getMessage());

            // packaging for later
            expList.add(e);
        } catch (LisaException e) {
            log.error("AbstractConsolidatedBaselineBuilder::buildBaselineAssetsFromTestTemplate. " + "In LisaException block..." + e.getMessage());

            // packaging for later
            expList.add(e);
        }

        // only if at least a few test nodes were built
        if (consolidateTestNode != null && (lastNode != null || (expList == null || expList.size() <= 0))) {
            testCase.setConsolidatedBaseline(true);
            if (lastNode != null) {
                log.debug("AbstractConsolidatedBaselineBuilder::" + "buildBaselineAssetsFromTestTemplate Creating LargeDataTableFile2");
                // Clears dataSetParam as a side effect, like the call in buildBaselineAssets.
                byte[] rawData = generateBytesOfBackingFile();
                if (rawData.length > 0) {
                    log.debug("AbstractConsolidatedBaselineBuilder::" + "buildBaselineAssetsFromTestTemplate Adding data to pfiFile");
                    String dataSetFileName = pfiFile.addDataFile(baseName + ".lds", rawData);
                    log.debug("AbstractConsolidatedBaselineBuilder::" + "buildBaselineAssetsFromTestTemplate. After creating dataFile," + " dataSetFileName=" + dataSetFileName + ", consolidateTestNode.name=" + consolidateTestNode.getName()
                            + ", lastNode.name=" + lastNode.getName() + ", firstNode.getName()=" + firstNode.getName());

                    // change default next node of the place holder to point first node of the step.
                    log.info("The node next to CAI place holder will no longer be '" + nextToPlaceholderNode.getName() + "', it is changed to '" + consolidateTestNode.getName() + "'");
                    // The atend target is the placeholder's original successor rather than "end",
                    // so the rest of the template still runs after the last data row.
                    addDataSetDefinition(consolidateTestNode, dataSetFileName, nextToPlaceholderNode.getName());
                    // The generated tail loops back to the first generated node, which repeats the
                    // generated block once per data row.
                    lastNode.setElseNode(firstNode.getName());
                }

                FailTestCaseCompanion comp = new FailTestCaseCompanion();
                testCase.getCompanions().add(comp);

                // Sync UID's to this new test case
                testCase.setUIDs();

                // add newly build test case to the pfi.
                pfiFile.addTestCase(testCase);
                log.debug("AbstractConsolidatedBaselineBuilder::" + "buildBaselineAssetsFromTestTemplate. Successfully created pfi file.");
            }
        } else {
            log.error("AbstractConsolidatedBaselineBuilder::buildBaselineAssetsFromTestTemplate, looks like there are no matching frames to create baseline.");
            if (expList != null && expList.size() > 0) {
                // The first collected exception is thrown in preference to the generic
                // no-matching-frames message.
                throw expList.get(0);
            }
            // Throw exception if no test steps are generated as per the given steps and supplied
            // frames.
            String detailErrorMsg = ModulePathfinder.resources.get("pathfinder.server.console.OpenBuildSessionHandler.no.matching.frames.error");
            throw new LisaException(detailErrorMsg, null);
        }
    }

    /**
     * 
     * @return holds the raw bytes of the backing file contents. (e.g. LDS file contents)
     * @throws IOException
     */
    private byte[] generateBytesOfBackingFile() throws IOException {
        // With JDBC validation, every insert-column parameter of every JdbcFrameInfo is merged
        // into a copy of dataSetParam. The merged map is stored on the session before
        // createBackingDataFile runs. dataSetParam itself is not changed by this merge.
        if (session.isJdbcValidate()) {
            Map<String, String> allParams = new HashMap<String, String>();
            allParams.putAll(dataSetParam);
            Map<String, List<JdbcFrameInfo>> sqlInfoList = session.getJdbcValidateInfo();
            if (sqlInfoList != null && sqlInfoList.size() > 0) {
                for (String sqlInfoKey : sqlInfoList.keySet()) {
                    List<JdbcFrameInfo> sqlInfos = sqlInfoList.get(sqlInfoKey);
                    if (sqlInfos == null || sqlInfos.size() < 1) {
                        continue;
                    }
                    for (int i = 0; i < sqlInfos.size(); i++) {
                        JdbcFrameInfo jdbcInfo = sqlInfos.get(i);
                        List<String> columnParam = jdbcInfo.getInsertColumnParameters();
                        if (columnParam != null && columnParam.size() >= 1) {
                            for (int j = 0; j < columnParam.size(); j++) {
                                // Columns get empty values. A column whose name matches an
                                // existing parameter overwrites that parameter's value with "",
                                // and repeated column names collapse into one key.
                                allParams.put(columnParam.get(j), "");
                            }
                        }
                    }
                }
            }
            session.setDataSetParam(allParams);
        }

        // Finalize content of the Large Data table.
        LargeDataTableFile tableFile = createBackingDataFile();
        ByteArrayOutputStream baos = new ByteArrayOutputStream(10 * 1024);

        if (tableFile != null) {
            tableFile.finalizeContent(baos);
        }
        // If createBackingDataFile returned null, this array is empty and callers skip adding the
        // .lds file.
        byte[] rawData = baos.toByteArray();
        // Parameters are consumed here, so a second call sees none of the ones collected before
        // this call.
        dataSetParam.clear();
        return rawData;
    }

    /**
     * This is unique to each baseline type, and must be implemented by subclasses. This is the main
     * logic to build test steps off of a TransactionFrame from the server recording.
     * 
     * @param testCase to add steps to
     * @param frame to get data from for baselining
     * @return the step created for the frame
     * @throws LisaException
     */
    protected abstract TestNode createSteps(TestCase testCase, TransactionFrame frame) throws LisaException;

    /**
     * Adds an LDS data set definition to the test case's global data sets and to the step.
     */
    private void addDataSetDefinition(TestNode step, String dataSetFileName) {
        try {
            LargeDataDataSet dataSet = new LargeDataDataSet();
            // The step refers to the data set by this name, so the global definition and the step
            // entry must use the same baseName_data value.
            dataSet.setName(baseName + "_data");
            // When the rows are exhausted, the test ends.
            dataSet.setAtend("end");
            dataSet.setLocal(true);
            // The file path is written relative to the {{LISA_RELATIVE_PROJ_ROOT}} property rather
            // than as an absolute path.
            dataSet.setFileName("{{LISA_RELATIVE_PROJ_ROOT}}/" + dataSetFileName);

            // The data set is registered on the step's test case and then referenced by name from
            // the step. If a RemoteException occurs, it is swallowed and no data set is attached.
            step.getTest().addGlobalDataSet(dataSet);
            step.getDataSets().add(dataSet.getName());
        } catch (RemoteException e) {}
    }

    /**
     * Adds an LDS data set definition to the test case's global data sets and to the step,
     * continuing at the given node when the data set ends.
     */
    private void addDataSetDefinition(TestNode step, String dataSetFileName, String nodeName) {
        try {
            LargeDataDataSet dataSet = new LargeDataDataSet();
            dataSet.setName(baseName + "_data");
            // Unlike the two-argument overload, the data set continues at the named node when its
            // rows run out instead of ending the test.
            dataSet.setAtend(nodeName);
            dataSet.setLocal(true);
            dataSet.setFileName("{{LISA_RELATIVE_PROJ_ROOT}}/" + dataSetFileName);

            step.getTest().addGlobalDataSet(dataSet);
            step.getDataSets().add(dataSet.getName());
        } catch (RemoteException e) {}
    }

    /**
     * Tries to replace each recorded SQL value with a parameter. Every SQL value of every
     * JdbcFrameInfo is passed to parameterizeSQL. The method returns without change when there are
     * no frames, no JDBC info, or when any frame fails verifyFrameCategory.
     */
    public void parameterizeJDBCNode() {
        // need to verify the reqns and its response's XML or Json.
        if (session.getFrames() == null || session.getFrames().size() < 1) {
            return;
        }
        Map<String, List<JdbcFrameInfo>> sqlInfos = session.getJdbcValidateInfo();
        if (sqlInfos == null || sqlInfos.size() < 1) {
            return;
        }

        // Only parameterize when every frame passes the category check
        if (!verifyFrameList()) {
            return;
        }

        for (String sqlKeySet : sqlInfos.keySet()) {
            List<JdbcFrameInfo> frameSqlInfos = sqlInfos.get(sqlKeySet);
            if (frameSqlInfos == null || frameSqlInfos.size() < 1) {
                continue;
            }
            for (int i = 0; i < frameSqlInfos.size(); i++) {
                // parameterizeSQL rewrites this map's values in place to "{{name}}" strings. It
                // only overwrites keys that already exist and never adds or removes any.
                Map<String, String> frameSqls = frameSqlInfos.get(i).getValueMap();
                for (String sqlKey : frameSqls.keySet()) {
                    parameterizeSQL(sqlKey, frameSqls);
                }
            }
        }
    }
    
    /**
     * Returns false for a null or empty frame list, and true only when each frame passes
     * verifyFrameCategory.
     */
    private boolean verifyFrameList() {
        List<TransactionFrame> frameList = session.getFrames();
        if (frameList == null || frameList.size() < 1) {
            return false;
        }

        for (int i=0; i < frameList.size(); i++) {
            if (!verifyFrameCategory(frameList.get(i))) {
                return false;
            }
        }
        return true;
    }


    /**
     * Tries three places in a fixed order and stops at the first success: the response body, then
     * the request body, then the URL. The body format is judged from frame 0 only, and every frame
     * is then parsed with that one parser. A response match is recorded as a response filter. A
     * request or URL match becomes a data set parameter and rewrites the frames.
     */
    public void parameterizeSQL(String sqlInfoKey, Map<String, String> sqlValueMap) {
        Map<Integer, Map<String, String>> framesListMap = new HashMap<Integer, Map<String, String>>();
        List<TransactionFrame> frameList = session.getFrames();

        // try to match sql value in the response first
        JsonXmlFormat respFormat = null;
        // XML is checked before JSON. If the first response is neither, the response stage is
        // skipped.
        if (XmlPayload.looksLikeXML(frameList.get(0).getResponse())) {
            respFormat = JsonXmlFormat.XmlFormat;
        } else if (JSONPayload.looksLikeJSON(frameList.get(0).getResponse())) {
            respFormat = JsonXmlFormat.JsonFormat;
        }

        if (respFormat != null) {
            if (respFormat.equals(JsonXmlFormat.XmlFormat)) {
                for (int i = 0; i < frameList.size(); i++) {
                    Map<String, String> xmlMap = TestCaseBuilder.xmlToMap(frameList.get(i).getResponse());
                    // Each frame's parsed map is stored under its frame index. The match methods
                    // read index 0 first and then check 1 through size-1.
                    framesListMap.put(i, xmlMap);
                }

            } else {
                for (int i = 0; i < frameList.size(); i++) {
                    Map<String, String> xmlMap = PathfinderUtils.toJSONMap(frameList.get(i).getResponse());
                    framesListMap.put(i, xmlMap);
                }
            }

            if (parameterizeSQL4Response(sqlInfoKey, sqlValueMap, framesListMap, respFormat)) {
                return;
            }
        }

        // if not matched at response, then match it at request.
        JsonXmlFormat reqFormat = null;
        // The map is reused for the request stage, so the response maps are dropped first.
        framesListMap.clear();
        if (XmlPayload.looksLikeXML(frameList.get(0).getRequest())) {
            reqFormat = JsonXmlFormat.XmlFormat;
        } else if (JSONPayload.looksLikeJSON(frameList.get(0).getRequest())) {
            reqFormat = JsonXmlFormat.JsonFormat;
        }

        if (reqFormat != null) {
            if (reqFormat.equals(JsonXmlFormat.XmlFormat)) {
                for (int i = 0; i < frameList.size(); i++) {
                    Map<String, String> xmlMap = TestCaseBuilder.xmlToMap(frameList.get(i).getRequest());
                    framesListMap.put(i, xmlMap);
                }

            } else {
                for (int i = 0; i < frameList.size(); i++) {
                    Map<String, String> xmlMap = PathfinderUtils.toJSONMap(frameList.get(i).getRequest());
                    framesListMap.put(i, xmlMap);
                }
            }
            if (parameterizeSQL4Request(sqlInfoKey, sqlValueMap, framesListMap, reqFormat)) {
                return;
            }
        }

        // check if matched by uri
        if (parameterizeSQL4Url(sqlInfoKey, sqlValueMap)) {
            return;
        }
    }

    /**
     * Looks for the SQL value in the first frame's parsed request. It takes the first key, in map
     * iteration order, whose value equals the SQL value and whose normalized key is non-empty, and
     * then requires that same key to hold that value in every other frame. On success the SQL
     * value becomes "{{name}}", dataSetParam maps the name to the original value, and every
     * frame's request is rewritten. Returns false for a null or empty key, map or value.
     */
    public boolean parameterizeSQL4Request(String sqlInfoKey, Map<String, String> sqlValueMap, Map<Integer, Map<String, String>> framesListMap, JsonXmlFormat dataFormat) {
        if (sqlInfoKey == null || sqlInfoKey.isEmpty()) {
            return false;
        }
        if (sqlValueMap == null || sqlValueMap.isEmpty()) {
            return false;
        }

        String sqlValue = sqlValueMap.get(sqlInfoKey);
        if (sqlValue == null || sqlValue.isEmpty()) {
            return false;
        }

        if (dataFormat.equals(JsonXmlFormat.XmlFormat)) {
            Map<String, String> xmlMap = framesListMap.get(0);
            String reqParameter = "";
            boolean bFound = false;
            String foundXmlKey = "";
            for (String xmlKey : xmlMap.keySet()) {

                // A key that normalizes to null or empty cannot name a parameter and is skipped.
                String normalizedKey = PathfinderAssetBuilder.CountMap.getNormalizedKey(xmlKey);

                String xmlValue = xmlMap.get(xmlKey);
                if (normalizedKey == null || normalizedKey.isEmpty()) {
                    continue;
                }
                if (xmlValue.equals(sqlValue)) {
                    // For example, if getNormalizedKey gives "id" and paramIndex is 3, this
                    // produces "id_3". The prefix is added only once every frame agrees.
                    reqParameter = normalizedKey + "_" + paramIndex;
                    bFound = true;
                    foundXmlKey = xmlKey;
                    break;
                }
            }
            // if found, continue to verify the rest of frames to see if the value matches.
            if (bFound) {
                // framesListMap holds one entry per frame. The match counts only if every later
                // frame has the same value under the same raw key.
                for (int i = 1; i < framesListMap.size(); i++) {
                    if (!framesListMap.get(i).get(foundXmlKey).equals(sqlValue)) {
                        bFound = false;
                        break;
                    }
                }
            }

            // bFound is false when the value not matched
            if (bFound) {
                reqParameter = paramPrefix + reqParameter;
                // The SQL value map entry is replaced in place by the placeholder, which also
                // changes the JdbcFrameInfo map being iterated by parameterizeJDBCNode.
                sqlValueMap.put(sqlInfoKey, "{{" + reqParameter + "}}");
                this.dataSetParam.put(reqParameter, sqlValue);
                // paramIndex is shared by the request, response and URL stages, so every parameter
                // name gets a distinct number. It advances only after the name is built.
                paramIndex++;
                replaceFramesByParams(foundXmlKey, "{{" + reqParameter + "}}", dataFormat);
                return true;
            } else {
                return false;
            }
        } else if (dataFormat.equals(JsonXmlFormat.JsonFormat)) {
            // The same search, agreement check and rewrite as the XML branch, using the JSON maps.
            Map<String, String> jsonMap = framesListMap.get(0);
            String reqParameter = "";
            boolean bFound = false;
            String foundJsonKey = "";
            for (String jsonKey : jsonMap.keySet()) {

                String normalizedKey = PathfinderAssetBuilder.CountMap.getNormalizedKey(jsonKey);

                String jsonValue = jsonMap.get(jsonKey);
                if (normalizedKey == null || normalizedKey.isEmpty()) {
                    continue;
                }
                if (jsonValue.equals(sqlValue)) {
                    reqParameter = normalizedKey + "_" + paramIndex;
                    bFound = true;
                    foundJsonKey = jsonKey;
                    break;
                }
            }

            // if found, continue to verify the rest of frames to see if the value matches.
            if (bFound) {
                for (int i = 1; i < framesListMap.size(); i++) {
                    if (!framesListMap.get(i).get(foundJsonKey).equals(sqlValue)) {
                        bFound = false;
                        break;
                    }
                }
            }

            // bFound is false when the value not matched
            if (bFound) {
                reqParameter = paramPrefix + reqParameter;
                sqlValueMap.put(sqlInfoKey, "{{" + reqParameter + "}}");
                this.dataSetParam.put(reqParameter, sqlValue);
                paramIndex++;
                replaceFramesByParams(foundJsonKey, "{{" + reqParameter + "}}", dataFormat);
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * Rewrites only the request of each frame, not the response. It passes the matched key and
     * placeholder to xmlReplace or jsonReplace according to the format. Returns with no change for
     * a null or empty frame list.
     */
    public void replaceFramesByParams(String replaceKey, String replaceParam, JsonXmlFormat dataFormat) {
        List<TransactionFrame> frameList = session.getFrames();
        if (frameList == null || frameList.isEmpty()) {
            return;
        }
        if (dataFormat.equals(JsonXmlFormat.XmlFormat)) {
            for (int i = 0; i < frameList.size(); i++) {
                String requestStr = frameList.get(i).getRequest();
                frameList.get(i).setRequest(xmlReplace(requestStr, replaceKey, replaceParam));
            }
        } else if (dataFormat.equals(JsonXmlFormat.JsonFormat)) {
            for (int i = 0; i < frameList.size(); i++) {
                String requestStr = frameList.get(i).getRequest();
                frameList.get(i).setRequest(jsonReplace(requestStr, replaceKey, replaceParam));
            }
        }
    }

    /**
     * Same search as parameterizeSQL4Request, but over responses, and it skips any key already
     * present in respFilters so a response field is bound at most once. On success it adds a
     * filter entry and replaces the SQL value with the placeholder. It neither adds to
     * dataSetParam nor rewrites the frames.
     */
    public boolean parameterizeSQL4Response(String sqlInfoKey, Map<String, String> sqlValueMap, Map<Integer, Map<String, String>> framesListMap, JsonXmlFormat dataFormat) {
        if (sqlInfoKey == null || sqlInfoKey.isEmpty()) {
            return false;
        }
        if (sqlValueMap == null || sqlValueMap.isEmpty()) {
            return false;
        }

        String sqlValue = sqlValueMap.get(sqlInfoKey);
        if (sqlValue == null || sqlValue.isEmpty()) {
            return false;
        }

        if (dataFormat.equals(JsonXmlFormat.XmlFormat)) {
            Map<String, String> xmlMap = framesListMap.get(0);
            String respParameter = "";
            boolean bFound = false;
            String foundXmlKey = "";
            for (String xmlKey : xmlMap.keySet()) {
                String normalizedKey = PathfinderAssetBuilder.CountMap.getNormalizedKey(xmlKey);

                String xmlValue = xmlMap.get(xmlKey);
                if (normalizedKey == null || normalizedKey.isEmpty()) {
                    continue;
                }

                // respFilters must already exist here. Its entries come from earlier successful
                // response matches in this build.
                if (xmlValue.equals(sqlValue) && respFilters.get(xmlKey) == null) {
					respParameter = normalizedKey + "_" + paramIndex;
					bFound = true;
					foundXmlKey = xmlKey;
					break;
				}
            }
            // if found, continue to verify the rest of frames
            // to see if the value mathes.
            if (bFound) {
                for (int i = 1; i < framesListMap.size(); i++) {
                    if (!framesListMap.get(i).get(foundXmlKey).equals(sqlValue)) {
                        bFound = false;
                        break;
                    }
                }
            }

            if (bFound) {
                // For example, a normalized key "total" with paramIndex 5 gives "total_5", and
                // then paramPrefix + filterName + "_total_5".
                respParameter = paramPrefix + filterName + "_" + respParameter;
                paramIndex++;
                Map<String, String> filterItem = new HashMap<String, String>();
                // Each filter entry maps the key xmlFilter to the parameter name. In the JSON
                // branch the key is jsonFilter instead.
                filterItem.put(xmlFilter, respParameter);
                // Keyed by the raw response key. addFilters4Response later reads these entries for
                // the response step.
                respFilters.put(foundXmlKey, filterItem);
                sqlValueMap.put(sqlInfoKey, "{{" + respParameter + "}}");
                return true;
            } else {
                return false;
            }
        } else if (dataFormat.equals(JsonXmlFormat.JsonFormat)) {
            Map<String, String> jsonMap = framesListMap.get(0);
            String respParameter = "";
            boolean bFound = false;
            String foundJsonKey = "";
            for (String jsonKey : jsonMap.keySet()) {
                String normalizedKey = PathfinderAssetBuilder.CountMap.getNormalizedKey(jsonKey);

                String jsonValue = jsonMap.get(jsonKey);
                if (normalizedKey == null || normalizedKey.isEmpty()) {
                    continue;
                }

                if (jsonValue.equals(sqlValue) && respFilters.get(jsonKey) == null) {
					respParameter = normalizedKey + "_" + paramIndex;
					bFound = true;
					foundJsonKey = jsonKey;
					break;
				}
            }
            // if found, continue to verify the rest of frames
            // to see if the value mathes.
            if (bFound) {
                for (int i = 1; i < framesListMap.size(); i++) {
                    if (!framesListMap.get(i).get(foundJsonKey).equals(sqlValue)) {
                        bFound = false;
                        break;
                    }
                }
            }
            if (bFound) {
                respParameter = paramPrefix + filterName + "_" + respParameter;
                paramIndex++;
                Map<String, String> filterItem = new HashMap<String, String>();
                filterItem.put(jsonFilter, respParameter);
                respFilters.put(foundJsonKey, filterItem);
                sqlValueMap.put(sqlInfoKey, "{{" + respParameter + "}}");
                return true;
            } else {
                return false;
            }
        }

        return false;
    }


    /**
     * Matches the SQL value against the URL shown by frame 0, first as a whole path segment and
     * then as a query-parameter value. Gives up unless every frame shows exactly the same display
     * string. On success it records the parameter, replaces the SQL value with the placeholder and
     * rewrites every frame's URL fields.
     */
    public boolean parameterizeSQL4Url(String sqlInfoKey, Map<String, String> sqlValueMap) {
        if (sqlInfoKey == null || sqlInfoKey.isEmpty()) {
            return false;
        }
        if (sqlValueMap == null || sqlValueMap.isEmpty()) {
            return false;
        }

        String sqlValue = sqlValueMap.get(sqlInfoKey);
        if (sqlValue == null || sqlValue.isEmpty()) {
            return false;
        }

        // Url for each frame is supposed same....
        List<TransactionFrame> frameList = session.getFrames();
        if (frameList == null || frameList.isEmpty()) {
            return false;
        }
        String url = frameList.get(0).getDisplay();
        for (int i = 1; i < frameList.size(); i++) {
            if (!frameList.get(i).getDisplay().equals(url)) {
                return false;
            }
        }

        // make it end in "/" for convenience of processing.
		if (!url.endsWith("/")) {
			url = url + "/";
		}
		if (sqlValue == null || sqlValue.isEmpty()) {
            return false;
        }
        String urlParam = "";
        // try to match string between '/'
        int index = url.indexOf("/" + sqlValue + "/");
        if (index > -1) {
            // The parameter name is built from the value itself, for example paramPrefix + "42_" +
            // paramIndex.
            urlParam = paramPrefix + sqlValue + "_" + paramIndex;
            paramIndex++;
            dataSetParam.put(urlParam, sqlValue);
            sqlValueMap.put(sqlInfoKey, "{{" + urlParam + "}}");
            // replace url, arguments, operation, display and state in each frame....
            replaceFramesUrl(url, "/" + sqlValue, PATH_SEGMENT_END, "/{{" + urlParam + "}}");
            return true;
        }
        // now try to match string between '?' and '&'
        index = url.indexOf("?");
        if (index > -1) {
            // The query is cut from the original display rather than from url, so the slash
            // appended above does not end up in the last value. The "?" position is the same in
            // both strings.
            String[] urlParams = frameList.get(0).getDisplay().substring(index + 1).split("&");
            for (String param : urlParams) {
                String[] paramValue = param.split("=");
                // A pair like "a=b=c" splits into three parts and a pair like "a=" into one part,
                // so both are skipped.
                if (paramValue == null || paramValue.length != 2) {
                    continue;
                }
                if (paramValue[1].trim().equals(sqlValue)) {
                    // Query matches use the query key without paramPrefix. For example, "id=42"
                    // with paramIndex 7 gives "id_7", and the pair becomes "id={{id_7}}".
                    urlParam = paramValue[0] + "_" + paramIndex;
                    paramIndex++;
                    dataSetParam.put(urlParam, sqlValue);
                    sqlValueMap.put(sqlInfoKey, "{{" + urlParam + "}}");
                    replaceFramesUrl(url, param, paramValue[0] + "={{" + urlParam + "}}");
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * A replacement with no lookahead, used for query-parameter pairs.
     */
    public void replaceFramesUrl(String url, String origStr, String replacStr) {
        replaceFramesUrl(url, origStr, "", replacStr);
    }

    /**
     * For every frame, replaces the first occurrence in its first argument and its state, and sets
     * operation and display from the given url. That url may carry the slash appended by
     * parameterizeSQL4Url, and all frames end up with the same operation and display.
     */
    private void replaceFramesUrl(String url, String origStr, String lookahead, String replacStr) {
        List<TransactionFrame> frameList = session.getFrames();
        // origStr and replacStr are literal text, not regular expressions; origStr matches only
        // where the lookahead holds, so a path value is replaced only as a whole segment
        String origPattern = Pattern.quote(origStr) + lookahead;
        String replacement = Matcher.quoteReplacement(replacStr);

        for (int j = 0; j < frameList.size(); j++) {
            // replace url, arguments, operation, display and state in each frame....
            String[] args = frameList.get(j).getArguments();
            if (args != null && args.length > 0) {
                // Only the first argument is rewritten; any other arguments keep the recorded
                // value.
                args[0] = args[0].replaceFirst(origPattern, replacement);
            }
            frameList.get(j).setArguments(args);
            frameList.get(j).setOperation(url.replaceFirst(origPattern, replacement));
            frameList.get(j).setDisplay(url.replaceFirst(origPattern, replacement));
            String state = frameList.get(j).getState();
            frameList.get(j).setState(state.replaceFirst(origPattern, replacement));
        }
    }

    /**
     * Copies every parameter of every JdbcFrameInfo into dataSetParam. A name that appears more
     * than once keeps the value seen last in iteration order.
     */
    private void addconnectionurlParam() {
        Map<String, List<JdbcFrameInfo>> sqlInfos = session.getJdbcValidateInfo();
        if (sqlInfos == null || sqlInfos.size() < 1) {
            return;
        }

        for (String keySet : sqlInfos.keySet()) {
            List<JdbcFrameInfo> jdbcInfo = sqlInfos.get(keySet);
            if (jdbcInfo != null && jdbcInfo.size() >= 1) {
                for (int i = 0; i < jdbcInfo.size(); i++) {
                    // Add paramters to this dataSetParam
                    for (String paramKey : jdbcInfo.get(i).getParameters().keySet()) {
                        String param = jdbcInfo.get(i).getParameters().get(paramKey);
                        dataSetParam.put(paramKey, param);
                    }
                }
            }
        }
    }

    /**
     * Subclasses supply the LDS table. Returning null makes both callers produce empty bytes, so
     * no .lds file is added.
     */
    protected abstract LargeDataTableFile createBackingDataFile() throws IOException;

}
