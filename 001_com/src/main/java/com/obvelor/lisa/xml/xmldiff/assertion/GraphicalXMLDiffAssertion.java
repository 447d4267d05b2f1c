package com.obvelor.lisa.xml.xmldiff.assertion;

import com.obvelor.lisa.annotations.Assertion;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.test.CheckResult;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.xml.ModuleXML;
import com.obvelor.lisa.xml.xmldiff.IgnoredNodesUtils;
import com.obvelor.lisa.xml.xmldiff.XMLDiffEngine;
import com.obvelor.lisa.xml.xmldiff.XMLDiffOptions;
import com.obvelor.lisa.xml.xmldiff.XMLDiffResult;
import com.obvelor.lisa.xml.xmldiff.XMLDiffTextOutput;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.xml.sax.SAXParseException;
import com.obvelor.lisa.test.TestEvent;

/**
 * An assertion which compares a control XML document with a test XML document
 */
@Assertion(
    nameKey = "com.obvelor.lisa.xml.xmldiff.assertion.GraphicalXMLDiffAssertion.name",
    descriptionKey = "com.obvelor.lisa.xml.xmldiff.assertion.GraphicalXMLDiffAssertion.description",
    moduleKey = "com.obvelor.lisa.core.ModuleCore",
    category = "xml",
    controller = "com.obvelor.lisa.xml.xmldiff.assertion.GraphicalXMLDiffController",
    editor = "com.obvelor.lisa.xml.xmldiff.assertion.GraphicalXMLDiffEditor"
)
public class GraphicalXMLDiffAssertion extends CheckResult
{
    private static Logger logger = Logger.getLogger(GraphicalXMLDiffAssertion.class);

    ///////////// constants for the XML params
    /** Tag for the control XML document (string) */
    public static final String CONTROL_XML_TAG = "controlXML";

    /** Tag for the Test XML document (string) */
    public static final String TEST_XML_TAG = "testXML";

    /** Tag for the Assert Type contrainer, see {@link AssertType} */
    public static final String ASSERT_TYPE_TAG = "assertType";

    /** Tag that contains the {@link XMLDiffOptions} */
    public static final String XML_DIFF_OPTIONS_TAG = "xmlDiffOptions";
    
    /** Tag to specify a state property name (string) that contains  {@link XMLDiffOptions} */
    public static final String XML_DIFF_OPTIONS_PROPERTY_TAG = "xmlDiffOptionsProperty";

    ///////////////// used when constructing params at startup
    public static final String CONTROL_XML_DESC = ModuleLegacy.resources.get("test.xmldiff.control.desc");
    public static final String ASSERT_TYPE_DESC = ModuleLegacy.resources.get("test.xmldiff.asserttype.desc");
    public static final String TEST_CONTENT_DESC = ModuleLegacy.resources.get("test.xmldiff.testcont.desc");
    public static final String DIFF_OPTIONS_DESC =
        ModuleXML.resources.get("autogen.xml.xmldiff.assertion.GraphicalXMLDiffAssertion.str.0");
    public static final String DIFF_OPTIONS_PROPERTY_DESC =
        ModuleXML.resources.get("autogen.xml.xmldiff.assertion.GraphicalXMLDiffAssertion.str.1");

    /**
     * <?xml version="1.0" ?><NODATA/> document
     */
    @NonNls
    private static final String NODATA = "<?xml version=\"1.0\" ?><NODATA/>";

    /**
     * Contains the xml parameters
     */
    private ParameterList parameterList = new ParameterList();

    public String getTypeName()
    {
        return GraphicalXMLDiffController.NAME;
    }

    /**
     * do the compare. pull the control xml and test xml from the parameters and run the compare overriding
     * {@link com.obvelor.lisa.test.CheckResult#evaluate(com.obvelor.lisa.test.TestExec, Object)}
     */
    protected boolean evaluate(TestExec tec, Object rawObject)
    {
        try
        {
            AssertType assert_type = getAssertType(parameterList);
            return evaluate(getControlXML(parameterList), getTestXML(parameterList), assert_type, tec);
        }
        catch (SAXParseException e)
        {
            // Parse errors are reported apart from other failures so the event names malformed
            // XML; either way the check returns false instead of propagating.
            tec.raiseEvent(TestEvent.EVENT_TESTRUNERROR, getName(), ModuleXML.resources.get("autogen.xml.xmldiff.assertion.GraphicalXMLDiffAssertion.str.3"), e);
            return false;
        }
        catch (Exception e)
        {
            tec.raiseEvent(TestEvent.EVENT_TESTRUNERROR, getName(), ModuleXML.resources.get("autogen.xml.xmldiff.assertion.GraphicalXMLDiffAssertion.str.4"), e);
            return false;
        }
    }

