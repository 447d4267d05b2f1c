package com.obvelor.lisa.test;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.IOException;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Data set over a large data set file (see {@link LargeDataTableFile}): hands out its enabled
 * rows in order, each as column name to value plus the row number under "&lt;name&gt;_RowNum".
 */
public class LargeDataDataSet extends DataSetImpl {

	private static final long serialVersionUID = 1L;

	public static final String FILE_NAME = "fileName";

	private String fileName;
	private transient LargeDataTableFile table;

	public LargeDataDataSet() throws RemoteException {
		setType(LargeDataDataSet.class.getName());
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	@Override
	public String getTypeName() {
		return ModuleCore.resources.get("com.obvelor.lisa.test.LargeDataDataSet.name");
	}

	@Override
	public ParameterList getParameters() throws RemoteException {
		ParameterList p = super.getParameters();
		p.addParameter(new Parameter(FILE_NAME, FILE_NAME, StrUtil.safeString(fileName)));
		return p;
	}

	@Override
	public void initialize(Element dataset, Map<String, ?> tcProps) {
		fileName = XMLUtils.findChildGetItsText(dataset, FILE_NAME);
	}

	@Override
	public void initialize(ParameterList pl, TestExec ts) {
		fileName = pl.getParameterValue(FILE_NAME);
		setTestCaseProps(ts.getAllState());
	}

	@Override
	protected synchronized Map<String, ?> getNextRecord(Map<Serializable, Serializable> testState) throws TestRunException {
		if (table == null) {
			try {
				table = new LargeDataTableFile(TestExec.parseInState(fileName, getTestCaseProps()));
			} catch (IOException e) {
				throw new TestRunException(ModuleCore.resources.get("autogen.test.DataFile.str.3"), e);
			}
		}
		int row = getCurrentRow() + 1;
		while (row < table.getRowCount() && !table.isEnabled(row)) {
			row++;
		}
		if (row >= table.getRowCount() || isAfterLastRow(row)) {
			if (!StrUtil.isEmpty(getAtend())) {
				return null;
			}
			row = 0;
			while (row < table.getRowCount() && !table.isEnabled(row)) {
				row++;
			}
			if (row >= table.getRowCount()) {
				throw new TestRunException(ModuleCore.resources.get("autogen.test.DataFile.str.4", new String[] { getName() }), null);
			}
		}
		setCurrentRow(row);
		Map<String, String> rec = new LinkedHashMap<String, String>();
		try {
			for (int c = 0; c < table.getColumnCount(); c++) {
				rec.put(table.getColumnName(c), table.getCellValue(row, c));
			}
		} catch (IOException e) {
			throw new TestRunException(ModuleCore.resources.get("autogen.test.DataFile.str.3"), e);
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
