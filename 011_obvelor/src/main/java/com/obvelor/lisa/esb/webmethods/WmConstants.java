/*
 * Holds one shared icon per webMethods field kind (scalar, list, record, object and unknown), each
 * fetched by key from the ESB module's resource bundle. All are static fields filled once, when
 * the class is first loaded, so ModuleESB.resources must already be usable at that moment. The
 * fields are not final, so any code can replace an icon for every later reader.
 */
package com.obvelor.lisa.esb.webmethods;

import com.obvelor.lisa.esb.ModuleESB;

import javax.swing.ImageIcon;

/**
 * webMethods Constants
 */
public class WmConstants {
  
    /**
     * Each key ends in its own index, counting from 0 here to 19 on the last field. Adding an icon
     * means adding a field with a new key that the resource bundle can resolve.
     */
    public static ImageIcon FIELD_OBJECT_ICON		= ModuleESB.resources
            .getIcon("autogen.esb.webmethods.WmConstants.str.0");
    public static ImageIcon FIELD_OBJECTLIST_ICON	= ModuleESB.resources
            .getIcon("autogen.esb.webmethods.WmConstants.str.1");
    public static ImageIcon FIELD_RECORD_ICON		= ModuleESB.resources
            .getIcon("autogen.esb.webmethods.WmConstants.str.2");
    public static ImageIcon FIELD_RECORDLIST_ICON	= ModuleESB.resources
            .getIcon("autogen.esb.webmethods.WmConstants.str.3");
    public static ImageIcon FIELD_STRING_ICON		= ModuleESB.resources
            .getIcon("autogen.esb.webmethods.WmConstants.str.4");
    public static ImageIcon FIELD_STRINGLIST_ICON	= ModuleESB.resources
            .getIcon("autogen.esb.webmethods.WmConstants.str.5");
    public static ImageIcon FIELD_BYTE_ICON			= ModuleESB.resources
            .getIcon("autogen.esb.webmethods.WmConstants.str.6");
    public static ImageIcon FIELD_DOUBLE_ICON		= ModuleESB.resources
            .getIcon("autogen.esb.webmethods.WmConstants.str.7");
    public static ImageIcon FIELD_FLOAT_ICON		= ModuleESB.resources
            .getIcon("autogen.esb.webmethods.WmConstants.str.8");
    public static ImageIcon FIELD_INTLONG_ICON		= ModuleESB.resources
            .getIcon("autogen.esb.webmethods.WmConstants.str.9");
    public static ImageIcon FIELD_INTSHORT_ICON		= ModuleESB.resources
            .getIcon("autogen.esb.webmethods.WmConstants.str.10");
    public static ImageIcon FIELD_INT_ICON			= ModuleESB.resources
            .getIcon("autogen.esb.webmethods.WmConstants.str.11");
    public static ImageIcon FIELD_LIST_BYTE_ICON	= ModuleESB.resources
            .getIcon("autogen.esb.webmethods.WmConstants.str.12");
    public static ImageIcon FIELD_LIST_DOUBLE_ICON	= ModuleESB.resources
            .getIcon("autogen.esb.webmethods.WmConstants.str.13");
    public static ImageIcon FIELD_LIST_FLOAT_ICON	= ModuleESB.resources
            .getIcon("autogen.esb.webmethods.WmConstants.str.14");
    public static ImageIcon FIELD_LIST_INTLONG_ICON	= ModuleESB.resources
            .getIcon("autogen.esb.webmethods.WmConstants.str.15");
    public static ImageIcon FIELD_LIST_INTSHORT_ICON= ModuleESB.resources.
            getIcon("autogen.esb.webmethods.WmConstants.str.16");
    public static ImageIcon FIELD_LIST_INT_ICON		= ModuleESB.resources
            .getIcon("autogen.esb.webmethods.WmConstants.str.17");
    /**
     * The two unknown-kind icons come last, one for single values and one for lists.
     */
    public static ImageIcon FIELD_LIST_UNKNOWN_ICON	= ModuleESB.resources
            .getIcon("autogen.esb.webmethods.WmConstants.str.18");
    public static ImageIcon FIELD_UNKNOWN_ICON		= ModuleESB.resources
            .getIcon("autogen.esb.webmethods.WmConstants.str.19");
}
