/*
 * Editor-side controller that writes the filter's XML by handing its parameter list to the
 * filter's static writeXML, so the editor and the filter produce the same layout, including the
 * encoded protocol parameters.
 */
package com.obvelor.lisa.vse.stateful.common;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.editor.FilterController;
import com.obvelor.util.ParameterList;

import java.io.PrintWriter;

public class DataProtocolDynamicParametersControlFilterController extends FilterController {
    /** CLASS TO USE */
    @NonNls
    public static final String CLASS = "com.obvelor.lisa.vse.stateful.common.DataProtocolDynamicParametersControlFilterController"; //$NON-NLS-1$

    public void writeSubXML(PrintWriter ps) {
        ParameterList pl = getParameters();
        DataProtocolDynamicParametersControlFilter.writeXML(ps, pl);
    }
}
