package com.obvelor.lisa.gui;

import com.ca.l2w.Explorer;
import com.ca.l2w.RecordingEditor;
import com.ca.l2w.TestCaseSuiteEditor;
import com.ca.l2w.TransactionBundleEditor;
import com.ca.l2w.VirtualServiceEditor;
import com.ca.l2w.gui.TransactionShelf;
import com.ca.lisa.gui.StageHandler;
import com.obvelor.lisa.coordinator.Coordinator;
import com.obvelor.lisa.coordinator.TestRegistry;
import com.obvelor.lisa.editor.PropertiesEditor;
import com.obvelor.lisa.editor.RunDocEditor;
import com.obvelor.lisa.editor.TestCaseEditor;
import com.obvelor.lisa.editor.TestCaseTypeData;
import com.obvelor.lisa.model.IWriteXML;
import com.obvelor.lisa.model.mar.ModelArchive;
import com.obvelor.lisa.model.mar.ui.MARInfoEditor;
import com.obvelor.lisa.test.Project;
import com.obvelor.lisa.testing.AuditEditor;
import com.obvelor.lisa.testing.SuiteEditor;
import com.obvelor.util.swing.controls.GutterButton;

import java.awt.Component;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.text.SimpleAttributeSet;

/**
 * The main panel of the workstation window: the project panel, the tabs of the open editors and views,
 * the tool bar, the message screen and the run panels. {@link LisaMainPanelBase} holds the common part,
 * {@link LisaMainPanelSwing} the Swing window's.
 */
public interface LisaMainPanel {

	// project

	Project getCurrentProject();

	boolean openProject(Project project);

	void openMostRecentlyCreatedProject();

	void closeProject();

	boolean closeProjectGUI();

	ProjectNavPanel getProjectPanel();

	void refreshProjectPanel();

	// tabs of the open editors and views

	IControlPanel getControlPanel();

	void addAppPanelTab(String title, Component c);

	void addAppPanelTab(String title, Icon icon, Component c, String tip);

	void removeAppPaneTab(Component c);

	void setSelectedAppTab(Component c);

	Component getCurrentActiveAppPanel();

	boolean isAppPanelStillAround(LisaGuiPanel p);

	LisaGuiPanel getExistingInstance(Class<?> appTabClass, String name);

	void setTabTitle(String newTitle, String newToolTip, Component component);

	void closeSelectedTab();

	void doTabPopup(int x, int y);

	void openEditor(JComponent component);

	boolean closeRegistryDependentTabComponents();

	void addOptimizerPanelTab(String title, Icon icon, Component c, String tip);

	void removeOptimizerPanelTab(Component c);

	// editors

	TestCaseEditor setTestCaseEditorTTPanel(String tcFile);

	TestCaseEditor setTestCaseEditorTTPanel(String tcFile, File dir);

	TestCaseEditor setTestCaseEditorTTPanel(String tcFile, String activeConfiguration);

	TestCaseEditor setVSEModelEditorTTPanel(String vseFile);

	TestCaseEditor setVSEModelEditorTTPanel(String vseFile, File dir);

	TestCaseEditor openModelTab(TestCaseTypeData.Type type, String fileName, boolean createAnyway, String activeConfiguration, File dir);

	TransactionBundleEditor setTransactionBundleEditorTTPanel(String fileName);

	RecordingEditor setRecordingEditorTTPanel(String fileName, String bundleId);

	VirtualServiceEditor setVirtualServiceEditorTTPanel(String fileName);

	TestCaseSuiteEditor setTestCaseSuiteEditorTTPanel(String fileName);

	Explorer setExplorerTTPanel(String fileName);

	Explorer setExplorerTTPanel(TransactionShelf.HistoricalTransaction fileName);

	Explorer getExplorer();

	PropertiesEditor setPropertiesEditorPanel(File propsFile, boolean isProjectConfig);

	void refreshPropertiesEditor(String propertiesFile);

	AuditEditor setAuditEditorPanel(String filename);

	AuditEditor setAuditEditorPanel(String filename, File dir);

	LisaPropertiesEditor setLisaPropsEditorPanel();

	MARInfoEditor setMARInfoEditorPanel(String mariFileName);

	RunDocEditor setRunEditorPanel();

	RunDocEditor setRunEditorPanel(String rdFile);

	RunDocEditor setRunEditorPanel(String rdFile, File dir);

	SuiteEditor setSuiteEditorPanel();

	SuiteEditor setSuiteEditorPanel(String stFile);

	SuiteEditor setSuiteEditorPanel(String stFile, File dir);

	// shelf and history of transactions

	TransactionShelf getShelf();

	void showShelf();

	TransactionShelf getHistory();

	// runs, registry and coordinators

	void createTestMonitor(TestRegistry tr, ModelArchive mar, StageHandler stageHandler) throws Exception;

	void createTestMonitorImp(TestRegistry tr, ModelArchive mar, boolean quickTest, StageHandler stageHandler) throws Exception;

	void showCoordinator(Coordinator coordinator, boolean quickStage);

	void showCoordinator(TestRegistry tr, String csName, ModelArchive mar, boolean quickStage, StageHandler stageHandler);

	void stageQuickTest(Project project, String testCaseFileName) throws Exception;

	void stageQuickTest(Project project, String asset, IWriteXML testCase) throws Exception;

	void setSuiteRunner();

	void setSuiteRunner(ModelArchive mar, boolean useRegistry);

	void makeReportViewer();

	void runDefaultTestRegistry();

	void setTestRegistryLabel();

	void setTestRegistryLabel(String name);

	void toggleRunningTestView(boolean forceOn);

	void setTestRunStartStopEnabled(boolean b);

	JButton registerTestRunStartStop(ActionListener listener);

	void closeRunPanels();

	void addToSouthGutter(GutterButton b);

	void removeFromSouthGutter(GutterButton b);

	// consoles and portals

	void doPathfinderConsolePanel();

	void doServerConsolePanel();

	void doCVSDashboardPanel();

	void doPathfinderExplorerPanel();

	void doPathfinderManagementPanel();

	void doPortalExternalLaunch();

	void doDevTestPortalExternalLaunch();

	// tool bar

	void disableMasterToolBarButtons();

	void enableMasterToolBarButtons();

	void enableCVSbutton(boolean enable);

	void enablePFCbutton(boolean enable);

	void enableSaveButton(boolean enable);

	void setSecurityIconInVerticalPanel(boolean show);

	// message screen, help and layout

	void writeToMessageScreen(String text);

	void writeToMessageScreen(String msg, SimpleAttributeSet style);

	void writeMessagesFromThread(String msg, SimpleAttributeSet style);

	void clearMessageScreen();

	void saveSystemMessagesToFile();

	ContextHelpMgr getContextHelpMgr();

	String getHelpString();

	void toggleHelpHintsView();

	void resetSmHelpSplit();

	void resetMainSplit();

	void saveCurrentWindowSize();

	void zoomPanel();

	void setCurrentZoomable(Zoomable p);

	void holdCurrentZoomable(boolean hold);
}
