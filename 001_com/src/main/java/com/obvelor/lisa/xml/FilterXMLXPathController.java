/*
 * Turns this filter's settings into XML by passing the writer and the controller's current
 * parameter list to the static writer in FilterXMLXPath, adding nothing of its own.
 */
package com.obvelor.lisa.xml;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.editor.FilterController;
import com.obvelor.util.ParameterList;

import java.io.PrintWriter;

public class FilterXMLXPathController extends FilterController {
    @NonNls
    public static final String CLASS = "com.obvelor.lisa.xml.FilterXMLXPathController";

    public void writeSubXML(PrintWriter ps) {
        ParameterList pl = getParameters();
        FilterXMLXPath.writeXML(ps, pl);
    }
}
