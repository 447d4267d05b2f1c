/*
 * Holds one DRDA header in two views, six hex-string fields and six int fields, plus three
 * descriptive code-point strings, all set separately through plain setters. Serialization reads
 * only the hex strings. It decodes each one with DrdaHelper.hexStringToByteArray and joins them in
 * a fixed order. DrdaTransaction reads the int length and the code-point abbreviation for its
 * length total and its operation label. Nothing keeps the hex and int views in step, so a caller
 * that changes one must update the other, or the bytes sent will disagree with the reported
 * length.
 */
package com.obvelor.lisa.vse.stateful.protocol.drda.dataobject;

import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.vse.stateful.protocol.drda.DrdaHelper;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;

public class DDM
{
  /**
   * Hex text of each header field; these six are the only fields that reach the serialized bytes.
   */
  private String lengthHex;
  private String magicHex;
  private String formatHex;
  private String correlIdHex;
  private String length2Hex;
  private String codePointHex;

  /**
   * Numeric mirrors of the hex fields above. toBytes never reads them, so setting lengthInt alone
   * does not change the serialized header, yet DrdaTransaction.getLength sums this value.
   */
  private int lengthInt;
  private int magicInt;
  private int formatInt;
  private int correlIdInt;
  private int length2Int;
  private int codePointInt;

  /**
   * Descriptive code-point strings. None of them reach the bytes, but codePointAbbr becomes one
   * segment of DrdaTransaction.getOperation.
   */
  private String codePoint;
  private String codePointAbbr;
  private String codePointDisplayName;

  public String getLengthHex()
  {
    return lengthHex;
  }

  public void setLengthHex(String lengthHex)
  {
    this.lengthHex = lengthHex;
  }

  public String getMagicHex()
  {
    return magicHex;
  }

  public void setMagicHex(String magicHex)
  {
    this.magicHex = magicHex;
  }

  public String getFormatHex()
  {
    return formatHex;
  }

  public void setFormatHex(String formatHex)
  {
    this.formatHex = formatHex;
  }

  public String getCorrelIdHex()
  {
    return correlIdHex;
  }

  public void setCorrelIdHex(String correlIdHex)
  {
    this.correlIdHex = correlIdHex;
  }

  public String getLength2Hex()
  {
    return length2Hex;
  }

  public void setLength2Hex(String length2Hex)
  {
    this.length2Hex = length2Hex;
  }

  public String getCodePointHex()
  {
    return codePointHex;
  }

  public void setCodePointHex(String codePointHex)
  {
    this.codePointHex = codePointHex;
  }

  public int getLengthInt()
  {
    return lengthInt;
  }

  public void setLengthInt(int lengthInt)
  {
    this.lengthInt = lengthInt;
  }

  public int getMagicInt()
  {
    return magicInt;
  }

  public void setMagicInt(int magicInt)
  {
    this.magicInt = magicInt;
  }

  public int getFormatInt()
  {
    return formatInt;
  }

  public void setFormatInt(int formatInt)
  {
    this.formatInt = formatInt;
  }

  public int getCorrelIdInt()
  {
    return correlIdInt;
  }

  public void setCorrelIdInt(int correlIdInt)
  {
    this.correlIdInt = correlIdInt;
  }

  public int getLength2Int()
  {
    return length2Int;
  }

  public void setLength2Int(int length2Int)
  {
    this.length2Int = length2Int;
  }

  public int getCodePointInt()
  {
    return codePointInt;
  }

  public void setCodePointInt(int codePointInt)
  {
    this.codePointInt = codePointInt;
  }

  public String getCodePoint()
  {
    return codePoint;
  }

  public void setCodePoint(String codePoint)
  {
    this.codePoint = codePoint;
  }

  public String getCodePointAbbr()
  {
    return codePointAbbr;
  }

  public void setCodePointAbbr(String codePointAbbr)
  {
    this.codePointAbbr = codePointAbbr;
  }

  public String getCodePointDisplayName()
  {
    return codePointDisplayName;
  }

  public void setCodePointDisplayName(String codePointDisplayName)
  {
    this.codePointDisplayName = codePointDisplayName;
  }

  /**
   * Builds the header by appending each decoded hex field to a growing array. The result's length
   * is the sum of the six decoded parts' lengths, and its layout is the same as the no-argument
   * overload.
   */
  public byte[] toBytes(TestExec testExec)
  {
    byte[] bytes = new byte[0];

    byte[] length = DrdaHelper.hexStringToByteArray(getLengthHex());
    byte[] magic = DrdaHelper.hexStringToByteArray(getMagicHex());
    byte[] format = DrdaHelper.hexStringToByteArray(getFormatHex());
    byte[] correlId = DrdaHelper.hexStringToByteArray(getCorrelIdHex());
    byte[] length2 = DrdaHelper.hexStringToByteArray(getLength2Hex());
    byte[] codepoint = DrdaHelper.hexStringToByteArray(getCodePointHex());

    // ArrayUtils.addAll returns a new array on every call, so bytes must be reassigned. The order
    // of these six calls is the byte order of the output: length, magic, format, correlId,
    // length2, codePoint.
    bytes = ArrayUtils.addAll(bytes, length);
    bytes = ArrayUtils.addAll(bytes, magic);
    bytes = ArrayUtils.addAll(bytes, format);
    bytes = ArrayUtils.addAll(bytes, correlId);
    bytes = ArrayUtils.addAll(bytes, length2);
    bytes = ArrayUtils.addAll(bytes, codepoint);

    return bytes;
  }

  /**
   * Same header layout as the TestExec overload. DrdaCommand and DrdaTransaction reach it through
   * their no-argument serialization path.
   */
  public byte[] toBytes()
  {
    byte[] bytes = new byte[0];

    byte[] length = DrdaHelper.hexStringToByteArray(getLengthHex());
    byte[] magic = DrdaHelper.hexStringToByteArray(getMagicHex());
    byte[] format = DrdaHelper.hexStringToByteArray(getFormatHex());
    byte[] correlId = DrdaHelper.hexStringToByteArray(getCorrelIdHex());
    byte[] length2 = DrdaHelper.hexStringToByteArray(getLength2Hex());
    byte[] codepoint = DrdaHelper.hexStringToByteArray(getCodePointHex());

    bytes = ArrayUtils.addAll(bytes, length);
    bytes = ArrayUtils.addAll(bytes, magic);
    bytes = ArrayUtils.addAll(bytes, format);
    bytes = ArrayUtils.addAll(bytes, correlId);
    bytes = ArrayUtils.addAll(bytes, length2);
    bytes = ArrayUtils.addAll(bytes, codepoint);

    return bytes;
  }

  /**
   * Renders every field by reflection, hex and int views alike, so a mismatch between the two
   * views shows up here.
   */
  @Override
  public String toString()
  {
    return ReflectionToStringBuilder.toString(this);
  }
}
