/*
 * Writes an agent's descriptive fields as one empty "ai" element with short attribute names, and
 * reads such an element back into an existing AgentInfo2. toXML appends to the caller's buffer.
 * fromXML parses with a per-thread SAX reader and lets AIHandler copy the attributes onto the
 * given object. Parse and number-format failures are caught in fromXML and only logged, so the
 * target can be left partly filled.
 */
package com.obvelor.lisa.remote.transactions.serializers;

import com.obvelor.lisa.remote.AgentInfo2;
import com.obvelor.lisa.remote.utils.Log;
import com.obvelor.lisa.remote.utils.XMLUtils;

import java.io.StringReader;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

public class AgentInfoMarshaller {
    
    /**
     * Holds one XMLReader per thread. It is created on that thread's first fromXML call and reused
     * afterwards, and the handlers are set again before each parse.
     */
    private static final ThreadLocal s_reader = new ThreadLocal();
    
    public static void toXML(StringBuffer sb, AgentInfo2 info) {
        sb.append("<ai");
        // The guid and the three numeric fields are appended as they are; only the text fields go
        // through escape.
        sb.append(" id='").append(info.getGuid()).append("'");
        sb.append(" n='").append(escape(info.getName())).append("'");
        sb.append(" m='").append(escape(info.getMachine())).append("'");
        sb.append(" ip='").append(escape(info.getIp())).append("'");
        sb.append(" v='").append(escape(info.getVersion())).append("'");
        // The four path-like fields are written only when non-empty. After fromXML, a null and an
        // empty value both come back as null, because getValue returns null for an absent
        // attribute.
        if ( info.getClasspath() != null && info.getClasspath().length() > 0 )
            sb.append(" cp='").append(escape(info.getClasspath())).append("'");
        if ( info.getLibpath() != null && info.getLibpath().length() > 0 )
            sb.append(" lp='").append(escape(info.getLibpath())).append("'");
        if ( info.getWorkingDir() != null && info.getWorkingDir().length() > 0 )
            sb.append(" wd='").append(escape(info.getWorkingDir())).append("'");
        if ( info.getMainClass() != null && info.getMainClass().length() > 0 )
            sb.append(" mc='").append(escape(info.getMainClass())).append("'");
        sb.append(" f='").append(info.getFlags()).append("'");
        sb.append(" rf='").append(info.getRuntimeFlags()).append("'");
        sb.append(" pid='").append(info.getPid()).append("'");
        sb.append("/>");
    }
    
    /**
     * Null stays null, and StringBuffer.append then writes it as the four characters null.
     */
    private static String escape(String s) {
        return s == null ? null : XMLUtils.appendEscapedSafeText(s, new StringBuffer()).toString();
    }
    
    public static void fromXML(String xml, AgentInfo2 info) {
        try {
            XMLReader xr = (XMLReader)s_reader.get();
            if (xr == null) {
                xr = XMLReaderFactory.createXMLReader();
                // do not resolve external entities from incoming documents
                xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                s_reader.set(xr);
            }
            
            AIHandler handler = new AIHandler(info);
            xr.setContentHandler(handler);
            xr.setErrorHandler(handler);
            xr.parse(new InputSource(new StringReader(xml)));       
        } catch (Exception e) {
            Log.getLogger().error("Error deserializing agent info: "+e.getMessage());
        }
    }
    
    static class AIHandler extends DefaultHandler {
        
        private AgentInfo2 m_info;
        
        public AIHandler(AgentInfo2 info) { m_info = info; }
        
        public void startElement(String uri, String name, String qName, Attributes atts) {
            // Matches on the local name, and any other element is ignored. An absent or
            // non-numeric id makes Long.parseLong throw, which fromXML catches and logs.
            if ( "ai".equals(name) ) {
                m_info.setGuid(Long.parseLong(atts.getValue("id")));
                m_info.setName(atts.getValue("n"));
                m_info.setMachine(atts.getValue("m"));
                m_info.setIp(atts.getValue("ip"));
                m_info.setVersion(atts.getValue("v"));
                m_info.setClasspath(atts.getValue("cp"));
                m_info.setLibpath(atts.getValue("lp"));
                m_info.setWorkingDir(atts.getValue("wd"));
                m_info.setMainClass(atts.getValue("mc"));
                m_info.setFlags(toSafeInt(atts.getValue("f")));
                m_info.setRuntimeFlags(toSafeInt(atts.getValue("rf")));
                m_info.setPid(toSafeInt(atts.getValue("pid")));
            }
        }
        public void endElement(String uri, String name, String qName) {}
        public void characters(char[] ch, int start, int length) {}
        
        /**
         * A missing attribute yields 0. A non-numeric value throws NumberFormatException, which
         * ends the parse.
         */
        private int toSafeInt(String s) { return s != null ? Integer.parseInt(s) : 0; }
    }
    
}
