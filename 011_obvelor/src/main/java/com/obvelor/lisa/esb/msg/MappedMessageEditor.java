package com.obvelor.lisa.esb.msg;

import com.obvelor.lisa.esb.ModuleESB;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

/**
 * Edits the fields of a mapped message in place: one row per field with name, type and value.
 */
public class MappedMessageEditor extends JPanel {

    private static final String[] TYPES = { "String", "Boolean", "Byte", "Bytes", "Short", "Integer", "Long", "Float", "Double", "Date", "Object" };

    private final MappedMessage mappedMessage;
    private final FieldsModel model = new FieldsModel();
    private final JTable table = new JTable(model);

    public MappedMessageEditor(MappedMessage mappedMessage) {
        super(new BorderLayout());
        this.mappedMessage = mappedMessage;
        table.getColumnModel().getColumn(1).setCellEditor(new DefaultCellEditor(new JComboBox(TYPES)));
        add(new JScrollPane(table), BorderLayout.CENTER);

        JButton addButton = new JButton(ModuleESB.resources.get("esb.msg.MappedMessageEditor.add"));
        addButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                stopEditing();
                MappedMessageEditor.this.mappedMessage.addField(new MappedMessageField("", "String", ""));
                model.fireTableDataChanged();
            }
        });
        JButton deleteButton = new JButton(ModuleESB.resources.get("esb.msg.MappedMessageEditor.delete"));
        deleteButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                stopEditing();
                int row = table.getSelectedRow();
                if (row >= 0) {
                    MappedMessageEditor.this.mappedMessage.removeField(row);
                    model.fireTableDataChanged();
                }
            }
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
        buttons.add(addButton);
        buttons.add(deleteButton);
        add(buttons, BorderLayout.SOUTH);
    }

    private void stopEditing() {
        if (table.isEditing()) {
            table.getCellEditor().stopCellEditing();
        }
    }

    /**
     * @return the edited message, with any cell still being edited taken in
     */
    public MappedMessage getMappedMessage() {
        stopEditing();
        return mappedMessage;
    }

    private class FieldsModel extends AbstractTableModel {
        public int getRowCount() {
            return mappedMessage.size();
        }

        public int getColumnCount() {
            return 3;
        }

        public String getColumnName(int column) {
            return ModuleESB.resources.get(column == 0 ? "esb.msg.MappedMessageEditor.name" : column == 1 ? "esb.msg.MappedMessageEditor.type" : "esb.msg.MappedMessageEditor.value");
        }

        public boolean isCellEditable(int row, int column) {
            return true;
        }

        public Object getValueAt(int row, int column) {
            MappedMessageField f = mappedMessage.getField(row);
            return column == 0 ? f.getName() : column == 1 ? f.getType() : f.getValue();
        }

        public void setValueAt(Object value, int row, int column) {
            MappedMessageField f = mappedMessage.getField(row);
            String s = value == null ? "" : value.toString();
            if (column == 0) {
                f.setName(s);
            } else if (column == 1) {
                f.setType(s);
            } else {
                f.setValue(s);
            }
            mappedMessage.setDirty();
        }
    }
}
