package com.obvelor.lisa.mobile.ios.ipa;

import com.obvelor.lisa.mobile.appium.utils.IPASigner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Provisions an iOS application (.ipa or .app) with a provisioning profile and a signing
 * certificate, and reads the devices that the application's embedded profile allows.
 */
public class IpaProvisioningTool {

	private static final Log LOGGER = LogFactory.getLog(IpaProvisioningTool.class);

	public static final IpaProvisioningTool INSTANCE = new IpaProvisioningTool();

	private static final String EMBEDDED_PROFILE = "embedded.mobileprovision";

	protected IpaProvisioningTool() {
	}

	/**
	 * Re-signs the application with the profile and certificate.
	 */
	public void setProvisioning(File application, File provisioning, String certificate) throws IpaProvisioningException {
		setProvisioning(application, provisioning, certificate, true);
	}

	/**
	 * With resign true, embeds the profile in the application and re-signs it with the certificate
	 * (through codesign); with resign false, only checks that the application exists and that the
	 * profile and the certificate can be used for signing.
	 */
	public void setProvisioning(File application, File provisioning, String certificate, boolean resign)
			throws IpaProvisioningException {
		if (application == null || !application.exists()) {
			throw new IpaProvisioningException("The application does not exist: " + application);
		}
		if (provisioning == null) {
			throw new IpaProvisioningException("The provisioning profile cannot be null");
		}
		IPASigner signer = new IPASigner(application.getAbsolutePath(), provisioning.getAbsolutePath(), certificate);
		if (!resign) {
			StringBuffer reasons = new StringBuffer();
			if (!signer.verify(reasons)) {
				throw new IpaProvisioningException(reasons.toString());
			}
			return;
		}
		try {
			signer.resign();
		} catch (Exception e) {
			throw new IpaProvisioningException(e.getMessage(), e);
		}
	}

	/**
	 * Returns the UDIDs listed under ProvisionedDevices in the application's embedded profile; an
	 * empty list when the application has no embedded profile, the profile lists no devices (for
	 * example an enterprise profile) or it cannot be read.
	 */
	public List<String> getProvisionedDevices(File application) {
		List<String> devices = new ArrayList<String>();
		try {
			byte[] profile = readEmbeddedProfile(application);
			if (profile == null) {
				return devices;
			}
			Document plist = parsePlist(profile);
			if (plist == null) {
				return devices;
			}
			Element dict = firstChildElement(plist.getDocumentElement(), "dict");
			if (dict == null) {
				return devices;
			}
			for (Element key = firstChildElement(dict, "key"); key != null; key = nextSiblingElement(key)) {
				if (!"key".equals(key.getNodeName()) || !"ProvisionedDevices".equals(key.getTextContent().trim())) {
					continue;
				}
				Element array = nextSiblingElement(key);
				if (array != null && "array".equals(array.getNodeName())) {
					NodeList strings = array.getElementsByTagName("string");
					for (int i = 0; i < strings.getLength(); i++) {
						devices.add(strings.item(i).getTextContent().trim());
					}
				}
				break;
			}
		} catch (Exception e) {
			LOGGER.warn("Cannot read the provisioned devices of " + application, e);
		}
		return devices;
	}

	/**
	 * The bytes of the embedded profile: Payload/NAME.app/embedded.mobileprovision of an .ipa, or
	 * embedded.mobileprovision of an .app folder; null when there is none.
	 */
	private byte[] readEmbeddedProfile(File application) throws IOException {
		if (application == null || !application.exists()) {
			return null;
		}
		if (application.isDirectory()) {
			File profile = new File(application, EMBEDDED_PROFILE);
			return profile.isFile() ? Files.readAllBytes(profile.toPath()) : null;
		}
		try (ZipInputStream zis = new ZipInputStream(new FileInputStream(application))) {
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				String name = entry.getName();
				String[] parts = name.split("/");
				if (parts.length == 3 && "Payload".equals(parts[0]) && parts[1].endsWith(".app") && EMBEDDED_PROFILE.equals(parts[2])) {
					return readAll(zis);
				}
			}
		}
		return null;
	}

	/**
	 * A profile is a signed (CMS) message whose content is an XML property list; the list is taken
	 * from between its XML declaration and its closing plist tag.
	 */
	private Document parsePlist(byte[] profile) throws Exception {
		String text = new String(profile, StandardCharsets.ISO_8859_1);
		int start = text.indexOf("<?xml");
		int end = text.indexOf("</plist>");
		if (start < 0 || end < start) {
			return null;
		}
		byte[] xml = text.substring(start, end + "</plist>".length()).getBytes(StandardCharsets.ISO_8859_1);
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setValidating(false);
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static Element firstChildElement(Element parent, String name) {
		if (parent == null) {
			return null;
		}
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE && name.equals(n.getNodeName())) {
				return (Element) n;
			}
		}
		return null;
	}

	private static Element nextSiblingElement(Element element) {
		for (Node n = element.getNextSibling(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				return (Element) n;
			}
		}
		return null;
	}
}
