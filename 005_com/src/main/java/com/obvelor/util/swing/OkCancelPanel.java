/*
 * Builds a centered panel with OK and Cancel buttons whose own listeners record which one was
 * clicked last and, when a dialog has been set with setActOnDialog, dispose it. Callers can
 * register one listener on both buttons through the constructor, plus an extra Cancel-only
 * listener. They read the outcome afterward with isOKed and isCanceled.
 */
package com.obvelor.util.swing;

import com.obvelor.util.StrUtil;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Readies an OK Cancel Panel for you.
 */
public class OkCancelPanel
		extends
			JPanel {

	private JButton ok = null;
	private JButton cancel = null;
	private JDialog actOnDlg;
	private boolean okLastClicked;
	/**
	 * Starts true, so a dialog closed without clicking either button reads as canceled.
	 */
	private boolean cancelLastClicked = true;

	public OkCancelPanel(ActionListener getsEvents) {
		init(getsEvents);
	}

	public OkCancelPanel() {
		init(null);
	}

	/**
	 * @param cancelAction also performed when Cancel is clicked
	 */
	public OkCancelPanel(ActionListener getsEvents, ActionListener cancelAction) {
		init(getsEvents);
		cancel.addActionListener(cancelAction);
	}

	/**
	 * Will make this act on the UI Dialog: it is disposed when OK or Cancel
	 * is clicked.
	 * 
	 * @param dlg
	 */
	public void setActOnDialog(JDialog dlg) {
		this.actOnDlg = dlg;
	}

	public JButton getOk() {
		return ok;
	}

	public JButton getCancel() {
		return cancel;
	}

	public boolean isOKed() {
		return okLastClicked;
	}

	public boolean isCanceled() {
		return cancelLastClicked;
	}

	private void init(ActionListener getsEvents) {
		try {
			ok = new JButton(StrUtil.get("common.ok.b", "OK"));
			ok.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent event) {
					okLastClicked = true;
					cancelLastClicked = false;
					if (actOnDlg != null) {
						// Disposal is queued on the event thread instead of done directly, so it
						// happens after the current click has finished being delivered to the
						// button's listeners.
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								actOnDlg.dispose();
							}
						});
					}
				}
			});
			cancel = new JButton(StrUtil.get("common.cancel.b", "Cancel"));
			cancel.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent event) {
					okLastClicked = false;
					cancelLastClicked = true;
					if (actOnDlg != null) {
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								actOnDlg.dispose();
							}
						});
					}
				}
			});
			setLayout(new FlowLayout(FlowLayout.CENTER));
			add(ok);
			add(cancel);

			if (getsEvents != null) {
				ok.addActionListener(getsEvents);
				cancel.addActionListener(getsEvents);
			}

			// Enter triggers OK, Escape triggers Cancel
			ITKODialog.addEnterToButton(ok);
			ITKODialog.addEscToButton(cancel);

		} catch (Exception ex) {
			// Any failure while building the buttons is only printed, and the constructor then
			// returns normally.
			ex.printStackTrace();
		}
	}
}
