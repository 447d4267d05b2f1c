/*
 * Provides the Swing editor for a test step that runs file commands over SFTP, SCP or FTP, and for
 * testing those commands and connections from inside the editor. display builds the widgets on its
 * first call, then loads the step's stored SFTPStepSettings into them. save reads the widgets back
 * into a fresh settings object and stores it on the step. execute builds the same kind of settings
 * object from the widgets and runs either the chosen command or a connection test inside a
 * processing dialog, then reports the outcome in a message. Action listeners keep the fields
 * enabled or disabled to match the chosen protocol, command, authentication scheme and
 * save-to-file box, so the widgets hold shared state that several listeners read and change.
 */
package com.obvelor.lisa.ext.trilead;

import com.obvelor.lisa.editor.CustomEditor;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.ext.amoebacode.ftp.FTPClient;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.gui.ViewResultMasterPanel;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.Borders;
import com.obvelor.util.swing.MutableGridPanel;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.panels.ProcessingCallback;
import com.obvelor.util.swing.panels.ProcessingDialogCancelledException;
import com.trilead.ssh2.Connection;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SFTPStepEditor extends CustomEditor
{
    private static final long   serialVersionUID = -580321237042596823L;

    /**
     * This logger is named by a fixed ssh category string, not by this class. In the code shown
     * here it is used only when the processing dialog is cancelled.
     */
    protected static Log log                     = LogFactory.getLog("com.obvelor.lisa.ext.ssh");

    /**
     * Holds the connection group box and the command group box side by side. It is built in
     * setupEditor and placed at the top of this panel by setup.
     */
    private JPanel              editor;
    /**
     * This panel is refreshed with the node's info after every execute and display.
     */
    private ViewResultMasterPanel results;
    private PrefillCombo        usernameCB;
    private JPasswordField      passwordCB;
    private PrefillCombo        hostCB;
    private PrefillCombo        portCB;
    /**
     * The selected value decides which command combo is enabled, and which one execute and save
     * read the command from.
     */
    private JComboBox<String>          protocolCB;
    private JComboBox<String>          sftpCommandCB;
    private JComboBox<String>          scpCommandCB;
    private PrefillCombo        pathCB;
    private PrefillCombo        filenameCB;
    private PrefillCombo        contentCB;
    private PrefillCombo        siteCB;
    /**
     * This box is enabled only for the "read" and "get" commands. When ticked, it enables the
     * local destination path and its browse button.
     */
    private JCheckBox           saveToFileCB;
    private PrefillCombo        destFilePathCB;
    private JButton             destFilePathButton;
    /**
     * Choosing "Authenticate with Public Key" enables the private key fields, and any other choice
     * disables them.
     */
    private JComboBox<String>          authCB;
    private PrefillCombo        privateKeyCB;
    private JPasswordField      privateKeyPassCB;

    /**
     * These command names fill the FTP/SFTP combo. Its listener matches them without regard to
     * case; "mkdir" and "quit" have no branch there, so choosing them leaves every field as it
     * was.
     */
    protected final String            SUPPORTED_SFTP_CMDS_LIST[] =
                                                                 { "create",
            "delete", "forcewrite", "ls", "overwrite", "read", "mkdir", "site",
            "quit"                                               };

    /**
     * The SCP combo's listener has a branch for each of these two names.
     */
    protected final String            SUPPORTED_SCP_CMDS_LIST[]  =
                                                                 { "get", "put" };

    /**
     * execute, display and save each branch on these three names. Any other value leaves the
     * settings' command unset, and execute then reports it as an unknown protocol.
     */
    protected final String            PROTOCOL_LIST[]            =
                                                                 { "SFTP",
            "SCP", "FTP"                                         };

    /**
     * Runs once per instance. display calls it only while usernameCB is still null. The editor
     * panel goes at the top and the results view fills the rest.
     */
    private void setup()
    {
        setupEditor();
        setupResponseEditor();
        setLayout(new BorderLayout());
        add(editor, BorderLayout.NORTH);
        add(results, BorderLayout.CENTER);
    }

    /**
     * Each PrefillCombo gets a key made of this class's name plus a suffix, for example the class
     * name followed by ".host", together with the shared LisaPrefs object. The starting enabled
     * states match the default "ls" command: path on; filename, content, site and destination path
     * off.
     */
    private void setupEditor()
    {
        usernameCB = new PrefillCombo(getClass().getName() + ".user", null,
                null, LisaPrefs.getLisaPrefsObj(), true, this);
        passwordCB = new JPasswordField();
        hostCB = new PrefillCombo(getClass().getName() + ".host", null, null,
                LisaPrefs.getLisaPrefsObj(), true, this);
        portCB = new PrefillCombo(getClass().getName() + ".port", null, null,
                LisaPrefs.getLisaPrefsObj(), true, this);
        pathCB = new PrefillCombo(getClass().getName() + ".path", null, null,
                LisaPrefs.getLisaPrefsObj(), true, this);
        privateKeyCB = new PrefillCombo(getClass().getName() + ".private", null,
                null, LisaPrefs.getLisaPrefsObj(), true, this);
        // The key fields stay disabled until the auth listener below sees public-key
        // authentication chosen.
        privateKeyCB.setEnabled(false);
        privateKeyPassCB = new JPasswordField();
        privateKeyPassCB.setEnabled(false);

        authCB = new JComboBox<String>(TrileadConnectionFactory.AUTH_TYPES);
        authCB.setEditable(false);
        authCB.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // The comparison is exact and case-sensitive against that one label. Any other
                // entry from AUTH_TYPES disables both key fields.
                if (authCB.getSelectedItem().equals(
                        "Authenticate with Public Key"))
                {
                    privateKeyCB.setEnabled(true);
                    privateKeyPassCB.setEnabled(true);
                }
                else
                {
                    privateKeyCB.setEnabled(false);
                    privateKeyPassCB.setEnabled(false);
                }
            }
        });

        protocolCB = new JComboBox<String>(PROTOCOL_LIST);
        // The default is selected before the listener is attached, so no event fires now. That
        // matters because the listener uses sftpCommandCB, which is only created further down.
        protocolCB.setSelectedItem("SFTP");
        protocolCB.setEditable(false);
        protocolCB.addActionListener(new ActionListener()
        {

            @Override
            public void actionPerformed(ActionEvent event)
            {
                String protocol = protocolCB.getSelectedItem().toString();
                // FTP reuses the SFTP command combo. This listener toggles only the two command
                // combos; the path and filename fields keep whatever state the last command
                // listener gave them.
                if (protocol.equalsIgnoreCase("SFTP")
                        || protocol.equalsIgnoreCase("FTP"))
                {
                    sftpCommandCB.setEnabled(true);
                    scpCommandCB.setEnabled(false);
                }
                else if (protocol.equalsIgnoreCase("SCP"))
                {
                    sftpCommandCB.setEnabled(false);
                    scpCommandCB.setEnabled(true);
                }

            }
        });

        // Filename, content, site and destination fields start disabled, which matches the default
        // "ls" command.
        filenameCB = new PrefillCombo(getClass().getName() + ".filename", null,
                null, LisaPrefs.getLisaPrefsObj(), true, this);
        filenameCB.setEnabled(false);
        contentCB = new PrefillCombo(getClass().getName() + ".content", null,
                null, LisaPrefs.getLisaPrefsObj(), true, this);
        contentCB.setEnabled(false);
        siteCB = new PrefillCombo(getClass().getName() + ".site", null, null,
                LisaPrefs.getLisaPrefsObj(), true, this);
        siteCB.setEnabled(false);
        destFilePathCB = new PrefillCombo(getClass().getName() + ".destFile",
                null, null, LisaPrefs.getLisaPrefsObj(), true, this);
        destFilePathCB.setEnabled(false);
        destFilePathButton = new JButton(" ... ");
        destFilePathButton.setBorder(BorderFactory.createEtchedBorder());
        // The browse button opens a file chooser and writes the chosen file's canonical path into
        // the destination field.
        destFilePathButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                doFileChooser(destFilePathCB);
            }
        });
        saveToFileCB = new JCheckBox();
        saveToFileCB.setEnabled(false);
        // Ticking or clearing the box enables or disables the destination field and its button
        // together.
        saveToFileCB.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent event)
            {
                if (saveToFileCB.isSelected())
                {
                    destFilePathCB.setEnabled(true);
                    destFilePathButton.setEnabled(true);
                }
                else
                {
                    destFilePathCB.setEnabled(false);
                    destFilePathButton.setEnabled(false);
                }
            }
        });

        sftpCommandCB = new JComboBox<String>(SUPPORTED_SFTP_CMDS_LIST);
        // As with the protocol combo, the default is set before the listener exists, so the field
        // states set above are not changed by an event.
        sftpCommandCB.setSelectedItem("ls");
        sftpCommandCB.setEditable(false);
        sftpCommandCB.addActionListener(new ActionListener()
        {

            @Override
            public void actionPerformed(ActionEvent event)
            {
                String command = sftpCommandCB.getSelectedItem().toString();
                // These three commands write a remote file, so they need path, filename and
                // content. Site and all save-to-file controls are switched off.
                if (command.equalsIgnoreCase("create")
                        || command.equalsIgnoreCase("forcewrite")
                        || command.equalsIgnoreCase("overwrite"))
                {
                    pathCB.setEnabled(true);
                    filenameCB.setEnabled(true);
                    contentCB.setEnabled(true);
                    siteCB.setEnabled(false);
                    saveToFileCB.setEnabled(false);
                    destFilePathCB.setEnabled(false);
                    destFilePathButton.setEnabled(false);
                }
                else if (command.equalsIgnoreCase("read"))
                {
                    pathCB.setEnabled(true);
                    filenameCB.setEnabled(true);
                    contentCB.setEnabled(false);
                    siteCB.setEnabled(false);
                    saveToFileCB.setEnabled(true);
                    if (saveToFileCB.isSelected())
                    {
                        destFilePathCB.setEnabled(true);
                        destFilePathButton.setEnabled(true);
                    }
                    else
                    {
                        destFilePathCB.setEnabled(false);
                        destFilePathButton.setEnabled(false);
                    }
                }
                else if (command.equalsIgnoreCase("delete"))
                {
                    pathCB.setEnabled(true);
                    filenameCB.setEnabled(true);
                    contentCB.setEnabled(false);
                    siteCB.setEnabled(false);
                    saveToFileCB.setEnabled(false);
                    destFilePathCB.setEnabled(false);
                    destFilePathButton.setEnabled(false);
                }
                else if (command.equalsIgnoreCase("ls"))
                {
                    pathCB.setEnabled(true);
                    filenameCB.setEnabled(false);
                    contentCB.setEnabled(false);
                    siteCB.setEnabled(false);
                    saveToFileCB.setEnabled(false);
                    destFilePathCB.setEnabled(false);
                    destFilePathButton.setEnabled(false);
                }
                else if (command.equalsIgnoreCase("site"))
                {
                    pathCB.setEnabled(false);
                    filenameCB.setEnabled(false);
                    contentCB.setEnabled(false);
                    siteCB.setEnabled(true);
                    saveToFileCB.setEnabled(false);
                    destFilePathCB.setEnabled(false);
                    destFilePathButton.setEnabled(false);
                }
            }
        });

        scpCommandCB = new JComboBox<String>(SUPPORTED_SCP_CMDS_LIST);
        scpCommandCB.setSelectedItem("ls");
        scpCommandCB.setEditable(false);
        scpCommandCB.setEnabled(false);
        // This listener never touches pathCB, so when SCP is used the path field keeps whatever
        // state the SFTP listener last set.
        scpCommandCB.addActionListener(new ActionListener()
        {

            @Override
            public void actionPerformed(ActionEvent event)
            {
                String command = scpCommandCB.getSelectedItem().toString();
                // "put" needs the remote filename and the content to send.
                if (command.equalsIgnoreCase("put"))
                {
                    filenameCB.setEnabled(true);
                    contentCB.setEnabled(true);
                    siteCB.setEnabled(false);
                    saveToFileCB.setEnabled(false);
                    destFilePathCB.setEnabled(false);
                    destFilePathButton.setEnabled(false);
                }
                else if (command.equalsIgnoreCase("get"))
                {
                    filenameCB.setEnabled(true);
                    contentCB.setEnabled(false);
                    siteCB.setEnabled(false);
                    saveToFileCB.setEnabled(true);
                    if (saveToFileCB.isSelected())
                    {
                        destFilePathCB.setEnabled(true);
                        destFilePathButton.setEnabled(true);
                    }
                    else
                    {
                        destFilePathCB.setEnabled(false);
                        destFilePathButton.setEnabled(false);
                    }
                }
            }
        });

        // Calls execute with false, which only opens and tests a connection and runs no command.
        JButton testConnB = new JButton("Test Connection");
        testConnB.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent event)
            {
                execute(false);
            }
        });

        JPanel testConnHolder = new JPanel(new FlowLayout(FlowLayout.LEFT));
        testConnHolder.add(testConnB);

        // Calls execute with true, which runs the selected command through the matching engine.
        JButton executeB = new JButton("Test Command");
        executeB.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent event)
            {
                execute(true);
            }
        });

        JPanel testExecButtonHolder = new JPanel(new FlowLayout(
                FlowLayout.LEFT));
        testExecButtonHolder.add(executeB);

        // Rows appear in the order they are added: credentials, host and port, then the SSH
        // authentication fields, then the test button.
        MutableGridPanel gpConnect = new MutableGridPanel(8, 5);
        gpConnect.add("Username: ", new Component[] { usernameCB.getComponent() });
        gpConnect.add("Password: ", new Component[] { passwordCB });
        gpConnect.add("Host: ", new Component[] { hostCB.getComponent() });
        gpConnect.add("Port: ", new Component[] { portCB.getComponent() });
        gpConnect.add("SSH Authentication Scheme", new Component[] { authCB });
        gpConnect.add("SSH Private Key", new Component[] { privateKeyCB.getComponent() });
        gpConnect.add("SSH Private Key Passphrase", new Component[] { privateKeyPassCB });
        gpConnect.add(new Component[] { testConnHolder });
        gpConnect.add(new Component[] { new JLabel("Version: 1.2") });
        JPanel connectPanel = gpConnect.getPanel();
        connectPanel.setBorder(Borders.createGroupBox("Connection Information"));

        MutableGridPanel gpData = new MutableGridPanel(10, 5);
        gpData.add("Protocol: ", new Component[] { protocolCB });
        gpData.add("FTP/SFTP Command: ", new Component[] { sftpCommandCB });
        gpData.add("SCP Command: ", new Component[] { scpCommandCB });
        gpData.add("Remote Path: ", new Component[] { pathCB.getComponent() });
        gpData.add("Remote Filename: ", new Component[] { filenameCB.getComponent() });
        gpData.add("Content: ", new Component[] { contentCB.getComponent() });
        gpData.add("Site Argument: ", new Component[] { siteCB.getComponent() });
        gpData.add("Save to file: ", new Component[] { saveToFileCB });
        gpData.add("Local File Path: ", new Component[] {
                destFilePathCB.getComponent(), destFilePathButton });
        gpData.add(new Component[] { testExecButtonHolder });
        JPanel dataPanel = gpData.getPanel();
        dataPanel.setBorder(Borders.createGroupBox("Command Information"));

        // The single row with two columns puts connection settings on the left and command
        // settings on the right, at equal widths.
        editor = new JPanel(new GridLayout(1, 2));
        editor.setBorder(Borders.createGroupBox(null));

        editor.add(connectPanel);
        editor.add(dataPanel);
    }

    private void setupResponseEditor()
    {
        results = new ViewResultMasterPanel(false, true);
    }

    /**
     * Builds its own settings object from the current widget values instead of going through save.
     * A test therefore uses unsaved edits without storing them on the step. The controller must be
     * a TestNodeInfo; its TestExec supplies the state used to resolve values and is passed to the
     * engines.
     */
    private void execute(final boolean bFullExecute)
    {
        final TestNodeInfo ni = (TestNodeInfo)getController();
        TestCaseInfo tci = ni.getTestCaseInfo();
        final TestExec ts = tci.getTestExec();

        final SFTPStepSettings settings = new SFTPStepSettings();
        settings.setUsername(usernameCB.getText());
        settings.setPassword(new String(passwordCB.getPassword()));
        settings.setHostname(hostCB.getText());
        settings.setPort(portCB.getText());
        settings.setProtocol(protocolCB.getSelectedItem().toString());
        settings.setPath(pathCB.getText());
        settings.setFilename(filenameCB.getText());
        settings.setContent(contentCB.getText());
        settings.setSaveToFile(saveToFileCB.isSelected());
        settings.setDestFile(destFilePathCB.getText());
        settings.setAuth(authCB.getSelectedItem().toString());
        settings.setPrivateKey(privateKeyCB.getText());
        settings.setPrivateKeyPass(new String(privateKeyPassCB.getPassword()));

        // FTP takes its command from the same combo as SFTP. With any other protocol name, no
        // command is set.
        if (settings.getProtocol().equalsIgnoreCase("SFTP"))
        {
            settings.setCommand(sftpCommandCB.getSelectedItem().toString());
        }
        else if (settings.getProtocol().equalsIgnoreCase("SCP"))
        {
            settings.setCommand(scpCommandCB.getSelectedItem().toString());
        }
        else if (settings.getProtocol().equalsIgnoreCase("FTP"))
        {
            settings.setCommand(sftpCommandCB.getSelectedItem().toString());
        }

        // The only check is for a non-empty host. On failure the message is shown and the method
        // returns before any network work, and without refreshing the results panel.
        String msg = isEditorValid();
        if (msg != null)
        {
            LisaGuiPanel.infoMsg(this, getName(), msg);
            return;
        }

        // Declared final so the anonymous callback can append to it. Its text is shown once the
        // dialog call returns normally.
        final StringBuffer sb = new StringBuffer();
        try
        {
            // The callback runs under a processing dialog. A cancellation arrives as
            // ProcessingDialogCancelledException; any other Throwable that escapes lands in the
            // generic error handler below.
            LisaGuiPanel.doProcessingDialog(getName(), this, "Doing SFTP",
                    new ProcessingCallback()
                    {
                        @Override
                        public void doCallback(Object o) throws Throwable
                        {
                            if (bFullExecute)
                            {
                                // This default stays in place when no protocol branch matches, and
                                // setRet below stores it as the node's return value.
                                String msg = "Unknown protocol.";
                                if (settings.getProtocol().equalsIgnoreCase(
                                        "SFTP"))
                                {
                                    // Each engine is fetched from a static getter on SFTPStep. The
                                    // string its execute returns becomes the node's return value,
                                    // which save later writes to the TestExec.
                                    SFTPEngine engine = SFTPStep.getSFTPEngine();
                                    msg = engine.execute(settings, ts);
                                    sb.append("SFTP Command completed successfully");
                                }
                                else if (settings.getProtocol()
                                        .equalsIgnoreCase("SCP"))
                                {
                                    SCPEngine engine = SFTPStep.getSCPEngine();
                                    msg = engine.execute(settings, ts);
                                    sb.append("SCP Command completed successfully");
                                }
                                else if (settings.getProtocol()
                                        .equalsIgnoreCase("FTP"))
                                {
                                    FTPEngine engine = SFTPStep.getFTPEngine();
                                    msg = engine.execute(settings, ts);
                                    // After an FTP command, this reads the FTPClient held in the
                                    // test state under that key and passes it to cmd_quit. The
                                    // engine's result has already been captured in msg by then.
                                    FTPClient client = (FTPClient)ts.getStateValue("lisa.ext.ftp.client");
                                    engine.cmd_quit(client);
                                    sb.append("FTP Command completed successfully");
                                }
                                else
                                {
                                    sb.append("Unknown protocol: "
                                            + settings.getProtocol());
                                }
                                // Runs for every protocol outcome in the full-execute branch,
                                // including the unknown-protocol case.
                                ni.setRet(msg);
                            }
                            else
                            {
                                // SSH-based protocols are tested directly. Each setting is first
                                // passed through parseInState so that references are resolved
                                // against the test state before connecting.
                                if (settings.getProtocol().equalsIgnoreCase(
                                        "SCP")
                                        || settings.getProtocol()
                                                .equalsIgnoreCase("SFTP"))
                                {
                                    // Open an SSH connection from the
                                    // state-resolved settings, test it and
                                    // clean it up again
                                    String tsHostname = ts.parseInState(settings
                                            .getHostname());
                                    // If the resolved port is empty or not a number,
                                    // Integer.parseInt throws NumberFormatException. That escapes
                                    // the callback and is reported through the generic error
                                    // handler.
                                    int tsPort = Integer.parseInt(ts
                                            .parseInState(settings.getPort()));
                                    String tsUsername = ts
                                            .parseInState(settings
                                                    .getUsername());
                                    String tsPassword = ts
                                            .parseInState(settings
                                                    .getPassword());
                                    String tsAuth = ts.parseInState(settings
                                            .getAuth());
                                    String tsPrivateKey = ts
                                            .parseInState(settings
                                                    .getPrivateKey());
                                    String tsPrivateKeyPass = ts
                                            .parseInState(settings
                                                    .getPrivateKeyPass());
                                    Connection conn = TrileadConnectionFactory
                                            .getConnection(tsHostname,
                                                    tsPort, tsUsername,
                                                    tsPassword, tsAuth,
                                                    tsPrivateKey,
                                                    tsPrivateKeyPass);
                                    // The connection is cleaned up whether or not the test passes;
                                    // only the final boolean given to cleanupConnection differs,
                                    // false after a pass and true after a failure.
                                    boolean bPassed = TrileadConnectionFactory
                                            .testConnection(conn);
                                    if (bPassed)
                                    {
                                        sb.append("Connection Test Passed.");
                                        TrileadConnectionFactory
                                                .cleanupConnection(conn,
                                                        tsHostname, tsUsername,
                                                        tsAuth, false);
                                    }
                                    else
                                    {
                                        sb.append("Connection Test Failed.");
                                        TrileadConnectionFactory
                                                .cleanupConnection(conn,
                                                        tsHostname, tsUsername,
                                                        tsAuth, true);
                                    }
                                }
                                else
                                {
                                    // Every protocol other than SCP and SFTP reaches this branch,
                                    // and the text returned by FTPEngine.testConnection is shown
                                    // as the result.
                                    FTPEngine engine = SFTPStep.getFTPEngine();
                                    sb.append(engine.testConnection(settings,
                                            ts));
                                }
                            }
                        }
                    }, true);
            // Shown only when the dialog call returned without throwing.
            LisaGuiPanel.infoMsg(this, getName(), sb.toString());
        }
        catch (ProcessingDialogCancelledException can)
        {
            log.info("You gave up, but the SFTP will continue until it completes in the background.");
        }
        catch (Throwable tw)
        {
            // The underlying error message is put into a TestRunException with a null second
            // argument and passed to the error dialog along with the same text.
            TestRunException tre = new TestRunException(
                    "Error executing SFTP:  " + tw.getMessage(), null);
            LisaGuiPanel.errorMsg(this, getName(), "Error executing SFTP:  "
                    + tw.getMessage(), tre);
        }
        // The results view is refreshed after success, cancellation and error alike.
        results.setNodeInfo(tci, ni);
    }

    /**
     * Builds the UI on first use and then reads the SFTPStep stored on the node under
     * "lisa.sftpstep.key". If the step has no settings yet, the widgets keep their current or
     * default values.
     */
    public void display()
    {
        if (usernameCB == null) setup();
        TestNodeInfo ni = (TestNodeInfo)getController();

        SFTPStep sftp = (SFTPStep)ni.getAttribute("lisa.sftpstep.key");
        SFTPStepSettings settings = sftp.getSettings();

        if (settings != null)
        {
            usernameCB.setText(settings.getUsername());
            passwordCB.setText(settings.getPassword());
            hostCB.setText(settings.getHostname());
            portCB.setText(settings.getPort());
            pathCB.setText(settings.getPath());
            // Selecting a protocol fires the protocol listener, which enables the matching command
            // combo. Because the combo is not editable, a stored value that is not in the list
            // leaves the selection unchanged.
            protocolCB.setSelectedItem(settings.getProtocol());
            filenameCB.setText(settings.getFilename());
            contentCB.setText(settings.getContent());
            // The checkbox is restored before the command is selected below, so the read/get
            // listener sees the restored box and enables the destination fields to match it.
            saveToFileCB.setSelected(settings.isSaveToFile());
            destFilePathCB.setText(settings.getDestFile());
            // Settings stored without an auth value fall back to password authentication.
            if (settings.getAuth() == null)
            {
                authCB.setSelectedItem("Authenticate with Password");
            }
            else
            {
                authCB.setSelectedItem(settings.getAuth());
            }
            privateKeyCB.setText(settings.getPrivateKey());
            privateKeyPassCB.setText(settings.getPrivateKeyPass());

            // The stored protocol must be non-null here. Selecting the stored command fires that
            // combo's listener, which sets the field enablement for the command.
            if (settings.getProtocol().equalsIgnoreCase("SFTP"))
            {
                sftpCommandCB.setSelectedItem(settings.getCommand());
            }
            else if (settings.getProtocol().equalsIgnoreCase("SCP"))
            {
                scpCommandCB.setSelectedItem(settings.getCommand());
            }
            else if (settings.getProtocol().equalsIgnoreCase("FTP"))
            {
                sftpCommandCB.setSelectedItem(settings.getCommand());
            }
        }
        // Refreshes the results view with the node's current info, whether or not settings were
        // loaded.
        results.setNodeInfo(ni.getTestCaseInfo(), ni);
    }

    /**
     * Returns null when the editor's contents are usable, or a message describing the problem. A
     * non-empty host is the only requirement.
     */
    public String isEditorValid()
    {
        if (StrUtil.isEmpty(hostCB.getText())) return "Need a host";
        return null;
    }

    /**
     * First writes the node's current return value, which execute may have set through setRet, to
     * the TestExec under the node's name. It then replaces the step's settings with a new object
     * read from every widget.
     */
    public void save()
    {
        TestNodeInfo ni = (TestNodeInfo)getController();
        ni.getTestCaseInfo().getTestExec()
                .saveNodeResponse(ni.getName(), ni.getRet());
        SFTPStep sftp = (SFTPStep)ni.getAttribute("lisa.sftpstep.key");
        SFTPStepSettings settings = new SFTPStepSettings();
        settings.setUsername(usernameCB.getText());
        settings.setPassword(new String(passwordCB.getPassword()));
        settings.setHostname(hostCB.getText());
        settings.setPort(portCB.getText());
        settings.setPath(pathCB.getText());
        settings.setFilename(filenameCB.getText());
        settings.setProtocol(protocolCB.getSelectedItem().toString());
        settings.setContent(contentCB.getText());
        settings.setSaveToFile(saveToFileCB.isSelected());
        settings.setDestFile(destFilePathCB.getText());
        settings.setAuth(authCB.getSelectedItem().toString());
        settings.setPrivateKey(privateKeyCB.getText());
        settings.setPrivateKeyPass(new String(privateKeyPassCB.getPassword()));

        // Uses the same protocol-to-combo mapping as execute, so saved settings match what a test
        // run would use.
        if (settings.getProtocol().equalsIgnoreCase("SFTP"))
        {
            settings.setCommand(sftpCommandCB.getSelectedItem().toString());
        }
        else if (settings.getProtocol().equalsIgnoreCase("SCP"))
        {
            settings.setCommand(scpCommandCB.getSelectedItem().toString());
        }
        else if (settings.getProtocol().equalsIgnoreCase("FTP"))
        {
            settings.setCommand(sftpCommandCB.getSelectedItem().toString());
        }

        sftp.setSettings(settings);
    }

    /**
     * Opens the chooser in the field's current text when that text is non-empty, otherwise in the
     * chooser's default directory. Only an approved selection changes the field. If resolving the
     * canonical path throws IOException, the field keeps its old text.
     */
    private void doFileChooser(PrefillCombo cb)
    {
        try
        {
            String cur = cb.getText();
            JFileChooser chooser;
            if (cur != null && cur.length() > 0)
            {
                chooser = new JFileChooser(cur);
            }
            else
            {
                chooser = new JFileChooser();
            }
            chooser.setApproveButtonText("Select");
            int option = chooser.showOpenDialog(this);
            if (option == JFileChooser.APPROVE_OPTION)
            {
                File shownFile = chooser.getSelectedFile();
                cb.setText(shownFile.getCanonicalPath());
            }
        }
        catch (IOException e)
        {
            // don't care
        }
    }
}
