package com.obvelor.util;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A class to provide the table model and default GUI management of a ParameterList
 * object.
 */
public class ParametersTableModel extends AbstractTableModel {
    /** my logger..static so all objects are consistent */
    protected static Log cat = LogFactory.getLog(ParametersTableModel.class.getName());

    /** a constant String for edit displays where the edit should be */
    public static final String singleValueString = "<<null>>";

    /**
     * Backing list for every row; the row count is zero while it is null, but the other row
     * accessors use it without a null check.
     */
    private ParameterList params;

    // should the value column be shown?
    private boolean valueCol = true;

    private boolean descriptionCol = false;

    // will this contain encrypted values?
    private boolean encryptedCol = false;

    /**
     * When true, keys and values are shown through HtmlUtils.encodeDecodeString mode 0 and edits
     * go back through mode 1.
     */
    private boolean urlEncodeDecode;

    private boolean editKeys = true;

    private boolean editNames = true;

    private boolean editValues = true;

    private boolean editEncrypt = true;

    /**
     * Key of the row that addRow(null) last generated; addRow overwrites it from newName on every
     * call.
     */
    private String newKey = "Key";

    private String newDesc = "Name";

    private String newValue = "Value";

    /**
     * Base key for generated rows; it is never changed here, so setNewKeyValueDefaults has no
     * effect on the key addRow generates.
     */
    private String newName = "Key";

    private boolean newEncrypt = false;

    private String keyColName = "Key";

    private String valueColName = "Value";

    private String descriptionColName = "Description";

    private String encrytpedColName = "Encrypt";

    // trim keys when they are set
    private boolean trimKeys = false;

    /**
     * ctor for empty lists...not very helpful without a list but hey..
     * 
     */
    public ParametersTableModel() {
        setParameters(new ParameterList());
    }

    /**
     * Constructs a table model with a value column
     * 
     * @param params
     *            the parameter list object
     */
    public ParametersTableModel(ParameterList params) {
        setParameters(params);
    }

    /**
     * Constructs a table model with a value column, and maybe a description
     * 
     * @param params
     *            the parameter list to back this table model
     * @param descriptionColumn
     *            should this table model contain a description column
     * @param valueColumn
     *            should this table model contain a value column
     * @param encryptedCol
     *            the column will contain encrypted info and and then the user
     *            typed all info is encrypted/decrypted to disk
     */
    public ParametersTableModel(ParameterList params, boolean descriptionColumn, boolean valueColumn, boolean encryptedCol) {
        this.descriptionCol = descriptionColumn;
        this.valueCol = valueColumn;
        this.encryptedCol = encryptedCol;
        setParameters(params);
    }

    /**
     * gets the value column boolean
     * 
     * @return true if value col is visible
     */
    public boolean isValueCol() {
        return valueCol;
    }

    /**
     * hide or show value column
     * 
     * @param valueCol
     */
    public void setValueCol(boolean valueCol) {
        this.valueCol = valueCol;
        fireTableStructureChanged();
    }

    /**
     * gets the description column boolean
     * 
     * @return true if description column is visible
     */
    public boolean isDescriptionCol() {
        return descriptionCol;
    }

    /**
     * hide or show description column
     * 
     * @param descriptionCol
     */
    public void setDescriptionCol(boolean descriptionCol) {
        this.descriptionCol = descriptionCol;
        fireTableStructureChanged();
    }

    /**
     * gets the encrypted column boolean
     * 
     * @return true if encrypted column is visible
     */
    public boolean isEncryptedCol() {
        return encryptedCol;
    }

    /**
     * hide or show encrypted column
     * 
     * @param encryptedCol
     */
    public void setEncryptedCol(boolean encryptedCol) {
        this.encryptedCol = encryptedCol;
        fireTableStructureChanged();
    }

    /**
     * Sets whether these values are url escaped or not for pretty displays
     * 
     * @param doit
     */
    public void setUrlEncodeDecode(boolean doit) {
        urlEncodeDecode = doit;
        refresh();
    }

