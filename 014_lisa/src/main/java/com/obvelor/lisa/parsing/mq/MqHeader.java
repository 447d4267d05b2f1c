/*
 * Holds the prefix shared by MQ headers, a 4-character struc ID and a 4-byte version, plus an
 * optional payload that is a String, byte[] or nested MqHeader. It converts this to and from a
 * ByteBuffer and to and from XML. Subclasses extend readFromByteBuffer, writeToByteBuffer and
 * readFromXml, calling these base versions first, then handle their own fields. They then call
 * readPayloadFromByteBuffer, writePayloadToByteBuffer, readPayload or writePayloadXml for the
 * remainder. Byte order is detected from the version on read and reused on write, and overloads
 * without a ccsid use 819.
 */
package com.obvelor.lisa.parsing.mq;

import com.obvelor.lisa.remote.utils.Base64;
import com.obvelor.lisa.remote.utils.Log;
import com.obvelor.lisa.remote.utils.StringUtils;
import com.obvelor.lisa.remote.utils.XMLUtils;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.w3c.dom.Element;

/**
 * The base class for all MQ message headers.
 *
 */
public class MqHeader {
  private static final Log log = Log.getLogger(MqHeader.class.getName());

  /**
   * Set this system property to "true" to preserve any empty XML tags within XML payloads written to XML.
   */
  public static final String PROP_PRESERVE_EMPTY_TAGS = "com.obvelor.lisa.parsing.mq.MqHeader.PreseveEmptyTags";

  private static final String TAG_STRUCTID = "strucId";
  private static final String TAG_VERSION = "version";
  private static final String TAG_LITTLEENDIAN = "littleEndian";
  private static final String TAG_PAYLOAD = "payload";
  private static final String ATTR_TYPE = "type";
  private static final String TAG_PROLOG = "prolog";
  private static final String TAG_MQHEADER = "mqheader";

  private static final String PAYLOAD_TYPE_XML = "xml";
  private static final String PAYLOAD_TYPE_TEXT = "text";
  private static final String PAYLOAD_TYPE_HEADER = "header";

  private String strucId;
  private int version;
  /**
   * Set by byte-order detection or from XML; controls how the version, and subclass int fields,
   * are written.
   */
  private boolean littleEndian;
  /**
   * Limited by setPayload to null, String, byte[] or MqHeader; every payload writer branches on
   * exactly these types.
   */
  private Object payload;

  public String getStrucId() {
    return strucId;
  }

  public void setStrucId(String strucId) {
    this.strucId = strucId;
  }

  public int getVersion() {
    return version;
  }

  public void setVersion(int version) {
    this.version = version;
  }

  public boolean isLittleEndian() {
    return littleEndian;
  }

  public void setLittleEndian(boolean littleEndian) {
    this.littleEndian = littleEndian;
  }

  public Object getPayload() {
    return payload;
  }

  public void setPayload(Object payload) {
    // Null is allowed and means no payload; it writes nothing in either format.
    if (payload != null && !(payload instanceof String) && !(payload instanceof byte[]) && !(payload instanceof MqHeader)) {
      throw new IllegalArgumentException("Invalid payload type: " +payload.getClass());
    }
    this.payload = payload;
  }

  // --------------------------------------------------------------------------------------
  // Reading / Writing to byte[]
  // --------------------------------------------------------------------------------------

  public final boolean readFromBytes(byte[] bytes) {
    return readFromByteBuffer(ByteBuffer.wrap(bytes), 819);
  }

  public final boolean readFromBytes(byte[] bytes, int ccsid) {
    return readFromByteBuffer(ByteBuffer.wrap(bytes), ccsid);
  }

  public final boolean readFromByteBuffer(ByteBuffer buffer) {
    return readFromByteBuffer(buffer, 819);
  }

