package com.obvelor.lisa.remote.transactions.serializers;

import com.obvelor.lisa.remote.capture.UIFrame;
import com.obvelor.lisa.remote.utils.Log;
import com.obvelor.lisa.remote.utils.StringUtils;

import java.io.StringReader;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

public class UIFrameMarshaller {

    private static final ThreadLocal s_reader = new ThreadLocal();

    public static void toXML(StringBuffer sb, UIFrame frame) {
        sb.append("<uif");
        attr(sb, "id", frame.getFrameId());
        sb.append(" a='").append(frame.getAgentId()).append("'");
        attr(sb, "sid", frame.getSessionId());
        attr(sb, "afid", frame.getAnchorFrameId());
        attr(sb, "stid", frame.getStreamId());
        sb.append(" ct='").append(frame.getClientTime()).append("'");
        sb.append(" st='").append(frame.getServerTime()).append("'");
        attr(sb, "u", frame.getUrl());
        attr(sb, "e", frame.getEvtType());
        attr(sb, "fp", frame.getFramePath());
        attr(sb, "x", frame.getXPath());
        sb.append(" w='").append(frame.getWidth()).append("'");
        sb.append(" h='").append(frame.getHeight()).append("'");
        sb.append(">");
        elem(sb, "v", frame.getValue());
        elem(sb, "hi", frame.getHierarchy());
        elem(sb, "ss", frame.getScreenshot());
        sb.append("</uif>");
    }

    private static void attr(StringBuffer sb, String name, String value) {
        if (value != null)
            sb.append(' ').append(name).append("='").append(StringUtils.toEscapedXMLString(value)).append("'");
    }

    private static void elem(StringBuffer sb, String name, String value) {
        if (value != null)
            sb.append('<').append(name).append('>').append(StringUtils.toEscapedXMLString(value)).append("</").append(name).append('>');
    }

    public static void fromXML(String xml, UIFrame frame) {
        try {
            XMLReader xr = (XMLReader)s_reader.get();
            if (xr == null) {
                xr = XMLReaderFactory.createXMLReader();
                // do not resolve external entities from incoming documents
                xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                s_reader.set(xr);
            }

            UIHandler handler = new UIHandler(frame);
            xr.setContentHandler(handler);
            xr.setErrorHandler(handler);
            xr.parse(new InputSource(new StringReader(xml)));
        } catch (Exception e) {
            Log.getLogger().error("Error deserializing ui frame: "+e.getMessage());
        }
    }

    static class UIHandler extends DefaultHandler {

        private UIFrame m_frame;
        private StringBuffer m_text;

        public UIHandler(UIFrame frame) { m_frame = frame; }

        public void startElement(String uri, String name, String qName, Attributes atts) {
            if ( "uif".equals(name) ) {
                m_frame.setFrameId(atts.getValue("id"));
                m_frame.setAgentId(toSafeLong(atts.getValue("a")));
                m_frame.setSessionId(atts.getValue("sid"));
                m_frame.setAnchorFrameId(atts.getValue("afid"));
                m_frame.setStreamId(atts.getValue("stid"));
                m_frame.setClientTime(toSafeLong(atts.getValue("ct")));
                m_frame.setServerTime(toSafeLong(atts.getValue("st")));
                m_frame.setUrl(atts.getValue("u"));
                m_frame.setEvtType(atts.getValue("e"));
                m_frame.setFramePath(atts.getValue("fp"));
                m_frame.setXPath(atts.getValue("x"));
                m_frame.setWidth((int) toSafeLong(atts.getValue("w")));
                m_frame.setHeight((int) toSafeLong(atts.getValue("h")));
            } else {
                m_text = new StringBuffer();
            }
        }

        public void endElement(String uri, String name, String qName) {
            if ( "v".equals(name) )
                m_frame.setValue(m_text.toString());
            else if ( "hi".equals(name) )
                m_frame.setHierarchy(m_text.toString());
            else if ( "ss".equals(name) )
                m_frame.setScreenshot(m_text.toString());
            m_text = null;
        }

        public void characters(char[] ch, int start, int length) {
            if (m_text != null)
                m_text.append(ch, start, length);
        }

        private long toSafeLong(String s) { return s != null ? Long.parseLong(s) : 0L; }
    }

}
