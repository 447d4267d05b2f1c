package com.obvelor.lisa.test;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.coordinator.Instance;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.utils.Profiler;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantLock;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Abstract implementation of the Filter framework
 */
@SuppressWarnings("nls")
public abstract class FilterBaseImpl implements FilterInterface, NameGenerator {

	public static final String PROP_PARAM = "prop";
	public final static String PROP_PARAM_DESC = ModuleLegacy.resources.get("test.fi.propparam");
	@NonNls
	public static String TAG_PARAM = "tag";
	public static String TAG_PARAM_DESC = ModuleLegacy.resources.get("test.fi.tagparam");
	@NonNls
	public static String TAGN_PARAM = "tagn";
	public static String TAGN_PARAM_DESC = ModuleLegacy.resources.get("test.fi.tagcountparam");
	@NonNls
	public static String ATTRIB_PARAM = "attrib";
	public static String ATTRIB_PARAM_DESC = ModuleLegacy.resources.get("test.fi.attribparam");
	@NonNls
	public static String URLENCODE_PARAM = "urlencode";
	public static String URLENCODE_PARAM_DESC = ModuleLegacy.resources.get("test.fi.urlencode");

	@NonNls
	public static String DEFAULT_PARAM = "default";
	public static String DEFAULT_PARAM_DESC = ModuleLegacy.resources.get("test.fi.defparam");
	@NonNls
	public static String ISURL_PARAM = "isurl";
	public static String ISURL_PARAM_DESC = ModuleLegacy.resources.get("test.fi.isurl");

	/** tag name holding the property key of the value to filter */
	@NonNls
	public static String VALUETOFILTER_PARAM = "valueToFilterKey";
	/** param description */
	public static String VALUETOFILTER_PARAM_DESC = ModuleLegacy.resources.get("test.fi.value2filter");
	public static String VALUETOFILTER_LABEL = ModuleLegacy.resources.get("test.fi.value2filterlabel");

	/**
	 * property key for use when pulling value to filter from state. if filter
	 * supports it.
	 */
	protected String valueToFilterPropKey;
	/** whether or not this is a global filter */
	protected Boolean isGlobalFilter;

	/** flag indicating whether or not this filter is thread safe */
	private boolean isThreadSafe = false;
	/** for locking pre filters */
	private ReentrantLock preFilterLock = new ReentrantLock();
	/** for locking post filters */
	private ReentrantLock postFilterLock = new ReentrantLock();

	/**
	 * @see com.obvelor.lisa.test.FilterInterface#preFilter(com.obvelor.lisa.test.TestExec)
	 */
	public final boolean preFilter(TestExec ts) throws TestRunException {
		// The profiler is finished in the outer finally, so the timing covers waiting for the lock
		// as well as the filter body.
		Profiler p = Profiler.start(this, "preFilter");
		try {
			if (isThreadSafe()) {
				return subFilter(ts, true);
			}
			// Non-thread-safe filters serialize pre runs per instance; pre and post use separate
			// locks, so one thread's pre can overlap another's post on the same filter.
			preFilterLock.lock();
			try {
				return subFilter(ts, true);
			} finally {
				preFilterLock.unlock();
			}
		} finally {
			if (p != null) {
				p.finish(ts);
			}
		}
	}

	/**
	 * @see com.obvelor.lisa.test.FilterInterface#postFilter(com.obvelor.lisa.test.TestExec)
	 */
	public final boolean postFilter(TestExec ts) throws TestRunException {
		Profiler p = Profiler.start(this, "postFilter");
		try {
			if (isThreadSafe()) {
				return subFilter(ts, false);
			}
			postFilterLock.lock();
			try {
				return subFilter(ts, false);
			} finally {
				postFilterLock.unlock();
			}
		} finally {
			if (p != null) {
				p.finish(ts);
			}
		}
	}

