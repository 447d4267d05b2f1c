package com.obvelor.lisa.kiosk.components;

import com.obvelor.lisa.kiosk.GUIStrings;
import com.obvelor.lisa.kiosk.ws.Account;
import com.obvelor.lisa.kiosk.ws.AccountType;
import com.obvelor.lisa.kiosk.ws.AddAccountCall;
import com.obvelor.lisa.kiosk.ws.CompoundCall;
import com.obvelor.lisa.kiosk.ws.DeleteAccountCall;
import com.obvelor.lisa.kiosk.ws.ResultHandler;
import com.obvelor.lisa.kiosk.ws.User;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

/**
 * A JPanel implementation that displays the accounts held by the selected User and provides a
 * controller interface for updating the account information via web service calls.
 */
final class AccountsPanel extends JPanel implements ResultHandler, ActionListener {
    /**
     * The selected User
     */
    private User user;

    /**
     * The TableModel that manages the account data
     */
    private AccountsModel accountsModel;

    /**
     * The table that displays the account information
     */
    private JTable accountsTable;

    /**
     * The button that initiates service calls to update account information
     */
    private JButton applyUpdates;

    /**
     * Keeps track of the service calls made so that the results can be interpreted
     */
    private transient List<Call> callTypes;

    /**
     * Keeps track of the account types relating to the service calls made
     */
    private transient List<AccountType> callAccountTypes;

    /**
     * Constructor
     * (no parameters)
     */
    AccountsPanel() {
        super(new BorderLayout(4, 4));
        accountsModel = new AccountsModel();
        accountsTable = new JTable(accountsModel);
        Dimension size = accountsTable.getPreferredSize();
        // The visible height is six rows, one for each entry in TYPES.
        size.height = accountsTable.getRowHeight() * 6;
        accountsTable.setPreferredScrollableViewportSize(size);
        applyUpdates = new JButton(GUIStrings.getString("AccountsPanel.USER_APPLY_UPDATES_BUTTON"));
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        buttons.add(applyUpdates);
        this.add(new JScrollPane(accountsTable), BorderLayout.CENTER);
        this.add(buttons, BorderLayout.SOUTH);
        applyUpdates.setEnabled(false);
        applyUpdates.addActionListener(this);
    }

    /**
     * Loads information from the specified User into the controls on this component
     *
     * @param user the new selected User, or null when the client is logged-out
     */
    void setSelectedUser(User user) {
        this.user = user;
        accountsModel.setAccounts(user);
        // The button is active only while a User is loaded, because saving needs the user's login.
        applyUpdates.setEnabled(user != null);
    }

    /**
     * ActionListener implementation
     *
     * @param ae the event
     */
    @Override
    public void actionPerformed(ActionEvent ae) {
        Object source = ae.getSource();
        if (source == applyUpdates) {
            saveAccountChanges();
        }
    }