    /**
     * Are these values urlescaped before display
     * 
     * @return
     */
    public boolean isUrlEncodeDecode() {
        return urlEncodeDecode;
    }

    /**
     * @return Returns the trimKeys.
     */
    public boolean isTrimKeys() {
        return trimKeys;
    }

    /**
     * @param trimKeys
     *            The trimKeys to set.
     */
    public void setTrimKeys(boolean trimKeys) {
        this.trimKeys = trimKeys;
    }

    /**
     * Can the user directly edit these lists or no?
     * 
     * @param allEditable
     *            all is editable or not editable
     */
    public void setEditable(boolean allEditable) {
        // A chained assignment sets all four edit flags to the same value.
        this.editEncrypt = editValues = editNames = editKeys = allEditable;
    }

    /**
     * Can the user directly edit these lists or no, per type?
     * 
     * @param keys
     *            keys are editable
     * @param names
     *            names are editable
     * @param values
     *            values are editable
     */
    public void setEditable(boolean keys, boolean names, boolean values) {
        // The three-flag form always turns off editing of the encrypt column.
        setEditable(keys, names, values, false);
    }

    /**
     * Can the user directly edit these lists or no, per type including encrypt
     * choice?
     * 
     * @param keys
     *            keys are editable
     * @param names
     *            names are editable
     * @param values
     *            values are editable
     * @param encrypt
     *            do we allow setting encryption
     */
    public void setEditable(boolean keys, boolean names, boolean values, boolean encrypt) {
        this.editKeys = keys;
        this.editNames = names;
        this.editValues = values;
        this.editEncrypt = encrypt;
    }

    /**
     * sets the param list num
     * 
     * @param params
     */
    public void setParameters(ParameterList params) {
        this.params = params;
        refresh();
    }

    /**
     * get what parameterlist the list num
     * 
     * @return the current params
     */
    public ParameterList getParameters() {
        return params;
    }

    /**
     * Sets new key / value names for add
     * 
     * @param newKey
     *            the new key to default
     * @param newValue
     *            the new value to default
     */
    public void setNewKeyValueDefaults(String newKey, String newValue) {
        setNewKeyValueDefaults(newKey, null, newValue);
    }

    /**
     * Sets the column names
     * 
     * @param keyColName
     * @param valueColName
     */
    public void setColumnNames(String keyColName, String valueColName) {
        setColumnNames(keyColName, null, valueColName, null);
    }

    /**
     * Sets the column names
     * 
     * @param keyColName
     * @param valueColName
     */
    public void setColumnNames(String keyColName, String descColName, String valueColName) {
        setColumnNames(keyColName, descColName, valueColName, null);
    }

    /**
     * Sets new Name/key/value names for add
     * 
     * @param newKey
     *            the new key to default
     * @param newDesc
     *            the new name to default
     * @param newValue
     *            the new value to default
     */
    public void setNewKeyValueDefaults(String newKey, String newDesc, String newValue) {
        if (newKey == null) newKey = "";
        if (newDesc == null) newDesc = "";
        if (newValue == null) newValue = "";

        this.newKey = newKey;
        this.newDesc = newDesc;
        this.newValue = newValue;
        // Adding defaults also resets the encrypt default to false.
        newEncrypt = false;
    }

    /**
     * Sets the column names
     * 
     * @param keyColName
     * @param valueColName
     */
    public void setColumnNames(String keyColName, String descColName, String valueColName, String encryptColName) {
        // A null column name keeps the current column name.
        if (keyColName == null) keyColName = this.keyColName;
        if (descColName == null) descColName = this.descriptionColName;
        if (valueColName == null) valueColName = this.valueColName;
        if (encryptColName == null) encryptColName = encrytpedColName;

        this.keyColName = keyColName;
        this.descriptionColName = descColName;
        this.valueColName = valueColName;
        this.encrytpedColName = encryptColName;

        fireTableStructureChanged();
    }

