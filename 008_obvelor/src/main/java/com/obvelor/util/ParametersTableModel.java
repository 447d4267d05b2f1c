package com.obvelor.util;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.util.module.ModuleITKOUtils;
import com.garvarix.asc.table.SortedTableModel;

import java.util.Arrays;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The Class ParametersTableModel.
 */
public class ParametersTableModel extends AbstractTableModel {

    /** The Constant copyrightNotice. */
    @NonNls
    public static final String copyrightNotice = "Copyright 2013 Sample Software Ltd. All rights reserved";

    /** The cat. */
    protected static Log cat = LogFactory.getLog("com.obvelor.util.ParametersTableModel");

    /** The Constant singleValueString. */
    @NonNls
    public static final String	singleValueString		= "<<null>>";
	
	/** The Constant ENCRYPTED_PROP_DISPLAY_VALUE. */
	public static final String ENCRYPTED_PROP_DISPLAY_VALUE = "*****";
	
	/** The params. */
	private ParameterList params;
	
	/** The value col. */
	private boolean value_col = true;
	
	/** The description col. */
	private boolean description_col = false;
	
	/** The encrypted col. */
	private boolean encrypted_col = false;
	
	/** The url encode decode. */
	private boolean url_encode_decode;
	
	/** The charset. */
	private String charset;
	
	/** The uses unicode. */
	private boolean usesUnicode = false;
	
	/** The edit keys. */
	private boolean editKeys = true;
	
	/** The edit names. */
	private boolean editNames = true;
	
	/** The edit values. */
	private boolean editValues = true;
	
	/** The edit encrypt. */
	private boolean editEncrypt = true;
	
	/** The new desc. */
	private String	newDesc		= ModuleITKOUtils.resources.get("autogen.util.license.License.str.28");
	
	/** The new value. */
	private String	newValue	= ModuleITKOUtils.resources.get("autogen.util.license.License.str.30");
	
	/** The new name. */
	private String	newName		= ModuleITKOUtils.resources.get("autogen.util.license.License.str.29");
	
	/** The new encrypt. */
	private boolean newEncrypt = false;
	
	/** The key col name. */
	private String keyColName = ModuleITKOUtils.resources.get("autogen.util.license.License.str.29");
	
	/** The value col name. */
	private String valueColName = ModuleITKOUtils.resources.get("autogen.util.license.License.str.30");
	
	/** The description col name. */
	private String descriptionColName = ModuleITKOUtils.resources.get("autogen.util.ParametersTableModel.str.0");
	
	/** The encryted col name. */
	private String encrytpedColName	= ModuleITKOUtils.resources.get("autogen.util.ParametersTableModel.str.1");
	
	/** The trim keys. */
	private boolean trimKeys = false;
	
	/**
	 * Instantiates a new parameters table model.
	 */
	public ParametersTableModel() {
		setParameters(new ParameterList());
	}
	
	/**
	 * Instantiates a new parameters table model.
	 * 
	 * @param params the params
	 */
	public ParametersTableModel(ParameterList params) {
		setParameters(params);
	}
	
	/**
	 * Gets the charset.
	 * 
	 * @return the charset
	 */
	public String getCharset() {
		return charset;
	}
	
	/**
	 * Sets the charset.
	 * 
	 * @param charset the new charset
	 */
	public void setCharset(String charset) {
		this.charset = charset;
	}
	
	/**
	 * Instantiates a new parameters table model.
	 * 
	 * @param params the params
	 * @param descriptionColumn the description column
	 * @param valueColumn the value column
	 * @param encryptedCol the encrypted col
	 * @param usesUnicode the uses unicode
	 * @param charset the charset
	 */
	public ParametersTableModel(ParameterList params, boolean descriptionColumn, boolean valueColumn, boolean encryptedCol, boolean usesUnicode, String charset) {
		this.description_col = descriptionColumn;
		this.value_col = valueColumn;
		this.encrypted_col = encryptedCol;
		this.charset = charset;
		this.usesUnicode = usesUnicode;
		setParameters(params);
	}
	
	/**
	 * Checks if is value col.
	 * 
	 * @return the value_col
	 */
	public boolean isValueCol() {
		return value_col;
	}
	
	/**
	 * Sets the value col.
	 * 
	 * @param value the value_col to set
	 */
	public void setValueCol(boolean value) {
		value_col = value;
		this.fireTableStructureChanged();
	}
	
