/*
 * Shows the wizard step that builds the recorded service on a background thread and then lets the
 * user open or save the results. activate() resets the controls and flags and starts a Worker. The
 * Worker stores the recorded transactions into the service image, reporting to the progress bar
 * and checking the cancel flag, and then writes the virtual service model. It then hands control
 * back to the Swing event thread through markComplete(), which reports success, warnings or the
 * captured error. The cancel flag and the captured exception are the state shared between the two
 * threads. Finish opens whichever editors were ticked, and the save button writes the session to a
 * .vrs file and remembers its folder.
 */
package com.obvelor.lisa.vse.stateful.recorder;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.MultiLineDisplay;
import com.obvelor.lisa.gui.ButtonManager;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.gui.WizardStep;
import com.obvelor.lisa.utils.ui.UIUtils;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.model.ServiceImage;
import com.obvelor.lisa.vse.stateful.protocol.LineJudge;
import com.obvelor.lisa.vse.stateful.protocol.TransactionStore;
import com.obvelor.lisa.vse.stateful.protocol.TransportProtocol;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.TextMessage;
import com.obvelor.util.swing.controls.Label;
import com.obvelor.util.swing.controls.ProgressBar;
import com.obvelor.util.swing.layouts.ExpressionLayout;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

final class BuildProgressPanel extends WizardStep implements ActionListener {
	private static final Log log = LogFactory.getLog(BuildProgressPanel.class.getName());

	private static final TextMessage header = new TextMessage(ModuleLegacy.resources.get("vse.recorder.progress.header"), true);
	
	/**
	 * Preference key for the folder the user last saved a session file to; createFileChooser reads
	 * it and a successful save writes it.
	 */
	static final String RS_FILE_DIR_PREF = "lisa.vse.vrs.file.dir";

	private RecordingWizard wizard;
	private Label status;
	private ProgressBar progress;
	private JCheckBox openSI, openVSM;
	private JButton saveVRS;
	/**
	 * Set on the event thread by the wizard's cancel button and passed to
	 * storeRecordedTransactions on the worker thread; activate clears it for each run.
	 */
	private AtomicBoolean canceled;
	/**
	 * Written by the worker thread and read by markComplete on the event thread; volatile makes
	 * that write visible there, and null means the build succeeded.
	 */
	private volatile Throwable workerException;

	BuildProgressPanel(RecordingWizard wizard) {
		this.wizard = wizard;
		canceled = new AtomicBoolean(false);
		setup();
	}