    /**
     * triggers the table to refresh itself from the parameter list
     */
    public void refresh() {
        // A data change makes attached tables reread every cell, which is how the url encoding
        // toggle takes effect on display.
        fireTableDataChanged();
    }

    /**
     * gets the current row by looking at the table model and getting the
     * parameter. If there is nothing selected, return null.
     * 
     * @param curOfThisView
     *            the table to get the selected row from
     * @return the parameter of this row or null
     */
    public Parameter getCurrentTerm(JTable curOfThisView) {
        int row = curOfThisView.getSelectedRow();
        return getCurrentTerm(row);
    }

    /**
     * gets the parameter at this row, null for no selection
     * 
     * @param atThisRow
     * @return the param at that row, or null for none
     */
    public Parameter getCurrentTerm(int atThisRow) {
        if (atThisRow < 0) {
            return null;
        }
        // Rows map directly onto list positions, so a row index beyond the list fails inside
        // params.get.
        return (Parameter) params.get(atThisRow);
    }

    /*
     * table model methods follow
     */

    /**
     * gets the number of rows
     * 
     * @return number of rows in the list
     */
    public int getRowCount() {
        // A null list reports zero rows instead of failing.
        return params != null ? params.size() : 0;
    }

    /**
     * how many columns? anywhere from 1 to 4 currently
     * 
     * @return an int from 1 to 4
     */
    public int getColumnCount() {
        // The key column is always present, so the count runs from 1 to 4.
        int c = 1;
        if (valueCol) c++;
        if (descriptionCol) c++;
        if (encryptedCol) c++;
        return c;
    }

    /**
     * used by the model to add a row to the end of the list
     * 
     * @param t
     *            the parameter to add, or create the next entry if null
     */
    public void addRow(JTable updateThisView, Parameter t) {
        addRow(t);
        // The editing row is set one past the last index; the selection then targets the row just
        // added.
        updateThisView.setEditingRow(getRowCount());
        updateThisView.setRowSelectionInterval(getRowCount() - 1, getRowCount() - 1);
    }

    /**
     * use in the handler for adding things to the param list via gui
     */
    public void addRow() {
        addRow(null);
    }

    /**
     * use in the handler for adding things to the param list via gui
     * 
     * @param t
     *            the parameter to add, or create the next entry if null
     */
    public void addRow(Parameter t) {
        int count = 1;
        // Key generation restarts from the base name on each add, so with "Key" and "Key1" present
        // the next key is "Key2".
        newKey = newName;
        if (t == null) {
            // findByName ignores its argument and compares newKey case-insensitively, so "key"
            // also counts as taken.
            while (findByName(newKey) != null) {
                newKey = newName + count++;
            }
            t = new Parameter(newDesc, newKey, newValue);
        }
        params.addParameter(t);
        fireTableDataChanged();
    }

    /**
     * Helper method for making sure the cur row in view is good
     * 
     * @param row
     */
    private void setCurRowInView(JTable t, int row) {
        // Clamps into 0..count-1; with an empty list the upper clamp yields -1.
        if (row < 0) row = 0;
        if (row > getRowCount() - 1) row = getRowCount() - 1;
        t.setEditingRow(row);
        t.setRowSelectionInterval(row, row);
    }

    /**
     * use in the handler for removing things to the param list via gui. delete
     * all selected rows.
     * 
     * @param curOfThisView
     *            the table view we are deleting from.
     */
    public void delRow(JTable curOfThisView) {
        int row = -1;

        int[] ra = curOfThisView.getSelectedRows();
        // getSelectedRows returns indexes in ascending order, so walking from the end deletes
        // higher rows first and the lower indexes stay valid.
        if (ra.length > 0) {
            // delete in reverse order so indexes don't change on us...
            for (int i = ra.length; i > 0; i--) {
                row = ra[i - 1];
                delRow(row);
            }

        }
        // After deleting the last row the remembered index equals the new count, so selection
        // steps back one row.
        if (row == getRowCount()) {
            row = getRowCount() - 1;
        }
        // Nothing selected, or the list is now empty, so there is no row to select.
        if (row < 0) return;
        setCurRowInView(curOfThisView, row);
    }

