/*
 * Turns recorded transaction frames into baseline test cases and one suite that runs them, all
 * written into a PfiFile. Each frame goes either through createTest, which builds its steps in
 * order and links them by else node, or through createTestFromTestTemplate, which inserts the
 * built steps after a placeholder step in a template test; the test names that come back feed
 * createBaselineSuite. Subclasses fill in each step through createStep. When the session turns on
 * JDBC validation, captured database values are swapped for {{...}} references:
 * parameterizeJDBCNode tries existing parameters, the request body, the response body and the URL
 * in that order. Each helper records what it creates in superclass fields (dataSetParam,
 * reqValueMap, urlValueMap, respFilters, respValueMap) and advances paramIndex, and those maps
 * then drive the response filters and the one-row data set on the last step.
 */
package com.obvelor.lisa.pathfinder.builders;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.asset.payload.generic.JSONPayload;
import com.obvelor.lisa.pathfinder.ModulePathfinder;
import com.obvelor.lisa.pathfinder.PathfinderAssetBuilder;
import com.obvelor.lisa.pathfinder.PathfinderUtils;
import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.remote.utils.Log;
import com.obvelor.lisa.repo.ConfigEditSession;
import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.lisa.test.FailTestCaseCompanion;
import com.obvelor.lisa.test.LargeDataDataSet;
import com.obvelor.lisa.test.LargeDataTableFile;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.testing.SuiteEntry;
import com.obvelor.lisa.testing.SuiteInfo;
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
 * T names the session type, but the methods here cast the inherited session field to
 * BaselineBuildSession rather than using T.
 */
public abstract class AbstractExpandedBaselineBuilder<T extends BaselineBuildSession> extends AbstractBaselineBuilder<T> {
  @NonNls
  public static final String copyrightNotice = "Copyright" + " 2014 Example Corp.  All rights reserved";

  @SuppressWarnings({ "UnusedDeclaration" }) private static Log log = Log.getLogger(AbstractExpandedBaselineBuilder.class.getName());

  /**
   * Holds three localized asset descriptions (suite, test, config); index 1, the test entry, is
   * replaced with a count message once the number of tests is known.
   */
  private static final List<String> ASSET_NAMES = new ArrayList<String>();

  static {
    ASSET_NAMES.add(ModulePathfinder.resources.get("pathfinder.server.console.AbstractExpandedBaselineBuilder.suite", new String[0]));
    ASSET_NAMES.add(ModulePathfinder.resources.get("pathfinder.server.console.AbstractExpandedBaselineBuilder.test", new String[0]));
    ASSET_NAMES.add(ModulePathfinder.resources.get("pathfinder.server.console.AbstractExpandedBaselineBuilder.config", new String[0]));
  }

  private static final String BASELINE_PATH = "Baselines/";
  private static final String TEST_NAME_PREFIX = "Baseline-";

  /**
   * Per-instance counter that keeps each data set file and data set name apart; only
   * addDataSetDefinition advances it, after both names have used the current value.
   */
  private int dataSetCount = 0;
  /**
   * Token prefix that makes suite entry specs and data set file names resolve relative to the
   * project root.
   */
  private static final String FILE_PREFIX= "{{LISA_RELATIVE_PROJ_ROOT}}/";

  protected AbstractExpandedBaselineBuilder() {
    // A fresh copy is passed, so the shared static list is not the one handed to the superclass.
    super(new ArrayList<String>(ASSET_NAMES));
  }

  @Override
  protected void buildBaselineAssets(PfiFile pfiFile) throws IOException, LisaException {

    List<String> testNames = new ArrayList<String>();
    List<LisaException> expList = new ArrayList<LisaException>();

    // Each frame becomes at most one test. A frame that throws is only recorded, so one bad frame
    // does not stop the others.
    for (TransactionFrame frame : ((BaselineBuildSession) session).getFrames()) {
      try {
        createTest(pfiFile, frame, testNames);
      }
      catch (LisaException e) {
        expList.add(e);
      }
    }

    // Failures surface only when no test was built at all, and then only the first one. If any
    // frame succeeded, the other exceptions are dropped.
    if (testNames.size() == 0 && expList.size() > 0) {
      throw expList.get(0);
    }

    // The suite is built even when testNames is empty (no frames), in which case it has no
    // entries.
    createBaselineSuite(pfiFile, testNames);

    // For any count other than one, including zero, the singular test description is replaced with
    // a message that carries the count, e.g. 3 tests.
    if (testNames.size() != 1) {
      getCreatedAssetDescriptions().set(1, ModulePathfinder.resources.get("pathfinder.server.console.AbstractExpandedBaselineBuilder.tests", new Object[]{new Integer(testNames.size())}));
    }
  }

