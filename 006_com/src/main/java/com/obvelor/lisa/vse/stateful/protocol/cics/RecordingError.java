/*
 * Modal dialog that lists regions that timed out and programs that failed during recording in a
 * read-only six-column table, then lets the user choose to continue or cancel. The constructor
 * builds the whole layout and fills the table, first with one row per timed-out region and then
 * with one row per failed program of each region in the error map. showDialog blocks until a
 * button hides the window, and actionPerformed records which button it was in continuePressed,
 * which showDialog then returns.
 */
package com.obvelor.lisa.vse.stateful.protocol.cics;

import com.obvelor.lisa.remote.mainframe.pdu.ProgramUpdate;
import com.obvelor.lisa.remote.mainframe.pdu.SystemInformation;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.util.swing.components.BandedTable;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableModel;

/**
 * Modal dialog which displays any errors/timeouts returned from recording routine
 */
public class RecordingError extends JDialog implements ActionListener {

    private BandedTable table;
    /**
     * Stays false unless Continue is clicked, so closing the window from its title bar reports the
     * same as Cancel.
     */
    private boolean continuePressed = false;
    private JButton btnCancel;
    private JButton btnContinue;

    /**
     * Column indexes into the table model; they must follow the order of the six header keys
     * passed to the model below.
     */
    private static final int COL_LPAR       = 0;
    private static final int COL_REGION     = 1;
    private static final int COL_PROGRAM    = 2;
    private static final int COL_CICSPLEX   = 3;
    private static final int COL_USER       = 4;
    private static final int COL_DETAILS    = 5;