    /**
     * use in the handler for removing things to the param list via gui
     * 
     * @param row
     *            what row to remove
     */
    public void delRow(int row) {
        params.remove(row);
        fireTableDataChanged();
    }

    /**
     * use in the handler for moving things to the param list via gui
     * 
     * @param curOfThisView
     *            the table view that is moving
     */
    public void moveRowUp(JTable curOfThisView) {
        int row = curOfThisView.getSelectedRow();
        if (row < 0) return;
        moveRowUp(row);
        // Selection follows the moved row; at row 0 the clamp keeps it on row 0.
        setCurRowInView(curOfThisView, row - 1);
    }

    /**
     * use in the handler for moving things to the param list via gui
     * 
     * @param row
     *            what row to move up one
     */
    public void moveRowUp(int row) {
        params.moveUp(row);
        fireTableDataChanged();
    }

    /**
     * use in the handler for moving things to the param list via gui up row
     * 
     * @param curOfThisView
     *            the table we are trying to move from
     */
    public void moveRowDown(JTable curOfThisView) {
        int row = curOfThisView.getSelectedRow();
        if (row < 0) return;
        moveRowDown(row);
        setCurRowInView(curOfThisView, row + 1);
    }

    /**
     * use in the handler for moving things to the param list via gui
     * 
     * @param row
     *            what row to move down one
     */
    public void moveRowDown(int row) {
        params.moveDown(row);
        fireTableDataChanged();
    }

    /**
     * wrapper get call
     * 
     * @param row
     *            the row num
     * @param col
     *            the column at this row
     * @return the object
     */
    public Object getValueAt(int row, int col) {
        Parameter t = (Parameter) params.get(row);
        Object data = null;

        // Column order is key, description, value, encrypt, with absent columns skipped; for
        // example with no description the value column is 1.
        if (col == getKeyColId()) {
            data = t.getKey();
            if (urlEncodeDecode) data = HtmlUtils.encodeDecodeString((String) data, 0);
        } else if (col == getValueColId()) {
            // A single-valued parameter shows the marker text instead of its value; writing the
            // marker back sets the single flag.
            if (t.isSingle()) {
                data = singleValueString;
            } else {
                if (urlEncodeDecode)
                    data = HtmlUtils.encodeDecodeString(t.getValue(), 0);
                else data = t.getValue();
            }
        } else if (descriptionCol && col == getDescriptionColId()) {
            data = t.getName();
        } else if (encryptedCol && col == getEncryptedColId()) {
            // Encrypt state is returned as a Boolean, although getColumnClass reports String for
            // every column.
            data = new Boolean(t.isEncrypted());
        }

        // just incase it's something odd
        if (data == null) {
            // Cells never show null; unmatched columns and missing fields render as an empty
            // string.
            data = "";
        }
        return data;
    }

    /**
     * provide the java code info here
     * 
     * @return -1 if not active, 1-4 if active
     */
    public int getDescriptionColId() {
        // The description column, when shown, always sits right after the key.
        return descriptionCol ? 1 : -1;
    }

    /**
     * provide the java code info here
     * 
     * @return -1 if not active, 1-4 if active
     */
    public int getValueColId() {
        if (!valueCol) {
            return -1;
        }
        return descriptionCol ? 2 : 1;
    }

    /**
     * are we encrypted data or no?
     * 
     * @return -1 if not on, 1-4 with it on
     */
    public int getEncryptedColId() {
        if (!encryptedCol) {
            return -1;
        }
        // The encrypt column is always last: 1 plus one for each of description and value, so 3
        // when all four show.
        int c = 1;
        if (descriptionCol) c++;
        if (valueCol) c++;
        return c;
    }

