package com.obvelor.lisa.test;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLTableModel;
import com.obvelor.util.XMLUtils;

import java.io.IOException;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Data set whose rows are kept in the test case itself: a table stored encoded in "ds.table".
 * Hands out the rows in order, each as column name to value plus the row number under
 * "&lt;name&gt;_RowNum".
 */
public class DataSheet extends DataSetImpl {

	private static final long serialVersionUID = 1L;

	public static final String TABLE_PARAM = "ds.table";

	private String encodedTable;
	private transient XMLTableModel table;

	public DataSheet() throws RemoteException {
		setType(DataSheet.class.getName());
	}

	@Override
	public String getTypeName() {
		return ModuleCore.resources.get("com.obvelor.lisa.test.DataSheet.name");
	}

	@Override
	public ParameterList getParameters() throws RemoteException {
		ParameterList p = super.getParameters();
		if (encodedTable != null)
			p.addParameter(new Parameter(TABLE_PARAM, TABLE_PARAM, encodedTable));
		return p;
	}

	@Override
	public void initialize(Element dataset, Map<String, ?> tcProps) {
		encodedTable = XMLUtils.findChildGetItsText(dataset, TABLE_PARAM);
	}

	@Override
	public void initialize(ParameterList pl, TestExec ts) {
		encodedTable = pl.getParameterValue(TABLE_PARAM);
		setTestCaseProps(ts.getAllState());
	}

	@Override
	protected synchronized Map<String, ?> getNextRecord(Map<Serializable, Serializable> testState) throws TestRunException {
		if (table == null) {
			try {
				table = StrUtil.isEmpty(encodedTable) ? new XMLTableModel() : (XMLTableModel) StrUtil.decodeStringToObject(encodedTable);
			} catch (IOException | ClassNotFoundException e) {
				throw new TestRunException(ModuleCore.resources.get("autogen.test.DataFile.str.3"), e);
			}
		}
		int row = getCurrentRow() + 1;
		if (row >= table.getRowCount() || isAfterLastRow(row)) {
			if (!StrUtil.isEmpty(getAtend())) {
				return null;
			}
			row = 0;
			if (row >= table.getRowCount()) {
				throw new TestRunException(ModuleCore.resources.get("autogen.test.DataFile.str.4", new String[] { getName() }), null);
			}
		}
		setCurrentRow(row);
		Map<String, Object> rec = new LinkedHashMap<String, Object>();
		for (int c = 0; c < table.getColumnCount(); c++) {
			rec.put(table.getColumnName(c), table.getValueAt(row, c));
		}
		rec.put(getName() + "_RowNum", String.valueOf(row + 1));
		return rec;
	}

	@Override
	public synchronized void destroy() throws RemoteException {
		super.destroy();
		table = null;
	}
}