  private void createTest(PfiFile pfiFile, TransactionFrame frame, List<String> testNames) throws IOException, LisaException {
    // Every baseline test is stored under "Baselines/" plus the builder's base name.
    String testPath = BASELINE_PATH + baseName;
    String testName = getTestName(frame, testNames);

    TestCase testCase = new TestCase(testName);
    TestCase template = getTemplateTestCase();
    // Map order is the step order of the test, because steps are linked one after another in the
    // loop below.
    Map<String, String> stepSpecs = getStepsToBuildForTest(frame);
    List<String> stepNames = getBuilderProvidedStepNames(frame);
    TestNode lastStep = null;
    List<JdbcFrameInfo> sqlInfos = null;

    // Database values are parameterized before any step is created, because the parameterize
    // helpers rewrite the frame's request, URL and state that createStep then reads.
    if (((BaselineBuildSession) session).isJdbcValidate()) {
      sqlInfos = ((BaselineBuildSession) session).getJdbcValidateInfo().get(frame.getFrameId());
      if (sqlInfos != null) {
        for (int j = 0; j < sqlInfos.size(); j++) {
          Map<String, String> jdbcValuesMap = sqlInfos.get(j).getValueMap();
          // Connection parameters go into dataSetParam first, so they become data set columns and
          // can be matched by checkExistedParams during parameterization.
          addconnectionurlParam(sqlInfos.get(j));
          parameterizeJDBCNode(frame, jdbcValuesMap, respFilters, dataSetParam);
        }
      }
    }

    // Names that this builder provides are built by createStep; every other name is copied from
    // the template test.
    for (String name : stepSpecs.keySet()) {
      TestNode step;

      if (stepNames.contains(name)) {
        step = createStep(testCase, frame, name);

        // A null from createStep abandons the whole test: nothing is added to the PfiFile or to
        // testNames, and no exception is raised.
        if (step == null) {
          return;
        }
      }
      else {
        step = addStepFromTemplate(template, name, testCase);
      }

      // A template step that is missing or cannot be added returns null and is skipped, so the
      // chain goes straight to the next step.
      if (step != null) {
        if (lastStep != null) {
          // The link uses the map key, so this relies on each step's name matching its key in
          // stepSpecs.
          lastStep.setElseNode(name);
        }
        lastStep = step;
      }
    }

    // Response filters and the request data set are attached to the last regular step, before the
    // JDBC validation step is appended after it.
    if (((BaselineBuildSession) session).isJdbcValidate()) {
      if (respFilters != null && respFilters.size() > 0) {
        addFilters4Response(lastStep);
      }

      if (dataSetParam != null && dataSetParam.size() > 0) {
        addDataset4Request(lastStep, frame, pfiFile);
      }

      adjustAssertionAndGlobalCompanion(testCase, lastStep);

      // The node count before and after shows whether a validation step was actually added; only
      // then is a companion attached that fails the test case.
      int origNodeCount = testCase.getNodes().size();
      lastStep = addJDBCValidationStep(testCase, frame, lastStep);
      addSqlWarningDocToTestCase(testCase, frame);
      int nodeCount = testCase.getNodes().size();
      if (nodeCount > origNodeCount) {
        testCase.getCompanions().add(new FailTestCaseCompanion()); //General companion to fail the test case
      }
    }

    // Closing the chain at "end" ends the test after its last step rather than letting it fall
    // through.
    if (lastStep != null) {
      lastStep.setElseNode("end");
    }

    // UIDs are assigned once every node is in place, before the test is handed to the PfiFile.
    testCase.setUIDs();
    // The name recorded is the one returned by addTestCase, which is what the suite entry later
    // points to.
    testNames.add(pfiFile.addTestCase(testPath, testCase, true));
  }

