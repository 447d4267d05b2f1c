/*
 * Builds baseline test assets from captured transactions. buildAssets sets the base name and a
 * Configuration with default values, then hands off to one of two abstract hooks that subclasses
 * implement, and finally stores the Configuration in the PfiFile under that base name. While the
 * hooks build steps, they use the helpers here: response assertions chosen by payload kind, JDBC
 * steps that look up table columns and check rows, and rewriting of XML, JSON and URL-path values.
 * addFilters4Response reads the public respFilters map, which is filled outside this file, and
 * then empties it. Helpers that touch the configuration need it to exist first.
 */
package com.obvelor.lisa.pathfinder.builders;

import com.ca.lisa.apptest.json.AssertJSONEquals2;
import com.ca.lisa.apptest.json.IgnoredJsonNodesCompanion;
import com.obvelor.lisa.asset.payload.generic.JSONPayload;
import com.obvelor.lisa.gui.ExecutionResultDiffPanel;
import com.obvelor.lisa.resultset.AssertResultSet;
import com.obvelor.lisa.jdbc.JDBCNode;
import com.obvelor.lisa.pathfinder.ModulePathfinder;
import com.obvelor.lisa.pathfinder.PathfinderAssetBuilder;
import com.obvelor.lisa.pathfinder.exception.ErrorCode;
import com.obvelor.lisa.pathfinder.exception.PathfinderException;
import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.remote.utils.Log;
import com.obvelor.lisa.remote.utils.XMLUtils;
import com.obvelor.lisa.repo.ConfigEditSession;
import com.obvelor.lisa.resultset.ResultSetValueFilter;
import com.obvelor.lisa.test.AssertDiffEngine;
import com.obvelor.lisa.test.Configuration;
import com.obvelor.lisa.test.FilterInterface;
import com.obvelor.lisa.test.FilterSaveResponse;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.NoTransNode;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.xml.payload.XmlPayload;
import com.obvelor.lisa.xml.xmldiff.XMLDiffOptions;
import com.obvelor.lisa.xml.xmldiff.assertion.GraphicalXMLDiffAssertion;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;

import java.io.IOException;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import net.sf.json.JSONException;
import net.sf.json.JSONSerializer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Subclasses supply only the two build hooks; session and the step helpers they call come from
 * here and from AbstractBuilder.
 */
public abstract class AbstractBaselineBuilder<T extends BaselineBuildSession> extends AbstractBuilder<T>  {

    private static final Log log = Log.getLogger(AbstractBaselineBuilder.class.getName());
    /**
     * The yyyyMMdd-HHmmss pattern gives a 15-character suffix: 8 digits, a dash, then 6 digits.
     * The formatter is shared, and in this class it is used only inside the static synchronized
     * createBaseName, so one thread formats at a time.
     */
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMdd-HHmmss");
    /**
     * Property reference to the step's last response; every response assertion built here compares
     * its control text against it.
     */
    private static final String LAST_RESPONSE = "{{LASTRESPONSE}}";
    /**
     * Configuration key for the XML diff options. Each XML assertion points at this key, and
     * ensureXmlDiffOptions fills it in the configuration.
     */
    private static final String LISA_BASELINE_XML_DIFF_CONFIG = "lisa.baseline.xmldiff.config";
    /** Matches where a URL path segment ends: the next character is not one a segment can hold. */
    protected static final String PATH_SEGMENT_END = "(?![\\w.~%!$&'()*+,;=:@-])";

    /**
     * getCreatedAssetDescriptions returns this list exactly as the constructor received it.
     */
    private List<String> assetNames;
    protected String baseName;
    protected Configuration configuration;
    protected ParameterList parameters;
    /**
     * The driver markers from here down are matched by substring against the step's driver class
     * name in createJDBCParamStep.
     */
    private static String DERBYDRIVER = "derby.jdbc.ClientDriver";
    private static String DB2DRIVER = "DB2Driver";
    private static String ORACLEDRIVER = "OracleDriver";
    private static String SQLSERVERDRIVER = "SQLServerDriver";
    private static String SQLSERVERJTDSDRIVER = "net.sourceforge.jtds.jdbc.Driver";

    public int paramIndex = 0;
    public static String paramPrefix = "cai_";
    public static String filterName = "resp.Filter";
    public static String jsonFilter = "jsonFilter";
    public static String xmlFilter = "xmlFilter";
    /**
     * Property that the column-lookup step saves its result set into and that the parse step's
     * filters read row by row.
     */
    private static String JDBC_RESULT_SET = "columnList";

