package com.obvelor.lisa.web.editor;

import com.obvelor.lisa.editor.DataSetController;
import com.obvelor.lisa.editor.DataSheetController;
import com.obvelor.lisa.editor.FilterController;
import com.obvelor.lisa.editor.TestCaseEditor;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.editor.URLTransParams;
import com.obvelor.lisa.test.DataSheet;
import com.obvelor.lisa.web.ModuleHTTPWeb;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.XMLTableModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 
 * Value object reflecting information about a dynamic parameter
 * 
 * 
 */
public class DynamicParameter {

	// parts
	public static final int PATH = 0;
	public static final int URL = 1;
	public static final int POST = 2;

	private static final String DS_NAME = ModuleHTTPWeb.resources.get("autogen.web.editor.DynamicParameter.str.0");

	// basic stuff
	private TestNodeInfo node; // home node
	private Parameter parameter; // parameter
	private int type;
	private String observedValue; // observed value

	private String dataSetKeyValue; // name in data sheet if set
	private FilterController[] filters;

	/**
	 * 
	 * constructor as builder
	 * 
	 * @param node
	 * @param parameter
	 * @param type
	 *            {@link #PATH} ...
	 */
	public DynamicParameter(TestNodeInfo node, Parameter parameter, int type) {
		setNode(node);
		setParameter(parameter);
		setObservedValue(parameter.getValue()); // observed value
		// The constructor copies the parameter's current value into observedValue twice, once in
		// setParameter and again here; that value is what turning the filter or data set off
		// restores.
		this.type = type;
	}

	/**
	 * 
	 * set no filter data
	 * 
	 */
	public void setFilterNoCanDo() {
		// Clears everything setFilterInfo may have set, and setFilter(false) puts the observed
		// value back into the parameter.
		filters = null;
		onNode = null;
		filteredKeyValue = null;
		consistent = false;
		setFilter(false);
	}

	/**
	 * set filter data
	 * 
	 * @param filters
	 * @param explainMsg
	 * @param homeNode
	 * @param newValuekey
	 * @param parameterConsistent
	 */
	public void setFilterInfo(FilterController[] filters, String explainMsg, TestNodeInfo homeNode,
			String newValuekey, boolean parameterConsistent) {
		// Filtering is switched on only when filters is non-null, and setFilter still refuses it
		// unless canFilter holds, so an empty array or a single-valued parameter stays unfiltered.
		this.filters = filters;
		this.explainMsg = explainMsg;
		onNode = homeNode;
		filteredKeyValue = newValuekey;
		consistent = parameterConsistent;
		if (filters != null)
			setFilter(true);
	}

	/**
	 * 
	 * Show up as datasheet parameter
	 * 
	 * @param keyName
	 */
	public void setDataSetValue(String keyName) {
		// A single-valued parameter never gets a data sheet key, so getDataSetValue returns "" for
		// it.
		if (parameter.isSingle())
			return;
		dataSetKeyValue = keyName;
	}

	private String explainMsg; // explain msg for gui
	private String filteredKeyValue; // adjusted value

	private TestNodeInfo onNode; // on node if has filters

	private boolean consistent; // if parameter is consistent with other parameters
	private boolean filter;
	private DynamicParameter parent;
	private boolean dataSet;

	private boolean processedFilter;

	private boolean processedDS;

	/**
	 * explain msg
	 * 
	 * @return
	 */
	public String getFilterExpainMsg() {
		return explainMsg;
	}

	/**
	 * get parent parameter
	 * 
	 * @return
	 */
	public DynamicParameter getParent() {
		return parent;
	}

	/**
	 * set parent parameter
	 * 
	 * @param parent
	 */
	public void setParent(DynamicParameter parent) {
		this.parent = parent;
		// Re-applies the value once the parent is known, because getFilteredKeyValue now resolves
		// through the parent.
		if (isFilter())
			parameter.setValue(getFilteredKeyValue());
	}

	/**
	 * node name
	 * 
	 * @return
	 */
	public String getNodeName() {
		return node.getName();
	}

	/**
	 * get node
	 * 
	 * @return
	 */
	public TestNodeInfo getNode() {
		return node;
	}

	/**
	 * set node
	 * 
	 * @param node
	 */
	protected void setNode(TestNodeInfo node) {
		this.node = node;
	}

	/**
	 * get parameter
	 * 
	 * @return
	 */
	public Parameter getParameter() {
		return parameter;
	}

	/**
	 * set parameter
	 * 
	 * @param parameter
	 */
	protected void setParameter(Parameter parameter) {
		this.parameter = parameter;
		setObservedValue(parameter.getValue()); // observed value
	}

