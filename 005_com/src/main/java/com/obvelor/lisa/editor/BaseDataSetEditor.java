package com.obvelor.lisa.editor;

/**
 * Base of the data set editors: one {@link DataSetBaseInfoEditor} for the common settings.
 */
public abstract class BaseDataSetEditor extends CustomEditor {

	private static final long serialVersionUID = 1L;

	private DataSetBaseInfoEditor baseInfo;

	/**
	 * @return the editor of the common settings, made for the first controller given
	 */
	protected DataSetBaseInfoEditor getBaseInfoEditor(DataSetController ctrl) {
		if (baseInfo == null)
			baseInfo = new DataSetBaseInfoEditor(ctrl);
		return baseInfo;
	}
}
