package com.obvelor.lisa.editor;

import com.obvelor.lisa.test.Abend;
import com.obvelor.lisa.test.NormalEnd;
import com.obvelor.lisa.test.StepConnection;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.Icon;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Design-time controller of one test step. It holds the step's common settings (name, log,
 * next step, think time, ...), its assertions, filters and data sets, and the step specific
 * settings as named attributes, which the subclass turns into XML in writeSubXML.
 */
public abstract class TestNodeInfo extends ControllerBase {

	private static final Log cat = LogFactory.getLog(TestNodeInfo.class);

	/** the type registry of steps */
	private static final Intersections ints = new Intersections("nodes");

	/** assertions of the step (AssertControllerBase) */
	public Vector results = new Vector();
	/** filters of the step (FilterController) */
	public Vector filters = new Vector();
	/** data sets the step reads (DataSetController) */
	public Vector dataSets = new Vector();
	/** tells editors that the step changed */
	public transient EventMgr evMgr = new EventMgr();

	/** version written with the step */
	protected int version = 1;
	protected String type;

	private TestCaseInfo testCaseInfo;
	private String name = "";
	private String log = "";
	private String uid;
	private String think = "";
	private boolean useFilters = true;
	private boolean quiet;
	private String nextNode;
	private String documentation;
	private String remoteServer;
	private boolean remoteServerAllowed;
	private ParameterList extras;
	private boolean migrated;
	private Object ret;
	private Object req;
	private String responseCharset;
	private String lastErrorMessage;
	private final Map<String, Object> attributes = new HashMap<String, Object>();
	private transient Map<String, Object> transientAttributes = new HashMap<String, Object>();
	private transient Document htmlDOMOnResult;

	/**
	 * Sends a notice to the listeners of a step when it changed (a new assertion, filter,
	 * parameter, ...). The notice's new value is the changed object.
	 */
	public static class EventMgr {
		private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);

		public void addListener(PropertyChangeListener l) {
			pcs.addPropertyChangeListener(l);
		}

		public void removeListener(PropertyChangeListener l) {
			pcs.removePropertyChangeListener(l);
		}

