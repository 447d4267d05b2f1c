/*
 * Lets the user enter a Sauce Labs account name and access key, which are kept as persistent
 * preferences under two fixed keys. The static getters read those preferences directly, so other
 * code can check or use the credentials without opening the dialog. The text fields are filled
 * from the stored values when the content pane is built, and confirming the dialog writes both
 * fields back.
 */
package com.obvelor.lisa.mobile.crawler.ui;

import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.mobile.ui.Messages;
import com.obvelor.lisa.mobile.ui.dialogs.AbstractSelectionDialog;
import com.obvelor.util.swing.MutableGridPanel;
import com.obvelor.util.swing.SwingMisc;

import java.awt.Component;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class SauceLabsAccountDialog extends AbstractSelectionDialog<String> {
    private static final Messages I18N = Messages.forClass(SauceLabsAccountDialog.class);
    
    private static final long serialVersionUID = -7841662439813750026L;
    
    private static final String SAUCELABS_ACCOUNT_KEY = "Voyager.sauceLabsAccount";
    private static final String SAUCELABS_ACCESS_KEY_KEY = "Voyager.sauceLabsAccessKey";

    private JTextField accountNameField = new JTextField(20);
    private JTextField accessKeyField = new JTextField(32);

    public SauceLabsAccountDialog(JFrame owner) {
        super(owner);
        setTitle(I18N.get("title"));
        create();
        pack();
        SwingMisc.centerIn(getOwner(), this);
    }

    public static String getAccountName() {
        return (String) LisaPrefs.getPersistentPref(SAUCELABS_ACCOUNT_KEY);
    }
    public static String getAccessKey() {
        return (String) LisaPrefs.getPersistentPref(SAUCELABS_ACCESS_KEY_KEY);
    }
    /**
     * Both values must be stored. Once the dialog has been confirmed this is true even if the
     * fields were left blank, because an empty field is saved as "" rather than null.
     */
    public static boolean isConfgured() {
        return getAccountName() != null && getAccessKey() != null;
    }
    
    @Override
    public void doOk() {
        LisaPrefs.setPersistentPref(SAUCELABS_ACCOUNT_KEY, accountNameField.getText());
        LisaPrefs.setPersistentPref(SAUCELABS_ACCESS_KEY_KEY, accessKeyField.getText());
        // The preferences are written before the base confirm step, so they are already stored by
        // the time it runs.
        super.doOk();
    }
    
    @Override
    public String getSelection() {
        // Reads the stored preference rather than the field, so after a cancel this still returns
        // the previously saved account name.
        return getAccountName();
    }
    
    @Override
    protected JPanel createContentPane() {
        MutableGridPanel panel = new MutableGridPanel();
        // Each field is filled with the value stored when the pane is built, so the user edits the
        // current credentials.
        panel.add(I18N.get("account"), new Component[] { accountNameField });
        // set the value
        accountNameField.setText(getAccountName());

        panel.add(I18N.get("accessKey"), new Component[] { accessKeyField });
        // set the value
        accessKeyField.setText(getAccessKey());

        return panel.getPanel();
    }
    
    /**
     * Selection is defined by the stored preferences, so this always refuses and returns false.
     */
    @Override
    public boolean setSelection(Object selection) {
        // not used
        return false;
    }
}