    /**
     * do the actual compare
     * 
     * @param assert_type
     * @param tec
     * @return true if match, false if no match
     * @throws Exception can throw misc ex
     */
    public boolean evaluate(String controlXML, String testXML, AssertType assert_type, TestExec tec) throws Exception
    {
        // State expressions are substituted before anything else, so the value detail, the logged
        // documents and the diff all see the resolved XML rather than the raw template text.
        controlXML = tec.parseInState(controlXML);
        testXML = tec.parseInState(testXML);
        setValueDetail(testXML, controlXML);

        XMLDiffOptions xmlDiffOptions = null;
        {
            String propertyName = getXMLDiffOptionsProperty(parameterList);
            // use XMLDiffOptions from property if it is set
            if (!StrUtil.isEmpty(propertyName))
            {   tec.raiseEvent(TestEvent.EVENT_NODEMSG, 
                    ModuleXML.resources.get("autogen.xml.xmldiff.assertion.GraphicalXMLDiffAssertion.str.5",getName()),
                   propertyName,
                    false);
                try
                {
                    String serializedXMLDiffOptions = (String) tec.getStateValue(propertyName);
                    if (serializedXMLDiffOptions != null)
                    {
                        xmlDiffOptions = XMLDiffOptions.fromXML(serializedXMLDiffOptions);
                    }
                }
                catch (Exception e)
                {
                    // Swallowed here on purpose so that the null check below reports the property
                    // name and its value instead of a parse trace.
                    logger.debug("Couldn't deserialize XMLDiffOptions, propertyName=" + propertyName, e);
                }
                if (xmlDiffOptions == null)
                {
                    // A named property that is unset, holds a null or fails to deserialize never
                    // falls back to the stored options; the assertion aborts, and the outer
                    // evaluate turns the exception into a failed check.
                    throw new RuntimeException(ModuleXML.resources.get("autogen.xml.xmldiff.assertion.GraphicalXMLDiffAssertion.str.6", new Object[]{propertyName, tec.getStateValue(propertyName)}));
                }
            }
            else
            {
                xmlDiffOptions = getXMLDiffOptions(parameterList);
            }
        }
        // Merge in ignored node XPaths if any...
        xmlDiffOptions = IgnoredNodesUtils.getMergedIgnoredNodeXPaths(xmlDiffOptions, tec);

        tec.raiseEvent(TestEvent.EVENT_NODEMSG, 
                ModuleXML.resources.get("autogen.xml.xmldiff.assertion.GraphicalXMLDiffAssertion.str.7",getName()), 
               controlXML,
                false);
        tec.raiseEvent(TestEvent.EVENT_NODEMSG, 
                ModuleXML.resources.get("autogen.xml.xmldiff.assertion.GraphicalXMLDiffAssertion.str.8", getName()), 
               testXML,
                false);
        tec.raiseEvent(TestEvent.EVENT_NODEMSG, 
                ModuleXML.resources.get("autogen.xml.xmldiff.assertion.GraphicalXMLDiffAssertion.str.9",getName()),
               xmlDiffOptions.toString(),
                false);

        List<XMLDiffResult> differences = new ArrayList<>();
        boolean diffResult = XMLDiffEngine.equals(controlXML, testXML, xmlDiffOptions, differences);
        String traditionalDiffOutput = generateTextOutput(diffResult, differences, controlXML, testXML);
                
        tec.raiseEvent(TestEvent.EVENT_NODEMSG, 
                ModuleXML.resources.get("autogen.xml.xmldiff.assertion.GraphicalXMLDiffAssertion.str.10",getName()), 
               traditionalDiffOutput,
                false);

        // Fail details we'll store the text diff output
        setFailDetail(traditionalDiffOutput);

        // The verdict follows the assert type: SAME passes when the engine finds the documents
        // equal, DIFFERENT passes when it finds them unequal, so the same diff can pass one
        // assertion and fail the other.
        return AssertType.SAME.equals(assert_type) ? diffResult : !diffResult;
    }

