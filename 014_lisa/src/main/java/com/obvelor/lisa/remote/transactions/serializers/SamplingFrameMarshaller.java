package com.obvelor.lisa.remote.transactions.serializers;

import com.obvelor.lisa.remote.profiler.SamplingFrame;
import com.obvelor.lisa.remote.utils.Log;
import com.obvelor.lisa.remote.utils.StringUtils;

import java.io.StringReader;
import java.util.Iterator;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

public class SamplingFrameMarshaller {

    private static final ThreadLocal s_reader = new ThreadLocal();

    /**
     * Writes the frame as an sf element with its children nested inside it, the form the
     * transaction frame reader rebuilds call trees from.
     */
    public static void toXML(StringBuffer sb, SamplingFrame frame) {
        sb.append("<sf");
        attr(sb, "id", frame.getGuid());
        attr(sb, "pid", frame.getParentId());
        attr(sb, "c", frame.getClassName());
        attr(sb, "m", frame.getMethod());
        if (frame.getSignature().length() > 0)
            attr(sb, "sig", frame.getSignature());
        sb.append(" l='").append(frame.getLineNo()).append("'");
        sb.append(" a='").append(frame.getAgentGuid()).append("'");
        attr(sb, "tn", frame.getThreadName());
        sb.append(" h='").append(frame.getHits()).append("'");
        sb.append(" x='").append(frame.getExtra()).append("'");
        sb.append(">");
        for (Iterator i = frame.getChildren().iterator(); i.hasNext();)
            toXML(sb, (SamplingFrame) i.next());
        sb.append("</sf>");
    }

    private static void attr(StringBuffer sb, String name, String value) {
        if (value != null)
            sb.append(' ').append(name).append("='").append(StringUtils.toEscapedXMLString(value)).append("'");
    }

    public static void fromXML(String xml, SamplingFrame frame) {
        try {
            XMLReader xr = (XMLReader)s_reader.get();
            if (xr == null) {
                xr = XMLReaderFactory.createXMLReader();
                // do not resolve external entities from incoming documents
                xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                s_reader.set(xr);
            }

            SFHandler handler = new SFHandler(frame);
            xr.setContentHandler(handler);
            xr.setErrorHandler(handler);
            xr.parse(new InputSource(new StringReader(xml)));
        } catch (Exception e) {
            Log.getLogger().error("Error deserializing sampling frame: "+e.getMessage());
        }
    }

    static class SFHandler extends DefaultHandler {

        private final SamplingFrame m_root;
        private final Stack m_stack = new Stack();

        public SFHandler(SamplingFrame root) { m_root = root; }

        public void startElement(String uri, String name, String qName, Attributes atts) {
            if ( "sf".equals(name) ) {
                SamplingFrame parent = m_stack.isEmpty() ? null : (SamplingFrame) m_stack.peek();
                SamplingFrame frame = parent == null ? m_root : new SamplingFrame();
                frame.setGuid(atts.getValue("id"));
                frame.setParentId(atts.getValue("pid"));
                frame.setClassName(atts.getValue("c"));
                frame.setMethod(atts.getValue("m"));
                frame.setSignature(atts.getValue("sig"));
                frame.setLineNo(atts.getValue("l") != null ? Integer.parseInt(atts.getValue("l")) : -1);
                frame.setAgentGuid(toSafeLong(atts.getValue("a")));
                frame.setThreadName(atts.getValue("tn"));
                frame.setHits(toSafeLong(atts.getValue("h")));
                frame.setExtra(toSafeLong(atts.getValue("x")));
                if (parent != null) {
                    frame.setParent(parent);
                    parent.addChild(frame);
                }
                m_stack.push(frame);
            }
        }

        public void endElement(String uri, String name, String qName) {
            if ( "sf".equals(name) )
                m_stack.pop();
        }

        private long toSafeLong(String s) { return s != null ? Long.parseLong(s) : 0L; }
    }

}
