package com.obvelor.lisa.parsing.mq;

import com.obvelor.lisa.remote.utils.Log;
import com.obvelor.lisa.remote.utils.StringUtils;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.util.Arrays;

import org.w3c.dom.Element;

/**
 * Reading and writing of the MQ header fields: strings in the character set of a ccsid, integers
 * in either byte order, bytes; the headers a payload may start with; the XML forms of the values.
 */
public final class MqHeaderUtils {
  private static final Log log = Log.getLogger(MqHeaderUtils.class.getName());

  /** Empty elements kept through a DOM round trip carry this comment. */
  private static final String EMPTY_MARK = "<!--empty-->";

  private MqHeaderUtils() {
  }

  private static MqFieldHeader[] knownHeaders() {
    return new MqFieldHeader[] { new MqMdHeader(), new MqCihHeader() };
  }

  public static MqHeader readHeaderFromBytes(byte[] bytes) {
    return readHeaderFromByteBuffer(ByteBuffer.wrap(bytes), 819);
  }

  /** The known header the buffer starts with, null when it starts with none. */
  public static MqHeader readHeaderFromByteBuffer(ByteBuffer buffer, int ccsid) {
    int start = buffer.position();
    for (MqFieldHeader header : knownHeaders()) {
      buffer.position(start);
      if (header.readFromByteBuffer(buffer, ccsid)) {
        return header;
      }
    }
    buffer.position(start);
    return null;
  }

  public static MqHeader readHeaderFromXML(Element element) {
    for (MqFieldHeader header : knownHeaders()) {
      if (header.readFromXml(element)) {
        return header;
      }
    }
    return null;
  }

  private static Charset getCharset(int ccsid) {
    switch (ccsid) {
      case 819: return Charset.forName("ISO-8859-1");
      case 1208: return Charset.forName("UTF-8");
      case 1200: return Charset.forName("UTF-16BE");
      case 367: return Charset.forName("US-ASCII");
      default:
        try {
          return Charset.forName("Cp" + ccsid);
        } catch (RuntimeException e) {
          log.warn("Unknown ccsid " + ccsid + ", using the default character set");
          return Charset.defaultCharset();
        }
    }
  }

  private static ByteBuffer ensure(ByteBuffer buffer, int length) {
    if (buffer.remaining() >= length) {
      return buffer;
    }
    ByteBuffer bigger = ByteBuffer.allocate(Math.max(buffer.capacity() * 2, buffer.position() + length));
    bigger.put(buffer.array(), 0, buffer.position());
    return bigger;
  }

  /**
   * Decodes the next length bytes; null when they are not text of the ccsid (unless forced, where
   * they are replaced) or the buffer is shorter.
   */
  public static String readString(ByteBuffer buffer, int length, int ccsid, boolean force) {
    if (buffer.remaining() < length) {
      if (!force) {
        return null;
      }
      length = buffer.remaining();
    }
    byte[] bytes = readBytes(buffer, length);
    CodingErrorAction action = force ? CodingErrorAction.REPLACE : CodingErrorAction.REPORT;
    CharsetDecoder decoder = getCharset(ccsid).newDecoder().onMalformedInput(action).onUnmappableCharacter(action);
    try {
      return decoder.decode(ByteBuffer.wrap(bytes)).toString();
    } catch (CharacterCodingException e) {
      return null;
    }
  }

  public static ByteBuffer writeString(ByteBuffer buffer, String string, int ccsid) {
    return writeBytes(buffer, string == null ? new byte[0] : string.getBytes(getCharset(ccsid)));
  }

  /** Writes exactly length bytes: the string, cut or padded with blanks. */
  public static ByteBuffer writeString(ByteBuffer buffer, String string, int length, int ccsid) {
    return writeString(buffer, string, length, ccsid, " ");
  }

  /** Writes exactly length bytes: the string, cut or padded with the pad character. */
  public static ByteBuffer writeString(ByteBuffer buffer, String string, int length, int ccsid, String pad) {
    Charset cs = getCharset(ccsid);
    byte[] bytes = string == null ? new byte[0] : string.getBytes(cs);
    byte[] padBytes = pad.getBytes(cs);
    byte[] out = Arrays.copyOf(bytes, length);
    for (int i = bytes.length; i < length; i++) {
      out[i] = padBytes[(i - bytes.length) % padBytes.length];
    }
    return writeBytes(buffer, out);
  }

  public static int readInt(ByteBuffer buffer, boolean littleEndian) {
    int value = buffer.getInt();
    return littleEndian ? switchByteOrder4(value) : value;
  }

  public static ByteBuffer writeInt(ByteBuffer buffer, int value, boolean littleEndian) {
    buffer = ensure(buffer, 4);
    buffer.putInt(littleEndian ? switchByteOrder4(value) : value);
    return buffer;
  }

  public static int switchByteOrder4(int value) {
    return Integer.reverseBytes(value);
  }

  public static byte[] readBytes(ByteBuffer buffer, int length) {
    byte[] bytes = new byte[Math.min(length, buffer.remaining())];
    buffer.get(bytes);
    return bytes;
  }

  public static ByteBuffer writeBytes(ByteBuffer buffer, byte[] bytes) {
    if (bytes == null) {
      return buffer;
    }
    buffer = ensure(buffer, bytes.length);
    buffer.put(bytes);
    return buffer;
  }

  /** Writes exactly numBytes bytes: the value, cut or padded with zeros. */
  public static ByteBuffer writeNumBytes(ByteBuffer buffer, byte[] bytes, int numBytes) {
    return writeBytes(buffer, Arrays.copyOf(bytes == null ? new byte[0] : bytes, numBytes));
  }

  public static String toXmlString(String value) {
    return value == null ? null : StringUtils.toEscapedXMLString(value);
  }

  /** Bytes in hex, null for none. */
  public static String bytesToXmlString(byte[] bytes) {
    return bytes == null ? null : StringUtils.toHexString(bytes);
  }

  public static byte[] xmlStringToBytes(String string) {
    if (string == null) {
      return null;
    }
    String hex = string.trim();
    byte[] bytes = new byte[hex.length() / 2];
    for (int i = 0; i < bytes.length; i++) {
      bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
    }
    return bytes;
  }

  /** The content of the outer element of the XML (its start and end tags taken away). */
  public static String removeSurroundingTag(String xml, String tag) {
    int start = xml.indexOf('<' + tag);
    if (start < 0) {
      return xml;
    }
    int open = xml.indexOf('>', start);
    if (xml.charAt(open - 1) == '/') {
      return "";
    }
    int end = xml.lastIndexOf("</" + tag);
    return end < open ? "" : xml.substring(open + 1, end);
  }

  /** Marks the empty elements of the XML so that they keep their start and end tags. */
  public static String preserveEmptyTags(String xml) {
    return xml.replaceAll("<([\\w:.-]+)([^<>]*[^/<>])?></\\1>", "<$1$2>" + EMPTY_MARK + "</$1>");
  }

  public static String restoreEmptyTags(String xml) {
    return xml.replace(EMPTY_MARK, "");
  }

  /** The XML declaration, comments and doctype the text starts with, null when it starts with none. */
  public static String extractProlog(String text) {
    int i = 0;
    while (text.startsWith("<?", i) || text.startsWith("<!", i)) {
      int end = text.indexOf('>', i);
      if (end < 0) {
        return null;
      }
      i = end + 1;
      while (i < text.length() && Character.isWhitespace(text.charAt(i))) {
        i++;
      }
    }
    return i == 0 ? null : text.substring(0, i);
  }
}