    /**
     * Generate the textual output reporting on success or failure and then detailing the differences
     * @param result
     * @param differences
     * @param oldXML
     * @param newXML
     * @throws IOException
     */
    private static String generateTextOutput(boolean result, List<XMLDiffResult> differences, String oldXML, String newXML)
            throws IOException
    {
        StringBuilder sb = new StringBuilder();
        if (result)
            sb.append(ModuleXML.resources.get("autogen.xml.xmldiff.assertion.GraphicalXMLDiffAssertion.str.11"));
        else
            sb.append(ModuleXML.resources.get("autogen.xml.xmldiff.assertion.GraphicalXMLDiffAssertion.str.12"));
        String diffTextOutput = XMLDiffTextOutput.generateTraditionalDiffReport(differences, oldXML, newXML);
        if (!StrUtil.isEmpty(diffTextOutput))
        {
            sb.append("\n=====\n");
            sb.append(diffTextOutput);
        }
        return sb.toString();
    }

    public ParameterList getCustomParameters()
    {
        return this.parameterList;
    }

    /**
     * Set up this object based on the xml element content
     * 
     * @param ele XML representation of test defn
     * @throws TestDefException if the ele's content is malformed
     */
    public void initialize(Element ele) throws TestDefException
    {
        String tmp = XMLUtils.findChildGetItsText(ele, CONTROL_XML_TAG);
        setControlXML(tmp, parameterList);
        
        tmp = XMLUtils.findChildGetItsText(ele, TEST_XML_TAG);
        setTestXML(tmp, parameterList);

        // safeString keeps a missing element from reaching the enum lookup as null.
        tmp = StrUtil.safeString(XMLUtils.findChildGetItsText(ele, ASSERT_TYPE_TAG));
        setAssertType(tmp, parameterList);

        Element xmlDiffOptionsElement = XMLUtils.findChildElement(ele, XML_DIFF_OPTIONS_TAG);
        if (xmlDiffOptionsElement != null)
        {
            try
            {
                // The whole options element, not its text, is kept as serialized XML so it can be
                // reparsed later by getXMLDiffOptions.
                tmp = XMLUtils.toXML(xmlDiffOptionsElement, true);
                setXMLDiffOptions(tmp, parameterList);
            }
            catch (IOException ex)
            {
                // A failed serialization leaves any earlier options untouched; writeSubXML later
                // supplies defaults if none exist.
                logger.info("Couldn't parse XMLDiffOptions from test case.", ex);
            }
        }
        
        // safeString means a missing element is stored as an empty name, which evaluate treats the
        // same as no property.
        tmp = StrUtil.safeString(XMLUtils.findChildGetItsText(ele, XML_DIFF_OPTIONS_PROPERTY_TAG));
        setXMLDiffOptionsProperty(tmp, parameterList);
    }

    public void writeSubXML(PrintWriter pw)
    {
        writeSubXML(pw, getCustomParameters());
    }

    /**
     * Write out the xml form of this assertion reading data from the provided parameter list
     * 
     * @param pw
     * @param pl the parameter list to use when writing out the message
     */
    public static void writeSubXML(PrintWriter pw, ParameterList pl)
    {
        XMLUtils.streamTagAndChild(pw, CONTROL_XML_TAG, getControlXML(pl));
        XMLUtils.streamTagAndChild(pw, TEST_XML_TAG, getTestXML(pl));
        XMLUtils.streamTagAndChild(pw, ASSERT_TYPE_TAG, getAssertType(pl).name());
        // When no options were ever set, defaults are written into the list as a side effect so
        // the saved XML always carries an options element.
        if (pl.getParameter(XML_DIFF_OPTIONS_TAG) == null)
            setXMLDiffOptions(new XMLDiffOptions(), pl);
        // The options value is already serialized XML, so it is printed raw instead of being
        // wrapped in a tag and escaped like the other fields.
        pw.println(pl.getParameter(XML_DIFF_OPTIONS_TAG).getValue());
        XMLUtils.streamTagAndChild(pw, XML_DIFF_OPTIONS_PROPERTY_TAG, getXMLDiffOptionsProperty(pl));
    }


