/*
 * Compares a control XML document with XML taken from a step's response or from a named state
 * object, using XMLUnit, and passes when the outcome matches the chosen mode (identical, similar
 * or different). All settings live in one ParameterList: initialize reads it from the assertion's
 * XML element, the accessors read and write it, and writeSubXML streams it back out. On evaluation
 * both strings are parsed with external entities resolved to empty input. Whitespace, ordering and
 * ignore-list options are then applied, and evaluateResults decides the result and reports a
 * summary of the differences, capped at ten lines. The whitespace setting is a global XMLUnit
 * flag, so it is changed only around building a diff and is then restored or reset to false.
 */
package com.obvelor.lisa.xml;

import com.obvelor.lisa.annotations.Assertion;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.annotations.processors.persistence.TestObjectStatus;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.test.CheckResult;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.Base64;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.custommonkey.xmlunit.DetailedDiff;
import org.custommonkey.xmlunit.Difference;
import org.custommonkey.xmlunit.ElementNameAndAttributeQualifier;
import org.custommonkey.xmlunit.XMLUnit;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import com.obvelor.lisa.test.TestEvent;

@Assertion(nameKey = "editor.xmldiff.title", descriptionKey = "editor.xmldiff.title", moduleKey = "com.obvelor.lisa.core.ModuleLegacy", category = {}, controller = "com.obvelor.lisa.xml.AssertXMLDiffController", editor = "com.obvelor.lisa.xml.AssertXMLDiffEditor", status = TestObjectStatus.ARCHIVED)
public class AssertXMLDiff extends CheckResult {

    // Comparison modes; their exact names are what writeSubXML expects in the assertType
    // parameter, because it uses valueOf.
    public enum AssertType {
        Different,
        Similar,
        Identical
    }

    // Localized display name returned by getTypeName.
    private static final String TYPENAME = ModuleLegacy.resources.get("editor.xmldiff.title");

    protected static Log log = LogFactory.getLog("com.obvelor.lisa.xml.AssertXMLDiff");

    // The *_TAG constants serve both as child element names in the assertion's XML and as keys in
    // the parameters list, so initialize, writeSubXML and the accessors must all use the same
    // constant.
    public static final String CONTROL_XML_TAG = "control";

    public static final String ASSERT_TYPE_TAG = "assertType";

    public static final String TEST_CONTENT_TAG = "testContent";

    public static final String IGNORE_LIST_TAG = "ignoreList";

    public static final String USE_REGEX_TAG = "useRegEx";

    public static final String HIDE_IGNORE_LIST_TAG = "hideIgnoredDiffs";

    public static final String IGNORE_ELEMENTATTR_ORDER_TAG = "ignoreElmAttrOrder";

    public static final String USE_XPATH_TAG = "ignoreElementsByXPath";

    // The *_DESC constants are localized descriptions attached to each Parameter for editors.
    public static final String CONTROL_XML_DESC = ModuleLegacy.resources.get("test.xmldiff.control.desc");

    public static final String ASSERT_TYPE_DESC = ModuleLegacy.resources.get("test.xmldiff.asserttype.desc");

    public static final String TEST_CONTENT_DESC = ModuleLegacy.resources.get("test.xmldiff.testcont.desc");

    public static final String IGNORE_LIST_DESC = ModuleLegacy.resources.get("test.xmldiff.ignorelist.desc");

    public static final String USE_REGEX_DESC = ModuleLegacy.resources.get("test.xmldiff.userregex.desc");

    public static final String HIDE_IGNORE_LIST_DESC = ModuleLegacy.resources.get("test.xmldiff.hideignorelist.desc");

    public static final String IGNORE_ELEMENTATTR_ORDER_DESC = ModuleLegacy.resources.get("test.xmldiff.ignoreelemattrorder.desc");

    public static final String USE_XPATH_DESC = ModuleLegacy.resources.get("test.xmldiff.ignoreelembyxpath.desc");

    public static final String IDENTICAL_TYPE_LABEL = ModuleLegacy.resources.get("editor.xmldiff.identical.jrbL");

    public static final String SIMILAR_TYPE_LABEL = ModuleLegacy.resources.get("editor.xmldiff.similar.jrbL");

