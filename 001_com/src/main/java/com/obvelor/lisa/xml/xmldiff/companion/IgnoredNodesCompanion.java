package com.obvelor.lisa.xml.xmldiff.companion;

import com.obvelor.lisa.annotations.Companion;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.test.SimpleCompanion;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.lisa.xml.ModuleXML;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;

import java.util.Arrays;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

/**
 * Companion which enables ignoring nodes with given XPaths
 */
@Companion(
    nameKey = "com.obvelor.lisa.xml.xmldiff.companion.IgnoredNodesCompanion.name",
    descriptionKey = "com.obvelor.lisa.xml.xmldiff.companion.IgnoredNodesCompanion.description",
    moduleKey = "com.obvelor.lisa.xml.ModuleXML",
    category = "othercomps",
    controller = "com.obvelor.lisa.editor.CompactCompanionController",
    editor = "com.obvelor.lisa.xml.xmldiff.companion.IgnoredNodesCompanionEditor"
)
public class IgnoredNodesCompanion extends SimpleCompanion {

    /**
     * Logs failures to read back the stored ignored XPaths.
     */
    private static Logger logger = Logger.getLogger(IgnoredNodesCompanion.class);


    @NonNls
    private static final String IGNORED_XPATHS_TAG_NAME = "ignoredXPaths";

    private static final String IGNORED_XPATHS_DESCRIPTION = ModuleXML.resources.get("autogen.xml.xmldiff.companion.IgnoredNodesCompanion.str.1");

    /**
     * One shared XStream, limited to null, String and String[], so stored XML can only become
     * those types.
     */
    private static final XStream xStream = createXStream();

    private static XStream createXStream() {
        XStream x = new XStream();
        // Denies every type first, so only the types allowed below can be created from XML.
        x.addPermission(NoTypePermission.NONE);
        x.addPermission(NullPermission.NULL);
        x.allowTypes(new Class[] { String[].class, String.class });
        return x;
    }



	public void initialize(Element element) throws TestDefException {
        // A missing tag gives an empty string, which stands for no ignored paths.
        String temp = StrUtil.safeString(XMLUtils.findChildGetItsText(element, IGNORED_XPATHS_TAG_NAME));

        //temp will be empty if nothing ignored; if not empty it will be a serialized xml of a String[]
        setIgnoredXPaths(temp, getParameters());		
	}

    /**
     * Nothing needs undoing when the test ends.
     */
    public void testEnded(ParameterList l, TestExec gi) {
    }

    /**
     * Display the companion definition
     * @param l parameter list of the test
     * @param gi test being processed
     * @exception TestRunException if the run fails
     */
    protected void testStarting(ParameterList l, TestExec gi) throws TestRunException {
		//give some info

		String ignorePaths = StrUtil.getObjectAsString(Arrays.asList(getIgnoredXPaths()));

		// Shows the ignored paths in the run's long message, e.g. "[/a/b, /c]".
		setLongMsg(true, IGNORED_XPATHS_DESCRIPTION + ": " + ignorePaths);
    }


	/**
	 * Displays the name of the companion component
	 * @return returns the short description of this companion
	 */
	public String getTypeName() {
		return ModuleXML.resources.get("autogen.xml.xmldiff.companion.IgnoredNodesCompanion.str.2");
	}



    /**
     * Get String array of ignored xpaths.  Returns at least an empty String[] (never null)
     */
    public static String[] getIgnoredXPaths(ParameterList customParams) {
        // Stays null unless parsing succeeds, so a missing, empty or unreadable value all end up
        // as an empty array.
        String[] ignoredXPaths = null;

		//grab our custom params
        Parameter param = customParams.getParameter(IGNORED_XPATHS_TAG_NAME);
		if (null != param) {
		    String xml = param.getValue();
		    if (!StrUtil.isEmpty(xml)) {
		        try {
		            // A value that is not a String[] raises ClassCastException here and is logged
		            // like a parse failure.
		            ignoredXPaths = (String[]) xStream.fromXML(xml);
                } catch (Exception e) {
                    logger.error("An unexpected error occurred.", e);
                }
		    }
		}
        return (ignoredXPaths != null ? ignoredXPaths : new String[0]);
    }


    public String[] getIgnoredXPaths() {
        return IgnoredNodesCompanion.getIgnoredXPaths(getParameters());
    }

    /**
     * Stores the serialized text as is; the parameter is created the first time and updated after
     * that.
     */
    private static void setIgnoredXPaths(String xml, ParameterList customParams) {
        Parameter param = customParams.getParameter(IGNORED_XPATHS_TAG_NAME);
        if (null == param) {
            customParams.addParameter(new Parameter(IGNORED_XPATHS_DESCRIPTION, IGNORED_XPATHS_TAG_NAME, xml, String.class));
        } else {
            param.setValue(xml);
        }
    }

    public static void setIgnoredXPaths(String[] ignorePaths, ParameterList customParams) {
        // An empty array is treated like null, so both are stored as an empty string and read back
        // as an empty array.
        if (null != ignorePaths && 0 == ignorePaths.length) {
            ignorePaths = null;
        }
        String xml = (null != ignorePaths ? xStream.toXML(ignorePaths) : "");
        IgnoredNodesCompanion.setIgnoredXPaths(xml, customParams);
    }


}
