package com.obvelor.lisa.mobile.helpers;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.DefaultAssetContextFactory;
import com.obvelor.lisa.asset.RefAsset;
import com.obvelor.lisa.core.helpers.MobileCapacityValidatorHelper;
import com.obvelor.lisa.mobile.MobileDeviceInfo;
import com.obvelor.lisa.mobile.ModuleMobile;
import com.obvelor.lisa.mobile.appium.WebElementNode;
import com.obvelor.lisa.mobile.appium.assets.MobileSession;
import com.obvelor.lisa.mobile.config.MobilePlatform;
import com.obvelor.lisa.mobile.config.MobileSessionConfig;
import com.obvelor.lisa.mobile.config.MobileTargetType;
import com.obvelor.lisa.mobile.utils.DeviceUtils;
import com.obvelor.lisa.model.mar.ModelArchive;
import com.obvelor.lisa.model.mar.ModelArchiveInfo;
import com.obvelor.lisa.model.mar.ModelArchiveUtils;
import com.obvelor.lisa.test.Project;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestCaseDocument;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;
import org.w3c.dom.Element;

/**
 * Checks whether the attached devices can satisfy the mobile sessions used by staged tests. Call
 * one setStagingInfo overload first; both replace the test list, and a null return means staging
 * failed and this state may be partly updated.
 */
public class MobileCapacityValidatorHelperImpl implements MobileCapacityValidatorHelper {

	TestCaseDocument tcDoc;
	List<TestCase> testCases = new ArrayList<TestCase>();
	String tcName;
	String tcRoot;
	String tcaRoot;
	
	String activeConfigRoot;
	String activeAssetRoot;
	
	@Override
	public MobileCapacityValidatorHelper setStagingInfo(String projectRoot, ModelArchive mar) 
	{
		try
		{
			// Kept so asset paths resolved later can be made relative to the project root; the
			// Project overload leaves it unchanged.
			tcaRoot = projectRoot;
			testCases.clear(); // we are always overwriting this info
			
			ModelArchiveInfo marInfo = mar.getMARInfo();
	
			// path to the config file
			activeConfigRoot = marInfo.getDeploymentParameter("Configuration");
			// asset root based on the config path
			activeAssetRoot = activeConfigRoot.replace(".config", ".assets");
			
			// get the tc doc out and load again
			tcName = marInfo.getDeploymentParameter("PrimaryAsset");
			tcRoot = marInfo.getProjectRoot();
			// Only .tst and .ste primary assets are staged; any other extension returns null and
			// the caller gets no validator.
			if(("." + FilenameUtils.getExtension(tcName)).equals(".tst"))
			{
				if (!StrUtil.isEmpty(tcRoot)) {
					// Inside the archive the test lives under the project root, so the entry name
					// must be prefixed before openEntry.
					tcName = ModelArchiveUtils.asFileName(tcRoot, tcName);
				}
				tcDoc = TestCase.openTestCaseDoc(mar.openEntry(tcName), tcName);
				
				// A null config name loads the test without applying a configuration.
				TestCase test = TestCase.loadTestCase(tcDoc, null); // NULL! because config/tca already taken care of!
				testCases.add(test);
			}
			else if(("." + FilenameUtils.getExtension(tcName)).equals(".ste"))
			{
				// collect all .tst files required by the suite and load each of them
				Project project = Project.loadProject(new File(tcaRoot));
				// For a suite, the archive's required-file list supplies the tests; only .tst
				// entries are loaded and other required files are skipped.
				List<File> fileList = ModelArchiveUtils.determineRequiredFiles(project, mar.getMARInfo(), false);
				for(File f : fileList)
				{
					if(("." + FilenameUtils.getExtension(f.getName())).equals(".tst"))
					{
						TestCaseDocument tcDoc = TestCase.openTestCaseDoc(f.getAbsolutePath());
						TestCase tst = TestCase.loadTestCase(tcDoc, null);
						testCases.add(tst);
					}
				}
			}
			else 
				return null;
		} catch (Throwable te) {
			// Any failure, including a missing deployment parameter that makes replace throw,
			// turns into a null result rather than an exception.
			return null;
		}
		
		return this;
	}
	
	@Override
	public MobileCapacityValidatorHelper setStagingInfo(Project project, File testFile) 
	{
		try
		{
			// path to the config file
			activeConfigRoot = project.getActiveConfig().getLocation();
			// asset root based on the config path
			activeAssetRoot = activeConfigRoot.replace(".config", ".assets");
			
			tcName = testFile.getName();
			tcRoot = project.getAbsoluteProjectPath();
			tcDoc = new TestCaseDocument(testFile.getAbsolutePath());
			
			// Cleared only after the document is built, so a failure while reading the file leaves
			// the previous test list in place.
			testCases.clear(); // we are always overwriting this info
			testCases.add(TestCase.loadTestCase(tcDoc, project.getActiveConfig().getName()));
		} catch (Throwable te) {
			return null;
		}
		
		return this;
	}
	
