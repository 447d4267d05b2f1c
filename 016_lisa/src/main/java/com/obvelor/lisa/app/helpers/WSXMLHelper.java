package com.obvelor.lisa.app.helpers;

import java.awt.Point;

import javax.swing.JPopupMenu;
import javax.swing.JTable;

/**
 * helper for the xml_diff artifacts and modules
 */
public interface WSXMLHelper extends ModuleHelper {
    /**
     * Matches the WSXMLHelper mapping registered in ModuleUtils; keep the two in step.
     */
    static final String HELPER_IMPL_CLASS_NAME = "com.obvelor.lisa.xml.xmldiff.ui.internal.helpers.WSXMLHelperImpl";

    /**
     * allows for the xml_diff module to register a popup on the test run results table
     * @param jPopupMenu the popup menu to attach to.
     * @param jTable1 the table to which to attach the listener
     * @param p the location to activate
     */
    public void handlePopupMenu(JPopupMenu jPopupMenu, JTable jTable1, Point p);

    /**
     * gets a reference class to the AssertXMLValidator artifact
     * @return the class for the AssertXMLValidator artifact
     */
    public Class<?> getAssertXMLValidatorClass();

    /**
     * Version string of the web service node test case, as supplied by the implementation.
     */
    public String getWebServiceNodeTestCaseVersion();
}