    public static final String DIFFERENT_TYPE_LABEL = ModuleLegacy.resources.get("editor.xmldiff.different.jrbL");

    // String forms kept equal to the enum names, so they can be passed to the deprecated evaluate,
    // which uses AssertType.valueOf.
    @Deprecated
    public static final String IDENTICAL_TYPE = AssertType.Identical.name();

    @Deprecated
    public static final String SIMILAR_TYPE = AssertType.Similar.name();

    @Deprecated
    public static final String DIFFERENT_TYPE = AssertType.Different.name();

    public static final String IGNORE_LIST_TYPE = ModuleLegacy.resources.get("editor.xmldiff.ignorelist.jrbL");

    public static final String HIDE_IGNORE_LIST_TYPE = ModuleLegacy.resources.get("editor.xmldiff.hideignorelist.jrbL");

    public static final String IGNORE_ELEMENTATTR_ORDER_TYPE = ModuleLegacy.resources.get("test.xmldiff.ignoreelemattrorder.jrbL");

    // Enum form of the assertType parameter; only setAssertType assigns it, so it is null until
    // initialize has run.
    private AssertType assertType;

    // Single store for every setting; getCustomParameters hands out this live list rather than a
    // copy.
    private ParameterList parameters = new ParameterList();

    // Held softly so the garbage collector may reclaim a large diff; get() can therefore return
    // null later.
    private SoftReference<DetailedDiff> lastDiff;

    // Names or XPaths whose differences are ignored during comparison and optionally hidden in the
    // report; mirrored in serialized form under IGNORE_LIST_TAG.
    private ArrayList<String> ignoreList;

    // Selectors for getProperElementNameFromDiff: any value other than CONTROL_NODE_TYPE reads the
    // test node.
    public static final int CONTROL_NODE_TYPE = 1;

    public static final int TEST_NODE_TYPE = 2;
    
    public boolean supportsDynamicResponseToAssertion() {
        return false;
    }  

    public String getTypeName() {
        return TYPENAME;
    }

    // Picks the test XML: when the testContent parameter is non-empty it names a state object to
    // read, otherwise the step response res is used. Any Throwable, including a bad comparison or
    // parse error, is turned into a run-error event and a false result instead of propagating.
    protected boolean evaluate(TestExec ts, Object res) {
        try {
            String test = "";
            if (!StrUtil.isEmpty(getTest())) {
                test = CXMLTools.getXMLFromRspPropObject(ts.getStateObject(getTest()));
            } else
                test = CXMLTools.getXMLFromRspPropObject(res);
            return evaluate(getControl(), test, assertType, ts);
        } catch (Throwable tw) {
            ts.raiseEvent(TestEvent.EVENT_TESTRUNERROR, getName(), ModuleXML.resources.get("autogen.xml.AssertXMLDiff.str.0"), tw);
            return false;
        }
    }

    /**
     * Compares the 'control' XML with the 'test' XML.
     * 
     * @param control the control XML
     * @throws Exception
     * @deprecated use the evaluate method that takes an 'AssertType'
     */
    @Deprecated
    public boolean evaluate(String control, String test, String type, TestExec ts) throws Exception {
        // valueOf is case-sensitive and throws IllegalArgumentException for an unknown name,
        // unlike setAssertType, which ignores case.
        return evaluate(control, test, AssertType.valueOf(type), ts);
    }

    // Only Similar ignores whitespace. With a null ts no state substitution happens and no events
    // are raised, so control and test are compared as given. Passing this to evaluateResults sends
    // any failure text to setFailDetail rather than to a check-result event.
    public boolean evaluate(String control, String test, AssertType type, TestExec ts) throws Exception {
        boolean ignoreWS = false;
        if (type == AssertType.Similar)
            ignoreWS = true;
        if (ts != null) {
            control = ts.parseInState(control);
            test = ts.parseInState(test);
            ts.raiseEvent(TestEvent.EVENT_NODEMSG, ModuleXML.resources.get("autogen.xml.AssertXMLDiff.str.1", getName()), control, false);
            ts.raiseEvent(TestEvent.EVENT_NODEMSG, ModuleXML.resources.get("autogen.xml.AssertXMLDiff.str.2", getName()), test, false);
        }
        setValueDetail(test, control);

        DetailedDiff dd = compareXML(control, test, ignoreWS, ignoreList, isUseRegEx(), isIgnoreElemAttrOrder(), useXPath());

        boolean result = evaluateResults(type, dd, ts, getName(), ignoreList, isHideIgnoredDiffs(), this);

        lastDiff = new SoftReference<DetailedDiff>(dd);
        return result;
    }