    /**
     * Checks for user entry errors and, when none are detected, initiates service calls to reflect
     * the changes to the accounts held by the User
     */
    private void saveAccountChanges() {
        if (accountsModel.accounts != null) {
            CompoundCall callSet = new CompoundCall(this);
            String message = null;
            // Both lists are sized for one call per row, but a changed account adds two entries to
            // each.
            callTypes = new ArrayList<>(accountsModel.accounts.length);
            callAccountTypes = new ArrayList<>(accountsModel.accounts.length);
            // The loop stops at the first entry error, so only one error message is shown and no
            // calls are made.
            for (int loop = 0; (loop < accountsModel.accounts.length) && (message == null); ++loop) {
                Account workAccount = accountsModel.accounts[loop];
                Account userAccount = accountsModel.reference[loop];
                if (workAccount != null) {
                    if (workAccount.getName() == null) {
                        // A blank name has already been turned into null by setValueAt, so it is
                        // reported here as missing.
                        message =
                                MessageFormat.format(
                                        GUIStrings.getString("AccountsPanel.USER_ACCOUNT_MISSING_NAME"), DISPLAY_TYPES[loop]);
                    } else if (workAccount.getBalance() == null) {
                        message =
                                MessageFormat.format(
                                        GUIStrings.getString("AccountsPanel.USER_ACCOUNT_MISSING_BALANCE"),
                                        DISPLAY_TYPES[loop]);
                    }
                }
                if ((message == null) && ((workAccount != null) || (userAccount != null))) {
                    // A row checked in the table with no reference account becomes an add, and a
                    // reference account whose row was unchecked becomes a delete. Rows where both
                    // sides are null need no call.
                    if ((workAccount != null) && (userAccount == null)) {
                        callSet.addCall(new AddAccountCall(null, user.getLogin(), workAccount));
                        callTypes.add(Call.ADD_ACCOUNT);
                        callAccountTypes.add(workAccount.getType());
                    } else if ((workAccount == null) && (userAccount != null)) {
                        callSet.addCall(new DeleteAccountCall(null, user.getLogin(), userAccount.getId()));
                        callTypes.add(Call.DELETE_ACCOUNT);
                        callAccountTypes.add(convert(userAccount.getType()));
                    } else if (!workAccount.getName().equals(userAccount.getName())
                            || !workAccount.getBalance().equals(userAccount.getBalance())) {
                        // A changed name or balance is applied by deleting the account and adding it again
                        callSet.addCall(new DeleteAccountCall(null, user.getLogin(), workAccount.getId()));
                        callTypes.add(Call.DELETE_ACCOUNT);
                        callAccountTypes.add(workAccount.getType());
                        callSet.addCall(new AddAccountCall(null, user.getLogin(), workAccount));
                        callTypes.add(Call.ADD_ACCOUNT);
                        callAccountTypes.add(workAccount.getType());
                    }
                }
            }
            // A validation error and a set with no changes both end with a dialog and no service
            // call, and the tracking lists are dropped.
            if ((message != null) || (callSet.getCallCount() <= 0)) {
                if (message == null) {
                    JOptionPane.showMessageDialog(
                            this,
                            GUIStrings.getString("AccountsPanel.USER_NO_UPDATES"),
                            GUIStrings.getString("AccountsPanel.USER_INFORMATION_TITLE"),
                            JOptionPane.INFORMATION_MESSAGE);
                } else {
                    JOptionPane.showMessageDialog(
                            this,
                            message,
                            GUIStrings.getString("AccountsPanel.USER_ENTRY_ERROR"),
                            JOptionPane.ERROR_MESSAGE);
                }
                callTypes = null;
                callAccountTypes = null;
            } else {
                // The table and button stay disabled until handleResult or webServiceCallFailed
                // enables them again, which blocks edits while the calls are pending.
                setComponentsEnabled(false);
                callSet.invoke();
            }
        }
    }

    // Enables or disables the table and the apply button around the service calls

    private void setComponentsEnabled(boolean state) {
        accountsTable.setEnabled(state);
        // The button is re-enabled only while a User is selected.
        applyUpdates.setEnabled(state && (user != null));
    }

    /**
     * ResultHandler implementation. Handles the result of the service calls made to update the
     * accounts. Has to match the service call responses with the type of calls made to interpret the
     * account numbers returned when a new account is created and to make sure the table model reflects the changes.
     *
     * @param result the call results
     */
    @Override
    public void handleResult(Object result) {
        Object[] results = (Object[]) result;
        // Update the AccountModel for valid created/deleted reference accounts
        // from the create/delete account services
        for (int loop = 0; loop < results.length; ++loop) {
            // callTypes and callAccountTypes hold one entry per call, in the order the calls were
            // added to the CompoundCall, so results[loop] is matched to its call by position
            // alone.
            int index = getIndex(callAccountTypes.get(loop));
            switch (callTypes.get(loop)) {
                case ADD_ACCOUNT:
                    // The work copy is read here because it holds the balance and name that were
                    // sent in the add call.
                    Account workAccount = accountsModel.accounts[index];
                    accountsModel.reference[index] =
                            new Account(
                                    workAccount.getBalance(),
                                    (String) results[loop],
                                    workAccount.getName(),
                                    TYPES[index]);
                    // The work copy is refreshed from the new reference so that it carries the
                    // assigned id and no longer differs from the reference.
                    accountsModel.copyAccount(index);
                    accountsModel.fireTableRowsUpdated(index, index);
                    break;
                case DELETE_ACCOUNT:
                    // The row is cleared only when the delete call reports Boolean.TRUE; any other
                    // result leaves the row as it was.
                    if (Boolean.TRUE.equals(results[loop])) {
                        accountsModel.reference[index] = null;
                        // The work copy is kept when the next call adds the same account back.
                        if ((loop + 1 >= callTypes.size())
                                || (callTypes.get(loop + 1) != Call.ADD_ACCOUNT)
                                || (getIndex(callAccountTypes.get(loop + 1)) != index)) {
                            accountsModel.accounts[index] = null;
                        }
                        accountsModel.fireTableRowsUpdated(index, index);
                    }
                    break;
                default:
                    break;
            }
        }
        // Update User with the remaining valid Accounts
        List<Account> work = new ArrayList<>(TYPES.length);
        // The User is rebuilt from the reference copies, which reflect only what the service
        // confirmed, not the unsaved edits.
        for (Account account : accountsModel.reference) {
            if (account != null) {
                work.add(account);
            }
        }
        Account[] newAccountList = null;
        // When no accounts remain, the User is given null rather than an empty array.
        if (work.size() > 0) {
            newAccountList = new Account[work.size()];
            work.toArray(newAccountList);
        }
        user.setAccounts(newAccountList);
        // Notify user and clean up
        JOptionPane.showMessageDialog(
                this,
                GUIStrings.getString("AccountsPanel.USER_ACCOUNT_LIST_UPDATED_SUCCESS"),
                GUIStrings.getString("AccountsPanel.USER_INFORMATION_TITLE"),
                JOptionPane.INFORMATION_MESSAGE);
        setComponentsEnabled(true);
        callTypes = null;
        callAccountTypes = null;
    }

