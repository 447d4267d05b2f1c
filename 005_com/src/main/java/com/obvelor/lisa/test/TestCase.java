package com.obvelor.lisa.test;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.coordinator.IPSpoofingInfo;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.TestCaseTypeData;
import com.obvelor.lisa.model.IWriteXML;
import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.util.GUID;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * A test case: its steps (nodes), global filters and assertions, companions and data sets.
 * <p>
 * It is read from and written to its XML file (.tst) in this form:
 *
 * <pre>
 * &lt;TestCase name="..." version="5"&gt;
 *   &lt;id&gt;...&lt;/id&gt;
 *   &lt;Documentation&gt;...&lt;/Documentation&gt;
 *   &lt;finalNode&gt;step run when the test ends&lt;/finalNode&gt;
 *   &lt;Companion type="..."&gt;...&lt;/Companion&gt;   (see CompanionBase)
 *   &lt;Filter type="..."&gt;...&lt;/Filter&gt;         (global filters, see FilterBaseImpl)
 *   &lt;CheckResult type="..."&gt;...&lt;/CheckResult&gt; (global assertions, see Assertion)
 *   &lt;Node name="..." type="..."&gt;...&lt;/Node&gt;    (the steps, see TestNode; the first is the start step)
 *   &lt;DataSet type="..." name="..." local="..."&gt;...&lt;/DataSet&gt; (see DataSetImpl)
 * &lt;/TestCase&gt;
 * </pre>
 *
 * A virtual service model has the same form with the root element {@code VSModel}.
 * <p>
 * At run time {@link #executeTest(TestExec)} starts the execution and runs
 * {@link #executeNextNode(TestExec)} until the test ends: each call runs the step named by the
 * execution's next node (its filters, the step itself and its assertions, see
 * {@link TestNode#executeNode(TestExec)}), which in turn sets the next node.
 */
public class TestCase implements Serializable, IWriteXML {

	private static final long serialVersionUID = 1L;

	private static Log cat = LogFactory.getLog("com.obvelor.lisa.test.TestCase");

	@NonNls
	public static final String TEST_CASE_TAG = "TestCase";
	@NonNls
	public static final String VS_MODEL_TAG = "VSModel";
	@NonNls
	public static final String NODE_TAG = "Node";
	@NonNls
	public static final String ID_TAG = "id";
	@NonNls
	public static final String FINAL_NODE_TAG = "finalNode";
	@NonNls
	public static final String DATASET_TAG = "DataSet";
	@NonNls
	public static final String VERSION = "5";

	/** the pseudo step that ends a test normally */
	@NonNls
	public static final String END_NODE = "end";
	/** the pseudo step that ends a test as failed */
	@NonNls
	public static final String FAIL_NODE = "fail";
	/** the pseudo step that aborts a test */
	@NonNls
	public static final String ABORT_NODE = "abort";

	private String name;
	private String id = new GUID().toString();
	private String documentation;
	private String finalNode;
	private String rootNode;
	private String projectRoot;
	private String pathAndFile;
	private boolean needsVersionUpdate;
	private boolean subProcess;
	private int pathfinderVersion;
	private IPSpoofingInfo ipSpoofingInfo;
	private String vsResourceName;
	private TestCaseTypeData.Type testCaseType = TestCaseTypeData.Type.TEST_CASE;

	/** percent of the steps' think time used at run time */
	private float thinking = 100.0f;

	private final Map<String, TestNode> nodes = new LinkedHashMap<String, TestNode>();
	private final Vector<FilterInterface> filters = new Vector<FilterInterface>();
	private final List<Assertion> assertions = new ArrayList<Assertion>();
	private final List<CompanionInterface> companions = new ArrayList<CompanionInterface>();
	private final Map<String, RandSet> randSets = new LinkedHashMap<String, RandSet>();
	private final Map<String, DataSet> globalDataSets = new LinkedHashMap<String, DataSet>();
	/** the local data set definitions as XML text, by name (DOM elements are not serializable) */
	private final Map<String, String> localDataSetXml = new LinkedHashMap<String, String>();
	private transient Map<String, Element> localDataSetElements;
	private transient Element testCaseDocElement;

	private final Map<String, Object> launchState = new HashMap<String, Object>();
	private transient Configuration realTimeConfig;
	private transient Configuration defaultConfig;
	/** who made the test case and who edited it last */
	private com.obvelor.lisa.utils.Meta meta = com.obvelor.lisa.utils.MetaUtils.getInstance().createNewMeta();
	/** told when the test loops back to its first step, and when it ends */
	private transient TransactionLicensingManager transactionLicensingManager;
	/** where {@link #addNode(TestNode)} inserts steps; -1 appends */
	private int indexPositionToAddNodes = -1;
	/** data that editors and step builders keep with the test case while working on it */
	public transient Map<String, Object> auxData = new HashMap<String, Object>();

	public TestCase() {
	}

	public TestCase(String name) {
		this.name = name;
	}

	// ------------------------------------------------------------------ properties

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public TransactionLicensingManager getTransactionLicensingManager() {
		return transactionLicensingManager;
	}

	public void setTransactionLicensingManager(TransactionLicensingManager transactionLicensingManager) {
		this.transactionLicensingManager = transactionLicensingManager;
	}

	public com.obvelor.lisa.utils.Meta getMeta() {
		return meta;
	}

	public void setMeta(com.obvelor.lisa.utils.Meta meta) {
		this.meta = meta;
	}

	public String getDocumentation() {
		return documentation;
	}

	public void setDocumentation(String documentation) {
		this.documentation = documentation;
	}

	public String getFinalNode() {
		return finalNode;
	}

	public void setFinalNode(String finalNode) {
		this.finalNode = finalNode;
	}

	/**
	 * @return the name of the step a run starts with: the one set, else the first step
	 */
	public String getRootNode() {
		if (rootNode != null)
			return rootNode;
		if (nodes.isEmpty())
			return null;
		return nodes.keySet().iterator().next();
	}

	public void setRootNode(String rootNode) {
		this.rootNode = rootNode;
	}

	public String getProjectRoot() {
		return projectRoot;
	}

	public void setProjectRoot(String projectRoot) {
		this.projectRoot = projectRoot;
		if (projectRoot != null) {
			launchState.put("LISA_PROJ_ROOT", projectRoot);
			launchState.put("LISA_RELATIVE_PROJ_ROOT", projectRoot);
		}
	}

	public String getPathAndFile() {
		return pathAndFile;
	}

	public void setPathAndFile(String pathAndFile) {
		this.pathAndFile = pathAndFile;
	}

	public float getThinking() {
		return thinking;
	}

	public void setThinking(float thinking) {
		this.thinking = thinking;
	}

	public boolean isNeedsVersionUpdate() {
		return needsVersionUpdate;
	}

	/** The root element of the document the test case was read from, or null. */
	public Element getTestCaseDocElement() {
		return testCaseDocElement;
	}

	public boolean isSubProcess() {
		return subProcess;
	}

	public void setSubProcess(boolean subProcess) {
		this.subProcess = subProcess;
	}

	public int getPathfinderVersion() {
		return pathfinderVersion;
	}

	public void setPathfinderVersion(int pathfinderVersion) {
		this.pathfinderVersion = pathfinderVersion;
	}

	public IPSpoofingInfo getIPSpoofingInfo() {
		return ipSpoofingInfo;
	}

	public void setIPSpoofingInfo(IPSpoofingInfo ipSpoofingInfo) {
		this.ipSpoofingInfo = ipSpoofingInfo;
	}

	public String getVSResourceName() throws LisaException {
		return vsResourceName;
	}

	public void setVSResourceName(String vsResourceName) {
		this.vsResourceName = vsResourceName;
	}

	public TestCaseTypeData.Type getTestCaseType() {
		return testCaseType;
	}

	public void setTestCaseType(TestCaseTypeData.Type type) {
		if (type != null)
			this.testCaseType = type;
	}

	public Configuration getRealTimeConfig() {
		return realTimeConfig;
	}

	public void setRealTimeConfig(Configuration realTimeConfig) {
		this.realTimeConfig = realTimeConfig;
	}

	public Configuration getDefaultConfig() {
		if (defaultConfig == null && projectRoot != null) {
			Project p = Project.loadProject(new File(projectRoot));
			defaultConfig = p == null ? null : p.getDefaultConfig();
		}
		return defaultConfig != null ? defaultConfig : realTimeConfig;
	}

	public void setDefaultConfig(Configuration defaultConfig) {
		this.defaultConfig = defaultConfig;
	}

	/**
	 * @return the path of the project the test belongs to
	 */
	public String getProjectPath() {
		return projectRoot;
	}

	private boolean consolidatedBaseline;

	public boolean isConsolidatedBaseline() {
		return consolidatedBaseline;
	}

	public void setConsolidatedBaseline(boolean consolidatedBaseline) {
		this.consolidatedBaseline = consolidatedBaseline;
	}

	/**
	 * @return true if every step may run in a continuous service
	 */
	public boolean canDeployToCS() {
		for (TestNode n : nodes.values())
			if (!n.canDeployToCS())
				return false;
		return true;
	}

	/**
	 * @return true if every step may run in a virtual service environment
	 */
	public boolean canDeployToVSE() {
		for (TestNode n : nodes.values())
			if (!n.canDeployToVSE())
				return false;
		return true;
	}

	private com.obvelor.util.ParameterList extraInfo;

	public com.obvelor.util.ParameterList getExtraInfo() {
		return extraInfo;
	}

	public void setExtraInfo(com.obvelor.util.ParameterList extraInfo) {
		this.extraInfo = extraInfo;
	}

	@NonNls
	public static final String ASSOCIATED_RESOURCE_TAG = "associatedResource";

	/** files that belong to the model (recordings, traffic), by kind */
	private final Map<String, List<String>> associatedResources = new LinkedHashMap<String, List<String>>();

	public void addAssociatedResource(String kind, String path) {
		List<String> l = associatedResources.get(kind);
		if (l == null) {
			l = new ArrayList<String>();
			associatedResources.put(kind, l);
		}
		if (!l.contains(path))
			l.add(path);
	}

	public List<String> getAssociatedResourcesOfType(String kind) {
		List<String> l = associatedResources.get(kind);
		return l == null ? new ArrayList<String>() : new ArrayList<String>(l);
	}

	private final java.util.Set<String> checkedClientJars = java.util.Collections
			.synchronizedSet(new java.util.HashSet<String>());

	public boolean hasClientJarBeenCheckedForWSDLDiffs(String jarFile) {
		return checkedClientJars.contains(jarFile);
	}

	public void registerClientJarAsCheckedForWSDLDiffs(String jarFile) {
		checkedClientJars.add(jarFile);
	}

	// ------------------------------------------------------------------ launch state

	/**
	 * The state every execution of this test starts with (configuration properties and values
	 * handed in by the caller). {@link TestExec} copies it into its state.
	 */
	public Map<String, Object> getLaunchState() {
		return launchState;
	}

	public void addToLaunchState(Map<?, ?> m) {
		if (m == null)
			return;
		for (Map.Entry<?, ?> e : m.entrySet()) {
			if (e.getKey() == null)
				continue;
			Object v = e.getValue() == null ? TestExec.NULL_VALUE : e.getValue();
			launchState.put(e.getKey().toString(), v);
		}
	}

	public void addToLaunchState(com.obvelor.util.ParameterList pl) {
		if (pl == null)
			return;
		for (com.obvelor.util.Parameter p : pl)
			addToLaunchState(p.getKey(), p.getValue());
	}

	public void addToLaunchState(String key, Object value) {
		if (key != null)
			launchState.put(key, value == null ? TestExec.NULL_VALUE : value);
	}

	@NonNls
	public static final String LAUNCH_USER_KEY = "LISA_USER";

	public String getUserFromLaunchState() {
		Object o = launchState.get(LAUNCH_USER_KEY);
		return o == null ? null : o.toString();
	}

	public boolean hasUser() {
		return !StrUtil.isEmpty(getUserFromLaunchState());
	}

	// ------------------------------------------------------------------ steps

	/**
	 * @return the steps by name, in test case order
	 */
	public Map<String, TestNode> getNodes() {
		return nodes;
	}

	public List<TestNode> getNodesAsList() {
		return new ArrayList<TestNode>(nodes.values());
	}

	public TestNode getNode(String nodeName) {
		if (nodeName == null)
			return null;
		return nodes.get(nodeName);
	}

	/**
	 * Adds a step at the end, or, after {@link #setIndexPositionToAddNodes(int)}, at that position
	 * (the next step added goes after it).
	 */
	public void addNode(TestNode node) throws TestDefException {
		if (indexPositionToAddNodes >= 0)
			addNode(indexPositionToAddNodes++, node);
		else
			addNode(-1, node);
	}

	/**
	 * Makes {@link #addNode(TestNode)} insert steps from this position on; -1 appends again.
	 */
	public void setIndexPositionToAddNodes(int index) {
		this.indexPositionToAddNodes = index;
	}

	/**
	 * @return the position of the step in the test case, or -1 if it is not one of its steps
	 */
	public int indexOf(TestNode node) {
		int i = 0;
		for (TestNode n : nodes.values()) {
			if (n == node)
				return i;
			i++;
		}
		return -1;
	}

	/**
	 * Adds a step at the position given (-1 adds it at the end). A step with the same name is
	 * replaced.
	 */
	public void addNode(int index, TestNode node) throws TestDefException {
		if (node == null)
			return;
		node.setTest(this);
		if (StrUtil.isEmpty(node.getName()))
			node.setName(uniqueNodeName(node.generateName()));
		nodes.remove(node.getName());
		if (index < 0 || index >= nodes.size()) {
			nodes.put(node.getName(), node);
			return;
		}
		List<TestNode> l = new ArrayList<TestNode>(nodes.values());
		l.add(index, node);
		nodes.clear();
		for (TestNode n : l)
			nodes.put(n.getName(), n);
	}

	public boolean containsNode(TestNode node) {
		return node != null && nodes.containsValue(node);
	}

	public TestNode removeNode(String nodeName) {
		return nodes.remove(nodeName);
	}

	private String uniqueNodeName(String base) {
		if (StrUtil.isEmpty(base))
			base = "Step";
		String n = base;
		for (int i = 2; nodes.containsKey(n); i++)
			n = base + " " + i;
		return n;
	}

	/**
	 * Gives every step without a uid one, derived from the test id and the step name.
	 */
	public void setUIDs() {
		for (TestNode n : nodes.values()) {
			if (StrUtil.isEmpty(n.getUid())) {
				try {
					n.setUid(getId() + "-" + URLEncoder.encode(StrUtil.safeString(n.getName()), "UTF-8"));
				} catch (IOException e) {
					n.setUid(new GUID().toString());
				}
			}
		}
	}

	// ------------------------------------------------------------------ global elements

	public Vector<FilterInterface> getFilters() {
		return filters;
	}

	public List<FilterInterface> getFiltersAsList() {
		return Collections.unmodifiableList(new ArrayList<FilterInterface>(filters));
	}

	public void addFilter(FilterInterface f) {
		f.markFilterAsGlobal(true);
		filters.add(f);
	}

	public List<Assertion> getAssertions() {
		return assertions;
	}

	public List<Assertion> getAssertionsAsList() {
		return Collections.unmodifiableList(new ArrayList<Assertion>(assertions));
	}

	public void addAssertion(Assertion a) {
		a.markAssertionAsGlobal(true);
		assertions.add(a);
	}

	public List<CompanionInterface> getCompanions() {
		return companions;
	}

	public void addCompanion(CompanionInterface c) {
		companions.add(c);
	}

	public Map<String, RandSet> getRandSets() {
		return randSets;
	}

	public Map<String, DataSet> getGlobalDataSets() {
		return globalDataSets;
	}

	public void addGlobalDataSet(DataSet ds) {
		try {
			globalDataSets.put(ds.getName(), ds);
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	private transient IDataSetManager dataSetManager;

	/**
	 * @return the manager that serves this test's global data sets (to simulators through the
	 *         coordinator)
	 */
	public synchronized IDataSetManager getDataSetManager() {
		if (dataSetManager == null)
			dataSetManager = new DataSetManager(this);
		return dataSetManager;
	}

	public DataSet getGlobalDataSet(String dsName) {
		return globalDataSets.get(dsName);
	}

	/**
	 * @return the definitions of the data sets each execution makes for itself, by name
	 */
	public synchronized Map<String, Element> getLocalDataSetElements() {
		if (localDataSetElements == null) {
			localDataSetElements = new LinkedHashMap<String, Element>();
			for (Map.Entry<String, String> e : localDataSetXml.entrySet()) {
				try {
					Document d = XMLUtils.newXMLDocument(new InputSource(new java.io.StringReader(e.getValue())));
					localDataSetElements.put(e.getKey(), d.getDocumentElement());
				} catch (Exception ex) {
					cat.warn("Unable to read the data set " + e.getKey(), ex);
				}
			}
		}
		return localDataSetElements;
	}

	// ------------------------------------------------------------------ loading

	public static TestCaseDocument openTestCaseDoc(String pathAndFile) throws IOException, SAXException {
		return new TestCaseDocument(pathAndFile);
	}

	public static TestCaseDocument openTestCaseDoc(String pathAndFile, TestCaseTypeData.Type type)
			throws IOException, SAXException {
		return openTestCaseDoc(pathAndFile);
	}

	public static TestCaseDocument openTestCaseDoc(InputStream in, String pathAndFile) throws IOException, SAXException {
		try {
			Document d = XMLUtils.newXMLDocument(new InputSource(in));
			return new TestCaseDocument(d, pathAndFile);
		} finally {
			if (in != null)
				in.close();
		}
	}

	public static TestCaseDocument openTestCaseDocFromStringBuffer(String xml, String pathAndFile)
			throws IOException, SAXException {
		return TestCaseDocument.fromString(xml, pathAndFile);
	}

	public static TestCase loadTestCase(TestCaseDocument doc, String config) throws TestDefException {
		return loadTestCase(doc, config, (Map<String, Object>) null, null);
	}

	public static TestCase loadTestCase(TestCaseDocument doc, String config, TestCaseTypeData.Type type)
			throws TestDefException {
		return loadTestCase(doc, config, (Map<String, Object>) null, type);
	}

	public static TestCase loadTestCase(TestCaseDocument doc, String config, Map<String, Object> additionalState)
			throws TestDefException {
		return loadTestCase(doc, config, additionalState, null);
	}

	/**
	 * Builds a test case from its document.
	 *
	 * @param config the configuration to run with (name or path), or null
	 * @param additionalState values added to the launch state
	 * @param type the kind of model, or null to take it from the root element
	 */
	public static TestCase loadTestCase(TestCaseDocument doc, String config, Map<String, Object> additionalState,
			TestCaseTypeData.Type type) throws TestDefException {
		TestCase tc = new TestCase();
		tc.pathAndFile = doc.getPathAndFile();
		if (type != null)
			tc.testCaseType = type;
		else if (VS_MODEL_TAG.equals(doc.getDoc().getDocumentElement().getTagName()))
			tc.testCaseType = TestCaseTypeData.Type.VS_MODEL;
		if (tc.pathAndFile != null) {
			tc.launchState.put("LISA_TC_PATH", new File(tc.pathAndFile).getAbsoluteFile().getParent() == null ? ""
					: new File(tc.pathAndFile).getAbsoluteFile().getParent());
		}
		tc.addToLaunchState(additionalState);
		String projectRoot = tc.pathAndFile == null ? null : ProjectManager.getProjectRoot(tc.pathAndFile);
		if (projectRoot != null)
			tc.setProjectRoot(projectRoot);
		if (!StrUtil.isEmpty(config)) {
			// the configuration's properties become part of every execution's starting state
			Configuration c = Configuration.loadConfig(projectRoot, config, null);
			tc.setRealTimeConfig(c);
			if (c != null)
				tc.addToLaunchState(c.getProps(tc.launchState));
		}
		tc.readXML(doc.getDoc().getDocumentElement());
		return tc;
	}

	/**
	 * Reads the test case from its root element.
	 */
	public void readXML(Element root) throws TestDefException {
		testCaseDocElement = root;
		name = root.getAttribute("name");
		String v = root.getAttribute("version");
		needsVersionUpdate = !StrUtil.isEmpty(v) && StrUtil.safeIntValue(v, 0) > StrUtil.safeIntValue(VERSION, 0);
		String s = XMLUtils.findChildGetItsText(root, ID_TAG);
		if (!StrUtil.isEmpty(s))
			id = s;
		meta = com.obvelor.lisa.utils.MetaUtils.getInstance().readMetaTag(root);
		if (meta == null)
			meta = com.obvelor.lisa.utils.MetaUtils.getInstance().createNewMeta();
		documentation = XMLUtils.findChildGetItsText(root, TestNode.DOC_TAG);
		finalNode = emptyToNull(XMLUtils.findChildGetItsText(root, FINAL_NODE_TAG));

		Element extras = XMLUtils.findChildElement(root, TestNode.EXTRAS_TAG);
		extraInfo = extras == null ? null : new com.obvelor.util.ParameterList(extras);
		associatedResources.clear();
		NodeList rl = root.getChildNodes();
		for (int i = 0; i < rl.getLength(); i++) {
			Node rn = rl.item(i);
			if (rn.getNodeType() == Node.ELEMENT_NODE && ASSOCIATED_RESOURCE_TAG.equals(((Element) rn).getTagName()))
				addAssociatedResource(((Element) rn).getAttribute("type"), XMLUtils.getChildText((Element) rn));
		}

		companions.clear();
		companions.addAll(CompanionBase.loadCompanions(root));

		filters.clear();
		for (FilterInterface f : FilterBaseImpl.loadFilters(root))
			addFilter(f);

		assertions.clear();
		for (Assertion a : CheckResult.loadResults(this, root))
			addAssertion(a);

		nodes.clear();
		for (TestNode n : TestNode.loadNodes(root, this))
			nodes.put(n.getName(), n);

		randSets.clear();
		for (RandSet r : RandSet.loadRandSets(root))
			randSets.put(r.getName(), r);

		globalDataSets.clear();
		localDataSetXml.clear();
		localDataSetElements = null;
		NodeList nl = root.getElementsByTagName(DATASET_TAG);
		for (int i = 0; i < nl.getLength(); i++) {
			Element dse = (Element) nl.item(i);
			String dsName = dse.getAttribute("name");
			if (DataSetImpl.isLocalElement(dse)) {
				localDataSetXml.put(dsName, elementToString(dse));
			} else {
				DataSet ds = DataSetImpl.dataSetFactory(false, dse, launchState);
				globalDataSets.put(dsName, ds);
			}
		}
	}

	/**
	 * The element as XML text, without an XML declaration.
	 */
	static String elementToString(Element e) {
		try {
			javax.xml.transform.Transformer t = javax.xml.transform.TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(javax.xml.transform.OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter sw = new StringWriter();
			t.transform(new javax.xml.transform.dom.DOMSource(e), new javax.xml.transform.stream.StreamResult(sw));
			return sw.toString();
		} catch (javax.xml.transform.TransformerException ex) {
			throw new IllegalStateException(ex);
		}
	}

	private static String emptyToNull(String s) {
		return StrUtil.isEmpty(s) ? null : s;
	}

	/**
	 * @return the name of the test case in the file, without building it
	 */
	public static String loadTestCaseName(String pathAndFile) throws IOException, SAXException {
		return openTestCaseDoc(pathAndFile).getDoc().getDocumentElement().getAttribute("name");
	}

	/**
	 * @return the documentation of the test case in the file, without building it
	 */
	public static String loadTestCaseDocumentation(String pathAndFile) throws IOException, SAXException {
		Element root = openTestCaseDoc(pathAndFile).getDoc().getDocumentElement();
		return XMLUtils.findChildGetItsText(root, TestNode.DOC_TAG);
	}

	// ------------------------------------------------------------------ saving

	public void writeXML(PrintWriter pw) {
		String tag = testCaseType == TestCaseTypeData.Type.VS_MODEL ? VS_MODEL_TAG : TEST_CASE_TAG;
		XMLUtils.streamXMLHeader(pw);
		pw.println("<" + tag + " name=\"" + XMLUtils.encodeString(StrUtil.safeString(name)) + "\" version=\"" + VERSION
				+ "\">");
		pw.println();
		pw.print("  ");
		XMLUtils.streamTagAndChild(pw, ID_TAG, id);
		com.obvelor.lisa.utils.MetaUtils.getInstance().writeMetaTag(pw, meta);
		if (documentation != null) {
			pw.print("  ");
			XMLUtils.streamTagAndChild(pw, TestNode.DOC_TAG, documentation);
		}
		if (!StrUtil.isEmpty(finalNode)) {
			pw.print("  ");
			XMLUtils.streamTagAndChild(pw, FINAL_NODE_TAG, finalNode);
		}
		for (Map.Entry<String, List<String>> e : associatedResources.entrySet()) {
			for (String path : e.getValue()) {
				pw.println("  <" + ASSOCIATED_RESOURCE_TAG + " type=\"" + XMLUtils.encodeString(e.getKey()) + "\">"
						+ XMLUtils.encodeString(path) + "</" + ASSOCIATED_RESOURCE_TAG + ">");
			}
		}
		if (extraInfo != null && extraInfo.size() > 0) {
			pw.println("  <" + TestNode.EXTRAS_TAG + ">");
			extraInfo.writeXML(pw, 4);
			pw.println("  </" + TestNode.EXTRAS_TAG + ">");
		}
		pw.println();
		for (CompanionInterface c : new ArrayList<CompanionInterface>(companions))
			c.writeXML(pw);
		for (FilterInterface f : new ArrayList<FilterInterface>(filters))
			f.writeXML(pw);
		for (Assertion a : new ArrayList<Assertion>(assertions))
			a.writeXML(pw);
		for (TestNode n : new ArrayList<TestNode>(nodes.values()))
			n.writeXML(pw);
		for (RandSet r : new ArrayList<RandSet>(randSets.values()))
			r.writeXML(pw);
		for (String dse : new ArrayList<String>(localDataSetXml.values()))
			pw.println(dse);
		for (DataSet ds : new ArrayList<DataSet>(globalDataSets.values())) {
			if (ds instanceof DataSetImpl)
				((DataSetImpl) ds).writeXML(pw);
		}
		pw.println("</" + tag + ">");
		pw.flush();
	}

	public String toXML() {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		writeXML(pw);
		pw.flush();
		return sw.toString();
	}

	/**
	 * Writes the test case to its file (UTF-8).
	 */
	public void save(String fileName) throws IOException {
		PrintWriter pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(fileName), "UTF-8"));
		try {
			writeXML(pw);
		} finally {
			pw.close();
		}
		pathAndFile = fileName;
	}

	// ------------------------------------------------------------------ staging

	/**
	 * Lets every step and companion get ready before the test is staged.
	 */
	public void prepareToStage() {
		for (TestNode n : new ArrayList<TestNode>(nodes.values()))
			n.setTest(this);
	}

	public void prepareToUnStage() {
		for (DataSet ds : new ArrayList<DataSet>(globalDataSets.values())) {
			try {
				ds.destroy();
			} catch (Exception e) {
				cat.info("Error destroying data set: " + e.getMessage(), e);
			}
		}
	}

	/**
	 * Prepares every step for execution.
	 */
	public void prepare() throws TestDefException {
		for (TestNode n : new ArrayList<TestNode>(nodes.values())) {
			try {
				n.prepare(this);
			} catch (TestDefException e) {
				throw e;
			} catch (LisaException e) {
				throw new TestDefException(n.getName(), e.getMessage(), e);
			}
		}
	}

	/**
	 * Called by a simulator that runs this test for a coordinator, so that the global data sets
	 * are shared through the coordinator.
	 */
	public void fixupRemoteReferences(com.obvelor.lisa.coordinator.Coordinator c) {
		if (c == null)
			return;
		for (Map.Entry<String, DataSet> e : new ArrayList<Map.Entry<String, DataSet>>(globalDataSets.entrySet())) {
			try {
				IDataSetManager mgr = c.getDataSetManager();
				if (mgr != null) {
					DataSet remote = mgr.getDataSet(e.getKey());
					if (remote != null)
						e.setValue(remote);
				}
			} catch (Exception ex) {
				cat.warn("Unable to look up data set " + e.getKey() + " at the coordinator", ex);
			}
		}
	}

	/**
	 * Ends the use of this test by an execution: the steps release what they hold for it.
	 */
	public void destroy(TestExec ts) {
		for (TestNode n : new ArrayList<TestNode>(nodes.values())) {
			try {
				n.destroy(ts);
			} catch (Throwable tw) {
				cat.info("Error destroying step " + n.getName() + ": " + tw.getMessage(), tw);
			}
		}
		ts.destroyLocalDataSets();
	}

	// ------------------------------------------------------------------ execution

	private static final Map<String, Class<? extends TestNode>> END_STEPS = new HashMap<String, Class<? extends TestNode>>();
	static {
		END_STEPS.put(END_NODE, NormalEnd.class);
		END_STEPS.put(FAIL_NODE, Abend.class);
		END_STEPS.put(ABORT_NODE, AbortStep.class);
	}

	/**
	 * Finds the step to run for a name: a step of this test, else one of the pseudo steps
	 * "end", "fail" and "abort".
	 */
	public TestNode findNodeToRun(String nodeName) {
		TestNode n = getNode(nodeName);
		if (n != null)
			return n;
		Class<? extends TestNode> c = nodeName == null ? null : END_STEPS.get(nodeName.toLowerCase());
		if (c == null)
			return null;
		try {
			TestNode end = c.newInstance();
			end.setName(nodeName);
			end.setTest(this);
			return end;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Runs a whole execution: starts it and runs step after step until it ends.
	 */
	public void executeTest(TestExec ts) throws TestRunException {
		ts.startupTest();
		while (executeNextNode(ts)) {
			// each call runs one step
		}
	}

	/**
	 * Runs the step the execution names as its next node.
	 *
	 * @return true if there is more to run, false when the test has ended
	 */
	public boolean executeNextNode(TestExec ts) {
		if (ts.isTestEnding())
			return false;
		if (ts.isStopSoon()) {
			endTest(ts);
			return false;
		}
		String next = ts.getNextNode();
		if (StrUtil.isEmpty(next)) {
			endTest(ts);
			return false;
		}
		next = ts.parseInState(next);
		try {
			if (!execute(ts, next)) {
				ts.raiseEvent(TestEvent.EVENT_TESTDEFERROR, next, ModuleLegacy.resources.get("test.tc.nonode") + " " + next);
				endTest(ts);
				return false;
			}
		} catch (Throwable tw) {
			handleTestException(ts, tw);
		}
		if (ts.isTestEnding())
			return false;
		if (StrUtil.isEmpty(ts.getNextNode())) {
			endTest(ts);
			return false;
		}
		if (transactionLicensingManager != null && ts.getNextNode().equals(getRootNode()))
			transactionLicensingManager.onTestLooping(ts, false);
		return true;
	}

	/**
	 * Ends the execution. If the final step fails, the test is still ended (a second call skips
	 * the final step).
	 */
	private static void endTest(TestExec ts) {
		TestCase tc = ts.getTestCase();
		if (tc != null && tc.transactionLicensingManager != null && !ts.isTestEnding())
			tc.transactionLicensingManager.onTestLooping(ts, true);
		try {
			ts.endTest();
		} catch (RuntimeException e) {
			cat.warn("Error ending the test", e);
			if (!ts.isTestEnding())
				ts.endTest();
		}
	}

	/**
	 * Runs one step by name.
	 *
	 * @return false if there is no such step
	 */
	public boolean execute(TestExec ts, String nodeName) throws TestRunException {
		TestNode n = findNodeToRun(nodeName);
		if (n == null)
			return false;
		ts.setCurrentNode(n);
		n.executeNode(ts);
		return true;
	}

	/**
	 * Handles an exception thrown out of a step: raises the error event and sends the test to
	 * its failure step, or ends it when the exception is fatal or the test is ending.
	 */
	public static void handleTestException(TestExec ts, Throwable tw) {
		if (tw instanceof InterruptedLisaException || tw instanceof InterruptedException) {
			ts.raiseEvent(TestEvent.EVENT_NODEMSG, ts.getCurrentNodeName(), tw.toString(), false);
			ts.endTest();
			return;
		}
		String nodeName = ts.getCurrentNodeName();
		String msg = tw.getMessage() == null ? tw.toString() : tw.getMessage();
		if (tw instanceof TestDefException) {
			ts.raiseEvent(TestEvent.EVENT_TESTDEFERROR, nodeName, LisaException.exceptionToString(msg, nodeName, msg, tw, true), false);
		} else {
			ts.raiseEvent(TestEvent.EVENT_TESTRUNERROR, nodeName, LisaException.exceptionToString(msg, nodeName, msg, tw, true), false);
		}
		if (ts.isTestEnding())
			return;
		TestNode cur = ts.getCurrentNode();
		if (cur != null && cur.isEndNode()) {
			// an end step failed: end the test without going through a failure step again
			endTest(ts);
			return;
		}
		// the step failed: continue with the failure step
		ts.setNextNode(FAIL_NODE);
	}

	@Override
	public String toString() {
		return StrUtil.safeString(name);
	}
}
