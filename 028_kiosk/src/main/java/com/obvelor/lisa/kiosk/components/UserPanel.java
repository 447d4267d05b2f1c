/*
 * A Swing form that either creates a user from a login and password or edits the profile of a
 * selected user: names, email, phone, role and a three-part SSN. crossVerify picks the mode by
 * comparing the login field with the selected user's login, and sets which fields can be edited
 * and which button is active. The add and update buttons check the input, disable every component,
 * record the pending request in call, and invoke a web service call that reports back to this
 * panel. handleResult or webServiceCallFailed then re-enables the form, which runs crossVerify
 * again, and clears call.
 */
package com.obvelor.lisa.kiosk.components;

import com.obvelor.lisa.kiosk.GUIStrings;
import com.obvelor.lisa.kiosk.KioskFrame;
import com.obvelor.lisa.kiosk.ws.AddUserCall;
import com.obvelor.lisa.kiosk.ws.ResultHandler;
import com.obvelor.lisa.kiosk.ws.Role;
import com.obvelor.lisa.kiosk.ws.UpdateUserCall;
import com.obvelor.lisa.kiosk.ws.User;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.ParseException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.text.MaskFormatter;

final class UserPanel extends JPanel
implements ResultHandler, ActionListener {
    /**
     * ROLES and ROLES_DISPLAY are parallel arrays. The combo box shows the display strings, and
     * its selected index is used directly as an index into ROLES, so both arrays must keep the
     * same order and length.
     */
    public static final Role[] ROLES = {Role.GUEST, Role.REGULAR, Role.ADMIN};
    public static final String[] ROLES_DISPLAY = 
        {GUIStrings.getString("UserPanel.USER_ROLE_GUEST"),
         GUIStrings.getString("UserPanel.USER_ROLE_REGULAR"),
         GUIStrings.getString("UserPanel.USER_ROLE_ADMIN")};
    /**
     * Records which web service call is outstanding, so handleResult knows what follow-up to run.
     */
    private enum Call {ADD_USER, UPDATE_USER}
    
    /**
     * The user being edited, or null when none is selected. crossVerify compares its login with
     * the login field, and updateUser writes the edited values into this same object before
     * sending it.
     */
    private User user;
    
    private JTextField firstName=new JTextField(10);
    private JTextField lastName=new JTextField(10);
    private JTextField login=new JTextField(10);
    private JPasswordField password=new JPasswordField(10);
    private JTextField email=new JTextField(10);
    private JTextField phone=new JTextField(10);
    private JComboBox role;
    /**
     * The SSN is split over three masked fields of 3, 2 and 4 digits. createFormatter sets '_' as
     * the placeholder for unfilled positions, and updateUser strips those underscores.
     */
    private JFormattedTextField SSN1=new JFormattedTextField(
    createFormatter("###"));
    private JFormattedTextField SSN2=new JFormattedTextField(
    createFormatter("##"));
    private JFormattedTextField SSN3=new JFormattedTextField(
    createFormatter("####"));
    
    private JButton add;
    private JButton update;
    
    /**
     * Set just before a call is invoked and cleared once its result or failure arrives; while it
     * is non-null, actionPerformed skips crossVerify.
     */
    private Call call;
    
    UserPanel() {
        super(new BorderLayout(4,4));
        role = new JComboBox(ROLES_DISPLAY);
        add = new JButton(GUIStrings.getString("UserPanel.USER_ADD_BUTTON"));
        update = new JButton(GUIStrings.getString("UserPanel.USER_UPDATE_BUTTON"));
        // Start with no role selected, so the combo box shows nothing until a user is loaded.
        role.setSelectedItem(null);
        JPanel form = new JPanel(new GridBagLayout());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        // One constraints object is reused for every cell, because GridBagLayout copies the
        // constraints on each add. Label columns get weight 0, field columns share the spare
        // width, and the right inset is dropped to 0 only in the last column of each row.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.weightx = 0;
        gbc.weighty = 0;
        gbc.anchor = GridBagConstraints.FIRST_LINE_START;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.insets.right = 4;
        form.add(new JLabel(GUIStrings.getString("UserPanel.USER_FIRST_NAME") + ":",
                            SwingConstants.RIGHT), gbc);
        gbc.gridx++;
        gbc.weightx = .5;
        form.add(firstName, gbc);
        gbc.gridx++;
        gbc.weightx = 0;
        form.add(new JLabel(GUIStrings.getString("UserPanel.USER_LAST_NAME") + ":",
                            SwingConstants.RIGHT), gbc);
        gbc.gridx++;
        gbc.weightx = .5;
        gbc.insets.right = 0;
        form.add(lastName, gbc);
        gbc.gridx = 0;
        gbc.gridy++;
        gbc.weightx = 0;
        // Rows after the first get a top gap of 4; this inset is never reset, so it carries on to
        // every later row.
        gbc.insets.top = 4;
        gbc.insets.right = 4;
        form.add(new JLabel(GUIStrings.getString("UserPanel.USER_LOGIN") + ":",
                            SwingConstants.RIGHT), gbc);
        gbc.gridx++;
        gbc.weightx = .5;
        form.add(login, gbc);
        gbc.gridx++;
        gbc.weightx = 0;
        form.add(new JLabel(GUIStrings.getString("UserPanel.USER_PASSWORD") + ":",
                            SwingConstants.RIGHT), gbc);
        gbc.gridx++;
        gbc.weightx = .5;
        gbc.insets.right = 0;
        form.add(password, gbc);
        gbc.gridx = 0;
        gbc.gridy++;
        gbc.weightx = 0;
        gbc.insets.right = 4;
        form.add(new JLabel(GUIStrings.getString("UserPanel.USER_EMAIL") + ":",
                            SwingConstants.RIGHT), gbc);
        gbc.gridx++;
        // The email field spans the three remaining columns, so it fills the whole row.
        gbc.gridwidth = 3;
        gbc.weightx = 1;
        gbc.insets.right = 0;
        form.add(email, gbc);
        gbc.gridx = 0;
        gbc.gridy++;
        gbc.gridwidth = 1;
        gbc.weightx = 0;
        gbc.insets.right = 4;
        form.add(new JLabel(GUIStrings.getString("UserPanel.USER_PHONE") + ":",
                            SwingConstants.RIGHT), gbc);
        gbc.gridx++;
        gbc.weightx = .6;
        form.add(phone, gbc);
        gbc.gridx++;
        gbc.weightx = 0;
        form.add(new JLabel(GUIStrings.getString("UserPanel.USER_ROLE") + ":",
                            SwingConstants.RIGHT), gbc);
        gbc.gridx++;
        gbc.weightx = .5;
        gbc.insets.right = 0;
        form.add(role, gbc);
        gbc.gridx = 0;
        gbc.gridy++;
        gbc.weightx = 0;
        gbc.insets.right = 4;
        form.add(new JLabel(GUIStrings.getString("UserPanel.USER_SSN") + ":",
                            SwingConstants.RIGHT), gbc);
        // The SSN parts sit in their own grid, separated by dash labels, and share its width in
        // the ratio 0.3 : 0.3 : 0.4.
        JPanel ssnPanel = new JPanel(new GridBagLayout());
        ssnPanel.setBorder(BorderFactory.createEmptyBorder());
        GridBagConstraints ssnGbc = new GridBagConstraints();
        ssnGbc.gridx = 0;
        ssnGbc.gridy = 0;
        ssnGbc.gridwidth = 1;
        ssnGbc.gridheight = 1;
        ssnGbc.weightx = .3;
        ssnGbc.weighty = 0;
        ssnGbc.anchor = GridBagConstraints.FIRST_LINE_START;
        ssnGbc.fill = GridBagConstraints.BOTH;
        ssnGbc.insets.right = 4;
        ssnPanel.add(SSN1, ssnGbc);
        ssnGbc.gridx++;
        ssnGbc.weightx = 0;
        ssnPanel.add(new JLabel("-",
                                SwingConstants.CENTER), ssnGbc);
        ssnGbc.gridx++;
        ssnGbc.weightx = .3;
        ssnPanel.add(SSN2, ssnGbc);
        ssnGbc.gridx++;
        ssnGbc.weightx = 0;
        ssnPanel.add(new JLabel("-",
                                SwingConstants.CENTER), ssnGbc);
        ssnGbc.gridx++;
        ssnGbc.weightx = .4;
        ssnGbc.insets.right = -1;
        ssnPanel.add(SSN3, ssnGbc);
        // On focus loss each part commits its text only if it is valid and otherwise keeps the
        // text as typed. Partly filled parts therefore still reach updateUser through getText,
        // underscores included.
        SSN1.setFocusLostBehavior(JFormattedTextField.COMMIT);
        SSN2.setFocusLostBehavior(JFormattedTextField.COMMIT);
        SSN3.setFocusLostBehavior(JFormattedTextField.COMMIT);
        SSN1.setToolTipText(GUIStrings.getString("UserPanel.USER_SSN_TOOLTIP_LINE_1"));
        SSN2.setToolTipText(GUIStrings.getString("UserPanel.USER_SSN_TOOLTIP_LINE_2"));
        SSN3.setToolTipText(GUIStrings.getString("UserPanel.USER_SSN_TOOLTIP_LINE_3"));
        gbc.gridx++;
        gbc.weightx = .6;
        form.add(ssnPanel, gbc);
        
        buttons.add(add);
        buttons.add(Box.createHorizontalStrut(6));
        buttons.add(update);
        add(form, BorderLayout.NORTH);
        add(buttons, BorderLayout.SOUTH);
        
        // No user is selected yet, so the form opens in add mode: only login, password and the add
        // button are active.
        crossVerify();
        
        add.addActionListener(this);
        update.addActionListener(this);
        
    }
    
    /**
     * Returns the position in ROLES whose name matches the role's toString, ignoring case, or -1
     * for null or no match. For example, Role.ADMIN gives 2. An index of -1 passed to
     * setSelectedIndex clears the combo box selection.
     */
    static public int getRoleIndex(Role role){
         if (role != null) {
           for (int i=0;i<ROLES.length;i++){
             if (ROLES[i].toString().equalsIgnoreCase(role.toString()))
               return i;
           }
        }else
            return -1;
             return -1;
    }
    
    
    /**
     * Loads the given user into the fields, or blanks them for null, then recomputes the mode. The
     * password field is never filled from the user.
     */
    void setSelectedUser(User user) {
        this.user = user;
        if (user == null) {
            firstName.setText(null);
            lastName.setText(null);
            login.setText(null);
            email.setText(null);
            phone.setText(null);
            role.setSelectedItem(null);
            SSN1.setText(null);
            SSN2.setText(null);
            SSN3.setText(null);
        }
        else {
            firstName.setText(user.getFname());
            lastName.setText(user.getLname());
            login.setText(user.getLogin());
            email.setText(user.getEmail());
            phone.setText(user.getPhone());
            role.setSelectedIndex(getRoleIndex(user.getRoleKey()));
            if (user.getSsn() != null) {//If User SSN has value
                // Dashes are removed, then the digits are split 3/2/4. For example, "123-45-6789"
                // becomes "123", "45" and "6789". A shorter value fills only the parts it fully
                // covers: six characters fill SSN1 and SSN2 but leave SSN3 empty. Anything after
                // the ninth character is ignored.
                String userSSN = user.getSsn().trim().replaceAll("-", "");
                int SSNLength = userSSN.length();
                for (int iteration = 1; iteration < 4; iteration++) {//Loop to splitup SSN and insert in SSN fields/TextFormatted. 
                    switch (iteration) {
                    case 1: if (SSNLength >= 3)
                        SSN1.setText(userSSN.substring(0, 3));
                    else
                        SSN1.setText(null);
                        break;
                    case 2: if (SSNLength >= 5)
                        SSN2.setText(userSSN.substring(3, 5));
                    else
                        SSN2.setText(null);
                        break;
                    case 3: if (SSNLength >= 9)
                        SSN3.setText(userSSN.substring(5, 9));
                    else
                        SSN3.setText(null);
                        break;
                    }
                }
            }
        }
        crossVerify();
    }
    
    private void crossVerify() {
        // Add mode applies when no user is selected or the trimmed login differs from the selected
        // user's login. For example, with user "jdoe" selected, the field "jdoe" gives update
        // mode, while "jsmith" gives add mode on the next call.
        boolean addable = (user == null) || 
            (!user.getLogin().equals(login.getText().trim()));
        firstName.setEditable(!addable);
        lastName.setEditable(!addable);
        login.setEditable(addable);
        password.setEditable(addable);
        email.setEditable(!addable);
        phone.setEditable(!addable);
        role.setEnabled(!addable);
        // Add mode clears the role. Update mode clears the password, which the update call does
        // not send.
        if(addable)
           role.setSelectedIndex(-1);    
        else
           password.setText(null);   
        SSN1.setEnabled(!addable);
        SSN2.setEnabled(!addable);
        SSN3.setEnabled(!addable);
        add.setEnabled(addable);
        update.setEnabled(!addable);
    }
    
    /**
     * Handles both buttons; the buttons are told apart by comparing the event source by identity.
     */
    public void actionPerformed(ActionEvent event) {
        Object source = event.getSource();
        if (source == add) {
            addUser();
        } else if (source == update) {
            updateUser();
        }
        // Runs after add or update unless a call is pending. The actual mode restore then happens
        // when the call's reply re-enables the components.
        if (call == null)
            crossVerify();
    }
    
    /**
     * Trims the login and password and reports only the first missing one. call is assigned before
     * invoke, so handleResult always finds the call it is answering.
     */
    private void addUser() {
        String userId = login.getText().trim();
        String pwd = new String(password.getPassword()).trim();
        String message = null;
        if (userId.length() == 0) {
            message = GUIStrings.getString("UserPanel.USER_MISSING_LOGIN_MSG");
        } else if (pwd.length() == 0) {
            message = GUIStrings.getString("UserPanel.USER_MISSING_PASSWORD_MSG");
        }
        if (message == null) {
            setComponentsEnabled(false);
            call = Call.ADD_USER;
            new AddUserCall(this, userId, pwd).invoke();
        }
        else {
            JOptionPane.showMessageDialog(this, message, GUIStrings.getString("UserPanel.USER_ENTRY_ERROR"),
                                          JOptionPane.ERROR_MESSAGE);
        }
    }
    
    /**
     * Runs only in update mode, where the update button is enabled, so user is non-null here.
     * Missing-role and bad-SSN errors are gathered into one dialog, separated by the platform line
     * separator.
     */
    private void updateUser() {
        String f = firstName.getText().trim();
        String l = lastName.getText().trim();
        String e = email.getText().trim();
        String p = phone.getText().trim();
        int roleIndex = role.getSelectedIndex();
        Role r = roleIndex >= 0 ? ROLES[roleIndex] : null;
        // The three parts are joined with underscores removed, and the result must be empty or
        // exactly 9 characters. For example, "123" + "4_" + "____" gives "1234", whose length of 4
        // is rejected.
        String userSSN = ((SSN1.getText().trim()) + 
        (SSN2.getText().trim()) + (SSN3.getText().trim())).replaceAll("_", "").trim();
        
        String message = null;
        if (r == null) {
            message = GUIStrings.getString("UserPanel.USER_MISSING_ROLE");
        }
        if (userSSN.length() > 0 && userSSN.length() != 9) {//If a provided SSN is not 9 digits long
            if (message != null)
                message += System.getProperty("line.separator");//Add newline
            else
                message = "";
            message += GUIStrings.getString("UserPanel.USER_BAD_SSN_LINE_1") + 
            System.getProperty("line.separator") + GUIStrings.getString("UserPanel.USER_BAD_SSN_LINE_2");
        }
        if (message == null) {
            // The edits are written into the selected user object itself, and they stay there
            // whether or not the call succeeds.
            user.setFname(f);
            user.setLname(l);
            user.setEmail(e);
            user.setPhone(p);
            user.setRoleKey(r);
            user.setSsn(userSSN);
            setComponentsEnabled(false);
            call = Call.UPDATE_USER;
            new UpdateUserCall(this, user).invoke();
        }
        else {
            JOptionPane.showMessageDialog(this, message, GUIStrings.getString("UserPanel.USER_ENTRY_ERROR"),
                                          JOptionPane.ERROR_MESSAGE);
        }
    }
    
    /**
     * Enables or disables all components. Re-enabling then runs crossVerify so the current mode's
     * editable and disabled states win over the blanket enable.
     */
    private void setComponentsEnabled(boolean flag) {
        firstName.setEnabled(flag);
        lastName.setEnabled(flag);
        login.setEnabled(flag);
        password.setEnabled(flag);
        email.setEnabled(flag);
        phone.setEnabled(flag);
        role.setEnabled(flag);
        SSN1.setEnabled(flag);
        SSN2.setEnabled(flag);
        SSN3.setEnabled(flag);
        add.setEnabled(flag);
        update.setEnabled(flag);
        if (flag)
            crossVerify();
    }
    
    /**
     * After an add, the enclosing KioskFrame is told the user list changed, and the login and
     * password are cleared. The form is re-enabled before call is cleared.
     */
    public void handleResult(Object result) {
        switch (call) {
            case ADD_USER: {
                KioskFrame frame =
                    (KioskFrame)SwingUtilities.getAncestorOfClass(
                        KioskFrame.class, this);
                frame.userListChanged();
                login.setText(null);
                password.setText(null);
                JOptionPane.showMessageDialog(this, GUIStrings.getString("UserPanel.USER_USER_CREATED_SUCCESS"),
                                              GUIStrings.getString("UserPanel.USER_USER_CREATED_UPDATED_TITLE"), 
                                              JOptionPane.INFORMATION_MESSAGE);
                break;
            }
            case UPDATE_USER: {
                JOptionPane.showMessageDialog(this, GUIStrings.getString("UserPanel.USER_USER_UPDATED_SUCCESS"),
                                              GUIStrings.getString("UserPanel.USER_USER_CREATED_UPDATED_TITLE"), 
                                              JOptionPane.INFORMATION_MESSAGE);
                break;
            }
        }
        setComponentsEnabled(true);
        call = null;
    }
    
    /**
     * Shows the service's message and unlocks the form; nothing is rolled back in user.
     */
    public void webServiceCallFailed(String message) {
        JOptionPane.showMessageDialog(this, message,
                                      GUIStrings.getString("UserPanel.USER_ERROR_TITLE"),
                                      JOptionPane.ERROR_MESSAGE);
        setComponentsEnabled(true);
        call = null;
    }
    
    
    /**
     * In the mask, '#' accepts one digit; if the given mask fails to parse, a four-digit mask is
     * used instead. The '_' placeholder marks unfilled positions.
     */
    private MaskFormatter createFormatter(String input) {
        MaskFormatter formatter = null;
        try {
            formatter = new MaskFormatter(input);
        } catch (java.text.ParseException exc) {
            System.out.println("Error while parsing the input format for the Format: " +
                               input + " and the exception is: " +
                               exc.getMessage());
            try {
                formatter = new MaskFormatter("####");
            } catch (java.text.ParseException exc1) {
                System.out.println("Error while parsing the input format for the Format: " +
                                   "#### and the exception is: " +
                                   exc1.getMessage());
            }
        }
        formatter.setPlaceholderCharacter('_');
        return formatter;
    }
}
