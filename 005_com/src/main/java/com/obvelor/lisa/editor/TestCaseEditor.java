package com.obvelor.lisa.editor;

import com.obvelor.lisa.acl.standards.permissions.shared.ITKOActivity;
import com.obvelor.lisa.app.helpers.ModuleUtils;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.helpers.MobileHelper;
import com.obvelor.lisa.editor.model.ModelEditor;
import com.obvelor.lisa.gui.GuiMenuBar;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.LisaMainPanel;
import com.obvelor.lisa.test.Configuration;
import com.obvelor.lisa.test.LisaSecurityManager;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestCaseDocument;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.util.SimpleFileFilter;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.swing.LisaFrameBase;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The editor tab of a test case (or virtual service model) file: it loads the file into a
 * TestCaseInfo, shows it in a ModelEditor and writes it back on save.
 */
public class TestCaseEditor extends LisaGuiPanel {

	private static final long serialVersionUID = 1L;

	private static final Log log = LogFactory.getLog(TestCaseEditor.class);

	/** the filter of test case files */
	public static final SimpleFileFilter fileFilter = TestCaseTypeData.getFileFilterForType(TestCaseTypeData.Type.TEST_CASE);

	private static final List<TestCaseEditor> openEditors = new CopyOnWriteArrayList<TestCaseEditor>();
	private static TestCaseEditor showingInstance;
	private static Configuration currentConfiguration;

	private final TestCaseTypeData.Type type;
	private final String fileName;
	private final String id;
	private TestCaseInfo tci;
	private ModelEditor modelEditor;
	private WalkThruPanel itr;
	private boolean closed;

	/**
	 * Open a test case file.
	 * @param type kind of document
	 * @param fileName the file
	 * @param createAnyway open even if another editor has the file open
	 * @param activeConfiguration name of the configuration to load with, or null
	 * @param dir project directory, or null to take it from the test case
	 */
	public TestCaseEditor(TestCaseTypeData.Type type, String fileName, boolean createAnyway, String activeConfiguration, File dir)
			throws TestDefException {
		this.type = type == null ? TestCaseTypeData.Type.TEST_CASE : type;
		this.fileName = fileName;
		this.id = new File(fileName).getAbsolutePath();
		if (!createAnyway && findExistingEditor(fileName) != null) {
			closed = true;
			return;
		}
		TestCaseDocument doc;
		try {
			doc = TestCase.openTestCaseDoc(fileName, this.type);
		} catch (IOException | org.xml.sax.SAXException e) {
			throw new TestDefException(fileName, e.getMessage(), e);
		}
		TestCase tc = TestCase.loadTestCase(doc, activeConfiguration, this.type);
		tci = TestCaseInfo.createTestCaseInfo(tc);
		tci.setTestCaseType(this.type);
		tci.setTestCaseFileName(fileName);
		if (dir != null)
			tci.setProjectRoot(dir.getAbsolutePath());
		if (currentConfiguration != null)
			tci.setConfig(currentConfiguration);
		modelEditor = new ModelEditor(tci);
		setLayout(new BorderLayout());
		add(modelEditor, BorderLayout.CENTER);
		openEditors.add(this);
		showingInstance = this;
	}

	/* ---------------- statics ---------------- */

	/** The test case editor last opened or shown, or null. */
	public static TestCaseEditor getShowingInstance() {
		if (showingInstance != null && showingInstance.closed)
			showingInstance = null;
		return showingInstance;
	}

	/** Make an editor the one being shown. */
	public static void setShowingInstance(TestCaseEditor tce) {
		showingInstance = tce;
	}

	/** The window recorders and dialogs of the showing editor belong to. */
	public static Frame getCurrentRecorderFrame() {
		TestCaseEditor tce = getShowingInstance();
		if (tce != null) {
			Frame f = (Frame)SwingUtilities.getAncestorOfClass(Frame.class, tce);
			if (f != null)
				return f;
		}
		return LisaFrameBase.getInstance();
	}

	/** Whether the Web 2.0 steps are installed. */
	public static boolean shouldEnableWeb20() {
		try {
			Class.forName("com.obvelor.lisa.web20.Web20Node", false, TestCaseEditor.class.getClassLoader());
			return true;
		} catch (ClassNotFoundException | LinkageError e) {
			return false;
		}
	}

	/** The configuration the open editors run with, or null for their own. */
	public static Configuration getCurrentConfiguration() {
		return currentConfiguration;
	}

	/** Set the configuration of the open editors. */
	public static void setCurrentConfiguration(Configuration config) {
		currentConfiguration = config;
		for (TestCaseEditor tce : openEditors)
			if (tce.tci != null)
				tce.tci.setConfig(config);
	}

	/**
	 * Ask the user for a test case document.
	 * @param streamType StreamHelp.FILE_SYSTEM (or BROWSE) for a file chooser, else a location to type
	 * @return the file name or location, or null if cancelled
	 */
	public static String fileOpen(int streamType, TestCaseTypeData.Type type) {
		Component owner = LisaFrameBase.getInstance();
		if (streamType == StreamHelp.FILE_SYSTEM || streamType == StreamHelp.BROWSE) {
			JFileChooser fc = new JFileChooser();
			fc.setFileFilter(TestCaseTypeData.getFileFilterForType(type));
			if (fc.showOpenDialog(owner) != JFileChooser.APPROVE_OPTION || fc.getSelectedFile() == null)
				return null;
			return fc.getSelectedFile().getAbsolutePath();
		}
		String loc = JOptionPane.showInputDialog(owner, TestCaseTypeData.getTestCaseTypeData(type).getDocTag());
		return (loc == null || loc.trim().length() == 0) ? null : loc.trim();
	}

