/*
 * Converts a TransactionFrame tree to XML text and rebuilds it from that text. toXML writes each
 * frame as a tf element: scalar fields become attributes, free text goes into CDATA child
 * elements, then the bag, the call tree and the child frames follow, nested depth-first. fromXML
 * parses with a per-thread SAX reader and a fresh TFHandler. The handler fills the caller's frame
 * from the outermost tf, creates new frames for nested ones and links them with a stack. Writer
 * and reader must agree on element names, attribute names and the "}}>" swap for the escaped
 * categories.
 */
package com.obvelor.lisa.remote.transactions.serializers;

import com.obvelor.lisa.remote.plumbing.JMSConnectionConstants;
import com.obvelor.lisa.remote.profiler.SamplingFrame;
import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.remote.utils.Log;
import com.obvelor.lisa.remote.utils.StringUtils;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Serialize / Deserialize transaction frames
 */
public class TransactionFrameMarshaller
{

	/**
	 * Only its dev level is checked here; it gates the timing messages and the dump of a payload
	 * that failed to parse.
	 */
	private static final Log	s_marshallerLogger	= Log.getLogger(TransactionFrameMarshaller.class.getName());
	/**
	 * each thread gets its own reader for thread safety
	 */
	private static final ThreadLocal	s_reader = new ThreadLocal();
	
	/**
	 * serialize this transaction frame into its xml form
	 * 
	 * @return the xml form of the transaction frame
	 */
	public static String toXML(TransactionFrame frame)
	{
		// start stays 0 when dev logging is off, and the elapsed time is then never computed.
		long start = 0;
		if (s_marshallerLogger.isDevEnabled())
			start = System.currentTimeMillis();
		// Holds the character count of the result; it stays 0 if serialization throws, and the
		// finally block still logs it.
		long size = 0;
		try
		{
			StringBuffer sb = new StringBuffer();
			toXML(sb, frame);
			String ret = sb.toString();
			size = ret.length();
			return ret;
		}
		finally
		{
			if (s_marshallerLogger.isDevEnabled())
				s_marshallerLogger.dev("XML Serialized " + frame + "[" + frame.getFrameId() + "] (" + size + " bytes) in " + (System.currentTimeMillis() - start) + "ms");
		}
	}

