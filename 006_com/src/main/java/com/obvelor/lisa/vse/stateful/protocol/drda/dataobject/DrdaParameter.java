/*
 * Represents one parameter following a DDM header: an optional hex length and code point, then a
 * payload kept as hex, ASCII and EBCDIC text, plus descriptive code-point names. Serialization
 * writes the header only when lengthHex is set, then picks the payload source. With a TestExec, a
 * text field carrying {{ and }} is resolved and encoded; otherwise the hex payload is decoded. The
 * no-argument form always uses dataHex.
 */
package com.obvelor.lisa.vse.stateful.protocol.drda.dataobject;

import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.vse.stateful.protocol.drda.DrdaHelper;

import java.io.UnsupportedEncodingException;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DrdaParameter
{
  private static Log log = LogFactory.getLog(DrdaParameter.class);

  private String lengthHex;
  private int lengthInt;
  private String codePointHex;
  private String codePoint;
  private String codePointDisplay;
  private String codePointAbbr;
  private String dataHex;
  private String dataAscii;
  private String dataEbcdic;

  public String getLengthHex()
  {
    return lengthHex;
  }

  public void setLengthHex(String lengthHex)
  {
    this.lengthHex = lengthHex;
  }

  public int getLengthInt()
  {
    return lengthInt;
  }

  public void setLengthInt(int lengthInt)
  {
    this.lengthInt = lengthInt;
  }

  public String getCodePointHex()
  {
    return codePointHex;
  }

  public void setCodePointHex(String codePointHex)
  {
    this.codePointHex = codePointHex;
  }

  public String getCodePoint()
  {
    return codePoint;
  }

  public void setCodePoint(String codePoint)
  {
    this.codePoint = codePoint;
  }

  public String getCodePointDisplay()
  {
    return codePointDisplay;
  }

  public void setCodePointDisplay(String codePointDisplay)
  {
    this.codePointDisplay = codePointDisplay;
  }

  public String getCodePointAbbr()
  {
    return codePointAbbr;
  }

  public void setCodePointAbbr(String codePointAbbr)
  {
    this.codePointAbbr = codePointAbbr;
  }

  public String getDataHex()
  {
    return dataHex;
  }

  public void setDataHex(String dataHex)
  {
    this.dataHex = dataHex;
  }

  public String getDataAscii()
  {
    return dataAscii;
  }

  public void setDataAscii(String dataAscii)
  {
    this.dataAscii = dataAscii;
  }

  public String getDataEbcdic()
  {
    return dataEbcdic;
  }

  public void setDataEbcdic(String dataEbcdic)
  {
    this.dataEbcdic = dataEbcdic;
  }

  /**
   * Returns dataAscii as is; dataEbcdic is not consulted.
   */
  public String getDataAsAsciiOrEbcdic()
  {
    return getDataAscii();
  }

  public byte[] toBytes(TestExec testExec)
  {
    byte[] bytes = new byte[0];

    // A null lengthHex leaves out both the length and the code point, so only the payload is
    // written; codePointHex is not checked on its own.
    if (getLengthHex() != null)
    {
      byte[] length = DrdaHelper.hexStringToByteArray(getLengthHex());
      byte[] codepoint = DrdaHelper.hexStringToByteArray(getCodePointHex());

      bytes = ArrayUtils.addAll(bytes, length);
      bytes = ArrayUtils.addAll(bytes, codepoint);
    }

    byte[] data = null;
    String dataString = null;
    // EBCDIC is checked first, so when both text fields contain markers the EBCDIC one wins.
    // StringUtils.contains returns false for null. The markers need not appear in order, so
    // "}}x{{" also qualifies.
    if (StringUtils.contains(getDataEbcdic(), "{{") && StringUtils.contains(getDataEbcdic(), "}}"))
    {
      dataString = testExec.parseInState(getDataEbcdic());
      try
      {
        // Cp1047 is an EBCDIC code page
        data = dataString.getBytes("Cp1047");
      }
      catch (UnsupportedEncodingException e)
      {
        // An unavailable code page is logged and rethrown unchecked, which propagates out of the
        // enclosing command and transaction serialization.
        log.error(e.getMessage(), e);
        throw new RuntimeException(e.getMessage(), e);
      }
    }
    else if (StringUtils.contains(getDataAscii(), "{{") && StringUtils.contains(getDataAscii(), "}}"))
    {
      dataString = testExec.parseInState(getDataAscii());
      // getBytes() uses the JVM default charset, so the bytes produced for non-ASCII characters
      // depend on the platform.
      data = dataString.getBytes();
    }
    else
    {
      // Fallback when neither text field has both markers. For example, dataAscii "abc" without
      // braces is ignored and dataHex is sent.
      data = DrdaHelper.hexStringToByteArray(getDataHex());
    }

    bytes = ArrayUtils.addAll(bytes, data);

    return bytes;
  }

  /**
   * Applies the same header rule but always decodes dataHex, ignoring the text fields and any
   * markers in them.
   */
  public byte[] toBytes()
  {
    byte[] bytes = new byte[0];

    if (getLengthHex() != null)
    {
      byte[] length = DrdaHelper.hexStringToByteArray(getLengthHex());
      byte[] codepoint = DrdaHelper.hexStringToByteArray(getCodePointHex());

      bytes = ArrayUtils.addAll(bytes, length);
      bytes = ArrayUtils.addAll(bytes, codepoint);
    }

    byte[] data = DrdaHelper.hexStringToByteArray(getDataHex());
    bytes = ArrayUtils.addAll(bytes, data);

    return bytes;
  }

  @Override
  public String toString()
  {
    return ReflectionToStringBuilder.toString(this);
  }
}