    /**
     * Checks if the values are valid.
     * 
     * @return true if valid
     */
    public static boolean evaluateResults(AssertType type, DetailedDiff diff, TestExec ts, String name, List _ignoreList, boolean _hideIgnored) {
        return evaluateResults(type, diff, ts, name, _ignoreList, _hideIgnored, null);
    }

    /**
     * Checks if the results are valid based on the input
     * 
     * @return true if valid
     */
    public static boolean evaluateResults(AssertType type, DetailedDiff diff, TestExec ts, String name, List _ignoreList, boolean _hideIgnored, com.obvelor.lisa.test.Assertion as) {
        // Identical passes only if diff.identical(); Similar passes only if diff.similar();
        // Different passes when the two are not both true. Differences are reported on failure for
        // the first two modes, but on success for Different. Example: a whitespace-only change in
        // Identical mode fails and is reported, while in Different mode it passes and is still
        // reported.
        if (type == AssertType.Identical) {
            if (diff.identical())
                return true;
            else if (ts != null) {
                reportDifferencesInEvent(ts, diff, name, _ignoreList, _hideIgnored, as);
            }
        } else if (type == AssertType.Similar) {
            XMLUnit.setIgnoreWhitespace(false); // Always done right after comparing
            if (diff.similar())
                return true;
            else if (ts != null) {
                reportDifferencesInEvent(ts, diff, name, _ignoreList, _hideIgnored, as); 
            }
        } else {
            if (!(diff.identical() && diff.similar())) {
                if (ts != null) {
                    reportDifferencesInEvent(ts, diff, name, _ignoreList, _hideIgnored, as);
                }
                return true;
            }
        }
        // Every path that returns false resets the global whitespace flag here, and the Similar
        // path resets it before checking, so a Similar comparison never leaves the flag set.
        XMLUnit.setIgnoreWhitespace(false); // Always done right after comparing
        return false;
    }

    /**
     * @return the last diff result
     * @deprecated don't use this method
     */
    @Deprecated
    public DetailedDiff getLastDetailedDiff() {
        // Throws NullPointerException if no evaluate has run yet, since lastDiff is only assigned
        // there.
        return lastDiff.get();
    }

    // Both branches build the same text; with an assertion it becomes that assertion's fail
    // detail, otherwise it goes out as a check-result event named by name.
    public static void reportDifferencesInEvent(TestExec ts, DetailedDiff diff, String name, List _ignoreList, boolean _hideIgnored, com.obvelor.lisa.test.Assertion as) {
        if (as == null)
            ts.raiseEvent(TestEvent.EVENT_CHECKRESULT, name, buildNiceStringFromDiff(diff, _ignoreList, _hideIgnored), false);
        else
            as.setFailDetail(buildNiceStringFromDiff(diff, _ignoreList, _hideIgnored)); // let the assertion handle the output
    }

    public ParameterList getCustomParameters() {
        return parameters;
    }

