/*
 * Asks for a machine name, user name, password and domain, then reads that machine's Perfmon
 * categories before the dialog is allowed to close. doDialog builds the panel inside a dialog with
 * OK and Cancel buttons. OK runs readCategoriesOnMachine, which calls WPerfmon under a processing
 * dialog and stores the result in the categories map. Callers get the panel back only after a
 * successful read, and then take the credentials and categories from its getters.
 */
package com.obvelor.lisa.stats.wperfmon;

import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.util.ObjectHolder;
import com.obvelor.util.swing.GridPanel;
import com.obvelor.util.swing.ITKODialog;
import com.obvelor.util.swing.OkCancelPanel;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.panels.ProcessingCallback;
import com.obvelor.util.swing.panels.ProcessingDialogCancelledException;
import com.obvelor.util.win32.wperfmon.WPerfmon;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

public class SetupPanel extends JPanel {
    public static SetupPanel doDialog(final Component owner) {
        // make the dialog
        final JDialog dlg = ITKODialog.makeDialog(owner);
        dlg.setTitle("Windows Perfmon Machine Name");
        dlg.setPreferredSize(new Dimension(300, 100));
        final SetupPanel gmn = new SetupPanel();

        OkCancelPanel okc = new OkCancelPanel();

        JPanel p = new JPanel(new BorderLayout());
        p.add(gmn, BorderLayout.CENTER);
        p.add(okc, BorderLayout.SOUTH);

        ITKODialog.assignEnterEscButtons(p, okc.getOk(), okc.getCancel());

        dlg.setContentPane(p);

        // The listeners below cannot assign a local variable, so the outcome passes through this
        // holder. It stays FALSE unless OK completes a successful read.
        final ObjectHolder oh = new ObjectHolder();
        oh.setO(Boolean.FALSE);

        okc.getOk().addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                // A failed or cancelled read returns here without disposing, so the dialog stays
                // open for corrected input.
                if (!gmn.readCategoriesOnMachine()) return;
                oh.setO(Boolean.TRUE);
                dlg.dispose();
            }
        });

        okc.getCancel().addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                dlg.dispose();
            }
        });

        SwingMisc.showDialogBox(dlg);

        Boolean ok = (Boolean) oh.getO();
        // Cancel, or closing the dialog without a successful OK, leaves the flag FALSE and yields
        // null.
        if (!ok.booleanValue()) return null;
        return gmn;
    }

    private PrefillCombo machine;
    private TextField userName;
    private JPasswordField password;
    private TextField domain;
    private Map categories = new HashMap();



    public SetupPanel() {
        setup();
    }

    public String getMachineName() {
        // Calls saveCurrentEntry on the combo before returning its text, a step that
        // readCategoriesOnMachine does not take when it reads machine.getText().
        machine.saveCurrentEntry();
        return machine.getText();
    }
    
    public String getUserName() {
    	return userName.getText();
    }

    public String getPassword() {
    	return password.getText();
    }
    
    public String getDomain() {
    	return domain.getText();
    }
    
    public Map getPerformanceCategories() {
        return categories;
    }

    private boolean readCategoriesOnMachine() {
        // first show a processing dialog while we call off to
        // read the performance ctrl items and fill in the catMap
        try {
            LisaGuiPanel.doProcessingDialog(PerfmonIntegration.title, this, "Reading Perfmon Registry...", new ProcessingCallback() {
                public void doCallback(Object o) throws Throwable {
                    WPerfmon wp = new WPerfmon();
                    // The map is replaced rather than filled, so categories points to whatever
                    // WPerfmon returned for the four field values.
                    categories = wp.getCategories(machine.getText(), userName.getText(), password.getText(), domain.getText());
                }});
            return true;
        } catch (ProcessingDialogCancelledException can) {
            // needed just in case we cancelled in the middle, but we will show an empty list
            categories.clear();
            return false;
        } catch (Throwable tw) {
            LisaGuiPanel.errorMsg(this, PerfmonIntegration.title, "Error reading Perfmon Info: " + tw.getMessage() + "  This problem is most likely due to an incomplete setup of the LISA windows perfmon metrics collector.  You must have Microsoft .NET 1.1+ installed and you need to run the setup-wperfmon.bat file located in the LISA_HOME/bin directory.", tw);
            // Any other failure is shown to the user and also empties the map, so a failed read
            // leaves no categories behind.
            categories.clear();
            return false;
        }
    }

    private void setup() {
        GridPanel gp = new GridPanel(3);
        // The combo is backed by LisaPrefs under the key gmn.machine.
        machine = new PrefillCombo("gmn.machine", null, LisaPrefs.getLisaPrefsObj(), false, this);
        userName = new TextField();
        password = new JPasswordField();
        domain = new TextField();

        gp.add("Machine Name: ", machine.getComponent());
        gp.add("User Name: ", userName);
        gp.add("Password: ", password);
        gp.add("Domain: ", domain);
        setLayout(new BorderLayout());
        add(gp.getPanel(), BorderLayout.CENTER);
    }
}
