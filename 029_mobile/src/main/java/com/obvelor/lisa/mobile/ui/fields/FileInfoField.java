/*
 * Shows key/value details extracted from an app package file in a two-column, read-only table.
 * setFile first resets the shown file, info map and table to a shared empty state. It then picks
 * an extractor by file-name suffix and turns the resulting map into sorted string pairs. Those
 * pairs become a new table model. After every model swap, refreshVisuals reapplies the column
 * widths; getInfo hands out a copy of the current map.
 */
package com.obvelor.lisa.mobile.ui.fields;

import com.obvelor.lisa.mobile.android.apk.ApkInfoSource;
import com.obvelor.lisa.mobile.ios.app.AppDirInfoSource;
import com.obvelor.lisa.mobile.ios.app.AppZipInfoSource;
import com.obvelor.lisa.mobile.ios.ipa.IpaInfoSource;
import com.obvelor.lisa.mobile.ui.Messages;
import com.obvelor.lisa.mobile.ui.table.LisaTableCellRenderer;
import com.obvelor.lisa.mobile.ui.table.TupleTableModelFactory;
import com.obvelor.lisa.mobile.utils.FileException;
import com.obvelor.lisa.mobile.utils.FileInfoSource;
import com.obvelor.lisa.mobile.utils.tuple.Tuple2;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

/**
 * File info extractor field.
 * 
 * @see ApkInfoSource
 */
public class FileInfoField extends JPanel {

    private static final String MSG_KEY = Messages.getString("FileInfoField.Key");
    private static final String MSG_VALUE = Messages.getString("FileInfoField.Value");
    private static final String[] COLUMN_NAMES = { MSG_KEY, MSG_VALUE };
    /**
     * Read-only shared sentinel meaning "nothing extracted"; getInfo recognises it by identity, so
     * it must be this same instance and not just any empty map.
     */
    private static final Map<String, Object> EMPTY_INFO = Collections.unmodifiableMap(new HashMap<String, Object>());
    private static final TableModel EMPTY_TABLE_MODEL;

    static {
        // One zero-row model shared by every instance. Both columns report String as their class,
        // so the table uses the renderer the constructor registers for String.class. No cell is
        // editable.
        EMPTY_TABLE_MODEL = new DefaultTableModel(new Object[][] {}, COLUMN_NAMES) {
            private static final long serialVersionUID = 8792818844657291590L;
            boolean[] columnEditables = new boolean[] { false, false };
            Class<?>[] columnTypes = new Class[] { String.class, String.class };

            @Override
            public Class getColumnClass(int columnIndex) {
                return columnTypes[columnIndex];
            }

            @Override
            public boolean isCellEditable(int row, int column) {
                return columnEditables[column];
            }
        };
    }

    /** Generated serial version UID */
    private static final long serialVersionUID = 8607264280459498104L;

    /**
     * Null when no file is set or the given file does not exist; info is always either EMPTY_INFO
     * or an extractor's map.
     */
    private File file;
    private Map<String, Object> info;
    private JTable table;

    /**
     * Default constructor.
     */
    public FileInfoField() {
        this.info = EMPTY_INFO;

        setLayout(new BorderLayout(0, 0));

        JScrollPane scrollPane = new JScrollPane();
        scrollPane.setPreferredSize(new Dimension(440, 180));
        add(scrollPane, BorderLayout.CENTER);

        table = new JTable();
        table.setDefaultRenderer(String.class, new LisaTableCellRenderer());
        table.setFillsViewportHeight(true);
        table.setShowGrid(false);
        // The model must be set before refreshVisuals: a bare JTable has no columns, so
        // getColumn(0) would fail.
        table.setModel(EMPTY_TABLE_MODEL);
        refreshVisuals();

        scrollPane.setViewportView(table);
    }

    /**
     * Get file is the last fetched.
     * 
     * @return File Last fetched file
     */
    public File getFile() {
        return file;
    }

    /**
     * Get currently extracted information.
     * 
     * @return {@link Map}
     */
    public Map<String, Object> getInfo() {
        // The sentinel is returned as is; any other map is returned as a shallow copy, so callers
        // cannot change the field's state.
        return info == EMPTY_INFO ? info : new HashMap<String, Object>(info);
    }

    /**
     * Must run after every setModel, because JTable rebuilds its columns from the new model and
     * loses the widths. The widths 160 + 280 = 440 match the scroll pane's preferred width, and
     * the model must have at least two columns.
     */
    protected void refreshVisuals() {
        table.getColumnModel().getColumn(0).setResizable(false);
        table.getColumnModel().getColumn(0).setPreferredWidth(160);
        table.getColumnModel().getColumn(1).setPreferredWidth(280);
    }

    /**
     * Set the file for information extraction.
     * 
     * @param file
     * @throws FileException
     * 
     * @see ApkInfoSource
     */
    public void setFile(File file) throws FileException {
        try {
            // A null or nonexistent file clears everything and returns; the finally block still
            // reapplies column widths.
            if (file == null || !file.exists()) {
                table.setModel(EMPTY_TABLE_MODEL);
                info = EMPTY_INFO;
                this.file = null;
                return;
            }
            this.file = file;
            // Reset before extracting, so that if an extractor throws FileException, the field
            // keeps the file but shows an empty table and getInfo returns EMPTY_INFO.
            info = EMPTY_INFO;
            table.setModel(EMPTY_TABLE_MODEL);

            // Suffix checks are case-sensitive. "Game.APK" matches no branch, so info stays
            // EMPTY_INFO and the table gets a model built from no rows.
            if (file.getName().endsWith(".apk")) {
                info = ApkInfoSource.INSTANCE.extract(file);
            } else if (file.getName().endsWith(".zip")) {
                info = AppZipInfoSource.INSTANCE.extract(file);
            } else if (file.getName().endsWith(".ipa")) {
                info = IpaInfoSource.INSTANCE.extract(file);
            } else if (file.getName().endsWith(".app")) {
                info = AppDirInfoSource.INSTANCE.extract(file);
            }

            List<Tuple2<String, String>> values = FileInfoSource.asSortedStringValues(info);
            table.setModel(TupleTableModelFactory.INSTANCE.createTableModel(values, COLUMN_NAMES));
        } finally {
            // Runs on every exit path, including the early return and a thrown FileException, so
            // the widths always match the model last set.
            refreshVisuals();
        }
    }
}