	/**
	 * get observed value when we started...
	 * 
	 * @return
	 */
	public String getObservedValue() {
		return observedValue;
	}

	/**
	 * set the observed value
	 * 
	 * @param observedValue
	 */
	protected void setObservedValue(String observedValue) {
		this.observedValue = observedValue;
	}

	/**
	 * 
	 * the value key from the filter... (can do this because parent has been set)
	 * 
	 * @return
	 */
	public String getFilteredKeyValue() {
		// Children share the root's key, so a chain resolves to the topmost parent's "{{key}}".
		// With no parent and no key set this returns "{{null}}".
		if (getParent() != null)
			return getParent().getFilteredKeyValue(); // indirect to parent
		return "{{" + filteredKeyValue + "}}";
	}

	/**
	 * the value key that represents the value in the data sheet
	 * 
	 * @return
	 */
	public String getDataSetValue() {
		if (dataSetKeyValue == null)
			return "";
		return "{{" + dataSetKeyValue + "}}";
	}

	/**
	 * the filter
	 * 
	 * @return
	 */
	public FilterController[] getFilters() {
		return filters;
	}

	/**
	 * are filters defined
	 * 
	 * @return
	 */
	public boolean canFilter() {
		return !parameter.isSingle() && filters != null && filters.length > 0;
	}

	/**
	 * what node are we on
	 * 
	 * @return
	 */
	public TestNodeInfo getOnNode() {
		return onNode; // for filter purposes
	}

	/**
	 * is parameter consistent with other parameters (so we can do DataSheet stuff)
	 * 
	 * @return
	 */
	public boolean isConsistent() {
		return consistent;
	}

	/**
	 * if filter is active
	 * 
	 * @return
	 */
	public boolean isFilter() {
		return filter;
	}

	/**
	 * set the on/off level of the filter
	 * 
	 * @param filter
	 */
	public void setFilter(boolean filter) {
		// Turning the filter on is ignored when canFilter is false, but turning it off always goes
		// through.
		if (!canFilter() && filter)
			return;
		this.filter = filter;
		if (filter) {
			// Filter and data set are mutually exclusive; each setter clears the other before
			// writing its own value into the parameter.
			setDataSet(false);
			parameter.setValue(getFilteredKeyValue()); // in case we do an
														// apply
		} else
			parameter.setValue(getObservedValue()); // in case we do an apply
	}

	/**
	 * get if we are a dataset parameter
	 * 
	 * @return
	 */
	public boolean isDataSet() {
		return dataSet;
	}

	/**
	 * set if we are a dataset parameter
	 * 
	 * @param dataSet
	 */
	public void setDataSet(boolean dataSet) {
		// Asking a single-valued parameter to join the data set leaves the flag false without
		// touching its value.
		if (dataSet && parameter.isSingle()) {
			this.dataSet = false;
		} else {
			this.dataSet = dataSet;
			if (dataSet) {
				setFilter(false);
				parameter.setValue(getDataSetValue());
			} else
				parameter.setValue(getObservedValue()); // in case we do an
														// apply
		}
	}

	// for apply, we fix the Filter and the values

	/**
	 * for @link Apply we fix the filters and value
	 * 
	 */
	void applyFiltersToTestCase() {
		// Runs at most once per instance. Only a root parameter adds the filters to onNode, so
		// shared filters are not added once for each child.
		if (processedFilter || filters == null || filter == false)
			return;
		if (getParent() == null) {
			// Assumes onNode was set by setFilterInfo; the filter and filters != null checks above
			// guarantee that path.
			for (int i = 0; i < filters.length; i++)
				onNode.filters.add(filters[i]);
		}
		processedFilter = true;

		if (TestCaseEditor.getShowingInstance() != null)
			TestCaseEditor.getShowingInstance().getModelEditor().refresh();
		applyValueKey(); // adjust URL
	}

	/**
	 * for @link Apply we fix the value
	 * 
	 */
	private void applyValueKey() {
		URLTransParams urlt = getTransParams();
		Parameter update = null;

		switch (type) {
		case PATH:
			ParameterList pathParams = urlt.getPathParams();
			update = (pathParams != null) ? pathParams.getParameter(parameter.getKey()) : null;
			break;
		case URL: {
			update = urlt.getURLParams().getParameter(parameter.getKey());
			break;
		}
		case POST:
			update = urlt.getPOSTParams().getParameter(parameter.getKey());
			break;
		}

		if (update == null) {
			DynamicWebParser.log.info("Could not find the right parameter in the test to apply:{} ", parameter);
			return;
		}

		update.setValue(parameter.getValue());
		if (type == PATH) {
			String path = urlt.getPath().toString();
			// Keeps the path up to and including the first ';', then appends the rebuilt path
			// parameters. With no ';', the whole path is kept and a ';' is appended.
			path = path.indexOf(';') >= 0 ? path.substring(0, path.indexOf(';') + 1) : path + ";"; // include ;
			ParameterList list = urlt.getPathParams();
			if (list != null)
				path += list.toArgumentString();
			urlt.setPath(path);
		}

		resynchNode(node, urlt);
	}