	/** Open a test case file in an editor tab. */
	public static TestCaseEditor showEditor(String file) {
		return GuiMenuBar.loadTestCaseIntoEditor(file);
	}

	/**
	 * Ask the user to choose a step of a test case.
	 * @param owner parent of the dialog
	 * @param title dialog title
	 * @param msg question
	 * @param tci the test case
	 * @param def step chosen first, or null
	 * @return the chosen step, or null if cancelled
	 */
	public static TestNodeInfo askUserForTestNode(Component owner, String title, String msg, TestCaseInfo tci, TestNodeInfo def) {
		List<TestNodeInfo> l = tci.getVisibleNodes();
		if (l.isEmpty())
			return null;
		Object[] choices = l.toArray();
		Object o = JOptionPane.showInputDialog(owner, msg, title, JOptionPane.QUESTION_MESSAGE, null, choices,
			def != null && l.contains(def) ? def : choices[0]);
		return (TestNodeInfo)o;
	}

	/* ---------------- instance ---------------- */

	public TestCaseInfo getTestCaseInfo() {
		return tci;
	}

	public ModelEditor getModelEditor() {
		return modelEditor;
	}

	/** The open editor of a file, other than this one, or null. */
	public TestCaseEditor findExistingEditor(String file) {
		String abs = new File(file).getAbsolutePath();
		for (TestCaseEditor tce : openEditors)
			if (tce != this && !tce.closed && abs.equals(tce.id))
				return tce;
		return null;
	}

	public boolean isClosed() {
		return closed;
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return tci == null ? new File(fileName).getName() : tci.getName();
	}

	public String getTCFileName() {
		return fileName;
	}

	public String getFileName() {
		return fileName;
	}

	public String getAppName() {
		return getTitle();
	}

	public String getContextHelpPage() {
		return "TestCaseEditor";
	}

	public LisaMainPanel getLisaMainPanel() {
		return LisaFrame.getLisaMainPanel();
	}

	/** A web recorder closed: show the steps it added and make this the editor shown. */
	public void postRecorder(JDialog recorder) {
		postRecording();
	}

	/** The Web 2.0 recorder saved its steps into the test case. */
	public void postWeb20Recorder() {
		postRecording();
	}

	/** A mobile recorder closed: show the steps it added. */
	public void postMobileRecorder(AbstractMobileRecorder recorder) {
		postRecording();
	}

	private void postRecording() {
		if (tci != null)
			tci.setChanged(true);
		showingInstance = this;
		refresh();
	}

	/**
	 * The Actions menu of this tab: the items opening the interactive test run and the mobile
	 * recorder, then the run's own commands once it is open.
	 */
	public void add2CommandsMenu(JMenu commandsMenu) {
		JMenuItem open = new JMenuItem(WalkThruPanel.title);
		open.setEnabled(tci != null && LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.EXECUTE_ITR, false));
		open.addActionListener(e -> openITR());
		commandsMenu.add(open);
		MobileHelper mobile = ModuleUtils.getModuleHelper(MobileHelper.class);
		if (mobile != null) {
			JMenuItem record = new JMenuItem(ModuleCore.resources.get("editor.mobile.recorder"));
			record.setEnabled(tci != null);
			record.addActionListener(e -> mobile.createMobileRecorder(getCurrentRecorderFrame(), this).setup());
			commandsMenu.add(record);
		}
		if (itr != null) {
			commandsMenu.addSeparator();
			itr.add2CommandsMenu(commandsMenu);
		}
	}

	/** Show the interactive test run of this test case in the model editor's tray; a run opened before goes on. */
	public WalkThruPanel openITR() {
		if (itr == null) {
			itr = new WalkThruPanel();
			itr.setEditorTarget(tci, null);
		}
		modelEditor.showEditor(WalkThruPanel.title, itr);
		GuiMenuBar.resetActionsMenu();
		return itr;
	}

	/** Reload the model view from the test case. */
	public void refresh() {
		if (modelEditor != null)
			modelEditor.refresh();
	}

	/** Whether the element editor now shown holds entries that are not valid. */
	public boolean isAnyEditorInvalid() {
		if (modelEditor == null || modelEditor.getShownController() == null)
			return false;
		return modelEditor.getShownController().isEditorValid() != null;
	}

	protected boolean hasChanged() {
		return tci != null && tci.hasChanged();
	}

	/** Save the shown editor's entries and write the file. */
	public boolean save() {
		if (tci == null)
			return false;
		if (modelEditor != null && modelEditor.getShownController() != null) {
			Controller c = modelEditor.getShownController();
			if (c.isEditorValid() != null)
				return false;
			c.save();
		}
		try (PrintWriter pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(fileName), "UTF-8"))) {
			tci.writeXML(pw);
			if (pw.checkError())
				throw new IOException("Write failed: " + fileName);
		} catch (IOException e) {
			log.error("Cannot write " + fileName, e);
			return false;
		}
		tci.setChanged(false);
		return true;
	}

	public boolean closePanel(boolean force) {
		if (!force && hasChanged()) {
			int a = JOptionPane.showConfirmDialog(this, getTitle(), getTitle(), JOptionPane.YES_NO_CANCEL_OPTION);
			if (a == JOptionPane.CANCEL_OPTION || a == JOptionPane.CLOSED_OPTION)
				return false;
			if (a == JOptionPane.YES_OPTION && !save())
				return false;
		}
		if (modelEditor != null)
			modelEditor.closeTray();
		if (itr != null)
			itr.destroy();
		closed = true;
		openEditors.remove(this);
		if (showingInstance == this)
			showingInstance = null;
		destroy();
		return true;
	}
}
