/*
 * Edits the postal addresses of one selected user: a combo box numbers the addresses from 1,
 * picking one copies it into the text fields, and the add, update and delete buttons send web
 * service calls built from those fields. While a call runs, call records which one it is and the
 * panel is disabled; the reply arrives in handleResult or webServiceCallFailed, which patches the
 * user's address array and re-enables the controls. newAddress and deletedAddressId carry the
 * pending call's data from the button handler to the reply handler.
 */
package com.obvelor.lisa.kiosk.components;

import com.obvelor.lisa.kiosk.GUIStrings;
import com.obvelor.lisa.kiosk.ws.AddAddressCall;
import com.obvelor.lisa.kiosk.ws.Address;
import com.obvelor.lisa.kiosk.ws.CompoundCall;
import com.obvelor.lisa.kiosk.ws.DeleteAddressCall;
import com.obvelor.lisa.kiosk.ws.ResultHandler;
import com.obvelor.lisa.kiosk.ws.User;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

final class AddressPanel extends JPanel implements ResultHandler,
                                                   ActionListener {
  private static enum Call {
    ADD_ADDRESS, UPDATE_ADDRESS,
    DELETE_ADDRESS
  } // end Call private enumeration

  /**
   * Five digits, optionally followed by four more with or without a dash, so "12345", "123456789"
   * and "12345-6789" all match.
   */
  private static final String ZipCodePattern = "\\d\\d\\d\\d\\d((\\-)?\\d\\d\\d\\d)?";//$NON-NLS-1$

  // Formats a 5-digit or 9-digit (ZIP+4) code; zero means no code.
  static final String formatZipCode(int zipCode) {
    if (zipCode == 0)
      return null;
    // Up to five digits are left-padded to five, so 2134 gives "02134"; longer numbers are padded
    // to nine and split after the fifth digit, so 123456789 gives "12345-6789". This restores the
    // leading zeros that convertZipCode drops.
    StringBuilder buffer = new StringBuilder(10);
    buffer.append(zipCode);
    if (buffer.length() <= 5)
      while (buffer.length() < 5)
        buffer.insert(0, '0');
    else {
      while (buffer.length() < 9)
        buffer.insert(0, '0');
      buffer.insert(5, '-');
    } // end if/else
    return buffer.toString();
  } // end formatZipCode

  /**
   * Returns 0 for null or blank text, -1 for text not matching ZipCodePattern, and otherwise the
   * digits as an int, so "02134" gives 2134.
   */
  static final int convertZipCode(String text) {
    if (text != null)
      text = text.trim();
    if ((text == null) || (text.length() == 0))
      return 0;
    if (!text.matches(ZipCodePattern))
      return -1;
    // Only the dashed ZIP+4 form has ten characters; cutting the dash turns "12345-6789" into
    // 123456789.
    if (text.length() == 10)
      text = (text.substring(0, 5)) + text.substring(6);
    return Integer.parseInt(text);
  } // end convertZipCode

  /**
   * The selected user, or null; its address array backs the chooser and is replaced in place after
   * each successful call.
   */
  private User user;
  /**
   * Holds Integers 1..n in array order, so a selected index is also the index into
   * user.getAddresses().
   */
  private JComboBox address = new JComboBox();
  private JTextField line1 = new JTextField(10),
                     line2 = new JTextField(10),
                     city = new JTextField(10),
                     state = new JTextField(5),
                     zip = new JTextField(7);
  private JButton add = new JButton(GUIStrings.getString("AddressPanel.USER_ADD_BUTTON")),                 //$NON-NLS-1$
                  update = new JButton(GUIStrings.getString("AddressPanel.USER_UPDATE_BUTTON")),            //$NON-NLS-1$
                  delete = new JButton(GUIStrings.getString("AddressPanel.USER_DELETE_BUTTON"));  //$NON-NLS-1$

  /**
   * The operation awaiting a reply, or null when idle.
   */
  private Call call;

  /**
   * Set by createAddressObject for a pending add or update; addNewAddress stamps it with the
   * server id and appends it.
   */
  private transient Address newAddress;

  private transient String deletedAddressId;

  /**
   * Row 0 holds the address chooser, rows 1 and 2 hold the street lines spanning five columns, and
   * row 3 holds city, state and ZIP with their labels; the buttons sit centred below. crossVerify
   * runs before any user is set, so the chooser and every button start disabled.
   */
  AddressPanel() {
    super(new BorderLayout(4, 4));
    JPanel form = new JPanel(new GridBagLayout());
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.gridwidth = 1;
    gbc.gridheight = 1;
    gbc.weightx = 0;
    gbc.weighty = 0;
    gbc.anchor = GridBagConstraints.NORTHWEST;
    gbc.fill = GridBagConstraints.BOTH;
    gbc.insets.right = 4;
    form.add(new JLabel(GUIStrings.getString("AddressPanel.USER_ADDRESS"), JLabel.RIGHT), gbc); //$NON-NLS-1$
    gbc.gridx++;
    form.add(address, gbc);
    gbc.gridx = 0;
    gbc.gridy++;
    gbc.weightx = 0;
    gbc.insets.right = 4;
    // This is never reset, so every row after the first gets a 4-pixel gap above it.
    gbc.insets.top = 4;
    form.add(new JLabel(GUIStrings.getString("AddressPanel.USER_STREET"), JLabel.RIGHT), gbc);  //$NON-NLS-1$
    gbc.gridx++;
    gbc.gridwidth = 5;
    gbc.weightx = 1;
    gbc.insets.right = 0;
    form.add(line1, gbc);
    gbc.gridy++;
    form.add(line2, gbc);
    gbc.gridx = 0;
    gbc.gridy++;
    gbc.gridwidth = 1;
    gbc.weightx = 0;
    gbc.insets.right = 4;
    form.add(new JLabel(GUIStrings.getString("AddressPanel.USER_CITY"), JLabel.RIGHT), gbc);   //$NON-NLS-1$
    gbc.gridx++;
    gbc.weightx = 1;
    form.add(city, gbc);
    gbc.gridx++;
    gbc.weightx = 0;
    form.add(new JLabel(GUIStrings.getString("AddressPanel.USER_STATE"), JLabel.RIGHT), gbc); //$NON-NLS-1$
    gbc.gridx++;
    form.add(state, gbc);
    gbc.gridx++;
    gbc.weightx = 0;
    form.add(new JLabel(GUIStrings.getString("AddressPanel.USER_ZIP"), JLabel.RIGHT), gbc);   //$NON-NLS-1$
    gbc.gridx++;
    gbc.insets.right = 0;
    form.add(zip, gbc);
    buttons.add(add);
    buttons.add(Box.createHorizontalStrut(6));
    buttons.add(update);
    buttons.add(Box.createHorizontalStrut(6));
    buttons.add(delete);
    add(form, BorderLayout.NORTH);
    add(buttons, BorderLayout.SOUTH);
    crossVerify();
    address.addActionListener(this);
    add.addActionListener(this);
    update.addActionListener(this);
    delete.addActionListener(this);
  } // end constructor

  /**
   * Also called by deleteOldAddress, so the chooser is renumbered 1..n after a removal.
   */
  void setSelectedUser(User user) {
    Integer number;
    int loop;
    int count;
    DefaultComboBoxModel model = new DefaultComboBoxModel();
    this.user = user;
    if (user != null) {
      count = (user.getAddresses() == null) ? 0 : user.getAddresses().length;
      for (loop = 1; loop <= count; loop++) {
        number = new Integer(loop);
        model.addElement(number);
      } // end for
    } // end if
    address.setModel(model);
    // An empty combo box needs -1 here; setSelectedIndex(0) would throw.
    address.setSelectedIndex((address.getItemCount() == 0) ? -1 : 0);
    crossVerify();
  } // end setSelectedUser

  private void crossVerify() {
    address.setEnabled(address.getItemCount() > 0);
    add.setEnabled(user != null);
    update.setEnabled(address.getSelectedItem() != null);
    delete.setEnabled(address.getSelectedItem() != null);
  } // end crossVerify

  public void actionPerformed(ActionEvent event) {
    Object source = event.getSource();
    if (source == address)
      updateAddressFields(address.getSelectedIndex());
    else if (source == add)
      addAddress();
    else if (source == update)
      updateAddress();
    else if (source == delete)
      deleteAddress();
    // Runs after every event so the buttons match the selection that the action just changed; a
    // call that was started keeps them off until its result comes back.
    if (call == null)
      crossVerify();
  } // end actionPerformed

  /**
   * Index -1 empties the fields; otherwise the entry at that array index is shown, and a ZIP of 0
   * comes out blank through formatZipCode.
   */
  private void updateAddressFields(int index) {
    if (index < 0) {
      line1.setText(null);
      line2.setText(null);
      city.setText(null);
      state.setText(null);
      zip.setText(null);
    } else {
      Address addr = user.getAddresses()[index];
      line1.setText(addr.getLine1());
      line2.setText(addr.getLine2());
      city.setText(addr.getCity());
      state.setText(addr.getState());
      zip.setText(formatZipCode(addr.getZip()));
    } // end if/else
  } // end updateAddressFields

  /**
   * Leaves its result in newAddress, either an Address or null after an error dialog, so callers
   * test that field instead of a return value.
   */
  private void createAddressObject() {
    String l1 = line1.getText().trim(), l2 = line2.getText().trim(), c = city
                                                                             .getText().trim(), s = state
                                                                                                          .getText()
                                                                                                          .trim(), message = null;
    int zipCode = convertZipCode(zip.getText());
    // Blocks an entry with every field blank. An entry with only a ZIP code passes.
    if ((l1.length() == 0) && (l2.length() == 0) && (c.length() == 0) && (s.length() == 0) && (zipCode == 0))
      message = GUIStrings.getString("AddressPanel.USER_MISSING_ADDRESS_ERROR");//$NON-NLS-1$
    else if (zipCode < 0)
      message = GUIStrings.getString("AddressPanel.USER_MISSING_ZIP_ERROR");//$NON-NLS-1$
    if (message == null)
      newAddress = new Address(c, null, l1, l2, s, zipCode);
    else {
      JOptionPane.showMessageDialog(this, message, GUIStrings.getString("AddressPanel.USER_ENTRY_ERROR"),  //$NON-NLS-1$
                                    JOptionPane.ERROR_MESSAGE);
      newAddress = null;
    } // end if/else
  } // end createAddressObject

  /**
   * On reply, handleResult receives the new address id as a String.
   */
  private void addAddress() {
    createAddressObject();
    if (newAddress != null) {
      setComponentsEnabled(false);
      call = Call.ADD_ADDRESS;
      new AddAddressCall(this, user.getLogin(), newAddress).invoke();
    } // end if
  } // end addAddress

  // An update is done as a delete of the selected address followed by an add of the edited one.
  private void updateAddress() {
    int index = address.getSelectedIndex();
    if ((user != null) && (index >= 0)) {
      createAddressObject();
      if (newAddress != null) {
        // handleResult expects this compound reply as a two-element array, holding the delete
        // outcome and then the new id; the add call is given no handler of its own.
        CompoundCall callSet = new CompoundCall(this);
        // Stored before sending so deleteOldAddress can find the old entry when the reply arrives.
        deletedAddressId = user.getAddresses()[index].getId();
        callSet.addCall(new DeleteAddressCall(this, user.getLogin(), deletedAddressId));
        callSet.addCall(new AddAddressCall(null, user.getLogin(), newAddress));
        setComponentsEnabled(false);
        call = Call.UPDATE_ADDRESS;
        callSet.invoke();
      } // end if
    } // end if
  } // end updateAddress

  /**
   * The delete is sent only after a yes in the confirmation; its reply is read as a Boolean in
   * handleResult.
   */
  private void deleteAddress() {
    int index = address.getSelectedIndex();
    if ((user != null) && (index >= 0)) {
      if (JOptionPane.showConfirmDialog(this, GUIStrings.getString("AddressPanel.USER_CONFIRM_DELETE_ADDRESS_TXT"), //$NON-NLS-1$
                                        GUIStrings.getString("AddressPanel.USER_CONFIRM_DELETE_ADDRESS_TITLE"), //$NON-NLS-1$
                                        JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
        deletedAddressId = user.getAddresses()[index].getId();
        setComponentsEnabled(false);
        call = Call.DELETE_ADDRESS;
        new DeleteAddressCall(this, user.getLogin(), deletedAddressId).invoke();
      } // end if
    } // end if
  } // end deleteAddress

  /**
   * When enabling, crossVerify then sets update and the others from the selection.
   */
  private void setComponentsEnabled(boolean state) {
    address.setEnabled(state);
    line1.setEnabled(state);
    line2.setEnabled(state);
    city.setEnabled(state);
    // The parameter shadows the state text field, so the field is reached through this.
    this.state.setEnabled(state);
    zip.setEnabled(state);
    add.setEnabled(state);
    update.setEnabled(state);
    delete.setEnabled(state);
    if (state)
      crossVerify();
  } // end setComponentsEnabled

  public void handleResult(Object result) {
    Object[] results;
    switch (call) {
      case ADD_ADDRESS:
        addNewAddress((String) result);
        JOptionPane.showMessageDialog(this, GUIStrings.getString("AddressPanel.USER_ADDRESS_ADD_SUCCESS"), //$NON-NLS-1$
                                      GUIStrings.getString("AddressPanel.USER_INFORMATION_TITLE"), //$NON-NLS-1$
                                      JOptionPane.INFORMATION_MESSAGE);
        break;
      case UPDATE_ADDRESS:
        results = (Object[]) result;
        // Nothing changes unless the reply is a two-element array whose first element is TRUE.
        if ((result != null) && (results.length == 2))
          if (Boolean.TRUE.equals(results[0])) {
            // The delete must come first: deleteOldAddress rebuilds the chooser and selects entry
            // 1, then addNewAddress appends and selects the new number, so the edited address ends
            // up selected. In the reverse order the rebuild would reset the selection to entry 1.
            deleteOldAddress();
            addNewAddress((String) results[1]);
            JOptionPane.showMessageDialog(this, GUIStrings.getString("AddressPanel.USER_ADDRESS_UPDATE_SUCCESS"), //$NON-NLS-1$
                                          GUIStrings.getString("AddressPanel.USER_INFORMATION_TITLE"), //$NON-NLS-1$
                                          JOptionPane.INFORMATION_MESSAGE);
          } // end if
        break;
      case DELETE_ADDRESS:
        // Only Boolean.TRUE counts as success; null or any other value shows the error dialog.
        if (Boolean.TRUE.equals(result)) {
          deleteOldAddress();
          JOptionPane.showMessageDialog(this, GUIStrings.getString("AddressPanel.USER_ADDRESS_DELETE_SUCCESS"), //$NON-NLS-1$
                                        GUIStrings.getString("AddressPanel.USER_INFORMATION_TITLE"), //$NON-NLS-1$
                                        JOptionPane.INFORMATION_MESSAGE);
        } else
          JOptionPane.showMessageDialog(this, GUIStrings.getString("AddressPanel.USER_ADDRESS_DELETE_ERROR"), //$NON-NLS-1$
                                        GUIStrings.getString("AddressPanel.USER_ERROR_TITLE"), JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$
        break;
    } // end switch
    // Runs for every operation, so the panel is re-enabled and idle again after any reply.
    setComponentsEnabled(true);
    call = null;
  } // end handleResult

  /**
   * Clears all pending state so no stale address or id carries into the next action.
   */
  public void webServiceCallFailed(String message) {
    JOptionPane.showMessageDialog(this, message, GUIStrings.getString("AddressPanel.USER_ERROR_TITLE"), //$NON-NLS-1$
                                  JOptionPane.ERROR_MESSAGE);
    setComponentsEnabled(true);
    newAddress = null;
    deletedAddressId = null;
    call = null;
  } // end webServiceCallFailed

  /**
   * Copies the user's array into one a slot longer and puts newAddress, with the server's id, in
   * the last slot; the chooser gets the next number and selects it. With two addresses, the new
   * one lands at index 2 as item 3.
   */
  private void addNewAddress(String id) {
    if (user != null) {
      Address[] newAddrs, addrs = user.getAddresses();
      newAddrs = new Address[((addrs == null) ? 1 : addrs.length + 1)];
      if (addrs != null)
        System.arraycopy(addrs, 0, newAddrs, 0, addrs.length);
      newAddress.setId(id);
      newAddrs[newAddrs.length - 1] = newAddress;
      user.setAddresses(newAddrs);
      Integer number = new Integer(address.getItemCount() + 1);
      address.addItem(number);
      address.setSelectedItem(number);
    } // end if
    newAddress = null;
  } // end addNewAddress

  /**
   * Removes the entry whose id equals deletedAddressId, then renumbers through setSelectedUser; if
   * no id matches, nothing changes.
   */
  private void deleteOldAddress() {
    if (user != null) {
      int newSize, loop;
      Address[] addrs, newAddrs = null;
      addrs = user.getAddresses();
      if (addrs != null)
        for (loop = 0; loop < addrs.length; loop++)
          if (deletedAddressId.equals(addrs[loop].getId())) {
            newSize = addrs.length - 1;
            // Example: three addresses matched at loop 1 give a newSize of 2; index 0 is copied,
            // then index 2 goes to slot 1. Removing the only address leaves newAddrs null, so the
            // user's array becomes null.
            if (newSize > 0) {
              newAddrs = new Address[newSize];
              if (loop > 0)
                System.arraycopy(addrs, 0, newAddrs, 0, loop);
              if (loop < newSize)
                System.arraycopy(addrs, loop + 1, newAddrs, loop, newSize - loop);
            } // end if
            user.setAddresses(newAddrs);
            setSelectedUser(user);
            break;
          } // end if/for
    } // end if
    deletedAddressId = null;
  } // end deleteOldAddress
} // end AddressPanel