    public RecordingError(HashMap<SystemInformation, ArrayList<ProgramUpdate.Programs>> errorList,
            ArrayList<SystemInformation> timeouts) {

        setResizable(false);
        setTitle(ModuleVSE.resources.get("Mainframe.CICSLink.RecordingError.Title"));
        setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        // Only the 585 by 300 size lasts, since setResizable(false) fixes it and
        // setLocationRelativeTo(null) then centres the window on screen, replacing the 100,100
        // position.
        setBounds(100, 100, 585, 300);
        getContentPane().setLayout(new BorderLayout());
        setLocationRelativeTo(null);

        JPanel contentPanel = new JPanel();
        contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
        getContentPane().add(contentPanel, BorderLayout.CENTER);
        contentPanel.setLayout(new BorderLayout(0, 0));

        JPanel northPanel = new JPanel();
        contentPanel.add(northPanel, BorderLayout.NORTH);
        // Two rows and zero columns stack the two description labels vertically; the south panel
        // below uses the same layout.
        northPanel.setLayout(new GridLayout(2, 0, 0, 0));

        JLabel lblErrorsOccurredIn = new JLabel(ModuleVSE.resources.get("Mainframe.CICSLink.RecordingError.Desc.01"));
        northPanel.add(lblErrorsOccurredIn);

        JLabel lblNewLabel = new JLabel(ModuleVSE.resources.get("Mainframe.CICSLink.RecordingError.Desc.02"));
        northPanel.add(lblNewLabel);

        JPanel southPanel = new JPanel();
        contentPanel.add(southPanel, BorderLayout.SOUTH);
        southPanel.setLayout(new GridLayout(2, 0, 0, 0));

        JLabel lblNewLabel_1 = new JLabel(ModuleVSE.resources.get("Mainframe.CICSLink.RecordingError.Desc.03"));
        southPanel.add(lblNewLabel_1);

        JLabel lblNewLabel_2 = new JLabel(ModuleVSE.resources.get("Mainframe.CICSLink.RecordingError.Desc.04"));
        southPanel.add(lblNewLabel_2);

        JScrollPane scrollPane = new JScrollPane();
        contentPanel.add(scrollPane, BorderLayout.CENTER);

        table = new BandedTable();
        // The model starts with no rows; the two loops below add them.
        table.setModel(new DefaultTableModel(
                new Object[][] {},
                new String[] {
                        ModuleVSE.resources.get("Mainframe.CICSLink.RecordingError.Col.01"),
                        ModuleVSE.resources.get("Mainframe.CICSLink.RecordingError.Col.02"),
                        ModuleVSE.resources.get("Mainframe.CICSLink.RecordingError.Col.03"),
                        ModuleVSE.resources.get("Mainframe.CICSLink.RecordingError.Col.04"),
                        ModuleVSE.resources.get("Mainframe.CICSLink.RecordingError.Col.05"),
                        ModuleVSE.resources.get("Mainframe.CICSLink.RecordingError.Col.06")
                }
                ) {
                    // Every column reports String, and isCellEditable always returns false, so the
                    // table can be read but not edited.
                    @Override
                    public Class getColumnClass(int columnIndex) {
                        return String.class;
                    }

                    @Override
                    public boolean isCellEditable(int row, int column) {
                        return false;
                    }
                }
                );
        table.getColumnModel().getColumn(COL_LPAR).setPreferredWidth(70);
        table.getColumnModel().getColumn(COL_REGION).setPreferredWidth(70);
        table.getColumnModel().getColumn(COL_PROGRAM).setPreferredWidth(70);
        table.getColumnModel().getColumn(COL_CICSPLEX).setPreferredWidth(70);
        table.getColumnModel().getColumn(COL_USER).setPreferredWidth(70);
        // Details holds free text such as the timeout message or a response, hence 200 against 70
        // for the identifier columns.
        table.getColumnModel().getColumn(COL_DETAILS).setPreferredWidth(200);

        scrollPane.setViewportView(table);

        // Timeout rows carry the region's identity and a fixed timeout message; the program column
        // keeps the empty string from the prefill.
        if (timeouts != null && timeouts.size() > 0) {
            for (SystemInformation region : timeouts) {
                Object[] row = new Object[table.getColumnCount()];
                // Prefilling with empty strings makes unset columns show blank instead of null.
                for (int i = 0; i < row.length; i++)
                    row[i] = new String();

                row[COL_REGION] = region.getApplID();
                row[COL_LPAR]   = region.getLpar();
                row[COL_CICSPLEX] = region.getCicsplex();
                row[COL_USER]   = region.getUserGroup();
                row[COL_DETAILS] = ModuleVSE.resources.get("Mainframe.CICSLink.RecordingError.Timeout");
                ((DefaultTableModel)table.getModel()).addRow(row);
            }
        }

        if (errorList != null && errorList.size() > 0) {
            // HashMap iteration order is unspecified, so rows for different regions may appear in
            // any order, though all of them come after the timeout rows.
            for (Map.Entry<SystemInformation, ArrayList<ProgramUpdate.Programs>> entry : errorList.entrySet()) {
                Object[] row = new Object[table.getColumnCount()];
                for (int i = 0; i < row.length; i++)
                    row[i] = new String();

                row[COL_REGION]     = entry.getKey().getApplID();
                row[COL_LPAR]       = entry.getKey().getLpar();
                row[COL_CICSPLEX]   = entry.getKey().getCicsplex();
                row[COL_USER]       = entry.getKey().getUserGroup();

                // One row array is reused for each program; addRow copies it into a new row
                // vector, so overwriting the program and details leaves earlier rows intact. A
                // region with three failed programs yields three rows with the same first columns,
                // and a region mapped to an empty list adds none.
                for (ProgramUpdate.Programs program : entry.getValue()) {
                    row[COL_PROGRAM] = program.getProgram();
                    row[COL_DETAILS] = program.getResponse().toString();
                    ((DefaultTableModel)table.getModel()).addRow(row);
                }
            }
        }

        {
            JPanel buttonPane = new JPanel();
            buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
            // The button row sits in the content pane's south slot, under the panel holding the
            // labels and the table.
            getContentPane().add(buttonPane, BorderLayout.SOUTH);
            {
                btnContinue = new JButton(ModuleVSE.resources.get("Mainframe.CICSLink.RecordingError.Continue"));
                btnContinue.addActionListener(this);
                buttonPane.add(btnContinue);
                // Pressing Enter in the dialog triggers Continue.
                getRootPane().setDefaultButton(btnContinue);
            }
            {
                btnCancel = new JButton(ModuleVSE.resources.get("Mainframe.CICSLink.RecordingError.Cancel"));
                btnCancel.addActionListener(this);
                buttonPane.add(btnCancel);
            }
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {

        // Only the two buttons register this listener; the check returns early for any other
        // source.
        if (!(e.getSource() instanceof JButton))
            return;

        if (e.getSource() == btnCancel) {
            continuePressed = false;
        } else if (e.getSource() == btnContinue) {
            continuePressed = true;
        }

        setVisible(false);
        // Hiding the window is what lets showDialog's blocking setVisible(true) return; dispose
        // then releases the window's resources.
        dispose();
    }
    /**
     * Because the dialog is application-modal, setVisible(true) does not return until a button or
     * the window close hides the dialog, and only then is continuePressed read.
     */
    public boolean showDialog() {
        setVisible(true);
        return continuePressed;
    }
}
