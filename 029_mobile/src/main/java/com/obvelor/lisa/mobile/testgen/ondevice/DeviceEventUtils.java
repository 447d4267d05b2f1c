/*
 * Builds the string properties of a mobile test asset from an app bundle, a recorded device event
 * stream and the project that holds it. getAssetProperties reads app info through FileUtils and
 * device info from the stream. It fills the iOS fields only when the app info has a CFBundleName.
 * Those fields come from the screen-size model lookup and the family and OS version normalizers
 * below. The class also maps between page source element types and native type constants, and main
 * runs the whole path once and creates an asset from the result.
 */
package com.obvelor.lisa.mobile.testgen.ondevice;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.mobile.utils.AssetUtils;
import com.obvelor.lisa.mobile.utils.FileException;
import com.obvelor.lisa.mobile.utils.FileUtils;
import com.obvelor.lisa.test.Project;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class DeviceEventUtils {

	@SuppressWarnings({ "unchecked", "unchecked" })
	public static Map<String,String> getAssetProperties( Project project, DeviceEventStream stream, File appFile ){
		Map<String,String> result = new HashMap<>();
		try {
			StringBuffer assetName = new StringBuffer();
			String appPath = appFile.getAbsolutePath();
			String projDir = project.getProjectDir().getAbsolutePath();
			// The separator is part of the test so that a sibling directory sharing the prefix is
			// not rewritten; for project "/a/p" and app "/a/p/Data/x.app" the stored value is
			// "{{LISA_PROJ_ROOT}}/Data/x.app", because the substring keeps the leading separator.
			if ( appPath.startsWith( projDir + File.separator ) ){
				appPath = "{{LISA_PROJ_ROOT}}" + appPath.substring( projDir.length() );
			}
			result.put("app", appPath);
			Map<String,Object> deviceProps = stream.getDeviceInfo();
			Map<String,Object> appProps = FileUtils.getApplicationInfo( appFile );
			result.put("appiumServer", "http://localhost:4723/wd/hub");
			// Only bundles whose info has CFBundleName get platform, version and a non-empty name;
			// any other app gets just app, appiumServer and an empty name.
			if ( appProps.containsKey("CFBundleName") ){
				result.put("platform", "iOS");
				String model = getDeviceNameFromDeviceInfo(deviceProps);
				String family = DeviceEventUtils.normalizeDeviceFamily((String)deviceProps.get("family"));
				String version = DeviceEventUtils.normalizeOSVersion((String)deviceProps.get("osVersion"));
				result.put("version", version);
				assetName.append(appProps.get("CFBundleName")).append(" - ").append(model);
				assetName.append(" (" + version + ")");
				String platform = (String)appProps.get("DTPlatformName");
				// Only simulator builds get a target and a device descriptor; a device build gets
				// neither.
				if ( platform.equalsIgnoreCase("iphonesimulator") ){
					result.put("target", "simulator");
					assetName.append(" Simulator");
					// Produces, for example, {"simulator":true,"name":"iPhone
					// 6","family":"iPhone","version":"8.1"}.
					StringBuilder deviceJSON = new StringBuilder();
					
					deviceJSON.append("{\"simulator\":true,");
					deviceJSON.append("\"name\":\"" + model + "\",");
					deviceJSON.append("\"family\":\"" + family + "\",");
					deviceJSON.append("\"version\":\"" + version + "\"");
					deviceJSON.append("}");
					result.put("iosDevice", deviceJSON.toString());
				}				
			}
			result.put("name", assetName.toString());
		} catch (FileException e) {
			throw new IllegalStateException( "Could not read application info of " + appFile, e );
		}
		
		return result;
	}

	/**
	 * screenSize is read as [width, height] and keyed as height x width, so width 750 and height
	 * 1334 gives "1334x750" and "iPhone 6"; any size not listed returns null.
	 */
	public static String getDeviceNameFromDeviceInfo(Map<String,Object> deviceProps){
		Object[] dims = (Object[])deviceProps.get("screenSize");
		int width = ((Number)dims[0]).intValue();
		int height = ((Number)dims[1]).intValue();
		String sSize = "" + height + "x" + width;
		String model = null;
		switch( sSize ){
		case "480x320": model = "3GS"; break;
		case "960x640": model = "4s"; break;
		case "1136x640": model = "5s"; break;
		case "1334x750": model = "6"; break;
		case "1920x1080": model = "6 Plus"; break;
		default:
			return null;
		}
		return "iPhone " + model;
	}
	
	public static String normalizeDeviceFamily( String family ){
		// The match is case-sensitive, and every family without "Phone" is reported as iPad.
		if ( family.contains("Phone") ){
			return "iPhone";
		}
		return "iPad";
	}
	
	public static String normalizeOSVersion( String version ){
		String result = version;
		// Drops trailing components until at most one dot is left: "8.1.2" becomes "8.1", while
		// "8" and "8.1" are unchanged because their first and last dot positions are equal.
		while( result.indexOf('.') != result.lastIndexOf('.') ){
			result = result.substring(0, result.lastIndexOf('.'));
		}
		return result;
	}
	
	/**
	 * Converts a page source type to a native type. If the page source type
	 * is unknown, this will throw an {@link IllegalArgumentException}
	 * @param pageSrcType the page source type
	 * @return the native type
	 */
	public static String fromPageSourceType( String pageSrcType ){
		// Only one page source type is known, and every other input throws.
		switch ( pageSrcType ){
		case "UIATableCell": return IOSDeviceEventConstants.TABLE_CELL;
		default: throw new IllegalArgumentException();
		}
	}
	
	/**
	 * The inverse of fromPageSourceType, with the same single mapping.
	 */
	public static String toPageSourceType( String nativeType ){
		switch ( nativeType ){
		case IOSDeviceEventConstants.TABLE_CELL: return "UIATableCell";
		default: throw new IllegalArgumentException();
		}
	}
	
	/**
	 * Loads a fixed project, builds properties from a recorded event file and an app bundle,
	 * prints them and creates an asset named "Test Asset".
	 */
	public static void main( String[] args) throws Throwable{
		Project project = Project.loadProject( new File("/Users/sampleuser/dev/mobile/src/main/lisa/dist/Projects/OnDevice"));
		File eventFile = new File("/Users/sampleuser/dev/git/lisa/lisa-mobile/tests/src/resources/device_recorder_data_0.txt");
		File appFile = new File("/Users/sampleuser/dev/mobile/src/main/lisa/dist/Projects/OnDevice/Data/mobile/UICatalog.app");
		Map<String,String> props = DeviceEventUtils.getAssetProperties(project, new DeviceEventStream( eventFile), appFile);
		System.out.println(props);
		AssetContext context = AssetUtils.getAssetContext( project );
		AssetUtils.newAsset(context, "Test Asset", props);
	}
	

}