	/**
	 * Checks if is description col.
	 * 
	 * @return the description_col
	 */
	public boolean isDescriptionCol() {
		return description_col;
	}
	
	/**
	 * Sets the description col.
	 * 
	 * @param description the description_col to set
	 */
	public void setDescriptionCol(boolean description) {
		this.description_col = description;
		this.fireTableStructureChanged();
	}
	
	/**
	 * Checks if is encrypted col.
	 * 
	 * @return the encrypted_col
	 */
	public boolean isEncryptedCol() {
		return encrypted_col;
	}
	
	/**
	 * Sets the encrypted col.
	 * 
	 * @param encrypted_col the encrypted_col to set
	 */
	public void setEncryptedCol(boolean encrypted_col) {
		this.encrypted_col = encrypted_col;
		this.fireTableStructureChanged();
	}
	
	/**
	 * Sets the url encode decode.
	 * 
	 * @param doit the new url encode decode
	 */
	public void setUrlEncodeDecode(boolean doit) {
		url_encode_decode = doit;
		refresh();
	}
	
	/**
	 * Checks if is url encode decode.
	 * 
	 * @return true, if is url encode decode
	 */
	public boolean isUrlEncodeDecode() {
		return url_encode_decode;
	}
	
	
	/**
	 * Checks if is trim keys.
	 * 
	 * @return true, if is trim keys
	 */
	public boolean isTrimKeys()	{
		return trimKeys;
	}
	
	/**
	 * Sets the trim keys.
	 * 
	 * @param trimKeys the new trim keys
	 */
	public void setTrimKeys(boolean trimKeys) {
		this.trimKeys = trimKeys;
	}
	
	/**
	 * Sets the editable.
	 * 
	 * @param alleditable the new editable
	 */
	public void setEditable(boolean alleditable) {
		this.editKeys = this.editValues = this.editNames = this.editEncrypt = alleditable;
	}
	
	/**
	 * Sets the editable.
	 * 
	 * @param keys the keys
	 * @param names the names
	 * @param values the values
	 */
	public void setEditable(boolean keys, boolean names, boolean values) {
		setEditable(keys, names, values, false);
	}
	
	/**
	 * Sets the editable.
	 * 
	 * @param keys the keys
	 * @param names the names
	 * @param values the values
	 * @param encrypt the encrypt
	 */
	public void setEditable(boolean keys, boolean names, boolean values, boolean encrypt) {
		this.editKeys = keys;
		this.editNames = names;
		this.editValues = values;
		this.editEncrypt = encrypt;
	}
	
	/**
	 * Sets the parameters.
	 * 
	 * @param pl the pl
	 */
	public void setParameters(ParameterList pl) {
		this.params = pl;
		this.refresh();
	}
	
	/**
	 * Gets the parameters.
	 * 
	 * @return the parameters
	 */
	public ParameterList getParameters() {
		return this.params;
	}
	
	/**
	 * Sets the new key value defaults.
	 * 
	 * @param newKey the new key
	 * @param newValue the new value
	 */
	public void setNewKeyValueDefaults(String newKey, String newValue) {
		setNewKeyValueDefaults(newKey,null, newValue);
	}
	
	/**
	 * Sets the column names.
	 * 
	 * @param keyColName the key col name
	 * @param valueColName the value col name
	 */
	public void setColumnNames(String keyColName, String valueColName) {
		setColumnNames(keyColName, null, valueColName, null);
	}
	
	/**
	 * Sets the column names.
	 * 
	 * @param keyColName the key col name
	 * @param descriptionColName the description col name
	 * @param valueColName the value col name
	 */
	public void setColumnNames(String keyColName, String descriptionColName, String valueColName) {
		setColumnNames(keyColName, descriptionColName, valueColName, null);
	}
	
	/**
	 * Sets the new key value defaults.
	 * 
	 * @param newKey the new key
	 * @param newDesc the new desc
	 * @param newValue the new value
	 */
	public void setNewKeyValueDefaults(String newKey, String newDesc, String newValue) {
		if (newKey == null) newKey = "";
		if (newDesc == null) newDesc = "";
		if (newValue == null) newValue = "";
		this.newName = newKey;
		this.newDesc = newDesc;
		this.newValue = newValue;
		this.newEncrypt = false;
	}
	
