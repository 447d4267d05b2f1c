package com.obvelor.lisa.editor;

import com.obvelor.lisa.test.FilterBaseImpl;
import com.obvelor.lisa.test.FilterInterface;
import com.obvelor.lisa.test.StepConnection;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Vector;

/**
 * Controller of a filter: its type, the property holding the value to filter, and its settings
 * as a parameter list (edited by the DefaultFilterEditor).
 */
public class FilterController extends ControllerBase {

	private static final Intersections ints = new Intersections("filters");

	public static List<FullTypeExplain> htmlFavorites = TCWizardsXMLReader.getFTExplainDetails("filter", "html");
	public static List<FullTypeExplain> xmlFavorites = TCWizardsXMLReader.getFTExplainDetails("filter", "xml");
	public static List<FullTypeExplain> javaFavorites = TCWizardsXMLReader.getFTExplainDetails("filter", "java");
	public static List<FullTypeExplain> web20Favorites = TCWizardsXMLReader.getFTExplainDetails("filter", "web20");
	public static List<FullTypeExplain> otherFavorites = TCWizardsXMLReader.getFTExplainDetails("filter", "other");

	private TestCaseInfo testCaseInfo;
	private TestNodeInfo myNode;
	private String type;
	private String valueToFilterPropKey;
	private ParameterList params = new ParameterList();
	private boolean global;

	public FilterController() {
	}

	/** A filter controller of a type with no settings yet. */
	public FilterController(String type) {
		this.type = type;
	}

	/** A filter controller of a type with its settings. */
	public FilterController(String type, ParameterList params) {
		this.type = type;
		this.params = params == null ? new ParameterList() : params;
	}

	/**
	 * Controllers for the filters of a step (or of the test case when node is null).
	 */
	public static Vector migrate(Vector filters, TestNodeInfo node) throws TestDefException {
		Vector v = new Vector();
		if (filters == null)
			return v;
		for (Object o : filters) {
			Controller c = Intersections.makeControllerForTcClass(o.getClass());
			if (c == null)
				throw new TestDefException("No filter controller for " + o.getClass().getName(), null);
			c.migrate(o);
			c.setEditorTarget(node == null ? null : node.getTestCaseInfo(), node);
			v.add(c);
		}
		return v;
	}

	/** Whether a step already has a filter of a type. */
	public static boolean hasFilterOfTypeAlready(TestNodeInfo ni, String type) {
		return ni != null && hasType(ni.filters, type);
	}

	/** Whether a test case already has a global filter of a type. */
	public static boolean hasFilterOfTypeAlready(TestCaseInfo tci, String type) {
		return tci != null && hasType(tci.filters, type);
	}

	private static boolean hasType(List filters, String type) {
		if (filters == null)
			return false;
		for (Object o : filters)
			if (o instanceof FilterController && type.equals(((FilterController)o).getType()))
				return true;
		return false;
	}

	/** Take a runtime filter. */
	public void migrate(Object f) {
		FilterInterface fi = (FilterInterface)f;
		this.type = fi.getClass().getName();
		this.valueToFilterPropKey = fi.getValueToFilterPropKey();
		ParameterList pl = fi.getParameters();
		this.params = pl == null ? new ParameterList() : pl;
		this.global = fi.isGlobalFilter();
	}

	public void setEditorTarget(TestCaseInfo tc, TestNodeInfo node) {
		this.testCaseInfo = tc;
		this.myNode = node;
	}

	public TestNodeInfo getTestNode() {
		return myNode;
	}

	public TestCaseInfo getTestCaseInfo() {
		return testCaseInfo;
	}

	public Intersections getIntersections() {
		return ints;
	}

	public ControllerFactory getControllerFactory() {
		return null;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getTypeName() {
		return ints.getTypeNameForTypeClassName(type);
	}

	public ParameterList getParameters() {
		return params;
	}

	public void setParameters(ParameterList params) {
		this.params = params;
	}

	public String getValueToFilterPropKey() {
		return valueToFilterPropKey;
	}

	public void setValueToFilterPropKey(String key) {
		this.valueToFilterPropKey = key;
	}

	public boolean isGlobal() {
		return global;
	}

	/** Whether the editor is small enough to show inline. */
	public boolean isEditorCompact() {
		return false;
	}

	public String getEditorName() {
		return getTypeName();
	}

	public String getElementName() {
		return getTypeName();
	}

	public boolean isRenamingAllowed() {
		return false;
	}

	public void renameElement(String newName) {
	}

	public CustomEditor makeEditor() {
		return ints.makeViewerForTcClass(type);
	}

	public void gatherStepConnections(Collection<StepConnection> stepConnections) {
	}

	/** Property names in the filter's settings that are read ({{name}} references). */
	public Collection getPropertiesReferenced() {
		List<String> l = new ArrayList<String>();
		if (!StrUtil.isEmpty(valueToFilterPropKey))
			l.add(valueToFilterPropKey);
		return l;
	}

	public Collection getPropertiesSet() {
		return new ArrayList<String>();
	}

	/** Write the filter as the runtime filter does. */
	public void writeXML(PrintWriter ps) {
		FilterBaseImpl.writeXMLHeader(ps, type, valueToFilterPropKey);
		writeSubXML(ps);
		FilterBaseImpl.writeXMLFooter(ps);
	}

	/** Write the filter's settings; by default its parameters. */
	public void writeSubXML(PrintWriter ps) {
		if (params != null)
			params.writeSimpleUnsafeXML(ps, 6);
	}

	public String toString() {
		return getTypeName();
	}
}
