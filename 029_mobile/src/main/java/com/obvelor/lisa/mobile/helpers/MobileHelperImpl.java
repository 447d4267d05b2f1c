/*
 * Connects the workstation UI and staging to the mobile module. It builds the Mobile menu, whose
 * items open the app crawler and the settings dialog, and it creates capacity validators by
 * fetching the module's MobileCapacityValidatorHelper and staging it with either a project and
 * test file or a model archive. Mobile content in archives, suites and test files is detected
 * through isMobileTestFile, which scans the raw .tst text for the WebElementNode type marker;
 * isMobileTest does the same check on a loaded TestCase. App files named in text are resolved
 * against a work folder, and recording, Appium server and emulator requests are forwarded to
 * DeviceRecorderService.
 */
package com.obvelor.lisa.mobile.helpers;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.app.helpers.ModuleUtils;
import com.obvelor.lisa.core.helpers.MobileCapacityValidatorHelper;
import com.obvelor.lisa.core.helpers.MobileHelper;
import com.obvelor.lisa.editor.AbstractMobileRecorder;
import com.obvelor.lisa.editor.TestCaseEditor;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.mobile.MobileContext;
import com.obvelor.lisa.mobile.MobileDeviceInfo;
import com.obvelor.lisa.mobile.ModuleMobile;
import com.obvelor.lisa.mobile.appium.WebElementNode;
import com.obvelor.lisa.mobile.config.ui.MobileSettingsDialog;
import com.obvelor.lisa.mobile.crawler.UIPage;
import com.obvelor.lisa.mobile.crawler.UIWalker;
import com.obvelor.lisa.mobile.crawler.testgen.TestBuilder;
import com.obvelor.lisa.mobile.crawler.ui.PageGraphPicker;
import com.obvelor.lisa.mobile.service.DeviceRecorderService;
import com.obvelor.lisa.mobile.utils.DeviceUtils;
import com.obvelor.lisa.mobile.utils.LisaUtils;
import com.obvelor.lisa.mobile.utils.MobileSettings;
import com.obvelor.lisa.model.mar.ModelArchive;
import com.obvelor.lisa.model.mar.ModelArchiveUtils;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.Project;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.testing.RegressionRunner;
import com.obvelor.lisa.testing.StagedSuite;
import com.obvelor.util.swing.SwingMisc;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

import junit.framework.Test;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

/**
 * Helper class shared between workstation and mobile capabilities
 */
public class MobileHelperImpl implements MobileHelper {

	@NonNls
	public static final String copyrightNotice = "Copyright 2013 Example Vendor.  All rights reserved";
	
	/**
	 * Matched as literal text, so a test counts as mobile only if its XML carries this exact
	 * attribute with double quotes and no extra spaces.
	 */
	private static final String MOBILE_TEST_MARKER = "type=\"com.obvelor.lisa.mobile.appium.WebElementNode\"";

	/**
	 * These prefixes are removed from a matched app name before the rest is resolved against the
	 * work folder.
	 */
	private static final String PROJ_ROOT_REF = "{{LISA_PROJ_ROOT}}";
	private static final String RELATIVE_PROJ_ROOT_REF = "{{LISA_RELATIVE_PROJ_ROOT}}";
	/** An app file name in test, asset or config text: no quotes, brackets or line breaks. */
	private static final Pattern APP_FILE_PATTERN = Pattern.compile("([^\\s\"'<>=,;]+?\\.(?:apk|ipa|app\\.zip))(?![\\w.])");
	