	/**
	 * Sets the column names from an array of key, description, value and encrypted column names;
	 * missing entries keep their defaults.
	 */
	public void setColumnNames(String[] names) {
		setColumnNames(names.length > 0 ? names[0] : null, names.length > 1 ? names[1] : null,
				names.length > 2 ? names[2] : null, names.length > 3 ? names[3] : null);
	}

	/**
	 * Sets the column names.
	 * 
	 * @param keyColName the key col name
	 * @param descColName the desc col name
	 * @param valColName the val col name
	 * @param encryptColName the encrypt col name
	 */
	public void setColumnNames(String keyColName, String descColName, String valColName, String encryptColName)	{
		if (keyColName == null)	keyColName = this.keyColName;
		if (descColName == null) descColName = this.descriptionColName;
		if (valColName == null)	valColName = this.valueColName;
		if (encryptColName == null) encryptColName = encrytpedColName;
		this.keyColName = keyColName;
		this.descriptionColName = descColName;
		this.valueColName = valColName;
		this.encrytpedColName = encryptColName;
		this.fireTableStructureChanged();
	}
	
	/**
	 * Refresh.
	 */
	public void refresh() {
		this.fireTableDataChanged();
	}
	
	/**
	 * Gets the current term.
	 * 
	 * @param curOfThisView the cur of this view
	 * 
	 * @return the current term
	 */
	public Parameter getCurrentTerm(JTable curOfThisView) {
		int row = curOfThisView.getSelectedRow();
		return getCurrentTerm(row);
	}
	
	/**
	 * Gets the current term.
	 * 
	 * @param atThisRow the at this row
	 * 
	 * @return the current term
	 */
	public Parameter getCurrentTerm(int atThisRow) {
		if (atThisRow < 0) return null;
		return params.get(atThisRow);
	}
	
	/**
	 * Gets the row count.
	 * 
	 * @return the row count
	 */
	public int getRowCount() {
		return (params != null) ? params.size() : 0;
	}
	
	/**
	 * Gets the column count.
	 * 
	 * @return the column count
	 */
	public int getColumnCount() {
		int c= 1;
		if (value_col) c++;
		if (description_col) c++;
		if (encrypted_col) c++;
		return c;
	}
	
	/**
	 * Adds the row.
	 * 
	 * @param updateThisView the update this view
	 * @param t the t
	 */
	public void addRow(JTable updateThisView, Parameter t) {
		this.addRow(t);
		updateThisView.setEditingRow(this.getRowCount());
		updateThisView.setRowSelectionInterval(this.getRowCount() - 1, this.getRowCount() - 1);
	}
	
	/**
	 * Adds the row.
	 */
	public void addRow() {
	
		this.addRow(null);
	}
	
	/**
	 * Adds the row.
	 * 
	 * @param t the t
	 */
	public void addRow(Parameter t) {
		int count = 1;
		String newKey = this.newName;
		if (t == null) {
			while (this.findByName(newKey) != null)
				newKey = this.newName + (count++);
			t = new Parameter(this.newDesc, newKey, this.newValue);
		}
		this.params.addParameter(t);
		this.fireTableDataChanged();
	}
	
	/**
	 * Sets the cur row in view.
	 * 
	 * @param t the t
	 * @param row the row
	 */
	private void setCurRowInView(JTable t, int row) {
		if (row < 0) row = 0;
		if (row > this.getRowCount() - 1) row = this.getRowCount() - 1;
		t.setEditingRow(row);
		t.setRowSelectionInterval(row, row);
	}
	
	/**
	 * Del row.
	 * 
	 * @param curOfThisView the cur of this view
	 */
	public void delRow(JTable curOfThisView) {
		int row = -1;
		int[] rows = curOfThisView.getSelectedRows();
		if (curOfThisView.getModel() != this) {
			TableModel model = curOfThisView.getModel();
			if (model instanceof IFilterTableModel) {
				findActualSlectedRows(rows, (IFilterTableModel)model);
				model = ((IFilterTableModel)model).getModel();
			}
			if (model instanceof SortedTableModel) {
				findActualSlectedRows(rows, (SortedTableModel)model);
				model = ((SortedTableModel)model).getModel();
			}
			if (model instanceof IFilterTableModel) {
				findActualSlectedRows(rows, (IFilterTableModel)model);
				model = ((IFilterTableModel)model).getModel();
			}
		}
		if (rows.length > 0) {
			for (int i = rows.length; i > 0; i--) {
				row = rows[i - 1];
				delRow(row);
			}
		}
		if (row == this.getRowCount()) row = this.getRowCount() - 1;
		if (row < 0) return;
		if (curOfThisView.getModel() == this) {
			setCurRowInView(curOfThisView, row);
		} else {
			if (curOfThisView.getRowCount() > 0)
				setCurRowInView(curOfThisView, 0);
		}
	}
	