    /**
     * Keyed by a response path. Each value map names the target property under jsonFilter or under
     * xmlFilter. addFilters4Response consumes this map and clears it.
     */
    public Map<String, Map<String, String>> respFilters = new HashMap<String, Map<String, String>>();
    public Map<String, String> dataSetParam = new HashMap<String, String>();
    /**
     * Cleared together with respFilters once the response filters are added to a step.
     */
    public Map<String, String> respValueMap = new HashMap<String, String>();
    public Map<String, Map<String, String>> reqValueMap = new HashMap<String, Map<String, String>>();
    public Map<String, String> urlValueMap = new HashMap<String, String>();

    /**
     * The list reference is kept as passed in; this class never adds to it.
     */
    protected AbstractBaselineBuilder(List<String> assetNames) {
        this.assetNames = assetNames;
    }

    /**
     * Wraps whatever configuration is current, which is null until buildAssets or
     * buildParamtersForLDS has run.
     */
    public ConfigEditSession editConfig() {
        return new ConfigEditSession(configuration);
    }

    /**
     * Order matters: the base name and configuration must exist before either hook runs, because
     * the hooks' assertion helpers write into the configuration. Only after that is the
     * configuration handed to the file.
     */
    @Override
    public void buildAssets(PfiFile pfiFile) throws IOException, LisaException {
        // The date manipulator is installed on the file before any hook reads from it.
        if (session.isApplyMagicDates()) {
            pfiFile.setManipulator(new PfiFile.MagicDateManipulator());
        }

        baseName = createBaseName(session);
        // A configuration left over from an earlier call is reused only when one exists and the
        // file is an agent artifact. In every other case a fresh one replaces it.
        if (configuration == null || !pfiFile.isAgentArtifact()) {
            createConfiguration();
        }
        log.debug("AbstractBaselineBuilder.buildAssets : session.isRequestSourceHttpRest()=" + session.isRequestSource(BuildSession.ENUM_REQUEST_SOURCE.HTTP_REST)
                + ", session.isTestTemplateAttached()=" + session.isTestTemplateAttached());
        // The template path runs only when a test template is attached and the request came from
        // HTTP REST or the command line. All other combinations use the plain hook.
        if ((session.isRequestSource(BuildSession.ENUM_REQUEST_SOURCE.HTTP_REST) ||
                session.isRequestSource(BuildSession.ENUM_REQUEST_SOURCE.PF_CMD_LINE)) &&
                session.isTestTemplateAttached()) {
            log.debug("AbstractBaselineBuilder.buildAssets : calling buildBaselineAssetsFromTestTemplate");
            buildBaselineAssetsFromTestTemplate(pfiFile);
        } else {
            log.debug("AbstractBaselineBuilder.buildAssets : calling buildBaselineAssets");
            buildBaselineAssets(pfiFile);
        }
        // Added last, so parameters the hooks put into the configuration are included.
        pfiFile.addConfiguration(baseName, configuration);
    }

    /**
     * Chains JDBC steps for a frame onto lastNode through else links, so each new node becomes the
     * else node of the one before it. For each supported SQL entry it may add a column-lookup step
     * and a parse step, then always adds a validation step. Returns the last node chained, or
     * lastNode itself when the frame has no entries or none is supported.
     */
    protected TestNode addJDBCValidationStep(TestCase testCase, TransactionFrame frame, TestNode lastNode) throws TestDefException {
        Object previous = lastNode;
        List<JdbcFrameInfo> sqlInfos = session.getJdbcValidateInfo().get(frame.getFrameId());
        if (sqlInfos != null && sqlInfos.size() > 0) {
            for (int j = 0; j < sqlInfos.size(); j++) {
                JdbcFrameInfo jdbcInfo = sqlInfos.get(j);
                // Unsupported SQL gets no step here; addSqlWarningDocToTestCase lists it in the
                // test case documentation.
                if (jdbcInfo.isSupportSql()) {
                    jdbcInfo.parameterizeSQL();
                    TestNode JDBCParamNode = null;
                    List<String> insertParameters = jdbcInfo.getInsertColumnParameters();
                    // Lookup and parse steps are added only when the SQL has insert-column
                    // parameters and a non-empty table name.
                    if (insertParameters != null && insertParameters.size() > 0 && !jdbcInfo.getTableName().isEmpty()) {
                        String nodeName = "Get parameters for JDBC validation step - " + Integer.toString(j);
                        JDBCParamNode = createJDBCParamStep(nodeName, jdbcInfo.getDriverClass(), jdbcInfo.getConnectUrl(), jdbcInfo.getUser(),
                                jdbcInfo.getPassword(), jdbcInfo.getTableName());
                        nodeName = "Parse JDBC result set - " + Integer.toString(j);
                        NoTransNode node = createParseParameStep(nodeName, insertParameters);
                        // createJDBCParamStep returns null for an unrecognised driver. The parse
                        // step is still chained, then directly after the previous node.
                        if (JDBCParamNode != null) {
                            testCase.addNode(JDBCParamNode);
                            ((TestNode) previous).setElseNode(JDBCParamNode);
                            previous = JDBCParamNode;
                        }
                        testCase.addNode(node);
                        ((TestNode) previous).setElseNode(node);
                        previous = node;
                    }
                    String validationNode = "JDBC validation - " + jdbcInfo.getSqlType() + " - " + jdbcInfo.getTableName() + " - ";
                    // With neither "{{" nor "}}" in the validation SQL, it references no
                    // properties, so the step is labelled as a suggestion.
                    if (!jdbcInfo.getValidtionSql().contains("{{") && !jdbcInfo.getValidtionSql().contains("}}")) {
                        validationNode = "Suggested JDBC validation - " + jdbcInfo.getSqlType() + " - " + jdbcInfo.getTableName() + " - ";
                    }
                    TestNode validationStep = createJDBCValidationStep(validationNode + Integer.toString(j), jdbcInfo.getDriverClass(),
                            jdbcInfo.getConnectUrl(), jdbcInfo.getUser(), jdbcInfo.getPassword(), jdbcInfo.getValidtionSql(), jdbcInfo.getSqlType(),
                            jdbcInfo.getSourceSql());
                    testCase.addNode(validationStep);
                    ((TestNode) previous).setElseNode(validationStep);

                    // If the column lookup hits an SQL error, control jumps straight to the
                    // validation step and skips the parse step.
                    if (JDBCParamNode != null) {
                        JDBCNode jdbcStep = (JDBCNode) JDBCParamNode;
                        jdbcStep.setOnSQLError(validationStep.getName());
                    }
                    previous = validationStep;
                }
            }
        }
        return (TestNode) previous;
    }

