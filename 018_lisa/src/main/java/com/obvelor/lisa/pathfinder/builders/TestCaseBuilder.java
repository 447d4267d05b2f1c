/*
 * Turns recorded transaction frames into a test case and its configuration, giving each step a
 * unique name, filters that pull response values into properties, and assertions that compare
 * later responses with the recorded ones. Each frame is added through addStep, which wraps it in a
 * TestStepBuilder whose response is parsed once into a path-to-value map. Later calls on that step
 * builder look values up in the map, register them as parameters or properties in the outer
 * builder, and attach filters or assertions to the step's TestNode. buildTestCase then chains the
 * steps in the order they were added. The operation flags and the build session are static, so
 * they are shared by every builder in the process.
 */
package com.obvelor.lisa.pathfinder.builders;

import com.ca.lisa.apptest.json.AssertJSONContains;
import com.ca.lisa.apptest.json.AssertJSONEquals2;
import com.ca.lisa.apptest.json.FilterJSONGet;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.dynexec.CheckInvocationEx;
import com.obvelor.lisa.pathfinder.ModulePathfinder;
import com.obvelor.lisa.pathfinder.ParameterItem;
import com.obvelor.lisa.pathfinder.PathfinderUtils;
import com.obvelor.lisa.pathfinder.builders.parameter.ParamElement;
import com.obvelor.lisa.remote.client.utils.TransactionFrameUtils;
import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.remote.utils.StringUtils;
import com.obvelor.lisa.repo.ConfigEditSession;
import com.obvelor.lisa.test.AssertDiffEngine;
import com.obvelor.lisa.test.AssertPropsEqual;
import com.obvelor.lisa.test.Configuration;
import com.obvelor.lisa.test.FailTestCaseCompanion;
import com.obvelor.lisa.test.FilterInterface;
import com.obvelor.lisa.test.FilterParseOutByExpression;
import com.obvelor.lisa.test.FilterProperty2Property;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.xml.FilterXMLXPath;
import com.obvelor.lisa.xml.payload.XmlPayload;
import com.obvelor.lisa.xml.xmldiff.XMLDiffOptions;
import com.obvelor.lisa.xml.xmldiff.assertion.GraphicalXMLDiffAssertion;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Represents a test case build session.
 * 
 * Call {@link #createTestCase()} to get a new test case definition.
 * Also call {@link #getConfigBuilder()} to get the test config definition.
 */
public class TestCaseBuilder {
    public static final @NonNls String copyrightNotice = "Copyright 2013 Example Corp. All rights reserved";
    /**
     * Cut-off used by getShortName: names shorter than 30 characters are kept as they are, and
     * long names with no shorter form are cut to 27 characters plus "...".
     */
    private static final int MAX_DISPLAY_LENGTH = 30;
    /**
     * One formatter shared by all builders; getTimestamp is synchronized because SimpleDateFormat
     * is not thread-safe.
     */
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMdd-HHmmssSSS"); //$NON-NLS-1$
    /**
     * Property placeholder that the generated XML diff assertion compares the recorded control XML
     * against.
     */
    private static final String LAST_RESPONSE = "{{LASTRESPONSE}}"; //$NON-NLS-1$
    /**
     * Config key under which ensureXmlDiffOptions stores the serialised default XML diff options.
     */
    private static final String LISA_BASELINE_XML_DIFF_CONFIG = "lisa.baseline.xmldiff.config"; //$NON-NLS-1$

    final String m_baseName;
    /**
     * Set once per builder and copied into the config builder, so the test name and the
     * configuration name share the same suffix.
     */
    final String m_timeStamp;
    /**
     * Steps in the order they were added; buildTestCase chains them in this order, and the first
     * and last step getters read its ends.
     */
    final List<TestStepBuilder> m_steps = new ArrayList<TestStepBuilder>();
    /**
     * Names already handed out by addStepName, used to keep step names unique within this builder.
     */
    final Set<String> m_stepNames = new HashSet<String>();
    final TestConfigBuilder m_configBuilder;
    /**
     * Parameter key to item, in insertion order, so the key-suffix scans find the earliest
     * matching entry first.
     */
    protected final LinkedHashMap<String, ParameterItem> parameters = new LinkedHashMap<String, ParameterItem>();
    /**
     * Reverse index from value to parameter; a later parameter with the same value replaces the
     * earlier one here but stays in parameters.
     */
    final Map<String, ParameterItem> valueParameters = new HashMap<String, ParameterItem>();
    /**
     * Property key to value; together with m_propertyValues it forms a forward and reverse cache
     * for the property lookups.
     */
    final Map<String, String> m_properties = new HashMap<String, String>();
    final Map<String, String> m_propertyValues = new HashMap<String, String>();
    /**
     * Counter built into every generated "cai.state" key so that keys stay distinct; it advances
     * each time a key is built, even when that key is not stored.
     */
    protected int m_tokenId;
    private Throwable m_error;
    /**
     * Static bit set shared by all builders: bits 8, 16 and 32 choose the response assertion's
     * "then" action, and bits 2 and 4 mark parameterisation levels.
     */
    private static long m_operationFlags = 0;
    private String m_httpAuthorizationEnc; //a specific field for HTTP basic Authorization encoded string
    private String documentation = "";
    /**
     * Static, so setting it through any builder changes it for every builder; addConfigProperty
     * reads it.
     */
    private static BuildSession m_buildSession = null;

    public TestCaseBuilder(String baseName) {
        this(baseName, new TestConfigBuilder());
    }

    /**
     * Builds the timestamp and pushes it into the given config builder so that the test and
     * configuration names match.
     */
    public TestCaseBuilder(String baseName, TestConfigBuilder configBuilder) {
        m_baseName = baseName;
        m_configBuilder = configBuilder;
        m_timeStamp = getTimestamp();
        m_configBuilder.setTimestamp(m_timeStamp);
        // Clears the static flags, so creating any builder resets flags that were set for the
        // others.
        m_operationFlags = 0;
    }

    /**
     * Returns only an empty test case named "<safe base name>_<timestamp>"; steps are attached
     * later by buildTestCase.
     */
    public TestCase createTestCase() {
        String testName = getTestName();
        TestCase testCase = new TestCase(testName);
        return testCase;
    }

    /**
     * Records a step for the frame and, when a response is available, stores it as a parameter
     * keyed "lisa.<step name>.rsp".
     */
    public void addStep(TestNode testStep, TransactionFrame sourceFrame,
            String response) {
        m_steps.add(new TestStepBuilder(testStep, sourceFrame));
        String key = "lisa." + testStep.getName()
                + ".rsp";
        // An explicit response overrides the frame's recorded one; a blank or null value stores no
        // parameter, though the step is still added.
        String value = (response == null) ? (sourceFrame.getResponse())
                : response;
        if (value != null && value.trim().length() > 0) {
            final ParameterItem param = new ParameterItem(key, value, false,
                    sourceFrame);
            parameters.put(param.getKey(), param);
            valueParameters.put(param.getValue(), param);
        }
    }

    /**
     * Builds a display name from the frame with spaces turned into underscores, then appends "-"
     * and a counter until the name is not in m_stepNames, and records the result.
     */
    public String addStepName(TransactionFrame frame) {
        String shortName = safeStepName(getShortName(frame));
        String uniqueName = shortName;
        int index = 1;
        while (m_stepNames.contains(uniqueName)) {
            uniqueName = shortName + "-" + index++; //$NON-NLS-1$
            index++;
        }
        m_stepNames.add(uniqueName);
        return uniqueName;
    }

    /**
     * Like the frame variant but starts from the given name as is, treating null as an empty name.
     */
    public String addStepName(String stepName) {
        String shortName = stepName;
        if (shortName == null) {
            shortName = ""; //$NON-NLS-1$
        }
        String uniqueName = shortName;
        int index = 1;
        while (m_stepNames.contains(uniqueName)) {
            uniqueName = shortName + "-" + index++; //$NON-NLS-1$
            index++;
        }
        m_stepNames.add(uniqueName);
        return uniqueName;
    }

    /**
     * Computes a unique name against a caller-supplied list but does not add it to that list, so
     * the caller must record it.
     */
    public static String getStepName(Vector<String> stepNames,
            TransactionFrame frame) {
        String shortName = safeStepName(getShortName(frame));
        String uniqueName = shortName;
        int index = 1;
        while (stepNames.contains(uniqueName)) {
            uniqueName = shortName + "-" + index++; //$NON-NLS-1$
            index++;
        }
        return uniqueName;
    }

    /**
     * Shortens a frame name for display by trying, in order: keep short or hyphen/space names,
     * last path segment for web frames, full name for EJB, last two dot segments, then truncation.
     */
    public static String getShortName(TransactionFrame frame) {
        String source = TransactionFrameUtils.getName(frame);

        // A null or short name is returned unchanged, so callers may receive null here.
        if (source == null || source.length() < MAX_DISPLAY_LENGTH)
            return source;
        if (source.indexOf('-') != -1 || source.indexOf(' ') != -1)
            return source;
        if (source.endsWith("/")) { //$NON-NLS-1$
            source = source.substring(0, source.length() - 1);
        }
        int idx = source.lastIndexOf("/"); //$NON-NLS-1$
        // Web example: "/shop/api/v1/orders/items/list/" (31 characters) loses its trailing slash
        // and becomes "list".
        if (TransactionFrameUtils.isWebOrWebService(frame) && (idx != -1))
            return source.substring(idx + 1);
        if (frame.getCategory() == TransactionFrame.CATEGORY_EJB)
            return source;
        // Example: "org.example.pkg.OrderService.placeOrder" (39 characters) finds the last two
        // dots and returns "OrderService.placeOrder".
        idx = source.lastIndexOf("."); //$NON-NLS-1$
        if (idx != -1) {
            int prevDotIdx = source.lastIndexOf(".", idx - 1); //$NON-NLS-1$
            if (prevDotIdx != -1) {
                return source.substring(prevDotIdx + 1);
            }
        }
        // Reached only when the name has no slash usable for web frames and fewer than two dots; a
        // 40-character name becomes its first 27 characters plus "...".
        if (source.length() + 3 > MAX_DISPLAY_LENGTH)
            return source.substring(0, MAX_DISPLAY_LENGTH - 3) + "..."; //$NON-NLS-1$
        return source;
    }

    public void setError(Throwable t) {
        m_error = t;
    }

    public Throwable getError() {
        return m_error;
    }

    public TestStepBuilder getFirstStep() {
        return m_steps.isEmpty() ? null : m_steps.get(0);
    }

    public TestStepBuilder getLastStep() {
        return m_steps.isEmpty() ? null : m_steps.get(m_steps.size() - 1);
    }

    /**
     * Returns the first step whose source frame is REST over HTTP or a web service over HTTP or
     * HTTPS, or null if there is none.
     */
    public TestStepBuilder getFirstRestWSStep() {
        if (m_steps.isEmpty())
            return null;
        for (TestStepBuilder stepBuilder : m_steps) {
            if (stepBuilder.getSourceFrame().getCategory() == TransactionFrame.CATEGORY_REST_HTTP ||
                stepBuilder.getSourceFrame().getCategory() == TransactionFrame.CATEGORY_WS_HTTP ||
                stepBuilder.getSourceFrame().getCategory() == TransactionFrame.CATEGORY_WS_HTTPS) {
                return stepBuilder;
            }
        }
        return null;
    }

    /**
     * Returns the live list, so changes made by the caller affect what buildTestCase produces.
     */
    public List<TestStepBuilder> getStepState() {
        return m_steps;
    }

    public TestConfigBuilder getConfigBuilder() {
        return m_configBuilder;
    }

    /**
     * Adds every step node to the given test case and returns it, or returns null when there are
     * no steps or an index error occurs.
     */
    public TestCase buildTestCase(TestCase testCase) throws TestDefException {
        if (m_steps.isEmpty())
            return null;

        try {
            for (int i = 0; i < m_steps.size(); i++) {
                TestNode testStep = m_steps.get(i).m_testStep;
                testCase.addNode(-1, testStep);
                // Each step's else node names the next step, so steps run as one linear chain in
                // the order they were added.
                if (i > 0) {
                    m_steps.get(i - 1).m_testStep
                            .setElseNode(testStep.getName());
                }
            }
            // Added after all nodes, followed by setUIDs, so identifiers cover every node that was
            // inserted.
            testCase.getCompanions().add(new FailTestCaseCompanion());
            testCase.setUIDs();

        } catch (IndexOutOfBoundsException iobe) {
            iobe.printStackTrace();
            return null;
        }

        return testCase;
    }

    /**
     * Inserts the recorded steps into a template right after the placeholder node and renames the
     * template with this builder's test name.
     */
    public TestCase buildTestCase(TestCase templateTestCase,
            TestNode placeholderNode) throws TestDefException {
        if (m_steps.isEmpty())
            return null;

        try {
            String testName = getTestName();
            templateTestCase.setName(testName);

            // Insertion starts at the position after the placeholder, so the new nodes follow it.
            int indexPositionToAddNode = templateTestCase
                    .indexOf(placeholderNode);

            indexPositionToAddNode++;

            templateTestCase.setIndexPositionToAddNodes(indexPositionToAddNode);

            // Saved before the loop because the loop overwrites the placeholder's else node with
            // the first new step.
            String nodeNextToPlaceholder = placeholderNode.getElseNode();

            TestNode lastNode = placeholderNode;

            for (int i = 0; i < m_steps.size(); i++) {
                TestNode testStep = m_steps.get(i).getStep();
                templateTestCase.addNode(testStep);
                lastNode.setElseNode(testStep.getName());
                lastNode = testStep;
            }

            // Reconnects the last inserted step to whatever the placeholder pointed to, so the
            // rest of the template's flow is kept.
            if (nodeNextToPlaceholder != null && lastNode != placeholderNode) {
                lastNode.setElseNode(nodeNextToPlaceholder);
            }

            templateTestCase.getCompanions().add(new FailTestCaseCompanion());

            templateTestCase.setUIDs();

        } catch (IndexOutOfBoundsException iobe) {
            iobe.printStackTrace();
            return null;
        }

        return templateTestCase;
    }

    /**
     * Example: base name "my svc/v1" gives "my_svc_v1_" followed by the timestamp.
     */
    private String getTestName() {
        return safeName(m_baseName) + "_" + m_timeStamp;
    }

    /**
     * Returns the key of an existing parameter with exactly this value if there is one; otherwise
     * stores a new parameter keyed "cai.state.<step>.<token>.null".
     */
    private String addParameter(TestNode fromStep,
            TransactionFrame sourceFrame, String value, boolean isDataset) {
        // Every "Test_" is removed, so a step named "Test_Login" contributes "Login" and gives a
        // key such as "cai.state.Login.0.null".
        final String stepName = fromStep.getName().replace("Test_", ""); // TODO:
                                                                         // this
                                                                         // is a
                                                                         // hack
        final String key = "cai.state" + "." + safeName(stepName)
                + "." + (m_tokenId++) + "." + "null";

        // Exact, case-sensitive value match through the reverse index; the token id has already
        // advanced either way.
        ParameterItem targetParam = valueParameters.get(value);
        if (targetParam == null) {
            targetParam = new ParameterItem(key, value, isDataset, sourceFrame);
            parameters.put(targetParam.getKey(), targetParam);
            valueParameters.put(targetParam.getValue(), targetParam);
        }

        return targetParam.getKey();
    }

    /**
     * Builds a key ending in inputKey and stores a new parameter unless an existing key ends with
     * inputKey (ignoring case) and its value matches, ignoring case.
     */
    private String addParameter(TestNode fromStep,
            TransactionFrame sourceFrame, String inputKey, String value,
            boolean isDataset) {
        final String stepName = fromStep.getName().replace("Test_", ""); // TODO:
                                                                         // this
                                                                         // is a
                                                                         // hack
        final String key = "cai.state" + "." + safeName(stepName)
                + "." + (m_tokenId++) + "." + inputKey;

        for (Map.Entry<String, ParameterItem> entry : this.parameters.entrySet()) {
            if (entry.getKey().toUpperCase().endsWith(inputKey.toUpperCase())) {
                // A stored null value matches only a null input value, and a null input never
                // matches a non-null stored value.
                if (entry.getValue().getValue() == null) {
                    if (value == null) {
                        return key;
                    }
                    continue;
                } else if (entry.getValue().getValue().equalsIgnoreCase(value)) {
                    // On a match the method returns without storing anything in either map.
                    return key;
                }
            }
        }

        final ParameterItem param = new ParameterItem(key, value, isDataset,
                sourceFrame);
        parameters.put(param.getKey(), param);
        valueParameters.put(param.getValue(), param);
        return param.getKey();
    }

    /**
     * Stores under the caller's key and indexes by value; an existing entry with the same key or
     * value is replaced.
     */
    public String addParameter(String key, ParameterItem value) {
        parameters.put(key, value);
        valueParameters.put(value.getValue(), value);
        return key;
    }

    public LinkedHashMap<String, ParameterItem> getParameters() {
        return parameters;
    }

    /**
     * Exact value lookup through the reverse index; returns null when the value was never
     * registered.
     */
    public String findParameterByValue(final String value) {
        if (valueParameters.get(value) == null) {
            return null;
        }
        return valueParameters.get(value).getKey();
    }

    /**
     * With an input key, returns the first parameter, in insertion order, whose key ends with that
     * key (ignoring case) and whose value is equal ignoring case, with null matching only null.
     */
    public String findParameterByValue(String inputKey, final String value) {
        if (inputKey == null || inputKey.isEmpty()) {
            return findParameterByValue(value);
        }
        for (Map.Entry<String, ParameterItem> entry : this.parameters.entrySet()) {
            if (entry.getKey().toUpperCase().endsWith(inputKey.toUpperCase())) {
                if (entry.getValue().getValue() == null) {
                    if (value == null) {
                        return entry.getKey();
                    }
                    continue;
                } else if (entry.getValue().getValue().equalsIgnoreCase(value)) {
                    return entry.getKey();
                }
            }
        }
        return null;
    }

    /**
     * Always returns a newly built key, but records the key and value only when the value is not
     * already cached, so repeated values leave the first key in the maps.
     */
    public String addPathfinderProperty(String stepName, String value) {
        final String key = "cai.state" + "." + safeName(stepName)
                + "." + (m_tokenId++) + "." + "null";
        if (m_propertyValues.get(value) == null) {
            m_properties.put(key, value);
            m_propertyValues.put(value, key);
        }
        return key;
    }

    public String addPathfinderProperty(TestNode fromStep, String value) {
        final String stepName = fromStep.getName().replace("Test_", ""); // TODO:
                                                                         // this
                                                                         // is a
                                                                         // hack
        return addPathfinderProperty(stepName, value);
    }

    /**
     * Stores into m_properties only and not the reverse map, so findPropertyByValue(value) will
     * not find it, while the key-suffix lookup will.
     */
    public String addPathfinderProperty(String stepName, String inputKey,
            String value) {
        final String key = "cai.state" + "." + safeName(stepName)
                + "." + (m_tokenId++) + "." + inputKey;

        // On a key-suffix and case-insensitive value match, the new key is returned without being
        // stored.
        for (Map.Entry<String, String> entry : this.m_properties.entrySet()) {
            if (entry.getKey().toUpperCase().endsWith(inputKey.toUpperCase()))
                if (entry.getValue().equalsIgnoreCase(value))
                    return key;
        }

        m_properties.put(key, value);
        return key;
    }

    public String addPathfinderProperty(TestNode fromStep, String inputKey,
            String value) {
        final String stepName = fromStep.getName().replace("Test_", ""); // TODO:
                                                                         // this
                                                                         // is a
                                                                         // hack
        return addPathfinderProperty(stepName, inputKey, value);
    }

    /**
     * Registers the key and value in the configuration and returns its "{{key}}" placeholder; with
     * a JDBC-validate build session the value is not added to the local caches.
     */
    public String addConfigProperty(String key, String value) {
        //check if it is using JDBC validate
        if ((m_buildSession!= null) && m_buildSession.isJdbcValidate()){ //do not cache the value
        	return m_configBuilder.addParameter(key, value);
        }else{
        	//cache the values
        	m_properties.put(key, value);
        	m_propertyValues.put(value, key);
        	return m_configBuilder.addParameter(key, value);
        }
    }
    
    /**
     * Always caches the pair locally, then passes the ignore flag through to the configuration.
     */
    public String addConfigProperty(String key, String value, boolean ignore) {
        m_properties.put(key, value);
        m_propertyValues.put(value, key);
        return m_configBuilder.addParameter(key, value, ignore);
    }

    public String findPropertyByValue(String value) {
        return m_propertyValues.get(value);
    }

    /**
     * With an input key, returns the first property whose key ends with it (ignoring case) and
     * whose value matches ignoring case.
     */
    public String findPropertyByValue(String inputKey, String value) {
        if (inputKey == null || inputKey.isEmpty()) {
            return findPropertyByValue(value);
        }
        for (Map.Entry<String, String> entry : this.m_properties.entrySet()) {
            if (entry.getKey().toUpperCase().endsWith(inputKey.toUpperCase()))
                if (entry.getValue().equalsIgnoreCase(value))
                    return entry.getKey();
        }
        return null;
    }

    public String findPropertyByKey(String key) {
        return m_properties.get(key);
    }

    /**
     * Holds the test configuration that recorded values are moved into as properties.
     */
    public static class TestConfigBuilder {

        Configuration m_config = new Configuration();
        /**
         * Overwritten by the outer builder's constructor so that both share one timestamp.
         */
        String m_timeStamp = TestCaseBuilder.getTimestamp();

        public void setTimestamp(String timeStamp) {
            m_timeStamp = timeStamp;
        }

        /**
         * The configuration is stored under "<base name>_<timestamp>", the same name pattern as
         * the test case.
         */
        public void addToPfi(PfiFile pfiFile, String baseName)
                throws IOException {
            pfiFile.addConfiguration(baseName + "_" + m_timeStamp, m_config);
        }

        /**
         * Writes the property only when the key is absent, so the first value for a key wins; the
         * "{{key}}" placeholder is returned in either case.
         */
        public String addParameter(String key, String value) {
            final ParameterList params = getParameters();
            if (!params.containsKey(key)) {
                // The edit session is closed by try-with-resources once the property has been
                // written.
                try (ConfigEditSession session = new ConfigEditSession(m_config)) {
                    session.toProperty(key, value);
                }
            }
            return "{{" + key + "}}";
        }

        public String addParameter(String key, String value, boolean ignore) {
            final ParameterList params = getParameters();
            if (!params.containsKey(key)) {
                try (ConfigEditSession session = new ConfigEditSession(m_config)) {
                    session.toProperty(key, value, ignore);
                }
            }
            return "{{" + key + "}}";
        }

        public Configuration getConfiguration() {
            return m_config;
        }

        /**
         * Returns null, after printing the stack trace, when the configuration cannot supply its
         * properties.
         */
        public ParameterList getParameters() {
            try {
                return m_config.getProps(null);
            } catch (TestDefException e) {
                e.printStackTrace();
                return null;
            }
        }

        /**
         * returns url with properties instead of hard-coded server/port
         * 
         * @param url
         *            - full-form recorded url
         * @param serverKey
         *            - property key
         * @param portKey
         *            - property key
         */
        public String parameterizeURL(String url, String serverKey,
                String portKey) {
            // Rewriting is done inside an edit session that is closed before the result is
            // returned.
            try (ConfigEditSession session = new ConfigEditSession(m_config)) {
                return session.toUrlWithProperties(url, serverKey, portKey);
            }
        }
    }

    /**
     * represents a state of a test case builder for a certain transaction.
     */
    public class TestStepBuilder {
        final TestNode m_testStep;
        final TransactionFrame m_sourceFrame;
        /**
         * Response values keyed by path, built once per step; it is empty when the response is
         * neither JSON from a REST frame nor XML.
         */
        final Map<String, String> m_responseState;

        TestStepBuilder(TestNode testStep, TransactionFrame sourceFrame) {
            m_testStep = testStep;
            m_sourceFrame = sourceFrame;
            // JSON parsing is chosen only for REST HTTP frames whose response looks like JSON; all
            // other frames go through xmlToMap.
            if (	(m_sourceFrame.getCategory() == TransactionFrame.CATEGORY_REST_HTTP) && 
            		(PathfinderUtils.looksLikeJSON(sourceFrame.getResponse()) == true)
            ) {
            	m_responseState = PathfinderUtils.toJSONMap( sourceFrame.getResponse() );
            } else {
            	// Default, assume xml response.
            	m_responseState = xmlToMap(sourceFrame.getResponse());            	
            }            
        }

        public TestNode getStep() {
            return m_testStep;
        }

        public Map<String, String> getResponseState() {
            return m_responseState;
        }

        public String getFullResponse() {
            return m_sourceFrame.getResponse();
        }

        public TransactionFrame getSourceFrame() {
            return m_sourceFrame;
        }

        /**
         * Stores the value found at xpath as a dataset parameter and adds an XML XPath filter that
         * writes into that parameter's key; returns null when the path is not in the response.
         */
        public String addXPathFilter(TransactionFrame sourceFrame, String xpath) {
            final String value = m_responseState.get(xpath);
            if (value == null) {
                return null;
            }
            final String key = addParameter(m_testStep, sourceFrame, value,
                    true);
            if (key != null) {
                TestCaseBuilder.addXPathFilter(m_testStep, xpath, key);
            }
            return key;
        }

        public String addXPathXMLFilter(TransactionFrame sourceFrame,
                String inputKey, String xpath, String inProperty) {
            final String value = m_responseState.get(xpath);
            if (value == null) {
                return null;
            }

            final Vector<FilterInterface> vFilters = m_testStep.getFilters();
            final Iterator<FilterInterface> itr = vFilters.iterator();

            // If the step already has an XPath filter with the same query (ignoring case), its
            // property key is reused so that no duplicate filter is added.
            while (itr.hasNext()) {
                FilterInterface item = itr.next();
                if (item != null && item instanceof FilterXMLXPath) {
                    if (StringUtils.safeString(
                            ((FilterXMLXPath) item).getXPathQuery())
                            .equalsIgnoreCase(xpath)) {
                        return StringUtils.safeString(
                                ((FilterXMLXPath) item).getPropKey());
                    }
                }
            }

            // Without an input key the value is deduplicated by exact value; with one it goes
            // through the key-suffix match.
            String propertyKey = null;
            if (inputKey == null || inputKey.isEmpty()) {
                propertyKey = addParameter(m_testStep, sourceFrame, value,
                        false);
            } else {
                propertyKey = addParameter(m_testStep, sourceFrame, inputKey,
                        value, false);
            }
            if (propertyKey != null) {
                TestCaseBuilder.addXPathFilter(m_testStep, xpath, propertyKey,
                        inProperty);
            }
            return propertyKey;
        }

        /**
         * Same flow as addXPathXMLFilter but checks for and adds JSON get filters keyed by path.
         */
        public String addXPathJSONFilter(TransactionFrame sourceFrame,
                String inputKey, String xpath, String inProperty) {
            final String value = m_responseState.get(xpath);
            if (value == null) {
                return null;
            }

            final Vector<FilterInterface> vFilters = m_testStep.getFilters();
            final Iterator<FilterInterface> itr = vFilters.iterator();

            while (itr.hasNext()) {
                FilterInterface item = itr.next();
                if (item != null && item instanceof FilterJSONGet) {
                    if (StringUtils.safeString(((FilterJSONGet) item).getPath())
                            .equalsIgnoreCase(xpath)) {
                        return StringUtils
                                .safeString(((FilterJSONGet) item)
                                        .getValuePropertyName());
                    }
                }
            }

            String propertyKey = null;
            if (inputKey == null || inputKey.isEmpty()) {
                propertyKey = addParameter(m_testStep, sourceFrame, value,
                        false);
            } else {
                propertyKey = addParameter(m_testStep, sourceFrame, inputKey,
                        value, false);
            }
            if (propertyKey != null) {
                TestCaseBuilder.addJSONXPathFilter(m_testStep, xpath,
                        propertyKey, inProperty);
            }
            return propertyKey;
        }

        public void addExpressionFilter(String valueProperty,
                String outProperty, String leftExpr, String rightExpr) {
            TestCaseBuilder.addExpressionFilter(m_testStep, valueProperty,
                    outProperty, leftExpr, rightExpr);
        }

        public void addPropertyAssertion(String name, String first,
                String second, boolean assertTrue) {
            TestCaseBuilder.addPropertyAssertion(m_testStep, name, first,
                    second, assertTrue);
        }

        /**
         * Asserts against the parameterised response when pElement has a non-empty response
         * parameter map, otherwise against the raw recorded response.
         */
        public void addResponseAssertion(int category, int contentAssertion,
                int responseCompareMode, ParamElement pElement) {
            // Example: a null pElement, or one with an empty map, makes the assertion compare
            // against m_sourceFrame's recorded response.
            String expectedRsp = ((pElement == null)
                    || (pElement.getRspParamMap() == null)
                    || (pElement.getRspParamMap().size() == 0))
                    ? (m_sourceFrame.getResponse())
                    : (pElement.getParamRsp());
            TestCaseBuilder.addResponseAssertion(category, m_testStep,
                    expectedRsp, contentAssertion, responseCompareMode);
            // add a config property holding the default xml diff options
            ensureXmlDiffOptions();
        }

        public void addCheckInvocationAssert() {
            TestCaseBuilder.addCheckInvocationAssert(m_testStep);
        }

    }

    /**
     * Adds an expression filter that reads valueProperty and places the "{{outProperty}}"
     * placeholder between the left and right expressions.
     */
    public static void addExpressionFilter(TestNode testStep,
            String valueProperty, String outProperty, String leftExpr,
            String rightExpr) {
        FilterParseOutByExpression sessionIdFilter = new FilterParseOutByExpression();
        sessionIdFilter.setValueToFilterPropKey(valueProperty);
        sessionIdFilter.setExpression(new String[] { "", leftExpr, "{{" + outProperty + "}}", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                rightExpr, "" }); //$NON-NLS-1$
        testStep.getFilters().add(sessionIdFilter);
    }

    /**
     * The XPath query and target property are stored as named "xpathq" and "prop" parameters on
     * the filter.
     */
    public static void addXPathFilter(TestNode testStep, String xpath,
            String outProperty) {
        FilterXMLXPath xpathFilter = new FilterXMLXPath();
        xpathFilter.getParameters().addParameter(
                new Parameter(FilterXMLXPath.XPATH_Q_DESC, "xpathq", xpath, //$NON-NLS-1$
                        String.class));
        xpathFilter.getParameters().addParameter(
                new Parameter(FilterXMLXPath.PROPKEY_DESC, "prop", outProperty, //$NON-NLS-1$
                        String.class));
        testStep.getFilters().add(xpathFilter);
    }

    public static void addXPathFilter(TestNode testStep, String xpath,
            String outProperty, String inProperty) {
        FilterXMLXPath xpathFilter = new FilterXMLXPath();
        xpathFilter.getParameters().addParameter(
                new Parameter(FilterXMLXPath.XPATH_Q_DESC, "xpathq", xpath, //$NON-NLS-1$
                        String.class));
        xpathFilter.getParameters().addParameter(
                new Parameter(FilterXMLXPath.PROPKEY_DESC, "prop", outProperty, //$NON-NLS-1$
                        String.class));
        // A source property is set only when inProperty is non-empty; otherwise it is left unset.
        if (!StringUtils.isEmpty(inProperty)) {
            xpathFilter.setValueToFilterPropKey(inProperty);
        }
        testStep.getFilters().add(xpathFilter);
    }

    public static void addJSONXPathFilter(TestNode testStep, String xpath,
            String outProperty) {
        FilterJSONGet jsonXpathFilter = new FilterJSONGet();
        jsonXpathFilter.setPath(xpath);
        jsonXpathFilter.setValuePropertyName(outProperty);
        testStep.getFilters().add(jsonXpathFilter);
    }

    public static void addJSONXPathFilter(TestNode testStep, String xpath,
            String outProperty, String inProperty) {
        FilterJSONGet jsonXpathFilter = new FilterJSONGet();
        jsonXpathFilter.setPath(xpath);
        jsonXpathFilter.setValuePropertyName(outProperty);
        if (!StringUtils.isEmpty(inProperty)) {
            jsonXpathFilter.setValueToFilterPropKey(inProperty);
        }
        testStep.getFilters().add(jsonXpathFilter);
    }

    /**
     * Copies the value of fromProp into toProp when the step's filters run.
     */
    public static void addProp2PropFilter(TestNode testStep, String fromProp,
            String toProp) {
        FilterProperty2Property lastSessionIdFilter = new FilterProperty2Property();
        lastSessionIdFilter.setValueToFilterPropKey(fromProp);
        lastSessionIdFilter.setTo(toProp);
        testStep.getFilters().add(lastSessionIdFilter);
    }

    /**
     * Adds a property equality assertion whose action is "fail".
     */
    public static void addPropertyAssertion(TestNode testStep, String name,
            String first, String second, boolean assertTrue) {
        AssertPropsEqual propsEqualAssert = new AssertPropsEqual();
        propsEqualAssert.setAssertTrue(assertTrue);
        propsEqualAssert.setThen("fail"); //$NON-NLS-1$
        propsEqualAssert.setName(name);
        propsEqualAssert.setFirstProperty(first);
        propsEqualAssert.setSecondProperty(second);
        testStep.getAssertions().add(propsEqualAssert);
    }

    /**
     * Picks an assertion by response type: XML gets an XML diff, JSON gets a JSON equals or
     * contains check, and other text gets a plain diff except for categories 20 and 21; an empty
     * response adds nothing.
     */
    public static void addResponseAssertion(int transactionCategory,
            TestNode testStep, String response, int contentAssertion,
            int responseCompareMode) {
        String then = "fail"; //$NON-NLS-1$
        // Bits are checked in the order 8, 16, 32, so with flags 24 (8|16) the result is "fail";
        // with none of these bits set it stays "fail".
        if ((m_operationFlags & 8L) == 8L) {
            then = "fail"; //$NON-NLS-1$
        } else if ((m_operationFlags & 16L) == 16L) {
            then = "continue"; //$NON-NLS-1$
        } else if ((m_operationFlags & 32L) == 32L) {
            then = "continue (quiet)"; //$NON-NLS-1$
        }
        if (!StrUtil.isEmpty(response)) {
            if (XmlPayload.isWellFormedXML(response))
            {
                createXmlDiffAssert(testStep, response, then);
            } else if (PathfinderUtils.looksLikeJSON(response)) {
                // For JSON the flags are ignored and the action comes from contentAssertion: 2
                // gives "continue", 3 gives "continue (quiet)", and any other value gives "fail".
                then = "fail"; //$NON-NLS-1$
                if (contentAssertion == 2) {
                    then = "continue"; //$NON-NLS-1$
                } else if (contentAssertion == 3) {
                    then = "continue (quiet)"; //$NON-NLS-1$
                }

                // Compare mode 2 checks that the live response contains the recorded JSON; any
                // other mode checks that the two are equal, ignoring array order.
                if (responseCompareMode == 2) {
                    createJSONContainAssert(testStep, response, then);
                } else {
                    createJSONDiffAssert(testStep, response, then);
                }
            } else {
                if ((transactionCategory == 20)
                        || (transactionCategory == 21)) {
                    // HTTP/HTTPS, do not create assert
                } else {
                    createPlainTextAssert(testStep, response, then);
                }

            }
        }
        return;
    }

    public static void addCheckInvocationAssert(TestNode testStep) {
        CheckInvocationEx chie = CheckInvocationEx.makeDefault();
        testStep.getAssertions().add(chie);
    }

    /**
     * Compares the recorded XML with the last response placeholder and relaxes the comparison to
     * ignore attribute values, element text and element order.
     */
    public static void createXmlDiffAssert(TestNode step, String controlXML,
            String then) {
        GraphicalXMLDiffAssertion assertion = GraphicalXMLDiffAssertion
                .graphicalXMLDiffAssertFactory(
                        controlXML,
                        LAST_RESPONSE,
                        null,
                        GraphicalXMLDiffAssertion.AssertType.SAME,
                        ModulePathfinder.resources
                                .get("pathfinder.server.console.AbstractBaselineBuilder.assert.response.equals"), //$NON-NLS-1$
                        ModulePathfinder.resources
                                .get("pathfinder.server.console.AbstractBaselineBuilder.response.mismatch"), //$NON-NLS-1$
                        then);
        assertion.setAssertTrue(false);

        // set the options we like by default:
        ParameterList params = assertion.getCustomParameters();

        // The options are read from the assertion's parameters, changed, and written back, since
        // changing opt alone would not update the assertion.
        XMLDiffOptions opt = GraphicalXMLDiffAssertion.getXMLDiffOptions(params);
        opt.setIgnoreAttributeValues(true);
        opt.setIgnoreElementText(true);
        opt.setIgnoreElementOrdering(true);
        GraphicalXMLDiffAssertion.setXMLDiffOptions(opt, params);

        step.getAssertions().add(assertion);
    }

    public static void createJSONDiffAssert(TestNode step, String controlJSON,
            String then) {
        AssertJSONEquals2 assertion = new AssertJSONEquals2();

        assertion.setExpectedValue(controlJSON);
        assertion.setIgnoreArrayOrder(true);
        assertion.setAssertTrue(false);
        assertion.setThen(then);

        assertion.setName(ModulePathfinder.resources
                .get("pathfinder.server.console.AbstractBaselineBuilder.assert.response.equals"));
        assertion.setLog(ModulePathfinder.resources
                .get("pathfinder.server.console.AbstractBaselineBuilder.response.mismatch"));
        step.getAssertions().add(assertion);
    }

    public static void createJSONContainAssert(TestNode step,
            String controlJSON, String then) {
        AssertJSONContains assertion = new AssertJSONContains();

        assertion.setExpectValue(controlJSON);
        assertion.setAssertTrue(false);
        assertion.setThen(then);

        assertion.setName(ModulePathfinder.resources
                .get("pathfinder.server.console.AbstractBaselineBuilder.assert.response.contains"));
        assertion.setLog(ModulePathfinder.resources
                .get("pathfinder.server.console.AbstractBaselineBuilder.response.contain.mismatch"));
        step.getAssertions().add(assertion);
    }

    /**
     * Calling this more than once has no further effect, because the config builder keeps the
     * first value stored under a key.
     */
    private void ensureXmlDiffOptions() {
        // store the default options as an xml string
        final String options = XMLDiffOptions.toXML(new XMLDiffOptions())
                .replace("\n", ""); // make a one liner
        // Newlines are removed from the serialised options before they are stored, so the property
        // value is a single line.
        m_configBuilder.addParameter(LISA_BASELINE_XML_DIFF_CONFIG, options);
    }

    /**
     * The recorded response is the only diff parameter, and the property key for the value to
     * assert is set to an empty string.
     */
    public static void createPlainTextAssert(TestNode step, String rsp,
            String then) {
        AssertDiffEngine assertDiff = new AssertDiffEngine();

        assertDiff
                .setName(ModulePathfinder.resources
                        .get("pathfinder.server.console.AbstractBaselineBuilder.assert.name"));
        assertDiff.setValueToAssertPropKey(""); // $NON-NLS-1$
        assertDiff.setParam(new String[] { rsp });
        assertDiff.setAssertTrue(false);
        assertDiff.setThen(then);

        (step.getAssertions()).add(assertDiff);
    }

    /**
     * Replaces slashes and spaces with underscores; name must not be null.
     */
    public static String safeName(String name) {
        return name.replace('/', '_').replace(' ', '_');
    }

    /**
     * Only spaces are replaced, so slashes remain in step names.
     */
    private static String safeStepName(String name) {
        return name.replace(' ', '_');
    }

    /**
     * Flattens XML into a map from XPath-like path to value, covering non-blank text-like children
     * of every element and every attribute that is not an xmlns declaration.
     */
    public static Map<String, String> xmlToMap(String xml) {
        Map<String, String> xmlMap = new HashMap<String, String>();
        // Null or non-XML input gives an empty map rather than an error.
        if (xml == null || !XmlPayload.looksLikeXML(xml)) {
            return xmlMap;
        }

        try {
            Document doc = XMLUtils.openXMLDocFromStrBuffer(xml, false);
            // Example: "<a><b>1</b><b x=\"y\">2</b></a>" yields "/a/b[1]/text()"→"1",
            // "/a/b[2]/text()"→"2" and "/a/b[2]/@x"→"y".
            NodeList nl = doc.getElementsByTagName("*");
            // DOM lists return null past their last item, and that null ends each of these loops.
            for (int i = 0; true; i++) {
                Node node = nl.item(i);
                if (node == null)
                    break;
                NodeList clist = node.getChildNodes();
                for (int j = 0; true; j++) {
                    Node cnode = clist.item(j);
                    if (cnode == null)
                        break;
                    // skip node tags...
                    if (cnode.getNodeType() != Node.ELEMENT_NODE
                            && cnode.getNodeType() != Node.COMMENT_NODE) {
                        // Whitespace-only text, such as indentation between elements, is not
                        // stored.
                        String value = cnode.getNodeValue();
                        if (value.trim().length() > 0) {
                            String xpath = getXPath(cnode, node);
                            xmlMap.put(xpath, value);
                        }
                    }
                }
                // grab attributes as well
                NamedNodeMap attrs = node.getAttributes();
                for (int k = 0; true; k++) {
                    Node attrNode = attrs.item(k);
                    if (attrNode == null)
                        break;
                    // Namespace declarations are skipped so that only data attributes become
                    // entries.
                    if (!attrNode.getNodeName().startsWith("xmlns")) {
                        String value = attrNode.getNodeValue();
                        String xpath = getXPath(attrNode, node);
                        xmlMap.put(xpath, value);
                    }
                }
            }
        } catch (SAXException sax) {
            // assume that Payload.looksLikeXML was wrong and we can ignore this
            // exception.
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return xmlMap;
    }

    /**
     * Writes map values back into text and attribute nodes whose computed path matches a key; on
     * any error the input XML is returned unchanged.
     */
    public static String replaceXmlFromMap(String xml,
            Map<String, String> replaceMap) {
        try {
            Document doc = XMLUtils.openXMLDocFromStrBuffer(xml, false);
            // Only descendants of the root element are visited, so text and attributes on the root
            // element itself are not replaced.
            NodeList nl = doc.getDocumentElement().getElementsByTagName("*");
            for (int i = 0; true; i++) {
                Node node = nl.item(i);
                if (node == null)
                    break;
                NodeList clist = node.getChildNodes();
                for (int j = 0; true; j++) {
                    Node cnode = clist.item(j);
                    if (cnode == null)
                        break;
                    // skip node tags...
                    if (cnode.getNodeType() != Node.ELEMENT_NODE) {
                        String xpath = getXPath(cnode, node);
                        String value = null;
                        if ((value = replaceMap.get(xpath)) != null) {
                            cnode.setNodeValue(value);
                        }
                    }
                }
                // replace attributes as well, skipping namespace declarations
                NamedNodeMap attrs = node.getAttributes();
                for (int k = 0; true; k++) {
                    Node attrNode = attrs.item(k);
                    if (attrNode == null)
                        break;
                    if (attrNode.getNodeType() != Node.ELEMENT_NODE
                            && !attrNode.getNodeName().startsWith("xmlns")) {
                        String xpath = getXPath(attrNode, node);
                        String value = null;
                        if ((value = replaceMap.get(xpath)) != null) {
                            attrNode.setNodeValue(value);
                        }
                    }
                }
            }
            // Serialises from the document element, so content outside the root element is not
            // included in the result.
            return XMLUtils.toXML(doc.getDocumentElement());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return xml;
    }

    /**
     * Builds the path by walking up from parent, because an attribute node has no parent node in
     * the DOM and its element must be passed in separately.
     */
    public static String getXPath(Node node, Node parent) {
        LinkedList<Node> nodes = new LinkedList<Node>();
        nodes.add(node);
        do {
            // The document node is left out, so paths begin with the root element's name.
            if (parent.getNodeType() != Node.DOCUMENT_NODE) {
                nodes.addFirst(parent);
            }
        } while ((parent = parent.getParentNode()) != null);
        Element parentElement = null;
        StringBuffer xpath = new StringBuffer();
        for (Node n : nodes) {
            xpath.append("/");
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                String name = n.getNodeName();
                xpath.append(name);

                // calculate if it is a child of another tag and if it is the
                // only
                // one
                // of its type then do not add the [n].
                if (parentElement != null) {
                    // A 1-based index is added only when the parent has more than one child
                    // element with this name; a lone child such as "/a/c" gets none.
                    Element[] likeTags = XMLUtils.findChildElements(parentElement, name);
                    if (likeTags.length > 1) {
                        for (int i = 0; i < likeTags.length; i++) {
                            if (likeTags[i] == n) {
                                xpath.append("[" + (i + 1) + "]");
                                break;
                            }
                        }
                    }
                }
                parentElement = (Element) n;
            } else if (n.getNodeType() == Node.ATTRIBUTE_NODE) {
                xpath.append("@");
                xpath.append(n.getNodeName());
            } else if (n.getNodeType() == Node.TEXT_NODE) {
                xpath.append("text()");
            }
        }
        return xpath.toString();
    }

    private static synchronized String getTimestamp() {
        return DATE_FORMAT.format(new Date());
    }

    public static long getOperationFlags() {
        return m_operationFlags;
    }

    public static void setOperationFlags(long operationFlags) {
        // Adds bits to the shared flags without clearing those already set.
        TestCaseBuilder.m_operationFlags |= operationFlags;
    }

    public static void removeOperationFlags(long operationFlags) {
        // Clears only the given bits in the shared flags.
        TestCaseBuilder.m_operationFlags &= ~operationFlags;
    }

    /**
     * True when bit 2 is set in the given value.
     */
    public static boolean isParameterizedOnValueLevel(long parameterizedLevel) {
        if ((parameterizedLevel & 2L) == 2L) {
            return true;
        }
        return false;
    }

    /**
     * True when bit 4 is set in the given value.
     */
    public static boolean isParameterizedOnKeyValueLevel(
            long parameterizedLevel) {
        if ((parameterizedLevel & 4L) == 4L) {
            return true;
        }
        return false;
    }
    
    /**
     * Checks the shared static flags, so any builder's constructor that resets them also turns
     * this off.
     */
    public static boolean isParameterizedEnabled() {
        if (isParameterizedOnValueLevel(m_operationFlags) || isParameterizedOnKeyValueLevel(m_operationFlags)) {
        	return true;
        }
    	return false;
    }

    public String getHttpAuthorizationEnc() {
        return m_httpAuthorizationEnc;
    }

    public void setHttpAuthorizationEnc(String httpAuthorizationEnc) {
        m_httpAuthorizationEnc = httpAuthorizationEnc;
    }

    public String getDocumentation() {
        return documentation;
    }

    public void setDocumentation(String documentation) {
        this.documentation = documentation;
    }
    
    /**
     * Writes the static field, so the session is shared by every builder and read by
     * addConfigProperty.
     */
    public void setBuildSession(BuildSession buildSession){
    	m_buildSession = buildSession;
    }
    
    public BuildSession getBuildSession(){
    	return m_buildSession;
    }
}
