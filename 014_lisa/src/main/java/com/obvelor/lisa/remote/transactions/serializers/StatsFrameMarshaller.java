package com.obvelor.lisa.remote.transactions.serializers;

import com.obvelor.lisa.remote.stats.StatsFrame;
import com.obvelor.lisa.remote.utils.Log;

import java.io.StringReader;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

public class StatsFrameMarshaller {

    private static final ThreadLocal s_reader = new ThreadLocal();

    public static void toXML(StringBuffer sb, StatsFrame frame) {
        sb.append("<stf");
        sb.append(" a='").append(frame.getAgentId()).append("'");
        sb.append(" t='").append(frame.getTime()).append("'");
        sb.append(" c='").append(frame.getCpuUsage()).append("'");
        sb.append(" h='").append(frame.getHeapUsage()).append("'");
        sb.append(" nh='").append(frame.getNonHeapUsage()).append("'");
        sb.append(" ii='").append(frame.getIoIn()).append("'");
        sb.append(" io='").append(frame.getIoOut()).append("'");
        sb.append(" gc='").append(frame.getGcCount()).append("'");
        sb.append(" gt='").append(frame.getGcTime()).append("'");
        sb.append(" pid='").append(frame.getPid()).append("'");
        sb.append("/>");
    }

    public static void fromXML(String xml, StatsFrame frame) {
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
            Log.getLogger().error("Error deserializing stats frame: "+e.getMessage());
        }
    }

    static class SFHandler extends DefaultHandler {

        private StatsFrame m_frame;

        public SFHandler(StatsFrame frame) { m_frame = frame; }

        public void startElement(String uri, String name, String qName, Attributes atts) {
            if ( "stf".equals(name) ) {
                m_frame.setAgentId(toSafeLong(atts.getValue("a")));
                m_frame.setTime(toSafeLong(atts.getValue("t")));
                m_frame.setCpuUsage(toSafeLong(atts.getValue("c")));
                m_frame.setHeapUsage(toSafeLong(atts.getValue("h")));
                m_frame.setNonHeapUsage(toSafeLong(atts.getValue("nh")));
                m_frame.setIoIn(toSafeLong(atts.getValue("ii")));
                m_frame.setIoOut(toSafeLong(atts.getValue("io")));
                m_frame.setGcCount(toSafeLong(atts.getValue("gc")));
                m_frame.setGcTime(toSafeLong(atts.getValue("gt")));
                m_frame.setPid((int) toSafeLong(atts.getValue("pid")));
            }
        }

        private long toSafeLong(String s) { return s != null ? Long.parseLong(s) : 0L; }
    }

}
