/*
 * Converts delimited text payloads to and from an XML form through one shared XStream instance.
 * payloadToXml asks the concrete helper for its delimiter description and parsed entries and
 * serializes both as a DelimitedPayload; xmlToPayload deserializes that object, hands the
 * delimiters back to the helper and asks it to rebuild the text. One helper instance per
 * DelimitedTextType is cached and reused, so the protocol configuration and TestExec live in
 * static inheritable thread-locals that getHelper sets before returning the instance. Subclasses
 * read them through getConfig and getTestExec, so getHelper must have run on the current thread,
 * or a parent thread, before any conversion.
 */
package com.obvelor.lisa.vse.stateful.protocol.delimited.helpers;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.vse.stateful.protocol.delimited.DelimitedTextDataProtocolConfiguration;
import com.obvelor.lisa.vse.stateful.protocol.delimited.helpers.beans.DelimitedEntry;
import com.obvelor.lisa.vse.stateful.protocol.delimited.helpers.beans.DelimitedPayload;
import com.obvelor.lisa.vse.stateful.protocol.delimited.helpers.beans.DelimitedPayloadConverter;
import com.obvelor.util.BinaryUtil;
import com.obvelor.util.EncodingUtils;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DelimitedTextHelper {
    @NonNls
    public static final String copyrightNotice = "Copyright 2013 Example Company.  All rights reserved";

    @NonNls
    public static final String DELIMITER_TYPE_HEX = "delimiterTypeHex";
    @NonNls
    public static final String DELIMITER_TYPE_TEXT = "delimiterTypeText";
    @NonNls
    protected static final String UNPARSABLE = "unparsable";
    private static Logger log = LoggerFactory.getLogger(DelimitedTextHelper.class);
    private static final XStream xstream = new XStream();
    /**
     * Lazily filled cache of one helper per type; it is touched only from getUnconfiguredHelper,
     * which is reached only through the synchronized getHelper.
     */
    private static final Map<DelimitedTextType, DelimitedTextHelper> helpers = new HashMap<DelimitedTextType, DelimitedTextHelper>();
    /**
     * Because helper instances are shared, per-call settings are kept per thread here rather than
     * in instance fields; threads started later from a configured thread inherit them.
     */
    private static final ThreadLocal<DelimitedTextDataProtocolConfiguration> config = new InheritableThreadLocal<DelimitedTextDataProtocolConfiguration>();
    private static final ThreadLocal<TestExec> testExec = new InheritableThreadLocal<TestExec>();

    static {
        // Deserialization starts with no types allowed and then admits only null, primitives,
        // String, Collection subtypes and types in DelimitedPayload's package; the alias and
        // converter fix the XML shape that both directions use.
        xstream.addPermission(NoTypePermission.NONE);
        xstream.addPermission(NullPermission.NULL);
        xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
        xstream.allowTypes(new Class[] { String.class });
        xstream.allowTypeHierarchy(Collection.class);
        xstream.allowTypesByWildcard(new String[] { DelimitedPayload.class.getPackage().getName() + ".*" });
        xstream.alias("payload", DelimitedPayload.class);
        xstream.registerConverter(new DelimitedPayloadConverter());
    }

    /**
     * Stores config and testExec for the current thread and returns the cached helper, or null if
     * it cannot be built; the settings stay in place until the next getHelper on this thread.
     */
    public static synchronized DelimitedTextHelper getHelper(DelimitedTextType type,
            DelimitedTextDataProtocolConfiguration config, TestExec testExec) {

        return configureHelper(getUnconfiguredHelper(type), config, testExec);
    }

    /**
     * A failed construction is logged and returns null without caching anything, so the next
     * request tries again.
     */
    private static DelimitedTextHelper getUnconfiguredHelper(DelimitedTextType type) {
        try {
            if (!helpers.containsKey(type)) {
                helpers.put(type, type.newHelperInstance());
            }

            return helpers.get(type);
        } catch (IllegalAccessException | InstantiationException e) {
            log.error("Failed to construct DelimitedTextHelper for type {}", type.getKey());
            log.error(e.getMessage(), e);
            return null;
        }
    }

    private static DelimitedTextHelper configureHelper(DelimitedTextHelper helper,
            DelimitedTextDataProtocolConfiguration config, TestExec testExec) {

        if (helper == null) {
            return null;
        }

        helper.setConfig(config);
        helper.setTestExec(testExec);
        return helper;
    }

    protected DelimitedTextDataProtocolConfiguration getConfig() {
        return config.get();
    }

    /**
     * Although an instance method, it writes the static thread-local, so it affects every helper
     * used on this thread.
     */
    private void setConfig(DelimitedTextDataProtocolConfiguration config) {
        DelimitedTextHelper.config.set(config);
    }

    protected TestExec getTestExec() {
        return testExec.get();
    }

    private void setTestExec(TestExec testExec) {
        DelimitedTextHelper.testExec.set(testExec);
    }

    abstract List<DelimitedEntry> getEntriesListFromPayload(String payload);

    abstract String entriesListToPayload(List<DelimitedEntry> entries);

    abstract List<DelimitedEntry> getDelimiters();

    protected void setDelimitersForReconstitution(List<DelimitedEntry> delimiters) {
        // No-op by default; helpers that restore delimiters from the payload override this.
    }

    /**
     * getDelimiters runs before the payload is parsed, so a helper that detects its delimiter
     * while parsing must update an object getDelimiters already returned for that value to reach
     * the XML.
     */
    public String payloadToXml(String payload) {
        return entriesListsToXml(getDelimiters(), getEntriesListFromPayload(payload));
    }

    /**
     * Delimiters are restored first so that entriesListToPayload, in helpers that override the
     * restore hook, uses the delimiter recorded in the XML rather than one left from earlier
     * calls.
     */
    public String xmlToPayload(String xml) {
        DelimitedPayload payload = (DelimitedPayload) xstream.fromXML(xml);
        setDelimitersForReconstitution(payload.getDelimiterInfo());
        return entriesListToPayload(payload.getEntries());
    }

    private String entriesListsToXml(List<DelimitedEntry> delimiters, List<DelimitedEntry> entries) {
        return xstream.toXML(new DelimitedPayload(delimiters, entries));
    }

    /**
     * In hex mode the configured value is decoded as bytes in the configured encoding; otherwise,
     * including when no type is set, backslash escapes are resolved.
     */
    protected String convertDelimiterIfNeeded(String delimiter) {
        String delimiterType = getConfig().getDelimiterTypeParsed(getTestExec());
        delimiterType = Strings.isNullOrEmpty(delimiterType) ? DELIMITER_TYPE_TEXT : delimiterType;
        if (delimiterType.equals(DELIMITER_TYPE_HEX)) {
            return fromHex(delimiter, getConfig().getEncodingParsed(getTestExec()));
        }

        return processEscapedCharacters(delimiter);
    }

    /**
     * The four characters a, backslash, t, b become a, tab, b. An unknown escape keeps its
     * backslash and the next character is handled on its own, so \x stays \x; a trailing lone
     * backslash is kept.
     */
    private String processEscapedCharacters(String delimiter) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < delimiter.length(); i++) {
            if (delimiter.charAt(i) == '\\' && i + 1 < delimiter.length()) {
                switch (delimiter.charAt(i + 1)) {
                case 'n':
                    sb.append('\n');
                    i++;
                    break;
                case 't':
                    sb.append('\t');
                    i++;
                    break;
                case '\\':
                    sb.append('\\');
                    i++;
                    break;
                case '"':
                    sb.append('"');
                    i++;
                    break;
                case 'r':
                    sb.append('\r');
                    i++;
                    break;
                case 'f':
                    sb.append('\f');
                    i++;
                    break;
                case 'b':
                    sb.append('\b');
                    i++;
                    break;
                case '\'':
                    sb.append('\'');
                    i++;
                    break;
                default:
                    sb.append(delimiter.charAt(i));
                }
            } else {
                sb.append(delimiter.charAt(i));
            }
        }

        return sb.toString();
    }

    /**
     * Upper-cases the input and drops the 0X prefix, so 0x2c becomes 2C, then decodes the hex
     * digits using the charset EncodingUtils picks for the encoding name.
     */
    @VisibleForTesting
    public static String fromHex(String s, String encoding) {
        if (!Strings.isNullOrEmpty(s) && s.toUpperCase().startsWith("0X")) {
            s = s.toUpperCase().replace("0X", "");
        }

        return new String(BinaryUtil.fromHex(s), EncodingUtils.safeCharsetValue(encoding));
    }
}