    /**
     * Adds one result-set filter per parameter, mapping row i of the saved column list to
     * parameter i. For example, ["ID","NAME"] puts row 0 into ID and row 1 into NAME. This relies
     * on the lookup query ordering columns by position.
     */
    public static NoTransNode createParseParameStep(String nodeName, List<String> paramList) {
        NoTransNode step = new NoTransNode();
        step.setName(nodeName);
        Vector<FilterInterface> filters = step.getFilters();
        for (int i = 0; i < paramList.size(); i++) {
            ResultSetValueFilter filter = new ResultSetValueFilter();
            filter.setValueToFilterPropKey(JDBC_RESULT_SET);
            filter.setRow(i);
            filter.setProp(paramList.get(i));
            filters.add(filter);
        }
        return step;
    }

    /**
     * The documentation is the resource warning followed by each unsupported SQL text, with blank
     * lines between entries. It is set only when at least one entry is unsupported, and it
     * replaces any documentation the test case already had.
     */
    protected void addSqlWarningDocToTestCase(TestCase testCase, TransactionFrame frame) {
        List<JdbcFrameInfo> jdbcInfos = session.getJdbcValidateInfo().get(frame.getFrameId());
        boolean addWarning = false;
        if (jdbcInfos != null && jdbcInfos.size() > 0) {
            String warningInfor = ModulePathfinder.resources.get("pathfinder.baseline.jdbc.warning");
            warningInfor += "\r\n\r\n";
            for (int j = 0; j < jdbcInfos.size(); j++) {
                if (!jdbcInfos.get(j).isSupportSql()) {
                    warningInfor += jdbcInfos.get(j).getSourceSql();
                    warningInfor += "\r\n\r\n";
                    addWarning = true;
                }
            }
            if (addWarning) {
                testCase.setDocumentation(warningInfor);
            }
        }
    }

    /**
     * Prepares the base name and a fresh configuration without running either build hook.
     */
    protected void buildParamtersForLDS() {
        baseName = createBaseName(session);
        createConfiguration();
    }

    /**
     * A missing append_timestamp property, or the value "true" in any letter case, appends the
     * timestamp. Any other value keeps the bare name. For example, "orders" becomes "orders"
     * followed by the 15-character stamp.
     */
    private static synchronized String createBaseName(BuildSession session) {
        String basename = session.getName();
        String useTimestamp = session.getProperty("append_timestamp");
        if (useTimestamp == null || Boolean.parseBoolean(useTimestamp)) {
            basename += DATE_FORMAT.format(new Date());
        }
        return basename;
    }

    /**
     * Always replaces the configuration and seeds it with the diff panel's default values. If
     * reading its properties fails, parameters keeps its previous value.
     */
    private void createConfiguration() {
        configuration = new Configuration();
        ExecutionResultDiffPanel.addDefaultValuesToConfig(configuration, null);
        try {
            parameters = configuration.getProps(null);
        } catch (TestDefException e) {
        }
    }

    protected abstract void buildBaselineAssets(PfiFile pfiFile) throws IOException, LisaException;

