/*
 * Turns a VSEFrame into one `<vf>` XML element and fills a VSEFrame back from such XML. Scalar
 * fields go into attributes, and text fields go into CDATA child elements. Null array entries and
 * null results are written as the marker "__NULL" and read back as null. Parsing uses a SAX reader
 * cached per thread and a fresh VFHandler per call. The handler writes attribute values onto the
 * frame when `<vf>` opens and builds each child element's text in a buffer. List-valued fields are
 * set when `<vf>` closes. Parse or number errors are logged rather than thrown, so the frame can
 * be left partly filled.
 */
package com.obvelor.lisa.remote.transactions.serializers;

import com.obvelor.lisa.remote.utils.Log;
import com.obvelor.lisa.remote.utils.XMLUtils;
import com.obvelor.lisa.remote.vse.VSEFrame;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

public class VSEFrameMarshaller
{

  /**
   * Keyed on VSEFrame's class name; used only to dump the XML that failed to parse, and only when
   * dev logging is enabled.
   */
  private static final Log s_vseLogger = Log.getLogger(VSEFrame.class.getName());

  /**
   * Holds one XMLReader per thread, created on first use in fromXML, because a SAX reader is not
   * built to run several parses at once.
   */
  private static final ThreadLocal s_reader = new ThreadLocal();

  public static void toXML(StringBuffer sb, VSEFrame frame)
  {
    // Class and method names are escaped; other attribute values are appended without escaping
    // inside single quotes, so they must not contain ', < or &, or the parse fails.
    sb.append("<vf");
    
    sb.append(" aid='").append(frame.getAgentGuid()).append("'");
    sb.append(" fid='").append(frame.getFrameId()).append("'");
    sb.append(" src='").append(frame.getSourceId()).append("'");
    sb.append(" sid='").append(frame.getSessionId()).append("'");
    
    sb.append(" c='").append(escapeAttr(frame.getClassName())).append("'");
    sb.append(" m='").append(escapeAttr(frame.getMethod())).append("'");
    
    sb.append(" t='").append(frame.getTime()).append("'");
    sb.append(" cd='").append(frame.getClockDuration()).append("'");
    
    sb.append(" uc='").append(frame.isUseCode()).append("'");
    sb.append(" v='").append(frame.isValidating()).append("'");
    sb.append(" j='").append(frame.isJitted()).append("'");
    sb.append(" jc='").append(frame.getJitHitCount()).append("'");
    sb.append(" ms='").append(frame.getMatchScore()).append("'");
    sb.append(" mq='").append(frame.isManualQuery()).append("'");
    sb.append(">");
    
    //<tn><arg><arg2><ret><st><co><sarg><sret>
    if (frame.getThreadName() != null && frame.getThreadName().length() > 0) sb.append("<tn><![CDATA[").append(TransactionFrameMarshaller.cdata(frame.getThreadName())).append("]]></tn>");
    
    //CDATA cannot be nested
    
    for (int i=0; i<frame.getArgumentsXML().length; i++){
      // A null entry is written as "__NULL" so the array keeps its length; for example, {"<a/>",
      // null} gives two arg elements, the second holding "__NULL".
      String arg = frame.getArgumentsXML()[i] != null ? frame.getArgumentsXML()[i] : "__NULL";
      sb.append("<arg><![CDATA[").append(TransactionFrameMarshaller.cdata(arg)).append("]]></arg>");
    }
    
    // Written after all arg elements; the reader keeps the two lists apart by element name.
    for (int i=0; i<frame.getArgumentsXML2().length; i++){
      String arg = frame.getArgumentsXML2()[i] != null ? frame.getArgumentsXML2()[i] : "__NULL";
      sb.append("<arg2><![CDATA[").append(TransactionFrameMarshaller.cdata(arg)).append("]]></arg2>");
    }
    
    // Unlike tn and st, ret is always written, even for a null result.
    String ret = frame.getResultXML() != null ? frame.getResultXML() : "__NULL";
    sb.append("<ret><![CDATA[").append(TransactionFrameMarshaller.cdata(ret)).append("]]></ret>");
    
    // Omitted when null or empty; the reader then never calls setState, so the target frame keeps
    // whatever state it already had.
    if (frame.getState() != null && frame.getState().length() > 0) sb.append("<st><![CDATA[").append(TransactionFrameMarshaller.cdata(frame.getState())).append("]]></st>");
    
    // Present only when the use-code flag is true, which matches the uc attribute written above.
    if (frame.isUseCode()) sb.append("<co><![CDATA[").append(TransactionFrameMarshaller.cdata(frame.getCode())).append("]]></co>");
    
    for (int i=0; i<frame.getSerializedArgumentStrings().length; i++){
      String sarg = frame.getSerializedArgumentStrings()[i] != null ? frame.getSerializedArgumentStrings()[i] : "__NULL";
      sb.append("<sarg><![CDATA[").append(TransactionFrameMarshaller.cdata(sarg)).append("]]></sarg>");
    }
    
    // Like ret, sret is always written, with "__NULL" standing for a null serialized result.
    String sret = frame.getSerializedResultString() != null ? frame.getSerializedResultString() : "__NULL";
    sb.append("<sret><![CDATA[").append(TransactionFrameMarshaller.cdata(sret)).append("]]></sret>");
    
    sb.append("</vf>");
  }
  
