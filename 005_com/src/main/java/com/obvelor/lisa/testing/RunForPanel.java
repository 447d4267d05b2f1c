package com.obvelor.lisa.testing;

import com.obvelor.lisa.core.ModuleLegacy;
import java.awt.FlowLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * The "run for" part of the audit editor: how many seconds the audited test runs (0: no limit).
 */
class RunForPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    private final JSpinner seconds = new JSpinner(new SpinnerNumberModel(0, 0, Integer.MAX_VALUE, 1));

    RunForPanel() {
        super(new FlowLayout(FlowLayout.CENTER));
        add(new JLabel(ModuleLegacy.resources.get("audit.runfor.label")));
        add(seconds);
    }

    void setRunForTerm(RunForTerm term) {
        seconds.setValue(Integer.valueOf(term == null ? 0 : term.getSeconds()));
    }

    RunForTerm saveRunForTerm() {
        int s = ((Number) seconds.getValue()).intValue();
        return s > 0 ? new RunForTerm(s) : null;
    }

    /** @return null when valid, else what is wrong */
    String isEditorValid() {
        return ((Number) seconds.getValue()).intValue() < 0 ? ModuleLegacy.resources.get("audit.runfor.negative") : null;
    }
}
