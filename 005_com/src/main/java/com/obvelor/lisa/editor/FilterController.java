package com.obvelor.lisa.editor;

import com.obvelor.lisa.test.FilterBaseImpl;
import com.obvelor.lisa.test.FilterGetChildText;
import com.obvelor.lisa.test.FilterGetHTTPHeader;
import com.obvelor.lisa.test.FilterGetRawAttribute;
import com.obvelor.lisa.test.FilterInterface;
import com.obvelor.lisa.test.FilterTagByAttributeGetAttribute;
import com.obvelor.lisa.test.StepConnection;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Controller of a filter: its type, the property holding the value to filter, and its settings
 * as a parameter list (edited by the DefaultFilterEditor).
 */
public class FilterController extends ControllerBase {

	private static final String XPATH_FILTER_TYPE = "com.obvelor.lisa.xml.FilterXMLXPath";
	private static final String XPATH_QUERY_KEY = "xpathq";
	private static final String XPATH_PROP_KEY = "prop";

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

	/** A filter that stores the result of an XPath query on the response in the property. */
	public static FilterController generateFilterXMLXPath(String propKey, String xpath) {
		ParameterList pl = new ParameterList();
		pl.addParameter(new Parameter(XPATH_QUERY_KEY, xpath));
		pl.addParameter(new Parameter(XPATH_PROP_KEY, propKey));
		return new FilterController(XPATH_FILTER_TYPE, pl);
	}

	/** A filter that stores the value of an attribute of an element of the response in the property. */
	public static FilterController generateFilterGetAttribute(String propKey, Document doc, Element element, String attribute) {
		return generateFilterXMLXPath(propKey, xpathOf(element) + "/@" + attribute);
	}

	/** A filter that stores the text of the element holding the node in the property. */
	public static FilterController generateFilterGetChildText(String propKey, Document doc, Node node) {
		Node parent = node.getNodeType() == Node.ELEMENT_NODE ? node : node.getParentNode();
		String tag = parent.getNodeName();
		NodeList all = doc.getElementsByTagName(tag);
		int count = 1;
		for (int i = 0; i < all.getLength(); i++) {
			if (all.item(i) == parent) {
				count = i + 1;
				break;
			}
		}
		FilterController fc = new FilterController();
		fc.migrate(new FilterGetChildText(tag, count, propKey));
		return fc;
	}

	/** A filter that stores the value of the count-th "attrib=value" of the raw response in the property. */
	public static FilterController generateFilterGetRawAttribute(String propKey, String attrib, int count) {
		FilterController fc = new FilterController();
		fc.migrate(new FilterGetRawAttribute(attrib, count, propKey));
		return fc;
	}

	/** A filter that stores an attribute of the count-th tag like the given one whose searchAttrib has the tag's value. */
	public static FilterController generateFilterTagByAttributeGetAttribute(String propKey, Element tag, String searchAttrib,
			String searchValue, String attrib, int count) {
		FilterController fc = new FilterController();
		fc.migrate(new FilterTagByAttributeGetAttribute(tag.getTagName(), searchAttrib, searchValue, attrib, count, propKey));
		return fc;
	}

	/**
	 * A filter that stores in the property the value of the parameter paramKey found in an attribute of
	 * an element of the response (for example a link's href).
	 */
	public static FilterController generateFilterGetAttributeAndParse(String propKey, Document doc, Element element,
			String attribute, boolean isUrl, String paramKey, String paramValue) {
		int count = FilterGetRawAttribute.findCountOfAttribute(element.getAttribute(attribute), paramKey, paramValue);
		FilterGetRawAttribute f = new FilterGetRawAttribute(paramKey, count < 1 ? 1 : count, propKey);
		f.setXPath(xpathOf(element) + "/@" + attribute);
		FilterController fc = new FilterController();
		fc.migrate(f);
		return fc;
	}

	/** A filter that stores in newKey the value of the parameter paramKey found in the value of the property srcProp. */
	public static FilterController generateFilterParseProp(String srcProp, boolean isUrl, String paramKey, String newKey) {
		FilterGetRawAttribute f = new FilterGetRawAttribute(paramKey, 1, newKey);
		f.setValueToFilterPropKey(srcProp);
		FilterController fc = new FilterController();
		fc.migrate(f);
		return fc;
	}

	/** A filter that stores the value of a header of the HTTP response in the property. */
	public static FilterController generateHTTPHeaderFilter(String header, String propKey) {
		FilterGetHTTPHeader f = new FilterGetHTTPHeader();
		f.setHeader(header);
		f.setProp(propKey);
		FilterController fc = new FilterController();
		fc.migrate(f);
		return fc;
	}

	/** The absolute path of an element, with positions where siblings share its name. */
	private static String xpathOf(Node element) {
		StringBuilder sb = new StringBuilder();
		for (Node n = element; n != null && n.getNodeType() == Node.ELEMENT_NODE; n = n.getParentNode()) {
			int pos = 1;
			int same = 0;
			for (Node s = n.getParentNode() == null ? null : n.getParentNode().getFirstChild(); s != null; s = s.getNextSibling()) {
				if (s.getNodeType() == Node.ELEMENT_NODE && s.getNodeName().equals(n.getNodeName())) {
					same++;
					if (s == n) {
						pos = same;
					}
				}
			}
			sb.insert(0, "/" + n.getNodeName() + (same > 1 ? "[" + pos + "]" : ""));
		}
		return sb.toString();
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