    /**
     * Returns the control xml
     * 
     * @param pl the parameter list to use when getting the message
     * @return the xml doc or null.
     */
    public static String getControlXML(ParameterList pl)
    {
        Parameter p = pl.getParameter(CONTROL_XML_TAG);
        if (p != null)
            return p.getValue();
        else
            return null;
    }

    /**
     * set the control xml
     * 
     * @param m new control xml document (can be null or empty)
     * @param pl the parameter list to use when setting the message
     */
    public static void setControlXML(String m, ParameterList pl)
    {
        Parameter p = pl.getParameter(CONTROL_XML_TAG);
        if (p == null)
            pl.addParameter(new Parameter(GraphicalXMLDiffAssertion.CONTROL_XML_DESC, CONTROL_XML_TAG, 
                                          m, String.class));
        else
            p.setValue(m);
    }

    /**
     * return the test xml
     * 
     * @param pl the parameter list to use when getting the message
     * @return the test xml or null
     */
    public static String getTestXML(ParameterList pl)
    {
        Parameter p = pl.getParameter(TEST_XML_TAG);
        if (p != null)
            return p.getValue();
        else
            return null;
    }

    /**
     * set the test xml
     * 
     * @param m new test xml (can be null or empty)
     * @param pl the parameter list to use when setting the message
     */
    public static void setTestXML(String m, ParameterList pl)
    {
        Parameter p = pl.getParameter(TEST_XML_TAG);
        if (p == null)
            pl.addParameter(new Parameter(GraphicalXMLDiffAssertion.TEST_CONTENT_DESC, 
                                          TEST_XML_TAG, m, String.class));
        else
            p.setValue(m);
    }

    /**
     * Get the type of assert
     * 
     * @param pl the list to get the param from
     * @return the assert enum
     */
    public static AssertType getAssertType(ParameterList pl)
    {
        Parameter p = pl.getParameter(ASSERT_TYPE_TAG);
        if (p != null)
        {
            // Enum valueOf throws on an unknown name rather than returning null, so a stored value
            // that does not name a constant escapes from here; only the setter guards against bad
            // text.
            AssertType ret = AssertType.valueOf(p.getValue());
            if (ret == null)
                ret = AssertType.SAME;
            return ret;
        }
        else
            return AssertType.SAME;
    }
    
    /**
     * Set the assert type: Convert the String to an enum but default to SAME on error
     * @param type
     * @param pl
     */
    private static void setAssertType(String type, ParameterList pl)
    {
        AssertType at;
        try
        {
            // Null or unrecognised text falls back to SAME, so a blank or hand-edited assertType
            // element still loads.
            at = type != null ? AssertType.valueOf(type) : AssertType.SAME;
        }
        catch (IllegalArgumentException e)
        {
            at = AssertType.SAME;
        }
        setAssertType(at, pl);
    }

    /**
     * Set assert type
     * 
     * @param t the new type to set
     * @param pl the parameter list to use when setting the value
     */
    public static void setAssertType(AssertType t, ParameterList pl)
    {
        if (t == null)
            t = AssertType.SAME;
        
        Parameter p = pl.getParameter(ASSERT_TYPE_TAG);
        if (p == null)
        {
            pl.addParameter(new Parameter(GraphicalXMLDiffAssertion.ASSERT_TYPE_DESC,
                                          ASSERT_TYPE_TAG, t.name(), String.class));
        }
        else
            p.setValue(t.name());
    }

    /**
     * Get the xml diff options
     * @param pl
     */
    public static XMLDiffOptions getXMLDiffOptions(ParameterList pl)
    {
        // Never returns null: a missing, empty or unparseable value yields default options, so
        // callers can use the result directly.
        XMLDiffOptions options = null;
        Parameter p = pl.getParameter(XML_DIFF_OPTIONS_TAG);
        if (p != null)
        {
            String xml = p.getValue();
            if (!StrUtil.isEmpty(xml))
            {
                try
                {
                    options = XMLDiffOptions.fromXML(xml);
                }
                catch (Exception e)
                {
                    logger.error("An unexpected error occurred.", e);
                }
            }
        }
        if (options == null)
            options = new XMLDiffOptions();
        return options;
    }

