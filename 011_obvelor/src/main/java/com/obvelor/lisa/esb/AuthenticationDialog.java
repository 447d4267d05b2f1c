/*
 * Provides a modal dialog that asks for a user ID and a password, owned by either a frame or
 * another dialog. setUp builds a two-row form with OK/Cancel buttons and Enter/Escape bindings.
 * Button presses arrive at actionPerformed: OK sets okToContinue and Cancel does not, and both
 * close the dialog. Once the modal display returns, callers read isOkToContinue, getUID and
 * getPWD.
 */
package com.obvelor.lisa.esb;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.ContextHelpMgr;
import com.obvelor.util.swing.GridBagHelper;
import com.obvelor.util.swing.ITKODialog;
import com.obvelor.util.swing.OkCancelPanel;
import com.obvelor.util.swing.controls.ITKOTextField;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AuthenticationDialog extends JDialog implements ActionListener {
    
    private static Log cat = LogFactory.getLog(AuthenticationDialog.class);
    /**
     * Stays false unless OK is pressed and check() passes, so Cancel or closing the window leaves
     * it false.
     */
    private boolean okToContinue = false;
    /**
     * Never assigned here, so the null check in done() skips the help-text reset.
     */
    private ContextHelpMgr helper = null;
    private JTextField userTF;
    private JPasswordField pwdTF;

    public AuthenticationDialog(Frame frame, String title) {
        super(frame, title, true);
        setUp();
    }

    public AuthenticationDialog(Dialog owner, String title) {
        super(owner, title, true);
        setUp();
    }

    /**
     * Any exception while building the form is logged and swallowed. If that happens, the dialog
     * may show with partial content.
     */
    private void setUp() {
        try {
            // build
            JPanel p = new JPanel(new GridBagLayout());

            userTF = new ITKOTextField(ClientUtils.FW_MEDIUM);
            GridBagHelper.addRow2GB(p, new JLabel(ModuleLegacy.resources.get("editor.httphdrp.useridL")), userTF);
            pwdTF = new JPasswordField();
            GridBagHelper.addRow2GB(p, new JLabel(ModuleLegacy.resources.get("editor.httphdrp.pwdL")), pwdTF);

            JPanel all = new JPanel(new BorderLayout());
            setContentPane(all);
            all.add(p, BorderLayout.CENTER);
            OkCancelPanel okc = new OkCancelPanel(this);
            all.add(okc, BorderLayout.SOUTH);

            // enter
            ITKODialog.assignEnterEscButtons(p, okc.getOk(), okc.getCancel());
        } catch (Exception ex) {
            cat.error("Failed to get login panel: ", ex);
        }
    }

    void done() {
        if (helper != null) {
            helper.clearSetHelpText();
        }
        dispose();
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        // Commands are matched against the localized button labels, so the action commands must
        // equal those resource texts exactly.
        if (e.getActionCommand().equals(ModuleLegacy.resources.get("common.ok.b"))) {
            if (!check()) {
                return;
            }
            okToContinue = true;
            done();
        }
        else if (e.getActionCommand().equals(ModuleLegacy.resources.get("common.cancel.b"))) {
            done();
        }
    }

    /**
     * Always accepts, so OK is never refused at this point.
     */
    private boolean check() {
        return true;
    }
    
    public boolean isOkToContinue() {
        return okToContinue;
    }

    public String getUID() {
        return userTF.getText();
    }

    public String getPWD() {
        // Copies the char array from getPassword into a new String.
        return new String(pwdTF.getPassword());
    }
}
