package com.obvelor.lisa.remote.transactions.trackers;

import com.obvelor.lisa.remote.transactions.TransactionDispatcher;
import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.remote.utils.IdentityWeakReferenceMap;
import com.obvelor.lisa.remote.utils.Log;
import com.obvelor.lisa.remote.utils.ObjectUtils;
import com.obvelor.lisa.remote.utils.SecureConverter;
import com.obvelor.lisa.remote.utils.XStreamFactory;

import java.io.Serializable;
import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Representation of JDBC results that need to be serialized to XML. It is a collection of the
 * resultsets and the update counts. It handles converting between the live {@link ResultSet} and
 * {@link DataSet} instances (all serializable).
 */
public class MultiDataSet extends AbstractAccumulator implements Serializable {

	/**
	 * Generated UID
	 */
	private static final long								serialVersionUID	= 1L;

	private static final Log								s_logger			= Log
																					.getLogger(DataSet.class
																							.getName());

	private final Map m_dataSets			= new IdentityWeakReferenceMap();
	private final transient Set								m_forCommit			= new HashSet();
	private final transient Map		m_generatedDataSets	= new IdentityHashMap();

	private final Map	m_outParams			= new HashMap();
	private final Map		m_updateCounts		= new HashMap();

	private transient int									m_currentRSIndex	= 0;
	private transient WeakReference							m_frame;
	private transient boolean								m_wasNull			= false;

	/**
     * ctor
    */
	public MultiDataSet() {
	}

	/**
	 * Create a new MultiDataSet with a DataSet for the given ResultSet and
	 * store the DataSet.
	 * 
	 * @param rs
	 *            result to use
	 */
	public MultiDataSet(ResultSet rs) {
		addResultSet(rs);
	}

	/**
     * ctor
     */
	public MultiDataSet(int ret) {
		m_updateCounts.put(new Integer(m_currentRSIndex), new Integer(ret));
	}

	/**
     * ctor
     */
	public MultiDataSet(int[] ret) {
		for (int i = 0; i < ret.length; i++) {
			m_updateCounts.put(new Integer(i), new Integer(ret[i]));
		}
	}

	/**
	 * Adds the resultset to the collection and a DataSet.
	 * 
	 * @param rs
	 *            result set to add
	 */
	public void addResultSet(ResultSet rs) {
		if (ObjectUtils.isShell(rs)) {
			if (m_generatedDataSets != null) {
				DataSet ds = new DataSet(rs, m_currentRSIndex);
				m_generatedDataSets.put(rs, ds);
				m_forCommit.add(ds);
			}
		} else {
			DataSet ds = new DataSet(rs, m_currentRSIndex);
			m_dataSets.put(rs, ds);
			m_forCommit.add(ds);
		}
	}

	/**
	 * Adds a Dataset directly.
	 * 
	 * @param ds
	 *            Dataset to add
	 */
	public void addDataSet(DataSet ds) {
		if (m_generatedDataSets != null) {
			m_generatedDataSets.put(ds.generateResultSet(), ds);
			m_forCommit.add(ds);
		}
	}

	/**
     * Sets the frame
	 * 
	 * @param frame
	 *            frame to set
	 */
	public void setFrame(TransactionFrame frame) {
		m_frame = new WeakReference(frame);
	}

	/**
     * Move to next result
	 * 
	 * @return true if there is another
	 */
	public boolean nextResult() {
		m_currentRSIndex++;
		return getCurrentDataSet() != null;
	}

	/**
	 * Marks all the data sets up to and including the current one as closed.
	 */
	public void closePreviousResultSets() {

		for (int loop = 0; loop <= m_currentRSIndex; loop++) {
			DataSet ds = getDataSetAtIndex(loop);
			if (ds != null) {
				ds.setClosed(true);
			}
		}
	}

	/**
	 * @return Returns the dataSets.
	 */
	public List getDataSets() {
		List dsList = new ArrayList();
		dsList.addAll(m_dataSets.values());
		if (m_generatedDataSets != null) {
			dsList.addAll(m_generatedDataSets.values());
		}
		Collections.sort(dsList);
		return dsList;
	}

	/**
	 * @param dsList
	 *            The dataSets to set.
	 */
	public void setDataSets(List dsList) {
		Collections.sort(dsList);
		m_dataSets.clear();
		if (m_generatedDataSets != null) {
			m_generatedDataSets.clear();
		}
		Iterator iterator = dsList.iterator();
		while (iterator.hasNext()) {
			DataSet ds = (DataSet) iterator.next();
			m_dataSets.put(ds, ds);
		}
	}

