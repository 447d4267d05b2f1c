/*
 * Lets the user pick one asset from a name-sorted combo box, shows the chosen asset's description
 * in a read-only details table, and offers an optional remote-host login panel that starts hidden.
 * The base selection dialog drives the lifecycle: create() sets the texts, createPanelForActions()
 * builds the remote panel, and doRefresh() reloads the combo and then updates the details and the
 * OK button. The remote fields are shared by the panel builder, the enablement rule in
 * updateUserPw() and the public getters. Those getters therefore work only once the action panel
 * has been built.
 */
package com.obvelor.lisa.mobile.ui.dialogs;

import com.obvelor.lisa.asset.AssetInfo;
import com.obvelor.lisa.mobile.assets.RestClient;
import com.obvelor.lisa.mobile.ui.Messages;
import com.obvelor.lisa.mobile.ui.labels.AssetInfoLabelProvider;
import com.obvelor.lisa.mobile.utils.StringUtils;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.LisaException;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

public class AssetSelectionDialog extends ComboWithDetailsSelectionDialog<AssetInfo> {
    /**
     * Orders null assets before all others; two non-null assets are compared by name through
     * StringUtils.compareIgnoreCase.
     */
    private static final Comparator<AssetInfo> COMPARATOR = new Comparator<AssetInfo>() {
        @Override
        public int compare(AssetInfo o1, AssetInfo o2) {
            if (o1 == null && o2 == null) {
                return 0;
            } else if (o1 == null) {
                return -1;
            } else if (o2 == null) {
                return 1;
            }
            return StringUtils.compareIgnoreCase(o1.getName(), o2.getName());
        }
    };

    private static final String MSG_DESCRIPTION = Messages.getString("AssetSelectionDialog.Description"); //$NON-NLS-1$
    private static final String MSG_KEY_DESCRIPTION = Messages.getString("AssetSelectionDialog.KeyDescription"); //$NON-NLS-1$
    private static final String MSG_SELECTION = Messages.getString("AssetSelectionDialog.Asset"); //$NON-NLS-1$
    
	private static final long serialVersionUID = -1190945455876308432L;

    /**
     * Sorted copy of the list given to the constructor; never null, and empty when no list was
     * given.
     */
    private AssetInfo[] assets;
    /**
     * Used by doRefresh() when the combo has no selection yet.
     */
    private AssetInfo initialSelection;
    private String dialogDescription;

	private JComboBox<String> remoteHost;
	private JTextField textHost;
	private JPanel logPanel;
	private JToggleButton remoteToggle;
	private JTextField remoteUser;
	private JTextField remotePassword;
	/**
	 * Hosts returned by RestClient when the action panel was built. The same array fills the host
	 * combo and decides in updateUserPw() whether credentials are asked for.
	 */
	private String[] hostHistory;
    
    public AssetSelectionDialog(Window owner, List<AssetInfo> assetList, AssetInfo initialSelection) {
        this(owner, assetList, initialSelection, MSG_DESCRIPTION);
    }

    public AssetSelectionDialog(Window owner, List<AssetInfo> assetList, AssetInfo initialSelection, String desc) {
        super(owner, AssetInfoLabelProvider.INSTANCE);

        dialogDescription = desc;

        if (assetList != null) {
            // Sorting a copy leaves the caller's list in its original order.
            List<AssetInfo> sorted = new ArrayList<AssetInfo>(assetList);
            Collections.sort(sorted, COMPARATOR);
            assets = sorted.toArray(new AssetInfo[0]);
        }
        else {
            assets = new AssetInfo[0];
        }

        if (initialSelection != null) {
            this.initialSelection = initialSelection;
        }
        else {
            // Without an explicit choice, the first asset in sorted order is preselected, or
            // nothing when the list is empty.
            this.initialSelection = (assets.length == 0) ? null : assets[0];
        }
    }

    @Override
    public void create() {
        super.create();
        // Uses the description passed to the constructor, which is MSG_DESCRIPTION for the
        // three-argument form.
        setDescription(dialogDescription);
        setLabel(MSG_SELECTION);
    }

