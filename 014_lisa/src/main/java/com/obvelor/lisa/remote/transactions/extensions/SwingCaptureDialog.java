/*
 * Builds a defect ticket from a modal Swing form and an optional snapshot of the window it was
 * opened over, then sends it through JMSAgentClient. install registers a global AWT mouse listener
 * once; an Alt-press then finds the root window and calls activate, which opens the form only
 * while JMSAgentClient reports a connection. setup lays out the fields and wires two buttons: one
 * flips the static recording flag read by isRecording, the other fills a Ticket and submits it.
 * The recording flag and the last entered email are static, so they carry over from one dialog
 * instance to the next.
 */
package com.obvelor.lisa.remote.transactions.extensions;

import com.obvelor.lisa.remote.capture.Ticket;
import com.obvelor.lisa.remote.plumbing.JMSAgentClient;
import com.obvelor.lisa.remote.transactions.interceptors.GUIInterceptor;
import com.obvelor.lisa.remote.utils.GUIUtils;
import com.obvelor.lisa.remote.utils.Log;
import com.obvelor.lisa.remote.utils.UUID;
import com.obvelor.lisa.remote.utils.VersionUtils;
import com.sun.java.swing.plaf.windows.WindowsLookAndFeel;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class SwingCaptureDialog extends JDialog {

	private static final long serialVersionUID = 1L;
	/**
	 * Guards install so the AWT listener is added on the first call only.
	 */
	private static boolean s_installed = false;
	/**
	 * Process-wide recording state, toggled by the record button and exposed through isRecording;
	 * it outlives each dialog.
	 */
	private static boolean s_recording = false;
	/**
	 * Email from the last submit, pre-filled into the next dialog.
	 */
	private static String s_cachedEmail = "";

	private JTextField m_title = new JTextField();
	private JTextField m_email = new JTextField();
	private JTextField m_external = new JTextField();
	private JComboBox m_severity = new JComboBox();
	private JTextArea m_description = new JTextArea();
	private JButton m_submit = new JButton("Submit");
	/**
	 * The label reflects the recording state at the moment this dialog is constructed.
	 */
	private JButton m_record = new JButton(s_recording ? "Stop Recording" : "Start Recording");
	private JCheckBox m_screenshot = new JCheckBox("Take Screenshot");

	public static void install() {
		if (!s_installed) {
			s_installed = true;

			// Alt + mouse press on any frame or dialog opens the capture dialog
			Toolkit.getDefaultToolkit().addAWTEventListener(new AWTEventListener() {
				public void eventDispatched(AWTEvent event) {
					if (event.getID() == MouseEvent.MOUSE_PRESSED) {
						// Uses the extended modifiers, so Alt must be held at the moment of the
						// press; the source must be a Component before getRoot can be used.
						if ((((MouseEvent) event).getModifiersEx() & MouseEvent.ALT_DOWN_MASK) == MouseEvent.ALT_DOWN_MASK && event.getSource() instanceof Component) {
							// getRoot walks up to the top-level container, so a press on any
							// nested widget opens a dialog owned by its window.
							Component c = SwingUtilities.getRoot((Component) event.getSource());

							// A root that is neither a JFrame nor a JDialog is ignored.
							if (c instanceof JFrame) activate((JFrame) c);
							if (c instanceof JDialog) activate((JDialog) c);
						}
					}
				}
			}, AWTEvent.MOUSE_EVENT_MASK);
		}
	}

	public static boolean isRecording() {
		return s_recording;
	}

	/**
	 * Opens nothing when JMSAgentClient is not connected; the dialog is modal, so setVisible
	 * blocks until it is hidden or disposed.
	 */
	public static void activate(JFrame frame) {
		if (JMSAgentClient.isConnected()) {
			JDialog dlg = new SwingCaptureDialog(frame, "LISA Pathfinder Pro");
			dlg.setPreferredSize(new Dimension(400, 400));
			dlg.pack();
			dlg.setVisible(true);
		}
	}

	/**
	 * Dialog-owned counterpart of the frame variant, with the same connection check and 400 by 400
	 * size.
	 */
	public static void activate(JDialog dialog) {
		if (JMSAgentClient.isConnected()) {
			JDialog dlg = new SwingCaptureDialog(dialog, "LISA Pathfinder Pro");
			dlg.setPreferredSize(new Dimension(400, 400));
			dlg.pack();
			dlg.setVisible(true);
		}
	}

	public SwingCaptureDialog(JFrame frame, String title) {
		super(frame, title, true);
		setup(frame);
	}

	public SwingCaptureDialog(JDialog dialog, String title) {
		super(dialog, title, true);
		setup(dialog);
	}

	/**
	 * owner is captured by the submit listener as the component to snapshot; it is null when the
	 * dialog is launched from main.
	 */
	private void setup(final Component owner) {
		// The screenshot option starts checked.
		m_screenshot.setSelected(true);
		m_severity.addItem("Low");
		m_severity.addItem("Medium");
		m_severity.addItem("High");
		m_severity.addItem("Critical");
		m_description.setRows(5);
		m_email.setText(s_cachedEmail);

		JPanel content = new JPanel();
		content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
		content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		// Each label goes into its own BorderLayout panel at WEST, so it sits left-aligned on its
		// own row above its field in the vertical BoxLayout.
		JPanel p = new JPanel(new BorderLayout());
		JLabel lbl = new JLabel("Title:");
		lbl.setToolTipText("Enter a title for this case");
		m_title.setToolTipText("Enter a title for this case");
		p.add(lbl, BorderLayout.WEST);
		content.add(p);
		content.add(m_title);

		p = new JPanel(new BorderLayout());
		lbl = new JLabel("Email:");
		lbl.setToolTipText("Enter your email address");
		m_email.setToolTipText("Enter your email address");
		p.add(lbl, BorderLayout.WEST);
		content.add(p);
		content.add(m_email);

		p = new JPanel(new BorderLayout());
		lbl = new JLabel("External Defect Tracking Num:");
		lbl.setToolTipText("If you use a defect tracking system, " + "put the tracking code for this defect here so they are linked.");
		m_external.setToolTipText("If you use a defect tracking system, " + "put the tracking code for this defect here so they are linked.");
		p.add(lbl, BorderLayout.WEST);
		content.add(p);
		content.add(m_external);

		p = new JPanel(new BorderLayout());
		lbl = new JLabel("Severity:");
		p.add(lbl, BorderLayout.WEST);
		content.add(p);
		content.add(m_severity);

		p = new JPanel(new BorderLayout());
		lbl = new JLabel("Description:");
		lbl.setToolTipText("Enter a description for the defect");
		m_description.setToolTipText("Enter a description for the defect");
		p.add(lbl, BorderLayout.WEST);
		content.add(p);
		content.add(new JScrollPane(m_description));

		JPanel buttons = new JPanel(new BorderLayout());
		buttons.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
		buttons.add(m_screenshot, BorderLayout.WEST);
		buttons.add(m_record, BorderLayout.CENTER);
		buttons.add(m_submit, BorderLayout.EAST);

		content.add(buttons);

		this.setContentPane(content);

		m_record.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Toggling closes the dialog without submitting; the next Alt-press opens a dialog
				// whose button shows the new state.
				if (s_recording) {
					s_recording = false;
					m_record.setText("Start Recording");
				} else {
					s_recording = true;
					m_record.setText("Stop Recording");
				}
				SwingCaptureDialog.this.dispose();
			}
		});

		m_submit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Cached before the ticket is built, so the email is kept even if sending fails.
				s_cachedEmail = m_email.getText();
				// Hidden before the snapshot is taken and before the message boxes that follow.
				SwingCaptureDialog.this.setVisible(false);

				try {
					Ticket ticket = new Ticket();
					ticket.setTicketId(UUID.newUUID());
					ticket.setSessionId(GUIInterceptor.getSessionId());
					ticket.setCaptureTime(new Date());
					ticket.setDefectId(m_external.getText());
					ticket.setCustomerId("");
					ticket.setReporterId("");
					ticket.setReporterEmail(m_email.getText());
					ticket.setStatus(1);
					// The combo index is sent as is: Low gives 0, Medium 1, High 2, Critical 3.
					ticket.setSeverity(m_severity.getSelectedIndex());
					ticket.setTitle(m_title.getText());
					ticket.setComponent("");
					ticket.setDescription(m_description.getText());
					// An empty string is stored when the box is unchecked.
					ticket.setScreenshot(m_screenshot.isSelected() ? GUIUtils.swingSnapshot(owner, false, -1, -1) : "");
					JMSAgentClient.sendTicket(ticket);
					JOptionPane.showMessageDialog(null, "Your ticket has been submitted");
				} catch (Exception ex) {
					// Any failure while building or sending is logged and shown to the user; the
					// dialog is disposed in both cases.
					Log.getLogger().error("submitTicket", ex);
					JOptionPane.showMessageDialog(null, "Your ticket has not been been submitted (" + ex + ")");
				}
				SwingCaptureDialog.this.dispose();
			}
		});
	}

	/**
	 * Standalone launch: picks a look and feel, then opens the dialog with no owner, which appears
	 * only if the agent client is connected.
	 */
	public static void main(String args[]) throws Exception {
		// Nimbus is chosen for minor above 6, or for minor above 5 with revision above 9, e.g.
		// 1.6.0_10; on other versions the Windows look and feel is used on
		// Windows.
		if (VersionUtils.getMinorVersion() > 6 || (VersionUtils.getMinorVersion() > 5 && VersionUtils.getRevision() > 9)) {
			UIManager.setLookAndFeel("com.sun.java.swing.plaf.nimbus.NimbusLookAndFeel");
		} else {
			System.out.println("JRE 1.6.0_10 or greater is recommended to run the Dev Console...");
			if (VersionUtils.isWindows()) {
				UIManager.setLookAndFeel(new WindowsLookAndFeel());
			}
		}
		// The cast selects the JFrame overload of activate for the null argument.
		SwingCaptureDialog.activate((JFrame) null);
	}

}