    protected abstract void buildBaselineAssetsFromTestTemplate(PfiFile pfiFile) throws IOException, LisaException;

    protected String getStepName(TransactionFrame frame) {
        return TransactionFrameSupport.getStepName(frame);
    }

    /**
     * Empty responses get no assertion. When a template is attached and the step is consolidated,
     * no assertion is added either. Consolidated steps continue on mismatch, and all others fail.
     * The payload is tried as well-formed XML first, then as JSON, and plain text is the fallback.
     */
    final void addResponseAssertion(final TestNode step, final String response, final String comparisonText, final boolean consolidated) {
        if (!StrUtil.isEmpty(response)) {
            if (session.getTestTemplate() == null || !consolidated) {
                String then = consolidated ? "continue" : "fail";
                if (XmlPayload.isWellFormedXML(response)) {
                    createXmlDiffAssert(step, comparisonText, then);
                } else if (looksLikeJSON(response)) {
                    createJSONDiffAssert(step, comparisonText, then);
                } else {
                    createPlainTextAssert(step, comparisonText, then);
                }
            }
        }
    }

    /**
     * Differs from addResponseAssertion in two ways: it uses the looser looks-like-XML test, and
     * it adds nothing for a response that is neither XML nor JSON.
     */
    final void addResponseAssertionForWebHTTP(final TestNode step, final String response, final String comparisonText, final boolean consolidated) {
        if (!StrUtil.isEmpty(response)) {
            if (session.getTestTemplate() == null || !consolidated) {
                String then = consolidated ? "continue" : "fail";
                if (XmlPayload.looksLikeXML(response)) {
                    createXmlDiffAssert(step, comparisonText, then);
                } else if (looksLikeJSON(response)) {
                    createJSONDiffAssert(step, comparisonText, then);
                }
            }
        }
    }

    private void createXmlDiffAssert(final TestNode step, final String controlXML, final String then) {
        // The assertion requires the control XML and the last response to be the same, after the
        // relaxed options set below.
        GraphicalXMLDiffAssertion assertion = GraphicalXMLDiffAssertion.graphicalXMLDiffAssertFactory(controlXML, LAST_RESPONSE, null,
                GraphicalXMLDiffAssertion.AssertType.SAME,
                ModulePathfinder.resources.get("pathfinder.server.console.AbstractBaselineBuilder.assert.response.equals"),
                ModulePathfinder.resources.get("pathfinder.server.console.AbstractBaselineBuilder.response.mismatch"), then);
        assertion.setAssertTrue(false);

        // Point the assertion's custom parameters at the shared diff options
        // property.
        ParameterList parameterList = assertion.getCustomParameters();
        // Links the assertion to the shared configuration key, so both read the same stored diff
        // options.
        GraphicalXMLDiffAssertion.setXMLDiffOptionsProperty(LISA_BASELINE_XML_DIFF_CONFIG, parameterList);

        step.getAssertions().add(assertion);

        // Relax the diff options: ignore element ordering, attribute values
        // and element text.
        XMLDiffOptions xmlDiffOptions = GraphicalXMLDiffAssertion.getXMLDiffOptions(parameterList);
        xmlDiffOptions.setIgnoreElementOrdering(true);
        xmlDiffOptions.setIgnoreAttributeValues(true);
        xmlDiffOptions.setIgnoreElementText(true);
        GraphicalXMLDiffAssertion.setXMLDiffOptions(xmlDiffOptions, parameterList);

        // Make sure the configuration also holds diff options under the same key.
        ensureXmlDiffOptions();
    }

    private void ensureXmlDiffOptions() {
        try {
            ParameterList parameters = configuration.getProps(null);
            if (!parameters.containsKey(LISA_BASELINE_XML_DIFF_CONFIG)) {
                // Default options are serialized on one line and stored only when the key is
                // absent, so a value already in the configuration is kept. This needs a non-null
                // configuration.
                String options = XMLDiffOptions.toXML(new XMLDiffOptions()).replace("\n", "");
                parameters.addParameter(new Parameter(LISA_BASELINE_XML_DIFF_CONFIG, options));
            }
        } catch (TestDefException ignore) {
        }
    }

    /**
     * Checks JSON equality against the control text while ignoring array element order.
     */
    private void createJSONDiffAssert(final TestNode step, final String controlJSON, final String then) {
        AssertJSONEquals2 assertion = new AssertJSONEquals2();
        assertion.setExpectedValue(controlJSON);
        assertion.setIgnoreArrayOrder(true);
        assertion.setAssertTrue(false);
        assertion.setThen(then);
        assertion.setName(ModulePathfinder.resources.get("pathfinder.server.console.AbstractBaselineBuilder.assert.response.equals"));
        assertion.setLog(ModulePathfinder.resources.get("pathfinder.server.console.AbstractBaselineBuilder.response.mismatch"));

        step.getAssertions().add(assertion);
    }