    // Reads each setting from a child element, using an empty string when the child is missing.
    // The control XML is stored Base64-encoded and compressed, so it is decoded and unzipped here.
    public void initialize(Element node) throws TestDefException {
        String tmp;
        tmp = XMLUtils.findChildGetItsText(node, CONTROL_XML_TAG);
        if (StrUtil.isEmpty(tmp))
            tmp = "";
        else
            tmp = new String(Base64.decodeAndUnzip(tmp));

        parameters.addParameter(new Parameter(CONTROL_XML_DESC, CONTROL_XML_TAG, tmp, String.class));
        // The assertType parameter is added before setAssertType runs because that method writes
        // back through parameters.getParameter(ASSERT_TYPE_TAG). An empty or unrecognized value
        // makes setAssertType throw IllegalArgumentException, which is not caught here.
        tmp = XMLUtils.findChildGetItsText(node, ASSERT_TYPE_TAG);
        if (StrUtil.isEmpty(tmp))
            tmp = "";
        parameters.addParameter(new Parameter(ASSERT_TYPE_DESC, ASSERT_TYPE_TAG, tmp, AssertType.class));
        setAssertType(tmp);
        tmp = XMLUtils.findChildGetItsText(node, TEST_CONTENT_TAG);
        if (StrUtil.isEmpty(tmp))
            tmp = "";
        parameters.addParameter(new Parameter(TEST_CONTENT_DESC, TEST_CONTENT_TAG, tmp, String.class));

        tmp = XMLUtils.findChildGetItsText(node, HIDE_IGNORE_LIST_TAG);
        if (StrUtil.isEmpty(tmp))
            tmp = "";
        parameters.addParameter(new Parameter(HIDE_IGNORE_LIST_DESC, HIDE_IGNORE_LIST_TAG, tmp, String.class));

        // The ignore list is not added with addParameter; setIgnoreErrorList keeps it in the field
        // and also stores a serialized copy under IGNORE_LIST_TAG.
        ArrayList<String> el = (ArrayList<String>) XMLUtils.readChildStrings(node, IGNORE_LIST_TAG);
        setIgnoreErrorList(el);

        tmp = XMLUtils.findChildGetItsText(node, IGNORE_ELEMENTATTR_ORDER_TAG);
        if (StrUtil.isEmpty(tmp))
            tmp = "";
        parameters.addParameter(new Parameter(IGNORE_ELEMENTATTR_ORDER_DESC, IGNORE_ELEMENTATTR_ORDER_TAG, tmp, String.class));

        tmp = XMLUtils.findChildGetItsText(node, USE_XPATH_TAG);
        if (StrUtil.isEmpty(tmp))
            tmp = "";
        parameters.addParameter(new Parameter(USE_XPATH_DESC, USE_XPATH_TAG, tmp, String.class));

        tmp = XMLUtils.findChildGetItsText(node, USE_REGEX_TAG);
        if (StrUtil.isEmpty(tmp))
            tmp = "";
        parameters.addParameter(new Parameter(USE_REGEX_DESC, USE_REGEX_TAG, tmp, String.class));
    }

    // Builds a complete default parameter set for a new assertion: hidden ignored diffs on; regex,
    // element/attribute order and XPath matching off; and an empty, serialized ignore list.
    public static ParameterList getParams(String control, AssertType type) {
        ParameterList parameters = new ParameterList();
        parameters.addParameter(new Parameter(CONTROL_XML_DESC, CONTROL_XML_TAG, control, String.class));
        parameters.addParameter(new Parameter(ASSERT_TYPE_DESC, ASSERT_TYPE_TAG, type.name(), AssertType.class));
        parameters.addParameter(new Parameter(TEST_CONTENT_DESC, TEST_CONTENT_TAG, "", String.class));
        parameters.addParameter(new Parameter(HIDE_IGNORE_LIST_DESC, HIDE_IGNORE_LIST_TAG, "true", String.class));
        try {
            // The ignore list is stored as an encoded serialized string; if serialization fails an
            // empty value is stored, which writeSubXML then skips.
            parameters.put(IGNORE_LIST_TAG, StrUtil.serializeToEncodedString(new ArrayList())); // empty array list
        } catch (Exception e) {
            log.error("Problem Serializing Ignore List: " + e.getMessage(), e);
            parameters.put(IGNORE_LIST_TAG, "");
        }
        parameters.addParameter(new Parameter(USE_REGEX_DESC, USE_REGEX_TAG, "false", String.class));

        parameters.addParameter(new Parameter(IGNORE_ELEMENTATTR_ORDER_DESC, IGNORE_ELEMENTATTR_ORDER_TAG, "false", String.class));

        parameters.addParameter(new Parameter(USE_XPATH_DESC, USE_XPATH_TAG, "false", String.class));
        return parameters;
    }