	/**
	 * Find actual slected rows.
	 * 
	 * @param rows the rows
	 * @param model the model
	 */
	private void findActualSlectedRows(int[] rows, SortedTableModel model) {
		for (int i = 0; i < rows.length; i++) {
			rows[i] = model.getRealRowIndex(rows[i]);
		}
		Arrays.sort(rows);
	}
	
	/**
	 * Find actual slected rows.
	 * 
	 * @param rows the rows
	 * @param model the model
	 */
	private void findActualSlectedRows(int[] rows, IFilterTableModel model) {
		for (int i = 0; i < rows.length; i++) {
			rows[i] = model.mapLogicalToReal(rows[i]);
		}
		Arrays.sort(rows);
	}
	
	/**
	 * Del row.
	 * 
	 * @param row the row
	 */
	public void delRow(int row) {
		this.params.remove(row);
		this.fireTableDataChanged();
	}
	
	
	/**
	 * Move row up.
	 * 
	 * @param curOfThisView the cur of this view
	 */
	public void moveRowUp(JTable curOfThisView) {
		int row = curOfThisView.getSelectedRow();
		if (row < 0) return;
		moveRowUp(row);
		setCurRowInView(curOfThisView, row - 1);
	}
	
	/**
	 * Move row up.
	 * 
	 * @param row the row
	 */
	public void moveRowUp(int row) {
		this.params.moveUp(row);
		this.fireTableDataChanged();
	}
	
	
	/**
	 * Move row down.
	 * 
	 * @param curOfThisView the cur of this view
	 */
	public void moveRowDown(JTable curOfThisView) {
		int row = curOfThisView.getSelectedRow();
		if (row < 0) return;
		moveRowDown(row);
		setCurRowInView(curOfThisView, row + 1);
	}
	
	/**
	 * Move row down.
	 * 
	 * @param row the row
	 */
	public void moveRowDown(int row) {
		this.params.moveDown(row);
		this.fireTableDataChanged();
	}
	
	/**
	 * Gets the value at.
	 * 
	 * @param row the row
	 * @param col the col
	 * 
	 * @return the value at
	 */
	public Object getValueAt(int row, int col) {
        Parameter t = params.get(row);
        Object data = null;
        if (col == getKeyColId())
        {
            data = t.getKey();
            if (url_encode_decode)
            {
                data = decodeValue((String)data);
            }
        }
        else if (col == getValueColId())
        {
            if (t.isEncrypted())
            {
                data = ENCRYPTED_PROP_DISPLAY_VALUE;
            }
            else if (t.isSingle())
            {
                data = singleValueString;
            }
            else if (url_encode_decode)
            {
                data = decodeValue(t.getValue());
            }
            else
            {
                data = t.getValue();
            }
        }
        else if (description_col && (col == getDescriptionColId()))
        {
            data = t.getName();
        }
        else if (encrypted_col && (col == getEncryptedColId()))
        {
            data = new Boolean(t.isEncrypted());
        }
        if (data == null) data = "";
        return data;
    }
	
	private String decodeValue(String value) {
		if (StrUtil.isEmpty(value)) {
			return value;
		}
		// mode 0 decodes, mode 1 encodes
		String data = HtmlUtils.encodeDecodeString(value, HtmlUtils.DECODE, charset, true, usesUnicode);
		String isGenericDecoder = System.getProperty("lisa.generic.url.decoder", "false");
		if (isGenericDecoder.trim().equalsIgnoreCase("true") && value.length() == data.length()) {
			data = HtmlUtils.encodeDecodeString(value, HtmlUtils.DECODE);
		}
		return data;
	}
	
	/**
	 * Gets the description col id.
	 * 
	 * @return the description col id
	 */
	public int getDescriptionColId()
	{
		if (this.description_col == false) return -1;
		return 1;
	}
	
