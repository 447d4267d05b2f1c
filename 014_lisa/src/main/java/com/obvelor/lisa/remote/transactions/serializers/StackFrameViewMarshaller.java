/*
 * Writes a captured stack, an optional exception plus one element per frame, as a "superstack" XML
 * document, and reads it back into a StackView. Object values are serialized with YStream, and
 * frames lower in the list get a smaller serialization depth, taken from two Rules settings read
 * once at class load. On reading, SVHandler creates a StackFrameView for each sfv element, adds it
 * to the view at once, and fills in its source and variables as the nested elements close.
 * Exception and variable contents stay as serialized text, and parse errors are logged, leaving
 * whatever was read before the error.
 */
package com.obvelor.lisa.remote.transactions.serializers;

import com.obvelor.lisa.remote.instrument.Rules;
import com.obvelor.lisa.remote.transactions.StackFrameView;
import com.obvelor.lisa.remote.transactions.StackView;
import com.obvelor.lisa.remote.utils.Log;
import com.obvelor.lisa.remote.utils.YStream;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * <superstack>
 * <exception class=""><![CDATA[]]></exception>
 *   <sfv class="" method="" sigArgs="" sigRet="" line="">
 *     <this><![CDATA[]]></this>
 *     <arg name=""><![CDATA[]]></arg>
 *     <local name=""><![CDATA[]]></local>
 *   </sfv>
 * </superstack>
 *
 */
public class StackFrameViewMarshaller {
    
    /**
     * Defaults to 5 unless Rules supplies SUPERSTACK_SERIALIZATION_DEPTH; it is read once when the
     * class loads.
     */
    private static int s_maxSerializationDepth = Rules.getInt("SUPERSTACK_SERIALIZATION_DEPTH", 5);
    /**
     * Depth lost per frame index; with the defaults, depth falls by one every two frames.
     */
    private static double s_serializationDecay = Rules.getDouble("SUPERSTACK_SERIALIZATION_DECAY", 0.5d);
    
    private static final ThreadLocal s_reader = new ThreadLocal();
    
    public static void toXML(StringBuffer sb, StackView view) {
        sb.append("<superstack>");
        if (view.getException() != null) {
          // The exception's runtime class name goes into an attribute, and its form from a default
          // YStream goes into CDATA.
          sb.append("<exception class='").append(view.getException().getClass().getName()).append("'><![CDATA[");
          sb.append(new YStream().toXML(view.getException())).append("]]></exception>");
        }
        for (int i=0; i<view.getFrames().size(); i++) {
            // frames further down the stack are serialized less deeply
            int depth = Math.max(0,(int)(s_maxSerializationDepth-i*s_serializationDecay));
            sb.append(((StackFrameView)view.getFrames().get(i)).toXML(depth));
        }
        sb.append("</superstack>");
    }
    
    /**
     * Serializes one frame at the given depth: class, method, signature and line become
     * attributes, and this, the arguments and the locals become CDATA children.
     */
    public static void toXML(StringBuffer sb, StackFrameView view, int depth) {
        // One YStream and one cache serve all values of this frame; nothing is shared across
        // frames.
        YStream ys = new YStream(depth,true);
        Map ysCache = new HashMap();
        
        // Angle brackets in the method name are written as entities, and fromXML maps the entities
        // back.
        sb.append("<sfv class='").append(view.getClassName()).append("' method='").append(view.getMethod().replaceAll("<","&lt;").replaceAll(">","&gt;"));
        // The signature array is read at index 0 for the argument types and at index 1 for the
        // return type.
        sb.append("' sigArgs='").append(view.getSignature()[0]).append("' sigRet='").append(view.getSignature()[1]);
        sb.append("' line='").append(view.getLineNo()).append("'>");
        
        sb.append("<this><![CDATA[").append(ys.toXML(view.getSource())).append("]]></this>");        
        for (Iterator i=view.getArgs().iterator(); i.hasNext();) {
            StackFrameView.StackFrameVariable v = (StackFrameView.StackFrameVariable)i.next();
            
            // try to look up the object in cache first.
            // if we cannot use cache, just compute it anyway.
            String ser;
            try {
                // Keyed by the value itself, so values equal under equals and hashCode reuse one
                // serialization within the frame.
                ser = (String)ysCache.get(v.getValue());
                if ( ser == null ) {
                    ysCache.put(v.getValue(), ser = ys.toXML(v.getValue()));
                }
            } catch(Exception e) {
                ser = ys.toXML(v.getValue());
            }
            
            sb.append("<arg name='").append(v.getName()).append("'><![CDATA[").append(ser).append("]]></arg>");
        }
        
        // Locals use the same cache as the arguments, so a value already serialized as an argument
        // is reused here.
        for (Iterator i=view.getLocals().iterator(); i.hasNext();) {
            StackFrameView.StackFrameVariable v = (StackFrameView.StackFrameVariable)i.next();
            
            // try to look up the object in cache first.
            // if we cannot use cache, just compute it anyway.
            String ser;
            try {
                ser = (String)ysCache.get(v.getValue());
                if ( ser == null ) {
                    ysCache.put(v.getValue(), ser = ys.toXML(v.getValue()));
                }
            } catch(Exception e) {
                ser = ys.toXML(v.getValue());
            }
            
            sb.append("<local name='").append(v.getName()).append("'><![CDATA[").append(ser).append("]]></local>");
        }
        sb.append("</sfv>");
    }
    
