/*
 * Converts a JMS method invocation to a "jmi" XML element and back. toXML writes the timeout and
 * token as attributes and puts the code, every argument and the return value into CDATA sections,
 * with the arguments and return first serialized by XStream. fromXML parses with a per-thread SAX
 * reader: JMIHandler stores the code and argument text as strings and sets the return to its raw
 * text, which fromXML deserializes with XStream after the parse. Any failure is logged and stored
 * in the return as a JMSInvocationException.
 */
package com.obvelor.lisa.remote.transactions.serializers;

import com.obvelor.lisa.remote.plumbing.JMSInvocationException;
import com.obvelor.lisa.remote.plumbing.JMSMethodInvocation;
import com.obvelor.lisa.remote.utils.Log;
import com.obvelor.lisa.xstream.XStream;
import com.obvelor.lisa.xstream.io.xml.XppDriver;

import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

public class JMSMethodInvocationMarshaller {
    
    /**
     * Holds one reader per thread, built lazily in fromXML and reused on later calls.
     */
    private static final ThreadLocal s_reader = new ThreadLocal();
    
    public static void toXML(StringBuffer sb, JMSMethodInvocation jmi) { 
        // A new XStream is built on each call and is used for every argument and for the return.
        XStream xs = new XStream(new XppDriver());
        
        sb.append("<jmi");
        sb.append(" t='").append(jmi.getTimeout()).append("'");
        sb.append(" tok='").append(jmi.getToken()).append("'");
        sb.append(">");
        // The code string passes through TransactionFrameMarshaller.cdata before it goes into the
        // CDATA section, and so do the XStream outputs below.
        sb.append("<co><![CDATA[").append(TransactionFrameMarshaller.cdata(jmi.getCode())).append("]]></co>");
        sb.append("<args>");
        for (int i=0; i<jmi.getArguments().length; i++)
            sb.append("<arg><![CDATA[").append(TransactionFrameMarshaller.cdata(xs.toXML(jmi.getArguments()[i]))).append("]]></arg>");
        sb.append("</args>");
        sb.append("<ret><![CDATA[").append(TransactionFrameMarshaller.cdata(xs.toXML(jmi.getReturn()))).append("]]></ret>");
        sb.append("</jmi>");
    }
    
    public static void fromXML(String xml, JMSMethodInvocation jmi) {
        try {
            XMLReader xr = (XMLReader)s_reader.get();
            if (xr == null) {
                xr = XMLReaderFactory.createXMLReader();
                // do not resolve external entities from incoming documents
                xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                s_reader.set(xr);
            }
            
            JMIHandler handler = new JMIHandler(jmi);
            xr.setContentHandler(handler);
            xr.setErrorHandler(handler);
            xr.parse(new InputSource(new StringReader(xml)));
            // the return value was read as raw XStream text; turn it back into an object
            XStream xs = new XStream(new XppDriver());
            // Registered so that return text using the alias bool maps to the primitive boolean
            // type.
            xs.alias("bool", Boolean.TYPE);
            // Relies on the handler having put a String into the return during the parse; the
            // deserialized object then replaces it.
            jmi.setReturn((Serializable)xs.fromXML((String)jmi.getReturn()));
        } catch (Exception e) {
            Log.getLogger().error("Error deserializing jmi: "+e.getMessage());
            // the caller sees the failure as the return, as for an invocation that failed
            jmi.setReturn(new JMSInvocationException("Error deserializing jmi: "+e.getMessage(), e));
        }
    }
    
    static class JMIHandler extends DefaultHandler {
        
        private JMSMethodInvocation m_jmi;
        private StringBuffer m_code = null;
        private StringBuffer m_arg = null;
        private StringBuffer m_ret = null;
        /**
         * Collects argument texts in document order. They become an array only when jmi closes, so
         * a document with no arg elements gives an empty array.
         */
        List m_args = new ArrayList();
        
        public JMIHandler(JMSMethodInvocation jmi) { m_jmi = jmi; }
        
        public void startElement(String uri, String name, String qName, Attributes atts) {
            if ( "jmi".equals(name) ) {
                m_jmi.setTimeout(toSafeLong(atts.getValue("t")));
                m_jmi.setToken(atts.getValue("tok"));
            } else if ( "co".equals(name) ) {
                m_code = new StringBuffer();
            } else if ( "arg".equals(name) ) {
                m_arg = new StringBuffer();
            } else if ( "ret".equals(name) ) {
                m_ret = new StringBuffer();
            }
        }
        
        public void endElement(String uri, String name, String qName) {
            if ( "jmi".equals(name) ) {
                // Arguments stay as XStream text here; only the return is deserialized, later in
                // fromXML.
                m_jmi.setArguments((String[])m_args.toArray(new String[m_args.size()]));
            } else if ( "co".equals(name) ) {
                m_jmi.setCode(m_code.toString());
                m_code = null;
            } else if ( "arg".equals(name) ) {
                m_args.add(m_arg.toString());
                m_arg = null;
            } else if ( "ret".equals(name) ) {
                m_jmi.setReturn(m_ret.toString());
                m_ret = null;
            }
        }
        
        public void characters(char[] ch, int start, int length) {
            // In well-formed input at most one buffer is open at a time, and the text goes to the
            // first non-null of code, argument and return. SAX may deliver one section in several
            // calls, so the text is appended rather than assigned.
            if ( m_code != null )
                m_code.append(new String(ch,start,length));
            else if ( m_arg != null )
                m_arg.append(new String(ch,start,length));
            else if ( m_ret != null )
                m_ret.append(new String(ch,start,length));
        }
        
        /**
         * A missing t gives 0. A non-numeric value throws and ends up as the
         * JMSInvocationException return.
         */
        private long toSafeLong(String s) { return s != null ? Long.parseLong(s) : 0; }
    }    
    
}