	/**
	 * populate the provided string buffer with the frame and any children as xml
	 */
	public static void toXML(StringBuffer sb, TransactionFrame frame)
	{
		// Attribute names here must match the getValue keys in TFHandler.startElement.
		sb.append("<tf");
		sb.append(" id='").append(frame.getFrameId()).append("'");
		// Optional string attributes are left out when null or empty; the reader then gets null
		// from getValue and stores null.
		if (frame.getParentId() != null && frame.getParentId().length() > 0) 
			sb.append(" pid='").append(frame.getParentId()).append("'");
		sb.append(" tid='").append(frame.getTransactionId()).append("'");
		sb.append(" aid='").append(frame.getAgentGuid()).append("'");
		if (frame.getSessionId() != null && frame.getSessionId().length() > 0)
			sb.append(" sid='").append(frame.getSessionId()).append("'");
		// Numeric attributes guarded by "> 0" are left out for zero or negative values, and
		// toSafeInt/toSafeLong read a missing one as 0. For example, flags of -1 are not written
		// and come back as 0.
		if (frame.getCategory() > 0)
			sb.append(" cat='").append(frame.getCategory()).append("'");
		if (frame.getFlags() > 0) 
			sb.append(" f='").append(frame.getFlags()).append("'");
		sb.append(" c='").append(frame.getClassName()).append("'");
		if (frame.getMethod() != null && frame.getMethod().length() > 0)
			sb.append(" m='").append(StringUtils.escapeMethod(frame.getMethod())).append("'");
		//signatures may contain <>'s so always escape them
		sb.append(" sig='").append(StringUtils.toEscapedXMLString(frame.getSignature())).append("'");
		if (frame.getModifiers() > 0)
			sb.append(" mods='").append(frame.getModifiers()).append("'");
		if (frame.getHits() > 0)
			sb.append(" hits='").append(frame.getHits()).append("'");
		
		// These four numbers are always written, even when zero.
		sb.append(" t='").append(frame.getTime()).append("'");
		sb.append(" ord='").append(frame.getOrdinal()).append("'");
		sb.append(" cd='").append(frame.getClockDuration()).append("'");
		sb.append(" cpu='").append(frame.getCpuDuration()).append("'");
		
		if (frame.getLocalIP() != null && frame.getLocalIP().length() > 0)
			sb.append(" lip='").append(frame.getLocalIP()).append("'");
		if (frame.getLocalPort() > 0)
			sb.append(" lp='").append(frame.getLocalPort()).append("'");
		if (frame.getRemoteIP() != null && frame.getRemoteIP().length() > 0)
			sb.append(" rip='").append(frame.getRemoteIP()).append("'");
		if (frame.getRemotePort() > 0)
			sb.append(" rp='").append(frame.getRemotePort()).append("'");
		if (frame.getQueue() != null && frame.getQueue().length() > 0)
			sb.append(" q='").append(frame.getQueue()).append("'");
		if (frame.getComplexity() > 0)
			sb.append(" cx='").append(frame.getComplexity()).append("'");
		
		// Child elements follow the opening tag. Free text goes into CDATA, so it needs no entity
		// escaping; any "]]>" in it is split across two CDATA sections.
		sb.append(">");
		if (frame.getThreadName() != null && frame.getThreadName().length() > 0)
			sb.append("<tn><![CDATA[").append(cdata(frame.getThreadName())).append("]]></tn>");
		if (frame.getSource() != null && frame.getSource().length() > 0)
			sb.append("<src><![CDATA[").append(cdata(frame.getSource())).append("]]></src>");
		if (frame.getArgumentsString() != null && frame.getArgumentsString().length() > 0)
			sb.append("<args><![CDATA[").append(cdata(frame.getArgumentsString())).append("]]></args>");
		if (frame.getResult() != null && frame.getResult().length() > 0)
			sb.append("<ret><![CDATA[").append(cdata(frame.getResult())).append("]]></ret>");
		
		// Chooses between full escaping and the "]]>" to "}}>" swap for the escaped categories.
		boolean isAgent = JMSConnectionConstants.isAgentProcess();
		// Only categories 20, 22 and 10 have their state, request and response payloads escaped.
		// For every other category these payloads go into CDATA as they are, apart from splitting
		// any "]]>" across two CDATA sections.
		boolean isXMLFormatted = isXMLFormatted(frame);
		// Outside the escaped categories the raw compressed values are written unchanged, apart
		// from the cdata split.
		String stateTerm = frame.getStateCompressed();
		String reqTerm = frame.getRequestCompressed();
		String respTerm = frame.getResponseCompressed();
		if (isXMLFormatted)
		{
			//in the agent process force full escapement; otherwise only swap the CDATA
			//terminator "]]>" for "}}>", which is reversed when deserializing
			stateTerm = isAgent ? StringUtils.toSafeXMLStringAndReplace(frame.getStateCompressed()): StringUtils.replace3Chars(frame.getStateCompressed(), "]]>", "}}>");
			reqTerm = isAgent ? StringUtils.toSafeXMLStringAndReplace(frame.getRequestCompressed()): StringUtils.replace3Chars(frame.getRequestCompressed(), "]]>", "}}>");
			respTerm = isAgent ? StringUtils.toSafeXMLStringAndReplace(frame.getResponseCompressed()): StringUtils.replace3Chars(frame.getResponseCompressed(), "]]>", "}}>");
		}
		// Presence is tested on the original value, not on the escaped term.
		if (frame.getStateCompressed() != null && frame.getStateCompressed().length() > 0)
			sb.append("<state><![CDATA[").append(cdata(stateTerm)).append("]]></state>");
		if (frame.getRequestCompressed() != null && frame.getRequestCompressed().length() > 0)
			sb.append("<req><![CDATA[").append(cdata(reqTerm)).append("]]></req>");
		if (frame.getResponseCompressed() != null && frame.getResponseCompressed().length() > 0)
			sb.append("<resp><![CDATA[").append(cdata(respTerm)).append("]]></resp>");
		if (frame.getLekInfo() != null && frame.getLekInfo().length() > 0)
			sb.append("<lek><![CDATA[").append(frame.getLekInfo()).append("]]></lek>");
		// The bag is written as alternating k and v elements, which the handler pairs through
		// m_lastKey.
		if (frame.getBag() != null && frame.getBag().size() > 0)
			sb.append("<bag>").append(toXML(frame.getBag())).append("</bag>");
		// The call tree is written before the child frames, so the reader attaches its top-level
		// sf to the tf that is then on top of its stack.
		if (frame.getCallTree() != null)
			sb.append(frame.getCallTree().toXML());

		// Children are nested inside the parent's element. This nesting is what lets the reader
		// rebuild the tree with a stack.
		Iterator i = frame.getChildren().iterator();
		while (i.hasNext())
			toXML(sb, (TransactionFrame) i.next());

		sb.append("</tf>");
	}
	
