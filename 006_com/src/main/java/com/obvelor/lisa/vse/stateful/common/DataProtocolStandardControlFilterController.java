/*
 * Writes the edited filter definition as XML by passing this controller's current parameter list
 * to the static writeXML method of DataProtocolDynamicParametersControlFilter.
 */
package com.obvelor.lisa.vse.stateful.common;

import com.obvelor.lisa.editor.FilterController;
import com.obvelor.util.ParameterList;

import java.io.PrintWriter;

/**
 * Controller for {@link DataProtocolStandardControlFilter} edits.
 */
public class DataProtocolStandardControlFilterController extends FilterController {
    /**
     * {@inheritDoc}
     */
    public void writeSubXML(PrintWriter ps) {
        ParameterList pl = getParameters();
        DataProtocolDynamicParametersControlFilter.writeXML(ps, pl);
    }
}
