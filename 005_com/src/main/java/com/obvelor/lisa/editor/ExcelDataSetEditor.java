package com.obvelor.lisa.editor;

/**
 * Editor of the Excel data set: name, end-of-data step and the file and sheet parameters.
 */
public class ExcelDataSetEditor extends DefaultDataSetEditor {

	private static final long serialVersionUID = 1L;

	public static final String CLASS = "com.obvelor.lisa.editor.ExcelDataSetEditor";
}