	/**
	 * return a marshalled version of the baggage map
	 */
	private static String toXML(Map m)
	{
		// Entries follow the map's iteration order. String.valueOf turns a null key or value into
		// the text "null", and every value is read back as a String.
		StringBuffer sb = new StringBuffer();
		Iterator i = m.entrySet().iterator();
		while(i.hasNext())
		{
			Map.Entry e = (Map.Entry) i.next();
			sb.append("<k><![CDATA[").append(cdata(String.valueOf(e.getKey()))).append("]]></k>");
			sb.append("<v><![CDATA[").append(cdata(String.valueOf(e.getValue()))).append("]]></v>");
		}
		return sb.toString();
	}

	/**
	 * split any CDATA terminator so the text can sit inside a CDATA section; the other marshallers
	 * of this package use it too
	 */
	static String cdata(String s)
	{
		// Example: "a]]>b" becomes "a]]]]><![CDATA[>b". Inside the surrounding CDATA markers this
		// forms the sections "a]]" and ">b", which a parser reports as "a]]>b" again.
		return s == null ? null : s.replace("]]>", "]]]]><![CDATA[>");
	}

	/**
	 * the categories whose state, request and response are written escaped, and read back so
	 */
	private static boolean isXMLFormatted(TransactionFrame frame)
	{
		// Used by both writer and reader. The reader relies on the cat attribute, set when tf
		// starts, being known before the state, req and resp elements end.
		return frame.getCategory() == TransactionFrame.CATEGORY_WEB_HTTP || frame.getCategory() == TransactionFrame.CATEGORY_WS_HTTP || frame.getCategory() == TransactionFrame.CATEGORY_THROWABLE;
	}
	
	/**
	 * Deserialize the frame
	 */
	public static void fromXML(String xml, TransactionFrame frame)
	{
		long start = 0;
		if (s_marshallerLogger.isDevEnabled())
			start = System.currentTimeMillis();
		try
		{
			// The reader is created once per thread and reused, so the entity features are set
			// only at creation; only the handler is replaced on each call.
			XMLReader xr = (XMLReader) s_reader.get();
			if (xr == null)
			{
				s_reader.set( xr = XMLReaderFactory.createXMLReader());
				disableExternalEntities(xr);
			}

			// A new handler per parse, because it keeps the stacks and buffers of one document.
			TFHandler handler = new TFHandler(frame);
			xr.setContentHandler(handler);
			xr.setErrorHandler(handler);
			xr.parse(new InputSource( new StringReader( xml ) ));
			// Reached only when parsing succeeds; the size is the XML's character count.
			frame.setSize(xml.length());
		}
		catch (Exception e)
		{
			// Any exception, including a NumberFormatException from toSafeInt or toSafeLong, is
			// logged and not rethrown. The frame keeps whatever fields were set before the
			// failure.
			Log.getLogger().error("Error deserializing transaction frame: " + e.getMessage() +"\r\n Set the " + TransactionFrameMarshaller.class.getName() + " logger to DEV to see the offending payload");
			if (s_marshallerLogger.isDevEnabled())
				s_marshallerLogger.dev("Error deserializing transaction frame from the following XML: \r\n" + xml + "\r\n");
		}
		finally
		{
			if (s_marshallerLogger.isDevEnabled())
				s_marshallerLogger.dev("XML Deserialized " + frame + "[" + frame.getFrameId() + "] (" + xml.length() + " bytes) + in " + (System.currentTimeMillis() - start) + "ms");
		}			
	}

