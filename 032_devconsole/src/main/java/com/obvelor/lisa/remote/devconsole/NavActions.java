/*
 * Builds the Swing popup menus and dialogs that a console offers for one agent node. These are a
 * tools menu (lock, decryption key, disconnect, patch, daemon start, troubleshooting), a memory
 * menu (GC, heap dump), a Pathfinder menu with capture-level sliders and a VSE mode menu. Item
 * listeners call static helpers in this class or clients reached through
 * AgentClient.getInstance(), and most report failures through mainConsole.onConsoleException.
 * Several popups override setVisible so that item visibility or enablement is recomputed from the
 * current IAgentInfo each time they open. Heap dumps, multi-agent patching and capture-level
 * loading run on plain threads and hand results to the Swing event thread with
 * SwingUtilities.invokeLater.
 */
package com.obvelor.lisa.remote.devconsole;

import com.obvelor.lisa.remote.AgentInfo2;
import com.obvelor.lisa.remote.AgentSM;
import com.obvelor.lisa.remote.IAgentInfo;
import com.obvelor.lisa.remote.client.AgentClient;
import com.obvelor.lisa.remote.client.TransactionsClient;
import com.obvelor.lisa.remote.devconsole.management.FileManagerConsole;
import com.obvelor.lisa.remote.devconsole.pathfinder.TransactionResources;
import com.obvelor.lisa.remote.devconsole.ui.JLinkLabel;
import com.obvelor.lisa.remote.plumbing.JMSConsoleClient;
import com.obvelor.lisa.remote.plumbing.JMSInvocationException;
import com.obvelor.lisa.remote.utils.FileUtils;
import com.obvelor.lisa.remote.utils.StringUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarFile;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileFilter;

/**
 * Just a utility class to encapsulate the actions for the 
 * Agent node in the nav tree, bundled together so the menus
 * can also be used for the Tools button for the selected agent
 * on the console
 */
@SuppressWarnings("serial")
public class NavActions
{
    // remembered state of the "remember token" checkbox in the unlock dialog
    private static boolean s_rememberUnlock = false;
    
    /**
     * Icons are resolved once, when the class initializes, and every menu built here shares them.
     */
    private static final Icon DUMP_ICON = AgentConsole.getIcon("DumpHeap2_16.png");
    private static final Icon PATCH_ICON = AgentConsole.getIcon("patch.png");
    private static final Icon DISCONNECT_ICON = AgentConsole.getIcon("disconnect.png");
    private static final Icon TROUBLE_ICON = AgentConsole.getIcon("bow.png");
    private static final Icon SERVICE_ICON = AgentConsole.getIcon("NewAgent_16.png");
    private static final Icon UNLOCK_ICON = AgentConsole.getIcon("padlock.png");
    private static final Icon DECRYPT_ICON = AgentConsole.getIcon("key.png");
    private static final Icon GC_ICON = AgentConsole.getIcon("gc.png");
    private static final Icon PF_ON_ICON = AgentConsole.getIcon("AgentCaptureOn_16.png");
    private static final Icon PF_OFF_ICON = AgentConsole.getIcon("AgentCaptureOff_16.png");
    
    /**
     * These four icons mark the VSE mode items built in buildVSEMenu.
     */
    private static final Icon VS_PASSTHRU_ICON = AgentConsole.getIcon("VSEpassthru_16.png");
    private static final Icon VS_RECORDING_ICON = AgentConsole.getIcon("VSErec_16.png");
    private static final Icon VS_PLAYBACK_ICON = AgentConsole.getIcon("VSEplay_16.png");
    private static final Icon VS_VALIDATE_ICON = AgentConsole.getIcon("VSEvalidate_16.png");