  /**
   * A null name stays null here, and StringBuffer.append then writes the text "null", which reads
   * back as the string "null".
   */
  private static String escapeAttr(String s)
  {
    return s == null ? null : XMLUtils.appendEscapedSafeText(s, new StringBuffer()).toString();
  }
  
  
  /**
   * Fills the given frame in place and returns nothing. Malformed XML and unparsable numeric
   * attributes are caught below, so the caller gets no failure signal.
   */
  public static void fromXML(String xml, VSEFrame frame)
  {
    
    try {
      // parse the XML (reader cached so we only create once per thread)
      XMLReader xr = (XMLReader)s_reader.get();
      // The reader is created lazily on the first call in each thread and reused on every later
      // call.
      if (xr == null) s_reader.set(xr = createReader());
      VFHandler handler = new VFHandler(frame);
      xr.setContentHandler(handler);
      xr.setErrorHandler(handler);
      try {
        xr.parse(new InputSource(new StringReader(xml)));
      }
      finally {
        // Clearing both handlers after each parse, even a failed one, stops the cached reader from
        // holding the last frame until that thread's next call.
        try {
          xr.setContentHandler(null);
          xr.setErrorHandler(null);
        }
        catch(Exception e) {
        }
      }
    }
    catch(Exception e) {
      // The general log gets only the exception text; the full XML is written only at dev level.
      Log.getLogger().error("Error deserializing VSE frame: " + e);
      if (s_vseLogger.isDevEnabled()) s_vseLogger.dev("Error deserializing VSE frame from the following XML: \n" + xml + "\n");
    }
    
  }
  
  private static XMLReader createReader() throws SAXException
  {
    // Uses the platform's default SAX2 parser, chosen by XMLReaderFactory.
    XMLReader xr = XMLReaderFactory.createXMLReader();
    // external entities are never resolved; parsers without these features are used as they are
    try {
      xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
      xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    }
    catch(Exception e) {
    }
    return xr;
  }
  
  
  /**
   * Each instance serves a single parse and writes into the one frame passed to its constructor.
   */
  static class VFHandler extends DefaultHandler
  {
    private VSEFrame m_frame;
    
    /**
     * One buffer per text element; a buffer is non-null only between that element's start and end
     * events.
     */
    private StringBuffer m_thread;
    private StringBuffer m_arg;
    private StringBuffer m_ret;
    private StringBuffer m_state;
    private StringBuffer m_code;
    private StringBuffer m_sarg;
    private StringBuffer m_sret;
    
    /**
     * Collects the arg, arg2 and sarg values in document order, so array positions match those
     * written by toXML.
     */
    private List m_args = new ArrayList();
    private List m_args2 = new ArrayList();
    private List m_sargs = new ArrayList();
    
    public VFHandler(VSEFrame frame)
    {
      m_frame = frame;
    }
    