	private URLTransParams getTransParams() {
		URLTransParams utp = URLTransParams.getURLTransParams(node);
		return utp;
	}

	/**
	 * is the filters processed
	 * 
	 * @return
	 */
	public boolean isProcessedFilters() {
		return processedFilter;
	}

	/**
	 * for @link Apply we add this key and value to the data sheet.
	 * 
	 */
	void applyDataSetToTestCase() throws IOException, ClassNotFoundException {
		if (processedDS || !dataSet)
			return;

		// Marked before the sheet is changed, so a failure further down is not retried and cannot
		// add a duplicate column.
		processedDS = true;

		// add to data sheet
		DataSheetController dsi = getDataSet();
		XMLTableModel table = dsi.getTable();
		table.getColumnNames().add(dataSetKeyValue);
		List rows = table.getRowData();

		// The observed value becomes the data sheet's only row, or is appended to the first row
		// when rows already exist.
		if (rows.size() == 0) {
			List r = new ArrayList();
			r.add(getObservedValue());
			rows.add(r);
		} else {
			List r = (List) rows.get(0);
			r.add(getObservedValue());
		}

		// test case initial value
		TestCaseInfo tc = node.getTestCaseInfo();
		// The key also goes into the test's initial state with the observed value.
		tc.addToLaunchState(dataSetKeyValue, getObservedValue());

		applyValueKey(); // uniform
	}

	/**
	 * get the data set info
	 * 
	 * @return
	 * @throws IOException
	 */
	private DataSheetController getDataSet() throws IOException {
		// Reuses the first data sheet in the test case and makes a new one only when none exists.
		Iterator i = node.getTestCaseInfo().dataSets.iterator();
		while (i.hasNext()) {
			DataSetController dd = (DataSetController) i.next();
			if (dd instanceof DataSheetController)
				return (DataSheetController) dd;
		}

		// make up a new one
		DataSheet ds = new DataSheet();
		ds.setName(makeDataSetName());
		ds.setAtend(null);
		DataSheetController dsi = (DataSheetController) DataSetController.factory(node.getTestCaseInfo(),
				DataSheet.class.getName());
		dsi.migrate(ds);

		node.dataSets.add(dsi);
		node.getTestCaseInfo().dataSets.add(dsi);
		if (TestCaseEditor.getShowingInstance() != null)
			TestCaseEditor.getShowingInstance().getModelEditor().refresh();

		return dsi;
	}

	private String makeDataSetName() {
		int count = 0;
		while (true) {
			// Tries the base name, then the base name followed by 1, 2, ... until no data set in
			// the test case has that name.
			String tryThis = DS_NAME;
			if (count > 0)
				tryThis += count;
			DataSetController dd = node.getTestCaseInfo().findDataSet(tryThis);
			if (dd == null)
				return tryThis;
			count++;
		}
	}

	private static void resynchNode(TestNodeInfo ni, URLTransParams utp) {
		String nurl = utp.toURLString();
		ni.putAttribute("URLTRANS.URL", nurl);

		ParameterList post = utp.getPOSTParams();
		// An empty POST list is always stored, never a missing one.
		if ((post != null) && (post.size() > 0))
			ni.putAttribute("URLTRANS.POST", post);
		else
			ni.putAttribute("URLTRANS.POST", new ParameterList());

		ni.putAttribute("URLTRANS._PARTS", utp);
	}

	// //
	// // UI Support
	// //

	/**
	 * get a recommendation msg
	 * 
	 * @return
	 */
	public String getRecommendationMsg() {
		// Message depends on whether filters exist and whether the parameter is consistent.
		if (filters != null && isConsistent()) {
			return ModuleHTTPWeb.resources.get("autogen.web.editor.DynamicParameter.str.1");
		} else if (filters != null) {
			return ModuleHTTPWeb.resources.get("autogen.web.editor.DynamicParameter.str.2");
		}
		return ModuleHTTPWeb.resources.get("autogen.web.editor.DynamicParameter.str.3");
	}

}