	private void setup() {
		setLayout(new ExpressionLayout());

		status = new Label();
		progress = new ProgressBar();

		openSI = new JCheckBox(ModuleLegacy.resources.get("vse.recorder.progress.open.si"));
		openVSM = new JCheckBox(ModuleLegacy.resources.get("vse.recorder.progress.open.vsm"));
		saveVRS = new JButton(ModuleLegacy.resources.get("common.save.b"));
		saveVRS = ButtonManager.makeIconButton(
				ModuleLegacy.resources.get("vse.recorder.progress.save.vrs.tip"),
				ModuleLegacy.resources.getIcon("vse.recorder.progress.save.vrs.icon"),
				"saveVRS");

		status.setHorizontalAlignment(SwingConstants.CENTER);
		saveVRS.setEnabled(false);

		add(status, "name = 'status'; place: rx = parent.rx; y = (parent.by / 2) - h - 1");
		add(progress, "name = 'progress'; x = 4; y = status.by + 2; place: rx = parent.rx - 8");
		add(openSI, "name = 'opensi'; size: y = progress.by + 2; place: y = ((openvsm.y - 2) | parent.by) - h");
		add(openVSM, "name = 'openvsm'; size: y = (opensi.by | progress.by) + 2; place: y = parent.by - h");
		add(saveVRS, "name = 'save'; size: y = progress.by + 4; place: x = parent.rx - w; y = parent.by - h");

		setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));

		wizard.getCancel().addActionListener(this);
		wizard.getFinish().addActionListener(this);
		saveVRS.addActionListener(this);
	}

	public Component getHeaderComponent() {
		return header.getComponent();
	}

	public void activate() {
		TransportProtocol protocol = wizard.getTransportProtocol();
		int count = protocol.getLineJudge().getTransactionCount();
		// Which checkboxes appear depends on what the session produces: a service image object, or
		// a non-empty model file name.
		boolean doingVSI = (wizard.getRecordingSession().getServiceImage() != null);
		boolean doingVSM = !StrUtil.isEmpty(wizard.getRecordingSession().getModelFileName());

		progress.setMinimum(0);
		// The bar spans zero to the line judge's transaction count.
		progress.setMaximum(count);
		progress.setValue(0);
		status.setText(ModuleLegacy.resources.get("vse.recorder.progress.status.working"));

		// Both options stay disabled until markComplete enables them after a successful build.
		openSI.setEnabled(false);
		openSI.setVisible(doingVSI);

		openVSM.setEnabled(false);
		openVSM.setVisible(doingVSM);

		saveVRS.setEnabled(false);

		wizard.getFirst().setEnabled(false);
		wizard.getPrev().setEnabled(false);
		// Navigation stays locked while the worker runs; of these, markComplete re-enables only
		// Finish, and only on success.
		wizard.getFinish().setEnabled(false);

		// Cleared on every activation so a cancel or error from an earlier run does not carry
		// over.
		canceled.set(false);
		workerException = null;

		setCursor(Cursor.getPredefinedCursor((Cursor.WAIT_CURSOR)));

		// Keeps the event thread free; the worker posts markComplete back through invokeLater.
		new Thread(new Worker()).start();
	}

	private void markComplete() {
		setCursor(Cursor.getPredefinedCursor((Cursor.DEFAULT_CURSOR)));

		if(workerException == null) {
			status.setText(ModuleLegacy.resources.get("vse.recorder.progress.status.complete"));
			wizard.getFinish().setEnabled(true);
			openSI.setEnabled(true);
			openVSM.setEnabled(true);

			handleAnyWarnings();
		}
		else {
			status.setText(ModuleLegacy.resources.get("vse.recorder.progress.status.problem"));
			LisaGuiPanel.errorMsg(this, VSERecorderAction.TITLE, ModuleVSE.resources.get("autogen.vse.stateful.recorder.BuildProgressPanel.str.1"), workerException);
		}

		// Enabled on both paths, so the session can still be saved after a failed build.
		saveVRS.setEnabled(true);
	}

	/**
	 * Builds a comma-separated list of the ids the session reports, logs it, and shows it in a
	 * warning dialog; for ids 3 and 7 the text is "3, 7". An empty list shows nothing.
	 */
	private void handleAnyWarnings() {
		List<Long> convertedTxns = wizard.getRecordingSession().getUpdatedForBodyTypeIds();
		if(convertedTxns.size() > 0) {
			StringBuilder buffer = new StringBuilder();
			for(Long id : convertedTxns) {
				// The separator goes only before the second and later ids.
				if(buffer.length() > 0) {
					buffer.append(", ");
				}
				buffer.append(id);
			}

			String idText = buffer.toString();

			JPanel panel = new JPanel(new ExpressionLayout());
			JLabel label = new JLabel(ModuleLegacy.resources.get("vsi.manager.converted.txns.ui"));
			MultiLineDisplay ids = new MultiLineDisplay(idText);

			log.warn(ModuleLegacy.resources.get("vsi.manager.converted.txns") + " " + idText);

			panel.add(label, "name = 'l'");
			panel.add(ids, "name = 'ids'; x = 32; y = l.by + 16; place: rx = parent.rx; by = parent.by");

			JOptionPane.showMessageDialog(this, panel, VSERecorderAction.TITLE, JOptionPane.WARNING_MESSAGE);
		}
	}

	/**
	 * Always true: this step has nothing of its own to store.
	 */
	public boolean save() {
		return true;
	}

	/**
	 * One listener serves all three sources, which are told apart by identity.
	 */
	public void actionPerformed(ActionEvent event) {
		Object source = event.getSource();
		if(source == wizard.getCancel()) {
			// Only raises the flag; stopping is left to the worker's code.
			canceled.set(true);
		}
		else if(source == wizard.getFinish()) {
			openRequestedItems();
		}
		else if(source == saveVRS) {
			saveRecordingSession();
		}
	}

	private void openRequestedItems() {
		LisaFrame.getLisaMainPanel().refreshProjectPanel();

		// The model editor opens only when its checkbox is both shown and ticked; the service
		// image editor is opened later on the event queue.
		if(openVSM.isVisible() && openVSM.isSelected()) {
			LisaFrame.getLisaMainPanel().setVSEModelEditorTTPanel(wizard.getRecordingSession().getModelFileName());
		}

		if(openSI.isSelected()) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					// The file name is read when the runnable runs, not when it is queued.
					String vsiSource = wizard.getRecordingSession().getServiceImageFileName();
					UIUtils.setServiceImageEditorPanel(vsiSource);
				}
			});
		}
	}

	private void saveRecordingSession() {
		JFileChooser chooser = createFileChooser(
				ModuleLegacy.resources.get("vse.recorder.progress.save.vrs.title"),
				JFileChooser.SAVE_DIALOG
		);

		if(chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
			try {
				File file = chooser.getSelectedFile();
				// A null or folder selection saves nothing.
				if(file == null || file.isDirectory()) {
					return;
				}

				String name = file.getName();
				// The check ignores case: "capture" becomes "capture.vrs", while "CAPTURE.VRS" is
				// kept as is.
				if(!name.toLowerCase().endsWith(".vrs")) {
					file = new File(file.getParentFile(), name + ".vrs");
				}

				// Short-circuit: a new file is written without asking, and an existing one only
				// after the user confirms.
				if(!file.exists() ||
						LisaGuiPanel.askYesNo(
								this,
								ModuleLegacy.resources.get("vse.recorder.progress.save.vrs.title"),
								ModuleLegacy.resources.get("vse.recorder.progress.save.vrs.confirm.replace"))) {
					wizard.getRecordingSession().writeXML(file);

					// Save the directory user last wrote to
					LisaPrefs.setPersistentPref(RS_FILE_DIR_PREF, file.getParentFile().getAbsolutePath());
				}
			}
			catch(Throwable th) {
				// Any failure, including one from writeXML, shows this generic message; the
				// exception is not shown or logged.
				LisaGuiPanel.errorMsg(
						this,
						ModuleLegacy.resources.get("vse.recorder.progress.save.vrs.title"),
						ModuleLegacy.resources.get("vse.recorder.progress.save.vrs.error"));
			}
		}
	}

	/**
	 * Static, so it needs no panel instance. It opens in the remembered folder, or in the working
	 * directory when none is stored.
	 */
	static JFileChooser createFileChooser(String title, int type) {
		String dir = (String)LisaPrefs.getPersistentPref(RS_FILE_DIR_PREF);
		JFileChooser result = new JFileChooser(dir == null ? System.getProperty("user.dir") : dir);
		result.setDialogTitle(title);
		result.setDialogType(type);
		result.setFileFilter(new FileFilter() {
			public boolean accept(File file) {
				// Folders are accepted so the user can browse through them.
				return file.isDirectory() || file.getName().toLowerCase().endsWith(".vrs");
			}

			public String getDescription() {
				return ModuleLegacy.resources.get("vse.recorder.progress.save.vrs.desc");
			}
		});
		result.setMultiSelectionEnabled(false);
		return result;
	}

	/**
	 * Transactions are stored only when a service image exists, and the model is written in every
	 * case that gets that far. Any throwable is kept in workerException rather than thrown, and
	 * markComplete is queued whether the run succeeded or failed.
	 */
	private final class Worker implements Runnable {
		public void run() {
			try {
				RecordingSession session = wizard.getRecordingSession();
				ServiceImage serviceImage = session.getServiceImage();

				if(serviceImage != null) {
					serviceImage.setLastModified(new Date());
					try {
						session.storeRecordedTransactions(progress, canceled, wizard.getCancel());
					}
					catch(Throwable th) {
						// Closes the store before rethrowing so a failed store is not left open;
						// the outer catch then records the error and skips the model write.
						closeTransactionStore(session);
						throw th;
					}
				}

				// close the associated transaction store if one is open
				closeTransactionStore(session);

				// Runs after the store is closed, and runs even when there is no service image.
				session.writeVirtualServiceModel();
			}
			catch(Throwable th) {
				workerException = th;
			}

			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					markComplete();
				}
			});
		}

		/**
		 * Checks each level for null, so a session without a protocol, judge or store is skipped
		 * quietly.
		 */
		private void closeTransactionStore(RecordingSession session) {
			TransportProtocol tp = session.getTransportProtocol();
			if(tp != null) {
				LineJudge lj = tp.getLineJudge();
				if(lj != null) {
					TransactionStore ts = lj.getTransactionStore();
					if(ts != null) {
						ts.close();
					}
				}
			}
		}
	}
}