  public boolean readFromByteBuffer(ByteBuffer buffer, int ccsid) {
    // Saved so the debug log can re-read the same four bytes.
    int pos = buffer.position();
    // A null result means the four bytes did not decode as a struc ID, and the whole read fails.
    String structId = MqHeaderUtils.readString(buffer, 4, ccsid, false);
    if (structId == null) {
      if (log.isDebugEnabled()) {
        buffer.position(pos);
        log.debug("Invalid structure ID: " +MqHeaderUtils.readString(buffer, 4, ccsid, true));
      }
      return false;
    }
    // Trailing padding is trimmed so subclasses can compare against short IDs such as "CIH".
    setStrucId(structId.trim());

    // The version is written in the sender's byte order.
    // Only its lowest byte should be set, so read it big-endian and switch if that guess was wrong
    int version = MqHeaderUtils.readInt(buffer, false);
    // A valid version fits in its low byte. Version 2 sent little-endian is 02 00 00 00, which
    // reads big-endian as 0x02000000; the low byte is 0, so it is passed to switchByteOrder4. Sent
    // big-endian it reads as 2 and passes unchanged.
    if ((version & 0xFF) != version) {
      version = MqHeaderUtils.switchByteOrder4(version);
      setLittleEndian(true);
    } else {
      setLittleEndian(false);
    }
    setVersion(version);

    // Only the prefix is consumed; the buffer is left positioned at the first subclass field.
    return (true);
  }

  /**
   * Tries three decodings of the same byte range in order: a known nested header, then text, then
   * raw bytes. It rewinds to the start before each retry, so whichever succeeds sees all
   * payloadLength bytes.
   */
  protected void readPayloadFromByteBuffer(ByteBuffer buffer, int payloadLength, String format, int ccsid) {
    // String payloads could be specific headers, or text, or XML.
    // Binary content will be stored directly
    int start = buffer.position();

    // First look for a well-known header
    Object payload = MqHeaderUtils.readHeaderFromByteBuffer(buffer, ccsid);
    if (payload == null) {
      // A failed header attempt may have advanced the buffer.
      buffer.position(start);

      // Then look for text/xml
      payload = MqHeaderUtils.readString(buffer, payloadLength, ccsid, false);
      if (payload == null) {
        // If the message format suggest that the payload was a string, report
        if ("MQSTR".equals(format)) {
          log.warn("Unable to decode string payload, defaulting to binary");
        }
      } else {
        // Remove strings that are not safe for XML (i.e. control characters)
        if (!StringUtils.isSafeXMLString((String)payload)) {
          if ("MQSTR".equals(format)) {
            log.warn("Unable to store string payload in XML, defaulting to binary");
          }
          // Discarding the string sends it to the binary fallback below, since such text could not
          // be written into the XML form.
          payload = null;
        }
      }
    }

    if (payload == null) {
      // Rewinds again so the byte array covers the whole payload, not what remains after a failed
      // string read.
      buffer.position(start);
      payload = MqHeaderUtils.readBytes(buffer, payloadLength);
    }

    setPayload(payload);
  }

  public final byte[] writeToBytes() {
    return writeToBytes(819);
  }

  public byte[] writeToBytes(int ccsid) {
    // Write the header to a suitably large ByteBuffer
    ByteBuffer buffer = ByteBuffer.allocate(1024);
    // The returned buffer is the one to copy from, because writeToByteBuffer returns a buffer
    // reference that is reassigned here rather than reusing the one allocated above.
    buffer = writeToByteBuffer(buffer, ccsid);

    // Copy the written bytes into a suitably sized array
    byte[] output = new byte[buffer.position()];
    System.arraycopy(buffer.array(), 0, output, 0, buffer.position());
    return output;
  }

  public final ByteBuffer writeToByteBuffer(ByteBuffer buffer) {
    return writeToByteBuffer(buffer, 819);
  }

  public ByteBuffer writeToByteBuffer(ByteBuffer buffer, int ccsid) {
    buffer = MqHeaderUtils.writeString(buffer, getStrucId(), 4, ccsid);
    // Uses the stored byte order, so a header read little-endian is written back little-endian.
    buffer = MqHeaderUtils.writeInt(buffer, getVersion(), isLittleEndian());
    return buffer;
  }