    /**
     * Set the XMLDiffOptions
     * @param xmlDiffOptionsStr
     * @param pl
     */
    private static void setXMLDiffOptions(String xmlDiffOptionsStr, ParameterList pl)
    {
        Parameter p = pl.getParameter(XML_DIFF_OPTIONS_TAG);
        if (p == null)
            pl.addParameter(new Parameter(DIFF_OPTIONS_DESC,
                                          XML_DIFF_OPTIONS_TAG,
                                          xmlDiffOptionsStr, String.class));
        else
        {
            p.setValue(xmlDiffOptionsStr);
        }
    }

    /**
     * Set the {@link XMLDiffOptions}
     * @param xmlDiffOptions
     * @param pl
     */
    public static void setXMLDiffOptions(XMLDiffOptions xmlDiffOptions, ParameterList pl)
    {
        if (xmlDiffOptions == null)
            xmlDiffOptions = new XMLDiffOptions();
        String s = XMLDiffOptions.toXML(xmlDiffOptions);
        setXMLDiffOptions(s, pl);
    }

    /**
     * get the property name to use
     * @param pl
     */
    public static String getXMLDiffOptionsProperty(ParameterList pl)
    {
        Parameter p = pl.getParameter(XML_DIFF_OPTIONS_PROPERTY_TAG);
        if (p != null)
            return p.getValue();
        else
            return null;
    }

    /**
     * set property name
     * @param xmlDiffOptionsProperty
     * @param pl
     */
    public static void setXMLDiffOptionsProperty(String xmlDiffOptionsProperty, ParameterList pl)
    {
        Parameter p = pl.getParameter(XML_DIFF_OPTIONS_PROPERTY_TAG);
        if (p == null)
            pl.addParameter(new Parameter(DIFF_OPTIONS_PROPERTY_DESC,
                                          XML_DIFF_OPTIONS_PROPERTY_TAG, xmlDiffOptionsProperty, String.class));
        else
            p.setValue(xmlDiffOptionsProperty);
    }

    /**
     * remove the property name
     * @param pl
     */
    public static void removeXMLDiffOptionsProperty(ParameterList pl)
    {
        Parameter p = pl.getParameter(XML_DIFF_OPTIONS_PROPERTY_TAG);
        // Removing an absent parameter is skipped, so calling this twice is harmless.
        if (p != null)
            pl.removeParameter(XML_DIFF_OPTIONS_PROPERTY_TAG);
    }

    /**
     * This assertion does not support dynamic part substitution for responses.
     */
    @Override
    public boolean supportsDynamicResponseToAssertion()
    {
        return false;
    }

    /**
     * Type of compare to do.
     */
    public enum AssertType
    {
        SAME, DIFFERENT
    }

    /**
     * Factory to construct a graphical (XML Diff) assertion.
     */
    public static GraphicalXMLDiffAssertion graphicalXMLDiffAssertFactory(String controlXML,
                                                                          String testXML,
                                                                          XMLDiffOptions xmlDiffOptions,
                                                                          AssertType assertType,
                                                                          String assertName, 
                                                                          String logMsgOnFire,
                                                                          String thenNodeName)
    {
        GraphicalXMLDiffAssertion ret = new GraphicalXMLDiffAssertion();
        ParameterList pl = ret.getCustomParameters();

        // use the NODATA document when empty
        if (StrUtil.isEmpty(controlXML))
            controlXML = NODATA;

        setControlXML(controlXML, pl);

        if (StrUtil.isEmpty(testXML))
            testXML = NODATA;
        setTestXML(testXML, pl);
        
        if (xmlDiffOptions == null)
            xmlDiffOptions = new XMLDiffOptions();
        setXMLDiffOptions(xmlDiffOptions, pl);
        
        if (assertType == null)
            assertType = AssertType.SAME;
        setAssertType(assertType, pl);

        // Factory-built assertions fire on a true result, unlike the controller, which starts with
        // this set to false.
        ret.setAssertTrue(true);
        ret.setName(assertName);
        ret.setLog(logMsgOnFire);
        ret.setThen(thenNodeName);
        return ret;
    }
}
