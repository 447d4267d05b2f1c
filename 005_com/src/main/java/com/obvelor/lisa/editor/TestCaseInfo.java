package com.obvelor.lisa.editor;

import com.obvelor.lisa.gui.XMLResultsCache;
import com.obvelor.lisa.test.Configuration;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestCaseDocument;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Design-time model of a test case: its steps (TestNodeInfo), its test case level assertions,
 * filters, companions and data sets, its launch state and the TestExec used to try the steps
 * while editing.
 */
public class TestCaseInfo {

	private static final Log cat = LogFactory.getLog(TestCaseInfo.class);

	/** state key under which the TestExec refers back to its design-time test case */
	public static final String DESIGN_TIME_KEY = "lisa.designtime.testcaseinfo";

	/** name of the test case */
	public String name;
	/** test case level assertions (AssertControllerBase) */
	public Vector assertions = new Vector();
	/** global filters (FilterController) */
	public Vector filters = new Vector();
	/** companions (CompanionController) */
	public Vector companions = new Vector();
	/** data sets (DataSetController) */
	public Vector dataSets = new Vector();

	/** configurations of the test case */
	public List<Configuration> configs = new ArrayList<Configuration>();

	private final Vector<TestNodeInfo> nodes = new Vector<TestNodeInfo>();
	private final Map<String, Object> launchState = new LinkedHashMap<String, Object>();
	// Objects that editors and viewers keep with this test case while it is open (by key).
	private final Map<String, Object> associatedObjects = new java.util.HashMap<String, Object>();
	private final List<ConfigListener> configListeners = new CopyOnWriteArrayList<ConfigListener>();
	private final boolean designOnly;

	private TestExec testExec;
	private TestCase testCase;
	private String id;
	private String documentation;
	private String projectRoot;
	private String testCaseFileName;
	private String finalNode;
	private Configuration config;
	private Configuration defaultConfig;
	private TestCaseTypeData.Type testCaseType = TestCaseTypeData.Type.TEST_CASE;
	private boolean changed;

	public TestCaseInfo() {
		this((String)null);
	}

	public TestCaseInfo(String name) {
		this.name = name;
		this.designOnly = false;
	}

	/**
	 * @param designOnly true for a test case that exists only to host an editor (no file)
	 */
	public TestCaseInfo(boolean designOnly) {
		this.designOnly = designOnly;
	}

	/* ---------------- creation ---------------- */

	/** Read a test case document from a stream and load it. */
	public static TestCase createTestCase(InputStream in, String pathAndFile, TestCaseTypeData type) throws TestDefException {
		TestCaseDocument doc;
		try {
			doc = TestCase.openTestCaseDoc(in, pathAndFile);
		} catch (java.io.IOException | org.xml.sax.SAXException e) {
			throw new TestDefException(pathAndFile, e.getMessage(), e);
		}
		return TestCase.loadTestCase(doc, null, type == null ? TestCaseTypeData.Type.TEST_CASE : type.getType());
	}

	/**
	 * A new test case made from a test case document given as text (e.g. from
	 * {@link #getTestCaseXML()}), of this document's type.
	 */
	public TestCase makeTestCase(String xml) throws TestDefException {
		TestCaseDocument doc;
		try {
			doc = TestCase.openTestCaseDoc(new java.io.ByteArrayInputStream(xml.getBytes(java.nio.charset.StandardCharsets.UTF_8)), getTestCaseFileName());
		} catch (java.io.IOException | org.xml.sax.SAXException e) {
			throw new TestDefException(getTestCaseFileName(), e.getMessage(), e);
		}
		return TestCase.loadTestCase(doc, null, getTestCaseType() == null ? TestCaseTypeData.Type.TEST_CASE : getTestCaseType());
	}

	/** The design-time model of a loaded test case. */
	public static TestCaseInfo createTestCaseInfo(TestCase tc) throws TestDefException {
		TestCaseInfo tci = new TestCaseInfo(tc.getName());
		tci.initFromTestCase(tc);
		return tci;
	}

