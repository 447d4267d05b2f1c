/*
 * Provides a modal dialog that collects a registry URL, a user name and a password, plus one
 * shared instance built when the class loads for the current owner window. Connect checks that all
 * three fields are filled, giving empty ones a red border, and then hides the dialog with canceled
 * set to false; the caller reads the values through the getters once the modal call returns. A
 * listener on the registry heartbeat switches the main button between connect and disconnect modes
 * and locks or unlocks the fields. Disconnect stops the heartbeat and disposes the shared dialog.
 * The saved user name and registry URL from persistent prefs fill the fields when the dialog is
 * built.
 */
package com.obvelor.lisa.gui;

import com.ca.l2w.L2WRegistryHeartBeat;
import com.ca.l2w.LAFUtil;
import com.ca.l2w.ModuleL2W;
import com.ca.l2w.gui.L2WBalloonTip;
import com.ca.l2w.gui.ToolTipUtils;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.swing.common.Utils;
import com.obvelor.lisa.util.os.OSUtils;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.controls.ButtonManagerL2W;
import com.obvelor.util.swing.controls.ComboUtils;
import com.obvelor.util.swing.controls.ITKOTextField;
import com.obvelor.util.swing.controls.LisaLabel;
import com.obvelor.util.swing.controls.WindowDragListener;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

