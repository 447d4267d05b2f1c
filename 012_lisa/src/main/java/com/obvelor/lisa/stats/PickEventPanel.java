/*
 * Builds a small form for choosing an event, a key match expression and a counter flag, and shows
 * it in a dialog through doDialog. The event can be a built-in name, a custom name or a typed
 * numeric ID. The OK button checks the form with isEditorValid and, only when it passes, sets
 * allOk and closes the dialog. Cancel clears allOk and closes it. When showDialogBox returns,
 * allOk decides whether the caller gets the panel back, to read getEventID, getMatchExpression and
 * getIsCounter, or gets null.
 */
package com.obvelor.lisa.stats;

import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.GridBagHelper;
import com.obvelor.util.swing.ITKODialog;
import com.obvelor.util.swing.OkCancelPanel;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.controls.ITKOTextField;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Panel to pick an event, a key match expression and whether the metric is a counter.
 */
class PickEventPanel extends JPanel {
    private static final String title = "Choose Event";
    private JComboBox eventNameCB;
    private JTextField keyMatchTF;
    private JCheckBox counterCB;
    /**
     * Starts false and becomes true only through OK after validation, so closing the dialog any
     * other way makes doDialog return null.
     */
    private boolean allOk;

    /**
     * put up a dialog to pick one; returns null if cancelled
     */
    public static PickEventPanel doDialog(Component owner) {
        final JDialog dlg = ITKODialog.makeDialog(owner);
        dlg.setTitle(title);
        final PickEventPanel pe = new PickEventPanel();
        OkCancelPanel okc = new OkCancelPanel();
        JPanel p = new JPanel(new BorderLayout());
        p.add(pe, BorderLayout.CENTER);
        p.add(okc, BorderLayout.SOUTH);
        ITKODialog.assignEnterEscButtons(p, okc.getOk(), okc.getCancel());
        dlg.setContentPane(p);
        // add the buttons
        okc.getOk().addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                String msg = pe.isEditorValid();
                // On a validation error the dialog stays open with a message and allOk is left as
                // it was.
                if (msg != null) {
                    LisaGuiPanel.errorMsg(dlg, title, msg);
                    return;
                }
                pe.setAllOk(true);
                dlg.dispose();
            }
        });
        okc.getCancel().addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                pe.setAllOk(false);
                dlg.dispose();
            }
        });

        SwingMisc.showDialogBox(dlg);

        if (!pe.isAllOk()) return null;
        return pe;
    }

    public PickEventPanel() {
        setup();
    }

    private void setup() {
        String[] customs = TestEvent.getCustomEventNames();
        // Built-in names go first, in eventNames order, so a list index below eventNames.length is
        // also the built-in event's index; custom names follow them.
        Vector v = new Vector();
        for (int i = 0; i < TestEvent.eventNames.length; i++) {
            v.add(TestEvent.eventNames[i]);
        }
        for (int i = 0; i < customs.length; i++) {
            v.add(customs[i]);
        }
        eventNameCB = new JComboBox(v);
        eventNameCB.setEditable(true);
        eventNameCB.setToolTipText("If your custom event is not listed, provide the event ID (a number)");

        eventNameCB.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                // Changing the selection fires a DESELECTED event for the old item and a SELECTED
                // event for the new one, so skipping DESELECTED updates the checkbox once per
                // change.
                if (e.getStateChange() == ItemEvent.DESELECTED) return;
                checkBoxIfBuiltIn();
            }
        });
        keyMatchTF = new ITKOTextField(ClientUtils.FW_MEDIUM);
        keyMatchTF.setToolTipText("Use * or leave empty to match every time the event is seen.");
        counterCB = new JCheckBox("Metric is a counter");
        counterCB.setToolTipText("Counters are plotted as the difference over time, not the actual value");
        // Matches the initial selection, which is the first list entry (index 0).
        counterCB.setSelected(TestEventIntegration.eventIsCounter(0));
        setLayout(new GridBagLayout());
        GridBagHelper.addRow2GB(this, "Event Name: ", eventNameCB);
        GridBagHelper.addRow2GB(this, "Key Expression Match: ", keyMatchTF);
        GridBagHelper.addRow2GB(this, counterCB);
    }

    private void checkBoxIfBuiltIn() {
        // A typed value that is not in the list gives index -1, which is passed to eventIsCounter
        // as is.
        counterCB.setSelected(TestEventIntegration.eventIsCounter(eventNameCB.getSelectedIndex()));
    }

    /**
     * is the form ok yet?
     */
    public String isEditorValid() {
        if (getEventID() == -1) {
            return "Please select an Event Name from the list or provide a numeric ID if you do not see it.";
        }
        return null;
    }

    /**
     * returns the event ID or -1 for error
     */
    public int getEventID() {
        String s = (String) eventNameCB.getSelectedItem();
        // A known name is resolved first, and otherwise the text is parsed as a number. For
        // example, "42" gives 42 if no event has that name, while "abc" gives -1. Typing "-1" also
        // gives -1, which callers treat as an error.
        int id = TestEvent.getIDFromName(s);
        if (id == -1) {
            try {
                id = Integer.parseInt(s);
            }
            catch (Exception ex) {
                return -1;
            }
        }
        return id;
    }

    /**
     * gets the match or "*" if they left it blank
     */
    public String getMatchExpression() {
        String s = keyMatchTF.getText();
        // A blank field becomes "*", which per the tooltip matches every occurrence of the event.
        return StrUtil.isEmpty(s) ? "*" : s;
    }

    /**
     * is this a counter?
     */
    public boolean getIsCounter() {
        return counterCB.isSelected();
    }

    /**
     * get allok
     */
    public boolean isAllOk() {
        return allOk;
    }

    /**
     * set allok
     */
    public void setAllOk(boolean allOk) {
        this.allOk = allOk;
    }
}