  private String getTestName(TransactionFrame frame, List<String> testNames) {
    String testName;
    // A frame may carry its own test name; otherwise names are numbered from successful tests,
    // e.g. with two tests already built the next is "Baseline-3".
    if (frame.get("baseline_testcase_name") != null) {
      testName = (String) frame.get("baseline_testcase_name");
    }
    else {
      testName = TEST_NAME_PREFIX + (testNames.size() + 1);
    }
    return testName;
  }
   /**
   * @param pfiFile    the pfi file to add contents to
   * @param frame      the frame to build from
   * @param testNames  any test names created
   * @throws java.io.IOException  indicates a problem in the pfi file
   * @throws com.obvelor.lisa.test.LisaException if a problem with building the test case
   */
  private void createTestFromTestTemplate(PfiFile pfiFile, TransactionFrame frame, List<String> testNames) throws IOException, LisaException {
    // Unlike createTest, the template test itself becomes the new test, and template steps are not
    // copied by name; only builder-provided steps are added.
    String testPath = BASELINE_PATH + baseName;
    String testName = getTestName(frame, testNames);

    // the test case template is the base of the new test case
    TestCase testCase = this.getTemplateTestCase();
    Map<String, String> stepSpecs = getStepsToBuildForTest(frame);
    List<String> stepNames = getBuilderProvidedStepNames(frame);

    TestNode placeholderNode = null;
    String nextToPlaceholderNode = null;

    log.debug("AbstractExpandedBaselineBuilder::createTestFromTestTemplate, Test template is attached to baseline steps.");

    // check if the template contains a valid placeholder for inserting baseline step to.
    placeholderNode = validateAndRetrievePlaceholderStep(testCase);
    log.debug("AbstractExpandedBaselineBuilder::createTestFromTestTemplate, test template has valid CAI placeholder step.");

    testCase.setName(testName);

    // set the index position to add steps
    int indexPositionToAddNode = testCase.indexOf(placeholderNode);
    // Nodes are inserted just after the placeholder, e.g. a placeholder at index 2 makes new nodes
    // start at index 3.
    indexPositionToAddNode++;

    testCase.setIndexPositionToAddNodes(indexPositionToAddNode);

    // now we get the logical next node of placeholder node, if any
    if (placeholderNode.getElseNode()!=null) {
      nextToPlaceholderNode = placeholderNode.getElseNode();
    }

    TestNode insertAfterStep = placeholderNode;
    List<JdbcFrameInfo> sqlInfos = new ArrayList();

    if (((BaselineBuildSession) session).isJdbcValidate()) {
      sqlInfos = ((BaselineBuildSession) session).getJdbcValidateInfo().get(frame.getFrameId());

      // As in createTest, a frame missing from getJdbcValidateInfo has no values to parameterize.
      for (int j = 0; sqlInfos != null && j < sqlInfos.size(); j++) {
        Map<String, String> jdbcValuesMap = sqlInfos.get(j).getValueMap();
        // jdbcValuesMap can be an empty map
        parameterizeJDBCNode(frame, jdbcValuesMap, respFilters, dataSetParam);
      }
    }


    for (String name : stepSpecs.keySet()) {
      TestNode createdLastStep = null;
      TestNode createdFirstStep = null;

      if (stepNames.contains(name)) {
        // now create the baseline step according to the transaction
        int sizeBeforeStepCreated = testCase.getNodes().size();
        createdLastStep = createStep(testCase, frame, name);
        int sizeAfterStepCreated = testCase.getNodes().size();
        // If more than one node was added, the chain must enter at the first of them, e.g. a size
        // of 5 before and 8 after gives 3 nodes and an offset of 2.
        if ((sizeAfterStepCreated - sizeBeforeStepCreated) > 1) {
          createdFirstStep = getFirstNodeForStep(testCase, createdLastStep, (sizeAfterStepCreated - sizeBeforeStepCreated) - 1);
        } else {
          createdFirstStep = createdLastStep;
        }

        // As in createTest, a null step abandons the test without adding it or raising an error.
        if (createdLastStep == null) {
          return;
        }

      }
      if (createdLastStep != null) {
        if (insertAfterStep != null) {
          // Set the name of the first node to the elsenode of insertAfterStep
          insertAfterStep.setElseNode(createdFirstStep);
        }
        insertAfterStep = createdLastStep;
      }
    }

    if (((BaselineBuildSession) session).isJdbcValidate()) {
      if (respFilters != null && respFilters.size() > 0) {
        addFilters4Response(insertAfterStep);
      }

      if (dataSetParam != null && dataSetParam.size() > 0) {
        addDataset4Request(insertAfterStep, frame, pfiFile);
      }

      insertAfterStep = addJDBCValidationStep(testCase, frame, insertAfterStep);
      addSqlWarningDocToTestCase(testCase, frame);
    }

    // The inserted steps are rejoined to the placeholder's old successor. If that successor is the
    // last inserted node itself, pointing to it would make a self-loop, so the chain ends at "end"
    // instead.
    if (insertAfterStep != null) {
      if (nextToPlaceholderNode != null) {
        TestNode nextPlaceHolderNode = testCase.getNode(nextToPlaceholderNode);
        if (nextPlaceHolderNode != insertAfterStep) {
          // Set the original next node as the elsenode of insertAfterStep
          insertAfterStep.setElseNode(nextToPlaceholderNode);
        }
        else {
          insertAfterStep.setElseNode("end");
        }
      }
      else {
          insertAfterStep.setElseNode("end");
        }
    }

    testCase.setUIDs();
    testNames.add(pfiFile.addTestCase(testPath, testCase, true));
  }
/**
   * @param pfiFile PFI file where created asset specs will be written
   * @throws java.io.IOException if there are IO problems during writing PFI file
   * @throws com.obvelor.lisa.test.LisaException if there are LISA problems creating test case
   * @noinspection ThrowsRuntimeException
   */
  @Override
  protected void buildBaselineAssetsFromTestTemplate(PfiFile pfiFile) throws IOException, LisaException {

    // Same flow as buildBaselineAssets: frames are built from the template, errors are only raised
    // when no test was made, and the suite and count description follow.
    List<String> testNames = new ArrayList<String>();
    List<LisaException> expList = new ArrayList<LisaException>();

    for (TransactionFrame frame : ((BaselineBuildSession) session).getFrames()) {
      try {
        createTestFromTestTemplate(pfiFile, frame, testNames);
      }
      catch (LisaException e) {
        expList.add(e);
      }
    }

    if (testNames.size() == 0 && expList.size() > 0) {
      throw expList.get(0);
    }

    createBaselineSuite(pfiFile, testNames);

    if (testNames.size() != 1) {
      getCreatedAssetDescriptions().set(1, ModulePathfinder.resources.get("pathfinder.server.console.AbstractExpandedBaselineBuilder.tests", new Object[]{new Integer(testNames.size())}));
    }
  }