import net.java.balloontip.BalloonTip;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class L2WRegistryLoginDialog extends JDialog {

    private static final Log LOGGER = LogFactory.getLog(L2WRegistryLoginDialog.class);

    /**
     * Static icons are declared above instance so they already exist when the shared dialog is
     * built during class loading.
     */
    private static ImageIcon INFO_ICON = ModuleL2W.resources.getIcon("insecure.url.icon");

    // Title Icon
    private static final ImageIcon  TITLE_ICON  = ModuleLegacy.resources.getIcon("lisaframe.icon");

    /**
     * Persistent pref keys read by the constructor to prefill the user name and registry URL.
     */
    public static final String SAVED_USERNAME_KEY = "ITKOAuthenticationModule.username";
    public static final String SAVED_REGISTRY_KEY = "ITKOAuthenticationModule.registryUrl";

    private PrefillCombo tb = null;
    private JTextField userTF = null;
    private JPasswordField passwordTF = null;
    private JButton connectDisconnectButton = null;
    /**
     * Stays true unless Connect passes validation or Disconnect is used, so Close or Escape
     * reports a cancel.
     */
    private boolean canceled = true;

    /**
     * Must be declared before instance, because static fields are set in order and the constructor
     * needs the owner window.
     */
    private static Window ownerFrame = SwingMisc.getOwnerWindow();
    private static L2WRegistryLoginDialog instance = new L2WRegistryLoginDialog(ownerFrame);
    private JLabel successLabel = null;

    private LoginActionListener loginActionListener = new LoginActionListener();

    private ValidateComboBoxKeyListener validateComboBoxKeyListener = new ValidateComboBoxKeyListener();

    private ValidateTFKeyListener validateKeyListener = new ValidateTFKeyListener();

    /**
     * Compared by identity to tell whether a field is currently marked invalid.
     */
    private final LineBorder redColorBorder = (LineBorder) BorderFactory.createLineBorder(Color.decode("#ff0000"));

    /**
     * Line colors saved before a field turns red, used again to restore its border; they stay null
     * when the border was not a LineBorder.
     */
    private Color comboPreviousColor;
    private Color textFieldsPreviousColor;
    /**
     * Starting button colors, restored when the button goes back to connect mode.
     */
    private Color connectDisconnectButtonInitialBackground;
    private Color connectDisconnectButtonInitialForeground;

    public static L2WRegistryLoginDialog getInstance() {
        return instance;
    }

    /**
     * Prefill runs after initialize because it needs the combo and text field; pack then sizes the
     * dialog to the filled content.
     */
    public L2WRegistryLoginDialog(Window frame) {
        super(frame);
        initialize();
        String user = (String) LisaPrefs.getPersistentPref(L2WRegistryLoginDialog.SAVED_USERNAME_KEY);
        if (user != null && user.length() > 0) {
            userTF.setText(user);
        }
        String registry = (String) LisaPrefs.getPersistentPref(L2WRegistryLoginDialog.SAVED_REGISTRY_KEY);
        if (registry != null && registry.length() > 0) {
            tb.setSelectedItem(registry);
        }
        this.pack();
    }

    private JButton getConnectDisconnectButton() {
        return connectDisconnectButton;
    }

    JPasswordField getPasswordTF() {
        return this.passwordTF;
    }

    /**
     * Checks all three fields even after one fails, so every empty field is marked at once. The
     * original color is saved only while the border is not already red, so a second failed attempt
     * does not save red. The password field saves no color and is later restored with the text
     * field color.
     */
    private boolean validateAllUserInputs() {
        boolean isValid = true;
        if (tb.getText().length() <= 0) {
            try {
                if (tb.getCombo().getBorder() != redColorBorder) {
                    comboPreviousColor = ((LineBorder) tb.getCombo().getBorder()).getLineColor();
                }
            } catch (Exception ex) {
                comboPreviousColor = null;
            }
            tb.getCombo().setBorder(redColorBorder);
            isValid = false;
        }

        String text = userTF.getText();
        if (text.length() < 1) {
            try {
                if (userTF.getBorder() != redColorBorder) {
                    textFieldsPreviousColor = ((LineBorder) userTF.getBorder()).getLineColor();
                }
            } catch (Exception ex) {
                textFieldsPreviousColor = null;
                LOGGER.info("Exception while getting border of textfield");
            }
            userTF.setBorder(redColorBorder);
            isValid = false;
        }

        String password = passwordTF.getText();
        if (password.length() < 1) {
            passwordTF.setBorder(redColorBorder);
            isValid = false;
        }

        return isValid;
    }

    /**
     * Each dialog adds one listener to the heartbeat singleton. REGISTRY_IS_ALIVE puts the dialog
     * in connected mode with read-only fields. The not-alive and disconnected values unlock the
     * fields, clear the password and reset the combo.
     */
    private void registerEvent() {
        L2WRegistryHeartBeat.retrieveInstance()
                .addPropertyChangeListener(new PropertyChangeListener() {
                    @Override
                    public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
                        if (propertyChangeEvent != null) {

                            if (propertyChangeEvent.getNewValue().equals("REGISTRY_IS_ALIVE")) {
                                // The argument names the event that happened, so CONNECT here
                                // switches the button to its Disconnect form.
                                setUpConnectDisconnectButton(GuiMenuBar.EVENT_REGISTRY_CONNECT);
                                userTF.setEditable(false);
                                tb.setEditable(false);
                                passwordTF.setEditable(false);
                            } else if (propertyChangeEvent.getNewValue().equals("REGISTRY_IS_NOT_ALIVE") || propertyChangeEvent.getNewValue().equals("REGISTRY_IS_DISCONECTED")) {
                                setUpConnectDisconnectButton(GuiMenuBar.EVENT_REGISTRY_DISCONNECT);
                                userTF.setEditable(true);
                                tb.setEditable(true);
                                passwordTF.setEditable(true);
                                passwordTF.setText("");
                                tb.reset();
                            }

                        }
                    }
                });

    }

    private void initialize() {
        registerEvent();
        WindowDragListener.setupDragAndLook(this);

        setTitle(ModuleL2W.resources.get("registry.dialog.title"));
        // Modal, so a caller's setVisible(true) blocks until a button or Escape hides the dialog.
        setModal(true);

        ClientUtils.LisaTitlePanel titlePanel = new ClientUtils.LisaTitlePanel(ModuleL2W.resources.get("registry.dialog.title"), 150);
        titlePanel.setFont(titlePanel.getFont().deriveFont(13.0F));
        titlePanel.setTitleIcon(TITLE_ICON);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(titlePanel, BorderLayout.NORTH);
        WindowDragListener.setupDrag(titlePanel);

        JPanel mainPanel = new JPanel();
        BoxLayout boxlayout = new BoxLayout(mainPanel, BoxLayout.Y_AXIS);
        mainPanel.setLayout(boxlayout);
        mainPanel.setBorder(new EmptyBorder(35,30,20,30));

        JPanel registryPanel = new JPanel();
        registryPanel.setBorder(BorderFactory.createEmptyBorder(0,0,10,0));
        JLabel registryInfoLabel = new JLabel();
        registryInfoLabel.setIcon(INFO_ICON);
        registryPanel.add(registryInfoLabel);
        registryPanel.add(new LisaLabel(ModuleL2W.resources.get("registry.dialog.registry.label")));
        registryPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 1, 1));

        String hint = "http://registry-host.example:1505";
        String thisTR = "http://registry-host.example:1505";

        // Registry combo backed by a saved history list, offering the sample URL as the default
        // entry and hint.
        tb = new PrefillCombo(ClientUtils.FW_LARGE,
                "ConnectRegistryDialog.list", null, new String[]{thisTR},
                LisaPrefs.getLisaPrefsObj(), true, this, hint);
        // Typing or choosing an item can clear the red invalid border.
        tb.addKeyListener(validateComboBoxKeyListener);
        tb.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                validateComboBox();
            }
        });
        ComboUtils.setupPrefillCombo(tb, 400);


        registryPanel.add(tb.getComponent());
        successLabel = new JLabel();
        successLabel.setIcon(ModuleL2W.resources.getIcon("nav.check.small"));
        // The check mark stays hidden until the connected mode shows it.
        successLabel.setVisible(false);
        registryPanel.add(successLabel);

        buildRegistryInfoBrowser(registryInfoLabel);

        JPanel loginPanel = new JPanel();
        loginPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 1, 1));
        loginPanel.add(new LisaLabel(ModuleL2W.resources.get("registry.dialog.username.label")));
        userTF = new ITKOTextField(15);
        userTF.addKeyListener(validateKeyListener);
        loginPanel.add(userTF);

        LisaLabel passwordLabel = new LisaLabel(ModuleL2W.resources.get("registry.dialog.password.label"));
        EmptyBorder border = new EmptyBorder(0,10,0,0);
        passwordLabel.setBorder(border);
        loginPanel.add(passwordLabel);
        passwordTF = new JPasswordField(15);
        passwordTF.addKeyListener(validateKeyListener);
        loginPanel.add(passwordTF);

        mainPanel.add(registryPanel);
        mainPanel.add(loginPanel);

        getContentPane().add(mainPanel, BorderLayout.CENTER);
        WindowDragListener.setupDrag(mainPanel);

        JPanel buttonPanel = new JPanel();
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(0,0,15,0));

        connectDisconnectButton = ButtonManagerL2W.makePlainButton(ModuleL2W.resources.get("registry.dialog.connect.button"), null, null);

        connectDisconnectButton.setActionCommand(GuiMenuBar.EVENT_REGISTRY_CONNECT);
        connectDisconnectButton.addActionListener(loginActionListener);

        // Captured before any mode change so connect mode can bring back the look-and-feel colors.
        connectDisconnectButtonInitialBackground = connectDisconnectButton.getBackground();
        connectDisconnectButtonInitialForeground = connectDisconnectButton.getForeground();

        JButton closeButton = ButtonManagerL2W.makePlainButton(ModuleL2W.resources.get("registry.dialog.close.button"), null, null);

        buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 5));

        // On OS X Close comes before the main button; other platforms use the opposite order.
        if (OSUtils.isOSX()) {
            buttonPanel.add(closeButton);
            buttonPanel.add(connectDisconnectButton);
        } else {
            buttonPanel.add(connectDisconnectButton);
            buttonPanel.add(closeButton);
        }
        connectDisconnectButton.setMnemonic('L');
        // Enter fires the connect or disconnect button.
        getRootPane().setDefaultButton(connectDisconnectButton);

        // Close is recognized by this resource string; the listener compares it without regard to
        // case.
        closeButton.setActionCommand(ModuleCore.resources.get("autogen.util.cpdlg.ClasspathDlg.str.6"));
        closeButton.addActionListener(loginActionListener);
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);
        WindowDragListener.setupDrag(buttonPanel);

        // Escape hides the dialog as canceled, but unlike the Close button it leaves red borders
        // in place.
        Utils.registerEscapeKeyAction(this, "closeLoginDialog", new AbstractAction() {
            public void actionPerformed(ActionEvent actionEvent) {
                canceled = true;
                setVisible(false);
            }
        });

    }

    /**
     * The label shows a hover balloon tooltip, and each mouse press opens a new balloon below it
     * with the registry info text.
     */
    private void buildRegistryInfoBrowser(JLabel registryInfoLabel) {
        registryInfoLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        ToolTipUtils.balloonToToolTip(new L2WBalloonTip(registryInfoLabel,"Registry info", BalloonTip.Orientation.RIGHT_ABOVE,BalloonTip.AttachLocation.NORTH),500,5000);


        JPanel infoContent = new JPanel(new GridBagLayout());
        infoContent.setLayout(new GridBagLayout());
        infoContent.setOpaque(true);

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.HORIZONTAL;

        String content = ModuleL2W.resources.get("autogen.ca.l2w.L2Workstation.connectRegistry.info");

        gbc.gridx = 0;
        gbc.gridy = 0;
        infoContent.add(new JLabel(content), gbc);
        gbc.gridy++;

        ActionListener secureAction = e -> {
            BalloonTip propertiesDialog = new L2WBalloonTip(
                    registryInfoLabel,
                    infoContent,
                    () -> true,
                    () -> {
                    },
                    BalloonTip.Orientation.LEFT_BELOW,
                    BalloonTip.AttachLocation.SOUTH
            );
            propertiesDialog.setVisible(true);
        };

        registryInfoLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                secureAction.actionPerformed(new ActionEvent(e.getSource(),0,""));
            }
        });

    }

    /**
     * Clears the red border of a field only when it now holds non-blank text; both fields get back
     * the saved text field color.
     */
    private void validateTextFields() {

        if (userTF.getText().trim().length() > 0 && userTF.getBorder() == redColorBorder) {
            userTF.setBorder(BorderFactory.createLineBorder(textFieldsPreviousColor));
        }
        if (passwordTF.getText().trim().length() > 0 && passwordTF.getBorder() == redColorBorder) {
            passwordTF.setBorder(BorderFactory.createLineBorder(textFieldsPreviousColor));
        }
    }

    /**
     * All three key events run the same check, so the border updates whatever event a field
     * delivers.
     */
    private class ValidateTFKeyListener implements KeyListener {

        @Override
        public void keyTyped(KeyEvent e) {
            validateTextFields();
        }

        @Override
        public void keyPressed(KeyEvent e) {
            validateTextFields();

        }

        @Override
        public void keyReleased(KeyEvent e) {
            validateTextFields();

        }
    }

    /**
     * Restores the combo border whenever the selected item is non-empty, whether or not it was
     * red.
     */
    private void validateComboBox() {
        if (tb.getSelectedItem().toString().length() > 0) {
            tb.getCombo().setBorder(BorderFactory.createLineBorder(comboPreviousColor));
        }
    }

    private class ValidateComboBoxKeyListener implements KeyListener {

        @Override
        public void keyTyped(KeyEvent e) {
            validateComboBox();
        }

        @Override
        public void keyPressed(KeyEvent e) {
            validateComboBox();
        }

        @Override
        public void keyReleased(KeyEvent e) {
            validateComboBox();
        }
    }

    /**
     * Handles the connect, close and disconnect commands that share the main button and the close
     * button.
     */
    private class LoginActionListener implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent actionEvent) {
            String actionCommand = actionEvent.getActionCommand();

            if (actionCommand != null) {
                // Invalid input leaves the dialog open with the empty fields marked red.
                if (GuiMenuBar.EVENT_REGISTRY_CONNECT.equals(actionCommand)) {
                    if (validateAllUserInputs()) {
                        canceled = false;
                        setVisible(false);
                    }
                } else if (ModuleCore.resources.get("autogen.util.cpdlg.ClasspathDlg.str.6").equalsIgnoreCase(actionCommand)) {
                    userTF.setBorder(BorderFactory.createLineBorder(textFieldsPreviousColor));
                    passwordTF.setBorder(BorderFactory.createLineBorder(textFieldsPreviousColor));
                    tb.getCombo().setBorder(BorderFactory.createLineBorder(comboPreviousColor));
                    canceled = true;
                    setVisible(false);
                } else if (GuiMenuBar.EVENT_REGISTRY_DISCONNECT.equals(actionCommand)) {
                    canceled = false;
                    setUpConnectDisconnectButton(GuiMenuBar.EVENT_REGISTRY_DISCONNECT);
                    passwordTF.setText("");
                    L2WRegistryHeartBeat.retrieveInstance().stop();
                    L2WRegistryLoginDialog.getInstance().dispose();
                }
            }
        }
    }

    public String getUsername() {
        return userTF.getText();
    }

    public String getPassword() {
        // Returns a new String built from the field's char array.
        return new String(passwordTF.getPassword());
    }

    public String getRegistryURL() {
        // Reads the text typed in the combo, which can differ from a selected list item.
        return tb.getText();
    }

    public boolean isCanceled() {
        return canceled;
    }

    /**
     * Button changes go through the shared instance, while successLabel and pack act on this
     * dialog.
     */
    public void setUpConnectDisconnectButton(String textAndActionCommand) {
        L2WRegistryLoginDialog dialog = L2WRegistryLoginDialog.getInstance();
        // CONNECT means a connection exists: the button turns orange, reads Disconnect, carries
        // the disconnect command, and the check mark appears. Any other value restores connect
        // mode.
        if (GuiMenuBar.EVENT_REGISTRY_CONNECT.equalsIgnoreCase(textAndActionCommand)) {
            dialog.getConnectDisconnectButton().setBackground(LAFUtil.getColor("ORANGE_BUTTON_BACKGROUND"));
            dialog.getConnectDisconnectButton().setForeground(LAFUtil.getColor("ORANGE_BUTTON_FOREGROUND"));
            dialog.getConnectDisconnectButton().setActionCommand(GuiMenuBar.EVENT_REGISTRY_DISCONNECT);
            dialog.getConnectDisconnectButton().setText(ModuleL2W.resources.get("registry.dialog.disconnect.button"));
            successLabel.setVisible(true);
            pack();
        } else {
            dialog.getConnectDisconnectButton().setBackground(connectDisconnectButtonInitialBackground);
            dialog.getConnectDisconnectButton().setForeground(connectDisconnectButtonInitialForeground);
            dialog.getConnectDisconnectButton().setActionCommand(GuiMenuBar.EVENT_REGISTRY_CONNECT);
            dialog.getConnectDisconnectButton().setText(ModuleL2W.resources.get("registry.dialog.connect.button"));
            successLabel.setVisible(false);
            pack();
        }
    }

}
