package com.obvelor.lisa.editor;

import com.obvelor.lisa.test.DataSet;
import com.obvelor.lisa.test.DataSetImpl;
import com.obvelor.lisa.test.StepConnection;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Controller of a data set: its type, name, where it is read (local to a step or global), what
 * happens at its end, and its settings as a parameter list.
 */
public class DataSetController extends ControllerBase {

	public static final String CLASS = "com.obvelor.lisa.editor.DataSetController";

	private static final Intersections ints = new Intersections("datasets");

	private TestCaseInfo testCaseInfo;
	private TestNodeInfo myNode;
	private String type;
	/** name of the data set (also the property it sets) */
	public String name = "";
	/** step run when the data set is at its end */
	public String atend = "";
	/** read by one step only (rather than the whole test) */
	public boolean local;
	/** records read in random order */
	public boolean random;
	/** most records read, 0 for all */
	public int dsMaxItems;
	private ParameterList params = new ParameterList();

	public DataSetController() {
	}

	/**
	 * A new controller for a data set type, bound to a test case.
	 */
	public static DataSetController factory(TestCaseInfo tci, String type) {
		Controller c = ints.makeControllerForTcClass(type);
		DataSetController dsc = c instanceof DataSetController ? (DataSetController)c : new DataSetController();
		dsc.setType(type);
		dsc.setEditorTarget(tci, null);
		return dsc;
	}

	/**
	 * A controller holding the settings of an existing data set.
	 */
	public static DataSetController factory(TestCaseInfo tci, DataSet ds) {
		String type;
		try {
			type = ds.getType() != null ? ds.getType() : ds.getClass().getName();
		} catch (RemoteException e) {
			type = ds.getClass().getName();
		}
		DataSetController dsc = factory(tci, type);
		dsc.migrate(ds);
		return dsc;
	}

	/**
	 * The data set types offered in the chooser, by group ("data set" favourites of the type map,
	 * then the custom ones).
	 */
	public static Map<String, List<FullTypeExplain>> getDataSetDetails() {
		Map<String, List<FullTypeExplain>> m = new LinkedHashMap<String, List<FullTypeExplain>>();
		m.put("dataset", TCWizardsXMLReader.getFTExplainDetails("dataset", "knowndatasets"));
		m.put("custom", ints.getFullyTypeExplainListForCustomEntries());
		return m;
	}

	/** Take a runtime data set. */
	public void migrate(Object o) {
		DataSet ds = (DataSet)o;
		try {
			type = ds.getType() != null ? ds.getType() : ds.getClass().getName();
			name = StrUtil.safeString(ds.getName());
			atend = StrUtil.safeString(ds.getAtend());
			local = ds.isLocal();
			random = ds.isRandom();
			ParameterList pl = ds.getParameters();
			params = pl == null ? new ParameterList() : pl;
		} catch (RemoteException e) {
			throw new IllegalStateException(e);
		}
		if (ds instanceof DataSetImpl)
			dsMaxItems = ((DataSetImpl)ds).getMaxItemsToFetch();
	}

	public void setEditorTarget(TestCaseInfo tc, TestNodeInfo node) {
		this.testCaseInfo = tc;
		this.myNode = node;
	}

	/** The test case the data set belongs to. */
	public TestCaseInfo getTestCase() {
		return testCaseInfo;
	}

	public TestCaseInfo getTestCaseInfo() {
		return testCaseInfo;
	}

	public TestNodeInfo getTestNode() {
		return myNode;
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

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAtend() {
		return atend;
	}

	public void setAtend(String atend) {
		this.atend = atend;
	}

	public boolean isLocal() {
		return local;
	}

	public void setLocal(boolean local) {
		this.local = local;
	}

	public boolean isRandom() {
		return random;
	}

	public void setRandom(boolean random) {
		this.random = random;
	}

	public int getMaxItemsToFetch() {
		return dsMaxItems;
	}

	public void setMaxItemsToFetch(int max) {
		this.dsMaxItems = max;
	}

	public ParameterList getParameters() {
		return params;
	}

	public void setParameters(ParameterList params) {
		this.params = params;
	}

	/** Whether the editor is small enough to show inline. */
	public boolean isEditorCompact() {
		return false;
	}

	public String getEditorName() {
		return getTypeName();
	}

	public String getElementName() {
		return name;
	}

	public boolean isRenamingAllowed() {
		return true;
	}

	public void renameElement(String newName) {
		name = newName;
	}

	public CustomEditor makeEditor() {
		return ints.makeViewerForTcClass(type);
	}

	public void gatherStepConnections(Collection<StepConnection> stepConnections) {
		if (myNode != null && !StrUtil.isEmpty(atend))
			StepConnection.alternate(myNode.getName(), atend, name, this, stepConnections);
	}

	public Collection getPropertiesReferenced() {
		return new ArrayList<String>();
	}

	/** A data set sets the property of its own name (and its columns). */
	public Collection getPropertiesSet() {
		List<String> l = new ArrayList<String>();
		if (!StrUtil.isEmpty(name))
			l.add(name);
		return l;
	}

	/** Write the data set as the runtime data set does. */
	public void writeXML(PrintWriter pw) {
		pw.println("  <" + DataSetImpl.TAG + " type=\"" + type + "\" name=\"" + XMLUtils.encodeString(StrUtil.safeString(name))
				+ "\" local=\"" + local + "\" random=\"" + random + "\" atend=\""
				+ XMLUtils.encodeString(StrUtil.safeString(atend)) + "\" maxItemsToFetch=\"" + dsMaxItems + "\">");
		writeSubXML(pw);
		pw.println("  </" + DataSetImpl.TAG + ">");
	}

	/** Write the data set's settings; by default its parameters. */
	public void writeSubXML(PrintWriter pw) {
		if (params != null)
			params.writeSimpleUnsafeXML(pw, 4);
	}

	public String toString() {
		return name;
	}
}