  private Map<String, String> getStepsToBuildForTest(TransactionFrame frame) {
    // A new LinkedHashMap keeps the session's step order, and filling it does not change the
    // session's own map.
    Map<String, String> testSteps = new LinkedHashMap<String, String>();

    testSteps.putAll(((BaselineBuildSession) session).getTestSteps());

    // Steps configured on the session take priority; the builder's default list from the frame is
    // used only when the session gives none.
    if (testSteps.size() == 0) {
      testSteps.putAll(getStepCreationList(frame));
    }

    return testSteps;
  }

   /**
   * This method will control individual frame produced assets and how they interact with test
   * steps. It returns an ordered hash map of all steps to be created by the
   * implementation from a given frame. The key of this map is the step name
   * and the value of the map represents the asset type of the step.
   *
   * @param frame the LISA transaction frame
   * @return an ordered hash map of all steps
   */
  public Map<String, String> getStepCreationList(TransactionFrame frame) {
    // By default a frame yields exactly one step, keyed by its step name with its step type as the
    // value.
    Map<String, String> steps = new LinkedHashMap<String, String>();
    steps.put(getStepName(frame), getStepType(frame));
    return steps;
  }


  public List<String[]> getStepCreationIdList(TransactionFrame frame) {
    // Same single step as getStepCreationList, given as a triple of name, type and type id.
    List<String[]> steps = new ArrayList<String[]>();
    String[] step = new String[3];
    step[0] = getStepName(frame);
    step[1] = getStepType(frame);
    step[2] = getStepTypeId(frame);
    steps.add(step);
    return steps;
  }

   /**
   * Provides the default step type given a frame
   *
   * @param frame LISA transaction frame
   * @return the step type name
   */
  protected String getStepType(TransactionFrame frame) {
    return TransactionFrameSupport.getStepType(frame);
  }

   /**
   * Provides the default step type id given a frame
   *
   * @param frame LISA transaction frame
   * @return the step type id
   */
  protected String getStepTypeId(TransactionFrame frame) {
    return TransactionFrameSupport.getStepTypeId(frame);
  }


  /**
   * This method will control individual frame produced assets and how they interact with test
   * steps. It returns an ordered list of step names that should be provided
   * by this builder. If a test step name exists in this list, it will be
   * created using "createStep()" method for that specific name. Otherwise,
   * it will be pulled from the test steps template.
   *
   * @param frame the LISA transaction frame
   * @return a list of step names to implement
   */
  protected List<String> getBuilderProvidedStepNames(TransactionFrame frame) {
    List<String> list = new ArrayList<String>();
    // By default the builder provides only the frame's own step, so createStep always handles that
    // step name.
    list.add(getStepName(frame));
    return list;
  }

  /**
   * This method should be overridden by a particular builder. It should
   * populate an empty step with data and return the step, or null if a
   * fatal issue prevents it from being built properly.
   *
   * @param test   TestCase
   * @param frame  LISA transaction frame
   * @param name   step name
   * @return a test node or null if a problem occurs
   * @throws com.obvelor.lisa.test.LisaException wraps other exception while creating a step
   */
  protected abstract TestNode createStep(TestCase test, TransactionFrame frame, String name) throws LisaException;

  /**
   * Looks up the named node in the template and adds it to the test. A missing template, a missing
   * node or a TestDefException all return null, which the caller treats as a step to skip.
   */
  private static TestNode addStepFromTemplate(TestCase template, String name, TestCase testCase) {
    if (template != null) {
      TestNode step = template.getNode(name);

      if (step != null) {
        try {
          testCase.addNode(step);
          return step;
        }
        catch (TestDefException e) {
          return null;
        }
      }
    }

    return null;
  }

  private void createBaselineSuite(PfiFile pfiFile, List<String> testNames) throws IOException {
    // One baseline suite per build, named after the base name and using the project's default
    // audit document.
    SuiteInfo suite = new SuiteInfo();
    ProjectManager pm = ProjectManager.getInstance();
    suite.setName(baseName);
    suite.setProjectRoot("");
    suite.setBaseline(true);
    suite.setDefAudit(pm.getDefaultAuditDoc());

    // Each created test becomes an active "test" entry, with the project's default staging
    // document.
    for (String test : testNames) {
      SuiteEntry entry = new SuiteEntry();
      entry.setType("test");
      // This is a relative path
      entry.setSpec(FILE_PREFIX + test);
      entry.setStagingDoc(pm.getDefaultStagingDoc());
      entry.setActive(true);
      suite.addSuiteEntry(entry);
    }

    pfiFile.addSuite(suite);
  }


