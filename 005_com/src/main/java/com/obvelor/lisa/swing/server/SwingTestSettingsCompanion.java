package com.obvelor.lisa.swing.server;

import com.obvelor.lisa.swing.common.settings.SwingTestSettings;
import com.obvelor.lisa.swing.server.utils.ServerUtils;
import com.obvelor.lisa.test.CompanionBase;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.util.XMLUtils;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Test companion that holds one SwingTestSettings object shared by every step of a swing test. The
 * settings are stored in the test XML as an XStream-serialized element next to an xmlVersion tag.
 */
public class SwingTestSettingsCompanion extends CompanionBase implements
		Serializable {

	/**
	 * The name of the swing test settings XML element. The settings are
	 * centralized for the entire swing test so that changing the value of a
	 * setting will impact all of the steps of the test.
	 * 
	 */
	public static final String SWING_TEST_SETTINGS_ELEMENT_NAME = "swingtestsettings";

	/**
	 * Fixed so that serialized companions stay compatible while the field layout is unchanged.
	 */
	private static final long serialVersionUID = -4016148703431357449L;

	private static final Log logger = LogFactory
			.getLog("com.obvelor.lisa.swing.server.SwingTestSettingsCompanion");

	private static final String LINE_SEPARATOR = System
			.getProperty("line.separator");

	/**
	 * The XML version element name.
	 * 
	 */
	private static final String XML_VERSION_ELEMENT_NAME = "xmlVersion";

	/**
	 * The default version number for the XML for this class.
	 * 
	 */
	private static final String DEFAULT_XML_VERSION = "1";

	/**
	 * The latest version of this class so we know what to export to.
	 * 
	 */
	private static String latestXMLVersion = "1";

	/**
	 * The latest version of this class being used.
	 * 
	 */
	private String xmlVersion;

	/**
	 * The object that stores the swing test settings.
	 * 
	 */
	private SwingTestSettings swingTestSettings;

	/**
	 * Represents the version of this companion.
	 * 
	 */
	private int version = 1;

	/**
	 * The constructor initializes this companion with default values.
	 * 
	 */
	public SwingTestSettingsCompanion() {

		// Defaults apply until initialize replaces them from XML. A new companion therefore never
		// has null settings.
		super();

		SwingTestSettings initializedSwingTestSettings = new SwingTestSettings();
		setSwingTestSettings(initializedSwingTestSettings);

		// New companions are stamped with the latest version, because they will be written in the
		// current format.
		String initializedXmlVersion = SwingTestSettingsCompanion.latestXMLVersion;
		setXmlVersion(initializedXmlVersion);

	}

	/**
	 * Helper method used to initialize the object using the XML representation
	 * of the test step.
	 * 
	 * @param testNodeElement
	 *            The root XML element for this test step.
	 * @exception TestDefException
	 *                If initialization fails due to the test step containing
	 *                errors.
	 */
	public void initialize(Element testNodeElement) throws TestDefException {

		// Falls back to DEFAULT_XML_VERSION when the tag is absent, so older XML without a version
		// still loads.
		String xmlVersion = ServerUtils.parseXMLVersion(testNodeElement,
				XML_VERSION_ELEMENT_NAME, DEFAULT_XML_VERSION);
		setXmlVersion(xmlVersion);

		// Only the swingtestsettings element is read. Other child elements, including the
		// xmlVersion tag, are skipped.
		String[] testActionElementNames = new String[] { SWING_TEST_SETTINGS_ELEMENT_NAME };

		// Create a set of valid element names so that we can compare and
		// validate the current element.
		Set testActionElementNameSet = new HashSet(Arrays
				.asList(testActionElementNames));

		// Get the node elements that define the child elements of this
		// companion.
		NodeList nodeList = testNodeElement.getChildNodes();

		// Extract the serialized XML form of the SwingTestSettings object from
		// the XML. After extracting it, deserialize it using XStream.
		XStream xStream = initializeXStream();

		// If the element appears more than once, each later occurrence replaces the settings from
		// the earlier one. If it is absent, the constructor defaults remain.
		for (int i = 0; i < nodeList.getLength(); ++i) {
			Node node = nodeList.item(i);
			// Text and comment nodes between elements are ignored.
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				Element element = (Element) node;
				if (testActionElementNameSet.contains(element.getNodeName())) {
					String elementXML = null;
					try {
						// migrateXML also resets this companion's xmlVersion to the latest
						// version, so the next write uses the current format.
						elementXML = migrateXML(element, xmlVersion);

					} catch (Exception e) {
						String errorMessage = "An unexpected exception occurred during XML migration.";
						logger.error(errorMessage, e);
						// Every migration failure, including transformer errors, is wrapped so
						// callers only handle TestDefException.
						throw new TestDefException(errorMessage, e);
					}

					// Deserializes with the restricted XStream built by initializeXStream. A type
					// outside its allow-list fails here instead of being created.
					SwingTestSettings swingTestSettings = (SwingTestSettings) xStream
							.fromXML(elementXML);
					setSwingTestSettings(swingTestSettings);
				}
			}
		}
	}

	/**
	 * Method migrates XML when a new version is detected.
	 * 
	 * @param element
	 *            The XML element containing the XML to be converted.
	 * @param xmlVersion
	 *            The version of the XML data that is being migrated.
	 * @exception TestDefException
	 *                Thrown if a problem occurs handling the migration.
	 * @exception TransformerConfigurationException
	 *                If the XSLT can't be used to perform the transformation.
	 * @exception TransformerException
	 *                If the XML can't be migrated.
	 * @return The XML that is in the latest version format that can be used by
	 *         this version of the program so that the testcase can be
	 *         deserialized into an object model.
	 */
	public String migrateXML(Element element, String xmlVersion)
			throws TestDefException, TransformerException,
			TransformerConfigurationException {
		// Serializes the element back to text, because XStream reads settings from an XML string
		// rather than a DOM node.
		String xmlString;
		String currentXMLVersion = xmlVersion;
		try {
			xmlString = XMLUtils.toXML(element);
		} catch (IOException ioe) {
			throw new TestDefException(
					"An unexpected exception occurred during initialization.",
					ioe);
		}

		/*
		 * No migrations exist yet, so any version is treated as the latest
		 * format.
		 */

		while (!currentXMLVersion.equals(SwingTestSettingsCompanion.latestXMLVersion)) {
			// Jumps straight to the latest version. Any recognized or unrecognized version is
			// accepted unchanged.
			currentXMLVersion = SwingTestSettingsCompanion.latestXMLVersion;
		}

		// After migration the companion reports the latest version, whatever version was read.
		this.setXmlVersion(SwingTestSettingsCompanion.latestXMLVersion);

		return xmlString;
	}

	/**
	 * 
	 * @see com.obvelor.lisa.test.CompanionBase#testEnded(com.obvelor.lisa.test.TestExec)
	 */
	public void testEnded(TestExec te) throws TestRunException {
	}

	/**
	 * 
	 * @see com.obvelor.lisa.test.CompanionBase#testStarting(com.obvelor.lisa.test.TestExec)
	 */
	public void testStarting(TestExec te) throws TestRunException {
	}

	/**
	 * 
	 * @see com.obvelor.lisa.test.CompanionBase#getTypeName()
	 */
	public String getTypeName() throws Exception {
		return "Swing Test Settings Companion";
	}

	/**
	 * @return Returns the swingTestSettings.
	 */
	public SwingTestSettings getSwingTestSettings() {
		return swingTestSettings;
	}

	/**
	 * @param swingTestSettings
	 *            The swingTestSettings to set.
	 */
	public void setSwingTestSettings(SwingTestSettings swingTestSettings) {
		this.swingTestSettings = swingTestSettings;
	}

	/**
	 * @return Returns the xmlVersion.
	 */
	public String getXmlVersion() {
		return xmlVersion;
	}

	/**
	 * @param xmlVersion
	 *            The xmlVersion to set.
	 */
	public void setXmlVersion(String xmlVersion) {
		this.xmlVersion = xmlVersion;
	}

	@Override
	public void writeSubXML(PrintWriter wr) {
		// The version tag is written before the settings, matching how initialize reads the
		// version ahead of the element.
		XMLUtils.streamTagAndChild(wr, XML_VERSION_ELEMENT_NAME,
				getXmlVersion());

		XStream xStream = initializeXStream();

		// With null settings only the version tag is written. Reading that XML back keeps the
		// constructor defaults.
		if (swingTestSettings != null) {
			String xml = xStream.toXML(swingTestSettings);
			wr.write(xml);
			// Ends the serialized block with a line separator so the next tag starts on its own
			// line.
			wr.write(LINE_SEPARATOR);
		}
	}

	/**
	 * Helper method used to initialize the XStream object for custom marshalling
	 * and aliasing.
	 * 
	 * @return The XStream object used to marshal and unmarshal XML.
	 */
	private static XStream initializeXStream() {

		// Built fresh on each call. The same permissions and alias are then used for both writing
		// and reading.
		XStream xStream = new XStream();
		xStream.setMode(1003);
		// Starts from denying every type; the following lines allow only null, primitives, String
		// and the settings classes.
		xStream.addPermission(NoTypePermission.NONE);
		xStream.addPermission(NullPermission.NULL);
		xStream.addPermission(PrimitiveTypePermission.PRIMITIVES);
		xStream.allowTypes(new Class[] { String.class,
				SwingTestSettings.class,
				SwingTestSettings.PlaybackSettings.class });
		// Also allows every class in the settings package and its subpackages, so new nested
		// setting types deserialize without changing this list.
		xStream.allowTypesByWildcard(new String[] { SwingTestSettings.class
				.getPackage().getName()
				+ ".**" });
		// Writes the settings class under swingtestsettings, the name that initialize looks for.
		xStream.alias(SWING_TEST_SETTINGS_ELEMENT_NAME,
				SwingTestSettings.class);

		return xStream;
	}
}