	/**
	 * Gets the value col id.
	 * 
	 * @return the value col id
	 */
	public int getValueColId()
	{
		if (this.value_col == false) return -1;
		int c = 1;
		if (this.description_col == true) c++;
		return c;
	}
	
	/**
	 * Gets the encrypted col id.
	 * 
	 * @return the encrypted col id
	 */
	public int getEncryptedColId()
	{
		if (this.encrypted_col == false) return -1;
		int c = 1;
		if (this.description_col == true) c++;
		if (this.value_col == true) c++;
		return c;
	}
	
	/**
	 * Gets the key col id.
	 * 
	 * @return the key col id
	 */
	public int getKeyColId()
	{
		return 0;
	}
	
	/**
	 * Sets the value at.
	 * 
	 * @param aValue the a value
	 * @param row the row
	 * @param col the col
	 */
	public void setValueAt(Object aValue, int row, int col) {
		try {
			Parameter t = params.get(row);
			if (col == getKeyColId())
			{
				String k = aValue.toString();
				if (this.url_encode_decode)
				{
					k = HtmlUtils.encodeDecodeString(k, HtmlUtils.ENCODE, charset, true, usesUnicode);
				}
				if (trimKeys)
				{
					k = k.trim();
				}
				t.setKey(k);
			}
			else if (col == getValueColId())
			{
				String s = aValue.toString();
				if (s.equals(singleValueString))
				{
					t.setSingle(true);
				}
				else if (this.url_encode_decode)
				{
					s = HtmlUtils.encodeDecodeString(s, HtmlUtils.ENCODE, charset, true, usesUnicode);
				}
				t.setValue(s);
			}
			else if (this.description_col && (col == getDescriptionColId()))
			{
				String s = aValue.toString();
				t.setName(s);
			}
			else if (this.encrypted_col && (col == getEncryptedColId()))
			{
				if (aValue instanceof Boolean)
				{
					t.setEncrypted(((Boolean)aValue).booleanValue());
				}
				else
				{
					t.setEncrypted(new Boolean(aValue == null ? null : aValue.toString()).booleanValue());
				}
			}
			this.fireTableCellUpdated(row, col);
		} catch (Throwable tw) {
			cat.error("Error in setValueAt()", tw);
		}
	}
	
	/**
	 * Gets the column class.
	 * 
	 * @param col the col
	 * 
	 * @return the column class
	 */
	public Class getColumnClass(int col) {
		return String.class;
	}
	
	/**
	 * Checks if is cell editable.
	 * 
	 * @param row the row
	 * @param col the col
	 * 
	 * @return true, if is cell editable
	 */
	public boolean isCellEditable(int row, int col)
	{
        if (col == getKeyColId())
        {
            return this.editKeys;
        }
        if (col == getDescriptionColId())
        {
            return this.editNames;
        }
        if (col == getValueColId())
        {
            Parameter p = params.get(row);
            if (p.getType() != null && p.getType().getClass().equals(ParameterList.class))
            {
                ParameterList list = (ParameterList)p.getType();
                String value = HtmlUtils.encodeDecodeString(p.getValue(), HtmlUtils.DECODE, charset, true, usesUnicode);
                if (value.equals(MultipartMIME.DEFAULT_PARAM_VALUE) && list.containsKey("lisa:content-disposition[base64]")) {
                    return false;
                }
            }
            return this.editValues;
        }
        if (col == getEncryptedColId())
        {
            return this.editEncrypt;
        }
        return false;
    }
	
	/**
	 * Gets the column name.
	 * 
	 * @param col the col
	 * 
	 * @return the column name
	 */
	public String getColumnName(int col) {
		if (col == getKeyColId()) return this.keyColName;
		if (col == getValueColId()) return this.valueColName;
		if (col == getDescriptionColId()) return this.descriptionColName;
		if (col == getEncryptedColId()) return this.encrytpedColName;
		return "";
	}
	
	/**
	 * Find by name.
	 * 
	 * @param nm the nm
	 * 
	 * @return the string[]
	 */
	private String[] findByName(String nm) {
		String[] keyarr = this.params.getKeyArray();
		for (int i = 0; i < keyarr.length; i++) {
			if (keyarr[i].equalsIgnoreCase(nm)) {
				return keyarr;
			}
		}
		return null;
	}
}