    // Same shape as the two-argument form, but the ignore list, XPath mode and regex mode come
    // from the caller; element/attribute order stays off.
    public static ParameterList getParams(String control, AssertType type, ArrayList ignores, boolean useXPath, boolean useRegex) {
        ParameterList parameters = new ParameterList();
        parameters.addParameter(new Parameter(CONTROL_XML_DESC, CONTROL_XML_TAG, control, String.class));
        parameters.addParameter(new Parameter(ASSERT_TYPE_DESC, ASSERT_TYPE_TAG, type.name(), AssertType.class));
        parameters.addParameter(new Parameter(TEST_CONTENT_DESC, TEST_CONTENT_TAG, "", String.class));
        parameters.addParameter(new Parameter(HIDE_IGNORE_LIST_DESC, HIDE_IGNORE_LIST_TAG, "true", String.class));
        try {
            parameters.put(IGNORE_LIST_TAG, StrUtil.serializeToEncodedString(ignores));
        } catch (Exception e) {
            log.error("Problem Serializing Ignore List: " + e.getMessage(), e);
            parameters.put(IGNORE_LIST_TAG, "");
        }
        parameters.addParameter(new Parameter(USE_REGEX_DESC, USE_REGEX_TAG, Boolean.toString(useRegex), String.class));

        parameters.addParameter(new Parameter(IGNORE_ELEMENTATTR_ORDER_DESC, IGNORE_ELEMENTATTR_ORDER_TAG, "false", String.class));

        parameters.addParameter(new Parameter(USE_XPATH_DESC, USE_XPATH_TAG, Boolean.toString(useXPath), String.class));
        return parameters;
    }

    public void writeSubXML(PrintWriter pw) {
        writeSubXML(pw, getCustomParameters());
    }

    // Writes the same child elements that initialize reads. Every parameter other than the ignore
    // list must exist in pl, since getParameter(...).getValue() is called on each one.
    public static void writeSubXML(PrintWriter pw, ParameterList pl) {
        String control = pl.getParameter(CONTROL_XML_TAG).getValue();
        if (StrUtil.isEmpty(control))
            control = "";
        else
            control = Base64.encodeBytes(control.getBytes());

        XMLUtils.streamTagAndChild(pw, CONTROL_XML_TAG, control);
        // Round-trips through the enum, so a value that is not an exact enum name throws here
        // before the remaining tags are written.
        AssertType t = AssertType.valueOf(pl.getParameter(ASSERT_TYPE_TAG).getValue());
        XMLUtils.streamTagAndChild(pw, ASSERT_TYPE_TAG, t.toString());
        XMLUtils.streamTagAndChild(pw, TEST_CONTENT_TAG, pl.getParameter(TEST_CONTENT_TAG).getValue());
        XMLUtils.streamTagAndChild(pw, HIDE_IGNORE_LIST_TAG, pl.getParameter(HIDE_IGNORE_LIST_TAG).getValue());
        try {
            // The ignore list is decoded from its serialized string and written only when it
            // decodes to an ArrayList; decode errors are logged and skipped so the remaining tags
            // still get written.
            String s = pl.getParameterValue(IGNORE_LIST_TAG);
            if (!StrUtil.isEmpty(s)) {
                Object o = StrUtil.decodeStringToObject(s);
                ArrayList ignore;
                if (o instanceof ArrayList) {
                    ignore = (ArrayList) o;
                    XMLUtils.streamListOfStrings(pw, ignore, IGNORE_LIST_TAG);
                }
            }
        } catch (Exception e) {
            log.info("Problem Serializing IgnoreList: " + e.getMessage(), e);
        }
        XMLUtils.streamTagAndChild(pw, IGNORE_ELEMENTATTR_ORDER_TAG, pl.getParameter(IGNORE_ELEMENTATTR_ORDER_TAG).getValue());
        XMLUtils.streamTagAndChild(pw, USE_REGEX_TAG, pl.getParameter(USE_REGEX_TAG).getValue());
        XMLUtils.streamTagAndChild(pw, USE_XPATH_TAG, pl.getParameter(USE_XPATH_TAG).getValue());
    }