    /**
     * ResultHandler implementation. Displays the error message returned by the web service
     *
     * @param message the error message
     */
    @Override
    public void webServiceCallFailed(String message) {
        JOptionPane.showMessageDialog(
                this,
                message,
                GUIStrings.getString("AccountsPanel.USER_ERROR_TITLE"),
                JOptionPane.ERROR_MESSAGE);
        // Enabling the components again lets the user retry the same edits, which are still held
        // in the work copy.
        setComponentsEnabled(true);
        callTypes = null;
    }

    // Resolves a fresh AccountType constant from the value of the given one
    private static AccountType convert(AccountType type) {
        // The type is resolved through its value, so the work copy gets the constant that
        // AccountType.fromValue returns.
        return AccountType.fromValue(type.getValue());
    }

    // Returns the index of the specified AccountType within the TYPES array
    private static int getIndex(AccountType type) {
        // A linear search is enough for six types. Callers use the result directly as an array
        // index.
        for (int loop = 0; loop < TYPES.length; ++loop) {
            if (TYPES[loop].equals(type)) {
                return loop;
            }
        }
        return -1;
    }

    // Enum defining service call types for use in interpreting responses
    private enum Call {
        /**
         * These constants are the values recorded in callTypes and compared in handleResult.
         */
        ADD_ACCOUNT,
        UPDATE_ACCOUNT,
        DELETE_ACCOUNT
    }

    // Constants used in setting up the TableModel
    private static final String[] ACCOUNT_NAMES = {
            GUIStrings.getString("AccountsPanel.USER_ACCOUNT_TABLE_COLUMN_HEADER_1"),
            GUIStrings.getString("AccountsPanel.USER_ACCOUNT_TABLE_COLUMN_HEADER_2"),
            GUIStrings.getString("AccountsPanel.USER_ACCOUNT_TABLE_COLUMN_HEADER_3"),
            GUIStrings.getString("AccountsPanel.USER_ACCOUNT_TABLE_COLUMN_HEADER_4")
    };
    /**
     * The column classes let JTable render column 0 as a checkbox and column 3 as a number. They
     * must stay aligned with ACCOUNT_NAMES and with getValueAt.
     */
    private static final Class<?>[] ACCOUNT_TYPES = {
            Boolean.class,
            AccountType.class,
            String.class,
            BigDecimal.class
    };

    // Constants used to display available account types and the order in which they are loaded into,
    // and updated in the TableModel
    private static final AccountType[] TYPES = {
            AccountType.CHECKING,
            AccountType.SAVINGS,
            AccountType.CREDIT,
            AccountType.MORTGAGE,
            AccountType.AUTO_LOAN,
            AccountType.STUDENT_LOAN
    };
    private static final String[] DISPLAY_TYPES =
            {
                    GUIStrings.getString("AccountsPanel.USER_ACCOUNT_TYPE_1"),
                    GUIStrings.getString("AccountsPanel.USER_ACCOUNT_TYPE_2"),
                    GUIStrings.getString("AccountsPanel.USER_ACCOUNT_TYPE_3"),
                    GUIStrings.getString("AccountsPanel.USER_ACCOUNT_TYPE_4"),
                    GUIStrings.getString("AccountsPanel.USER_ACCOUNT_TYPE_5"),
                    GUIStrings.getString("AccountsPanel.USER_ACCOUNT_TYPE_6")
            };