	@Override
	public String validateMobileCapacity(Map<String, MobileDeviceInfo> devices) 
	{
		// No devices means nothing to check against, so an empty string (no error) is returned,
		// not a capacity failure.
		if(devices.values().size() == 0)
			return "";
		
		String capacityError = "";
		
		// A single test gets the localized heading; several tests are each prefixed with their
		// name and separated by newlines, e.g. two failing tests give two "Test X requires mobile
		// capacity:" lines.
		if(testCases.size() == 1)
		{
			String err = validateMobileCapacity(testCases.get(0), devices);
			if(err.length() > 0)
			{
				capacityError = String.format(ModuleMobile.resources.get("autogen.mobile.appium.MobileCapacityValidator.str.1"));
				capacityError += err;
			}
		} else {
			for(TestCase tc : testCases) {
				String testError = validateMobileCapacity(tc, devices);
				if(testError.length() == 0)
					continue;
				
				capacityError += capacityError.length() > 0 ? "\n" : "";
				capacityError += "Test " + tc.getName() + " requires mobile capacity:";
				capacityError += testError;
			}
		}
		
		return capacityError;
	}
	
	// returns empty string is all is ok, err msg otherwise
	@SuppressWarnings("unchecked")
	private String validateMobileCapacity(TestCase test, Map<String, MobileDeviceInfo> devices) 
	{
		// An empty result means the test fits; any text is the error to report.
		if(devices.values().size() == 0)
			return "";
		
		String capacityError = "";
		
		Element el = test.getTestCaseDocElement();
		Element pl = null;
		// capture any presence of asset data
		for(Element e : XMLUtils.findChildElements(el, "Node"))
		{
			pl = XMLUtils.findChildElement(e, "AssetName");
			if(pl != null)
				break;
		}
		
		if(pl == null)
		{
			// retrieve the session config directly from the nodes, then map it to devices
			Set<Properties> uniqueSessionConfigs = new HashSet<Properties>();
			Map<String, TestNode> nodeMap = test.getNodes();
			for (TestNode node : nodeMap.values()) 
			{
				if (node instanceof WebElementNode) 
				{
					WebElementNode webNode = (WebElementNode)node;
					Properties sessionProperties = webNode.getSessionProperties();
					
					// sanity check - make sure we got something useful, otherwise bail
					if(sessionProperties != null && sessionProperties.get("lisa.mobile.recorded.app.id") != null)
						uniqueSessionConfigs.add(sessionProperties);
					else
						return capacityError;
				}
			}
			
			// Stops at the first session that cannot be placed, so at most one session error is
			// reported per test.
			for(Properties props : uniqueSessionConfigs)
			{
				capacityError = validateMobileCapacity(props, devices);
				if(!capacityError.isEmpty())
					break;
			}
			
			return capacityError;
		}

		
		AssetContext context = DefaultAssetContextFactory.getInstance().getRootAssetContext();
		RefAsset<MobileSession> asset = (RefAsset<MobileSession>)
				context.getAssetClassRegistry().readAssetFromXml(context, pl, "com.obvelor.lisa.mobile.appium.assets.MobileSession");
		
		
		String activeAssetFileName = asset.getInfo().getUrl().substring(asset.getInfo().getUrl().indexOf("//") + 2) + ".xml";
		String activeAsset = ModelArchiveUtils.asFileName(activeAssetRoot, activeAssetFileName);
		// if the test root is available, use it...
		if (tcaRoot != null && ! tcaRoot.isEmpty()) {
			activeAsset = FilenameUtils.concat(tcaRoot, activeAsset);
		}

		// The asset file is read twice, once per tag set; if the required tags cannot be read the
		// test is reported as not placeable.
		Set<String> required = parseRequiredAssetProperties(activeAsset);
		if (required == null)
			return "Failed to read mobile asset " + activeAsset;
		Set<String> optional = parseOptionalAssetProperties(activeAsset);

		// if we are looking for saucelabs or perfecto device, we cannot test for it
		if (required.contains("perfectomobile") || required.contains("saucelabs"))
			return capacityError;
		
		// if we point to a specific device, it should map to current server's hostname, if not, we'll barf later down the road...
		// since we don't enforce, just bail for now
		if (required.contains("device")) {
			// check for serial between required and optional, worry about matches later
			return capacityError;
		}

		// at this point, we can look through the list to see if we have an opening
		// if nothing comes up, this is not a good sign and we should note it
		String devid = DeviceUtils.findSuitableDeviceInList(required, optional, devices.values());
		// No matching device yields the localized error listing the required tags.
		if(devid == null || devid.isEmpty())
		{
			// danger!
			capacityError += String.format(ModuleMobile.resources.get("autogen.mobile.appium.MobileCapacityValidator.str.2"), required.toString());
		}
		
		return capacityError;
	}
	