    /**
     * @param control control Document
     * @param test test Document
     * @return the XMLUnitDiff
     */
    public static DetailedDiff compareXML(Document control, Document test) {
        // Plain XMLUnit diff on already parsed documents, with no whitespace, order or ignore-list
        // handling.
        return new DetailedDiff(XMLUnit.compareXML(control, test));
    }

    /**
     * @param control control xml string
     * @param test test xml string
     * @return XMLUnitDifference
     */
    public static DetailedDiff compareXML(String control, String test) throws SAXException, IOException, ParserConfigurationException {
        // Each side is parsed with XMLUnit's configured control or test parser, both with external
        // entity resolution replaced by empty input.
        Document controlDoc = XMLUnit.buildDocument(withoutExternalEntities(XMLUnit.getControlParser()), new StringReader(control));
        Document testDoc = XMLUnit.buildDocument(withoutExternalEntities(XMLUnit.getTestParser()), new StringReader(test));
        return new LisaDetailedDiff(controlDoc, testDoc);
    }

    // Changes the given builder in place and returns it. Every external entity or DTD reference
    // resolves to an empty stream, so nothing is fetched from the file system or network while
    // parsing.
    private static DocumentBuilder withoutExternalEntities(DocumentBuilder builder) {
        builder.setEntityResolver(new EntityResolver() {
            public InputSource resolveEntity(String publicId, String systemId) {
                return new InputSource(new StringReader(""));
            }
        });
        return builder;
    }

    // DetailedDiff that also keeps the two parsed documents, so code holding the diff can reach
    // the trees it was built from.
    public static class LisaDetailedDiff extends DetailedDiff {
        private Document testDoc;

        private Document controlDoc;

        public LisaDetailedDiff(Document control, Document test) {
            super(XMLUnit.compareXML(control, test));
            controlDoc = control;
            testDoc = test;
        }

        public Document getTest() {
            return testDoc;
        }

        public Document getControl() {
            return controlDoc;
        }
    }

    // Same as the full form with element/attribute order respected and ignore entries matched by
    // element name.
    public static DetailedDiff compareXML(String control, String test, boolean ignoreWhitespace, ArrayList ignoreList,
                                          boolean useRegEx) throws SAXException, IOException, ParserConfigurationException {
        return compareXML(control, test, ignoreWhitespace, ignoreList, useRegEx, false, false);
    }

    public static DetailedDiff compareXML(String control, String test, boolean ignoreWhitespace, ArrayList ignoreList,
                                          boolean useRegEx, boolean ignoreAttributeAndElementOrder, boolean useXPath) throws SAXException, IOException, ParserConfigurationException {
        // The whitespace flag is global XMLUnit state, so the caller's value is saved, applied
        // only while the diff is built, and then put back.
        boolean oldIgnoreWhitespace = XMLUnit.getIgnoreWhitespace();
        XMLUnit.setIgnoreWhitespace(ignoreWhitespace);// for compareXML
        DetailedDiff detailedDiff = compareXML(control, test);

        XMLUnit.setIgnoreWhitespace(oldIgnoreWhitespace);// restore old whitespace setting

        // Qualify elements by their name and attribute names so their order doesn't matter
        if (ignoreAttributeAndElementOrder)
            detailedDiff.overrideElementQualifier(new ElementNameAndAttributeQualifier());
        // A null or empty ignore list installs no listener. Otherwise useXPath chooses between
        // matching entries against XPath locations and matching them against element names, and
        // useRegEx is passed to either listener. The qualifier and listener are set on the diff
        // before any result is read from it.
        if (ignoreList != null && ignoreList.size() > 0)
            if (!useXPath)
                detailedDiff.overrideDifferenceListener(new XMLDiffIgnoreElementsByName(ignoreList, useRegEx));
            else
                detailedDiff.overrideDifferenceListener(new XMLDiffIgnoreElementsByXPath(ignoreList, useRegEx));
        return detailedDiff;
    }