	/** Names of the steps that are never shown (the built-in "continue" steps). */
	public static boolean isInvisibleNode(String stepName) {
		return stepName != null && (stepName.equalsIgnoreCase("continue") || stepName.equalsIgnoreCase("continue (quiet)"));
	}

	/**
	 * Take everything of a loaded test case: its settings, launch state, steps (each through the
	 * controller its type names) and test case level assertions.
	 */
	public void initFromTestCase(TestCase tc) throws TestDefException {
		this.testCase = tc;
		this.name = tc.getName();
		this.id = tc.getId();
		this.documentation = tc.getDocumentation();
		this.finalNode = tc.getFinalNode();
		if (tc.getProjectRoot() != null)
			this.projectRoot = tc.getProjectRoot();
		if (tc.getPathAndFile() != null)
			this.testCaseFileName = tc.getPathAndFile();
		if (tc.getTestCaseType() != null)
			this.testCaseType = tc.getTestCaseType();
		if (tc.getDefaultConfig() != null)
			this.defaultConfig = tc.getDefaultConfig();
		if (tc.getLaunchState() != null)
			launchState.putAll(tc.getLaunchState());
		nodes.clear();
		Intersections ints = new Intersections("nodes");
		for (TestNode tn : tc.getNodesAsList()) {
			Controller c = ints.makeControllerForTcClass(tn.getClass());
			if (!(c instanceof TestNodeInfo))
				throw new TestDefException(tc.getName(), "No step controller for " + tn.getClass().getName(), null);
			TestNodeInfo ni = (TestNodeInfo)c;
			ni.migrate(tn, this);
			nodes.add(ni);
		}
		assertions = AssertControllerBase.migrate(new Vector(tc.getAssertions()), this);
		filters = FilterController.migrate(new Vector(tc.getFilters()), null);
		for (Object f : filters)
			((Controller)f).setEditorTarget(this, null);
		companions = CompanionController.migrateCompanions(tc.getCompanions(), this);
		dataSets = new Vector();
		for (com.obvelor.lisa.test.DataSet ds : tc.getGlobalDataSets().values())
			dataSets.add(DataSetController.factory(this, ds));
	}

	/* ---------------- steps ---------------- */

	/** All steps in order (including the invisible ones). */
	public List<TestNodeInfo> getNodes() {
		return nodes;
	}

	/** The steps a user sees. */
	public List<TestNodeInfo> getVisibleNodes() {
		List<TestNodeInfo> l = new ArrayList<TestNodeInfo>();
		for (TestNodeInfo n : nodes)
			if (!isInvisibleNode(n.getName()))
				l.add(n);
		return l;
	}

	/** The steps shown in the test case tree (the visible ones). */
	public List<TestNodeInfo> getNodes4TCTreeRenderrer() {
		return getVisibleNodes();
	}

	/**
	 * Add a step.
	 * @param index place, or -1 to append
	 */
	public void addNode(TestNodeInfo node, int index) {
		node.setTestCaseInfo(this);
		if (index < 0 || index > nodes.size())
			nodes.add(node);
		else
			nodes.add(index, node);
		changed = true;
	}

	/**
	 * Add a step.
	 * @param index place, or -1 to append
	 * @param newPosition whether the step gets a new place in the model view, which lays the
	 *        steps out in their order here
	 */
	public void addNode(TestNodeInfo node, int index, boolean newPosition) {
		addNode(node, index);
	}

	public void removeNode(TestNodeInfo node) {
		if (nodes.remove(node))
			changed = true;
	}

	/** Removes a step from the test case (as removeNode; used when a builder replaces the steps). */
	public void deleteStepInformation(TestNodeInfo node) {
		removeNode(node);
	}

	/** The object kept under a key with this test case, or null. */
	public Object getAssociatedObject(String key) {
		return associatedObjects.get(key);
	}

