/*
 * Reads the binary AndroidManifest.xml entry out of an APK, decodes it to XML text, parses that
 * into a DOM and evaluates a fixed set of XPath expressions. These yield the package name, the SDK
 * versions, the version code and name, and the launcher activity. The constructor fills
 * mapExpressionSrc with each key, its result type and its expression. extract walks that table,
 * storing string results directly and handing node-set results to evaluateNodeList. When no
 * activity qualifies as launcher, the first activity name in the document is used instead. Zip,
 * parsing and XPath failures, as well as null dereferences, surface as FileException.
 */
package com.obvelor.lisa.mobile.android.apk;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.mobile.utils.FileException;
import com.obvelor.lisa.mobile.utils.FileInfoSource;
import com.obvelor.lisa.mobile.utils.StringUtils;
import com.obvelor.lisa.mobile.utils.XmlUtils;
import com.obvelor.lisa.mobile.utils.tuple.Tuple;
import com.obvelor.lisa.mobile.utils.tuple.Tuple2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ApkManifestInfoSource extends FileInfoSource {

    @NonNls
    public static final String ATTR_ACTIVITY_NAME = "activityName";

    public static final String ATTR_APPLICATION_LABEL = "application-label";

    @NonNls
    public static final String ATTR_MIN_SDK_VERSION = "minSdkVersion";

    @NonNls
    public static final String ATTR_PACKAGE = "package";

    @NonNls
    public static final String ATTR_TARGET_SDK_VERSION = "targetSdkVersion";

    @NonNls
    public static final String ATTR_VERSION_CODE = "versionCode";

    @NonNls
    public static final String ATTR_VERSION_NAME = "versionName";

    @NonNls
    private static final String FILE_ANDROID_MANIFEST = "AndroidManifest.xml";

    public static ApkManifestInfoSource INSTANCE = new ApkManifestInfoSource();

    private static final Log LOGGER = LogFactory
            .getLog(ApkManifestInfoSource.class);

    /**
     * Maps each result key to the XPath result type to request and the expression text; it is only
     * written in the constructor, so one instance can be reused. The NODESET entry is the one that
     * goes through evaluateNodeList.
     */
    private final Map<String, Tuple2<QName, String>> mapExpressionSrc = new HashMap<>();

    protected ApkManifestInfoSource() {
        // A STRING evaluation yields an empty string when nothing matches, so a manifest without
        // uses-sdk gives empty minSdkVersion and targetSdkVersion values rather than missing keys.
        mapExpressionSrc.put(ATTR_PACKAGE,
                Tuple.create(XPathConstants.STRING,
                        "//manifest/@package"));
        mapExpressionSrc.put(ATTR_MIN_SDK_VERSION,
                Tuple.create(XPathConstants.STRING,
                        "//manifest/uses-sdk/@minSdkVersion"));
        mapExpressionSrc.put(ATTR_TARGET_SDK_VERSION,
                Tuple.create(XPathConstants.STRING,
                        "//manifest/uses-sdk/@targetSdkVersion"));
        mapExpressionSrc.put(ATTR_ACTIVITY_NAME,
                Tuple.create(XPathConstants.NODESET,
                        "//manifest/application/activity"));
        mapExpressionSrc.put(ATTR_VERSION_CODE,
                Tuple.create(XPathConstants.STRING,
                        "//manifest/@versionCode"));
        mapExpressionSrc.put(ATTR_VERSION_NAME,
                Tuple.create(XPathConstants.STRING,
                        "//manifest/@versionName"));
    }

    /**
     * Returns the name attribute of the first activity, in document order, that has an
     * intent-filter qualifying as launcher. It returns null when no activity qualifies, or when
     * key is anything other than activityName.
     */
    protected String evaluateNodeList(final String key, final NodeList nodeList) {
        if (ATTR_ACTIVITY_NAME.equals(key)) {
            for (final Element elemActivity : XmlUtils.getElements(nodeList,
                    "activity")) {
                // launch is reset to true for each intent-filter and stays true only if both the
                // MAIN action lookup and the LAUNCHER category lookup return non-empty arrays; the
                // first passing filter ends the inner loop. An activity without any intent-filter
                // keeps launch false.
                boolean launch = false;
                for (final Element elemIntentFilter : XmlUtils.getChildren(
                        elemActivity, "intent-filter")) {
                    launch = true;
                    launch &= XmlUtils.getChildren(elemIntentFilter, "action",
                            "name", "android.intent.action.MAIN").length > 0;
                    launch &= XmlUtils.getChildren(elemIntentFilter,
                            "category", "name",
                            "android.intent.category.LAUNCHER").length > 0;
                    if (launch) {
                        break;
                    }
                }
                if (launch) {
                    return elemActivity.getAttribute("name");
                }
            }
        }
        return null;
    }

    /**
     * Fills buf from the stream, requesting at most 1024 bytes and no more than available()
     * reports per call, and returns the count stored. The loop ends on the first read returning 0
     * or -1, which also happens once buf is full because the requested length drops to 0.
     */
    protected int read(final InputStream is, final byte[] buf) throws IOException {
        int off = 0;
        int bytesRead = 0;
        do {
            bytesRead = is.read(buf, off,
                    Math.min(Math.min(1024, is.available()), buf.length - off));
            if (bytesRead > 0) {
                off += bytesRead;
            }
        } while (bytesRead > 0);
        return off;
    }

    @Override
    public Map<String, Object> extract(final File file) throws FileException {
        LOGGER.debug("extract: begin");
        final Map<String, Object> result = new HashMap<>();

        try {
            byte[] buf = null;
            // try-with-resources closes both the zip and the entry stream before decoding starts;
            // a missing or empty entry is raised as ZipException, which the IOException handler
            // turns into FileException.
            try (final ZipFile zip = new ZipFile(file);) {
                final ZipEntry entry = zip.getEntry(FILE_ANDROID_MANIFEST);
                if (entry == null) {
                    zip.close();
                    throw new ZipException(
                            "No AndroidManifest.xml in zip file");
                }

                try (final InputStream is = zip.getInputStream(entry);) {
                    // The entry is copied in 1024-byte chunks until end of stream, so the whole
                    // manifest is read regardless of the initial 10240-byte capacity.
                    final ByteArrayOutputStream bos = new ByteArrayOutputStream(10240);
                    final byte[] chunk = new byte[1024];
                    int bytesRead;
                    while ((bytesRead = is.read(chunk)) != -1) {
                        bos.write(chunk, 0, bytesRead);
                    }
                    buf = bos.toByteArray();
                    if (buf.length <= 0) {
                        throw new ZipException(
                                "Nothing in the zip AndroidManifest.xml");
                    }
                }
            }

            // BinaryXmlDecoder turns the compiled binary manifest into XML text, which getBytes
            // re-encodes with the platform default charset for the DOM parser.
            final String xml = BinaryXmlDecoder.INSTANCE.decode(buf);
            LOGGER.debug(String.format("extract: %s", xml));
            final ByteArrayInputStream bis = new ByteArrayInputStream(
                    xml.getBytes());

            final DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory
                    .newInstance();
            // The manifest comes from an untrusted package: resolve no external entities
            docBuilderFactory.setFeature(
                    "http://xml.org/sax/features/external-general-entities", false);
            docBuilderFactory.setFeature(
                    "http://xml.org/sax/features/external-parameter-entities", false);
            docBuilderFactory.setFeature(
                    "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            docBuilderFactory.setExpandEntityReferences(false);
            final DocumentBuilder docBuilder = docBuilderFactory
                    .newDocumentBuilder();
            final Document doc = docBuilder.parse(bis);
            // Create XPathFactory object
            final XPathFactory xPathfactory = XPathFactory.newInstance();

            // Create XPath object
            final XPath xpath = xPathfactory.newXPath();

            // Each key is evaluated on its own, so the HashMap's unspecified iteration order does
            // not change the result.
            for (final String key : mapExpressionSrc.keySet()) {
                final Tuple2<QName, String> tuple2 = mapExpressionSrc.get(key);
                final XPathExpression xPathExpression = xpath.compile(tuple2._2);

                final Object value = xPathExpression.evaluate(doc, tuple2._1);
                if (value instanceof String) {
                    result.put(key, (String) value);
                } else if (value instanceof NodeList) {
                    final NodeList nodeList = (NodeList) value;
                    final String nodeListValue = evaluateNodeList(key, nodeList);
                    // A null from evaluateNodeList is stored as an empty string, so the fallback
                    // check below sees an empty activityName.
                    result.put(key, nodeListValue == null ? "" : nodeListValue);
                } else {
                    throw new IllegalArgumentException();
                }
            }

            // Workaround for launchable activity not being found
            if (StringUtils.isEmpty((String) result.get(ATTR_ACTIVITY_NAME))) {
                // String evaluation of a node-set takes the first attribute in document order.
                // With activities A then B and no launcher filter, activityName becomes A; with no
                // activities at all it becomes an empty string.
                final XPathExpression xPathExpression = xpath
                        .compile("//manifest/application/activity/@name");
                final Object value = xPathExpression.evaluate(doc,
                        XPathConstants.STRING);
                if (value != null) {
                    result.put(ATTR_ACTIVITY_NAME, value);
                }
            }

        } catch (IOException | NullPointerException |
                ParserConfigurationException | SAXException
                | XPathExpressionException ex) {
            // Because NullPointerException is caught alongside the parse errors, a null reached
            // anywhere above is also reported as a FileException naming the manifest.
            LOGGER.debug("extract: error");
            throw new FileException(file, String.format("Cannot parse %s.",
                    FILE_ANDROID_MANIFEST), ex);
        }
        LOGGER.debug("extract: end");
        return result;
    }

}