  protected ByteBuffer writePayloadToByteBuffer(ByteBuffer buffer, int ccsid) {
    Object payload = getPayload();
    if (payload instanceof String) {
      // Encoded with the ccsid argument; MqFieldHeader passes its own Ccsid field here.
      buffer = MqHeaderUtils.writeString(buffer, (String)payload, ccsid);
    } else if (payload instanceof byte[]) {
      buffer = MqHeaderUtils.writeBytes(buffer, (byte[])payload);
    } else if (payload instanceof MqHeader) {
      // Goes through the overload that uses the default ccsid 819.
      buffer = ((MqHeader)payload).writeToByteBuffer(buffer);
    }
    return buffer;
  }

  // --------------------------------------------------------------------------------------
  // Reading / Writing to Xml
  // --------------------------------------------------------------------------------------

  public boolean readFromXml(String xml) throws Exception {
    // A string not starting with "<" returns false without being parsed.
    if (!xml.startsWith("<")) {
      return false;
    }

    // Parse failures surface as exceptions rather than a false return.
    Element root = XMLUtils.openXMLDocFromStrBuffer(xml).getDocumentElement();
    return readFromXml(root);
  }

  public boolean readFromXml(Element root) {
    // An "rfh2" root carries no strucId child, so "RFH" is set directly.
    if ("rfh2".equals(root.getTagName())) {
      // An 'rfh2' root element has no strucId child element
      setStrucId("RFH");
    } else {
      setStrucId(XMLUtils.findChildGetItsText(root, TAG_STRUCTID, null));
      if (getStrucId() == null) {
        return false;
      }
    }
    // A missing version defaults to 1 and a missing littleEndian to false; a non-numeric version
    // throws NumberFormatException.
    setVersion(Integer.parseInt(XMLUtils.findChildGetItsText(root, TAG_VERSION, "1")));
    setLittleEndian(Boolean.parseBoolean(XMLUtils.findChildGetItsText(root, TAG_LITTLEENDIAN, "false")));

    return true;
  }

    protected void readPayload(Element root) {
      // Read the payload, if any
      Element payloadElement = XMLUtils.findChildElement(root, TAG_PAYLOAD);

      // Without a payload element the current payload is left unchanged, not cleared.
      if (payloadElement != null) {
        String payloadtype = payloadElement.getAttribute(ATTR_TYPE);
        if (PAYLOAD_TYPE_XML.equals(payloadtype)) {
          boolean emptyTagsPreserved = Boolean.valueOf(payloadElement.getAttribute("emptyTagsPreserved"));
          // The payload element is serialized and its outer tag stripped, leaving the inner markup
          // as the payload string.
          String payload = MqHeaderUtils.removeSurroundingTag(XMLUtils.toXML(payloadElement), TAG_PAYLOAD);
          if (emptyTagsPreserved) {
            // Reverses the preserveEmptyTags step applied by writePayloadXml.
            payload = MqHeaderUtils.restoreEmptyTags(payload);
          }

          // Recreate the prolog, if any
          String prolog = XMLUtils.findChildGetItsText(root, TAG_PROLOG, null);
          // The prolog lives in a sibling element of the payload, so it is prepended here to
          // rebuild the original string.
          setPayload(prolog != null ? (prolog + payload) : payload);
        } else if (PAYLOAD_TYPE_TEXT.equals(payloadtype)) {
          String payload = XMLUtils.getChildText(payloadElement);
          setPayload(payload);
        } else if (PAYLOAD_TYPE_HEADER.equals(payloadtype)) {
          Element headerElement = XMLUtils.findChildElement(payloadElement, TAG_MQHEADER);
          if (headerElement != null) {
            setPayload(MqHeaderUtils.readHeaderFromXML(headerElement));
          }
        } else {
          // Any other or absent type attribute, including the "binary" written below, is treated
          // as Base64.
          String payloadBase64 = XMLUtils.getChildText(payloadElement);
          try {
            setPayload(Base64.decode(payloadBase64));
          } catch (IOException e) {
            // A decoding failure is only logged and the payload keeps its earlier value.
            log.error("Unable to read Base64 Text: " +e.getMessage(), e);
          }
        }
      }
    }

