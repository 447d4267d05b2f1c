package com.obvelor.lisa.test;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Base of the data sets. In the test case a data set is kept as
 *
 * <pre>
 * &lt;DataSet type="class name" name="..." local="false" random="false" atend="step" maxItemsToFetch="0"&gt;
 *   ... the data set's parameters (see getParameters) as elements ...
 * &lt;/DataSet&gt;
 * </pre>
 *
 * and a step names the data sets it reads in {@code <readrec>} elements.
 */
public abstract class DataSetImpl implements DataSet, Serializable {

	private static final long serialVersionUID = 1L;

	protected static Log cat = LogFactory.getLog("com.obvelor.lisa.test.DataSetImpl");

	public static final String TAG = "DataSet";
	public static final String READREC_TAG = "readrec";

	/** the kinds of values a generated data set hands out */
	public enum DataType {
		Alphanumeric,
		Numeric,
		Alpha
	}

	protected static final Random ran = new Random();

	protected String name;
	private String type = getClass().getName();
	private String atend;
	private boolean local;
	private boolean isRandom;
	private int maxItemsToFetch;
	private DataType returnType = DataType.Alphanumeric;
	/** the row last handed out, -1 before the first */
	private int currentRow = -1;
	private transient Map<String, ?> testCaseProps;

	public DataSetImpl() throws RemoteException {
	}

	// ------------------------------------------------------------------ settings

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getAtend() {
		return StrUtil.isEmpty(atend) ? null : atend;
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
		return isRandom;
	}

	public void setRandom(boolean random) {
		this.isRandom = random;
	}

	public int getMaxItemsToFetch() {
		return maxItemsToFetch;
	}

	public void setMaxItemsToFetch(int max) {
		this.maxItemsToFetch = max;
	}

	public DataType getReturnType() {
		return returnType;
	}

	public void setReturnType(DataType returnType) {
		this.returnType = returnType;
	}

	/**
	 * @return the launch state of the test case the data set was loaded with, for resolving
	 *         properties in its settings
	 */
	protected Map<String, ?> getTestCaseProps() {
		return testCaseProps;
	}

	protected void setTestCaseProps(Map<String, ?> props) {
		this.testCaseProps = props;
	}

	public abstract String getTypeName() throws Exception;

	/**
	 * The data set's own parameters (their keys are the element names in the XML).
	 */
	public ParameterList getParameters() throws RemoteException {
		return new ParameterList();
	}

	// ------------------------------------------------------------------ initialization

	/**
	 * Reads the data set's own settings from its element.
	 */
	public void initialize(Element dataset, Map<String, ?> tcProps) throws TestDefException, RemoteException {
	}

	/**
	 * Sets the data set up from parameters (used when a step builds one at run time).
	 */
	public void initialize(ParameterList pl, TestExec ts) throws TestDefException, RemoteException {
	}

	/**
	 * Sets the data set up after its settings were given through its setters.
	 */
	public void initialize() throws Exception {
	}

	// ------------------------------------------------------------------ records

	/**
	 * @return the next record in order, or null when used up and an at-end step is set
	 */
	protected abstract Map<String, ?> getNextRecord(Map<Serializable, Serializable> testState)
			throws TestRunException, RemoteException;

	public synchronized Map<String, ?> getRecord(Map<Serializable, Serializable> testState)
			throws RemoteException, TestRunException {
		if (isRandom())
			return getRandomRecord(testState);
		return getNextRecord(testState);
	}

	/**
	 * Skips a random number (0 to 9) of records and returns the next one.
	 */
	protected synchronized Map<String, ?> getRandomRecord(Map<Serializable, Serializable> testState)
			throws TestRunException, RemoteException {
		int skip;
		synchronized (ran) {
			skip = ran.nextInt(10);
		}
		Map<String, ?> rec = getNextRecord(testState);
		for (int i = 0; i < skip && rec != null; i++)
			rec = getNextRecord(testState);
		return rec;
	}

	public synchronized int getCurrentRow() {
		return currentRow;
	}

	public synchronized void setCurrentRow(int row) {
		currentRow = row;
	}

	/**
	 * @return the row to read next
	 */
	protected synchronized int getNextRow(Map<Serializable, Serializable> testState) {
		return currentRow + 1;
	}

	/**
	 * @return true when the row is past the last record (when the size is known) or past the
	 *         number of records this data set may hand out
	 */
	protected boolean isAfterLastRow(int row) {
		int size = getSize();
		return (size > 0 && row >= size) || (maxItemsToFetch > 0 && row >= maxItemsToFetch);
	}

	/**
	 * @return the row itself, or 0 (start over) when it is past the last row
	 */
	protected int makeValidNextRow(int row) {
		return isAfterLastRow(row) ? 0 : row;
	}

	/**
	 * @return the number of records, or -1 when not known in advance
	 */
	public int getSize() {
		return -1;
	}

	/**
	 * Checks that the data set can hand out records in the given state.
	 */
	public void validateData(Map<Serializable, Serializable> testState) throws RemoteException, TestRunException {
	}

