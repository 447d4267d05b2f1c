package com.obvelor.lisa.utils;

import com.obvelor.lisa.coordinator.Coordinator;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.util.XMLUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.List;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Turns the history and error events of a test run into an HTML report: the events are written
 * as XML and transformed with an XSL style sheet loaded from the class path.
 */
public class ErrorReportGenerator {

    private static final Log LOG = LogFactory.getLog(ErrorReportGenerator.class);

    private static final String XML_HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

    private Coordinator coordinator;
    private String xslFilePath;
    private String uniqueId;

    public ErrorReportGenerator(Coordinator coordinator) {
        this.coordinator = coordinator;
    }

    public ErrorReportGenerator(String xslFilePath) {
        this.xslFilePath = xslFilePath;
    }

    /** Class path resource of the style sheet. */
    public void setXSLFilePath(String xslFilePath) {
        this.xslFilePath = xslFilePath;
    }

    /** The unique id of the run the report is about. */
    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    /**
     * Writes the error events of the coordinator's run as an HTML report into a temporary file.
     *
     * @return the path of that file, or null when there is no coordinator or style sheet, or the
     *         report could not be made
     */
    public String getReport() {
        if (coordinator == null) {
            return null;
        }
        try {
            List<TestEvent> events = coordinator.getErrorEvents();
            StringBuilder xml = new StringBuilder();
            xml.append(XML_HEADER).append('\n');
            xml.append("<ErrorReport");
            if (uniqueId != null) {
                xml.append(" uniqueId=\"").append(XMLUtils.encodeString(uniqueId)).append('"');
            }
            xml.append(">\n");
            if (events != null) {
                for (TestEvent te : events) {
                    appendEvent(xml, "ErrorEvent", te);
                }
            }
            xml.append("</ErrorReport>\n");
            File f = File.createTempFile("lisa-report", ".html");
            if (!transform(xml.toString(), f.getPath())) {
                f.delete();
                return null;
            }
            return f.getPath();
        } catch (Exception e) {
            LOG.warn("Could not make the error report", e);
            return null;
        }
    }

    /**
     * Writes the test-ended event, the node history and the cycle histories as an HTML report
     * into the file path.
     */
    public void writeReport(TestEvent testEnded, TestEvent nodeHistory, List<? extends TestEvent> cycleHistoryEvents,
            String path) {
        StringBuilder xml = new StringBuilder();
        xml.append(XML_HEADER).append('\n');
        xml.append("<TestReport>\n");
        if (testEnded != null) {
            appendEvent(xml, "TestEnded", testEnded);
        }
        if (nodeHistory != null) {
            xml.append("<NodeHistory>").append(stripHeader(nodeHistory.getLongDesc())).append("</NodeHistory>\n");
        }
        xml.append(concatBody(cycleHistoryEvents));
        xml.append("</TestReport>\n");
        transform(xml.toString(), path);
    }

    /**
     * The cycle histories (the XML in the events' long descriptions) as one XML document, or ""
     * when there are none.
     */
    public String concatHistoryEvents(List<? extends TestEvent> cycleHistoryEvents) {
        if (cycleHistoryEvents == null || cycleHistoryEvents.isEmpty()) {
            return "";
        }
        return XML_HEADER + "\n" + concatBody(cycleHistoryEvents);
    }

    private static String concatBody(List<? extends TestEvent> cycleHistoryEvents) {
        StringBuilder sb = new StringBuilder();
        sb.append("<CycleHistories>\n");
        if (cycleHistoryEvents != null) {
            for (TestEvent te : cycleHistoryEvents) {
                if (te != null && te.getLongDesc() != null) {
                    sb.append(stripHeader(te.getLongDesc())).append('\n');
                }
            }
        }
        sb.append("</CycleHistories>\n");
        return sb.toString();
    }

    private static String stripHeader(String xml) {
        if (xml == null) {
            return "";
        }
        String s = xml.trim();
        if (s.startsWith("<?xml")) {
            int end = s.indexOf("?>");
            if (end > 0) {
                s = s.substring(end + 2).trim();
            }
        }
        return s;
    }

    private static void appendEvent(StringBuilder xml, String tag, TestEvent te) {
        xml.append('<').append(tag);
        xml.append(" id=\"").append(te.getEventId()).append('"');
        if (te.getTestName() != null) {
            xml.append(" test=\"").append(XMLUtils.encodeString(te.getTestName())).append('"');
        }
        xml.append(">\n");
        xml.append("<ShortDesc>").append(te.getShortDesc() == null ? "" : XMLUtils.encodeString(te.getShortDesc())).append("</ShortDesc>\n");
        xml.append("<LongDesc>").append(te.getLongDesc() == null ? "" : XMLUtils.encodeString(te.getLongDesc())).append("</LongDesc>\n");
        xml.append("</").append(tag).append(">\n");
    }

    /**
     * Transforms xml with the style sheet into the file path; false when the style sheet is not on
     * the class path or the transformation failed.
     */
    private boolean transform(String xml, String path) {
        if (xslFilePath == null) {
            LOG.warn("No style sheet set for the report");
            return false;
        }
        InputStream xsl = ErrorReportGenerator.class.getClassLoader().getResourceAsStream(xslFilePath);
        if (xsl == null) {
            LOG.warn("Style sheet not found on the class path: " + xslFilePath);
            return false;
        }
        OutputStream out = null;
        try {
            Transformer t = TransformerFactory.newInstance().newTransformer(new StreamSource(xsl));
            out = new FileOutputStream(path);
            t.transform(new StreamSource(new StringReader(xml)), new StreamResult(out));
            return true;
        } catch (Exception e) {
            LOG.warn("Could not write the report " + path, e);
            return false;
        } finally {
            try {
                xsl.close();
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                LOG.debug("close failed", e);
            }
        }
    }
}
