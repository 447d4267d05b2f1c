package com.obvelor.lisa.mobile.appium.utils;

import com.obvelor.lisa.mobile.utils.OsUtils;
import com.obvelor.lisa.mobile.utils.StringUtils;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.util.os.OSUtils;
import com.obvelor.util.XMLUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonGenerator;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXParseException;

/**
 * Utility to work with a local Appium installation:
 *     <li><b>Find the Appium executables:</b> {@link #getNodeExecutable()}, {@link #getMainJS()} and
 *     {@link #getAppiumHome()}.</li>
 *     <li><b>Find the version:</b> {@link #getVersion()} asks Appium for its version, and
 *     {@link #isVersion018x(String)}, {@link #isVersion1x(String)} and {@link #isAtLeastVersion(String, String)}
 *     classify it.</li>
 *     <li><b>Convert the page source:</b> {@link #screenXMLtoJSON(String)} turns the page source XML of an Appium
 *     app into JSON.</li>
 */
public class Appium {
    /**
     * String key (<code>appium.version</code>) for the Appium version.
     */
    public static final String APPIUM_VERSION_KEY = "appium.version";
    private static final Log LOGGER = LogFactory.getLog(Appium.class);
    /**
     * Message used by every method that supports only Mac and Windows.
     */
    private static String UNSUPPORTED_OS = "Unsupported OS";


    /**
     * <p>
     * Retrieves a file object representing the Appium home directory. This directory contains the node executable and
     * the appium node_modules. The evaluation order for the path is:
     * </p>
     * <ol>
     *     <li>System Property: <code>lisa.mobile.appium.home</code></li>
     *     <li>System Property: <code>lisa.mobile.appium.app</code> on Mac</li>
     *     <li>System Property: <code>lisa.mobile.node.exe.dir</code> on Windows</li>
     *     <li>Environment Variable: <code>APPIUM_HOME</code>, if it is a directory</li>
     *     <li><code>$LISA_HOME/addons/Appium.app/</code> for Macs and <code>$LISA_HOME/addons/Appium</code> for
     *     Windows.</li>
     *     <li>Throws an exception on any other operating system.</li>
     * </ol>
     *
     * @return a directory containing the Appium executable.
     */
    public static File getAppiumHome() {
        // An explicit appium.home property wins on every OS. The Mac and Windows properties apply
        // only when it is unset.
        String path = System.getProperty("lisa.mobile.appium.home");
        if (path == null && OsUtils.isMac())
            path = System.getProperty("lisa.mobile.appium.app");
        else if(path == null && OSUtils.isWindows()) {
            path = System.getProperty("lisa.mobile.node.exe.dir");
        }

        if (path == null) {
            path = System.getenv("APPIUM_HOME");
            // if it the APPIUM_HOME does not resolve to a directory, fallback
            if (path != null && !new File(path).isDirectory()) path = null;
        }

        if (path == null) {
            File addons = getLisaAddons();
            if (OsUtils.isMac())
                path = new File(addons, "Appium.app").getAbsolutePath();
            else if(OSUtils.isWindows())
                path = new File(addons, "Appium").getAbsolutePath();
            else
                throw new RuntimeException(UNSUPPORTED_OS);
        }

        // path is never null here, because every branch above either sets it or throws.
        return (path != null) ? (new File(path)) : (null);
    }

    /**
     * Returns APPIUM_TMP_DIR if it names an existing directory. Otherwise returns %TEMP% on
     * Windows or /tmp elsewhere.
     */
    public static File getAppiumTmp() {
        // APPIUM_TMP_DIR wins if it is a directory, otherwise the system temp location

        String path = null;
        File toReturn = null;
        path = System.getenv("APPIUM_TMP_DIR");
        if (path != null) {
            File tmp = new File(path);
            if(tmp.isDirectory()) {
                toReturn = tmp;
            }
        }

        if(toReturn == null) {
            if(OSUtils.isWindows()) {
                path = System.getenv("TEMP");
                // If TEMP is unset, path is null and new File(null) throws NullPointerException.
                toReturn = new File(path);
            } else {
                toReturn = new File("/tmp");
            }
        }

        return toReturn;
    }

    /**
     * Gets the path to node inside the Appium installation.
     *
     * @return the node executable, which runs within the context of the appium installation
     */
    public static File getNodeExecutable() {
        if (OsUtils.isMac())
            return new File(getAppiumHome(), "Contents/Resources/node/bin/node");
        else if (OSUtils.isWindows())
            return new File(getAppiumHome(),"node.exe");

        throw new RuntimeException(UNSUPPORTED_OS);
    }