	/**
	 * keep the reader from resolving doctypes and external entities; features the parser
	 * does not know are skipped
	 */
	private static void disableExternalEntities(XMLReader xr)
	{
		// Each feature is set on its own so that one the parser rejects does not stop the others.
		setFeatureQuietly(xr, "http://apache.org/xml/features/disallow-doctype-decl", true);
		setFeatureQuietly(xr, "http://xml.org/sax/features/external-general-entities", false);
		setFeatureQuietly(xr, "http://xml.org/sax/features/external-parameter-entities", false);
		setFeatureQuietly(xr, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	}

	private static void setFeatureQuietly(XMLReader xr, String feature, boolean value)
	{
		try
		{
			// SAXNotRecognizedException and SAXNotSupportedException both extend SAXException, so
			// an unknown or unsupported feature lands in the catch.
			xr.setFeature(feature, value);
		}
		catch (SAXException e)
		{
			// feature not supported by this parser
		}
	}

	/**
	 * Rebuilds a frame tree from SAX events. The stacks track the open tf and sf elements, and the
	 * buffers collect the text of the element currently open.
	 */
	static class TFHandler extends DefaultHandler
	{
		/**
		 * Top is the innermost open tf; text elements and top-level sampling frames attach to it.
		 */
		private Stack	m_tfStack = new Stack();
		/**
		 * Top is the innermost open sf; it is kept separate so call trees nest independently of tf
		 * nesting.
		 */
		private Stack	m_sfStack = new Stack();
		private TransactionFrame	m_root;
		
		public TFHandler(TransactionFrame root)
		{
			m_root = root;
		}
		
		/**
		 * A non-null buffer marks that its element is open. It is created at start, read and
		 * nulled at end.
		 */
		private StringBuffer	m_thread;
		private StringBuffer	m_src;
		private StringBuffer	m_args;
		private StringBuffer	m_ret;
		private StringBuffer	m_state;
		private StringBuffer	m_request;
		private StringBuffer	m_response;
		private StringBuffer	m_lek;
		private Map		   		m_bag;
		private StringBuffer	m_key;
		private StringBuffer	m_value;
		/**
		 * Holds the last k text until the following v arrives, which pairs them into the bag.
		 */
		private String			m_lastKey;

		public void startElement(String uri, String name,
				String qName, Attributes atts)
		{
			if ("tf".equals(name))
			{
				// The first tf fills the caller's root frame in place; every nested tf gets a new
				// TransactionFrame(true).
				TransactionFrame parent = m_tfStack.isEmpty() ? null : (TransactionFrame) m_tfStack.peek();
				TransactionFrame frame = parent != null ? new TransactionFrame(true) : m_root;
				
				frame.setFrameId(atts.getValue("id"));
				frame.setParentId(atts.getValue("pid"));
				frame.setTransactionId(atts.getValue("tid"));
				frame.setAgentGuid(toSafeLong(atts.getValue("aid")));
				frame.setSessionId(atts.getValue("sid"));
				frame.setCategory(toSafeInt(atts.getValue("cat")));
				frame.setFlags(toSafeLong(atts.getValue("f"))); 
				frame.setClassName(intern(atts.getValue("c")));
				frame.setMethod(intern(atts.getValue("m")));
				frame.setSignature(intern(StringUtils.toUnescapedXMLString(atts.getValue("sig"))));
				frame.setModifiers(toSafeLong(atts.getValue("mods")));
				frame.setHits(toSafeLong(atts.getValue("hits")));
				frame.setTime(toSafeLong(atts.getValue("t")));
				frame.setOrdinal(toSafeLong(atts.getValue("ord")));
				frame.setClockDuration(toSafeLong(atts.getValue("cd")));
				frame.setCpuDuration(toSafeLong(atts.getValue("cpu")));

				frame.setLocalIP(atts.getValue("lip"));
				frame.setLocalPort(toSafeInt(atts.getValue("lp")));
				frame.setRemoteIP(atts.getValue("rip"));
				frame.setRemotePort(toSafeInt(atts.getValue("rp")));
				frame.setQueue(atts.getValue("q"));
				frame.setComplexity(toSafeLong(atts.getValue("cx")));
				
				// Only nested frames are linked. The root keeps whatever parent it already had.
				if (parent != null)
				{
					frame.setParent(parent);
					parent.getChildren().add(frame);
				}
				// Pushed after linking so that the text elements and children that follow attach
				// to this frame.
				m_tfStack.push(frame);
			}
			else if ("tn".equals(name))
			{
				m_thread = new StringBuffer();
			}
			else if ("src".equals(name))
			{
				m_src = new StringBuffer();
			}
			else if ("args".equals(name))
			{
				m_args = new StringBuffer();
			}
			else if ("ret".equals(name))
			{
				m_ret = new StringBuffer();
			}
			else if ("state".equals(name))
			{
				m_state = new StringBuffer();
			}
			else if ("req".equals(name))
			{
				m_request = new StringBuffer();
			}
			else if ("resp".equals(name))
			{
				m_response = new StringBuffer();
			}
			else if ("lek".equals(name))
			{
				m_lek = new StringBuffer();
			}
			else if ("bag".equals(name))
			{
				m_bag = new HashMap();
			}
			else if ("k".equals(name))
			{
				m_key = new StringBuffer();
			}
			else if ("v".equals(name))
			{
				m_value = new StringBuffer();
			}
			else if ("sf".equals(name))
			{
				// Sampling frames nest under the open sf, or otherwise become the call tree of the
				// current tf.
				SamplingFrame frame = new SamplingFrame();
				frame.setGuid(atts.getValue("id"));
				frame.setParentId(atts.getValue("pid"));
				frame.setMethod(intern(atts.getValue("m")));
				frame.setHits(toSafeLong(atts.getValue("h")));
				frame.setExtra(toSafeLong(atts.getValue("x")));

				SamplingFrame parent = m_sfStack.isEmpty() ? null : (SamplingFrame) m_sfStack.peek();
				if (parent != null)
				{
					frame.setParent(parent);
					parent.addChild(frame);
				}
				else 
				{
					// Falls back to the root when an sf appears outside any tf.
					TransactionFrame owner = m_tfStack.isEmpty() ? m_root : (TransactionFrame) m_tfStack.peek();
					owner.setCallTree(frame);
				}
				
				m_sfStack.push(frame);
			}
			
		}
		
		public void endElement(String uri, String name, String qName)
		{
			if ("tf".equals(name))
			{
				// Popping on close returns later siblings and text to the enclosing frame.
				m_tfStack.pop();
			}
			else
			{
				// Every other closing element applies to the innermost open tf.
				TransactionFrame frame = (TransactionFrame) m_tfStack.peek();
				if ("tn".equals(name))
				{
					// Thread names are interned like class and method names, so repeated values
					// share one String.
					frame.setThreadName(intern(m_thread.toString()));
					m_thread = null;
				}
				else if ("src".equals(name))
				{
					frame.setSource(m_src.toString());
					m_src = null;
				}
				else if ("args".equals(name))
				{
					frame.setArgumentsString(m_args.toString());
					m_args = null;
				}
				else if ("ret".equals(name))
				{
					frame.setResult(m_ret.toString());
					m_ret = null;
				}
				else if ("state".equals(name))
				{
					// The "}}>" to "]]>" swap is reversed only for the escaped categories, matching
					// the writer.
					frame.setState(isXMLFormatted(frame) ? StringUtils.replace3Chars(m_state.toString(), "}}>", "]]>") : m_state.toString());
					m_state = null;
				}
				else if ("req".equals(name))
				{
					frame.setRequest(isXMLFormatted(frame) ? StringUtils.replace3Chars(m_request.toString(), "}}>", "]]>") : m_request.toString());
					m_request = null;
				}
				else if ("resp".equals(name))
				{
					frame.setResponse(isXMLFormatted(frame) ? StringUtils.replace3Chars(m_response.toString(), "}}>", "]]>") : m_response.toString());
					m_response = null;
				}
				else if ("lek".equals(name))
				{
					frame.setLekInfo(m_lek.toString());
					m_lek = null;
				}
				else if ("bag".equals(name))
				{
					frame.setBag(m_bag);
					m_bag = null;
				}
				else if ("k".equals(name))
				{
					// The key is held until its v closes; a v without a preceding k is stored
					// under the previous key.
					m_lastKey = m_key.toString();
					m_key = null;
				}
				else if ("v".equals(name))
				{
					// Duplicate keys overwrite, so the last value wins.
					m_bag.put(m_lastKey, m_value.toString());
					m_value = null;
				}
				else if ("sf".equals(name))
				{
					// Closing an sf returns later sampling frames to its parent.
					m_sfStack.pop();
				}
			}
		}
		public void characters(char[] ch,
                int start,
                int length)
		{
			// Text goes to the first non-null buffer. The writer never nests these elements, so at
			// most one buffer is non-null at a time. Text outside them, such as whitespace, is
			// dropped. SAX may deliver one text node in several calls, hence the appends.
			if (m_thread != null)
				m_thread.append(new String(ch, start, length));
			else if (m_src != null)
				m_src.append(new String(ch, start, length));
			else if (m_args != null)
				m_args.append(new String(ch, start, length));
			else if (m_ret != null)
				m_ret.append(new String(ch, start, length));
			else if (m_state != null)
				m_state.append(new String(ch, start, length));
			else if (m_request != null)
				m_request.append(new String(ch, start, length));
			else if (m_response != null)
				m_response.append(new String(ch, start, length));
			else if (m_lek != null)
				m_lek.append(new String(ch, start, length));
			else if (m_key != null)
				m_key.append(new String(ch, start, length));
			else if (m_value != null)
				m_value.append(new String(ch, start, length));
		}
		
		private String intern(String s)
		{
			// Null passes through, so absent attributes stay null.
			return s != null ? s.intern() : null;
		}
		
		private int toSafeInt(String s)
		{
			// A missing attribute gives 0. A malformed number throws NumberFormatException, which
			// ends the parse in fromXML's catch.
			return s != null ? Integer.parseInt(s) : 0;
		}
		private long toSafeLong(String s)
		{
			return s != null ? Long.parseLong(s) : 0L;
		}
		
	}

}