    @Override
    public void startElement(String uri, String name, String qName, Attributes atts) {
      // Elements are matched on the local-name argument, not on qName.
      if ("vf".equals(name)) {
        
        // Each missing attribute becomes 0 or false; a value that cannot be parsed throws
        // NumberFormatException, which ends the parse and is logged by fromXML.
        m_frame.setAgentGuid(toSafeLong(atts.getValue("aid")));
        m_frame.setFrameId(atts.getValue("fid"));
        m_frame.setSourceId(atts.getValue("src"));
        m_frame.setSessionId(atts.getValue("sid"));
        
        // Interned so that frames with the same class and method names share one String instance.
        m_frame.setClassName(intern(atts.getValue("c")));
        m_frame.setMethod(intern(atts.getValue("m")));
        
        m_frame.setTime(toSafeLong(atts.getValue("t")));
        m_frame.setClockDuration(toSafeLong(atts.getValue("cd")));
        
        m_frame.setUseCode(toSafeBoolean(atts.getValue("uc")));
        m_frame.setValidating(toSafeBoolean(atts.getValue("v")));
        m_frame.setJitted(toSafeBoolean(atts.getValue("j")));
        m_frame.setJitHitCount(toSafeLong(atts.getValue("jc")));
        m_frame.setMatchScore(toSafeInt(atts.getValue("ms")));
        m_frame.setManualQuery(toSafeBoolean(atts.getValue("mq")));
        
      } else if ("tn".equals(name)) {
        m_thread = new StringBuffer();
      } else if ("arg".equals(name)) {
        m_arg = new StringBuffer();
      } else if ("arg2".equals(name)) {
        // arg2 reuses the arg buffer; endElement decides which list gets the text by looking at
        // the element name.
        m_arg = new StringBuffer();
      } else if ("ret".equals(name)) {
        m_ret = new StringBuffer();
      } else if ("st".equals(name)) {
        m_state = new StringBuffer();
      } else if ("co".equals(name)) {
        m_code = new StringBuffer();
      } else if ("sarg".equals(name)) {
        m_sarg = new StringBuffer();
      } else if ("sret".equals(name)) {
        m_sret = new StringBuffer();
      }
    }
    
    @Override
    public void endElement(String uri, String name, String qName) {
      if ("vf".equals(name)) {
        // The three arrays are set only when `<vf>` closes; with no matching children each one is
        // empty, not null.
        m_frame.setArgumentsXML((String[])m_args.toArray(new String[m_args.size()]));
        m_frame.setArgumentsXML2((String[])m_args2.toArray(new String[m_args2.size()]));
        m_frame.setSerializedArguments((String[])m_sargs.toArray(new String[m_sargs.size()]));
      } else if ("tn".equals(name)) {
        // Thread names are interned like class and method names.
        m_frame.setThreadName(intern(m_thread.toString()));
        m_thread = null;
      } else if ("arg".equals(name)) {
        // The "__NULL" marker written by toXML is turned back into null.
        m_args.add("__NULL".equals(m_arg.toString()) ? null : m_arg.toString());
        m_arg = null;
      } else if ("arg2".equals(name)) {
        m_args2.add("__NULL".equals(m_arg.toString()) ? null : m_arg.toString());
        m_arg = null;
      } else if ("ret".equals(name)) {
        m_frame.setResultXML("__NULL".equals(m_ret.toString()) ? null : m_ret.toString());
        m_ret = null;
      } else if ("st".equals(name)) {
        // State and code are stored as read, with no "__NULL" check, because toXML never writes
        // the marker for them.
        m_frame.setState(m_state.toString());
        m_state = null;
      } else if ("co".equals(name)) {
        m_frame.setCode(m_code.toString());
        m_code = null;
      } else if ("sarg".equals(name)) {
        m_sargs.add("__NULL".equals(m_sarg.toString()) ? null : m_sarg.toString());
        m_sarg = null;
      } else if ("sret".equals(name)) {
        m_frame.setSerializedResult("__NULL".equals(m_sret.toString()) ? null : m_sret.toString());
        m_sret = null;
      }
    }
    
    @Override
    public void characters(char[] ch, int start, int length) {
      
      // A parser may deliver an element's text in several chunks, so text is appended. Text
      // outside tracked elements, such as whitespace between them, is dropped because every buffer
      // is null there.
      if (m_thread != null) {
        m_thread.append(new String(ch, start, length));
      } else if (m_arg != null) {
        m_arg.append(new String(ch, start, length));
      } else if (m_ret != null) {
        m_ret.append(new String(ch, start, length));
      } else if (m_state != null) {
        m_state.append(new String(ch, start, length));
      } else if (m_code != null) {
        m_code.append(new String(ch, start, length));
      } else if (m_sarg != null) {
        m_sarg.append(new String(ch, start, length));
      } else if (m_sret != null) {
        m_sret.append(new String(ch, start, length));
      }
      
    }
    
    private String intern(String s)
    {
      return s != null ? s.intern() : null;
    }
    
    private boolean toSafeBoolean(String s)
    {
      // Only "true", in any case, gives true; a missing attribute or any other text gives false.
      return s != null && Boolean.valueOf(s).booleanValue();
    }
    
    private int toSafeInt(String s)
    {
      // A missing value gives 0, and non-numeric text throws NumberFormatException.
      return s != null ? Integer.parseInt(s) : 0;
    }
    
    private long toSafeLong(String s)
    {
      return s != null ? Long.parseLong(s) : 0;
    }
    
  }// --end inner class VFHandler
  
}//--end class VSEFrameMarshaller