		public void pushEvent(Object what) {
			pcs.firePropertyChange("step", null, what);
		}
	}

	public TestNodeInfo() {
	}

	/* ---------------- hooks of the subclasses ---------------- */

	/** Fill the attributes of a new step with its defaults. */
	public void initNewOne() {
	}

	/** Take the step specific settings of a runtime step. */
	public void migrate(Object testNode) {
	}

	/** Write the step specific XML. */
	public abstract void writeSubXML(PrintWriter ps);

	/** Add the names of properties the step reads. */
	public void subFillPropsReferenced(Collection<String> c) {
	}

	/** Add the names of properties the step sets. */
	public void subFillPropsSet(Collection<String> c) {
	}

	/** Add the connections made by step specific settings (on error, ...). */
	public void gatherOtherConnections(Collection<StepConnection> stepConnections) {
	}

	/** A step connection of this step now points elsewhere. */
	public void secondaryStepReferenceChanged(StepConnection connection, String newTargetStep) {
	}

	/** The small icon the step class names in its @Step annotation, or null. */
	public Icon getSmallIcon() {
		com.obvelor.lisa.annotations.Step s = stepAnnotation();
		return s == null ? null : com.obvelor.lisa.app.Resources.getIcon(s.iconSmall());
	}

	/** The large icon the step class names in its @Step annotation, or null. */
	public Icon getLargeIcon() {
		com.obvelor.lisa.annotations.Step s = stepAnnotation();
		return s == null ? null : com.obvelor.lisa.app.Resources.getIcon(s.iconLarge());
	}

	private com.obvelor.lisa.annotations.Step stepAnnotation() {
		String t = getType();
		if (t == null)
			return null;
		try {
			Class<?> c = Class.forName(t, false, TestNodeInfo.class.getClassLoader());
			return c.getAnnotation(com.obvelor.lisa.annotations.Step.class);
		} catch (ClassNotFoundException | LinkageError e) {
			return null;
		}
	}

	/** Filters offered first for this kind of step. */
	public Collection getFavoriteFilters() {
		return Collections.EMPTY_LIST;
	}

	/** Assertions offered first for this kind of step. */
	public Collection getFavoriteCheckResults() {
		return Collections.EMPTY_LIST;
	}

	/* ---------------- test case binding ---------------- */

	public TestCaseInfo getTestCaseInfo() {
		return testCaseInfo;
	}

	public void setTestCaseInfo(TestCaseInfo tci) {
		this.testCaseInfo = tci;
	}

	public void setEditorTarget(TestCaseInfo tc, TestNodeInfo node) {
		this.testCaseInfo = tc;
	}

	public TestNodeInfo getTestNode() {
		return this;
	}

	public Intersections getIntersections() {
		return ints;
	}

	public ControllerFactory getControllerFactory() {
		return null;
	}

	/**
	 * Take all settings of a runtime step: the common ones, the step specific ones (migrate),
	 * its assertions and filters.
	 */
	public void migrate(TestNode tn, TestCaseInfo tci) throws com.obvelor.lisa.test.TestDefException {
		this.testCaseInfo = tci;
		this.type = tn.getClass().getName();
		this.name = tn.getName();
		this.log = StrUtil.safeString(tn.getLog());
		this.uid = tn.getUid();
		this.think = StrUtil.safeString(tn.getThink());
		this.useFilters = tn.isUsingFilters();
		this.quiet = tn.isQuiet();
		this.nextNode = tn.getElseNode();
		this.documentation = tn.getDocumentation();
		this.remoteServer = tn.getRemoteServer();
		this.extras = tn.getExtraInfo();
		if (tn.getDataSets() != null)
			for (String ds : tn.getDataSets())
				dataSets.add(ds);
		migrate(tn);
		results = AssertControllerBase.migrate(tn.getCheckResults(), this);
		filters = FilterController.migrate(tn.getFilters(), this);
		migrated = true;
	}

	/**
	 * Set up a new step of this type in a test case: bind, name it and fill the defaults.
	 */
	public void migrate(TestCaseInfo tci, String name) {
		this.testCaseInfo = tci;
		this.name = name;
		if (StrUtil.isEmpty(think))
			think = TestNode.DEF_THINK_SPEC;
		if (uid == null)
			uid = com.obvelor.util.GUID.newGUID();
		initNewOne();
	}

	/**
	 * Turn the transactions of the web recorder into HTTP steps of the test case, chained in
	 * recording order after the step named appendTo (after the last step when there is none).
	 */
	public static void migrate(List proxyTrans, TestCaseInfo tci, String appendTo) {
		List<TestNodeInfo> nodes = tci.getNodes();
		TestNodeInfo prev = appendTo == null ? null : tci.findNode(appendTo);
		if (prev == null)
			for (TestNodeInfo n : nodes)
				if (!n.isNodeEndType() && !n.isNodeFailedType())
					prev = n;
		String next = prev == null ? TestCase.END_NODE : prev.getNextNodeName();
		int idx = prev == null ? 0 : nodes.indexOf(prev) + 1;
		for (Object o : proxyTrans) {
			com.obvelor.lisa.web.recorder.ProxyTrans pt = (com.obvelor.lisa.web.recorder.ProxyTrans)o;
			TestNodeInfo ni = factory(com.obvelor.lisa.test.URLTrans.class);
			ni.migrate(tci, pt.getName());
			ni.putAttribute("URLTRANS.URL", pt.url);
			ni.putAttribute("URLTRANS.POST", pt.postArgs);
			ni.putAttribute("URLTRANS.CONTENTTYPE", StrUtil.isEmpty(pt.postEnc) ? null : pt.postEnc);
			ni.putAttribute("URLTRANS.REQUEST.CHARSET", pt.getRequestCharset());
			ni.setResponseCharset(pt.getResponseCharset());
			ni.setRet(pt.getResponse());
			pt.setTestNodeInfo(ni);
			tci.addNode(ni, idx++);
			if (prev != null)
				prev.setNextNode(ni);
			prev = ni;
		}
		if (prev != null)
			prev.setNextNodeName(next);
	}

	/** Whether the step was read from a test case (rather than made new in the editor). */
	public boolean isMigrated() {
		return migrated;
	}

	/* ---------------- common settings ---------------- */

	public String getName() {
		return name;
	}

	public void setName(String name) {
		String old = this.name;
		this.name = name;
		if (testCaseInfo != null && old != null && !old.equals(name))
			testCaseInfo.stepRenamed(old, name);
	}

	public String getElementName() {
		return name;
	}

	public boolean isRenamingAllowed() {
		return true;
	}

	public void renameElement(String newName) {
		setName(newName);
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getLog() {
		return log;
	}

	public void setLog(String log) {
		this.log = log;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getThink() {
		return think;
	}

	public void setThink(String think) {
		this.think = think;
	}

	/**
	 * Set the think time as a range in milliseconds (a single value when both are equal).
	 */
	public void setThinkTime(long minMillis, long maxMillis) {
		this.think = minMillis == maxMillis ? String.valueOf(minMillis) : minMillis + "-" + maxMillis;
	}

	public boolean isUsingFilters() {
		return useFilters;
	}

	public void setUsingFilters(boolean useFilters) {
		this.useFilters = useFilters;
	}

	public boolean isQuiet() {
		return quiet;
	}

	public void setQuiet(boolean quiet) {
		this.quiet = quiet;
	}

	public String getDocumentation() {
		return documentation;
	}

	public void setDocumentation(String documentation) {
		this.documentation = documentation;
	}

	public String getRemoteServer() {
		return remoteServer;
	}

	public void setRemoteServer(String remoteServer) {
		this.remoteServer = remoteServer;
	}

	public boolean isRemoteServerAllowed() {
		return remoteServerAllowed;
	}

	public void setRemoteServerAllowed(boolean allowed) {
		this.remoteServerAllowed = allowed;
	}

	public ParameterList getExtraInfo() {
		return extras;
	}

	public void setExtraInfo(ParameterList extras) {
		this.extras = extras;
	}

	/** Name of the step run next. */
	public String getNextNodeName() {
		return nextNode;
	}

	public void setNextNodeName(String next) {
		this.nextNode = next;
	}

	/** The step run next, or null. */
	public TestNodeInfo getNextNode() {
		if (testCaseInfo == null || nextNode == null)
			return null;
		return testCaseInfo.findNode(nextNode);
	}

	public void setNextNode(TestNodeInfo next) {
		this.nextNode = next == null ? null : next.getName();
	}

	/** Name of the step run next (same as getNextNodeName). */
	public String getElseNode() {
		return nextNode;
	}

	public void setElseNode(String next) {
		this.nextNode = next;
	}

	/** The step whose next step is this one, or null. */
	public TestNodeInfo getReferrerNode() {
		if (testCaseInfo == null || name == null)
			return null;
		for (TestNodeInfo n : testCaseInfo.getNodes())
			if (n != this && name.equals(n.getNextNodeName()))
				return n;
		return null;
	}

	/** Whether this is one of the built-in "continue" steps, which are never shown. */
	public boolean isPseudoNode() {
		return TestCaseInfo.isInvisibleNode(name);
	}

	/**
	 * The label a step list shows for a step name. Step names are shown as they are; the
	 * built-in end, fail and abort steps keep their names too.
	 */
	public static String getDisplayLabelForStepName(String stepName) {
		return stepName;
	}

	/** The step name behind a label of a step list. */
	public static String getStepNameForDisplayLabel(String label) {
		return label;
	}

	/** Whether a label names one of the built-in end, fail or abort steps. */
	public static boolean isDisplayLabelForEndTypeNode(String label) {
		String n = getStepNameForDisplayLabel(label);
		return TestCase.END_NODE.equalsIgnoreCase(n) || TestCase.FAIL_NODE.equalsIgnoreCase(n)
			|| TestCase.ABORT_NODE.equalsIgnoreCase(n);
	}

	/**
	 * The test case's normal end step, made and added when it has none.
	 */
	public static TestNodeInfo makeFinalNode(TestCaseInfo tci) {
		for (TestNodeInfo n : tci.getNodes())
			if (n.isNodeEndType())
				return n;
		TestNodeInfo end = new EndNodeController();
		end.setType(NormalEnd.class.getName());
		end.migrate(tci, TestCase.END_NODE);
		tci.addNode(end, -1);
		return end;
	}

	/**
	 * The test case's fail step, made and added when it has none.
	 */
	public static TestNodeInfo makeErrorNode(TestCaseInfo tci) {
		TestNodeInfo n = tci.findNode(TestCase.FAIL_NODE);
		if (n != null)
			return n;
		TestNodeInfo fail = new EndNodeController();
		fail.setType(Abend.class.getName());
		fail.migrate(tci, TestCase.FAIL_NODE);
		tci.addNode(fail, -1);
		return fail;
	}

	/** A new controller for a kind of runtime step, typed with it, or null if none is registered. */
	public static TestNodeInfo factory(Class<? extends TestNode> stepClass) {
		Controller c = Intersections.makeControllerForTcClass(stepClass);
		return c instanceof TestNodeInfo ? (TestNodeInfo)c : null;
	}

	/**
	 * Bind steps put straight into a step list to the test case of the others, so that their
	 * next step names resolve against it.
	 */
	public static void resolveReferences(List<TestNodeInfo> nodes) {
		TestCaseInfo tci = null;
		for (TestNodeInfo n : nodes)
			if (n.testCaseInfo != null) {
				tci = n.testCaseInfo;
				break;
			}
		for (TestNodeInfo n : nodes)
			if (n.testCaseInfo == null)
				n.testCaseInfo = tci;
	}

	/** The step is going away: release the editor and design-time results. */
	public void destroy() {
		objectDeleted();
		ret = null;
		req = null;
		if (transientAttributes != null)
			transientAttributes.clear();
	}

	public boolean isNodeEndType() {
		String t = StrUtil.safeString(type);
		return t.equals("com.obvelor.lisa.test.NormalEnd");
	}

	public boolean isNodeFailedType() {
		String t = StrUtil.safeString(type);
		return t.equals("com.obvelor.lisa.test.Abend") || t.equals("com.obvelor.lisa.test.AbortStep");
	}

	public List<Controller> getAssertions() {
		return results;
	}

	public List getFilters() {
		return filters;
	}

	/** Add an assertion to the step and tell its editors. */
	public void addAssertion(AssertControllerBase a) {
		a.setEditorTarget(testCaseInfo, this);
		results.add(a);
		evMgr.pushEvent(a);
	}

	public List getDataSets() {
		return dataSets;
	}

	/* ---------------- design-time response ---------------- */

	/** The response of the step's last design-time run. */
	@SuppressWarnings("unchecked")
	public <T> T getRet() {
		return (T)ret;
	}

	public void setRet(Object ret) {
		this.ret = ret;
		this.htmlDOMOnResult = null;
	}

	/** The request of the step's last design-time run (or recorded request). */
	@SuppressWarnings("unchecked")
	public <T> T getReq() {
		return (T)req;
	}

	public void setReq(Object req) {
		this.req = req;
	}

	/**
	 * The design-time response parsed as HTML (kept until set again), or null when the step has
	 * no response or it cannot be parsed.
	 */
	public Document getHTMLDOMOnResult() {
		if (htmlDOMOnResult == null && ret != null) {
			try {
				htmlDOMOnResult = XMLUtils.openHTMLDocFromStrBuffer(ret.toString());
			} catch (Exception e) {
				cat.warn("Cannot parse the response of step " + name, e);
			}
		}
		return htmlDOMOnResult;
	}

	public void setHTMLDOMOnResult(Document doc) {
		this.htmlDOMOnResult = doc;
	}

	/** Charset of the design-time response, or null. */
	public String getResponseCharset() {
		return responseCharset;
	}

	public void setResponseCharset(String charset) {
		this.responseCharset = charset;
	}

	/* ---------------- attributes ---------------- */

	public Object getAttribute(String key) {
		return attributes.get(key);
	}

	public void putAttribute(String key, Object value) {
		attributes.put(key, value);
	}

	public Object removeAttribute(String key) {
		return attributes.remove(key);
	}

	/** A value kept for the editor's session only (not copied, not saved). */
	public Object getTransientAttribute(String key) {
		return transientAttributes == null ? null : transientAttributes.get(key);
	}

	public void putTransientAttribute(String key, Object value) {
		if (transientAttributes == null)
			transientAttributes = new HashMap<String, Object>();
		transientAttributes.put(key, value);
	}

	/* ---------------- connections and properties ---------------- */

	public void gatherStepConnections(Collection<StepConnection> stepConnections) {
		if (nextNode != null)
			StepConnection.next(name, nextNode, this, stepConnections);
		for (Object o : results)
			((Controller)o).gatherStepConnections(stepConnections);
		for (Object o : filters)
			((Controller)o).gatherStepConnections(stepConnections);
		gatherOtherConnections(stepConnections);
	}

	/** A step was renamed: follow it in the next step and the assertions. */
	public void stepNameChanged(String oldName, String newName) {
		if (oldName != null && oldName.equals(nextNode))
			nextNode = newName;
	}

	public Collection<?> getPropertiesReferenced() {
		Collection<String> c = new LinkedHashSet<String>();
		for (Object o : results)
			addAll(c, ((Controller)o).getPropertiesReferenced());
		for (Object o : filters)
			addAll(c, ((Controller)o).getPropertiesReferenced());
		subFillPropsReferenced(c);
		return c;
	}

	public Collection<?> getPropertiesSet() {
		Collection<String> c = new LinkedHashSet<String>();
		for (Object o : filters)
			addAll(c, ((Controller)o).getPropertiesSet());
		subFillPropsSet(c);
		return c;
	}

	@SuppressWarnings("unchecked")
	private static void addAll(Collection c, Collection<?> more) {
		if (more != null)
			c.addAll(more);
	}

	/* ---------------- editor ---------------- */

	public String getDisplayName() {
		return name;
	}

	public String getHelpString() {
		return getEditorName();
	}

	public String getEditorName() {
		return StrUtil.safeString(type);
	}

	/** The editor named by the step's type in the registry. */
	public CustomEditor makeEditor() {
		return ints.makeViewerForTcClass(type);
	}

	/* ---------------- XML ---------------- */

	/**
	 * Write the step in the test case's XML form, as TestNode.writeXML does at run time.
	 */
	public void writeXML(PrintWriter ps) {
		if (name == null || name.equalsIgnoreCase("continue") || name.equalsIgnoreCase("continue (quiet)"))
			return;
		ps.println("    <Node name=\"" + XMLUtils.encodeString(name) + "\" log=\"" + XMLUtils.encodeString(StrUtil.safeString(log)) + "\"");
		ps.println("          type=\"" + type + "\" ");
		ps.println("          version=\"" + version + "\" ");
		ps.println("          uid=\"" + uid + "\" ");
		ps.println("          think=\"" + StrUtil.safeString(think) + "\" ");
		ps.println("          useFilters=\"" + useFilters + "\" ");
		ps.println("          quiet=\"" + quiet + "\" ");
		ps.println("          next=\"" + XMLUtils.encodeString(StrUtil.safeString(nextNode)) + "\" > ");
		ps.println();
		if (documentation != null)
			XMLUtils.streamTagAndChild(ps, TestNode.DOC_TAG, documentation);
		if (!StrUtil.isEmpty(remoteServer))
			XMLUtils.streamTagAndChild(ps, TestNode.REMOTE_SERVER_TAG, remoteServer);
		if (filters.size() > 0) {
			ps.println();
			ps.println("      <!-- Filters -->");
			for (Object f : new ArrayList<Object>(filters))
				((Controller)f).writeXML(ps);
		}
		if (dataSets.size() > 0) {
			ps.println();
			ps.println("      <!-- Data Sets -->");
			for (Object ds : new ArrayList<Object>(dataSets)) {
				if (ds instanceof String)
					XMLUtils.streamTagAndChild(ps, "readrec", (String)ds);
				else if (ds instanceof Controller)
					XMLUtils.streamTagAndChild(ps, "readrec", ((Controller)ds).getElementName());
			}
		}
		if (results.size() > 0) {
			ps.println();
			ps.println("      <!-- Assertions -->");
			for (Object a : new ArrayList<Object>(results))
				((Controller)a).writeXML(ps);
		}
		if (extras != null && extras.size() > 0) {
			ps.println("      <" + TestNode.EXTRAS_TAG + ">");
			extras.writeXML(ps, 8);
			ps.println("      </" + TestNode.EXTRAS_TAG + ">");
		}
		try {
			writeSubXML(ps);
		} catch (RuntimeException e) {
			cat.error("Cannot write step " + name, e);
			throw e;
		}
		ps.println("    </Node>");
		ps.println();
		ps.println();
	}

	/**
	 * A copy of the step under another name, made by writing the step as XML and reading it back;
	 * the copy belongs to the same test case and gets a new uid.
	 */
	public TestNodeInfo duplicate(String newName) {
		StringWriter sw = new StringWriter();
		writeXML(new PrintWriter(sw));
		try {
			Element el = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(sw.toString()))).getDocumentElement();
			TestNode tn = TestNode.nodeFactory(testCaseInfo == null ? null : testCaseInfo.getTestCase(), el);
			TestNodeInfo copy = (TestNodeInfo)new Intersections("nodes").makeControllerForTcClass(tn.getClass());
			copy.migrate(tn, testCaseInfo);
			copy.name = newName;
			copy.setUid(com.obvelor.util.GUID.newGUID());
			return copy;
		} catch (Exception e) {
			throw new IllegalStateException("Cannot duplicate step " + name, e);
		}
	}

	public String getLastErrorMessage() {
		return lastErrorMessage;
	}

	public void setLastErrorMessage(String lastErrorMessage) {
		this.lastErrorMessage = lastErrorMessage;
	}

	public String toString() {
		return name;
	}
}
