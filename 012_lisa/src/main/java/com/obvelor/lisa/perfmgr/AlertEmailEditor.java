/*
 * Edits the alert e-mail settings of one metric collector inside a modal dialog.
 * setMetricCollector must be called before the dialog is used, because display, setDefaultValues,
 * save and the close handler all read the collector. display copies the collector's AlertEmail
 * into the fields, and the two check boxes enable or disable groups of fields. The dialog button
 * validates with isEditorValid and then writes the fields back with save. The test button sends a
 * message through JavaMail with whatever is typed at that moment, without saving.
 */
package com.obvelor.lisa.perfmgr;

import com.obvelor.lisa.dynexec.BrandedTable;
import com.obvelor.lisa.dynexec.OneColTableModel;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.resources.Strings;
import com.obvelor.lisa.stats.MetricCollector;
import com.obvelor.util.JavaMail;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.GridBagHelper;
import com.obvelor.util.swing.ITKODialog;
import com.obvelor.util.swing.OkCancelPanel;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.controls.ITKOTextField;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.mail.MessagingException;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

/**
 * Shows an editor for the alert configuration of a metric collector.
 * 
 */
public class AlertEmailEditor extends JPanel {
    private static final String title = Strings.get("perfmgr.alemed.title");

    /**
     * Holds the collector being edited and stays null until setMetricCollector is called; while it
     * is null, isEditorValid accepts anything and save does nothing.
     */
    private MetricCollector mc = null;

    /**
     * Becomes true only after a button press passes validation and saves; doDialog returns it, and
     * nothing in this class sets it back to false.
     */
    private boolean saved = false;

    public AlertEmailEditor() {
        setup();
    }

