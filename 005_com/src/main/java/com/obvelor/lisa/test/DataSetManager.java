package com.obvelor.lisa.test;

import com.obvelor.util.StrUtil;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Serves the global data sets of a test case and reads the data sets of a step into the state.
 */
public class DataSetManager implements IDataSetManager, Serializable {

	private static final long serialVersionUID = 1L;

	private static final Log cat = LogFactory.getLog(DataSetManager.class);

	/** whether a data set is shared (global) or made per execution (local) */
	public enum DATASET_TYPE {
		GLOBAL,
		LOCAL
	}

	private final TestCase test;

	public DataSetManager(TestCase test) {
		this.test = test;
	}

	public DataSet getDataSet(String name) {
		return test.getGlobalDataSets().get(name);
	}

	public Map<String, DataSet> getDataSets() {
		return Collections.unmodifiableMap(test.getGlobalDataSets());
	}

	/**
	 * Looks a data set up by name: the execution's local one first, then the test case's global
	 * one.
	 */
	public static DataSet findDataSet(TestExec ts, String name) throws TestDefException {
		DataSet ds = ts.getLocalDataSet(name);
		if (ds != null)
			return ds;
		return ts.getTestCase().getGlobalDataSets().get(name);
	}

	/**
	 * Reads the next record of each named data set into the state.
	 *
	 * @return the at-end step of the first data set that is used up, or null to go on
	 */
	public static String processDataSetList(TestExec ts, List<String> dataSets) throws TestRunException {
		if (dataSets == null)
			return null;
		for (String rawName : dataSets) {
			String name = ts.parseInState(rawName);
			try {
				DataSet ds = findDataSet(ts, name);
				if (ds == null) {
					ts.warn(name, "No data set named " + name);
					continue;
				}
				Map<Serializable, Serializable> state = ts.getAllSerializableState();
				Map<String, ?> rec = ds.getRecord(state);
				DATASET_TYPE type = ds.isLocal() ? DATASET_TYPE.LOCAL : DATASET_TYPE.GLOBAL;
				if (rec == null) {
					String atEnd = ds.getAtend();
					ts.raiseEvent(TestEvent.EVENT_DATA_SET_READ, name, "[" + type + "] " + name + " ended", false);
					if (!StrUtil.isEmpty(atEnd)) {
						ds.reset();
						return ts.parseInState(atEnd);
					}
					continue;
				}
				StringBuilder sb = new StringBuilder("`{");
				for (Map.Entry<String, ?> e : rec.entrySet()) {
					ts.setStateValue(e.getKey(), e.getValue(), false);
					sb.append("`!").append(e.getKey()).append("`^").append(StrUtil.safeString(e.getValue()));
				}
				sb.append("`}");
				ts.raiseEvent(TestEvent.EVENT_DATA_SET_READ, name, "[" + type + "] " + name + sb, false);
			} catch (RemoteException re) {
				throw new TestRunException(name, re.getMessage(), re);
			} catch (TestDefException de) {
				throw new TestRunException(name, de.getMessage(), de);
			}
		}
		return null;
	}
}