    // Starts with a header chosen by identical, then similar, then different, and then puts each
    // difference on its own line. When hideIgnored is set, a difference is skipped if the test
    // node's element name or the control node's XPath equals an entry in ignoreList; this is an
    // exact match even when regex mode is on.
    public static String buildNiceStringFromDiff(DetailedDiff dDiff, List ignoreList, boolean hideIgnored) {
        List list = dDiff.getAllDifferences();
        StringBuffer out = null;
        // The initial capacity is only a size estimate per difference; it does not limit the
        // output.
        if (list.size() > 0)
            out = new StringBuffer(list.size() * 67);
        else
            out = new StringBuffer(33);
        if (dDiff.identical()) {
            out.append(ModuleLegacy.resources.get("editor.xmldiff.view.txt.ident.header"));
        } else if (dDiff.similar())
            out.append(ModuleLegacy.resources.get("editor.xmldiff.view.txt.sim.header"));
        else
            out.append(ModuleLegacy.resources.get("editor.xmldiff.view.txt.diff.header"));

        Iterator i = list.iterator();
        Difference diff = null;
        String nodeName = null, nodeXPath = null;
        int explained = 0;
        while (i.hasNext()) {
            diff = (Difference) i.next();
            if (hideIgnored && ignoreList != null) {
                // get the Test Node's name for this one
                nodeName = getProperElementNameFromDiff(diff, TEST_NODE_TYPE);
                nodeXPath = diff.getControlNodeDetail().getXpathLocation();
                // When the test side has no node, nodeName is null and the difference is shown
                // even if its XPath is listed.
                if (nodeName != null && (ignoreList.contains(nodeName) || ignoreList.contains(nodeXPath)))
                    continue;
            }
            out.append("\n");
            out.append(diff.toString());
            // Output stops after ten shown differences when the list is longer. Example: with 25
            // differences and none hidden, ten lines are written, followed by a note carrying 25 -
            // 10 = 15. With exactly ten, all are written and no note is added.
            if (++explained == 10 && list.size() > 10) {
                out.append(ModuleXML.resources.get("autogen.xml.AssertXMLDiff.str.4", Integer.valueOf(list.size() - 10)));
                break;
            }
        }
        return out.toString();
    }

    // Returns the name that ignore-list entries are compared against. For the control type the
    // control node must be present; for the test type, null comes back when the test side has no
    // node for this difference.
    private static String getProperElementNameFromDiff(Difference difference, int type) {
        String elementName = null;
        if (type == CONTROL_NODE_TYPE) {
            elementName = difference.getControlNodeDetail().getNode().getNodeName();
        } else if (difference.getTestNodeDetail().getNode() != null)
            elementName = difference.getTestNodeDetail().getNode().getNodeName();
        else
            return null;

        if (log.isDebugEnabled())
            log.debug("elementName = " + elementName);
        // For a text node difference, the enclosing element's name is used so that ignore entries
        // can name elements. The parent is taken from the control node for both node types, or
        // from the test node when the control has no node for that difference.
        if (elementName.equals("#text")) {
            Node node = difference.getControlNodeDetail().getNode();
            if (node == null)
                node = difference.getTestNodeDetail().getNode();
            elementName = node.getParentNode().getNodeName();
            if (log.isDebugEnabled())
                log.debug("elementName TEXTType2Parent >> #text  = " + elementName);

        }
        return elementName;
    }

