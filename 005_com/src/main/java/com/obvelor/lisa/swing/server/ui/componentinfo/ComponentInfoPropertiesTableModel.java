package com.obvelor.lisa.swing.server.ui.componentinfo;

import com.obvelor.lisa.remoteproxy.common.RemoteObjectProperty;

import java.util.Arrays;
import java.util.Vector;

import javax.swing.table.DefaultTableModel;

/**
 * Read-only table model over an array of properties. It overrides DefaultTableModel's storage with
 * its own array.
 */
public class ComponentInfoPropertiesTableModel extends DefaultTableModel {
    private static final String[] COLUMN_IDENTIFIERS = {"Name", "Value", "Type"};

    private RemoteObjectProperty[] componentProperties;


    /**
     * Create a new default ComponentInfoPropertiesTableModel.
     */
    public ComponentInfoPropertiesTableModel() {
        this(null);
    }

    /**
     * Create a new ComponentInfoPropertiesTableModel that contains the
     * supplied ComponentProperties.
     *
     * @param componentProperties the component properties displayed in this
     *   table model.
     */
    public ComponentInfoPropertiesTableModel(RemoteObjectProperty[] componentProperties) {
        // The properties are set before the column identifiers. setColumnIdentifiers fires a
        // structure change, and getRowCount is already safe because the array is never null after
        // this call.
        setComponentProperties(componentProperties);

        setColumnIdentifiers(new Vector(Arrays.asList(COLUMN_IDENTIFIERS)));
    }

    @Override
    public int getRowCount() {
        // This null check matters only during the super constructor, where getRowCount may run
        // before the field is set.
        return (componentProperties != null) ? componentProperties.length : 0;
    }

    @Override
    public int getColumnCount() {
        return COLUMN_IDENTIFIERS.length;
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return false;
    }

    @Override
    public String getColumnName(int column) {
        return COLUMN_IDENTIFIERS[column];
    }

    @Override
    public Object getValueAt(int row, int column) {
        // A row that is out of range throws ArrayIndexOutOfBoundsException rather than returning
        // null.
        RemoteObjectProperty componentProperty = componentProperties[row];

        switch (column) {
            case 0:
                return componentProperty.getPropertyName();
            case 1:
                return componentProperty.getPropertyValue();
            case 2:
                return componentProperty.getPropertyClassName();
            default:
                throw new RuntimeException("Unexpected column index: " + column);
        }
    }

    /**
     * Set the properties for the selected component.
     *
     * @param componentProperties the properties for the selected component,
     *   or null if there are no properties for the selected component.
     */
    public void setComponentProperties(RemoteObjectProperty[] componentProperties) {
        if (componentProperties == null) {
            // Null is normalised to an empty array, so getValueAt never indexes into a null array.
            componentProperties = new RemoteObjectProperty[0];
        }
        this.componentProperties = componentProperties;
        fireTableDataChanged();
    }
}
