package com.obvelor.lisa.editor;

import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLTableModel;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Controller of a data sheet: a data set whose rows are kept in the test case itself, as a table
 * stored encoded in the parameter "ds.table".
 */
public class DataSheetController extends DataSetController {

	public static final String TABLE_PARAM = "ds.table";

	private XMLTableModel table;

	/**
	 * @return the rows, edited in place
	 */
	public XMLTableModel getTable() {
		if (table == null) {
			table = new XMLTableModel();
			String enc = getParameters() == null ? null : getParameters().getParameterValue(TABLE_PARAM);
			if (!StrUtil.isEmpty(enc)) {
				try {
					table = (XMLTableModel) StrUtil.decodeStringToObject(enc);
				} catch (IOException | ClassNotFoundException | ClassCastException e) {
					table = null;
					throw new IllegalStateException(e);
				}
			}
		}
		return table;
	}

	@Override
	public void migrate(Object o) {
		super.migrate(o);
		table = null;
	}

	@Override
	public void writeSubXML(PrintWriter pw) {
		if (table != null) {
			ParameterList pl = getParameters();
			if (pl == null) {
				pl = new ParameterList();
				setParameters(pl);
			}
			try {
				String enc = StrUtil.serializeToEncodedString(table);
				Parameter p = pl.getParameter(TABLE_PARAM);
				if (p == null)
					pl.addParameter(new Parameter(TABLE_PARAM, enc));
				else
					p.setValue(enc);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
		super.writeSubXML(pw);
	}
}