    /**
     * Any text the net.sf.json serializer accepts counts as JSON, and a JSONException means it
     * does not. jsonReplace uses a different check, from JSONPayload.
     */
    private boolean looksLikeJSON(final String text) {
        boolean isValid = false;
        try {
            JSONSerializer.toJSON(text);
            isValid = true;
        } catch (JSONException je) {
            isValid = false;
        }
        return isValid;
    }

    /**
     * Compares the whole last response, as text, with the recorded response passed as the single
     * diff parameter.
     */
    private void createPlainTextAssert(final TestNode step, final String response, final String then) {
        AssertDiffEngine assertDiff = new AssertDiffEngine();
        assertDiff.setName(ModulePathfinder.resources.get("pathfinder.server.console.AbstractBaselineBuilder.assert.name"));
        assertDiff.setValueToAssertPropKey(LAST_RESPONSE);
        assertDiff.setParam(new String[] {response });
        assertDiff.setAssertTrue(false);
        assertDiff.setThen(then);

        step.getAssertions().add(assertDiff);

    }

    /**
     * Returns the list given to the constructor, so callers share that same list.
     */
    @Override
    public List<String> getCreatedAssetDescriptions() {
        return assetNames;
    }

    /**
     * Returns null when no template is attached. A template that fails to parse becomes an
     * unchecked exception carrying the resource message, with the cause attached.
     */
    protected TestCase getTemplateTestCase() {
        TestCase result = null;

        if (session.getTestTemplate() != null) {
            try {
                result = TestCase.loadTestCase(TestCase.openTestCaseDocFromStringBuffer(session.getTestTemplate(), ""), null);
            } catch (TestDefException | IOException | SAXException e) {
                throw new RuntimeException(ModulePathfinder.resources.get("pathfinder.server.console.AbstractExpandedBaselineBuilder.template.load.error"), e);
            }
        }

        return result;
    }
    
    /**
     * Looks for nodes whose key matches the placeholder label, ignoring case, and whose type is
     * NoTransNode. Exactly one such node must exist. None raises ERR_MISSING_PLACE_HOLDER, and two
     * or more raise ERR_DUPLICATE_PLACE_HOLDER. A node with the label but another type is not
     * counted. A null template returns null without checking.
     */
    public static TestNode validateAndRetrievePlaceholderStep(final TestCase testCaseTemplate) throws PathfinderException {
        int noOfOccurrences = 0;
        if(testCaseTemplate == null) {
            return null;
        }

        Map<String, TestNode> nodes = testCaseTemplate.getNodes();
        final String placeholderNodeLabel = ModulePathfinder.resources.get("pathfinder.baseline.cai.placeholder.name");
        final String doNothingNodeType = "com.obvelor.lisa.test.NoTransNode";
        TestNode placeholderNode = null;
        
        for(Map.Entry<String, TestNode> entry : nodes.entrySet()) {
            String name = entry.getKey();
            TestNode node = entry.getValue();
            if(placeholderNodeLabel.equalsIgnoreCase(name)) {
                if(node.getType().equals(doNothingNodeType)) {
                    ++noOfOccurrences;
                    if(noOfOccurrences == 1 && placeholderNode == null) {
                        placeholderNode = node;
                    }
                }
            }
        }
        
        if(noOfOccurrences == 0) {
            final String errorMsgToLog = "AbstractBaselineBuilder::validateAndRetrievePlaceholderStep, throwing error";
            final String detailErrorMsg = ModulePathfinder.resources.get("pathfinder.baseline.cai.placeholder.not.exists.error");
            log.error(errorMsgToLog + "0=" + detailErrorMsg);
            throw new PathfinderException(ErrorCode.ERR_MISSING_PLACE_HOLDER, detailErrorMsg);
        } else if(noOfOccurrences > 1) {
            final String errorMsgToLog = "AbstractBaselineBuilder::validateAndRetrievePlaceholderStep, throwing error";
            final String detailErrorMsg = ModulePathfinder.resources.get("pathfinder.baseline.cai.placeholder.more.than.1.error"); 
            log.error(errorMsgToLog + "1=" + detailErrorMsg);
            throw new PathfinderException(ErrorCode.ERR_DUPLICATE_PLACE_HOLDER, detailErrorMsg);
        }

        return placeholderNode;

    }

    /**
     * A name wrapped in double quotes loses the quotes and keeps its case. Any other name is
     * uppercased. For example, "\"Orders\"" gives Orders, and orders gives ORDERS.
     */
    public static String getDbTableName(String name) {
        String dbName = name;
        if (name.startsWith("\"") && name.endsWith("\"")) {
            dbName = name.substring(1, name.length() - 1);
        } else {
            dbName = name.toUpperCase();
        }
        return dbName;
    }

