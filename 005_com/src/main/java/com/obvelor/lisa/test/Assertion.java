package com.obvelor.lisa.test;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.model.IWriteXML;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Base of all assertions. An assertion evaluates a condition on the step's result; when the
 * outcome equals {@link #isAssertTrue()} the assertion fires and sends the test to its "then"
 * step. In the test case XML an assertion is written as
 *
 * <pre>
 *   &lt;CheckResult assertTrue="true" name="..." log="..." type="class name"&gt;
 *     &lt;then&gt;step&lt;/then&gt;
 *     &lt;valueToAssertKey&gt;property&lt;/valueToAssertKey&gt;
 *     ... assertion specific elements ...
 *   &lt;/CheckResult&gt;
 * </pre>
 */
public abstract class Assertion implements com.obvelor.util.test.Assertion, IWriteXML, NameGenerator {

	protected static Log cat = LogFactory.getLog("com.obvelor.lisa.test.Assertion");

	public static final String TAG = "CheckResult";
	public static final String THEN_TAG = "then";
	public static final String VALUE_TO_ASSERT_TAG = "valueToAssertKey";

	protected String name;
	protected String log;
	protected boolean assertTrue = true;
	protected String then;
	protected String type;
	protected String valueToAssertPropKey;
	private Boolean isGlobalAssertion;

	/** details of the last evaluation */
	private transient String failDetail;
	private transient String actualValue;
	private transient String expectation;
	private transient String evaluatedLongMsg;

	public Assertion() {
		type = getClass().getName();
	}

	/**
	 * Evaluates the condition on the step's result.
	 *
	 * @return the raw outcome of the condition
	 */
	protected abstract boolean evaluate(TestExec ts, Object result);

	/**
	 * Reads the assertion's own settings from its element.
	 */
	public abstract void initialize(Element e) throws TestDefException;

	public abstract ParameterList getCustomParameters();

	public abstract String getTypeName() throws Exception;

	/**
	 * Evaluates the assertion and, when it fires, sets the test's next step to the "then" step.
	 *
	 * @return true if the assertion fired (the outcome equalled assertTrue)
	 */
	public boolean execute(TestExec ts, Object result) {
		failDetail = null;
		actualValue = null;
		expectation = null;
		Object toAssert = result;
		if (!StrUtil.isEmpty(valueToAssertPropKey))
			toAssert = ts.getStateObject(valueToAssertPropKey);
		boolean outcome = evaluate(ts, toAssert);
		boolean fired = outcome == assertTrue;
		String msg = failDetail == null ? log : StrUtil.safeString(log) + " " + failDetail;
		evaluatedLongMsg = ts.parseInState(msg);
		if (fired)
			ts.setNextNode(ts.parseInState(then));
		return fired;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLog() {
		return log;
	}

	public void setLog(String log) {
		this.log = log;
	}

	public boolean isAssertTrue() {
		return assertTrue;
	}

	public void setAssertTrue(boolean assertTrue) {
		this.assertTrue = assertTrue;
	}

	public String getThen() {
		return then;
	}

	public void setThen(String then) {
		this.then = then;
	}

	public String getType() {
		return type;
	}

	public String getValueToAssertPropKey() {
		return valueToAssertPropKey;
	}

	public void setValueToAssertPropKey(String key) {
		this.valueToAssertPropKey = key;
	}

	public boolean isGlobalAssertion() {
		return isGlobalAssertion != null && isGlobalAssertion.booleanValue();
	}

	public void markAssertionAsGlobal(boolean global) {
		isGlobalAssertion = Boolean.valueOf(global);
	}

	/**
	 * Records why the last evaluation came out as it did; added to the log message of the event.
	 */
	public void setFailDetail(String detail) {
		failDetail = detail;
	}

	public String getFailDetail() {
		return failDetail;
	}

	/**
	 * Records the actual and the expected value of the last evaluation.
	 */
	public void setValueDetail(String actual, String expected) {
		actualValue = actual;
		expectation = expected;
	}

	public String getActualValue() {
		return actualValue;
	}

	public String getExpectation() {
		return expectation;
	}

	/**
	 * @return the log message of the last execution with its properties resolved and the
	 *         detail appended
	 */
	public String getEvaluatedlLongMsg() {
		return evaluatedLongMsg == null ? log : evaluatedLongMsg;
	}

	/**
	 * Assertions are local to their step by default.
	 */
	public boolean isScopeLocal() {
		return true;
	}

	public boolean isScopeGlobal() {
		return false;
	}

	public boolean supportsDesignTimeExecution() {
		return true;
	}

	public boolean supportsDynamicResponseToAssertion() {
		return true;
	}

	public String generateName() {
		try {
			return getTypeName();
		} catch (Exception e) {
			return "Assertion";
		}
	}

	public boolean isGeneratedName(String n) {
		return generateName().equals(n) || "Assertion".equals(n);
	}

	public void writeXML(PrintWriter ps) {
		writeXMLIntro(ps, name, assertTrue, type, log, then, valueToAssertPropKey);
		writeSubXML(ps);
		writeXMLFinal(ps);
	}

	/**
	 * Writes the assertion specific elements; by default the custom parameters.
	 */
	public void writeSubXML(PrintWriter ps) {
		ParameterList pl = getCustomParameters();
		if (pl != null)
			pl.writeSimpleUnsafeXML(ps, 8);
	}

	public static void writeXMLIntro(PrintWriter ps, String name, boolean assertTrue, String type, String log,
			String then, String valueToAssertPropKey) {
		ps.println("      <" + TAG + " assertTrue=\"" + assertTrue + "\" name=\"" + XMLUtils.encodeString(StrUtil.safeString(name))
				+ "\" log=\"" + XMLUtils.encodeString(StrUtil.safeString(log)) + "\" type=\"" + type + "\">");
		ps.print("        ");
		XMLUtils.streamTagAndChild(ps, THEN_TAG, StrUtil.safeString(then));
		if (!StrUtil.isEmpty(valueToAssertPropKey)) {
			ps.print("        ");
			XMLUtils.streamTagAndChild(ps, VALUE_TO_ASSERT_TAG, valueToAssertPropKey);
		}
	}

	public static void writeXMLFinal(PrintWriter ps) {
		ps.println("      </" + TAG + ">");
		ps.println();
	}

	/**
	 * Creates an assertion of the given class with its base settings.
	 */
	public static Assertion makeResult(String type, String name, String log, boolean assertTrue, String then)
			throws ClassNotFoundException, InstantiationException, IllegalAccessException {
		Class<?> c = Environment.getClassLoader().loadClass(type);
		Assertion a = (Assertion) c.newInstance();
		a.type = type;
		a.name = name;
		a.log = log;
		a.assertTrue = assertTrue;
		a.then = then;
		return a;
	}

	/**
	 * Builds an assertion from its {@code <CheckResult>} element.
	 */
	public static Assertion resultFactory(Element rNode) throws TestDefException {
		String name = rNode.getAttribute("name");
		try {
			String type = rNode.getAttribute("type");
			boolean assertTrue = StrUtil.safeBooleanValue(rNode.getAttribute("assertTrue"), true);
			String then = XMLUtils.findChildGetItsText(rNode, THEN_TAG);
			Assertion a = makeResult(type, name, rNode.getAttribute("log"), assertTrue, then);
			a.valueToAssertPropKey = XMLUtils.findChildGetItsText(rNode, VALUE_TO_ASSERT_TAG);
			a.initialize(rNode);
			return a;
		} catch (TestDefException e) {
			throw e;
		} catch (Exception ex) {
			throw new TestDefException(name, ModuleLegacy.resources.get("test.cr.badcreate") + " ", ex);
		}
	}

	/**
	 * Loads the assertions that are direct children of the parent element.
	 */
	public static List<Assertion> loadResults(TestCase test, Element parent) throws TestDefException {
		List<Assertion> v = new ArrayList<Assertion>();
		NodeList nl = parent.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			Node n = nl.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE && TAG.equals(((Element) n).getTagName())) {
				v.add(resultFactory((Element) n));
			}
		}
		return v;
	}

	@Override
	public String toString() {
		return StrUtil.safeString(name) + " (" + type + ")";
	}
}