    public static void fromXML(String xml, StackView view) {
        try {
            XMLReader xr = (XMLReader)s_reader.get();
            if (xr == null) {
                xr = XMLReaderFactory.createXMLReader();
                // do not resolve external entities from incoming documents
                xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                s_reader.set(xr);
            }
            
            SVHandler handler = new SVHandler(view);
            xr.setContentHandler(handler);
            xr.setErrorHandler(handler);
            xr.parse(new InputSource(new StringReader(xml)));         
        } catch (Exception e) {
            Log.getLogger().error("Error deserializing stack frame view: "+e.getMessage());
        }
    }
    
    static class SVHandler extends DefaultHandler {
        
        private StackView m_view;
        /**
         * Each of these buffers is non-null only while its element is open, and it receives that
         * element's text.
         */
        private StringBuffer m_exception = null;
        private StackFrameView m_frame;
        private StringBuffer m_src = null;
        private StringBuffer m_arg = null;
        private StringBuffer m_local = null;
        /**
         * These are parallel lists: the i-th name pairs with the i-th value of the current frame.
         * They are cleared when the frame closes.
         */
        private List m_argNames = new ArrayList();
        private List m_localNames = new ArrayList();
        private List m_args = new ArrayList();
        private List m_locals = new ArrayList();
        
        public SVHandler(StackView view) { m_view = view; }
        
        public void startElement(String uri, String name, String qName, Attributes atts) {
            if ( "exception".equals(name) ) {
                m_exception = new StringBuffer();
                // Only the class name is set here; the serialized text is set when the element
                // closes.
                m_view.setTclazz(atts.getValue("class"));
            } else if ( "sfv".equals(name) ) {
                m_frame = new StackFrameView();
                m_frame.setClassName(atts.getValue("class"));
                m_frame.setMethod(atts.getValue("method").replaceAll("&lt;","<").replaceAll("&gt;",">"));
                m_frame.setSignature(new String[]{atts.getValue("sigArgs"), atts.getValue("sigRet")});
                m_frame.setLineNo(toSafeInt(atts.getValue("line")));
                // The frame is in the view from its start tag, so a later error still leaves it
                // there, without vars if sfv never closed.
                m_view.getFrames().add(m_frame);
            } else if ( "this".equals(name) ) {
                m_src = new StringBuffer();
            } else if ( "arg".equals(name) ) {
                m_argNames.add(atts.getValue("name"));
                m_arg = new StringBuffer();
            } else if ( "local".equals(name) ) {
                m_localNames.add(atts.getValue("name"));
                m_local = new StringBuffer();
            }
        }
        
        public void endElement(String uri, String name, String qName) {
            if ( "exception".equals(name) ) {
                m_view.setException(m_exception.toString());
                m_exception = null;
            } else if ( "sfv".equals(name) ) {
                // Arguments fill the first slots and locals follow. For example, two args and one
                // local give vars[0] and vars[1] as {name, text, TRUE} and vars[2] as {name, text,
                // null}.
                Object[] vars = new Object[m_args.size()+m_locals.size()];
                for (int i=0; i<m_args.size(); i++) {
                    vars[i] = new Object[] {m_argNames.get(i), m_args.get(i), Boolean.TRUE};
                }
                for (int i=0; i<m_locals.size(); i++) {
                    vars[m_args.size()+i] = new Object[] {m_localNames.get(i), m_locals.get(i), null};
                }
                m_frame.setVars(vars);
                m_argNames.clear();
                m_args.clear();
                m_localNames.clear();
                m_locals.clear();
            } else if ( "this".equals(name) ) {
                m_frame.setSource(m_src.toString());
                m_src = null;
            } else if ( "arg".equals(name) ) {
                m_args.add(m_arg.toString());
                m_arg = null;
            } else if ( "local".equals(name) ) {
                m_locals.add(m_local.toString());
                m_local = null;
            }
        }
        
        public void characters(char[] ch, int start, int length) {
            // Text goes to the first open buffer in this order, and text arriving in several calls
            // is appended.
            if ( m_exception != null )
                m_exception.append(ch, start, length);
            else if ( m_src != null )
                m_src.append(ch, start, length);
            else if ( m_arg != null )
                m_arg.append(ch, start, length);
            else if ( m_local != null )
                m_local.append(ch, start, length);
        }
        
        /**
         * A missing line gives 0. A non-numeric value throws, which fromXML catches and logs.
         */
        private int toSafeInt(String s) { return s != null ? Integer.parseInt(s) : 0; }
    }   
    
}