    /**
     * A test-harness for the XMLDiff
     */
    @NonNls
    public static void main(String[] args) {
        try {
            Document control = XMLUtils.openXMLDoc("/Users/jdoe/Desktop/lisa-tests/control.xml");
            Document test = XMLUtils.openXMLDoc("/Users/jdoe/Desktop/lisa-tests/test.xml");
            DetailedDiff diff = AssertXMLDiff.compareXML(control, test);

            StringBuffer sb = new StringBuffer();
            System.out.println("------\n\n------");
            System.out.println(diff.getAllDifferences());
            diff.identical();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getControl() {
        return parameters.getParameter(CONTROL_XML_TAG).getValue();
    }

    public void setControl(String control) {
        parameters.getParameter(CONTROL_XML_TAG).setValue(control);
    }

    public String getAssertType() {
        return assertType.name();
    }

    // Matches the three enum names ignoring case, so "similar" and "SIMILAR" both work. It stores
    // the canonical enum name back into the parameter, keeping the field and the parameter in
    // agreement; null throws NullPointerException and any other text throws
    // IllegalArgumentException.
    private void setAssertType(String assertType) {
        if (assertType == null)
            throw new NullPointerException();
        AssertType canonical = null;
        if (assertType.equalsIgnoreCase(AssertType.Identical.name())) {
            canonical = AssertType.Identical;
        } else if (assertType.equalsIgnoreCase(AssertType.Similar.name())) {
            canonical = AssertType.Similar;
        } else if (assertType.equalsIgnoreCase(AssertType.Different.name())) {
            canonical = AssertType.Different;
        } else
            throw new IllegalArgumentException("Invalid assert type!");
        this.assertType = canonical;
        parameters.getParameter(ASSERT_TYPE_TAG).setValue(canonical.toString());
    }

    // Despite its name, this returns the name of the state object holding the test XML; it is
    // empty when the step response is to be used instead.
    public String getTest() {
        return parameters.getParameter(TEST_CONTENT_TAG).getValue();
    }

    public void setTest(String test) {
        parameters.getParameter(TEST_CONTENT_TAG).setValue(test);
    }

    public ArrayList<String> getIgnoreErrorList() {
        return ignoreList;
    }

    // A null list clears the field but leaves the serialized parameter unchanged. If serialization
    // fails, the field is still updated and only the parameter keeps its old value.
    public void setIgnoreErrorList(ArrayList<String> list) {
        ignoreList = list;
        try {
            if (list != null) {
                String s = StrUtil.serializeToEncodedString(list);

                parameters.put(IGNORE_LIST_TAG, s);
            }
        } catch (Exception e) {

            log.error("Problem Serializing Ignore List: " + e.getMessage(), e);
        }
    }

    // A missing parameter gives false, and so does an unparseable value, since false is the
    // fallback passed to safeBooleanValue.
    public boolean isUseRegEx() {
        Parameter p = parameters.getParameter(USE_REGEX_TAG);
        if (p != null)
            return StrUtil.safeBooleanValue(p.getValue(), false);
        return false;
    }

    public void setUseRegEx(boolean useRegEx) {
        parameters.getParameter(USE_REGEX_TAG).setValue(Boolean.toString(useRegEx));
    }

    // The fallback differs by case: a missing parameter gives false, while a present but
    // unparseable value gives true through safeBooleanValue.
    public boolean isHideIgnoredDiffs() {
        Parameter p = parameters.getParameter(HIDE_IGNORE_LIST_TAG);
        if (p != null)
            return StrUtil.safeBooleanValue(p.getValue(), true);
        return false;
    }

    public void setHideIgnoredDiffs(boolean hideIgnoredDiffs) {
        parameters.getParameter(HIDE_IGNORE_LIST_TAG).setValue(hideIgnoredDiffs + "");
    }

    // Same rule as isHideIgnoredDiffs: false when the parameter is missing, true as the fallback
    // when its value cannot be parsed.
    public boolean isIgnoreElemAttrOrder() {
        Parameter p = parameters.getParameter(IGNORE_ELEMENTATTR_ORDER_TAG);
        if (p != null)
            return StrUtil.safeBooleanValue(p.getValue(), true);
        return false;
    }

    // The argument sets the element/attribute order flag despite its name.
    public void setIgnoreElemAttrOrder(boolean hideIgnoredDiffs) {
        parameters.getParameter(IGNORE_ELEMENTATTR_ORDER_TAG).setValue(hideIgnoredDiffs + "");
    }

    // Same rule as isHideIgnoredDiffs: false when the parameter is missing, true as the fallback
    // for an unparseable value. When true, compareXML matches ignore entries as XPaths.
    public boolean useXPath() {
        Parameter p = parameters.getParameter(USE_XPATH_TAG);
        if (p != null)
            return StrUtil.safeBooleanValue(p.getValue(), true);
        return false;
    }

    // The argument sets the XPath flag despite its name.
    public void setUseXPath(boolean hideIgnoredDiffs) {
        parameters.getParameter(USE_XPATH_TAG).setValue(hideIgnoredDiffs + "");
    }
}