	/** Keeps an object with this test case under a key (null removes it). */
	public void setAssociatedObject(String key, Object value) {
		if (value == null)
			associatedObjects.remove(key);
		else
			associatedObjects.put(key, value);
	}

	/** The step of a name, or null. */
	public TestNodeInfo findNode(String stepName) {
		if (stepName == null)
			return null;
		for (TestNodeInfo n : nodes)
			if (stepName.equals(n.getName()))
				return n;
		return null;
	}

	/** The step of a uid, or null. */
	public TestNodeInfo findNodeByUid(String uid) {
		if (uid == null)
			return null;
		for (TestNodeInfo n : nodes)
			if (uid.equals(n.getUid()))
				return n;
		return null;
	}

	/** The step that aborts the test, or null. */
	public TestNodeInfo findAbortNode() {
		for (TestNodeInfo n : nodes)
			if (n.isNodeFailedType())
				return n;
		return null;
	}

	/** Names of all steps, in order. */
	public String[] getNodeNames() {
		String[] s = new String[nodes.size()];
		for (int i = 0; i < s.length; i++)
			s[i] = nodes.get(i).getName();
		return s;
	}

	/** A step was renamed: tell the other steps so their references follow. */
	void stepRenamed(String oldName, String newName) {
		for (TestNodeInfo n : nodes)
			n.stepNameChanged(oldName, newName);
		if (oldName != null && oldName.equals(finalNode))
			finalNode = newName;
		changed = true;
	}

	/* ---------------- other elements ---------------- */

	public List getAssertions() {
		return assertions;
	}

	public List getFilters() {
		return filters;
	}

	public List getCompanions() {
		return companions;
	}

	public List getDataSets() {
		return dataSets;
	}

	/** The data set of a name, or null. */
	public DataSetController findDataSet(String dsName) {
		if (dsName == null)
			return null;
		List<Object> all = new ArrayList<Object>(dataSets);
		for (TestNodeInfo n : nodes)
			all.addAll(n.dataSets);
		for (Object o : all)
			if (o instanceof DataSetController && dsName.equals(((DataSetController)o).getElementName()))
				return (DataSetController)o;
		return null;
	}

	/* ---------------- settings ---------------- */

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public String getDocumentation() {
		return documentation;
	}

	public void setDocumentation(String documentation) {
		this.documentation = documentation;
	}

	public String getProjectRoot() {
		return projectRoot;
	}

	public void setProjectRoot(String projectRoot) {
		this.projectRoot = projectRoot;
	}

	public String getTestCaseFileName() {
		return testCaseFileName;
	}

	public void setTestCaseFileName(String fileName) {
		this.testCaseFileName = fileName;
	}

	public TestCaseTypeData.Type getTestCaseType() {
		return testCaseType;
	}

	public void setTestCaseType(TestCaseTypeData.Type type) {
		this.testCaseType = type;
	}

	/** Whether this test case only hosts an editor (no file). */
	public boolean isDesignOnly() {
		return designOnly;
	}

	/** The test case read last (by initFromTestCase), or null. */
	public TestCase getTestCase() {
		return testCase;
	}

	public boolean hasChanged() {
		return changed;
	}

	public void setChanged(boolean changed) {
		this.changed = changed;
	}

	/* ---------------- configuration ---------------- */

	public Configuration getConfig() {
		return config;
	}

	/** Set the active configuration and tell the listeners. */
	public void setConfig(Configuration config) {
		this.config = config;
		for (ConfigListener l : configListeners)
			l.configChanged(config);
	}

	/** The configuration the test case runs with unless another is chosen. */
	public Configuration getDefaultConfig() {
		return defaultConfig;
	}

	public void setDefaultConfig(Configuration defaultConfig) {
		this.defaultConfig = defaultConfig;
	}

	public void addConfigListener(ConfigListener l) {
		if (l != null && !configListeners.contains(l))
			configListeners.add(l);
	}

	public void removeConfigListener(ConfigListener l) {
		configListeners.remove(l);
	}

	/* ---------------- state ---------------- */