	/**
	 * Adds the outparam to the map.
	 * 
	 * @param key
	 *            name
	 * @param receivedObject
	 *            value
	 */
	public void addOutParam(Object key, Object receivedObject) {
		m_outParams.put(key, receivedObject);
	}

	/**
     * Gets output parameters
	 * 
	 * @return out params
	 */
	public Map getOutParams() {
		return m_outParams;
	}

	/**
     * Update count at current result
	 * 
	 * @return update count
	 */
	public int getCurrentUpdateCount() {
		return getUpdateCountAt(m_currentRSIndex);
	}

	/**
     * Gets update counts
	 * 
	 * @return update counts
	 */
	public Map getUpdateCounts() {
		return m_updateCounts;
	}

	public int getUpdateCountAt(int idx) {
		Integer count = (Integer) m_updateCounts.get(new Integer(idx));
		return count != null ? count.intValue() : -1;
	}

	/**
	 * Get the dataset that represents this resultset.
	 * 
	 * @param rs
	 *            result set
	 * @return dataset that represents it, including out param datasets, or null
	 */
	public DataSet getDataSetForResultSet(ResultSet rs) {
		DataSet ds = (DataSet) m_dataSets.get(rs);
		if (ds != null) {
			return ds;
		}
		if (m_generatedDataSets != null) {
			ds = (DataSet) m_generatedDataSets.get(rs);
		}
		if (ds != null) {
			return ds;
		}

		// Check the out params for a dataset wrapping this result set.
		for (Iterator i = m_outParams.values().iterator(); i.hasNext();) {
			Object val = i.next();
			if (val instanceof DataSet && rs == ((DataSet) val).getResultSet()) {
				return (DataSet) val;
			}
		}
		return null;
	}

	/**
     * Gets dataset at the current result
	 * 
	 * @return dataset at current result
	 */
	public DataSet getCurrentDataSet() {
		return getDataSetAtIndex(m_currentRSIndex);
	}

	/**
     * Gets dataset at an index
	 * 
	 * @param idx
	 *            index
	 * @return dataset
	 */
	public DataSet getDataSetAtIndex(int idx) {
		for (Iterator i = m_dataSets.values().iterator(); i.hasNext();) {
			DataSet ds = (DataSet) i.next();
			if (ds.getRsIndex() == idx) {
				return ds;
			}
		}
		if (m_generatedDataSets != null) {
			for (Iterator i = m_generatedDataSets.values().iterator(); i
					.hasNext();) {
				DataSet ds = (DataSet) i.next();
				if (ds.getRsIndex() == idx) {
					return ds;
				}
			}
		}
		return null;
	}

	/**
     * Adds row
	 * 
	 * @param rs
	 *            result set where to add
	 */
	public void addRow(ResultSet rs) {
		DataSet ds = getDataSetForResultSet(rs);
		if (ds != null) {
			ds.addRow();
		}
	}