    @Override
    protected JPanel createPanelForActions() {
		JPanel panel = new JPanel();
		panel.setLayout(new FlowLayout());

		JPanel panel2 = new JPanel();
		panel2.setLayout(new BorderLayout());
		JPanel topPanel = new JPanel();
		remoteToggle = new JToggleButton(Messages.getString("MobileSessionConfigPanel.remoteHost")); //$NON-NLS-1$
		remoteToggle.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				AbstractButton ab = (AbstractButton) e.getSource();
				// The host, user and password rows are shown only while the toggle is pressed.
				logPanel.setVisible(ab.getModel().isSelected());
			}

		});
		topPanel.add(remoteToggle);
		panel2.add(topPanel, BorderLayout.NORTH);

		logPanel = new JPanel();
		logPanel.setLayout(new GridLayout(3, 2, 5, 5));

		logPanel.add(new JLabel(Messages.getString("MobileSessionConfigPanel.host"))); //$NON-NLS-1$
		hostHistory = RestClient.getHostHistory();
		remoteHost = new JComboBox<String>(hostHistory);
		remoteHost.setEditable(true);
		remoteHost.setPreferredSize(new Dimension(200, 27));
		remoteHost.setMinimumSize(new Dimension(200, 27));
		// Listens to the combo's editor text field rather than to the combo itself, so the
		// credential enablement follows every keystroke and not only committed selections.
		textHost = (JTextField) remoteHost.getEditor().getEditorComponent();
		textHost.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				updateUserPw();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				updateUserPw();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				updateUserPw();
			}
		});
		logPanel.add(remoteHost);
		logPanel.add(new JLabel(Messages.getString("MobileSessionConfigPanel.user"))); //$NON-NLS-1$
		remoteUser = new JTextField();
		remoteUser.setPreferredSize(new Dimension(200, 27));
		remoteUser.setMinimumSize(new Dimension(200, 27));

		logPanel.add(remoteUser);
		logPanel.add(new JLabel(Messages.getString("MobileSessionConfigPanel.password"))); //$NON-NLS-1$
		remotePassword = new JPasswordField();
		remotePassword.setPreferredSize(new Dimension(200, 27));
		remotePassword.setMinimumSize(new Dimension(200, 27));
		logPanel.add(remotePassword);
		// Hidden until the remote toggle is pressed.
		logPanel.setVisible(false);

		panel2.add(logPanel, BorderLayout.CENTER);
		panel.add(panel2);

		// Sets the initial enablement for the host shown in the editor. textHost and both
		// credential fields must already exist at this point.
		updateUserPw();

		return panel;
	}
    
    private void updateUserPw() {
		String hostText = textHost.getText();
		// Credentials are enabled only for hosts not in the history. With history {"hostA"},
		// typing "hostA" disables user and password, while "hostA2" enables them again.
		boolean enabled = !Arrays.asList(hostHistory).contains(hostText);
		remoteUser.setEnabled(enabled);
		remotePassword.setEnabled(enabled);
	}

    @Override
    protected TableModel createTableModelForDetails() {
        AssetInfo selection = getSelection();

        String[] columns = new String[]{MSG_COLUMN_KEY, MSG_COLUMN_VALUE};
        // With no selection the table has no rows; otherwise it has one row holding the
        // description flattened to a single line.
        String[][] data = (selection == null)
                ? new String[0][]
                : new String[][] {
                    { MSG_KEY_DESCRIPTION, StringUtils.toOneLine(selection.getDescription()) }
                };

        return new DefaultTableModel(data, columns) {
            private static final long serialVersionUID = 5123861656183025328L;

            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
    }

    @Override
    protected void doRefresh() {
        JComboBox<AssetInfo> combo = getComboBox();
        // Remembers the current choice before the model is replaced, falling back to
        // initialSelection when nothing is selected, so a refresh keeps what the user picked.
        AssetInfo selection = (AssetInfo) combo.getSelectedItem();
        if (selection == null) {
            selection = initialSelection;
        }

        combo.setModel(new DefaultComboBoxModel<AssetInfo>(assets));
        combo.setSelectedItem(selection);

        refreshDetails();
        // Runs after the new selection is set, since refreshButtons() reads the current selection.
        refreshButtons();
    }

    @Override
    protected void refreshButtons() {
        boolean enabled = false;

        AssetInfo asset = getSelection();

        // OK stays disabled unless the base class's isEmpty test rejects the selected asset.
        if (!isEmpty(asset)) {
            enabled = true;
        }

        getOkButton().setEnabled(enabled);
    }
   
	/**
	 * Verifies if the given host can be reached.
	 */
	private void verifyRemoteHostIsValid(String remoteHost) throws LisaException {
		try {
			// The port comes from the lisa.webserver.port property, or 1505 when it is unset. A
			// non-numeric value fails in parseInt and is reported like an unreachable host.
			String port = Environment.getProperty("lisa.webserver.port", "1505"); //$NON-NLS-1$ //$NON-NLS-2$
			// Only the TCP connection is tested; the socket is closed at once and nothing is sent.
			Socket socket = new Socket(remoteHost, Integer.parseInt(port));
			socket.close();
			return;
		} catch (Exception ex) {
			throw new LisaException("That remote address is not listening.", ex); //$NON-NLS-1$
		}
	}

	/**
	 * Checks if the remote host toggle button is selected.
	 */
	public boolean isRemote() {
		return this.remoteToggle.isSelected();
	}

	/**
	 * Gets the remote host address.
	 */
	public String getRemoteHost() {
		// Because the combo is editable, this can be a host the user typed and not only an entry
		// from the history.
		return (String) this.remoteHost.getSelectedItem();
	}

	/**
	 * Gets the remote host user.
	 */
	public String getRemoteUser() {
		return this.remoteUser.getText();
	}

	/**
	 * Gets the remote host password.
	 */
	public String getRemotePassword() {
		// Returns the password as a plain String through the field's JTextField type.
		return this.remotePassword.getText();
	}
}