    /**
     * our key column id is 0
     * 
     * @return 0 always
     */
    public int getKeyColId() {
        return 0;
    }

    /**
     * set a value here
     */
    @Override
    public void setValueAt(Object aValue, int row, int col) {
        // Any failure, including a null value or a bad row, is logged and swallowed, so the edit
        // is dropped without an error reaching the table.
        try {
            Parameter t = (Parameter) params.get(row);
            if (col == getKeyColId()) {
                String k = aValue.toString();
                if (urlEncodeDecode) k = HtmlUtils.encodeDecodeString(k, 1);
                // Trimming happens after url decoding, so encoded spaces that decode to blanks get
                // trimmed as well.
                if (trimKeys) k = k.trim();
                t.setKey(k);
            } else if (col == getValueColId()) {
                String s = aValue.toString();
                if (s.equals(singleValueString)) {
                    t.setSingle(true);
                } else if (urlEncodeDecode) s = HtmlUtils.encodeDecodeString(s, 1);
                // When the marker is entered the marker text itself is also stored as the value,
                // without url decoding.
                t.setValue(s);
            } else if (descriptionCol && col == getDescriptionColId()) {
                String s = aValue.toString();
                t.setName(s);
            } else if (encryptedCol && col == getEncryptedColId()) {
                if (aValue instanceof Boolean) t.setEncrypted((Boolean) aValue);
                else t.setEncrypted(new Boolean(aValue == null ? null : aValue.toString()));
            }
            fireTableCellUpdated(row, col);
        } catch (Throwable tw) {
            cat.error("Error in setValueAt()", tw);
        }
    }

    /**
     * provide the java code info here
     * 
     * @param col
     *            the col in question
     * @return returns String.class
     */
    @Override
    public Class getColumnClass(int col) {
        return String.class;
    }

    /**
     * provide the java code info here
     * 
     * @param row
     *            the row
     * @param col
     *            the column
     * @return dependent on row and column
     */
    @Override
    public boolean isCellEditable(int row, int col) {
        if (col == getKeyColId()) {
            return editKeys;
        } else if (col == getDescriptionColId()) {
            return editNames;
        } else if (col == getValueColId()) {
            // base64 encoded content is not editable here
            Parameter p = (Parameter) params.get(row);
            // A value typed as a ParameterList that displays as the base64 placeholder and carries
            // the base64 disposition key is read-only whatever editValues says.
            if (p.getType() != null && p.getType().getClass().equals(ParameterList.class)) {
                ParameterList list = (ParameterList) p.getType();
                String value = p.getValue();
                value = HtmlUtils.encodeDecodeString(value, 0);
                if (value.equals("base64 encoded data")
                        && list.containsKey("lisa:content-disposition[base64]")) { return false; }
            }
            return editValues;
        } else if (col == getEncryptedColId()) {
            return editEncrypt;
        }
        return false;
    }

    /**
     * provide the key, value and type column names
     * 
     * @param col
     *            the column to ask about
     * @return the string name of this column id
     */
    @Override
    public String getColumnName(int col) {
        // test against our col objects
        if (col == getKeyColId()) {
            return keyColName;
        } else if (col == getValueColId()) {
            return valueColName;
        } else if (col == getDescriptionColId()) {
            return descriptionColName;
        } else if (col == getEncryptedColId()) {
            return encrytpedColName;
        }

        // no column matches this index
        return "";
    }

    /**
     * use internally to check whether the new key is already taken, by
     * iteration
     * 
     * @return the key array if the key exists, otherwise null
     */
    private String[] findByName(String nm) {
        String[] keyarr = params.getKeyArray();
        for (int i = 0; i < keyarr.length; i++) {
            // Any match returns the whole key array just to be non-null; callers only test for
            // null.
            if (keyarr[i].equalsIgnoreCase(newKey)) { return keyarr; }
        }
        return null;
    }
}
