package com.obvelor.lisa.dynexec.dtodatasets;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.util.SimpleFileFilter;

/**
 * The editor of data sets read from Excel workbooks.
 */
public class XLSDTODataSetEditor {

	/** Excel workbooks, for the file choosers of the data set editors. */
	public static final SimpleFileFilter xlsFF = new SimpleFileFilter(new String[] { "xls", "xlsx" },
			ModuleCore.resources.get("autogen.dynexec.dtodatasets.XLSDTODataSetEditor.str.0"));
}