	/**
	 * Executes filter sub method while tracking property changes and firing
	 * property change events.
	 * 
	 * @param ts
	 *            test exec
	 * @return result of sub filter operation
	 * @throws TestRunException
	 *             on any subfilter error
	 */
	private final boolean subFilter(TestExec ts, boolean isPre) throws TestRunException {
		boolean result = false;
		// Every state property the filter changes is recorded here while the map is registered,
		// keyed by property name with the old value as the map value.
		Map<String, String> propChangedMap = new HashMap<String, String>();
		ts.registerPropChangedMap(propChangedMap);
		try {
			if (isPre) {
				result = subPreFilter(ts);
			} else {
				result = subPostFilter(ts);
			}
		} finally {
			// Unregistered in finally so a throwing filter does not leave the map attached to the
			// test exec; changes made after this point are not tracked.
			ts.unregisterPropChangedMap();
		}
		// Runs only when the filter returned normally; if the sub filter throws, no change event
		// is raised.
		if (propChangedMap.size() > 0) {
			final String nameLabel = ModuleCore.resources.get("autogen.test.Property.nameLabel");
			final String oldValLabel = ModuleCore.resources.get("autogen.test.FilterExec.oldValLabel");
			final String newValLabel = ModuleCore.resources.get("autogen.test.FilterExec.newValLabel");
			StringBuilder sb = new StringBuilder();
			// The backtick sequences delimit the event data: the block is opened and closed, and
			// each property starts with "`!" and each value line with "`^".
			sb.append("`{");
			for (Map.Entry<String, String> prop : propChangedMap.entrySet()) {
				String oldValue = ts.getStringValue(prop.getValue());
				// The old value comes from the map and the new value is read from state now, so it
				// reflects the final value after all the filter's changes.
				String newValue = ts.getStringValue(ts.getStateObject(prop.getKey()));
				sb.append("`!").append(nameLabel).append(": ").append(prop.getKey());
				sb.append("`^").append(oldValLabel).append(": ").append(oldValue);
				sb.append("`^").append(newValLabel).append(": ").append(newValue);
			}
			sb.append("`}");
			try {
				// A null type name suppresses the event entirely, which is the default unless a
				// subclass overrides getTypeName.
				String key = getTypeName();
				if (key != null) {
					String prefix = "[";
					prefix += isGlobalFilter() ? TestNode.ASSERT_FILTER_TYPE.GLOBAL : TestNode.ASSERT_FILTER_TYPE.STEP;
					prefix += " " + (isPre ? TestNode.FILTER_RUN_TYPE.PRE : TestNode.FILTER_RUN_TYPE.POST) + "] ";
					// Key .1 is used for more than one changed property and .2 for exactly one;
					// the count is passed as the second argument.
					String msg = ModuleCore.resources.get(propChangedMap.size() > 1 ? "autogen.test.FilterExec.longMsg.1"
							: "autogen.test.FilterExec.longMsg.2", new Object[] { key, propChangedMap.size() });
					// event id for filter execution
					ts.raiseEvent(TestEvent.EVENT_FILTER_EXECUTED, key,
							prefix + StrUtil.getEventDataInMaxLen(msg) + sb.toString());
				}
			} catch (Exception e) {
				// Failures while building or raising the event are printed and swallowed so they
				// never change the filter's result.
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Executes specific filter's pre method
	 * 
	 * @param ts
	 *            test exec
	 * @return result of the filter
	 * @throws TestRunException
	 *             on standard exception
	 */
	public abstract boolean subPreFilter(TestExec ts) throws TestRunException;

	/**
	 * Executes specific filter's post method
	 * 
	 * @param ts
	 *            test exec
	 * @return result of the filter
	 * @throws TestRunException
	 *             on standard exception
	 */
	public abstract boolean subPostFilter(TestExec ts) throws TestRunException;

	/**
	 * @see com.obvelor.lisa.test.FilterInterface#initialize(org.w3c.dom.Element)
	 */
	public void initialize(Element e) throws TestDefException {
	}

	/**
	 * @see com.obvelor.lisa.test.FilterInterface#getParameters()
	 */
	public ParameterList getParameters() {
		return null;
	}

	/**
	 * Does nothing.
	 */
	public static void writeXML(PrintWriter pw, ParameterList pl) {
	}

	/**
	 * @see com.obvelor.lisa.test.FilterInterface#writeXML(java.io.PrintWriter)
	 */
	public void writeXML(PrintWriter ps) {
		// Header, filter-specific body and footer must be written in this order to produce one
		// well-formed Filter element.
		writeXMLHeader(ps, getClass().getName(), valueToFilterPropKey);
		writeSubXML(ps);
		writeXMLFooter(ps);
	}

	/**
	 * Writes the xml header for this filter. writes Filter element with
	 * attribute and child value to filter
	 * 
	 * @param ps
	 *            stream to write to
	 * @param type
	 *            filter class name
	 * @param valueToFilterPropKey
	 *            state prop key holding value to filter or null
	 */
	public static void writeXMLHeader(final PrintWriter ps, final String type, final String valueToFilterPropKey) {
		ps.println("      <Filter type=\"" + type + "\">");
		ps.print("        ");
		XMLUtils.streamTagAndChild(ps, VALUETOFILTER_PARAM, valueToFilterPropKey);
	}

	/**
	 * Writes filter specific xml. by default writes out parameters as name,
	 * value pairs.
	 * 
	 * @param ps
	 *            stream to write to
	 */
	protected void writeSubXML(PrintWriter ps) {
		// Depends on getParameters returning a non-null list; the base implementation returns
		// null, so subclasses that keep the default writeSubXML must override getParameters.
		getParameters().writeSimpleUnsafeXML(ps, 6);
	}

	/**
	 * writes closing tag
	 * 
	 * @param ps
	 *            stream to write to
	 */
	public static void writeXMLFooter(PrintWriter ps) {
		ps.println("      </Filter>");
		ps.println();
	}

	/**
	 * Extract, from the filter, the output variables as derived from the
	 * filters configuration. Does nothing by default.
	 */
	public void gatherFilterStepConnections(final String stepName, ParameterList params,
			final Collection<StepConnection> stepConnections) {
	}

	/**
	 * Returns the name of this filter shown to the user, or null by default.
	 */
	public String getTypeName() throws Exception {
		return null;
	}

	public String generateName() {
		try {
			return getTypeName();
		} catch (Exception e) {
			return "Filter";
		}
	}

	public boolean isGeneratedName(String name) {
		String typeName = "";
		try {
			typeName = getTypeName();
		} catch (Exception e) {
		}
		// If getTypeName returns null, generateName also returns null and neither value matches.
		String generated = generateName();
		return (generated != null && generated.equals(name)) || (typeName != null && typeName.equals(name))
				|| "Filter".equals(name);
	}

	public boolean isGlobalFilter() {
		// A null flag, meaning the filter was never marked, counts as not global.
		return isGlobalFilter != null ? isGlobalFilter.booleanValue() : false;
	}

	public void markFilterAsGlobal(boolean isGlobal) {
		this.isGlobalFilter = isGlobal;
	}

	/**
	 * Loads filters from parent
	 * 
	 * @param parent
	 *            parent xml element
	 * @return vector of filters
	 * @throws TestDefException
	 *             on error parsing or instantiating the filter
	 */
	@SuppressWarnings("null")
	public static Vector<FilterInterface> loadFilters(Element parent) throws TestDefException {
		Vector<FilterInterface> v = new Vector<FilterInterface>();
		try {
			NodeList nl = parent.getElementsByTagName("Filter");
			Node n = null;
			// Runs until item returns null, which happens once the index reaches the list length.
			for (int i = 0;; ++i) {
				n = nl.item(i);
				if (n == null) {
					break;
				}

				// getElementsByTagName matches all descendants, so only direct children of parent
				// are loaded; nested Filter elements belong to other elements.
				if (n.getNodeType() == Node.ELEMENT_NODE && n.getParentNode().equals(parent)) {
					FilterInterface f;
					Element fxml = (Element) n;
					f = filterFactory(fxml);
					// A filter is global only when its parent tag equals this resource string; any
					// other parent marks it step-level.
					if (parent.getTagName().equals(
							ModuleCore.resources.get("autogen.editor.TestCaseTypeData.str.3"))) {
						f.markFilterAsGlobal(true);
					} else {
						f.markFilterAsGlobal(false);
					}
					v.addElement(f);
				}
			}
		} catch (TestDefException def) {
			// Rethrown as is so the specific definition error is not wrapped twice.
			throw def;
		} catch (Exception ex) {
			throw new TestDefException(ModuleLegacy.resources.get("test.tc.filterprop"), ex);
		}

		return v;
	}

	/**
	 * Instantiates a filter by class name.
	 * 
	 * @param type
	 *            the class name
	 * @param propKey
	 *            valueToFilterPropKey
	 * @return filter interface
	 * @throws ClassNotFoundException
	 *             if type is bogus
	 * @throws InstantiationException
	 *             on error
	 * @throws IllegalAccessException
	 *             on error
	 */
	public static FilterInterface makeFilter(String type, final String propKey) throws ClassNotFoundException,
			InstantiationException, IllegalAccessException {
		Class<?> clzz = Environment.getClassLoader().loadClass(type);
		FilterInterface f = (FilterInterface) clzz.newInstance();
		f.setValueToFilterPropKey(propKey);
		return f;
	}

	/**
	 * Creates the filter specified by node argument.
	 * 
	 * @param rNode
	 *            filter parameters
	 * @return the fully built filter
	 * @throws TestDefException
	 *             on error parsing or instantiating the filter
	 */
	public static FilterInterface filterFactory(Element rNode) throws TestDefException {
		FilterInterface f;
		try {
			String c;

			c = rNode.getAttribute("type");
			// getAttribute returns an empty string, not null, for a missing attribute per the DOM
			// API, so an absent type fails later in loadClass and is reported as a bad-create
			// error.
			if (c == null) {
				throw new TestDefException(ModuleLegacy.resources.get("test.tc.filterprop"), null);
			}
			// The value-to-filter key is set before initialize runs, so subclasses can rely on it
			// during initialization.
			f = makeFilter(c, XMLUtils.findChildGetItsText(rNode, VALUETOFILTER_PARAM));
			f.initialize(rNode);
		} catch (TestDefException e) {
			throw e;
		} catch (Exception ex) {
			throw new TestDefException("Filter", ModuleLegacy.resources.get("test.cr.badcreate") + " ", ex);
		}

		return f;
	}

	/**
	 * Gets the value to filter. Uses valueToFilterPropKey if not null to get
	 * the value to filter else getLastResponse
	 * 
	 * 
	 * @return value to filter or null
	 */
	public Object getValueToFilter(TestExec ts) {
		// Both null and empty keys fall back to the last response.
		if (StrUtil.isEmpty(getValueToFilterPropKey())) {
			return ts.getLastResponse();
		} else {
			return ts.getStateObject(getValueToFilterPropKey());
		}
	}

	/**
	 * Gets the value to filter. Uses valueToFilterPropKey if not null to get
	 * the value to filter else getLastResponse. this method uses the thread
	 * instance's test exec to retrieve the value and marks the filter as not
	 * thread safe.
	 * 
	 * 
	 * @return value to filter or null
	 */
	public Object getValueToFilter() {
		// Reading through the thread's test exec ties the filter to per-thread state, so the flag
		// is cleared and later pre and post calls take the lock.
		isThreadSafe = false;
		TestExec lastSeenOnThread = Instance.getThisThreadsTestExec();
		return lastSeenOnThread == null ? null : getValueToFilter(lastSeenOnThread);
	}

	public String getValueToFilterPropKey() {
		return valueToFilterPropKey;
	}

	public void setValueToFilterPropKey(String valueToFilterPropKey) {
		this.valueToFilterPropKey = valueToFilterPropKey;
	}

	/**
	 * Return internal doc if available else last response as an xmldoc.
	 * 
	 * @param ts
	 *            test exec
	 * @return document (driven from ts.getvaluetofilter)
	 * @throws TestRunException
	 *             on error
	 */
	public Document getValueToFilterAsDocument(TestExec ts) throws TestRunException {
		return getLastResponseAsDocument(ts);
	}

	/**
	 * Return internal doc if available else returns last response as an xmldoc.
	 * 
	 * @param ts
	 *            test exec
	 * @return document from the value to filter, state "DOM" or last response
	 * @throws TestRunException
	 *             on error
	 */
	public Document getLastResponseAsDocument(TestExec ts) throws TestRunException {
		try {
			Object o = getValueToFilter(ts);
			Document c;
			if (o != null) {
				if (o instanceof Document) {
					c = (Document) o;
				} else {
					c = XMLUtils.openXMLDocFromStrBuffer(o.toString(), true);
				}
			} else {
				// With no value to filter, a DOM cached in state is reused; one is built and
				// cached only when none exists yet.
				c = (Document) ts.getStateObject("DOM");
				if (c == null) {
					if (ts.getLastResponse() != null) {
						c = XMLUtils.openXMLDocFromStrBuffer(ts.getLastResponse().toString(), true);
					} else {
						// create an empty dom
						c = XMLUtils.openHTMLDocFromStrBuffer("<html></html>");
					}
					// The cached document is stored under "DOM" for later filters and assertions
					// in the same step.
					ts.setStateValue("DOM", c, false);
				}
			}

			return c;
		} catch (Exception ex) {
			// Any parse or cast failure, including a non-Document object under "DOM", is reported
			// as a parse error.
			throw new TestRunException(ModuleLegacy.resources.get("test.commt.badhtmlparse"), ex);
		}
	}

	public boolean supportsDesignTimeExecution() {
		return true;
	}

	public boolean supportsDynamicResponseToFilter() {
		return true;
	}

	/**
	 * sets the thread safe flag
	 * 
	 * @param threadSafe
	 *            true if is thread safe else false
	 */
	public void setThreadSafe(boolean threadSafe) {
		isThreadSafe = threadSafe;
	}

	/**
	 * returns the is-thread safe flag
	 * 
	 * @return true if is thread safe else false
	 */
	public boolean isThreadSafe() {
		return isThreadSafe;
	}

	/**
	 * Returns true. filters are assumed local by default.
	 * 
	 * @return true
	 */
	public boolean isScopeLocal() {
		return true;
	}

	/**
	 * Returns false by default. filters are assumed local by default.
	 * 
	 * @return false
	 */
	public boolean isScopeGlobal() {
		return false;
	}
}