    // utility method to build the Tools menu directly on the node
    // for the ToolsButton as well
    public static JPopupMenu buildToolsMenu(final AgentConsole mainConsole, final IAgentInfo info) {
        // Items are declared final before the popup so the anonymous setVisible override and the
        // listeners can reach them; all of them close over mainConsole and info, so each menu is
        // bound to one agent.
        final JMenuItem unlockMenu = new JMenuItem("(Un) Lock Agent");
        final JMenuItem decryptMenu = new JMenuItem("Enter Decryption Key");
        final JMenuItem disconnectMenu = new JMenuItem("Disconnect Console");
        final JMenuItem patchMenu = new JMenuItem("Patch Agent");
        final JMenuItem agentServiceMenu = new JMenuItem("Start Agent Daemon");
        final JMenuItem troubleMenu = new JMenuItem("Troubleshoot Agent");
        final JPopupMenu toolsMenu = new JPopupMenu(){
            @Override
            public void setVisible(boolean b) {
        	// Recomputed on every show so the menu follows the current state of info: the lock
        	// item appears for any info not equal to a freshly built AgentInfo2, the
        	// decryption-key item only for one that is equal, and disconnect only for a console
        	// that is not a broker.
        	unlockMenu.setVisible(!info.equals(new AgentInfo2()));
        	unlockMenu.setText(info.isAgent()?"(Un) Lock Agent":"(Un) Lock Console");
        	decryptMenu.setVisible(info.equals(new AgentInfo2()));
        	disconnectMenu.setVisible(info.isConsole() && !info.isBroker());
        	troubleMenu.setVisible(info.isAgent());
        	patchMenu.setVisible(info.isAgent());
        	super.setVisible(b);
            }
        };
        unlockMenu.setIcon(UNLOCK_ICON);
        unlockMenu.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                unlock(mainConsole, info);
                // unlock blocks in a modal option dialog, so the popup is hidden only after the
                // user has closed that dialog.
                toolsMenu.setVisible(false);
            }
        });
        decryptMenu.setIcon(DECRYPT_ICON);
        decryptMenu.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                decrypt(mainConsole, info);
                toolsMenu.setVisible(false);
            }
        });
        disconnectMenu.setIcon(DISCONNECT_ICON);
        disconnectMenu.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                disconnect(mainConsole, info);
                toolsMenu.setVisible(false);
            }
        });
        patchMenu.setIcon(PATCH_ICON);
        patchMenu.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
        	// The ActionEvent is passed on because patch reads its CTRL modifier to choose between
        	// single and multi-agent patching.
        	patch(e, mainConsole, info);
                toolsMenu.setVisible(false);
            }
        });
        agentServiceMenu.setIcon(SERVICE_ICON);
        agentServiceMenu.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
        	try  {
		    // The service name is the agent name with "Service" appended, e.g. "Agent1" gives
		    // "Agent1Service". If a remote agent with that name is already known, no start is
		    // attempted and no message appears; otherwise the boolean from startService chooses
		    // the success or failure dialog.
		    String service = info.getName() + "Service";
		    // only start service if there is no service on the agent host, with the same name
		    if (AgentClient.getInstance().getRemoteAgentInfo(service) == null)  {
			if (AgentClient.getInstance().getDiscoveryClient().startService(info))
			    JOptionPane.showMessageDialog(mainConsole, service  + " starting on " + info.getIp() + "...");
			else
			    JOptionPane.showMessageDialog(mainConsole, service  + " could not be started. Check the logs...");
		    }
		} catch (JMSInvocationException e1) { mainConsole.onConsoleException(e1); }
		
                // The popup is hidden in every case: after a start attempt, after an existing
                // service is found, or after an exception was reported.
                toolsMenu.setVisible(false);
            }
        });
        troubleMenu.setIcon(TROUBLE_ICON);
        troubleMenu.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Each click starts a new TroubleShooter for the same console and agent.
                new TroubleShooter(mainConsole, info).start();
            }
        });

        // add to the menu
        toolsMenu.add(unlockMenu);
        toolsMenu.add(decryptMenu);
        toolsMenu.add(disconnectMenu);
        // The troubleshoot and patch items are added only when info is an agent at build time; the
        // setVisible override also hides them whenever isAgent is false.
        if (info.isAgent())
            toolsMenu.add(troubleMenu);
        if (info.isAgent())
            toolsMenu.add(patchMenu);
        toolsMenu.add(agentServiceMenu);
        return toolsMenu;
    }
    
    /**
     * The popup override only delegates to the superclass. The GC request is made on the
     * listener's thread, so the menu closes after that call returns or fails, while heap dumps go
     * through heapDump, which uses its own thread.
     */
    public static JPopupMenu buildGraphMenu(final AgentConsole mainConsole, final IAgentInfo info) {
        final JMenuItem gcMenu = new JMenuItem("Garbage Collect");
        final JMenuItem heapDumpMenu = new JMenuItem("Heap Dump");
        final JPopupMenu graphMenu = new JPopupMenu(){
            @Override
            public void setVisible(boolean b) {
                super.setVisible(b);
            }
        };
        gcMenu.setIcon(GC_ICON);
        gcMenu.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	try {
		    // Any invocation failure is passed to the console handler, and the popup is still
		    // hidden afterwards.
		    AgentClient.getInstance().gc(info);
		} catch (JMSInvocationException e1) { mainConsole.onConsoleException(e1); }
                graphMenu.setVisible(false);
            }
        });
        heapDumpMenu.setIcon(DUMP_ICON);
        heapDumpMenu.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                heapDump(mainConsole, info);
                graphMenu.setVisible(false);
            }
        });
        graphMenu.add(gcMenu);
        graphMenu.add(heapDumpMenu);
        return graphMenu;
    }
    
    // Pathfinder on/off items plus the capture level panel
    public static JPopupMenu buildPFMenu(final AgentConsole mainConsole, final IAgentInfo info) {
        // The on and off items are toggled from info.isDispatching() each time the popup opens, so
        // only the action that would change the current state is enabled.
        final JMenuItem pfOnMenu = new JMenuItem("Turn Pathfinder On");
        final JMenuItem pfOffMenu = new JMenuItem("Turn Pathfinder Off");
        final JPopupMenu pfMenu = new JPopupMenu(){
            @Override
            public void setVisible(boolean b) {
                pfOnMenu.setEnabled(!info.isDispatching());
                pfOffMenu.setEnabled(info.isDispatching());
                super.setVisible(b);
            }
        };
        pfOnMenu.setIcon(PF_ON_ICON);
        pfOnMenu.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
        	try {
        	    AgentClient.getInstance().getTransactionClient().startXRecording(info);
		} catch (JMSInvocationException e1) { mainConsole.onConsoleException(e1); }
            }
        });
        pfOffMenu.setIcon(PF_OFF_ICON);
        pfOffMenu.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
        	try {
                    AgentClient.getInstance().getTransactionClient().stopXRecording(info);
                } catch (JMSInvocationException e1) { mainConsole.onConsoleException(e1); }
            }
        });
        
        // The capture-level panel is built together with the menu and starts its own fetch thread,
        // so levels are loaded once per built menu, not on every show.
        final JPanel weightsPane = buildWeightsPanel(mainConsole, info);

        pfMenu.add(pfOnMenu);
        pfMenu.add(pfOffMenu);
        pfMenu.add(new JSeparator());
        pfMenu.add(weightsPane);
        return pfMenu;
    }

    public static JPopupMenu buildVSEMenu(final AgentConsole mainConsole, final IAgentInfo info) {
        // Passthrough (stopVSE) is enabled only while some VSE mode is active, and each start item
        // is disabled while its own mode runs; e.g. during recording, Record is disabled and
        // Passthrough, Playback and Validate are enabled.
        final JMenuItem vsePassthroughMenu = new JMenuItem("VSE Passthrough");
        final JMenuItem vseRecordMenu = new JMenuItem("VSE Record");
        final JMenuItem vsePlaybackMenu = new JMenuItem("VSE Playback");
        final JMenuItem vseValidateMenu = new JMenuItem("VSE Validate");
        final JPopupMenu vseMenu = new JPopupMenu(){
            @Override
            public void setVisible(boolean b) {
        	vsePassthroughMenu.setEnabled(
        		info.isVSERecording() || info.isVSEPlayingBack() || info.isVSEValidating());
            	vseRecordMenu.setEnabled(!info.isVSERecording());
            	vsePlaybackMenu.setEnabled(!info.isVSEPlayingBack());
            	vseValidateMenu.setEnabled(!info.isVSEValidating());
        	super.setVisible(b);
            }
        };
        vsePassthroughMenu.setIcon(VS_PASSTHRU_ICON);
        vsePassthroughMenu.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
        	try {
        	    // Passthrough is reached by stopping whatever VSE mode is active on the agent.
        	    AgentClient.getInstance().getVSEClient().stopVSE(info);
		} catch (JMSInvocationException e1) { mainConsole.onConsoleException(e1); }
            }
        });
        vseRecordMenu.setIcon(VS_RECORDING_ICON);
        vseRecordMenu.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
        	try {
                    AgentClient.getInstance().getVSEClient().startVSERecording(info);
                } catch (JMSInvocationException e1) { mainConsole.onConsoleException(e1); }
            }
        });
        vsePlaybackMenu.setIcon(VS_PLAYBACK_ICON);
        vsePlaybackMenu.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
        	try {
                    AgentClient.getInstance().getVSEClient().startVSEPlayback(info);
                } catch (JMSInvocationException e1) { mainConsole.onConsoleException(e1); }
            }
        });
        vseValidateMenu.setIcon(VS_VALIDATE_ICON);
        vseValidateMenu.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
        	try {
                    AgentClient.getInstance().getVSEClient().startVSEValidation(info);
                } catch (JMSInvocationException e1) { mainConsole.onConsoleException(e1); }
            }
        });
        vseMenu.add(vsePassthroughMenu);
        vseMenu.add(vseRecordMenu);
        vseMenu.add(vsePlaybackMenu);
        vseMenu.add(vseValidateMenu);
        return vseMenu;
    }
    /**
     * Pops up an OptionPane to unlock the agent using its token
     * 
     * @param info agent node to unlock
     */
    public static void unlock(AgentConsole mainConsole, IAgentInfo info) {
        // A null info returns at once without showing a dialog.
        if (info == null)
            return;

        JPanel panel = new JPanel(new BorderLayout());
        final JLabel label = new JLabel("Enter token for " + info.getName() + ":");
        final JPasswordField pass = new JPasswordField(10);
        Font f = pass.getFont();
        // The checkbox starts from the static flag, so it shows the choice made in the last unlock
        // dialog of this JVM.
        final JCheckBox remember = new JCheckBox("Remember token across sessions", s_rememberUnlock);
        remember.setFont(new Font(f.getName(), f.getStyle(), 10));
        panel.add(label,BorderLayout.WEST);
        panel.add(pass, BorderLayout.CENTER);
        panel.add(remember, BorderLayout.SOUTH);
        final String[] options = { "OK", "Cancel" };
        // With custom options the dialog returns the chosen index, so OK is 0, which equals
        // JOptionPane.OK_OPTION. Cancel gives 1 and closing the window gives CLOSED_OPTION, and
        // both leave the tokens unchanged.
        final int option = JOptionPane.showOptionDialog(mainConsole,
                panel,
                "Password Entry",
                JOptionPane.YES_NO_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE,
                null,
                options,
                options[0]);
        if (option == JOptionPane.OK_OPTION) {
            try {
                // A non-empty entry is encrypted and stored under the agent name. An empty one
                // removes any stored token for that name, so confirming a blank field clears that
                // agent's token.
                if (pass.getPassword().length > 0) {
                    String encrypted = AgentSM.encryptSymmetric(new String(pass.getPassword()));
                    AgentInfo2.setToken(info.getName(), encrypted); // adds to map
                } else
                    AgentInfo2.getTokenMap().remove(info.getName());
                // Tokens are written through saveTokens only when the box is ticked; unticking
                // just clears the flag and makes no save call.
                if (remember.isSelected()) {
                    s_rememberUnlock = true;
                    JMSConsoleClient.saveTokens();
                } else
                    s_rememberUnlock = false;
            } catch (Exception e1) {
                mainConsole.onConsoleException(e1);
            }
        }
    }
    
    /**
     * Attempts an action (something harmless) on the agent named by the specified node to see if the console
     * token matches any agent token. returns true/false based on the agent's pass
     * @param client client used to reach the agent
     * @param info agent node
     * @return true if matches, false otherwise
     */
    public static boolean isUnlocked(AgentClient client, IAgentInfo info) {
        // Evaluates a script that does nothing but return true. A call that completes yields true
        // whatever it returns, and any JMSInvocationException, whatever its cause, yields false.
        try {
            client.eval(info, "return true;");
            return true;
        } catch (JMSInvocationException e) {
            return false;
        }
    }
    
    /**
     * Pops up an OptionPane to allow user to set decryption key client-side
     * 
     */
    public static void decrypt(AgentConsole mainConsole, IAgentInfo info) {
        if (info == null)
            return;

        JPanel panel = new JPanel(new BorderLayout());
        final JLabel label = new JLabel("Enter decryption key for " + info.getName() + ":");
        final JPasswordField pass = new JPasswordField(10);
        // For a broker the field is prefilled with a mask and disabled, so no key can be typed.
        if (info.isBroker()) {
            pass.setText("********");
            pass.setEnabled(false);
        }
        panel.add(label,BorderLayout.WEST);
        panel.add(pass, BorderLayout.CENTER);
        final String[] options = { "OK", "Cancel" };
        final int option = JOptionPane.showOptionDialog(mainConsole,
                panel,
                "Data Decryption Key Entry",
                JOptionPane.YES_NO_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE,
                null,
                options,
                options[0]);
        // As in unlock, OK is option index 0 and matches OK_OPTION; Cancel or closing changes
        // nothing.
        if (option == JOptionPane.OK_OPTION) {
           try {
               // A non-empty key turns decryption on and sets the key in AgentSM; an empty one
               // turns decryption off and clears the key, so a blank OK undoes an earlier key.
               if (pass.getPassword().length > 0) {
                   AgentSM.setDecryptionActive(true);
                   AgentSM.setPrivateKey(new String(pass.getPassword()));
               } else {
                   AgentSM.setDecryptionActive(false);
                   AgentSM.setPrivateKey(null);
               }

           } catch (Exception e1) {
               mainConsole.onConsoleException(e1);
           }
        }
    }

    
    /**
     * Heap dumps the selected agent and opens the File Manager at the path of the generated dump.
     */
    public static void heapDump(final AgentConsole mainConsole, final IAgentInfo info) {
        if (info == null)
            return;

        // The dump request runs on a new thread so the remote call does not hold the Swing event
        // thread while the agent writes the dump.
        new Thread() {
            public void run() {
                try {
                    final String ret = AgentClient.getInstance().dumpHeap(info);
                    // The result is handled on the event thread. A null path shows the failure
                    // text; only a non-null path selects the agent and opens its file manager at
                    // that remote path.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            JOptionPane.showMessageDialog(mainConsole, ret != null ? "Heap Dump generated on the agent machine at " + ret : "Heap Dump could not be generated. Check agent logs.");
                            if (ret != null) {
                                mainConsole.setSelectedAgent(info);
                                FileManagerConsole fmc = mainConsole.getManagementConsole(info).getFileManagerConsole();
                                fmc.display();
                                fmc.setRemotePath(ret);
                            }
                        }
                    });
                } catch (JMSInvocationException e1) {
                   // On invocation failure the exception goes to the console handler, and the user
                   // also gets a dialog with the cause message.
                   mainConsole.onConsoleException(e1);
                   JOptionPane.showMessageDialog(mainConsole, "Heap Dump could not be generated: " + StringUtils.getCauseMessage(e1) + ". Check agent logs for details");
                }
            }
        }.start();
    }
    

    public static void disconnect(AgentConsole mainConsole,IAgentInfo info) {
	try {
	    // Only YES_OPTION proceeds; No or closing the confirm dialog sends nothing.
	    int ret = JOptionPane.showConfirmDialog(mainConsole, "Are you sure?", "Disconnect " + info.getName(), JOptionPane.YES_NO_OPTION);
	    // The remote script calls JMSConsoleClient.forceTerminateConnection with its $1 argument,
	    // a message naming this console through the string form of a freshly built AgentInfo2.
	    if (ret == JOptionPane.YES_OPTION)
	        AgentClient.getInstance().eval(info, "JMSConsoleClient.forceTerminateConnection($1);", new Serializable[]{"Console " + new AgentInfo2() + " requested disconnection."});
	} catch (JMSInvocationException e1) {
	    mainConsole.onConsoleException(e1);
        }
    }

    public static void patch(ActionEvent e, final AgentConsole mainConsole,final IAgentInfo info) {
        // CTRL held down means patching multiple agents
        if ((e.getModifiers() & ActionEvent.CTRL_MASK) == ActionEvent.CTRL_MASK) {
            final Set<IAgentInfo> infos = MultiAgentDialog.display(mainConsole);
            // An empty selection from the multi-agent dialog ends the action. Otherwise the whole
            // multi-agent flow, including its file chooser, runs on a new thread.
            if (infos.isEmpty())
                return;
            new Thread() { public void run() {
                multiUploadPatch(mainConsole, infos);
            }}.start();
        } else
            uploadPatch(mainConsole, info);
    }

    /**
     * Shows a file select dialog to choose a patch jar and uploads it to the agent
     */
    private static void uploadPatch(final AgentConsole mainConsole,final IAgentInfo info) {
        // Called from patch on the listener's thread, so the chooser and the upload call both
        // block that thread until they finish.
        JFileChooser chooser = new JFileChooser(FileUtils.getAgentDir());
        chooser.setDialogTitle("Choose an Agent Patch jar for " + info.getName());
        chooser.setAcceptAllFileFilterUsed(false);
        chooser.addChoosableFileFilter(new FileFilter(){
            // Directories pass so the user can navigate. A .jar passes only if its manifest main
            // attributes hold an Agent-Patch entry; a jar without a manifest, or one that cannot
            // be opened or read, is hidden. The finally block closes the jar on both return paths.
            public boolean accept(File file) {
                if (file.isDirectory())
                    return true;
                if (file.getName().endsWith(".jar")) {
                    try {
                        JarFile jar = new JarFile(file);
                        try {
                            if (jar.getManifest() == null || jar.getManifest().getMainAttributes().getValue("Agent-Patch") == null) {
                                return false;
                            }
                            return true;
                        } finally {
                            jar.close();
                        }
                    } catch (IOException e) {
                        return false;
                    }
                }
                return false;
            }
            public String getDescription() {
                return "Agent Patch jars (*.jar)";
            }
        });
        // remove the apparently default chooser
        chooser.setAcceptAllFileFilterUsed(false);
        // The approve button is labelled with the agent name. Only APPROVE_OPTION uploads, passing
        // the chosen file's absolute path, and success is announced only when uploadPatch returns
        // without an exception.
        int ret = chooser.showDialog(mainConsole , "Patch " + info.getName());
        if (ret == JFileChooser.APPROVE_OPTION) {
            final File file = chooser.getSelectedFile();
            try {
                AgentClient.getInstance().uploadPatch(info, file.getAbsolutePath());
                JOptionPane.showMessageDialog(mainConsole, "Patching completed.");
            } catch (JMSInvocationException e1) {
                mainConsole.onConsoleException(e1);
            } catch (IOException e1) {
                mainConsole.onConsoleException(e1);
            }
        }
    }

    private static void multiUploadPatch(final AgentConsole mainConsole, final Set<IAgentInfo> infos) {
        JFileChooser chooser = new JFileChooser(FileUtils.getAgentDir());
        chooser.setDialogTitle("Choose an Agent Patch jar for the selected agents");
        chooser.setAcceptAllFileFilterUsed(false);
        // Same filter as in uploadPatch: directories for navigation, plus only jars whose manifest
        // has an Agent-Patch main attribute.
        chooser.addChoosableFileFilter(new FileFilter(){
            public boolean accept(File file) {
                if (file.isDirectory())
                    return true;
                if (file.getName().endsWith(".jar")) {
                    try {
                        JarFile jar = new JarFile(file);
                        try {
                            if (jar.getManifest() == null || jar.getManifest().getMainAttributes().getValue("Agent-Patch") == null) {
                                return false;
                            }
                            return true;
                        } finally {
                            jar.close();
                        }
                    } catch (IOException e) {
                        return false;
                    }
                }
                return false;
            }
            public String getDescription() {
                return "Agent Patch jars (*.jar)";
            }
        });
        // remove the apparently default chooser
        chooser.setAcceptAllFileFilterUsed(false);
        // Names are joined, each followed by a comma, and the label is cut to 64 characters plus
        // "..." when longer; e.g. "a1,b2," stays as it is, while a 70-character list keeps only
        // its first 64 characters.
        StringBuilder sb = new StringBuilder();
        for (IAgentInfo info : infos)
            sb.append(info.getName()).append(",");
        String label = sb.toString();
        if (label.length() > 64)
            label = label.substring(0,64) + "...";
        int ret = chooser.showDialog(mainConsole , "Patch " + label);
        // Cancel or closing the chooser leaves file null, which ends the method before any upload
        // thread is made.
        final File file;
        if (ret == JFileChooser.APPROVE_OPTION)
            file = chooser.getSelectedFile();
        else
            file = null;
        if (file == null)
            return;
        // one upload thread per agent
        Map<IAgentInfo, Thread> infoThreads = new HashMap<IAgentInfo, Thread>();
        // All threads are created first and then started together, so uploads to the agents run in
        // parallel. Each thread reports its own failure to the console, and the other uploads
        // carry on.
        for (final IAgentInfo info : infos) {
            Thread t = new Thread(){
                public void run() {
                    try {
                        AgentClient.getInstance().uploadPatch(info, file.getAbsolutePath());
                    } catch (JMSInvocationException e1) {
                        mainConsole.onConsoleException(e1);
                    } catch (IOException e1) {
                        mainConsole.onConsoleException(e1);
                    }
                }
            };
            infoThreads.put(info, t);
        }
        for (Thread t : infoThreads.values())
            t.start();
        // Joining every thread keeps this worker waiting until all uploads end; an interrupt only
        // skips the wait for that one thread. The completion dialog is then posted to the event
        // thread and appears whatever the outcome of each upload.
        for (Thread t : infoThreads.values())
            try { t.join(); } catch (InterruptedException ignored) {}
        SwingUtilities.invokeLater(new Runnable() { public void run() {
            JOptionPane.showMessageDialog(mainConsole, "Patching completed.");
        }});
    }

    
    /**
     * Builds a panel that can be used as a popup or in a frame...
     * 
     * @param info agent whose capture levels are shown
     * @return the capture levels panel, filled in asynchronously
     */
    public static JPanel buildWeightsPanel(final AgentConsole mainConsole,final IAgentInfo info) {
        // The panel is returned at once with empty columns and is filled later. A worker thread
        // fetches the weights, then the event thread adds the rows.
        final TransactionsClient tc = AgentClient.getInstance().getTransactionClient();
        final JPanel weightsPanel = new JPanel(new BorderLayout());
        weightsPanel.setBorder(BorderFactory.createEmptyBorder(0,2,0,2));
        Font defaultFont = weightsPanel.getFont();
        final Font smallFont = new Font(defaultFont.getName(), defaultFont.getStyle(), 10);
        final Font legendFont = new Font(defaultFont.getName(), Font.BOLD, 10);
        weightsPanel.removeAll();
        // The fixed preferred size keeps the popup's size steady while rows are still loading.
        weightsPanel.setPreferredSize(new Dimension(220,500));
        weightsPanel.setBackground(Color.white);
        
	// labels in the left column, sliders in the right column
        final JPanel left = new JPanel(new GridLayout(0,1,5,0));
        final JPanel right = new JPanel(new GridLayout(0,1,5,0));
        left.setBackground(Color.white);
        right.setBackground(Color.white);
        // Both columns are one-column GridLayouts, so each add to left must be paired with an add
        // to right to keep labels and sliders on the same row.
        weightsPanel.add(left, BorderLayout.WEST);
        weightsPanel.add(right, BorderLayout.CENTER);
	
	Thread weightsThread = new Thread(){
	    public void run() {
		// If the fetch throws, the error is reported and the map stays empty, leaving only the
		// title and legend rows.
		final Map<String, Integer> weights = new HashMap<String, Integer>();
	    	try {
		    weights.putAll(tc.getXWeights(info));
            	} catch (Exception e) { mainConsole.onConsoleException(e); }
            	
            	SwingUtilities.invokeLater(new Runnable() {
            	    public void run() {
			int cnt = 0;
			
			// push legend to top
			JPanel legend = new JPanel();
			legend.setOpaque(false);
			final JLinkLabel discover = new JLinkLabel("Discover", null);
			discover.setToolTipText("Only method counts for the specified protocol are captured");
			discover.setFont(legendFont);
			// Each legend link sets every slider in the right column to one level (Discover 0,
			// View 1, Payload 2); the instanceof check skips the title and legend components. Each
			// slider whose value actually changes fires its listener, so one update is sent per
			// changed protocol.
			discover.addActionListener(new ActionListener() {
                            public void actionPerformed(ActionEvent e) {
                        	for (int i=0; i<right.getComponentCount(); i++)
                        	    if (right.getComponent(i) instanceof JSlider)
                        		 ((JSlider)right.getComponent(i)).setValue(0);
                            }
			});
			final JLinkLabel view = new JLinkLabel("View", null);
			view.setToolTipText("Basic method information and timing are captured for the specified protocol");
			view.setFont(legendFont);
			view.addActionListener(new ActionListener() {
                            public void actionPerformed(ActionEvent e) {
                        	for (int i=0; i<right.getComponentCount(); i++)
                        	    if (right.getComponent(i) instanceof JSlider)
					 ((JSlider)right.getComponent(i)).setValue(1);
                            }
			});
			final JLinkLabel payload = new JLinkLabel("Payload", null);
			payload.setToolTipText("All method information including request and response are captured for the specified protocol");
			payload.setFont(legendFont);
			payload.addActionListener(new ActionListener() {
			    public void actionPerformed(ActionEvent e) {
				for (int i=0; i<right.getComponentCount(); i++)
				    if (right.getComponent(i) instanceof JSlider)
				    	((JSlider)right.getComponent(i)).setValue(2);
				}
			});
			
			legend.add(discover);legend.add(view);legend.add(payload);
			JLabel empty = new JLabel(); empty.setOpaque(false);
			JLabel empty2 = new JLabel(); empty2.setOpaque(false);
			
			JLabel title = new JLabel("  Agent Capture Levels"); // tune for indent
			title.setFont(legendFont);
			// Empty labels pad the left column so that the title and legend rows pair with a cell
			// there and the rows below stay aligned.
			left.add(empty);right.add(title);
			left.add(empty2);right.add(legend);
			
			final Color defaultColor = new Color(234,237,243);
			// Rows follow the HashMap's iteration order, not a sorted one. cnt starts at 1 on the
			// first row, so odd rows get the tinted color and even rows white, on both the label
			// and its slider.
			for (final Map.Entry<String, Integer> kvp : weights.entrySet()) {
			    cnt++;
			    JLabel lbl = new JLabel(kvp.getKey());
                            Icon icon = TransactionResources.getFeatureIcon(kvp.getKey());
                            lbl.setIcon(icon);
			    lbl.setFont(smallFont);
			    lbl.setBackground(cnt%2==1?defaultColor:Color.white);
			    lbl.setOpaque(true);
			    left.add(lbl);
			    
			    // The range 0 to 2 matches the three legend levels. Stored weights map by integer
			    // division, e.g. a weight of 8 shows level 2 and 5 shows level 1.
			    final JSlider slider = new JSlider(JSlider.HORIZONTAL, 0, 2, 0);
			    slider.setBackground(cnt%2==1?defaultColor:Color.white);
			    slider.setOpaque(true);
			    right.add(slider);
			    // weights are multiples of 4 of the slider level
			    slider.setValue(((int)kvp.getValue()/4));
			    // The initial value is set before this listener is attached, so filling the panel
			    // sends no update back to the agent.
			    slider.addChangeListener(new ChangeListener(){
				public void stateChanged(ChangeEvent e) {
				    // only send the update once the user is done dragging
				    if (!slider.getValueIsAdjusting()) {
					// The level is scaled back to a weight, e.g. level 2 sends 8. The one-entry
					// map is applied to the running agent with setXWeights and then persisted
					// under the agent's GUID; a failure in the first call skips the second.
					Map<String, Integer> newWeight = new HashMap<String, Integer>();
					newWeight.put(kvp.getKey(), 4*slider.getValue());
					try {
					    tc.setXWeights(info, newWeight);
					    tc.persistFeatureChange(info.getGuid(), newWeight);
					} catch (JMSInvocationException e1) { mainConsole.onConsoleException(e1); }
				    }
				}
			    });
                            
			}
			// Rows are added after the panel may already be showing, so revalidate is needed for
			// the layout to take in the new components.
			weightsPanel.revalidate();
			}});
			
		}
	    };
	    // The fetch thread starts before the panel is returned, so a caller may add the panel to a
	    // menu while its rows are still loading.
	    weightsThread.start();
        
        return weightsPanel;
    }

}