    public boolean doDialog(Component parent) {
        // The owner is chosen in order: an enclosing frame, then an enclosing dialog, and only
        // when neither is found the application's main frame.
        Component pars[] = SwingMisc.findParentFrameOrDlg( parent );

        JDialog dlg = null;
        if (pars[0] != null)
            dlg = new JDialog((Frame) pars[0], Strings.get("editor.rundocmetricsed.editalertMsg"));
        else if (pars[1] != null)
            dlg = new JDialog((Dialog) pars[1], Strings.get("editor.rundocmetricsed.editalertMsg"));
        else
            dlg = new JDialog(LisaFrame.getMe(), Strings.get("editor.rundocmetricsed.editalertMsg"));

        final JDialog fdlg = dlg;
        // Closing the window by its title-bar control skips validation and save. If alerts are
        // ticked but neither a mail host nor any recipient was entered, the collector's alert is
        // removed instead.
        fdlg.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
               if (enableCB.isSelected() && mailHost.getText().equals("") && toModel.getRowData().size() == 0)
           {
                mc.setAlertEmail(null);}
            }
        });
        
        JPanel p = new JPanel(new BorderLayout());
        p.add(this, BorderLayout.CENTER);

        OkCancelPanel okp = new OkCancelPanel();
        okp.getOk().addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // A non-null message means the fields fail validation, so the error is shown and
                // the dialog stays open with nothing saved.
                String msg = isEditorValid();
                if (msg != null) {
                    LisaGuiPanel.errorMsg(fdlg, title, msg);
                    return;
                }

                // save runs before saved is set, and creates the collector's AlertEmail when
                // alerts are enabled and none exists yet.
                save();
                fdlg.dispose();
                saved = true;
            }
        });
        // Only a single button is offered, relabelled as Close, so every confirmed close goes
        // through validation and save.
        okp.getOk().setText("Close");
        okp.getCancel().setVisible(false);
        p.add(okp, BorderLayout.SOUTH);

        dlg.setContentPane(p);
        ITKODialog.assignEnterEscButtons( p, okp.getOk(), okp.getCancel() );
        // showDialogBox is modal, so the size and resizable settings are applied before it.
        dlg.setSize(300, 200); 
        dlg.setResizable(true);
        SwingMisc.showDialogBox(parent, dlg, true);
        // True only when the button path ran save; false when the window was closed another way,
        // unless an earlier call already set it.
        return saved;
    }

    /**
     * Master switch: unticking it disables every alert field and makes save remove the collector's
     * alert.
     */
    private JCheckBox enableCB = new JCheckBox(Strings.get("perfmgr.alemed.enable"));
    /**
     * Gates user, password and port. When it is unticked, save clears all three on the alert and
     * the test mail uses host-only delivery.
     */
    private JCheckBox enableAuthentication = new JCheckBox(Strings.get("perfmgr.alemed.smtp.authenticate"));
    private JPanel infoPanel = new JPanel(new GridBagLayout());
    private JTextField lowTF = new JTextField(10);
    private JTextField highTF = new JTextField(10);
    private JTextField userTF = new JTextField(10);
    private JTextField portNumberTF = new JTextField(10);
    private JPasswordField passwordTF = new JPasswordField(10);
    private JTextField subTF = new ITKOTextField(20);
    private JTextField msgTF = new ITKOTextField(40);

    /**
     * Mail host entry backed by the lisa.alert.email.defHosts key, system properties and LISA
     * preferences; save calls saveCurrentEntry on it after the alert is updated.
     */
    private PrefillCombo mailHost = new PrefillCombo("lisa.alert.email.defHosts", System.getProperties(), null,
        LisaPrefs.getLisaPrefsObj(), true, this);

    /**
     * Recipient list with one address per row; save hands its row list to the alert and the test
     * mail sends to it.
     */
    private OneColTableModel toModel = new OneColTableModel(Strings.get("perfmgr.alemed.email"), new LinkedList());
    private BrandedTable toTable;

    private JButton testMe = new JButton(Strings.get("perfmgr.alemed.testmail"));

    private void setup() {
        this.setLayout(new BorderLayout());
        this.add(enableCB, BorderLayout.NORTH);
        // Ticking fills empty low and high fields with the defaults of a new AlertEmail; because
        // setDefaultValues reads mc, a collector must already be set.
        enableCB.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                flipInfoSwitchPanel(enableCB.isSelected());
                setDefaultValues();
            }
        });
        
        // Ticking authentication runs the same default fill, so it also restores blank thresholds.
        enableAuthentication.addActionListener(new ActionListener() {
           public void actionPerformed(ActionEvent e) {
               flipAutheticationInfoSwitchPanel(enableAuthentication.isSelected());
               setDefaultValues();
           }
        });

        testMe.addActionListener(new ActionListener() {
           public void actionPerformed(ActionEvent e) {
               checkMailStatus();
            }
         });        
        
        GridBagHelper.addRow2GB(infoPanel, Strings.get("perfmgr.alemed.lowval"), lowTF);
        GridBagHelper.addRow2GB(infoPanel, Strings.get("perfmgr.alemed.highval"), highTF);
        
        GridBagHelper.addRow2GB(infoPanel, "", enableAuthentication);
        GridBagHelper.addRow2GB(infoPanel, Strings.get("perfmgr.alemed.smtp.username"), userTF);
        GridBagHelper.addRow2GB(infoPanel, Strings.get("perfmgr.alemed.smtp.password"), passwordTF);
        GridBagHelper.addRow2GB(infoPanel, Strings.get("perfmgr.alemed.smtp.port"), portNumberTF);
        
        GridBagHelper.addRow2GB(infoPanel, Strings.get("perfmgr.alemed.subject"), subTF);
        GridBagHelper.addRow2GB(infoPanel, Strings.get("perfmgr.alemed.msginc"), msgTF);
        // The host control is fixed at 100 by 25 only when it is a Swing component.
        Component mailComponent = mailHost.getComponent();

        if (mailComponent instanceof JComponent) {
            ((JComponent) mailComponent).setPreferredSize(new Dimension(100, 25));
        }
        GridBagHelper.addRow2GB(infoPanel, Strings.get("perfmgr.alemed.emserver"), mailComponent);
        
        // The model is passed as both arguments, so edits in the table change the same list that
        // save later reads.
        toTable = new BrandedTable(toModel, toModel, true, Strings.get("perfmgr.alemed.recipients"));
        toTable.getTable().setPreferredScrollableViewportSize(new Dimension(100, 200));
        GridBagHelper.addRow2GB(infoPanel, "", toTable);
        GridBagHelper.addRow2GB(infoPanel, "", testMe);
        // The field grid is wrapped in a scroll pane because the dialog opens at only 300 by 200.
        JScrollPane scrollInfoPanel = new JScrollPane(infoPanel);
        this.add(scrollInfoPanel, BorderLayout.CENTER);
        
        SwingMisc.repaintContainer(this);
    }

    // Set default values of Alert Tab
    public void setDefaultValues() {
        // A throwaway AlertEmail is built only to read its default thresholds and is never
        // attached to the collector; fields that already hold text keep it.
        AlertEmail alert = new AlertEmail(mc.getShortName());
        if (StrUtil.isEmpty(lowTF.getText()))
            lowTF.setText("" + alert.getLow());
        if (StrUtil.isEmpty(highTF.getText()))
            highTF.setText("" + alert.getHigh());
    }
    
    public void setMetricCollector(MetricCollector mc) {
        this.mc = mc;
        // A null collector is stored without clearing the fields, so they keep the previous
        // collector's values.
        if (mc != null) {
            display();
        }
    }

    // Show current configuration
    public void display() {
        // With no alert configured, both switches are unticked and all fields disabled, but text
        // left in the fields is not cleared.
        AlertEmail alert = mc.getAlertEmail();
        if (alert == null) {
            enableCB.setSelected(false);
            flipInfoSwitchPanel(false);
            
            enableAuthentication.setSelected(false);
            flipAutheticationInfoSwitchPanel(false);
            return;
        }

        // Low and high are taken from the alert only when blank or exactly '0.0'; any other typed
        // value, such as '5', is kept.
        if (lowTF.getText().equals("0.0") || StrUtil.isEmpty(lowTF.getText())) {
            lowTF.setText("" + alert.getLow());
        } else
            lowTF.setText(lowTF.getText());
        
        if (highTF.getText().equals("0.0") || StrUtil.isEmpty(highTF.getText())) {
            highTF.setText("" + alert.getHigh());
        } else
            highTF.setText(highTF.getText());
        
        
        // Authentication is ticked only when the user field was blank and the alert has a user; a
        // blank field with no stored user disables the user, password and port fields.
        if (StrUtil.isEmpty(userTF.getText())) {
            userTF.setText(alert.getUser());
            if (alert.getUser() != null) {
                enableAuthentication.setSelected(true);
                flipAutheticationInfoSwitchPanel(true);
            } else {
                flipAutheticationInfoSwitchPanel(false);
            }
        }
        else
            userTF.setText(userTF.getText());
        
        
        if (StrUtil.isEmpty(passwordTF.getText()))
            passwordTF.setText(alert.getPassword());
        else 
            passwordTF.setText(passwordTF.getText());
        
        if (StrUtil.isEmpty(portNumberTF.getText()))
            portNumberTF.setText(alert.getPort());
        else
            portNumberTF.setText(portNumberTF.getText());
        
        
        if (StrUtil.isEmpty(subTF.getText()))
            subTF.setText(alert.getSub());
        else
            subTF.setText(subTF.getText());

        if (StrUtil.isEmpty(msgTF.getText()))
            msgTF.setText(alert.getMsg());
        else
            msgTF.setText(msgTF.getText());
        
        // When the host field is blank, the alert's host is loaded and the alert fields are
        // enabled. The master switch is ticked only if the alert has at least one recipient, so an
        // empty list leaves enabled fields under an unticked box.
        if (StrUtil.isEmpty(mailHost.getText())) {
            mailHost.setText(alert.getMailHost());
            if (alert.getToList().size() != 0)
                enableCB.setSelected(true);
            flipInfoSwitchPanel(true);
        } else
            mailHost.setText(mailHost.getText());
        
        // The recipient table is replaced from the alert every time, unlike the text fields above.
        toModel.setRowData(alert.getToList());
    }

    /**
     * Enabling does not re-enable user, password and port; they stay disabled until authentication
     * is ticked. Disabling also unticks authentication, so save will clear the credentials.
     */
    private void flipInfoSwitchPanel(boolean enable) {
        lowTF.setEnabled(enable);
        highTF.setEnabled(enable);
        subTF.setEnabled(enable);
        msgTF.setEnabled(enable);
        mailHost.getComponent().setEnabled(enable);
        toModel.setEditable(enable);
        
        enableAuthentication.setEnabled(enable);
        if (!enable) {
            enableAuthentication.setSelected(enable);
            flipAutheticationInfoSwitchPanel(enable);
        }
    }
    
    private void flipAutheticationInfoSwitchPanel(boolean enable) {
        userTF.setEnabled(enable);
        passwordTF.setEnabled(enable);
        portNumberTF.setEnabled(enable);
    }
    
    // Validation Check in all tab fields
    public String isEditorValid() {
        // Nothing is checked when no collector is set or alerts are off, so any text is accepted
        // in that state.
        if (mc == null || !enableCB.isSelected())
            return null;


        // Only the recipient list is checked, so nothing is attached to the collector before save.
        List toList = toModel.getRowData();
        if (toList == null)
        {
            toList = mc.getAlertEmail() != null ? mc.getAlertEmail().getToList() : new LinkedList();
        }

        // Both thresholds must parse as numbers and low may not exceed high. Low 5 with high 3 is
        // rejected and low 3 with high 3 passes; 'abc' or a blank field gives the bad-numbers
        // message.
        try {
            double l = Double.parseDouble(lowTF.getText());
            double h = Double.parseDouble(highTF.getText());

            if (l > h)
                return Strings.get("perfmgr.alemed.badlownumMsg");
        }
        catch (Exception ex) {
            return Strings.get("perfmgr.alemed.badnumbersMsg");
        }

        // Checks run in a fixed order and only the first problem found is reported: numbers, then
        // host, then recipient count, then empty entries.
        if (StrUtil.isEmpty(mailHost.getText()))
            return Strings.get("perfmgr.alemed.needemserverMsg");

        if (toList.size() == 0)
            return Strings.get("perfmgr.alemed.needrecipientMsg");

         // Any cell still being edited in the recipient table is committed before the entries are
         // scanned.
         SwingMisc.endTableCellEditing(toTable.getTable());
         Iterator iter = toList.iterator();
         while (iter.hasNext()) {
            String s = (String) iter.next();
            if (StrUtil.isEmpty(s)) {
                return Strings.get("perfmgr.alemed.emptyrecipientMsg");
            }
        }

        return null;
    }
        
    /**
     * Any text that fails to parse, including null, becomes 0.0; for example '12.5' gives 12.5 and
     * 'x' gives 0.0.
     */
    private static double getDouble(String s) {
        try {
            return Double.parseDouble(s);
        }
        catch (Exception ex) {
            return 0.0;
        }
    }

    // Save to metric collector
    public void save() {
        if (mc == null)
           return;

       // Unticking alerts deletes the whole configuration from the collector rather than keeping
       // it disabled.
       if (!enableCB.isSelected()) {
           mc.setAlertEmail(null);
           return;
        }

        AlertEmail alert = mc.getAlertEmail();
        // The first save of a collector without an alert creates one named after the collector's
        // short name and attaches it.
        if (alert == null) {
            alert = new AlertEmail(mc.getShortName());
            mc.setAlertEmail(alert);
        }
        // With authentication off, user, password and port are all set to null on the alert, so a
        // later display shows authentication unticked.
        if (!enableAuthentication.isSelected()) {
            alert.setUser(null);
            alert.setPassword(null);
            alert.setPort(null);
        } else {
            alert.setUser(userTF.getText());
            alert.setPassword(passwordTF.getText());
            alert.setPort(portNumberTF.getText());
        } 
        alert.setLow(getDouble(lowTF.getText()));
        alert.setHigh(getDouble(highTF.getText()));
        alert.setSub(subTF.getText());
        alert.setMsg(msgTF.getText());
        alert.setMailHost(mailHost.getText());
        if (!StrUtil.isEmpty(mailHost.getText()))
            alert.setToList(mc.getAlertEmail().getToList());
        
        // The recipient list finally comes from the table model, replacing whatever list the alert
        // held.
        alert.setToList(toModel.getRowData());
        
        mailHost.saveCurrentEntry();        
    }
    
    // Send a test message with the current settings
    public void checkMailStatus(){
        JavaMail jm = null;
        String lisaSenderEmailAddr  = System.getProperty("lisa.alert.email.emailAddr", "alerts@mailer.example");
        String subjectTest = subTF.getText().toString();
        String body = msgTF.getText().toString();
        // Authenticated delivery is used only if the box is ticked and user, password and port are
        // all non-blank; if any is blank, the message goes through the host alone.
        if (enableAuthentication.isSelected() && !StrUtil.isEmpty(userTF.getText().toString()) && !StrUtil.isEmpty(passwordTF.getText().toString()) 
                && !StrUtil.isEmpty(portNumberTF.getText().toString()))  {              
            jm = new JavaMail(mailHost.getText(),userTF.getText(), passwordTF.getText(), portNumberTF.getText());
        } else {
            jm = new JavaMail(mailHost.getText());
        }
        try {
            // The sender address comes from the lisa.alert.email.emailAddr system property with a
            // built-in fallback and is passed twice. Failures are printed and shown in an error
            // dialog, not rethrown.
            jm.sendMessage(convertListToHash(toModel.getRowData()), lisaSenderEmailAddr, lisaSenderEmailAddr, subjectTest, body);
        } catch (MessagingException e) {
            e.printStackTrace();
            LisaGuiPanel.errorMsg(this, title, e.toString());
        } catch (IOException e) {
            e.printStackTrace();
            LisaGuiPanel.errorMsg(this, title, e.toString());
        }
    }
    
    // convert List to Hashtable
    @SuppressWarnings("unchecked")
    private static Hashtable convertListToHash(List l) {
        // Each address maps to itself, so duplicates collapse: rows p, p, q give two keys. A null
        // row would throw, since Hashtable refuses null keys.
        Hashtable ht = new Hashtable(l.size());
        Iterator i = l.iterator();
        while (i.hasNext()) {
            Object o = i.next();
            ht.put(o, o);
        }
        return ht;
    }
}