    /**
     * The TableModel implementation that holds the information for the accounts table
     */
    private static final class AccountsModel extends AbstractTableModel {
        /**
         * Work copy of the Accounts
         */
        private Account[] accounts;

        /**
         * Reference copy of the Accounts
         */
        private Account[] reference;

        /**
         * Constructor
         * (no parameters)
         */
        AccountsModel() {
            accounts = null;
        }

        /**
         * Loads the data for the accounts held by the specified User
         *
         * @param user the User, or null when logged-out
         */
        void setAccounts(User user) {
            // The reference copy is rebuilt on every call. While logged out, accounts stays null
            // so the table shows no rows.
            reference = new Account[TYPES.length];
            if (user == null) {
                accounts = null;
            } else {
                Account[] uas = user.getAccounts();
                accounts = new Account[TYPES.length];
                if (uas != null) {
                    for (Account account : uas) {
                        // Each account is placed in the slot given by the position of its type in
                        // TYPES, so row order always follows TYPES.
                        int index = getIndex(account.getType());
                        reference[index] = account;
                        copyAccount(index);
                    }
                }
            }
            fireTableDataChanged();
        }

        // Transfers the reference Account data to the work copy for a specific account
        // or sets the work copy to empty or null depending on whether an account exists
        // for that slot in the reference table
        private void copyAccount(int index) {
            // A new Account is always created, so edits to the work copy never touch the reference
            // copy. An empty slot gets an Account with only its type set, which is what makes a
            // newly checked row editable.
            accounts[index] =
                    reference[index] == null
                            ? new Account(null, null, null, convert(TYPES[index]))
                            : new Account(
                            reference[index].getBalance(),
                            reference[index].getId(),
                            reference[index].getName(),
                            convert(reference[index].getType()));
        }

        // TableModel implementations

        @Override
        public int getRowCount() {
            return accounts == null ? 0 : accounts.length;
        }

        @Override
        public int getColumnCount() {
            return ACCOUNT_NAMES.length;
        }

        @Override
        public String getColumnName(int column) {
            return ACCOUNT_NAMES[column];
        }

        @Override
        public Class<?> getColumnClass(int column) {
            return ACCOUNT_TYPES[column];
        }

        @Override
        public Object getValueAt(int row, int column) {
            switch (column) {
                case 0:
                    // Column 0 shows whether a work copy exists for this slot, not whether the
                    // account is stored on the server.
                    return accounts[row] == null ? Boolean.FALSE : Boolean.TRUE;
                case 1:
                    // The row index selects the label directly, so DISPLAY_TYPES must have the
                    // same length and order as TYPES.
                    return DISPLAY_TYPES[row];
                case 2:
                    return accounts[row] == null ? null : accounts[row].getName();
                case 3:
                    return accounts[row] == null ? null : accounts[row].getBalance();
                default:
                    return accounts[row];
            }
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            // The checkbox column is always editable. Name and balance can be edited only on a
            // checked row, and the type column can never be edited.
            return (column == 0) || ((column > 1) && (accounts[row] != null));
        }

        @Override
        public void setValueAt(Object value, int row, int column) {
            switch (column) {
                case 0:
                    // Checking a row restores the reference data, or an empty account for that
                    // type. Unchecking it drops the work copy, which saveAccountChanges treats as
                    // a delete.
                    if (Boolean.TRUE.equals(value)) {
                        copyAccount(row);
                    } else {
                        accounts[row] = null;
                    }
                    break;
                case 2:
                    // Surrounding whitespace is trimmed and an all-blank name is stored as null,
                    // so saveAccountChanges reports it as missing.
                    String text = (String) value;
                    if (text != null) {
                        text = text.trim();
                        if (text.length() == 0) {
                            text = null;
                        }
                    }
                    accounts[row].setName(text);
                    break;
                case 3:
                    // Set currency
                    BigDecimal number =
                            (value == null)
                                    ? null
                                    : new BigDecimal(value.toString()).setScale(2, RoundingMode.HALF_DOWN);
                    accounts[row].setBalance(number);
                    break;
                default:
                    break;
            }
            fireTableRowsUpdated(row, row);
        }
    }
}