	/**
	 * 
	 * @see com.obvelor.lisa.remote.transactions.trackers.AbstractAccumulator#isEmpty()
	 */
	@Override
	public boolean isEmpty() {
		if (m_updateCounts.size() > 0) {
			return false;
		}
		if (m_outParams.size() > 0) {
			return false;
		}
		for (Iterator i = m_dataSets.values().iterator(); i.hasNext();) {
			DataSet ds = (DataSet) i.next();
			if (ds.getRows().size() > 0) {
				return false;
			}
		}
		if (m_generatedDataSets != null) {
			for (Iterator i = m_generatedDataSets.values().iterator(); i
					.hasNext();) {
				DataSet ds = (DataSet) i.next();
				if (ds.getRows().size() > 0) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * 
	 * @see com.obvelor.lisa.remote.transactions.trackers.AbstractAccumulator#commit()
	 */
	@Override
	public String commit() {
		if (TransactionDispatcher.getWeight("JDBC") < 8) {
			return null;
		}

		if (m_forCommit != null) {
			m_dataSets.clear();
			for (Iterator i = m_forCommit.iterator(); i.hasNext();) {
				DataSet ds = (DataSet) i.next();
				ds.commitStreams();
				m_dataSets.put(ds.generateResultSet(), ds);
			}
		}

		for (Iterator i = getOutParams().entrySet().iterator(); i.hasNext();) {
			Map.Entry e = (Map.Entry) i.next();
			Object o = e.getValue();
			// If it's a DataSet, commit its JDBCStreams
			if (o instanceof DataSet) {
				DataSet ds = (DataSet) o;
				ds.commitStreams();
			}
			// JDBCStream out params are replaced by their committed value
			if (o instanceof JDBCStream) {
				Object committed = ((JDBCStream) o).commit();
				e.setValue(committed);
			}
		}

		try {
			TransactionFrame frame = m_frame != null ? (TransactionFrame) m_frame
					.get()
					: null;
			SecureConverter.setupPFCallback(frame, TransactionDispatcher
					.getPFEncryptionListeners());

			return (String) AccessController.doPrivileged(new PrivilegedAction() {
				public Object run() {
					return XStreamFactory.newJDBCStream().toXML(
							MultiDataSet.this);
				}
			});
		} finally {
			SecureConverter.tearDownCallback();
		}
	}

	public String toXML() {
		return commit();
	}

	public MultiDataSet fromXML(String xml) {
		if (xml == null || xml.length() == 0) {
			return this;
		}
		xml = xml.trim();
		boolean legacy = xml.startsWith("<ResultSet>")
				|| xml.startsWith("<MultiSet>");
		// deal with legacy messages
		if (legacy) {
			try {
				XMLReader xr = XMLReaderFactory.createXMLReader();
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				DefaultHandler handler = new LegacyDSHandler(this);
				xr.setContentHandler(handler);
				xr.setErrorHandler(handler);
				xr.parse(new InputSource(new StringReader(xml)));

				return this;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

		MultiDataSet mds = (MultiDataSet) XStreamFactory
				.newJDBCStream().fromXML(xml);
		mds.resetDataSets();
		return mds;
	}

	/**
	 * Reset the data sets to be ready to read.
	 */
	public void resetDataSets() {
		for (Iterator i = m_dataSets.values().iterator(); i.hasNext();) {
			DataSet ds = (DataSet) i.next();
			ds.absolute(0);
		}
		if (m_generatedDataSets != null) {
			for (Iterator i = m_generatedDataSets.values().iterator(); i
					.hasNext();) {
				DataSet ds = (DataSet) i.next();
				ds.absolute(0);
			}
		}
		for (Iterator i = m_outParams.values().iterator(); i.hasNext();) {
			Object o = i.next();
			if (o instanceof DataSet) {
				DataSet ds = (DataSet) o;
				ds.absolute(0);
			}
		}
	}

	/**
	 * Totals the number of writes consumed for all statements.
	 * 
	 * @return the totaled count
	 */
	public int getTotalWriteCount() {
		int totalUpdateCount = 0;

		for (Iterator i = m_updateCounts.values().iterator(); i.hasNext();) {
			totalUpdateCount += ((Integer) i.next()).intValue();
		}

		return totalUpdateCount;
	}

	/**
	 * Get the was null flag
	 * 
	 * @return was null
	 */
	public boolean isWasNull() {
		return m_wasNull;
	}

	/**
	 * Set the was null flag
	 * 
	 * @param wasNull
	 *            the flag
	 */
	public void setWasNull(boolean wasNull) {
		m_wasNull = wasNull;
	}

	private static class LegacyDSHandler extends DefaultHandler {
		private MultiDataSet	m_mds;
		private StringBuffer		m_current;
		private List			m_columns		= new ArrayList();
		private List			m_data		= new ArrayList();
		private List			m_currentRow	= new ArrayList();

		public LegacyDSHandler(MultiDataSet mds) {
			m_mds = mds;
		}

		public void startElement(String uri, String name, String qName,
				Attributes atts) {
			m_current = new StringBuffer();

			if ("Column".equals(name)) {
				m_columns.add(new ResultSetColumn(atts));
			} else if ("R".equals(name)) {
				m_currentRow = new ArrayList();
			} else if ("Row".equals(name)) {
				m_currentRow = new ArrayList();
			}
		}

		public void endElement(String uri, String name, String qName) {
			if ("Column".equals(name) && m_current.length() > 0) {
				m_columns.set(m_columns.size() - 1, new ResultSetColumn(m_current.toString()));
			}
			if ("C".equals(name)) {
				m_currentRow.add(m_current.toString());
			}
			if ("Cell".equals(name)) {
				m_currentRow.add(m_current.toString());
			}
			if ("R".equals(name)) {
				m_data.add(m_currentRow.toArray());
			}
			if ("Row".equals(name)) {
				m_data.add(m_currentRow.toArray());
			}
			if ("ResultSet".equals(name)) {
				DataSet ds = new DataSet();
				ds.setColumns((ResultSetColumn[]) m_columns
						.toArray(new ResultSetColumn[m_columns.size()]));
				ds.setRows(m_data);
				m_mds.m_dataSets.put(ds, ds);
				m_columns = new ArrayList();
				m_data = new ArrayList();
			}
		}

		public void characters(char[] ch, int start, int length) {
			m_current.append(new String(ch, start, length));
		}
	}
}
