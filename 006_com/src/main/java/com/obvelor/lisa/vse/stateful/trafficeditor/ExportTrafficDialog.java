package com.obvelor.lisa.vse.stateful.trafficeditor;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.GuiMenuBar;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.LegacySIManager;
import com.obvelor.lisa.vse.stateful.sieditor.ServiceImageEditor;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.ITKODialog;
import com.obvelor.util.swing.OkCancelPanel;
import com.obvelor.util.swing.controls.BrowseForStreamButton;
import com.obvelor.util.swing.panels.ProcessingCallback;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ExportTrafficDialog extends JDialog {

	/**
	 * Logger
	 */
	protected static Log cat = LogFactory
			.getLog("com.obvelor.lisa.vse.stateful.trafficeditor.ExportTrafficDialog"); //$NON-NLS-1$

	// text strings
	public static final String title = ModuleLegacy.resources.get(
			"vse.trafficeditor.selector.exportlabel", new String[0] //$NON-NLS-1$
	) ;

	private JTextField txtFileName;
	private BrowseForStreamButton dot;
	private JCheckBox verbose;

	public ExportTrafficDialog(final String trafficServiceInfo, final Frame parent) {
		super(parent, title);

		// Size is overridden by pack() at the end of the constructor.
		setSize(new Dimension(60, 40));
		setModal(true);

		// ////////////////////////////////////////////////////////////////////////
		// this panel will collect the export file name from the user

		// create the panel that will collect the file name
		txtFileName = new JTextField(30);
		// The dialog chooses a target file for writing, with classpath and URL sources switched
		// off just below so only the filesystem is offered.
		dot = new BrowseForStreamButton(false, ServiceImageEditor.FILE_FILTER, txtFileName, false);
		dot.setIcons(GuiMenuBar.fileSysIcon, GuiMenuBar.classPathIcon, GuiMenuBar.urlIcon);
		dot.setDoClasspath(false);
		dot.setDoURL(false);

		JPanel pnlMain = new JPanel(new BorderLayout());
		pnlMain.add(new JLabel(ModuleLegacy.resources.get("vse.trafficeditor.selector.export.message", new String[] {})), //$NON-NLS-1$
				BorderLayout.NORTH);

		JPanel pnl = new JPanel();
		pnl.add(txtFileName);
		pnl.add(dot.getComponent());
		pnlMain.add(pnl, BorderLayout.CENTER);

		// create the ok cancel panel that will allow the user to start
		// the export
		OkCancelPanel okc = new OkCancelPanel();

		verbose = new JCheckBox(ModuleLegacy.resources.get("vse.trafficeditor.verbose.label", new String[] { })); //$NON-NLS-1$
		verbose.setToolTipText(ModuleLegacy.resources.get("vse.trafficeditor.verbose.tooltip", new String[] { })); //$NON-NLS-1$
		okc.add(verbose);

		// set the labels
		okc.getOk().setText(
				ModuleLegacy.resources.get("vse.trafficeditor.selector.exportlabel",
						new String[0]));

		// add the action against the okc to verify the information and then
		// export the traffic
		okc.getOk().addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// validate the file name
				String message = null;
				// An empty name gets the "missing name" message; the "export error" prefix at line
				// 609 is added only when a name was entered.
				if (StrUtil.isEmpty(txtFileName.getText())) {
					message = ModuleLegacy.resources.get(
							"vse.trafficeditor.selector.export.missing.name",
							new String[0]);
				} else {
					// Returns null on success; any non-null value is an error text to show.
					message = exportTraffic(trafficServiceInfo, verbose.isSelected());
				}

				// check the result
				if (message == null) {
					LisaGuiPanel.infoMsg(parent, title, ModuleLegacy.resources
							.get("vse.trafficeditor.selector.export.successful",
									new String[0]));
					// The dialog closes only on success, so after an error the user can correct
					// the name and try again.
					done();
				} else {
					if (!StrUtil.isEmpty(txtFileName.getText())) {
						message = ModuleLegacy.resources.get(
								"vse.trafficeditor.selector.export.error",
								new String[0])
								+ message;
					}
					LisaGuiPanel.errorMsg(parent, "", message); //$NON-NLS-1$
				}
			}
		});

		okc.getCancel().addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				done();
			}
		});

		pnlMain.add(okc, BorderLayout.SOUTH);

		ITKODialog.assignEnterEscButtons(pnlMain, okc.getOk(), okc.getCancel());
		this.setContentPane(pnlMain);
		this.pack();
	}

	private String exportTraffic(final String trafficServiceInfo, final boolean verbose) {
		String message = null;
		try {
			// Runs the export behind a processing dialog; any Throwable it throws is caught below
			// and its detail is returned as the error message, and also written to the debug
			// log.
			LisaGuiPanel.doProcessingDialog("", this, ModuleVSE.resources.get("autogen.vse.stateful.trafficeditor.ExportTrafficDialog.str.0", new String[] {}), //$NON-NLS-1$
					new ProcessingCallback() {
						public void doCallback(Object option) throws Throwable {
							// Reads the file name at export time, not at dialog creation.
							LegacySIManager.exportServiceImage(trafficServiceInfo, txtFileName.getText(), verbose);
						}
					}, false);
		} catch (Throwable th) {
			cat.debug(ModuleLegacy.resources.get("vse.trafficeditor.selector.export.error", new String[0]), th); //$NON-NLS-1$
			// The caller adds the error prefix in front of this detail when a file name is present.
			message = th.getMessage() != null ? th.getMessage() : th.toString();
		}
		return message;
	}

	protected void done() {
		this.dispose();
	}

	@NonNls
	public static void main(String[] args) {
		// A standalone test frame; its button does nothing and never opens this dialog.
		JFrame frame = new JFrame("Traffic Import Test"); //$NON-NLS-1$;
		frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		JButton btn = new JButton("Import");  //$NON-NLS-1$;
		btn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {}
		});
		frame.getContentPane().add(btn);
		frame.setSize(640, 480);
		frame.setVisible(true);
	}
}