    /**
     * Gets the working directory of Appium, the location of its node_modules.
     * @return the location of Appium's node_module
     */
    public static File getWorkingDir() {
        if (OsUtils.isMac())
            return new File(getAppiumHome(), "Contents/Resources/node_modules/appium");
        else if(OSUtils.isWindows())
            return new File(getAppiumHome(), "node_modules/appium");

        throw new RuntimeException(UNSUPPORTED_OS);
    }

    /**
     * Gets an execute-able main.js file for the Appium node_modules
     * @return Appium's executable main.js
     */
    public static File getMainJS() {
        return new File(getWorkingDir(), "lib/server/main.js");
    }

    /**
     * Determines the argument to enable or disable force quitting Instruments for the installed version of Appium.
     * Throws an exception if the version is neither 0.18.x nor 1.x.
     *
     * @param enable
     *            whether to enable or disable it.
     * @return the arg to add, or <code>null</code> if none is needed.
     */
    public static String getArgEnableForceQuitInstruments(boolean enable) {
        // getVersion may return null, and null matches neither branch, so a failed version lookup
        // ends in the exception below.
        String version = getVersion();
        if (isVersion018x(version)) {
            return enable ? "--not-merciful" : "--merciful";
        } else if(isVersion1x(version)) {
            return enable ? "--force-quit-instruments" : null;
        } else
            throw new RuntimeException();
    }