  /**
   * Writes a one-row data set file from the collected parameters and attaches it to the step.
   * Nothing is attached when no bytes come back, and an IOException is printed rather than thrown.
   */
  public void addDataset4Request(TestNode step, TransactionFrame frame, PfiFile pfiFile) {
    try {
      byte[] rawData = generateBytesOfBackingFile(frame);

      if (rawData != null && rawData.length > 0) {
        // add the file
        String dataSetFileName = pfiFile.addDataFile(baseName + Integer.toString(dataSetCount) + ".lds", rawData);

        // add the dataset
        addDataSetDefinition(step, dataSetFileName);
      }
    }
    catch (IOException e) {
      e.printStackTrace();
    }
  }


  private void addDataSetDefinition(TestNode step, String dataSetFileName) {
    try {
      LargeDataDataSet dataSet = new LargeDataDataSet();
      // The counter is advanced right after naming, so the next frame's file and data set get the
      // next number.
      dataSet.setName(baseName + Integer.toString(dataSetCount) + "_data");
      dataSetCount++;
      // When the data runs out the test goes to "end".
      dataSet.setAtend("end");
      dataSet.setLocal(true);
      dataSet.setFileName(FILE_PREFIX + dataSetFileName);

      // The data set is defined globally on the test and referenced by name from the step. A
      // RemoteException is ignored, which can leave only the first of these two done.
      step.getTest().addGlobalDataSet(dataSet);
      step.getDataSets().add(dataSet.getName());
    }
    catch (RemoteException e) {
      // ignored
    }
  }

  private byte[] generateBytesOfBackingFile(TransactionFrame frame) throws IOException {
    List<String> columnList = new ArrayList<String>();
    // Insert-statement columns from every JDBC info of this frame come after the request
    // parameters in the table.
    List<JdbcFrameInfo> sqlInfos = ((BaselineBuildSession) session).getJdbcValidateInfo().get(frame.getFrameId());
    for (int j = 0; j < sqlInfos.size(); j++) {
      JdbcFrameInfo jdbcInfo = sqlInfos.get(j);
      columnList.addAll(jdbcInfo.getInsertColumnParameters());
    }

    //need init size for String[]
    String row[] = new String[dataSetParam.size() + columnList.size()];

    LargeDataTableFile tableFile = new LargeDataTableFile(dataSetParam.size() + columnList.size());
    int column = 0;
    for (String paramKey : dataSetParam.keySet()) {
      tableFile.setColumnName(column, paramKey);
      row[column] = dataSetParam.get(paramKey);
      column++;
    }
    // The request and URL parameter maps are cleared once their values are copied into the row, so
    // the next frame starts without them; respFilters and respValueMap are not cleared here.
    dataSetParam.clear();
    reqValueMap.clear();
    urlValueMap.clear();

    // We also need to add the columns related to the insert sql statement.
    for (int i = 0; i < columnList.size(); i++) {
      tableFile.setColumnName(column, columnList.get(i));
      row[column] = "";
      column++;
    }

    // The table holds exactly one row, which becomes the data set content after finalizeContent.
    tableFile.addRow(true, row);

    ByteArrayOutputStream baos = new ByteArrayOutputStream(10240);

    if (tableFile != null) {
      tableFile.finalizeContent(baos);
    }
    byte[] rawData = baos.toByteArray();
    return rawData;
  }

  private void addconnectionurlParam(JdbcFrameInfo jdbcInfo) {
    // A null info or null parameter map returns early, which also skips the database parameters
    // below.
    if (jdbcInfo == null || jdbcInfo.getParameters() == null) {
      return;
    }

    for (String paramKey : jdbcInfo.getParameters().keySet()) {
      String param = jdbcInfo.getParameters().get(paramKey);
      // Connection parameters become data set columns, so each one is stored with its captured
      // value.
      dataSetParam.put(paramKey, param);
    }

    // Now we also create a property on the current configuration.
    ConfigEditSession session = new ConfigEditSession(configuration);

    // The local session here shadows the builder's session field and only edits the configuration;
    // the value returned by getPropertyName is not used.
    for (String dbParamKey : jdbcInfo.getDBParameters().keySet()) {
      String dbParam = jdbcInfo.getDBParameters().get(dbParamKey);
      session.getPropertyName(dbParamKey, dbParam);
    }
  }


