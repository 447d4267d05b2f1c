/*
 * Modal dialog with two tabs: one turns a Selenium JSON script into test case content, the other
 * writes the test case back out as such a script. On the import tab, choosing a file loads its
 * text into jsonEditor. Build then parses the editor text and adds either one step per command or
 * a single script node, keeping the parsed script in a field that the summary dialog reads
 * afterwards. On the export tab, Save walks the visible nodes in order and writes a script file.
 * Every way out of the dialog disposes it first and then calls postSeleniumDialog on the model
 * editor.
 */
package com.obvelor.lisa.glass;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.editor.AbstractSeleniumDlg;
import com.obvelor.lisa.editor.TestCaseEditor;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.gui.GuiMenuBar;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.utils.LisaBrowseForStreamButton;
import com.obvelor.util.SimpleFileFilter;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.module.ModuleITKOUtils;
import com.obvelor.util.swing.GridPanel;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.panels.ProcessingCallback;
import com.obvelor.util.swing.panels.ProcessingDialogCancelledException;
import com.sebuilder.interpreter.Script;
import com.sebuilder.interpreter.Step;
import com.sebuilder.interpreter.factory.ScriptFactory;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

import org.json.JSONObject;

public class SeleniumDlg extends AbstractSeleniumDlg {

    @NonNls
    public static final String copyrightNotice = "Copyright 2014 Example Vendor.  All rights reserved";

    @NonNls
    public static final String CLASS = "com.obvelor.lisa.glass.SeleniumDlg";

	/**
	 * Highest script format version the summary treats as supported. A parsed script with a larger
	 * formatVersion is shown in red with an error text.
	 */
	public static final int SELENIUM_JSON_FORMAT_VERSION = 2;
	public static final String SELENIUM_SUITE_SCRIPT = "suite";
	public static final String SELENIUM_SCRIPT = "script";
	public static final String SELENIUM_SCRIPT_TEXT_TAG = "text";
	public static final String SELENIUM_SCRIPT_PRINT_STEPNAME = "print";
	/**
	 * Prefix of the text placed in each pseudo print step during export.
	 */
	public static final String PSEUDO_PRINT_TEXT = GlassModule.resources.get("com.obvelor.lisa.glass.selenium.pseudo.print.text.1");
	/**
	 * Key under which export stores, in each step's JSON, the uid of the node that step came from.
	 */
	public static final String LISA_STEPNAME_JSON_KEY = "lisa";
	
	/**
	 * One parser shared by all instances, used during export to turn each JSON object into a Step.
	 */
	private static ScriptFactory scriptFactory = new ScriptFactory();
	
	private String dlgTitle = GlassModule.resources.get("com.obvelor.lisa.glass.selenium.title");
	
	private TestCaseEditor tce;
	private TestCaseInfo tci;
	private TestExec ts;
	
	private JPanel importPanel;
	private JPanel exportPanel;
	
	private PrefillCombo importJsonPath;
	private PrefillCombo exportJsonPath;
	private JComboBox<String> stepTypes;
	
	/**
	 * Set by the build callback and read afterwards by showSummaryDlg. It is null before any build
	 * and when getScript returned null.
	 */
	private Script script;
	private JTabbedPane tabs;
	private SeleniumJSONEditor jsonEditor;
	private Dimension initDlgSize;

	/**
	 * Index 0 builds one step per script command and index 1 builds a single script node. doBuild
	 * and showSummaryDlg compare the selected item against these exact strings.
	 */
	private static final String[] typeStrs = new String[] { 
			GlassModule.resources.get("com.obvelor.lisa.glass.selenium.step.name"),
			GlassModule.resources.get("com.obvelor.lisa.glass.seleniumscript.name")
	};

	/**
	 * Reads the test case info and its TestExec once, from the editor, so tce must already hold
	 * test case info.
	 */
	public SeleniumDlg(TestCaseEditor tce) {
    	this.tce = tce;
    	this.tci = tce.getTestCaseInfo();
    	this.ts = tci.getTestExec();
	}