	// returns empty string is all is ok, err msg otherwise
	private String validateMobileCapacity(Properties sessionProperties, Map<String, MobileDeviceInfo> devices) 
	{
		String capacityError = "";

		Set<String> required = new HashSet<String>();
		Set<String> optional = new HashSet<String>();

		// Requirements are the lower-cased target platform plus the OS version when set; optional
		// tags are never filled here.
		MobileSessionConfig config = new MobileSessionConfig(sessionProperties);
		required.add(config.getTargetPlatform().toLowerCase());
		if(config.getOSVersion() != null && !config.getOSVersion().isEmpty())
			required.add(config.getOSVersion());
		
		// find if there is an app to be had somewhere...
		List<File> apps = config.findMatchingApps();
		// Without a matching app the error is returned without any device lookup.
		if(apps.isEmpty())
		{
			capacityError = "Failed to find app for " + config.getAppID();
		} else { // we only gather requirements if we actually found the app
			// try to target iOS app
			if(config.getTargetPlatform().equals(MobilePlatform.iOS.name()))
			{
				// need to run through the app files, see if we can add simulator or device, or both
				Set<MobileTargetType> allowed = new HashSet<MobileTargetType>();
				// Each iOS app's DTPlatformName limits where it can run; unreadable apps are
				// skipped.
				for(File app : apps)
				{
					try
					{
						Map<String, Object> appInfo = com.obvelor.lisa.mobile.utils.FileUtils.getApplicationInfo(app);
						 // should be either iphonesimulator or iphoneos; anything else is ignored
						String platform = (String)appInfo.get("DTPlatformName");
						if(platform == null)
							continue;
						
						if(platform.equalsIgnoreCase("iphonesimulator"))
							allowed.add(MobileTargetType.Simulator);
						else if(platform.equalsIgnoreCase("iphoneos"))
							allowed.add(MobileTargetType.Device);
						
					} catch (Throwable t) {}
				}
				
				// if it can only be one of two, fine, lets get the specific, otherwise, just leave it be
				if(allowed.size() == 1)
				{
					MobileTargetType requiredType = (MobileTargetType)allowed.toArray()[0];
					required.add(requiredType.name().toLowerCase());
				}

			}

			// check for serial between required and optional, worry about matches later
			if(required.contains("device"))
				return capacityError;
			
			// at this point, we can look through the list to see if we have an opening
			// if nothing comes up, this is not a good sign and we should note it
			String devid = DeviceUtils.findSuitableDeviceInList(required, optional, devices.values());
			if(devid == null || devid.isEmpty())
			{
				// danger!
				capacityError += String.format(ModuleMobile.resources.get("autogen.mobile.appium.MobileCapacityValidator.str.2"), required.toString());
			}
		}
		
		return capacityError;
	}
	
	
	@Override
	public MobileDeviceInfo findBestDeviceinList(Map<String, MobileDeviceInfo> stringMobileDeviceInfoMap) {
		return null;
	}

	private Set<String> parseRequiredAssetProperties(String activeAssetFile)
	{
		Set<String> reqs = new HashSet<String>();

		try {
			// Decoded with the platform default charset.
			String assetContent = new String(java.nio.file.Files.readAllBytes(Paths.get(activeAssetFile)));
			assetContent= AssetHelper.getGenericMobileAssetPart(assetContent);
			AssetHelper.readRequiredTags(assetContent, reqs);
		} catch (IOException ex) {
			return null;
		}

		return reqs;
	}

	private Set<String> parseOptionalAssetProperties(String activeAsset)
	{
		Set<String> ops = new HashSet<String>();

		try
		{
			String assetContent = new String(java.nio.file.Files.readAllBytes(Paths.get(activeAsset)));
			assetContent= AssetHelper.getGenericMobileAssetPart(assetContent);
			AssetHelper.readOptionalTags(assetContent, ops);
		} catch (IOException ex) {
		}

		return ops;
	}


	/**
	 * Manual probe: asks for an attached iOS simulator and discards the result.
	 */
	public static void main(String[] args) 
	{
		Map<String, MobileDeviceInfo> devices = DeviceUtils.getAttachedDevices();
		Set<String> reqs = new HashSet<String>(Arrays.asList("ios", "simulator"));
		Set<String> ops = new HashSet<String>();
		
		DeviceUtils.findSuitableDeviceInList(reqs, ops, devices.values());
	}
}