    /**
     * Builds a catalog query that lists the table's column names in column-position order. The
     * step uses the connection pool and saves the response of property lisa.<nodeName>.rsp into
     * the column-list property. Returns null for an empty or null table name, or for an
     * unrecognised driver.
     */
    public static JDBCNode createJDBCParamStep(String nodeName, String driver, String connection, String user, String password, String tableName) {
        if (tableName == null || tableName.isEmpty()) {
            return null;
        }
        String sqlStatement = "";
        // Drivers are tested in order, Derby, DB2, Oracle, then SQL Server, and the first
        // substring match wins.
        if (driver.contains(DERBYDRIVER)) {
            sqlStatement = "select COLUMNNAME FROM sys.systables t, sys.syscolumns";
            sqlStatement += " WHERE TABLEID = REFERENCEID and tablename = '";
            sqlStatement += getDbTableName(tableName);
            sqlStatement += "'";
            sqlStatement += " ORDER BY COLUMNNUMBER ASC";

        } else if (driver.contains(DB2DRIVER)) {
            sqlStatement = "select colname from syscat.columns where tabname= ";
            sqlStatement += "'";
            sqlStatement += getDbTableName(tableName);
            sqlStatement += "'";
            sqlStatement += " order by colno asc";

        } else if (driver.contains(ORACLEDRIVER)) {
            sqlStatement = "select column_name FROM USER_TAB_COLUMNS WHERE table_name = ";
            sqlStatement += "'";
            sqlStatement += getDbTableName(tableName);
            sqlStatement += "'";
            sqlStatement += " order by column_id asc";
        } else if (driver.contains(SQLSERVERDRIVER) || driver.contains(SQLSERVERJTDSDRIVER)) {
            sqlStatement = "select column_name from INFORMATION_SCHEMA.COLUMNS where TABLE_NAME= ";
            sqlStatement += "'";
            // strip surrounding double quotes, keep the case as given
            if (tableName.startsWith("\"") && tableName.endsWith("\"")) {
                sqlStatement += tableName.substring(1, tableName.length() - 1);
            } else {
                sqlStatement += tableName;
            }
            sqlStatement += "'";
            sqlStatement += " order by ORDINAL_POSITION asc";
        } else {
            return null;
        }
        JDBCNode step = new JDBCNode();
        step.setName(nodeName);
        step.setConnect(connection);
        step.setDriver(driver);
        step.setUser(user);
        step.setPassword(password);
        step.setUseConnectionPool(true);
        step.setResultSet(true);
        step.setSql(sqlStatement);
        Vector<FilterInterface> filters = step.getFilters();
        FilterSaveResponse resultSet = new FilterSaveResponse();
        resultSet.setValueToFilterPropKey("lisa." + nodeName + ".rsp");
        resultSet.setPropKey(JDBC_RESULT_SET);
        filters.add(resultSet);
        return step;
    }

    /**
     * Same as the list overload, but the names come from splitting on commas without trimming. For
     * example, "ID, NAME" gives "ID" and " NAME", with its leading space.
     */
    public static NoTransNode createParseParameStep(String nodeName, String paramList) {

        NoTransNode step = new NoTransNode();
        step.setName(nodeName);
        Vector<FilterInterface> filters = step.getFilters();
        String[] params = paramList.split(",");
        for (int i = 0; i < params.length; i++) {
            ResultSetValueFilter filter = new ResultSetValueFilter();
            filter.setValueToFilterPropKey(JDBC_RESULT_SET);
            filter.setRow(i);
            filter.setProp(params[i]);
            filters.add(filter);
        }
        return step;
    }

    /**
     * On an SQL error the test fails. The connection pool is not used, and the step carries a
     * row-count assertion that continues on mismatch. Its documentation is the resource text, a
     * blank line, and then the source SQL.
     */
    public static JDBCNode createJDBCValidationStep(String nodeName, String driver, String connection, String user, String password, String sqlStatement,
            String sqlType, String sourceSql) {

        JDBCNode step = new JDBCNode();
        step.setName(nodeName);
        step.setConnect(connection);
        step.setDriver(driver);
        step.setUser(user);
        step.setPassword(password);
        step.setSql(sqlStatement);

        step.setOnSQLError("fail");
        step.setUseConnectionPool(false);
        step.setResultSet(true);

        AssertResultSet jdbcResultAssertion = new AssertResultSet();
        jdbcResultAssertion.setThen("continue");
        jdbcResultAssertion.setHasWarnings(false);
        // "-1" places no upper bound on the row count.
        jdbcResultAssertion.setRowsNoMore("-1");
        // Every SQL type except delete must return at least one row. A delete, compared in any
        // case, or a null type needs zero rows.
        if (sqlType != null && !sqlType.equalsIgnoreCase("delete")) {
            jdbcResultAssertion.setRowsAtLeast("1");
        } else {
            jdbcResultAssertion.setRowsAtLeast("0");
        }
        jdbcResultAssertion.setName("Ensure Result Set Size");
        jdbcResultAssertion.setAssertTrue(false);
        step.getAssertions().add(jdbcResultAssertion);

        String documentStr = ModulePathfinder.resources.get("pathfinder.baseline.jdbc.source");
        documentStr += "\r\n\r\n";
        step.setDocumentation(documentStr + sourceSql);

        return step;
    }

