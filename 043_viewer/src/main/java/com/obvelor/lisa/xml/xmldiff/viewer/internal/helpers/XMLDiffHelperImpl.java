package com.obvelor.lisa.xml.xmldiff.viewer.internal.helpers;

import com.obvelor.lisa.xml.xmldiff.XMLDiffVisualizer;
import com.obvelor.lisa.xml.xmldiff.internal.helpers.XMLDiffHelper;

/**
 * Gives the core the XML diff viewer of this module.
 */
public class XMLDiffHelperImpl implements XMLDiffHelper {

    public XMLDiffVisualizer createXMLDiffVisualizer() {
        return new com.obvelor.lisa.xml.xmldiff.viewer.XMLDiffVisualizer();
    }
}
