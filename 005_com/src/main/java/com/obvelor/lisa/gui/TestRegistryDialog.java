/*
 * Dialog for choosing the test registry, built from a TestRegistryPanel, an auto-prompt checkbox
 * and OK/Cancel buttons. OK saves the choice through the panel and closes only if the save
 * succeeds; otherwise it restores the previous registry. In the not-cancelable form, Cancel
 * becomes Quit and a one-shot Pulse timer calls pulse, which pings the saved registry, re-arms
 * itself until the ping succeeds, then connects and closes the dialog. The cancelPulse flag is
 * shared by the timer callback and the buttons, so a pulse arriving after OK, Quit or done does
 * nothing.
 */
package com.obvelor.lisa.gui;

import com.obvelor.lisa.coordinator.ServiceName;
import com.obvelor.lisa.coordinator.TestRegistry;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.net.RegistryClient;
import com.obvelor.lisa.test.Environment;
import com.obvelor.util.Pulse;
import com.obvelor.util.PulseCallback;
import com.obvelor.util.swing.ITKODialog;
import com.obvelor.util.swing.OkCancelPanel;
import com.obvelor.util.swing.controls.WindowDragListener;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.rmi.RemoteException;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * dialog for selecting the TestRegistry
 */
public class TestRegistryDialog extends JDialog implements ContextHelpSupport, PulseCallback {
    
    private static final Log log = LogFactory.getLog(TestRegistryDialog.class);
    
	private static final ImageIcon TITLE_ICON = ModuleLegacy.resources.getIcon("lisaframe.icon"); //$NON-NLS-1$
	public static final ImageIcon TITLEPANEL_ICON = ModuleLegacy.resources.getIcon("icon.quick-start-selected"); //$NON-NLS-1$

	/**
	 * Context help manager taken from the main panel, or null when there is none; its text is set
	 * in the constructor and cleared in done or when construction fails.
	 */
	private ContextHelpMgr helper = null;
    private TestRegistryPanel trp;
    /**
     * Raised by OK, Quit and done so that a pending pulse returns without acting or re-arming;
     * lowered again when polling restarts.
     */
    private boolean cancelPulse = false;

    public TestRegistryDialog(Window frame, String title, boolean modal) {
        this(frame, title, modal, false);
    }

