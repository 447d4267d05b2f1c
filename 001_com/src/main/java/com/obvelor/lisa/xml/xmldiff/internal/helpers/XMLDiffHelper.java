package com.obvelor.lisa.xml.xmldiff.internal.helpers;

import com.obvelor.lisa.app.helpers.ModuleHelper;
import com.obvelor.lisa.xml.xmldiff.XMLDiffVisualizer;

/**
 * Implementations of this interface provide implementation functionality to process XML diffs. This
 * interface defines methods that help create the XML diff objects needed to process XML diffs.
 */

public interface XMLDiffHelper extends ModuleHelper {
    /**
     * Fully qualified name of the implementing class, kept as a string so this interface has no
     * compile-time dependency on the viewer module.
     */
    public static final String HELPER_IMPL_CLASS_NAME = "com.obvelor.lisa.xml.xmldiff.viewer.internal.helpers.XMLDiffHelperImpl";

    public XMLDiffVisualizer createXMLDiffVisualizer();
}