	/**
	 * @return up to limit records starting at record offset
	 */
	public Iterable<Map<String, ? extends Object>> getRecords(Map<Serializable, Serializable> testState, int offset,
			int limit) throws RemoteException, TestRunException {
		List<Map<String, ? extends Object>> l = new ArrayList<Map<String, ? extends Object>>();
		reset();
		for (int i = 0; i < offset + limit; i++) {
			Map<String, ?> rec = getNextRecord(testState);
			if (rec == null || (i > 0 && getCurrentRow() == 0))
				break;
			if (i >= offset)
				l.add(rec);
		}
		return l;
	}

	/**
	 * @return up to limit records starting at record offset, each keyed by its recordKey field
	 */
	public Iterable<Map<?, ?>> getRecords(Map<Serializable, Serializable> testState, int offset, int limit,
			String recordKey) throws RemoteException, TestRunException {
		List<Map<?, ?>> l = new ArrayList<Map<?, ?>>();
		for (Map<String, ? extends Object> rec : getRecords(testState, offset, limit)) {
			Map<Object, Object> m = new HashMap<Object, Object>();
			m.put(rec.get(recordKey), rec);
			l.add(m);
		}
		return l;
	}

	/** the most records a query looks through */
	private static final int MAX_QUERY_RECORDS = 100000;

	/**
	 * @return the first record whose fields equal all the name=value pairs of the query
	 *         ("a=1&b=2"), or null
	 */
	public Map<String, ? extends Object> executeQuery(Map<Serializable, Serializable> testState, String query)
			throws RemoteException, TestRunException {
		Map<String, String> q = new HashMap<String, String>();
		for (String term : StrUtil.safeString(query).split("&")) {
			int i = term.indexOf('=');
			if (i > 0)
				q.put(term.substring(0, i).trim(), term.substring(i + 1).trim());
		}
		for (Map<String, ? extends Object> rec : getRecords(testState, 0, MAX_QUERY_RECORDS)) {
			boolean match = true;
			for (Map.Entry<String, String> e : q.entrySet()) {
				if (!e.getValue().equals(StrUtil.safeString(rec.get(e.getKey())))) {
					match = false;
					break;
				}
			}
			if (match)
				return rec;
		}
		return null;
	}

	/**
	 * Starts over: the next record read is the first.
	 */
	public synchronized void reset() throws RemoteException {
		moveBeforeFirst();
	}

	protected synchronized void moveBeforeFirst() {
		currentRow = -1;
	}

	public void destroy() throws RemoteException {
		currentRow = -1;
	}

	// ------------------------------------------------------------------ XML

	public void writeXML(PrintWriter pw) {
		pw.println("  <" + TAG + " type=\"" + getType() + "\" name=\"" + XMLUtils.encodeString(StrUtil.safeString(name))
				+ "\" local=\"" + local + "\" random=\"" + isRandom + "\" atend=\""
				+ XMLUtils.encodeString(StrUtil.safeString(atend)) + "\" maxItemsToFetch=\"" + maxItemsToFetch + "\">");
		try {
			ParameterList pl = getParameters();
			if (pl != null)
				pl.writeSimpleUnsafeXML(pw, 4);
		} catch (RemoteException e) {
			throw new IllegalStateException(e);
		}
		pw.println("  </" + TAG + ">");
	}

	/**
	 * @return true if the data set element defines a local data set
	 */
	public static boolean isLocalElement(Element dse) {
		return StrUtil.safeBooleanValue(dse.getAttribute("local"), false);
	}

	/**
	 * Builds a data set from its element.
	 *
	 * @param local whether the data set is made for one execution
	 * @param tcProps the properties its settings are resolved with
	 */
	@SuppressWarnings("unchecked")
	public static DataSet dataSetFactory(boolean local, Element dse, Map tcProps) throws TestDefException {
		String dsName = dse.getAttribute("name");
		try {
			String cls = dse.getAttribute("type");
			DataSetImpl ds = (DataSetImpl) Environment.getClassLoader().loadClass(cls).newInstance();
			ds.setType(cls);
			ds.setName(dsName);
			ds.setLocal(local || isLocalElement(dse));
			ds.setRandom(StrUtil.safeBooleanValue(dse.getAttribute("random"), false));
			ds.setAtend(dse.getAttribute("atend"));
			ds.setMaxItemsToFetch(StrUtil.safeIntValue(dse.getAttribute("maxItemsToFetch"), 0));
			ds.setTestCaseProps(tcProps);
			ds.initialize(dse, tcProps);
			return ds;
		} catch (TestDefException e) {
			throw e;
		} catch (Exception ex) {
			throw new TestDefException(dsName, ModuleLegacy.resources.get("test.cr.badcreate") + " ", ex);
		}
	}

	/**
	 * Builds a global data set from its element.
	 */
	public static DataSet createDataSet(Element dse) throws TestDefException {
		return dataSetFactory(false, dse, new HashMap<String, Object>());
	}

	/**
	 * Builds the data set of one execution from its element.
	 */
	public static DataSet makeLocalDataSet(Element dse, TestExec ts) throws TestDefException {
		return dataSetFactory(true, dse, ts.getAllState());
	}

	/**
	 * @return the names of the data sets a step reads (its {@code <readrec>} elements)
	 */
	public static Vector<String> getNodeDataSets(Element node) {
		Vector<String> v = new Vector<String>();
		NodeList nl = node.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			Node n = nl.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE && READREC_TAG.equals(((Element) n).getTagName()))
				v.add(XMLUtils.getChildText((Element) n));
		}
		return v;
	}
}