	@Override
	public void setup() {
    	// Closing the window goes through close(), so the model editor is notified just as it is
    	// on Cancel.
    	addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				close();
			}	
    	});
    	// The owner must be a Frame, because the next statement casts it in order to set the
    	// window icon.
    	setTitle(dlgTitle);
    	((Frame) getOwner()).setIconImage(GlassModule.resources.getIcon("icon.tctree.commandexenode").getImage());
    	setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
    	
    	/** Import panel **/
		importPanel = new JPanel();
		importPanel.setLayout(new BoxLayout(importPanel, BoxLayout.Y_AXIS));
		
		GridPanel importParamPanel = new GridPanel(2);
		importJsonPath = setJSON(importParamPanel, true);
		// Selecting a path loads that file into the JSON editor at once. Build later reads the
		// editor's text, not the file, so any edits made there are what gets built.
		importJsonPath.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					populateJSONEditor(importJsonPath.getText());
				}
			}			
		});
		
		stepTypes = new JComboBox<String>(typeStrs);
		stepTypes.setEditable(false);
		stepTypes.setSelectedIndex(0);
		stepTypes.setToolTipText(GlassModule.resources.get("com.obvelor.lisa.glass.selenium.node.type.tooltip"));
		importParamPanel.add(new JLabel(GlassModule.resources.get("com.obvelor.lisa.glass.selenium.node.type"), SwingConstants.RIGHT),
				stepTypes);
		
		importPanel.add(importParamPanel.getPanel());	
		jsonEditor = new SeleniumJSONEditor(this, tci);
		importPanel.add(jsonEditor);
		
		importPanel.add(new JSeparator());
		
		JPanel importBtnPanel = new JPanel();
		importBtnPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		JButton buildBtn = new JButton(GlassModule.resources.get("com.obvelor.lisa.glass.selenium.build"));
		buildBtn.setToolTipText(GlassModule.resources.get("com.obvelor.lisa.glass.selenium.build.tooltip"));
		buildBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The dialog is disposed before building, so messages and the summary open without
				// it. The model editor is notified whether or not the build succeeded.
				dispose();
				if (doBuild(tci)) {
					showSummaryDlg();
				}
				tce.getModelEditor().postSeleniumDialog();
			}
		});
		
		JButton cancelBtn1 = new JButton(ModuleITKOUtils.resources.get("common.cancel.b"));
		cancelBtn1.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				close();
			}
		});
		importBtnPanel.add(buildBtn);
		importBtnPanel.add(cancelBtn1);
		importPanel.add(importBtnPanel);
		
		/** Export panel **/
		exportPanel = new JPanel();
		exportPanel.setLayout(new BoxLayout(exportPanel, BoxLayout.Y_AXIS));
		GridPanel exportParamPanel = new GridPanel(1);
		exportJsonPath = setJSON(exportParamPanel, false);
		exportPanel.add(exportParamPanel.getPanel());	
		exportPanel.add(new JSeparator());
		JPanel exportBtnPanel = new JPanel();
		exportBtnPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		JButton saveBtn = new JButton(GlassModule.resources.get("com.obvelor.lisa.glass.selenium.save"));
		saveBtn.setToolTipText(GlassModule.resources.get("com.obvelor.lisa.glass.selenium.save.tooltip"));
		saveBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dispose();
				doExport(tci);
				tce.getModelEditor().postSeleniumDialog();
			}
		});
		JButton cancelBtn2 = new JButton(ModuleITKOUtils.resources.get("common.cancel.b"));
		cancelBtn2.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				close();
			}
		});
		exportBtnPanel.add(saveBtn);
		exportBtnPanel.add(cancelBtn2);
		exportPanel.add(exportBtnPanel);
		
		tabs = new JTabbedPane(JTabbedPane.TOP);
		tabs.add(GlassModule.resources.get("com.obvelor.lisa.glass.selenium.import"), importPanel);
		tabs.add(GlassModule.resources.get("com.obvelor.lisa.glass.selenium.export"), exportPanel);

		// With a modality type set, setVisible(true) below blocks until the dialog closes. That is
		// why initDlgSize is taken from the packed layout before the dialog is shown.
		setModalityType(DEFAULT_MODALITY_TYPE);
		setContentPane(tabs);
		pack();
		initDlgSize = this.getSize();
		SwingMisc.centerWindow(this);
		setVisible(true);	
	}

	private void close() {
		this.dispose();
		tce.getModelEditor().postSeleniumDialog();
	}
	
	/**
	 * Returns true once the processing dialog has run its callback, including the cases where the
	 * callback only reported an unparsable script or skipped a suite script. It returns false for
	 * an empty path, a cancel or an exception. saveSeleniumProperties runs before the callback
	 * reads the editor text.
	 */
	protected boolean doBuild(final TestCaseInfo tci) {
		final String jsonFile = importJsonPath.getText();
		if (StrUtil.isEmpty(jsonFile)) {
			LisaGuiPanel.errorMsg(SeleniumDlg.this,
					dlgTitle,
					GlassModule.resources.get("com.obvelor.lisa.glass.selenium.no.json"));
			return false;
		}
		
		try {
			jsonEditor.saveSeleniumProperties();
			LisaGuiPanel.doProcessingDialog(dlgTitle, 
					SeleniumDlg.this,
					GlassModule.resources.get("com.obvelor.lisa.glass.selenium.action.msg"),
					new ProcessingCallback() {
						@Override
						public void doCallback(Object o) throws Throwable {
							String jsonContent = jsonEditor.getText();
							script = SeleniumScriptToLisaBuilder.getScript(jsonContent);
							// Text that does not parse only shows an error here. The callback
							// still returns normally, so doBuild returns true and the summary then
							// reports the missing script in red.
							if (null == script) {
								LisaGuiPanel.errorMsg(LisaFrame.getInstance(),
										SeleniumDlg.this.dlgTitle,
										GlassModule.resources.get("com.obvelor.lisa.glass.selenium.no.json"),
										null);
								return;
							}
							// In step mode, a script of the suite type is left unbuilt and
							// refresh() is skipped. Example: type "suite" with the first step type
							// chosen returns here, and the summary shows it as unsupported.
							if (stepTypes.getSelectedItem().equals(typeStrs[0])) {
								// suite scripts are not built as steps
								if (script.type.equals(SELENIUM_SUITE_SCRIPT)) {
									return;
								}
								SeleniumScriptToLisaBuilder.buildStep(script, tci);
							} else if (stepTypes.getSelectedItem().equals(typeStrs[1])) {
								// Script mode stores the parsed script's own serialization, not
								// the raw editor text, together with the import path.
								jsonContent = script.toString();
								SeleniumScriptToLisaBuilder.buildScriptTestNode(jsonFile, tci, jsonContent);
							}
							SeleniumScriptToLisaBuilder.refresh();
						}
					},
					true);
			return true;
		} catch (ProcessingDialogCancelledException can) {
			LisaGuiPanel.infoMsg(this,
					dlgTitle,
					GlassModule.resources.get("com.obvelor.lisa.glass.selenium.cancel.action.msg"));
			return false;
		} catch (Throwable tw) {
			LisaGuiPanel.errorMsg(this,
					dlgTitle,
					GlassModule.resources.get("com.obvelor.lisa.glass.selenium.exception.action.msg") + tw.getMessage(),
					tw);
			return false;
		}
	}
	
	/**
	 * Returns false only for an empty path, a cancel or an exception. Otherwise the file has been
	 * written and its path reported to the user.
	 */
	private boolean doExport(final TestCaseInfo tci) {
		String jsonFile = exportJsonPath.getText();
		if (null == jsonFile || jsonFile.isEmpty()) {
			LisaGuiPanel.errorMsg(this,
					dlgTitle,
					GlassModule.resources.get("com.obvelor.lisa.glass.selenium.no.json"));
			return false;
		}	
		
		try {
			LisaGuiPanel.doProcessingDialog(dlgTitle, 
					SeleniumDlg.this,
					GlassModule.resources.get("com.obvelor.lisa.glass.selenium.action.msg"),
					new ProcessingCallback() {
						@Override
						public void doCallback(Object o) throws Throwable {
							Script exportScript = new Script();
							exportScript.type = SELENIUM_SCRIPT;
							// Nodes are exported in visible order, so each step keeps its position
							// in the script.
							for (TestNodeInfo n : tci.getVisibleNodes()) {
								String type = n.getType();
								// Only nodes whose type is the SeleniumStep class name carry JSON.
								// That JSON comes from the step held by the node editor's
								// controller. It is tagged with the node uid, parsed, and has its
								// properties converted to values through ts before it is added.
								if (type.equals(SeleniumStep.class.getName())) {
									SeleniumStepEditor editor = (SeleniumStepEditor) n.getEditor();
									String json = ((SeleniumStepController) editor.getController()).getStep().getJson();
									JSONObject obj = new JSONObject(json);
									obj.put(LISA_STEPNAME_JSON_KEY, n.getUid());
									Step s = scriptFactory.parseStep(obj);
									SeleniumScriptExecutor.convertPropertyToValue(ts, s);
									exportScript.steps.add(s);
								} else {
									// insert pseudo print command
									JSONObject obj = new JSONObject();
									// Any other node becomes a print step whose text names the
									// node, so the exported script still marks where that node
									// stood, under the same uid key.
									obj.put("type", SELENIUM_SCRIPT_PRINT_STEPNAME);
									obj.put(SELENIUM_SCRIPT_TEXT_TAG,
											PSEUDO_PRINT_TEXT + " " +
											GlassModule.resources.get("com.obvelor.lisa.glass.selenium.pseudo.print.text.2", n.getName()));
									obj.put(LISA_STEPNAME_JSON_KEY, n.getUid());
									exportScript.steps.add(scriptFactory.parseStep(obj));
								}
							}
							
							// generate this file in the project
							String projectRoot = (tci != null) ? tci.getProjectRoot() : null;
							// The entered path is converted to a file path using the project root,
							// which is null when there is no test case info.
							String outFile = ProjectManager.convertPropertyStringToPath(jsonFile, projectRoot);

							BufferedWriter bw = null;
							try {
								bw = new BufferedWriter(new FileWriter(outFile));
								bw.write(exportScript.toString());
							} finally { 
								try {
									if (bw != null) {
										bw.close();	// flush all cached data to a file
									}
								} catch (IOException e) {
									throw e;
								}
							}
							
							// This message runs inside the callback, after the writer has been
							// closed, so it appears only once the write succeeded.
							LisaGuiPanel.infoMsg(LisaFrame.getInstance(),
									SeleniumDlg.this.dlgTitle,
									GlassModule.resources.get("com.obvelor.lisa.glass.selenium.file.created", outFile));
						}
					},
					true);
			return true;
		} catch (ProcessingDialogCancelledException can) {
			LisaGuiPanel.infoMsg(this,
					dlgTitle,
					GlassModule.resources.get("com.obvelor.lisa.glass.selenium.cancel.action.msg"));
			return false;
		} catch (Throwable tw) {
			LisaGuiPanel.errorMsg(this,
					dlgTitle,
					GlassModule.resources.get("com.obvelor.lisa.glass.selenium.exception.action.msg") + tw.getMessage(),
					tw);
			return false;
		}
	}

	/**
	 * Builds a path combo and a browse button restricted to .json files, and adds them with a
	 * label as one row of paramPanel. The import and export combos get distinct names, the runtime
	 * class name plus .in.json or .out.json, and both use the LisaPrefs object.
	 */
	public PrefillCombo setJSON(GridPanel paramPanel, boolean isImport) {
		String tooltip = isImport ? "com.obvelor.lisa.glass.selenium.in.json.path.tooltip" :
			"com.obvelor.lisa.glass.selenium.out.json.path.tooltip";
		String label = isImport ? "com.obvelor.lisa.glass.selenium.in.json.path" :
			"com.obvelor.lisa.glass.selenium.out.json.path";
		PrefillCombo jsonPath = new PrefillCombo(this.getClass().getName() + (isImport ? ".in" : ".out") + ".json",
        	null, LisaPrefs.getLisaPrefsObj(), true, paramPanel.getPanel());
		jsonPath.setTooltipText(GlassModule.resources.get(tooltip));
		LisaBrowseForStreamButton browse = new LisaBrowseForStreamButton(
			isImport,
			new SimpleFileFilter(new String[] {"json"}, GlassModule.resources.get("com.obvelor.lisa.glass.json.ext.desc")),
			jsonPath.getComponent());
		browse.setIcons(GuiMenuBar.fileSysIcon, GuiMenuBar.classPathIcon, GuiMenuBar.urlIcon);
		// Only file system browsing stays enabled, because classpath and URL sources are turned
		// off.
		browse.setDoClasspath(false);
		browse.setDoURL(false);
		paramPanel.add(new JLabel(GlassModule.resources.get(label),
            SwingConstants.RIGHT), jsonPath.getComponent(), browse.getComponent());
		return jsonPath;
	}
	
	/**
	 * Does nothing for an empty path or for a file that reads as null. The editor text changes
	 * only when the content parses as a script.
	 */
	private void populateJSONEditor(String jsonFile) {
		if (StrUtil.isEmpty(jsonFile)) return;
		
		try {
			// Properties in the path are expanded against the test's state before the file is
			// read.
			jsonFile = ts.parseInState(jsonFile);
			String fileContent = StreamHelp.readFileIntoString(jsonFile);
			if (null == fileContent) return;
			
			Script script = SeleniumScriptToLisaBuilder.getScript(fileContent);
			if (null != script) {
				boolean reimport = SeleniumScriptToLisaBuilder.isReimport(script);
				// A reimport into a test case with no visible nodes only draws a warning, and the
				// text is still loaded.
				if (reimport && tci.getVisibleNodes().size() == 0) {
					LisaGuiPanel.warningMsg(LisaFrame.getInstance(),
							dlgTitle,
							GlassModule.resources.get("com.obvelor.lisa.glass.selenium.reimport.empty.tc"));
				}
				jsonEditor.setText(fileContent);
			} else {	
				LisaGuiPanel.errorMsg(SeleniumDlg.this,
					dlgTitle,
					GlassModule.resources.get("com.obvelor.lisa.glass.selenium.no.json"),
					null);
				return;
			}
		} catch (Exception e) {
			LisaGuiPanel.errorMsg(SeleniumDlg.this,
					dlgTitle,
					GlassModule.resources.get("com.obvelor.lisa.glass.selenium.invalid.json"),
					e);
			return;
		}
	}
	
	/**
	 * Shows values from the script field left by the last build, and each field falls back to
	 * empty text when that field is null.
	 */
	private void showSummaryDlg() {
		GridPanel jsonProp = new GridPanel(3);
		
		JTextField seleniumVer = new JTextField();
		seleniumVer.setEditable(false);
		seleniumVer.setText(script != null ? script.seleniumVersion : "");
		jsonProp.add(new JLabel(
				GlassModule.resources.get("com.obvelor.lisa.glass.selenium.summary.selenium.ver"), SwingConstants.RIGHT), seleniumVer);
		
		JTextField type = new JTextField();
		type.setEditable(false);
		type.setText(script != null? script.type : "");
		jsonProp.add(new JLabel(
				GlassModule.resources.get("com.obvelor.lisa.glass.selenium.summary.script.type"), SwingConstants.RIGHT), type);
		
		JTextField scriptVersion = new JTextField();
		scriptVersion.setEditable(false);
		// Example: formatVersion 3 exceeds the supported 2, so it is shown as an error text in
		// red. A version of 2 or lower is shown as the plain number.
		if (null != script && script.formatVersion > SELENIUM_JSON_FORMAT_VERSION) {
			scriptVersion.setText(GlassModule.resources.get("com.obvelor.lisa.glass.selenium.summary.script.ver.err", String.valueOf(script.formatVersion)));
			scriptVersion.setForeground(Color.RED);
		} else {
			scriptVersion.setText(script != null? String.valueOf(script.formatVersion) : "");
		}
		jsonProp.add(new JLabel(
				GlassModule.resources.get("com.obvelor.lisa.glass.selenium.summary.script.ver"), SwingConstants.RIGHT),
				scriptVersion);

		GridPanel resultProp = new GridPanel(1);		
		
		JTextField resultMsg = new JTextField();
		resultMsg.setEditable(false);
		String msg; 
		if (script == null) {
			msg = GlassModule.resources.get("com.obvelor.lisa.glass.selenium.no.json");
			resultMsg.setForeground(Color.RED);
		} else if (stepTypes.getSelectedItem().equals(typeStrs[0]) && script.type.equals(SELENIUM_SUITE_SCRIPT)) {
			msg = GlassModule.resources.get("com.obvelor.lisa.glass.selenium.summary.unsupported", SELENIUM_SUITE_SCRIPT);
			resultMsg.setForeground(Color.RED);
		} else {
			// Script mode always reports one step, because the whole script becomes a single node.
			// Step mode reports the command count. Example: 4 commands give "4" and the plural
			// text, while a one-command script gives "1" and the singular text.
			String num = stepTypes.getSelectedItem().equals(typeStrs[1]) ? "1" : String.valueOf(script.steps.size());
			if (num.equals("1")) {
				msg = GlassModule.resources.get("com.obvelor.lisa.glass.selenium.summary.total.step", num);
			} else {
				msg = GlassModule.resources.get("com.obvelor.lisa.glass.selenium.summary.total.steps", num);
			}
		}
		resultMsg.setText(msg);
		resultProp.add(new JLabel(
				GlassModule.resources.get("com.obvelor.lisa.glass.selenium.summary.build.result"), SwingConstants.RIGHT), 
				resultMsg);
		
		GridPanel resultPnl = new GridPanel(3);
		resultPnl.add(jsonProp.getPanel());
		resultPnl.add(new JSeparator());
		resultPnl.add(resultProp.getPanel());

		LisaGuiPanel.makeSimpleDialog(
				null,
				GlassModule.resources.get("com.obvelor.lisa.glass.selenium.summary.title"),
				null,
				resultPnl.getPanel(),
				null,
				false,
				new Dimension(450, 200));
	}

	/**
	 * Returns the packed size recorded in setup before the dialog was shown. It is null until
	 * setup has run.
	 */
	public Dimension getInitDlgSize() {
		return this.initDlgSize;
	}
	
}