	/** Properties the test starts with. */
	public Map<String, Object> getLaunchState() {
		return launchState;
	}

	public void addToLaunchState(String key, Object value) {
		launchState.put(key, value);
	}

	/** The launch state as a parameter list (values as text). */
	public ParameterList getAllStateVariables() {
		ParameterList pl = new ParameterList();
		for (Map.Entry<String, Object> e : launchState.entrySet())
			pl.addParameter(new com.obvelor.util.Parameter(e.getKey(), e.getKey(), StrUtil.safeString(e.getValue())));
		return pl;
	}

	/** Copy the launch state into the design-time TestExec. */
	public void refreshInitStateIntoTestExec() {
		TestExec te = getTestExec();
		for (Map.Entry<String, Object> e : launchState.entrySet())
			te.setStateObject(e.getKey(), e.getValue());
	}

	/** The TestExec used to try steps while editing (made on first use). */
	public TestExec getTestExec() {
		if (testExec == null) {
			TestCase tc = testCase != null ? testCase : new TestCase(name);
			setTestExec(new TestExec(tc, "", null, 0, 0));
		}
		return testExec;
	}

	public void setTestExec(TestExec te) {
		this.testExec = te;
		if (te != null)
			te.setStateObject(DESIGN_TIME_KEY, this);
	}

	/* ---------------- XML ---------------- */

	/** Write the test case document. */
	public void writeXML(PrintWriter pw) {
		String tag = TestCaseTypeData.getTestCaseTypeData(testCaseType).getDocTag();
		XMLUtils.streamXMLHeader(pw);
		pw.println("<" + tag + " name=\"" + XMLUtils.encodeString(StrUtil.safeString(name)) + "\" version=\"" + TestCase.VERSION + "\">");
		pw.println();
		pw.print("  ");
		XMLUtils.streamTagAndChild(pw, TestCase.ID_TAG, id);
		if (documentation != null) {
			pw.print("  ");
			XMLUtils.streamTagAndChild(pw, TestNode.DOC_TAG, documentation);
		}
		if (!StrUtil.isEmpty(finalNode)) {
			pw.print("  ");
			XMLUtils.streamTagAndChild(pw, TestCase.FINAL_NODE_TAG, finalNode);
		}
		pw.println();
		for (Object c : new ArrayList<Object>(companions))
			((Controller)c).writeXML(pw);
		for (Object f : new ArrayList<Object>(filters))
			((Controller)f).writeXML(pw);
		for (Object a : new ArrayList<Object>(assertions))
			((Controller)a).writeXML(pw);
		for (TestNodeInfo n : new ArrayList<TestNodeInfo>(nodes))
			n.writeXML(pw);
		for (Object d : new ArrayList<Object>(dataSets))
			((Controller)d).writeXML(pw);
		pw.println("</" + tag + ">");
		pw.flush();
	}

	/** The test case document as text, marking the test case as saved. */
	public String saveCheckpoint() {
		String xml = getTestCaseXML();
		changed = false;
		return xml;
	}

	/** The test case document as text. */
	public String getTestCaseXML() {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		writeXML(pw);
		pw.flush();
		return sw.toString();
	}

	/**
	 * Writes the responses of the named steps of a test (a step's text, or the XML a results
	 * cache holds) as a responses file.
	 */
	public static void saveResults(PrintWriter out, String testName, List<String> stepNames, List<Object> values) {
		out.println("<?xml version=\"1.0\" ?>");
		out.println("<Responses test=\"" + XMLUtils.encodeString(testName) + "\">");
		for (int i = 0; i < stepNames.size(); i++) {
			Object v = values.get(i);
			String text = v instanceof XMLResultsCache ? ((XMLResultsCache) v).getBody() : String.valueOf(v);
			out.println("  <Response step=\"" + XMLUtils.encodeString(stepNames.get(i)) + "\">" + XMLUtils.encodeString(text) + "</Response>");
		}
		out.println("</Responses>");
	}

	public String toString() {
		return name;
	}
}