	/**
	 * notCancelable turns Cancel into a Quit button and starts the polling timer; in the other
	 * form Cancel simply closes the dialog.
	 */
	public TestRegistryDialog(Window frame, String title, boolean modal, boolean notCancelable) {
		super(frame, title, modal ? Dialog.DEFAULT_MODALITY_TYPE : Dialog.ModalityType.MODELESS);
		if(null == frame) {
			if(log.isDebugEnabled()) {
				log.debug("Debug parent frame for Test Registry dialog", new Exception("Came From"));
            }
		}
        this.setIconImage(TITLE_ICON.getImage());
		WindowDragListener.setupDragAndLook(this);
		try {
			LisaMainPanel lmp = LisaFrame.getLisaMainPanel();
			if (lmp != null) {
				this.helper = lmp.getContextHelpMgr();
			}
			if (this.helper != null) {
				this.helper.setHelpTextIDUntilCleared("gui.help.selectTR"); // $NON-NLS-1$
			}
			String dialogTitle;
			// Edition 6 uses the vsedlg title; any other edition, or no license loaded, uses
			// trdlg.title.
			if (Environment.isLicenseLoaded()) {
				dialogTitle = ModuleLegacy.resources.get(Environment.getEdition() == 6 ? "vsedlg.title" : "trdlg.title");
			} else {
				dialogTitle = ModuleLegacy.resources.get("trdlg.title");
			}
			this.trp = new TestRegistryPanel(dialogTitle);
			ClientUtils.LisaTitlePanel titlePanel = new ClientUtils.LisaTitlePanel(dialogTitle, 0x96);
			titlePanel.setTitleIcon(TITLEPANEL_ICON);
			titlePanel.setFont(titlePanel.getFont().deriveFont(13F));
			OkCancelPanel okc = new OkCancelPanel();
			final JCheckBox autoPrompt = new JCheckBox(ModuleLegacy.resources.get("trdlg.autoprompt.text"));
			autoPrompt.setToolTipText(ModuleLegacy.resources.get("trdlg.autoprompt.tooltip"));
			// The checkbox shows the inverse of the auto-prompt setting, and its listener writes
			// the inverse back, so checked means do not auto-prompt.
			autoPrompt.setSelected(!TestAdmin.isTestRegistryAutoPrompt());
			this.getContentPane().setLayout(new BorderLayout());
			this.getContentPane().add(titlePanel, "North");
			WindowDragListener.setupDrag(titlePanel);
			// gridwidth 0 equals GridBagConstraints.REMAINDER, which ends the row after each
			// component. The strut takes the spare height with weighty 1, and the separator and
			// checkbox follow with weighty 0.
			GridBagConstraints gbc = new GridBagConstraints();
			gbc.fill = GridBagConstraints.BOTH;
			gbc.gridwidth = 0;
			gbc.anchor = GridBagConstraints.WEST;
			gbc.weightx = 1;
			gbc.weighty = 1;
			JPanel strut = new JPanel(null);
			strut.setOpaque(false);
			this.trp.add(strut, gbc);
			gbc.weighty = 0;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			this.trp.add(new JSeparator(), gbc);
			gbc.fill = GridBagConstraints.NONE;
			gbc.weightx = 0;
			this.trp.add(autoPrompt, gbc);
			this.trp.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
			this.getContentPane().add(this.trp, "Center");
			WindowDragListener.setupDrag(this.trp);
			this.getContentPane().add(okc, "South");
			WindowDragListener.setupDrag(okc);
			okc.getOk().addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Raised first so that a pulse firing during the save does nothing. After a
					// failed save the old registry is put back and, for a not-cancelable dialog,
					// polling restarts with a single pending timer.
					TestRegistryDialog.this.cancelPulse = true;
					TestRegistry old = Environment.getTestRegistry();
					if (!TestRegistryDialog.this.trp.saveNewTestRegistry()) {
                        try {
                            if (old != null) {
                                Environment.setTestRegistry(old);
                            }
				        } catch (RuntimeException e1) {
                            // ignored, the previous registry may no longer be reachable
                        }
						if (notCancelable) {
							TestRegistryDialog.this.cancelPulse = false;
							// a pulse still pending would poll as well, so it is dropped and one timer runs
							Pulse.removePulseCallback(TestRegistryDialog.this);
							Pulse.addOneTimer(10, TestRegistryDialog.this);
						}
						return;
					} else {
						TestRegistryDialog.this.done();
					}
				}
			});

			this.getRootPane().setDefaultButton(okc.getOk());
			if (notCancelable) {
				okc.getCancel().setText(ModuleLegacy.resources.get("trdlg.quit.button"));
				okc.getCancel().setToolTipText(ModuleLegacy.resources.get("trdlg.quit.button.tooltip"));
				okc.getCancel().addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						TestRegistryDialog.this.quit();
					}
				});
				Pulse.addOneTimer(10, this);
			} else {
				okc.getCancel().addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						TestRegistryDialog.this.done();
					}
				});
			}
			
			// Enter and Escape map to OK and Cancel, so in the not-cancelable form Escape triggers
			// Quit.
			ITKODialog.assignEnterEscButtons(this.getContentPane(), okc.getOk(), okc.getCancel());

			autoPrompt.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					TestAdmin.setTestRegistryAutoPrompt(!autoPrompt.isSelected());
				}
			});
		} catch (Exception ex) {
			if (this.helper != null) {
				this.helper.clearSetHelpText();
			}
			ex.printStackTrace();
		}
	}

	/**
	 * timer pop, check the connection and if it works, drop out
	 */
	public void pulse() {
		// Returning here does not re-arm the timer, so polling stops for good when the main panel
		// is absent.
		LisaMainPanel lmp = LisaFrame.getLisaMainPanel();
		if (lmp == null) {
			return;
		}
		String testRegistryName = TestAdmin.getSavedTestRegistryName();
		boolean worked = false;
		try {
			// Pings the saved registry name with a timeout argument of 1; any exception leaves
			// worked false.
			RegistryClient registry = new RegistryClient(new ServiceName(testRegistryName));
			worked = registry.pingServerWithTimeout(1);
		} catch (Exception e1) {
		    // the server may not be up yet, do not log
		}
		// Checked after the ping because OK or Quit may have been pressed while the ping was
		// running; returning here also skips the re-arm.
		if (this.cancelPulse) {
			return;
		}
		if (worked) {
			try {
				// Connects on the pulse thread, then closes the dialog on the event thread; if
				// connecting throws anything, polling resumes.
				TestAdmin.setTestRegistry(this.trp, testRegistryName, false);
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						TestRegistryDialog.this.done();
					}
				});
			} catch (Throwable tw) {
				Pulse.addOneTimer(10, this);
			}
		} else {
			Pulse.addOneTimer(10, this);
		}
	}

	/**
	 * not connected and user wants to quit the app
	 */
	private void quit() {
		// Polling pauses while the confirmation is shown. Yes exits on a new thread if there is no
		// frame or closeApplication succeeds; if closeApplication returns false, polling stays
		// paused. No resumes polling.
		this.cancelPulse = true;
		if (LisaGuiPanel.askYesNo(this,
                ModuleLegacy.resources.get("trdlg.quit.prompt.title"),
                ModuleLegacy.resources.get("trdlg.quit.prompt.text"))) {
			LisaFrame lf = LisaFrame.getMe();
			if (lf == null || LisaFrame.getMe().closeApplication()) {
				new Thread(new Runnable() {
					public void run() {
						System.exit(0);
					}
				}, "Closing LISA").start();
			}
		} else {
			this.cancelPulse = false;
			Pulse.addOneTimer(10, this);
		}
	}

	/**
	 * return our local help string
	 * 
	 * @return the value for this class
	 */
	public String getHelpString() {
		return ModuleLegacy.resources.get("gui.help.selectTR"); // $NON-NLS-1$
	}

	/**
	 * typically called after close, cleans up context stuff
	 */
	void done() {
		// Raising cancelPulse here means a pulse already scheduled returns without closing or
		// re-arming.
		this.cancelPulse = true;
		if (this.helper != null) {
			this.helper.clearSetHelpText();
		}
		this.dispose();
	}

}