    /**
     * Walks back through else links level times. On each pass it finds a node whose else node
     * names the current node. For example, with A→B→C and level 2, starting at C it finds B, then
     * A. It stops early when no predecessor exists, and it returns the given node when level is 0
     * or less.
     */
    protected TestNode getFirstNodeForStep(TestCase testCase, TestNode node, int level) {
        if (level > 0) {
            Map<String, TestNode> nodes = testCase.getNodes();
            if (node != null && nodes.size() > 0) {
                Iterator<String> keys = nodes.keySet().iterator();
                while (keys.hasNext()) {
                    String key = keys.next();
                    TestNode tn = nodes.get(key);
                    if (tn != null && tn.getElseNode().equals(node.getName())) {
                        node = tn;
                        if (--level > 0) {
                            node = getFirstNodeForStep(testCase, node, level);
                        }
                        break;
                    }
                }
            }
        }
        return node;
    }

    /**
     * The path is followed one segment at a time, taking the first child with a matching name. The
     * first text child of the node reached is replaced. For "/a/b/text()", dropping the first
     * character and the "/text()" ending leaves ["a","b"]. Any parse or transform exception
     * returns the original text unchanged.
     */
    public String xmlReplace(String orignalStr, String xPath, String replacement) {
        String defaultString = orignalStr;
        if (XmlPayload.looksLikeXML(defaultString)) {
            try {
                Document doc = XMLUtils.openXMLDocFromStrBuffer(orignalStr);
                String xmlPath = xPath.substring(1);
                // 7 is the length of "/text()".
                if (xmlPath.endsWith("/text()")) {
                    xmlPath = xmlPath.substring(0, xmlPath.length() - 7);
                }
                String[] path = xmlPath.split("/");
                Node node = doc;
                Node nfound = null;
                for (int i = 0; i < path.length; i++) {
                    NodeList kids = node.getChildNodes();
                    nfound = null;
                    for (int j = 0; j < kids.getLength(); j++) {
                        if (kids.item(j).getNodeName().equals(path[i])) {
                            nfound = kids.item(j);
                            break;
                        }
                    }
                    node = nfound;
                    if (node == null) {
                        break;
                    }
                }

                // When the path is not found, or the node has no text child, the text stays the
                // same. The document is still re-serialized below.
                if (node != null) {
                    NodeList kids = node.getChildNodes();
                    for (int i = 0; i < kids.getLength(); i++) {
                        if (kids.item(i).getNodeType() == Node.TEXT_NODE) {
                            kids.item(i).setNodeValue(replacement);
                            break;
                        }
                    }
                }

                // Serialize the document back to a single-line string.
                TransformerFactory tf = TransformerFactory.newInstance();
                Transformer transformer = tf.newTransformer();
                transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
                StringWriter writer = new StringWriter();
                transformer.transform(new DOMSource(doc), new StreamResult(writer));
                // Line breaks are removed even when nothing was replaced, so a multi-line input
                // comes back on one line.
                defaultString = writer.getBuffer().toString().replaceAll("\n|\r", "");

            } catch (ParserConfigurationException e) {
            } catch (SAXException e) {
            } catch (IOException e) {
            } catch (TransformerConfigurationException e) {
            } catch (TransformerException e) {
            }
        }
        return defaultString;
    }

