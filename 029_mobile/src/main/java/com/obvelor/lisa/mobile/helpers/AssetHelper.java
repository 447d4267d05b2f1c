/*
 * Pulls the GenericMobileSessionAsset element out of an asset XML string and gathers normalized
 * values of selected child tags into sets the caller supplies. Both readers parse the same way and
 * take the first element with each tag name anywhere under the root. They trim and lowercase its
 * text, pass it through convertTagValue and add only non-empty results. readRequiredTags covers
 * five tags; readOptionalTags covers a larger set that includes them.
 */
package com.obvelor.lisa.mobile.helpers;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * utility class for asset details
 */
public class AssetHelper {

	private static final String GENERIC_MOBILE_ASSET_TAG = "GenericMobileSessionAsset";
	private final static Set<String> ASSET_TAGS = new HashSet<String>(Arrays.asList("platform", "target", "version", "iosDeviceFamily",
			"usbDevice", "androidAvd", "mixedMode", "Phonegap", "iosSimulator"));
	/**
	 * Every tag here also appears in ASSET_TAGS.
	 */
	private final static Set<String> ASSET_REQUIRED_TAGS = new HashSet<String>(Arrays.asList("platform", "target", "version", "usbDevice", "androidAvd"));

	public static String getGenericMobileAssetPart(String assetContent) {
		String openTag = "<" + GENERIC_MOBILE_ASSET_TAG + ">";
		String closeTag = "</" + GENERIC_MOBILE_ASSET_TAG + ">";
		// Newlines are removed first; both tags must be present, since a missing open tag makes
		// indexOf return -1 and substring throw.
		assetContent = assetContent.replace("\n", "");
		assetContent = assetContent.substring(assetContent.indexOf(openTag));
		assetContent = assetContent.substring(0, assetContent.indexOf(closeTag) + closeTag.length());
		return assetContent;
	}

	public static void readRequiredTags(String assetContent, Set<String> reqs) {
		Document dom = null;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			// Input with a DOCTYPE declaration is rejected and so fails to parse.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder builder = factory.newDocumentBuilder();

			dom = builder.parse(new ByteArrayInputStream(assetContent.getBytes()));
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		Element root = dom.getDocumentElement();

		String reqValue = "";
		for (String tag : ASSET_REQUIRED_TAGS) {
			NodeList nodes = root.getElementsByTagName(tag);
			if (nodes != null && nodes.getLength() > 0) {
				reqValue = nodes.item(0).getTextContent().trim().toLowerCase();
				reqValue = convertTagValue(tag, reqValue);
				if (reqValue != null && !reqValue.isEmpty()) {
					// The set receives values, not tag names, so equal values from two tags
					// collapse into one entry.
					reqs.add(reqValue);
				}
			}
		}
		
	}
	
	public static void readOptionalTags(String assetContent, Set<String> ops) {
		Document dom = null;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder builder = factory.newDocumentBuilder();

			dom = builder.parse(new ByteArrayInputStream(assetContent.getBytes()));
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		Element root = dom.getDocumentElement();

		String reqValue = "";
		// Because this set includes the required tags, ops receives their values too.
		for (String tag : ASSET_TAGS) {
			NodeList nodes = root.getElementsByTagName(tag);
			if (nodes != null && nodes.getLength() > 0) {
				reqValue = nodes.item(0).getTextContent().trim().toLowerCase();
				reqValue = convertTagValue(tag, reqValue);
				if (reqValue != null && !reqValue.isEmpty()) {
					ops.add(reqValue);
				}
			}
		}
		
	}

	private static String convertTagValue(String tag, String value) {
		String result = value;
		if (tag.equals("iosSimulator") && value.contains("name\":")) {
			result = value.substring(value.indexOf("name\":") + 6);
			result = result.substring(1, result.indexOf("\","));
		}
		// Any value holding both braces maps to null and so is skipped by both readers.
		if (value.contains("{") && value.contains("}")) {
			result = null;
		}
		// The value is already lowercase here, so attached becomes device.
		if (tag.equals("target") && value.equals("attached")) {
			result = "device";
		}
		return result;
	}
	
	public static void main(String[] args) {
		String content = "<Asset Version=\"2\"><AssetInfo type=\"com.obvelor.lisa.mobile.appium.assets.MobileSession\" hashcode=\"1890570862\"><Url>config://asset-1E15064E024911E4A8BF005056C00008</Url>\n<Name>UICatalogPhone71</Name>\n<Description>iOS Simulator</Description>\n<Scope>MODEL</Scope>\n</AssetInfo>\n<GenericMobileSessionAsset>\n<platform>iOS</platform>\n<app>{{LISA_PROJ_ROOT}}/Build/Debug-iphonesimulator/UICatalog.app</app>\n<iosDeviceFamily>iPhone</iosDeviceFamily>\n<target>simulator</target>\n<iosSimulator>{&quot;name&quot;:&quot;iPhone Retina (4-inch)&quot;,&quot;version&quot;:&quot;7.1&quot;}</iosSimulator>\n<version>7.1</version>\n<appiumServer>http://localhost:4723/wd/hub</appiumServer>\n</GenericMobileSessionAsset>\n</Asset>";
		content = getGenericMobileAssetPart(content);
		
		Set<String> reqs = new HashSet<String>();
		// With this sample the set ends up holding ios, simulator and 7.1; usbDevice and
		// androidAvd are absent and skipped.
		readRequiredTags(content, reqs);
	}
}