  public String writeToXml() {
    StringBuilder xml = new StringBuilder();
    writeToXml(xml);
    return xml.toString();
  }

  public void writeToXml(StringBuilder xml) {
    xml.append("<").append(TAG_MQHEADER).append(">");
    xml.append("<").append(TAG_STRUCTID).append(">").append(getStrucId()).append("</").append(TAG_STRUCTID).append(">");
    if (isLittleEndian()) {
      // Omitted when false, which matches the reader's default.
      xml.append("<").append(TAG_LITTLEENDIAN).append(">true</").append(TAG_LITTLEENDIAN).append(">");
    }
    xml.append("<").append(TAG_VERSION).append(">").append(getVersion()).append("</").append(TAG_VERSION).append(">");
    writeInnerXml(xml);
    xml.append("</").append(TAG_MQHEADER).append(">");
  }

  /**
   * Subclasses insert their field elements here, between the version and the closing tag.
   */
  protected void writeInnerXml(StringBuilder xml) {
  }

  protected void writePayloadXml(StringBuilder xml) {
    Object payload = getPayload();

    if (payload instanceof String) {
      String stringPayload = (String)payload;

      // If the string payload begins with an MQ prolog, we'll output it separately, for easier display.
      String prolog = MqHeaderUtils.extractProlog(stringPayload);
      // A string that is nothing but a prolog is written as CDATA text instead of XML.
      if (prolog != null && prolog.length() == stringPayload.length()) {
        // The 'payload' was *only* a prolog, treat it as text
        xml.append("<").append(TAG_PAYLOAD).append(" ").append(ATTR_TYPE).append("=\"").append(PAYLOAD_TYPE_TEXT).append("\">");
        xml.append("<![CDATA[").append(payload).append("]]>");
        xml.append("</").append(TAG_PAYLOAD).append(">");
      } else {
        // Payload includes other XML after the prolog header, so treat it all as XML
        if (prolog != null) {
          // Split out into a prolog element, which readPayload prepends back onto the payload.
          xml.append("<").append(TAG_PROLOG).append("><![CDATA[").append(prolog).append("]]></").append(TAG_PROLOG).append(">");
          stringPayload = stringPayload.substring(prolog.length());
        }

        xml.append("<").append(TAG_PAYLOAD).append(" ").append(ATTR_TYPE).append("=\"").append(PAYLOAD_TYPE_XML).append("\"");
        // The system property is checked on each write; an unset property counts as false.
        if (Boolean.valueOf(System.getProperty(PROP_PRESERVE_EMPTY_TAGS))) {
          stringPayload = MqHeaderUtils.preserveEmptyTags(stringPayload);
          xml.append(" emptyTagsPreserved=\"true\"");
        }
        // Inserted unescaped, so readFromXml can parse it back only if it is well-formed markup.
        xml.append(">").append(stringPayload).append("</").append(TAG_PAYLOAD).append(">");
      }
    } else if (payload instanceof MqHeader) {
      // A sub mq-header holds structure info in child xml elements
      xml.append("<").append(TAG_PAYLOAD).append(" ").append(ATTR_TYPE).append("=\"").append(PAYLOAD_TYPE_HEADER).append("\">");
      ((MqHeader)payload).writeToXml(xml);
      xml.append("</").append(TAG_PAYLOAD).append(">");
    } else if (payload instanceof byte[]) {
      String base64 = Base64.encode((byte[])payload);
      // The "binary" type matches none of the names readPayload checks, so it reaches that
      // method's Base64 branch.
      xml.append("<").append(TAG_PAYLOAD).append(" ").append(ATTR_TYPE).append("=\"binary\">");
      xml.append(base64);
      xml.append("</").append(TAG_PAYLOAD).append(">");
    }
  }
}
