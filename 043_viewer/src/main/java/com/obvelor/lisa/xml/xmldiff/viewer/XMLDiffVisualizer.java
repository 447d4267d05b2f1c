package com.obvelor.lisa.xml.xmldiff.viewer;

import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.xml.xmldiff.XMLDiffOptions;

import java.awt.BorderLayout;
import java.awt.Component;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;

import javax.swing.JPanel;
import javax.swing.JSplitPane;

import org.netbeans.api.diff.Difference;
import org.netbeans.spi.diff.DiffVisualizer;

/**
 * Shows two XML documents side by side with their differences highlighted: additions in the
 * second document, deletions in the first, changes in both. The differences are the XML
 * differences of {@link XMLDiffProvider} (computed here when none are given or when asked to).
 */
public class XMLDiffVisualizer extends DiffVisualizer implements com.obvelor.lisa.xml.xmldiff.XMLDiffVisualizer {

    private boolean computeDifferences;
    private XMLDiffOptions xmlDiffOptions;
    private TestExec testExec;
    private int differenceCount;

    public Component createView(Difference[] diffs, String name1, String title1, Reader r1,
            String name2, String title2, Reader r2, String mime) throws IOException {
        String text1 = readFully(r1);
        String text2 = readFully(r2);
        if (diffs == null || computeDifferences) {
            XMLDiffProvider provider = new XMLDiffProvider();
            if (xmlDiffOptions != null) {
                provider.setXMLDiffOptions(xmlDiffOptions);
            }
            diffs = provider.computeDiff(new StringReader(text1), new StringReader(text2));
        }
        differenceCount = diffs.length;

        XMLDiffContentPanel first = new XMLDiffContentPanel(title1 != null ? title1 : name1, text1, mime);
        XMLDiffContentPanel second = new XMLDiffContentPanel(title2 != null ? title2 : name2, text2, mime);
        for (Difference d : diffs) {
            switch (d.getType()) {
            case Difference.ADD:
                second.highlightLines(d.getSecondStart(), d.getSecondEnd(), XMLDiffContentPanel.COLOR_ADDED);
                break;
            case Difference.DELETE:
                first.highlightLines(d.getFirstStart(), d.getFirstEnd(), XMLDiffContentPanel.COLOR_DELETED);
                break;
            default:
                first.highlightLines(d.getFirstStart(), d.getFirstEnd(), XMLDiffContentPanel.COLOR_CHANGED);
                second.highlightLines(d.getSecondStart(), d.getSecondEnd(), XMLDiffContentPanel.COLOR_CHANGED);
                break;
            }
        }

        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, first, second);
        split.setResizeWeight(0.5);
        JPanel view = new JPanel(new BorderLayout());
        view.add(split, BorderLayout.CENTER);
        return view;
    }

    private static String readFully(Reader reader) throws IOException {
        if (reader == null) {
            return "";
        }
        StringWriter sw = new StringWriter();
        char[] buffer = new char[4096];
        int n;
        while ((n = reader.read(buffer)) != -1) {
            sw.write(buffer, 0, n);
        }
        return sw.toString();
    }

    /**
     * @return the number of differences of the last view made
     */
    public int getDifferenceCount() {
        return differenceCount;
    }

    public void setTestExec(TestExec te) {
        this.testExec = te;
    }

    public TestExec getTestExec() {
        return testExec;
    }

    public void setComputeDifferences(boolean computeDifferences) {
        this.computeDifferences = computeDifferences;
    }

    public void setXMLDiffOptions(XMLDiffOptions options) {
        this.xmlDiffOptions = options;
    }
}