    /**
     * Gets the version of Appium currently installed, as printed by the Appium <code>--version</code>
     * command line.
     *
     * @return the version as a String, or <code>null</code> if it fails.
     */
    public static String getVersion() {
        String result = null;
        File versionFile = null;

        try {
            // Output goes to a temp file, not a pipe, so the process cannot block on a full output
            // buffer before waitFor returns.
            versionFile = File.createTempFile("appiumVersion", "txt");
            final String[] command = new String[] {
                    Appium.getNodeExecutable().getAbsolutePath(),
                    Appium.getMainJS().getAbsolutePath(),
                    "--version" };
            final ProcessBuilder pb = new ProcessBuilder(command);
            pb.redirectOutput(versionFile);
            final Process p1 = pb.start();
            // Waits for the process to finish so the file holds all of its output before it is
            // read. The exit code is not checked.
            p1.waitFor();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(versionFile)))) {
                String line = null;
                // just get the first non-empty line, if it exists
                while (result == null && (line = reader.readLine()) != null)
                    if (!StringUtils.isEmpty(line.trim()))
                        result = line.trim().intern();
            }
        } catch (Throwable t) {
            // the version stays null
        } finally {
            // we don't care if this fails
            if (versionFile != null) versionFile.delete();
        }
        return result;
    }

    /**
     * Determines whether a given version is an 0.18.x version of Appium. For 1.x, use {@link #isVersion1x(String)}.
     *
     * @param version
     *            the version to test if it's 0.18.x. You can use {@link #getVersion()} or retrieve one from the
     *            capabilities instance.
     * @return true if it starts with <code>0.18.</code>, <code>false</code> otherwise.
     */
    public static boolean isVersion018x(String version) {
        return version != null && version.startsWith("0.18.");
    }

    /**
     * Determines whether a given version is a 1.x version of Appium.
     *
     * @param version
     *            the version to test if it's 1.x. You can use {@link #getVersion()} or retrieve one from the
     *            capabilities instance.
     * @return true if it starts with <code>1.</code>, <code>false</code> otherwise.
     */
    public static boolean isVersion1x(String version) {
        return version != null && version.startsWith("1.");
    }

    /**
     * Determines whether a given version is an 1.3.4 version or later of Appium. (semver help:
     * <a href="http://semver.org/">http://semver.org/</a>)
     *
     * @param version
     *            the version to test if it's =>1.3.4. You can use {@link #getVersion()} or retrieve one from the
     *            capabilities instance.
     * @return true if it starts with <code>1.3.4</code> or later, <code>false</code> otherwise.
     */
    public static boolean isAtLeastVersion1_3_4(String version) {
        return isAtLeastVersion(version, "1.3.4");
    }

    /**
     * Determines whether a given version is an <i>at least</i> version or later of Appium. (semver help:
     * <a href="http://semver.org/">http://semver.org/</a>)
     *
     * @param version the version to test, i.e. <tt>2.3.0</tt>.
     * @param baseVersion the comparator version, <i>i.e. <tt>1.3.4</tt></i> This would be the oldest version
     * accepted.
     *
     * @return true if both are given and <code>version</code> is not older than <code>baseVersion</code>
     */
    public static boolean isAtLeastVersion(String version, String baseVersion) {
        // False whenever either argument is null, so an unknown version never counts as new
        // enough.
        return version != null && baseVersion != null && compareVersions(version, baseVersion) >= 0;
    }

    /**
     * Compares two dotted version strings part by part.
     *
     * @param v1 The first version string to compare.
     * @param v2 The second version string to compare
     * @return a positive number if <tt>v1 &gt; v2</tt>, <code>0</code> if <tt>v1 = v2</tt> and a negative number if
     * <tt>v1 &lt; v2</tt>.
     */
    public static int compareVersions(String v1, String v2) {
        // Each part is compared first by length and then as text, so "10" > "9" for purely numeric
        // parts. Parts such as "4-beta" compare by length, not numeric value.
        int result = 0;
        // use regex because of . special-char issues
        final String[] cmp1 = v1.split("\\.");
        final String[] cmp2 = v2.split("\\.");

        for (int i = 0; i < cmp1.length && i < cmp2.length; i++) {
            final String n1 = cmp1[i];
            final String n2 = cmp2[i];
            if (n1.length() != n2.length())
                result = n1.length() - n2.length();
            else
                result = n1.compareTo(n2);

            if (result != 0) break;
        }

        // we need to handle the case where AppX.Y.? is different length than AppX.Y.z
        if (result == 0) result = cmp1.length - cmp2.length;

        return result;
    }

    /**
     * Converts an output response of XML into a JSON representation.
     *
     * @param xml
     *            the Page Source XML from Appium's commands.
     * @return the JSON representation of the XML source, the given text if it isn't valid XML, or <code>null</code>
     *         on any other failure.
     */
    public static String screenXMLtoJSON(String xml) {
        String result = null;
        StringWriter out = new StringWriter();
        try {
            Document dom = XMLUtils.openXMLDoc(new StringReader(xml), false);
            Element root = dom.getDocumentElement();
            XML2JSONConverter converter = new XML2JSONConverter(out, root);
            converter.convert();
            result = out.toString();
        } catch (SAXParseException e) {
            // Text that cannot be parsed as XML is returned unchanged so callers can still show
            // it.
            result = xml; // return what we were given
        } catch (Throwable t) {
            LOGGER.error(t); // logged only, so this never fails the caller
        }
        return result;
    }

    private static class XML2JSONConverter {

        private static final String X = "x";
        private static final String Y = "y";
        private static final String WIDTH = "width";
        private static final String HEIGHT = "height";
        private static final String RECT = "rect";
        private static final String ORIGIN = "origin";
        private static final String SIZE = "size";
        private static final Set<String> ORIGIN_ATTRS;

        static {
            ORIGIN_ATTRS = new HashSet<String>(Arrays.asList(X, Y, WIDTH, HEIGHT));
        }

        final JsonGenerator json;
        final Element root;
        final boolean isAndroid;

        XML2JSONConverter(Writer out, Element root) throws IOException {
            this.root = root;
            this.json = new JsonFactory().createJsonGenerator(out);
            // Android page source has a "hierarchy" root, and any other root is treated as iOS.
            this.isAndroid = "hierarchy".equalsIgnoreCase(root.getLocalName());
        }

        void convert() throws IOException {
            if (isAndroid)
                androidConvert();
            else
                iOSConvert();
        }

        /*
         * <hierarchy rotation="1">
         * <android.widget.FrameLayout ... ignore </android.widget.FrameLayout>
         * <node ...>...</node>
         * </hierarchy>
         */
        private void androidConvert() throws IOException {
            try {
                json.writeStartObject();


                json.writeFieldName(root.getNodeName());

                json.writeStartObject(); // parent node
                androidWriteAttributes(root, json);
                androidWriteNode(root, json);
                json.writeEndObject(); // parent node

                json.writeEndObject();
                json.close();
            } catch (Throwable t) {
                throw new IOException(t);
            }
        }

        /*
         * start with <UIAApplication ...> or the root element, then do children
         *
         *
         * children <UIAWindow> <UIAElement type="UIATableView" rect="" name="LVDE" label="LVDE" value="" customattr=""
         * customAttr2.0="" customAttr3="" customAttr4="">
         * <UIACell type="UIATableCell" rect="" label="" value="" customAttrX="" path="" >
         * <UIAElement type="UIAImage" rect="" label="" value="" moreCustom="" />
         * <UIAStaticText type="UIASatticText" rect="" label="" value="" isNotValid="" />
         * </UIACell>
         * ...
         * </UIAElement>
         * </UIAWindow>
         *
         */
        private void iOSConvert() throws IOException {
            try {
                Element uiAppElement = XMLUtils.findChildElement(root, "UIAApplication");
                // Falls back to the root, for XML that has no UIAApplication child.
                if (uiAppElement == null) uiAppElement = root; // in case, it's already been pruned away or is started at
                                                               // the application node

                iOSConvertElement(uiAppElement); // with it's children
                json.close();
            } catch (Throwable t) {
                throw new IOException(t);
            }
        }

        private void iOSConvertElement(Element element) throws Throwable {
            json.writeStartObject();
            json.writeStringField("type", element.getNodeName());

            // position and size attributes go into "rect" below
            for (int a = 0; a < element.getAttributes().getLength(); a++) {
                Node attr = element.getAttributes().item(a);
                String key = attr.getLocalName();
                // x, y, width and height are left out here because they are written below as
                // rect.origin and rect.size; a rect attribute is left out so rect is written once.
                if (!ORIGIN_ATTRS.contains(key) && !RECT.equals(key)) {
                    json.writeStringField(key, attr.getNodeValue());
                }
            }

            json.writeFieldName(RECT);
            json.writeStartObject();
            json.writeFieldName(ORIGIN);
            json.writeStartObject();
            // getAttribute returns "" for a missing attribute, so rect always has all four fields
            // as strings.
            json.writeStringField(X, element.getAttribute(X));
            json.writeStringField(Y, element.getAttribute(Y));
            json.writeEndObject();
            json.writeFieldName(SIZE);
            json.writeStartObject();
            json.writeStringField(WIDTH, element.getAttribute(WIDTH));
            json.writeStringField(HEIGHT, element.getAttribute(HEIGHT));
            json.writeEndObject();
            json.writeEndObject(); // rect

            // Whitespace text counts as a child node, so an element with only text still gets an
            // empty "children" array.
            if (element.hasChildNodes()) {
                json.writeArrayFieldStart("children");
                NodeList nodes = element.getChildNodes();
                for (int n = 0; n < nodes.getLength(); n++) {
                    Node node = nodes.item(n);
                    if (node.getNodeType() == Node.ELEMENT_NODE) {
                        iOSConvertElement((Element) node);
                    }
                }
                json.writeEndArray();
            }
            json.writeEndObject();
        }

        private void androidWriteAttributes(Element element, JsonGenerator json)
                throws JsonGenerationException, DOMException, IOException {
            for (int a = 0; a < element.getAttributes().getLength(); a++) {
                Node attr = element.getAttributes().item(a);
                // Attributes get an "@" prefix so they cannot clash with the "node" key used for
                // children.
                json.writeStringField("@" + attr.getLocalName(), attr.getNodeValue());
            }
        }

        private void androidWriteNode(Element parent, JsonGenerator json) throws JsonGenerationException, IOException {
            if (!parent.hasChildNodes()) return;
            if (parent.getChildNodes().getLength() == 1 && parent.getFirstChild().getNodeType() != Node.ELEMENT_NODE) return;

            json.writeFieldName("node");

            // Start children array
            NodeList nodes = parent.getChildNodes();
            // Counts all child nodes, including whitespace text. One element surrounded by
            // indentation still becomes an array, and a lone text child writes no "node" key.
            if (nodes.getLength() > 1) json.writeStartArray(); // can't have two "node" keys, so make an array, for 1
                                                               // node, crush it

            for (int n = 0; n < nodes.getLength(); n++) {
                Node node = nodes.item(n);
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    json.writeStartObject();
                    Element element = (Element) node;

                    androidWriteAttributes(element, json);
                    androidWriteNode(element, json);

                    json.writeEndObject();
                }
            }

            // End of array
            if (nodes.getLength() > 1) json.writeEndArray();
        }

    }

    private static File getLisaAddons() {
        File addons = null;

        try {
            // If the LISA environment lookup fails, LISA_HOME is used. When that is unset, the
            // result is "addons" relative to the working directory.
            addons = new File(Environment.getLisaHomeFile("addons"));
        } catch (Throwable t) {
            // try as a fallback.
            addons = new File(System.getenv("LISA_HOME"), "addons");
        }

        return addons;
    }
}