  /**
   * For each captured database value, the first of four strategies that succeeds replaces it in
   * valueMap with a {{...}} reference. Reusing an existing parameter is tried first, so a value
   * already captured does not get a second parameter.
   */
  @SuppressWarnings({"RedundantIfStatement"})
  public void parameterizeJDBCNode(TransactionFrame frame, Map<String, String> valueMap, Map<String, Map<String, String>> respFilters, Map<String, String> paramList) {

    if (valueMap == null || valueMap.size() < 1) {
      return;
    }

    // The two maps passed in are only checked for null here; the helpers below read and write the
    // superclass fields directly.
    if (respFilters == null || paramList == null) {
      return;
    }

    for (String jdbcKey : valueMap.keySet()) {

      if (checkExistedParams(frame, jdbcKey, valueMap)) {
        continue;
      }
      if (parameterizeRequestValue(frame, jdbcKey, valueMap)) {
        continue;
      }
      if (parameterizeResponseValue(frame, jdbcKey, valueMap)) {
        continue;
      }
      if (parameterizeRestUrlValue(frame, jdbcKey, valueMap)) {
        continue;
      }
    }
  }

  /**
   * Looks for a parameter already made for the same value, in three places: response filters,
   * request parameters and URL parameters. It returns true after rewriting valueMap with that
   * parameter's reference.
   */
  public boolean checkExistedParams(TransactionFrame frame, String jdbcKey, Map<String, String> valueMap) {
    String jdbcValue = valueMap.get(jdbcKey);

    if (jdbcValue == null || jdbcValue.isEmpty()) {
      return false;
    }

    //check the filters in response;
    if (respFilters.size() > 0 && respValueMap.size() > 0) {
      for (String filterKey : respFilters.keySet()) {
        String existedJdbcValue = respValueMap.get(filterKey);
        if (existedJdbcValue.equals(jdbcValue)) {
          Map<String, String> filterItem = respFilters.get(filterKey);
          String respXmlFilter = filterItem.get(xmlFilter);
          String respJsonFilter = filterItem.get(jsonFilter);
          if (respXmlFilter != null && !respXmlFilter.isEmpty()) {
            valueMap.put(jdbcKey, "{{" + respXmlFilter + "}}");
            return true;
          }
          if (respJsonFilter != null && !respJsonFilter.isEmpty()) {
            valueMap.put(jdbcKey, "{{" + respJsonFilter + "}}");
            return true;
          }
        }
      }
    }

    //check the filters in reqeust body;
    if (dataSetParam.size() > 0 && reqValueMap.size() > 0) {
      // dataSetParam maps a request parameter to its value, and reqValueMap records which kind of
      // request path it came from. Either kind reuses the parameter name itself as the reference.
      for (String requestParamKey : dataSetParam.keySet()) {
        if (dataSetParam.get(requestParamKey).equals(jdbcValue) && reqValueMap.get(requestParamKey) != null) {
          String xmlKeyPath = reqValueMap.get(requestParamKey).get(xmlFilter);
          String jsonkeyPath = reqValueMap.get(requestParamKey).get(jsonFilter);
          String reqContent = frame.getRequest();
          if (xmlKeyPath != null && !xmlKeyPath.isEmpty()) {
            valueMap.put(jdbcKey, "{{" + requestParamKey + "}}");
            return true;
          }
          if (jsonkeyPath != null && !jsonkeyPath.isEmpty()) {
            valueMap.put(jdbcKey, "{{" + requestParamKey + "}}");
            return true;
          }
        }
      }
    }

    // urlValueMap maps URL parameter names to values, e.g. {id_3=42} turns a database value "42"
    // into "{{id_3}}".
    if (urlValueMap.size() > 0) {
      for (String requestParamKey : urlValueMap.keySet()) {

        if (urlValueMap.get(requestParamKey).equals(jdbcValue)) {
          // As in the other branches, the parameter name is wrapped in "{{...}}".
          valueMap.put(jdbcKey, "{{" + requestParamKey + "}}");
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Creates a response filter for the first flattened response path whose value equals the
   * database value and that has no filter yet. It returns false when the frame fails
   * verifyFrameCategory, the key or value is empty, the response is empty, or the response is
   * neither XML nor JSON.
   */
  public boolean parameterizeResponseValue(TransactionFrame frame, String jdbcKey, Map<String, String> valueMap) {
    if (frame == null || !verifyFrameCategory(frame)) {
      return false;
    }

    if (jdbcKey == null || jdbcKey.isEmpty()) {
      return false;
    }

    String jdbcValue = valueMap.get(jdbcKey);

    if (jdbcValue == null || jdbcValue.isEmpty()) {
      return false;
    }

    String respContent = frame.getResponse();

    if (respContent == null || respContent.isEmpty()) {
      return false;
    }

    String respParameter = "";


    // Content that looks like XML is never tried as JSON; the two branches differ only in which
    // filter key they record.
    if (XmlPayload.looksLikeXML(respContent)) {
      Map<String, String> xmlMap = TestCaseBuilder.xmlToMap(respContent);

      for (String xmlKey : xmlMap.keySet()) {
        String normalizedKey = PathfinderAssetBuilder.CountMap.getNormalizedKey(xmlKey);
        String xmlValue = xmlMap.get(xmlKey);

        if (normalizedKey == null || normalizedKey.isEmpty()) {
          continue;
        }

        // Paths that already have a filter are skipped, so a value that appears twice gets its
        // filter on the next unfiltered path.
        if (xmlValue.equals(jdbcValue)) {
          // we need check if there is already this filter
          if (respFilters.get(xmlKey) == null) {
            // For example, normalized key orderId with paramIndex 4 gives paramPrefix + filterName
            // + "_orderId_4", and paramIndex becomes 5.
            respParameter = paramPrefix + filterName + "_" + normalizedKey + "_" + paramIndex;
            paramIndex++;
            Map<String, String> filterItem = new HashMap<String, String>();
            filterItem.put(xmlFilter, respParameter);
            respFilters.put(xmlKey, filterItem);
            valueMap.put(jdbcKey, "{{" + respParameter + "}}");
            respValueMap.put(xmlKey, jdbcValue);
            return true;
          } else {
            continue;
          }
        }
      }
    }
    else if (PathfinderUtils.looksLikeJSON(respContent)) {
      Map<String, String> jsonMap = PathfinderUtils.toJSONMap(respContent);

      for (String jsonKey : jsonMap.keySet()) {
        String normalizedKey = PathfinderAssetBuilder.CountMap.getNormalizedKey(jsonKey);
        String jsonValue = jsonMap.get(jsonKey);

        if (normalizedKey == null || normalizedKey.isEmpty()) {
          continue;
        }

        if (jsonValue.equals(jdbcValue)) {
          if (respFilters.get(jsonKey) == null) {
            respParameter = paramPrefix + filterName + "_" + normalizedKey + "_" + paramIndex;
            paramIndex++;
            Map<String, String> filterItem = new HashMap<String, String>();
            filterItem.put(jsonFilter, respParameter);
            respFilters.put(jsonKey, filterItem);
            valueMap.put(jdbcKey, "{{" + respParameter + "}}");
            respValueMap.put(jsonKey, jdbcValue);
            return true;
          }
          else {
            continue;
          }
        }
      }
    }

    return false;
  }

  /**
   * Parameterizes the value when it is a whole path segment of the frame's URL; if it is not, it
   * looks for a query pair whose value matches. In both cases it needs at least one frame
   * argument, otherwise it returns false without using up a paramIndex.
   */
  public boolean parameterizeRestUrlValue(TransactionFrame frame, String jdbcKey, Map<String, String> valueMap) {

    if (!verifyFrameCategory(frame)) {
      return false;
    }

    String url = frame.getDisplay();

    if (url != null && !url.endsWith("/")) {
      url += "/";
    }

    if (url == null || url.isEmpty()) {
      return false;
    }

    String jdbcValue = valueMap.get(jdbcKey);
    if (jdbcValue == null || jdbcValue.isEmpty()) {
      return false;
    }

    String urlParameter = "";
    // consider the REST URL encoding/param replacement location(s) and inspect/replace them
    int index = url.indexOf("/" + jdbcValue + "/");
    if (index > -1) {
      String[] args = frame.getArguments();
      if (args != null && args.length > 0) {
        // The parameter is named after the value itself, e.g. value 42 with paramIndex 7 gives
        // paramPrefix + "42_7".
        urlParameter = paramPrefix + jdbcValue + "_" + paramIndex;
        paramIndex++;
        dataSetParam.put(urlParameter, jdbcValue);
        // Only the first whole path segment equal to jdbcValue is rewritten, matched literally.
        args[0] = replacePathSegment(args[0], jdbcValue, "{{" + urlParameter + "}}");
        frame.setArguments(args);
        // Operation and display are both derived from the slash-terminated url, while the argument
        // and state are rewritten from their own current text.
        frame.setOperation(replacePathSegment(url, jdbcValue, "{{" + urlParameter + "}}"));
        frame.setDisplay(replacePathSegment(url, jdbcValue, "{{" + urlParameter + "}}"));
        String state = frame.getState();
        frame.setState(replacePathSegment(state, jdbcValue, "{{" + urlParameter + "}}"));
        valueMap.put(jdbcKey, "{{" + urlParameter + "}}");
        urlValueMap.put(urlParameter, jdbcValue);
        return true;
      }
    }
    else {
      // Only reached when the value is not a path segment; query pairs are taken from the display
      // text after the first "?".
      index = url.indexOf("?");
      if (index > -1) {
        String params = frame.getDisplay().substring(index + 1);
        String[] urlParams = params.split("&");
        for (String param : urlParams) {
          String[] paramValue = param.split("=");
          // Pairs without exactly one "=" are ignored.
          if (paramValue != null && paramValue.length == 2) {
            if (paramValue[1].equals(jdbcValue)) {
              String[] args = frame.getArguments();
              if (args != null && args.length > 0) {
                // Named after the query key, e.g. "id=42" with paramIndex 7 becomes "id={{id_7}}"
                // in display, operation, first argument and state.
                urlParameter = paramValue[0] + "_" + paramIndex;
                paramIndex++;
                // The pair is matched and replaced literally, as in the path branch.
                String pair = Pattern.quote(param);
                String replacement = Matcher.quoteReplacement(paramValue[0] + "={{" + urlParameter + "}}");
                frame.setDisplay(url.replaceFirst(pair, replacement));
                frame.setOperation(url.replaceFirst(pair, replacement));
                args[0] = args[0].replaceFirst(pair, replacement);
                frame.setArguments(args);
                dataSetParam.put(urlParameter, jdbcValue);
                String state = frame.getState();
                frame.setState(state.replaceFirst(pair, replacement));
                valueMap.put(jdbcKey, "{{" + urlParameter + "}}");
                urlValueMap.put(urlParameter, jdbcValue);
                return true;
              }
            }
          }
        }
      }
    }

    return false;
  }

  /**
   * Replaces every occurrence of the database value in the request body with one new parameter,
   * records it in dataSetParam and reqValueMap, and returns whether a match was found.
   */
  public boolean parameterizeRequestValue(TransactionFrame frame, String jdbcKey, Map<String, String> valueMap) {
    if (frame == null || !verifyFrameCategory(frame)) {
      return false;
    }

    if (jdbcKey == null || jdbcKey.isEmpty()) {
      return false;
    }

    String jdbcValue = valueMap.get(jdbcKey);

    if (jdbcValue == null || jdbcValue.isEmpty()) {
      return false;
    }

    String reqContent = frame.getRequest();

    if (reqContent == null || reqContent.isEmpty()) {
      return false;
    }

    String reqParameter = "";
    boolean bFoundParam = false;

    if (XmlPayload.looksLikeXML(reqContent)) {
      Map<String, String> xmlMap = TestCaseBuilder.xmlToMap(reqContent);

      for (String xmlKey : xmlMap.keySet()) {
        String normalizedKey = PathfinderAssetBuilder.CountMap.getNormalizedKey(xmlKey);
        String xmlValue = xmlMap.get(xmlKey);

        // The first matching path creates the parameter; later paths with the same value reuse it,
        // so they all share one reference.
        if (bFoundParam == false && normalizedKey != null && !normalizedKey.isEmpty() && xmlValue.equals(jdbcValue)) {
          // XML names carry paramPrefix, e.g. normalized key id with paramIndex 2 gives
          // paramPrefix + "id_2".
          reqParameter = paramPrefix + normalizedKey + "_" + paramIndex;
          paramIndex++;
          reqContent = xmlReplace(reqContent, xmlKey, "{{" + reqParameter + "}}");
          frame.setRequest(reqContent);

          dataSetParam.put(reqParameter, jdbcValue);
          valueMap.put(jdbcKey, "{{" + reqParameter + "}}");
          Map<String, String> requestParam = new HashMap<String, String>();

          // Recording the XML path under xmlFilter lets checkExistedParams reuse this parameter
          // for the same value later.
          requestParam.put(xmlFilter, xmlKey);
          reqValueMap.put(reqParameter, requestParam);
          bFoundParam = true;
        }
        else if (bFoundParam == true && normalizedKey != null && !normalizedKey.isEmpty() && xmlValue.equals(jdbcValue)) {
          reqContent = xmlReplace(reqContent, xmlKey, "{{" + reqParameter + "}}");
          frame.setRequest(reqContent);
        }
      }
    }
    else if (JSONPayload.looksLikeJSON(reqContent)) {
      Map<String, String> jsonMap = PathfinderUtils.toJSONMap(reqContent);

      for (String jsonKey : jsonMap.keySet()) {
        String normalizedKey = PathfinderAssetBuilder.CountMap.getNormalizedKey(jsonKey);
        String jsonValue = jsonMap.get(jsonKey);

        if (bFoundParam == false && normalizedKey != null && !normalizedKey.isEmpty() && jsonValue.equals(jdbcValue)) {
          // JSON names have no paramPrefix, e.g. normalized key id with paramIndex 2 gives "id_2".
          reqParameter = normalizedKey + "_" + paramIndex;
          paramIndex++;
          reqContent = jsonReplace(reqContent, jsonKey, "{{" + reqParameter + "}}");
          frame.setRequest(reqContent);

          dataSetParam.put(reqParameter, jdbcValue);
          valueMap.put(jdbcKey, "{{" + reqParameter + "}}");
          Map<String, String> requestParam = new HashMap<String, String>();
          requestParam.put(jsonFilter, jsonKey);
          reqValueMap.put(reqParameter, requestParam);
          bFoundParam = true;
        }
        else if (bFoundParam == true && normalizedKey != null && !normalizedKey.isEmpty() && jsonValue.equals(jdbcValue)) {
          // Later JSON paths with the same value are rewritten to the parameter that was already
          // created, without advancing paramIndex.
          reqContent = jsonReplace(reqContent, jsonKey, "{{" + reqParameter + "}}");
          frame.setRequest(reqContent);
        }
      }
    }
    return bFoundParam;
  }
}