    /**
     * The path is dot-separated. A "$" segment is skipped, "name[i]" picks object i of the array
     * at name, and the last segment is the key set to the replacement as a string. For example,
     * "$.items[1].price" sets price in the second element of items. Any exception, such as a
     * missing key, returns the original text.
     */
    public String jsonReplace(String origStr, String xPath, String replacement) {
        String defaultStr = origStr;
        if (origStr == null || origStr.isEmpty()) {
            return defaultStr;
        }
        if (xPath == null || xPath.isEmpty()) {
            return defaultStr;
        }
        if (JSONPayload.looksLikeJSON(origStr)) {
            try {
                String[] parsedPaths = xPath.trim().split("\\.");
                Object json = null;
                // A top-level array never changes: the first cast to JSONObject throws, or, with
                // no intermediate segments, the target is not a JSONObject.
                if (origStr.trim().startsWith("[") && origStr.trim().endsWith("]")) {
                    json = new JSONArray(origStr);
                } else {
                    json = new JSONObject(origStr);
                }
                Object targetObj = json;
                for (int i = 0; i < parsedPaths.length - 1; i++) {
                    String itemPath = parsedPaths[i];
                    if (itemPath.trim().equals("$")) {
                        continue;
                    }
                    // lastIndexOf > 0 requires a name before the bracket, so a bare "[0]" is read
                    // as an object key.
                    if (itemPath.trim().endsWith("]") && itemPath.lastIndexOf("[") > 0) {
                        int place = itemPath.lastIndexOf("[");
                        String number = itemPath.substring(place + 1, itemPath.length() - 1);
                        String jsonStr = itemPath.substring(0, place);
                        targetObj = ((JSONObject) targetObj).get(jsonStr);
                        targetObj = ((JSONArray) targetObj).getJSONObject(Integer.parseInt(number));
                    } else {
                        targetObj = ((JSONObject) targetObj).get(itemPath);
                    }
                }
                if (targetObj != null && targetObj instanceof JSONObject) {
                    ((JSONObject) targetObj).put(parsedPaths[parsedPaths.length - 1], replacement);
                    // The result is org.json's compact serialization, so the original layout is
                    // lost.
                    defaultStr = ((JSONObject) json).toString();
                }
            } catch (Exception ex) {

            }
        }
        return defaultStr;
    }

    /**
     * True only for REST over HTTP, web services over HTTP, and web services over HTTPS.
     */
    public Boolean verifyFrameCategory(TransactionFrame frame) {
        if (frame.getCategory() == TransactionFrame.CATEGORY_REST_HTTP) {
            return true;
        }
        if (frame.getCategory() == TransactionFrame.CATEGORY_WS_HTTP) {
            return true;
        }
        if (frame.getCategory() == TransactionFrame.CATEGORY_WS_HTTPS) {
            return true;
        }
        return false;
    }

    /**
     * For each path, a non-empty JSON filter name wins over an XML one, and entries with neither
     * are skipped. Both maps are cleared only when the step is non-null and there was at least one
     * entry. The local filterName hides the static field of the same name.
     */
    public void addFilters4Response(TestNode step) {
        if (step != null && respFilters != null && respFilters.size() >= 1) {
            Set<String> jsonPathKeys = respFilters.keySet();
            for (String key : jsonPathKeys) {
                Map<String, String> filterItem = respFilters.get(key);
                String filterName = filterItem.get(jsonFilter);
                if (filterName != null && !filterName.isEmpty()) {
                    TestCaseBuilder.addJSONXPathFilter(step, key, filterName);
                } else {
                    filterName = filterItem.get(xmlFilter);
                    if (filterName != null && !filterName.isEmpty()) {
                        TestCaseBuilder.addXPathFilter(step, key, filterName);
                    }
                }
            }
            respFilters.clear();
            respValueMap.clear();
        }
    }

    /**
     * Collects the paths the node's assertions ignore, then turns every bracketed index into a
     * dot. For example, "items[0].id" becomes "items..id". The companion is added only when at
     * least one path was found.
     */
    public void adjustAssertionAndGlobalCompanion(TestCase testCase, TestNode node) {
        Set<String> ignoreJSONPath = new HashSet<String>();
        PathfinderAssetBuilder.assertionIgnoreXpathfilter(node, ignoreJSONPath);
        if (ignoreJSONPath.size() > 0) {
            IgnoredJsonNodesCompanion jsonNodeCompanion = new IgnoredJsonNodesCompanion();
            String[] ignoreJSONPathArray = new String[ignoreJSONPath.size()];
            ignoreJSONPath.toArray(ignoreJSONPathArray);
            for (int i = 0; i < ignoreJSONPathArray.length; i++) {

                ignoreJSONPathArray[i] = ignoreJSONPathArray[i].replaceAll("\\[[0-9]*\\]", ".");
            }
            jsonNodeCompanion.setIgnoredNamesList(ignoreJSONPathArray);
            testCase.getCompanions().add(jsonNodeCompanion);
        }
    }

    /** Replaces the first "/value" that is a whole URL path segment with "/replacement", both taken literally. */
    public static String replacePathSegment(String text, String value, String replacement) {
        // The lookahead stops a partial match. For example, with value "42" and replacement
        // "{{id}}", "/users/42/orders" becomes "/users/{{id}}/orders", while "/users/420" is left
        // alone because "0" can continue a segment.
        return text.replaceFirst(Pattern.quote("/" + value) + PATH_SEGMENT_END, Matcher.quoteReplacement("/" + replacement));
    }
}