	@Override
	public JMenu createToplevelMobileMenu() {
		// Both listeners call back into this instance, using the main LisaFrame as the dialog
		// parent.
		JMenu mobileMenu = new JMenu(ModuleMobile.resources.get("menu.mobile"));
		JMenuItem launchVoyager = new JMenuItem(ModuleMobile.resources.get("menu.mobile.launchVoyager"));
		launchVoyager.setActionCommand("LAUNCH-VOYAGER");
		launchVoyager.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				MobileHelperImpl.this.startAppCrawler(LisaFrame.getMe());
			}
		});
		mobileMenu.add(launchVoyager);
		JMenuItem configureSessions  = new JMenuItem(ModuleMobile.resources.get("menu.mobile.settings"));
		configureSessions.setActionCommand("CONFIGURE-MOBILE-SETTINGS");
		configureSessions.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				MobileHelperImpl.this.configureMobileSessionSettings(LisaFrame.getMe());
			}
		});
		mobileMenu.add(configureSessions);
		return mobileMenu;
	}

	@Override
	public MobileCapacityValidatorHelper createCapacityValidator(Project project, File testFile) 
	{
		// Staging state is kept inside the returned helper. The result of setStagingInfo is
		// discarded, so the same helper object is returned whether or not staging worked.
		MobileCapacityValidatorHelper helper =
				ModuleUtils.getModuleHelper(MobileCapacityValidatorHelper.class);

		helper.setStagingInfo(project, testFile);
		return helper;
	}

	public MobileCapacityValidatorHelper createCapacityValidator(String projectRoot, ModelArchive mar)
	{
		MobileCapacityValidatorHelper helper =
				ModuleUtils.getModuleHelper(MobileCapacityValidatorHelper.class);

		helper.setStagingInfo(projectRoot, mar);
		return helper;
	}
	
	@Override
	public AbstractMobileRecorder createMobileRecorder(Frame parent, TestCaseEditor tce) 
	{
		// The setting picks which RecorderDialog class is built; both are given only the editor,
		// not the parent frame.
		boolean useNewRecorder = MobileSettings.isNewRecorder();
		if(useNewRecorder)
			return new com.obvelor.lisa.mobile.ui.recorder.RecorderDialog(tce);
		
		return new com.obvelor.lisa.mobile.ui.appium.RecorderDialog(tce);
	}

	@Override
	public void generateMobileSteps(TestCaseEditor tce) 
	{
		Project project = LisaFrame.getLisaMainPanel().getCurrentProject();
		// The picker lists the page graphs under the project directory. Only when it is confirmed
		// does a TestBuilder add steps that navigate to the chosen page to the editor's test,
		// after which the editor is refreshed.
		PageGraphPicker picker = new PageGraphPicker(LisaFrame.getMe(), project.getProjectDir());
		picker.setVisible(true);
		if(picker.isOK()) 
		{
			UIPage page = picker.getSelection();
			TestBuilder builder = new TestBuilder(project, page.getPageGraph(), tce.getTestCaseInfo());
			builder.navigateToPage(page.getId());
			tce.refresh();
		}
	}		

	@Override
	public Map<String, MobileDeviceInfo> getAttachedMobileDevices() 
	{
		// If the device scan throws, this empty map is returned instead.
		Map<String, MobileDeviceInfo> devices = new HashMap<>();
		try {
			devices = DeviceUtils.getAttachedDevices();
		} catch (Throwable ex){}
		
		return devices;
	}
	
	public String getGraphFileExtension() {
		return ".appgraph";
	}
	
	public int getVisitedPages() {
		return UIWalker.getVisitedPageCount();
	}
	
	@Override
	public boolean isMobileArchive(ModelArchive mar)
	{
		// Off the workstation this always returns false. On it, the scan stops at the first
		// required .tst file that contains the mobile marker.
		boolean isMobile = false;
		// if on workstation then check the test case for mobile nodes
		if(Environment.isWorkstation())
		{
			// listing of files required for execution
			Project project = LisaFrame.getLisaMainPanel().getCurrentProject();
			List<File> fileList = ModelArchiveUtils.determineRequiredFiles(project, mar.getMARInfo(), false);
			for(File f : fileList)
			{
				if(!("." + FilenameUtils.getExtension(f.getName())).equals(".tst"))
					continue;
				
				isMobile |= isMobileTestFile(f);
				if(isMobile)
					return isMobile;
			}
		}
		
		return isMobile;
	}
	
	/**
	 * Checks the suite file for tests and determines if the suite has mobile content
	 * @param suiteFileName to analyze
	 * @return true if the suite contains tests with Mobile content
	 */
	@Override
	public boolean isMobileSuiteFile(String suiteFileName) 
	{
		try
		{
			// Only RegressionRunner entries carry a test case path to check. Any failure while
			// loading or walking the suite yields false.
			StagedSuite ss = new StagedSuite();
			ss.addRegressions(suiteFileName);
			
			RegressionRunner rr;
			List<Test> tests = ss.getAllTests();
			for(Test t : tests)
			{
				if(!(t instanceof RegressionRunner))
					continue;
				
				rr = (RegressionRunner)t;
				
				if(!isMobileTestFile(new File(rr.getTestCasePath())))
					continue;
				
				return true;
			}
		} catch(Throwable t)
		{
			return false;
		}
		
		return false;
	}

	@Override
	public boolean isMobileTest(TestCase t) 
	{
		// In-memory form of the marker check: one WebElementNode among the test's nodes is enough.
		Map<String, TestNode> nodeMap = t.getNodes();
		for(TestNode node : nodeMap.values())
		{
			if(node instanceof WebElementNode)
				return true;
		}
		
		return false;
	}
	
	@Override
	public boolean isMobileTestFile(File testFile)
	{
		String content = null;
		
		// The extension comparison is case-sensitive, so "Login.TST" gives the extension "TST",
		// which does not equal ".tst", and the method returns false.
		if(!("." + FilenameUtils.getExtension(testFile.getName())).equals(".tst"))
			return false;
		
		try {
			// Reads the whole file with the platform default charset. A read error is printed and
			// reported as not mobile.
			content = FileUtils.readFileToString(testFile);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
			
		return (content != null && content.contains(MOBILE_TEST_MARKER));
	}

	@Override
	public void mergeTests(File graphFile) {}

	@Override
	public boolean startAppCrawler(JFrame parent) {
		// The crawler runs through static UIWalker state, which stopAppCrawler and getVisitedPages
		// also use.
		return UIWalker.startAppCrawler(parent);
	}

	@Override
	public void configureMobileSessionSettings(JFrame parent) {
		MobileSettingsDialog settingsDialog = new MobileSettingsDialog(parent);
		SwingMisc.centerIn(parent, settingsDialog);
		settingsDialog.setVisible(true);
	}
	
	@Override
	public void stopAppCrawler() {
		UIWalker.stopAppCrawler();
	}

	@Override
	public Object appendOnDeviceJSONEvents(String guid, String events) {
		// This method and the ones after it pass straight through to static DeviceRecorderService
		// calls keyed by recording guid or session id, and return whatever object the service
		// gives back.
		return DeviceRecorderService.appendEvents(guid, events);
	}

	@Override
	public Object uploadApp(String filename, InputStream is) {
		return DeviceRecorderService.uploadApp(filename, is);
	}

	@Override
	public Object deviceRecordingToTestCase(String guid) {
		return DeviceRecorderService.createTestCase(guid);
	}

	@Override
	public Object deviceRecordingTestCaseStatus(String guid) {
		return DeviceRecorderService.testCaseStatus(guid);
	}

	@Override
	public Object listRecordings() {
		return DeviceRecorderService.listRecordings();
	}
	
	public Object deviceRecordingInfo(String guid) {
		return DeviceRecorderService.recordingInfo(guid);
	}

	@Override
	public File getOutputMar(String guid) {
		return DeviceRecorderService.getMarFile(guid);
	}
	
	@Override
	public Object startAppiumServer(String session_id)
	{
		return DeviceRecorderService.startAppiumServer(session_id);
	}

	@Override
	public Object stopAppiumServer(String session_id)
	{
		return DeviceRecorderService.stopAppiumServer(session_id);
	}

	@Override
	public Object launchAvd(String version)
	{
		return DeviceRecorderService.launchAvd(version);
	}

	@Override
	public Object findSuitableDevice(String app)
	{
		return DeviceRecorderService.findSuitableDevice(app);
	}

	/**
	 * Staging checks the devices of the coordinator's machines only when the setting
	 * lisa.mobile.validate.capacity is true.
	 */
	@Override
	public boolean isValidatingMobileCapacity()
	{
		// Defaults to false when the property is not set.
		return LisaUtils.getPropertyAsBoolean("lisa.mobile.validate.capacity", false);
	}

	/**
	 * Adds each existing app file (.apk, .ipa, .app.zip) named in the sequence to appFiles, once. A
	 * name starting with {{LISA_PROJ_ROOT}} or a relative name is resolved against workFolder.
	 */
	@Override
	public void gatherDependentAppFiles(File workFolder, CharSequence sequence, List<File> appFiles)
	{
		// A null sequence or list makes this a no-op. workFolder may be null, in which case names
		// are used as they stand.
		if (sequence == null || appFiles == null)
			return;
		// Example: the text path="{{LISA_PROJ_ROOT}}/apps/demo.apk" matches
		// {{LISA_PROJ_ROOT}}/apps/demo.apk, because the quote and "=" are excluded. The prefix is
		// then stripped to /apps/demo.apk. The lookahead rejects names such as demo.apk.bak.
		Matcher m = APP_FILE_PATTERN.matcher(sequence);
		while (m.find())
		{
			String name = m.group(1).trim();
			if (name.startsWith(PROJ_ROOT_REF))
				name = name.substring(PROJ_ROOT_REF.length());
			else if (name.startsWith(RELATIVE_PROJ_ROOT_REF))
				name = name.substring(RELATIVE_PROJ_ROOT_REF.length());
			// With a work folder, leading slashes are removed one at a time until the name is an
			// existing file as it stands or has no leading slash left. For example, /apps/demo.apk
			// becomes apps/demo.apk and is then resolved under workFolder.
			while (name.startsWith("/") && workFolder != null && !new File(name).isFile())
				name = name.substring(1);
			File app = new File(name);
			if (!app.isAbsolute() && workFolder != null)
				app = new File(workFolder, name);
			// Only existing files are kept. Duplicates are checked with File.equals, which
			// compares paths, so one file reached through two different path strings can still be
			// added twice.
			if (app.isFile() && !appFiles.contains(app))
				appFiles.add(app);
		}
	}

	@Override
	public void setMobileContext(Project project, File config)
	{
		// MobileContext holds the project in static state; clearMobileContext sets it back to
		// null, so each set should be followed by a clear.
		MobileContext.setProject(project);
	}

	@Override
	public void clearMobileContext()
	{
		MobileContext.setProject(null);
	}
}
