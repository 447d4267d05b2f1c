/*
 * Contract for building an AWT component that shows two character sources together with an array
 * of differences, plus setters that configure the builder.
 */
package com.obvelor.lisa.xml.xmldiff;

import com.obvelor.lisa.test.TestExec;

import java.awt.Component;
import java.io.IOException;
import java.io.Reader;

import org.netbeans.api.diff.Difference;

public interface XMLDiffVisualizer {

    /**
     * Each side comes as a name, title and Reader; one mime string covers both, and read failures
     * surface as IOException.
     */
    Component createView(Difference[] diffs,
            String name1, String title1, Reader r1,
            String name2, String title2, Reader r2,
            String mime) throws IOException;

    void setTestExec(TestExec te);

    void setComputeDifferences(boolean computeDifferences);

    void setXMLDiffOptions(XMLDiffOptions options);
}
