package com.obvelor.lisa.gui;

import com.obvelor.lisa.coordinator.RunDocument;
import com.obvelor.lisa.coordinator.RunInfo;
import com.obvelor.lisa.coordinator.TestRegistry;
import com.obvelor.lisa.coordinator.runpatterns.RunNTimesPattern;
import com.obvelor.lisa.core.ModuleLegacy;

import java.awt.Component;
import java.awt.GridLayout;
import java.io.IOException;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Asks how to run a test quickly: on which coordinator server, with how many users running it how
 * often; the answers make an in-memory staging document.
 */
public class StartQuickTestPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    private final JComboBox<String> coordServers = TestAdmin.generateFactoryList(true);
    private final JSpinner instances = new JSpinner(new SpinnerNumberModel(1, 1, Integer.MAX_VALUE, 1));
    private final JSpinner cycles = new JSpinner(new SpinnerNumberModel(1, 0, Integer.MAX_VALUE, 1));
    private final TestRegistry tr = TestAdmin.getTestRegistry();

    /** @return the answers, or null when the user cancelled */
    public static StartQuickTestPanel doStartQuickTestDlg(Component owner) {
        StartQuickTestPanel qt = new StartQuickTestPanel();
        return LisaGuiPanel.makeSimpleDialog(owner, ModuleLegacy.resources.get("gui.quicktest.title"), null, qt, null, true) ? qt : null;
    }

    private StartQuickTestPanel() {
        super(new GridLayout(0, 2, 4, 4));
        add(new JLabel(ModuleLegacy.resources.get("gui.quicktest.coordinator")));
        add(coordServers);
        add(new JLabel(ModuleLegacy.resources.get("gui.quicktest.instances")));
        add(instances);
        add(new JLabel(ModuleLegacy.resources.get("gui.quicktest.cycles")));
        add(cycles);
    }

    /** @return the coordinator server chosen, null for a run in this workstation */
    public String getCoordServer() {
        Object cs = coordServers.getSelectedItem();
        return cs == null || TestAdmin.RUN_LOCAL_CS.equals(cs) ? null : cs.toString();
    }

    public TestRegistry getTR() {
        return tr;
    }

    public RunDocument getRunDoc() throws IOException {
        RunInfo ri = RunInfo.makeOneUserNoReportingRunInfo();
        ri.setRunName("Quick test");
        ri.setLoadPattern(new RunNTimesPattern(((Number) instances.getValue()).intValue(), ((Number) cycles.getValue()).intValue()));
        return ri.asRunDocument();
    }
}
