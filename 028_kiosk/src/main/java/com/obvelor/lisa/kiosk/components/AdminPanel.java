/*
 * Administrator screen: a table lists every user returned by the service, and selecting exactly
 * one row hands that User to the details, accounts and address panels in the tabs below. Reset
 * password, delete user and log out each disable the controls, record the pending operation in
 * call and send a web service call, asking for confirmation first when the action changes a user.
 * handleResult or webServiceCallFailed then acts on the reply and re-enables the controls. There
 * is no layout manager, so doLayout places every child from the panel's size.
 */
package com.obvelor.lisa.kiosk.components;

import com.obvelor.lisa.kiosk.GUIStrings;
import com.obvelor.lisa.kiosk.KioskFrame;
import com.obvelor.lisa.kiosk.ws.DeleteTokenCall;
import com.obvelor.lisa.kiosk.ws.DeleteUserCall;
import com.obvelor.lisa.kiosk.ws.ListUsersCall;
import com.obvelor.lisa.kiosk.ws.ResetPasswordCall;
import com.obvelor.lisa.kiosk.ws.ResultHandler;
import com.obvelor.lisa.kiosk.ws.User;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

final class AdminPanel extends JPanel implements ResultHandler,
                                                 ListSelectionListener,
                                                 ActionListener {
  private static enum Call {
    LIST_USERS, RESET_PASSWORD,
    DELETE_USER,
    DELETE_TOKEN
  } // end Call private enumeration

  /**
   * Used only to show the logon panel once the logout reply arrives.
   */
  private BackOffice backOffice;

  private JButton resetPassword, deleteUser;

  private UsersModel usersModel;

  private JTable usersTable;

  private JScrollPane usersScroller;

  private Heading userHeading;

  private JTabbedPane tabs;

  private UserPanel userPanel;

  private AccountsPanel accountsPanel;

  private AddressPanel addressPanel;

  private JButton logout;

  /**
   * The operation awaiting a reply, or null when idle; handleResult switches on it.
   */
  private Call call;

  AdminPanel(BackOffice backOffice) {
    // With a null layout, children get their bounds from doLayout.
    super(null);
    this.backOffice = backOffice;
    resetPassword = new JButton(GUIStrings.getString("AdminPanel.USER_RESET_PASSWORD_BUTTON"));//$NON-NLS-1$
    deleteUser = new JButton(GUIStrings.getString("AdminPanel.USER_DELETE_BUTTON"));//$NON-NLS-1$
    usersTable = new JTable(usersModel = new UsersModel());
    userHeading = new Heading(GUIStrings.getString("AdminPanel.USER_USER_HEADING"));//$NON-NLS-1$
    tabs = new JTabbedPane();
    userPanel = new UserPanel();
    accountsPanel = new AccountsPanel();
    addressPanel = new AddressPanel();
    logout = new JButton(GUIStrings.getString("AdminPanel.USER_LOG_OUT_BUTTON"));//$NON-NLS-1$
    Dimension size = usersTable.getPreferredSize();
    // The visible table area is eight rows tall whatever the number of users.
    size.height = usersTable.getRowHeight() * 8;
    usersTable.setPreferredScrollableViewportSize(size);
    tabs.add(GUIStrings.getString("AdminPanel.USER_DETAILS_PANEL_TITLE"), userPanel);//$NON-NLS-1$
    tabs.add(GUIStrings.getString("AdminPanel.USER_ACCOUNTS_PANEL_TITLE"), accountsPanel);//$NON-NLS-1$
    tabs.add(GUIStrings.getString("AdminPanel.USER_ADDRESSES_PANEL_TITLE"), addressPanel);//$NON-NLS-1$
    add(resetPassword);
    add(deleteUser);
    add(usersScroller = new JScrollPane(usersTable));
    add(userHeading);
    add(tabs);
    add(logout);
    usersTable.getSelectionModel().addListSelectionListener(this);
    resetPassword.addActionListener(this);
    deleteUser.addActionListener(this);
    logout.addActionListener(this);
  } // end constructor

  /**
   * Both user actions need exactly one selected row.
   */
  private void crossVerify() {
    int[] selectedUsers = usersTable.getSelectedRows();
    resetPassword.setEnabled(selectedUsers.length == 1);
    deleteUser.setEnabled(selectedUsers.length == 1);
  } // end crossVerify

  /**
   * Emptying the table first keeps old rows off screen while the fresh list loads.
   */
  void activated() {
    usersModel.setUsers(null);
    userListChanged();
  } // end activated

  /**
   * The reply lands in the LIST_USERS case, which restores the previously selected login.
   */
  void userListChanged() {
    setComponentsEnabled(false);
    call = Call.LIST_USERS;
    new ListUsersCall(this).invoke();
  } // end userListChanged

  /**
   * Ignores events while the selection is still changing. After crossVerify the reset button is
   * enabled exactly when one row is selected, so its state decides between loading and clearing
   * the three panels.
   */
  public void valueChanged(ListSelectionEvent event) {
    if (!event.getValueIsAdjusting()) {
      crossVerify();
      if (resetPassword.isEnabled())
        setUserFields();
      else
        clearUserFields();
    } // end if
  } // end valueChanged

  private void setUserFields() {
    // Column -1 is not a real column: JTable passes negative column indexes to the model
    // unchanged, and the model's default case returns the whole User.
    User user = (User) usersTable.getValueAt(usersTable.getSelectedRow(), -1);
    userPanel.setSelectedUser(user);
    accountsPanel.setSelectedUser(user);
    addressPanel.setSelectedUser(user);
  } // end setUserFields

  private void clearUserFields() {
    userPanel.setSelectedUser(null);
    accountsPanel.setSelectedUser(null);
    addressPanel.setSelectedUser(null);
  } // end clearUserFields

  public void actionPerformed(ActionEvent event) {
    Object source = event.getSource();
    if (source == resetPassword)
      handlePasswordReset();
    else if (source == deleteUser)
      handleUserDelete();
    else if (source == logout)
      handleLogout();
  } // end actionPerformed

  /**
   * Confirms using the user's display name and, on yes, resets that login's password; handleResult
   * shows the success dialog for any reply.
   */
  private void handlePasswordReset() {
    int row = usersTable.getSelectedRow();
    if (row >= 0) {
      User user = (User) usersTable.getValueAt(row, -1);
      if (JOptionPane.showConfirmDialog(this, MessageFormat.format(GUIStrings.getString("AdminPanel.USER_CONFIRM_RESET_PASSWORD_TXT"),  //$NON-NLS-1$
                                                                   new Object[] {Card.getName(user)}), GUIStrings.getString("AdminPanel.USER_CONFIRM_RESET_PASSWORD_TITLE"), //$NON-NLS-1$
                                        JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
        call = Call.RESET_PASSWORD;
        setComponentsEnabled(false);
        new ResetPasswordCall(this, user.getLogin()).invoke();
      } // end if
    } // end if
  } // end handlePasswordReset

  /**
   * Follows the same confirm-then-call pattern; the delete reply is read as a Boolean in
   * handleResult.
   */
  private void handleUserDelete() {
    int row = usersTable.getSelectedRow();
    if (row >= 0) {
      User user = (User) usersTable.getValueAt(row, -1);
      if (JOptionPane.showConfirmDialog(this, MessageFormat.format(GUIStrings.getString("AdminPanel.USER_CONFIRM_USER_DELETE_TXT"),  //$NON-NLS-1$
                                                                   new Object[] {Card.getName(user)}), GUIStrings.getString("AdminPanel.USER_CONFIRM_USER_DELETE_TITLE"), //$NON-NLS-1$
                                        JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
        call = Call.DELETE_USER;
        setComponentsEnabled(false);
        new DeleteUserCall(this, user.getLogin()).invoke();
      } // end if
    } // end if
  } // end handleUserDelete

  private void handleLogout() {
    call = Call.DELETE_TOKEN;
    setComponentsEnabled(false);
    // On reply, handleResult shows the logon panel.
    new DeleteTokenCall(this, false).invoke();
  } // end handleLogout

  /**
   * Normally ends by re-enabling the controls and clearing call; a successful user delete returns
   * early and skips both.
   */
  public void handleResult(Object result) {
    int loop, selected;
    User[] users;
    User user;
    switch (call) {
      case DELETE_TOKEN:
        backOffice.showLogonPanel();
        break;
      case LIST_USERS:
        // The selected user is remembered before the rows are replaced, then the row with the same
        // login is reselected, so the tab panels are reloaded with the fresh User. If that login
        // is gone, no row is selected.
        selected = usersTable.getSelectedRow();
        user = (selected < 0) ? null : (User) usersModel.getValueAt(selected, -1);
        users = (User[]) result;
        usersModel.setUsers(users);
        if ((user != null) && (users != null))
          for (loop = 0; loop < users.length; loop++)
            if (user.getLogin().equals(users[loop].getLogin())) {
              usersTable.setRowSelectionInterval(loop, loop);
              break;
            } // end if/for
        break;
      case RESET_PASSWORD:
        JOptionPane.showMessageDialog(this, GUIStrings.getString("AdminPanel.USER_RESET_PASSWORD_SUCCESS"),  //$NON-NLS-1$
                                      GUIStrings.getString("AdminPanel.USER_INFORMATION_TITLE"), JOptionPane.INFORMATION_MESSAGE); //$NON-NLS-1$
        break;
      case DELETE_USER:
        if (Boolean.TRUE.equals(result)) {
          JOptionPane.showMessageDialog(this, GUIStrings.getString("AdminPanel.USER_USER_DELETE_SUCCESS"), //$NON-NLS-1$
                                        GUIStrings.getString("AdminPanel.USER_INFORMATION_TITLE"), JOptionPane.INFORMATION_MESSAGE); //$NON-NLS-1$
          // The frame is notified, and the return skips the re-enable below.
          fireUserListChanged();
          return;
        } else
          JOptionPane.showMessageDialog(this, GUIStrings.getString("AdminPanel.USER_USER_DELETE_ERROR"), //$NON-NLS-1$
                                        GUIStrings.getString("AdminPanel.USER_ERROR_TITLE"), JOptionPane.ERROR_MESSAGE); //$NON-NLS-1$
        break;
    } // end switch
    setComponentsEnabled(true);
    call = null;
  } // end handleResult

  public void webServiceCallFailed(String message) {
    JOptionPane.showMessageDialog(this, message, GUIStrings.getString("AdminPanel.USER_ERROR_TITLE"),   //$NON-NLS-1$
                                  JOptionPane.ERROR_MESSAGE);
    setComponentsEnabled(true);
    call = null;
  } // end webServiceCallFailed

  /**
   * Disabling the table stops new selections while a call is pending; on enable, crossVerify
   * resets the two user buttons from the selection.
   */
  private void setComponentsEnabled(boolean state) {
    resetPassword.setEnabled(state);
    deleteUser.setEnabled(state);
    usersTable.setEnabled(state);
    logout.setEnabled(state);
    if (state)
      crossVerify();
  } // end setComponentsEnabled

  /**
   * Walks up the component tree to the enclosing KioskFrame.
   */
  private void fireUserListChanged() {
    KioskFrame frame = (KioskFrame) SwingUtilities.getAncestorOfClass(KioskFrame.class, this);
    frame.userListChanged();
  } // end fireUserListChanged

  /**
   * The two user buttons stack at the top right with a shared width, and the table fills the space
   * to their left at its preferred height. The heading spans the full width 5 pixels below the
   * table, log out sits at the bottom right, and the tabs fill the gap between heading and log out
   * with 4-pixel margins. Example: a width of 800 with button widths of 120 and 100 puts both
   * buttons at x 680, each 120 wide, and makes the table 676 wide.
   */
  @Override
  public void doLayout() {
    Dimension pref;
    int bottom, y, right, by, max;
    right = getWidth();
    bottom = getHeight();
    pref = resetPassword.getPreferredSize();
    Dimension pref2 = deleteUser.getPreferredSize();
    max = StrictMath.max(pref.width, pref2.width);
    resetPassword.setBounds(right - max, 0, max, pref.height);
    deleteUser.setBounds(right - max, resetPassword.getY() + resetPassword.getHeight() + 4, max,
                         pref2.height);
    pref = usersScroller.getPreferredSize();
    usersScroller.setBounds(0, 0, (resetPassword.getX() - 4), pref.height);
    pref = userHeading.getPreferredSize();
    userHeading.setBounds(0, usersScroller.getY() + usersScroller.getHeight() + 5, right, pref.height);
    y = userHeading.getY() + userHeading.getHeight() + 4;
    pref = logout.getPreferredSize();
    logout.setBounds(right - pref.width, bottom - pref.height, pref.width, pref.height);
    by = logout.getY() - 4;
    tabs.setBounds(0, y, right, by - y);
  } // end doLayout

  /**
   * Column headers, read once at class initialization; their count is the model's column count.
   */
  private static final String USER_NAMES[] = {GUIStrings.getString("AdminPanel.USER_USER_TABLE_COLUMN_HEADER_1"),  //$NON-NLS-1$
                                              GUIStrings.getString("AdminPanel.USER_USER_TABLE_COLUMN_HEADER_2"),  //$NON-NLS-1$
                                              GUIStrings.getString("AdminPanel.USER_USER_TABLE_COLUMN_HEADER_3") //$NON-NLS-1$
                                             };

  /**
   * Parallel to USER_NAMES; every column is text.
   */
  private static final Class<?> USER_TYPES[] = {String.class, String.class, String.class};

  /**
   * Read-only model over an array of users; a null array shows no rows, and setUsers swaps the
   * array and notifies the table.
   */
  private static final class UsersModel extends AbstractTableModel {
    private User[] users = null;

    UsersModel() {
    } // end constructor

    void setUsers(User[] users) {
      this.users = users;
      fireTableDataChanged();
    } // end setUsers

    public int getRowCount() {
      return (users == null) ? 0 : users.length;
    } // end getRowCount

    public int getColumnCount() {
      return USER_NAMES.length;
    } // end getColumnCount

    @Override
    public String getColumnName(int column) {
      return USER_NAMES[column];
    } // end getColumnName

    @Override
    public Class<?> getColumnClass(int column) {
      return USER_TYPES[column];
    } // end getColumnClass

    /**
     * Columns 0 to 2 give name, login and role text; any other index, such as -1, returns the User
     * itself.
     */
    public Object getValueAt(int row, int column) {
      switch (column) {
        case 0:
          return Card.getName(users[row]);
        case 1:
          return users[row].getLogin();
        case 2:
          // A role key is mapped through UserPanel's index lookup to its display name; a null key
          // shows as the guest role.
          if (users[row].getRoleKey() != null)
            return UserPanel.ROLES_DISPLAY[UserPanel.getRoleIndex(users[row].getRoleKey())];
          else
            return GUIStrings.getString("UserPanel.USER_ROLE_GUEST");
        default:
          return users[row];
      } // end switch
    } // end getValueAt
  } // end UsersModel
} // end AdminPanel
