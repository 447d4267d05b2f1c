/*
 * Holds a block of thirty-one fixed-width fields and moves it between three forms: an 85-byte
 * record read from or written to a byte buffer, a TreeMap of named string values, and text or XML
 * for display. The byte-buffer constructor and toByteArray walk the fields in one shared order, so
 * a record read at an offset can be written back byte for byte, with an optional EBCDIC/ASCII
 * conversion of the three text fields on both sides. The TreeMap constructor and store form a
 * second pair that use matching encodings per field: hex for binary fields, decimal for the two
 * shorts and most single-byte fields, and either text or hex for the three identifiers. The two
 * packed-decimal helpers stand apart and touch no field.
 */
package com.obvelor.lisa.remote.mainframe.pdu;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.TreeMap;

public final class EIB
{
  public static final String copyrightNotice = "Copyright 2013 Example Corp.  All rights reserved";
  private static final String EIBTIME = "EIBTIME";
  private static final String EIBDATE = "EIBDATE";
  private static final String EIBTRNID = "EIBTRNID";
  private static final String EIBTASKN = "EIBTASKN";
  private static final String EIBTRMID = "EIBTRMID";
  private static final String EIBRSVD1 = "EIBRSVD1";
  private static final String EIBCPOSN = "EIBCPOSN";
  private static final String EIBCALEN = "EIBCALEN";
  private static final String EIBAID = "EIBAID";
  private static final String EIBFN = "EIBFN";
  private static final String EIBRCODE = "EIBRCODE";
  private static final String EIBDS = "EIBDS";
  private static final String EIBREQID = "EIBREQID";
  private static final String EIBRSRCE = "EIBRSRCE";
  private static final String EIBSYNC = "EIBSYNC";
  private static final String EIBFREE = "EIBFREE";
  private static final String EIBRECV = "EIBRECV";
  private static final String EIBSEND = "EIBSEND";
  private static final String EIBATT = "EIBATT";
  private static final String EIBEOC = "EIBEOC";
  private static final String EIBFMH = "EIBFMH";
  private static final String EIBCOMPL = "EIBCOMPL";
  private static final String EIBSIG = "EIBSIG";
  private static final String EIBCONF = "EIBCONF";
  private static final String EIBERR = "EIBERR";
  private static final String EIBERRCD = "EIBERRCD";
  private static final String EIBSYNRB = "EIBSYNRB";
  private static final String EIBNODAT = "EIBNODAT";
  private static final String EIBRESP = "EIBRESP";
  private static final String EIBRESP2 = "EIBRESP2";
  private static final String EIBRLDBK = "EIBRLDBK";
  /**
   * Each array's starting size fixes that field's width in the record, and every read and write
   * uses the array's current length. With these widths the record is 85 bytes: 59 up to EIBRSRCE,
   * then 11 single bytes, 4, 2 more single bytes, 4, 4 and a final byte. A setter that stores an
   * array of another length moves every later field in toByteArray.
   */
  private byte[] eibtime = new byte[4];
  private byte[] eibdate = new byte[4];
  private byte[] eibtrnid = new byte[4];
  private byte[] eibtaskn = new byte[4];
  private byte[] eibtrmid = new byte[4];
  private byte[] eibrsvd1 = new byte[2];
  private byte[] eibcposn = new byte[2];
  private byte[] eibcalen = new byte[2];
  /**
   * Single-byte fields are stored as a signed Java byte, so a wire value of 0xF0 reads back as -16
   * through the getter and through Byte.toString in store.
   */
  private byte eibaid;
  private byte[] eibfn = new byte[2];
  private byte[] eibrcode = new byte[6];
  private byte[] eibds = new byte[8];
  private byte[] eibreqid = new byte[8];
  private byte[] eibrsrce = new byte[8];
  private byte eibsync;
  private byte eibfree;
  private byte eibrecv;
  private byte eibsend;
  private byte eibatt;
  private byte eibeoc;
  private byte eibfmh;
  private byte eibcompl;
  private byte eibsig;
  private byte eibconf;
  private byte eiberr;
  private byte[] eiberrcd = new byte[4];
  private byte eibsynrb;
  private byte eibnodat;
  private byte[] eibresp = new byte[4];
  private byte[] eibresp2 = new byte[4];
  private byte eibrldbk;

  /**
   * Same as the three-argument constructor with no EBCDIC conversion, so the text fields keep
   * their raw bytes.
   */
  public EIB(byte[] inBuff, int offset)
  {
    this(inBuff, offset, false);
  }

  /**
   * Fills every field in record order from inBuff starting at offset; the order here must stay
   * identical to toByteArray(boolean), or records will not round-trip.
   */
  public EIB(byte[] inBuff, int offset, boolean convert)
  {
    try
    {
      // The stream clamps its end to inBuff.length, so passing the full length as the count just
      // means "read to the end of the buffer". If the buffer runs out, array reads leave the
      // remaining bytes as they were (zero for fresh fields), and each single-byte read of -1
      // becomes 0xFF.
      ByteArrayInputStream bais = new ByteArrayInputStream(inBuff, offset, inBuff.length);
      bais.read(this.eibtime, 0, this.eibtime.length);
      bais.read(this.eibdate, 0, this.eibdate.length);
      bais.read(this.eibtrnid, 0, this.eibtrnid.length);
      bais.read(this.eibtaskn, 0, this.eibtaskn.length);
      bais.read(this.eibtrmid, 0, this.eibtrmid.length);
      bais.read(this.eibrsvd1, 0, this.eibrsvd1.length);
      bais.read(this.eibcposn, 0, this.eibcposn.length);
      bais.read(this.eibcalen, 0, this.eibcalen.length);
      // read() returns 0 to 255, or -1 at the end of data; the cast keeps the low 8 bits, so 200
      // is stored as -56.
      this.eibaid = (byte)bais.read();
      bais.read(this.eibfn, 0, this.eibfn.length);
      bais.read(this.eibrcode, 0, this.eibrcode.length);
      bais.read(this.eibds, 0, this.eibds.length);
      bais.read(this.eibreqid, 0, this.eibreqid.length);
      bais.read(this.eibrsrce, 0, this.eibrsrce.length);
      this.eibsync = (byte)bais.read();
      this.eibfree = (byte)bais.read();
      this.eibrecv = (byte)bais.read();
      this.eibsend = (byte)bais.read();
      this.eibatt = (byte)bais.read();
      this.eibeoc = (byte)bais.read();
      this.eibfmh = (byte)bais.read();
      this.eibcompl = (byte)bais.read();
      this.eibsig = (byte)bais.read();
      this.eibconf = (byte)bais.read();
      this.eiberr = (byte)bais.read();
      bais.read(this.eiberrcd, 0, this.eiberrcd.length);
      this.eibsynrb = (byte)bais.read();
      this.eibnodat = (byte)bais.read();
      bais.read(this.eibresp, 0, this.eibresp.length);
      bais.read(this.eibresp2, 0, this.eibresp2.length);
      this.eibrldbk = (byte)bais.read();

      // Only the transaction, terminal and EIBDS identifiers are text; all other fields stay
      // binary. toByteArray(true) applies toEBCDIC to the same three fields in the other
      // direction.
      if (convert)
      {
        this.eibtrnid = AbstractMainframePDU.toASCII(this.eibtrnid);
        this.eibtrmid = AbstractMainframePDU.toASCII(this.eibtrmid);
        this.eibds = AbstractMainframePDU.toASCII(this.eibds);
      }

    } catch (Throwable t)
    {
      // Every Throwable from the reads or the conversions is wrapped with this one message,
      // including a null buffer or a negative offset.
      throw new RuntimeException("The JVM does not have the IBM037 character set installed.", t);
    }
  }

  /**
   * Builds the fields from string values keyed by field name, the form written by store. EIBTRNID,
   * EIBTRMID and EIBDS must be present, because their lengths are taken before any null check;
   * calling length() on a missing value throws NullPointerException.
   */
  public EIB(TreeMap<String, String> parameters)
  {
    // A two-byte buffer is reused for both short fields; putShort writes big-endian, so EIBCPOSN
    // "80" becomes bytes 0x00 0x50.
    ByteBuffer bbShort = ByteBuffer.allocate(2);
    this.eibtime = AbstractMainframePDU.hexStringToByteArray(parameters.get("EIBTIME"), this.eibtime.length);
    this.eibdate = AbstractMainframePDU.hexStringToByteArray(parameters.get("EIBDATE"), this.eibdate.length);
    // The text length selects the decoding. A value longer than the 4-byte field is treated as
    // hex, so "01020304" gives four bytes. A value of up to 4 characters is taken as raw
    // characters in the platform charset, which matches what formatByteArraysWithPossibleHexData
    // emits for a printable field.
    this.eibtrnid = (parameters.get("EIBTRNID").length() > this.eibtrnid.length ? AbstractMainframePDU.hexStringToByteArray(parameters.get("EIBTRNID")) : parameters.get("EIBTRNID").getBytes());
    this.eibtaskn = AbstractMainframePDU.hexStringToByteArray(parameters.get("EIBTASKN"), this.eibtaskn.length);
    this.eibtrmid = (parameters.get("EIBTRMID").length() > this.eibtrmid.length ? AbstractMainframePDU.hexStringToByteArray(parameters.get("EIBTRMID")) : parameters.get("EIBTRMID").getBytes());
    this.eibrsvd1 = AbstractMainframePDU.hexStringToByteArray(parameters.get("EIBRSVD1"), this.eibrsvd1.length);
    // safeIntValue reads the text as decimal, and the cast to short keeps the low 16 bits. For
    // example, 70000 is stored as 4464, and a missing or bad value is stored as 0.
    bbShort.putShort((short)safeIntValue(parameters.get("EIBCPOSN"), 0));
    System.arraycopy(bbShort.array(), 0, this.eibcposn, 0, this.eibcposn.length);
    // Resets the position so the second short overwrites the same two bytes; without it, the
    // two-byte buffer would overflow on the next putShort.
    bbShort.rewind();
    bbShort.putShort((short)safeIntValue(parameters.get("EIBCALEN"), 0));
    System.arraycopy(bbShort.array(), 0, this.eibcalen, 0, this.eibcalen.length);
    // A missing key gives 0. The text is parsed as hex and the cast keeps only the low 8 bits, so
    // both "80" through "FF" and -80 through 7F are accepted.
    String sTmp = parameters.get("EIBAID");
    if (sTmp == null)
      this.eibaid = 0;
    else
      this.eibaid = (byte)Integer.parseInt(sTmp, 16);
    this.eibfn = AbstractMainframePDU.hexStringToByteArray(parameters.get("EIBFN"), this.eibfn.length);
    this.eibrcode = AbstractMainframePDU.hexStringToByteArray(parameters.get("EIBRCODE"), this.eibrcode.length);
    // Uses the same text-or-hex rule as EIBTRNID, but against the 8-byte width of EIBDS.
    this.eibds = (parameters.get("EIBDS").length() > this.eibds.length ? AbstractMainframePDU.hexStringToByteArray(parameters.get("EIBDS")) : parameters.get("EIBDS").getBytes());
    this.eibreqid = AbstractMainframePDU.hexStringToByteArray(parameters.get("EIBREQID"), this.eibreqid.length);
    this.eibrsrce = AbstractMainframePDU.hexStringToByteArray(parameters.get("EIBRSRCE"), this.eibrsrce.length);
    // Flag bytes are read as decimal, and a missing, blank or non-numeric value gives 0. The cast
    // keeps 8 bits, so "-56" and "200" both give the same byte.
    this.eibsync = (byte)safeIntValue(parameters.get("EIBSYNC"), 0);
    this.eibfree = (byte)safeIntValue(parameters.get("EIBFREE"), 0);
    this.eibrecv = (byte)safeIntValue(parameters.get("EIBRECV"), 0);
    this.eibsend = (byte)safeIntValue(parameters.get("EIBSEND"), 0);
    this.eibatt = (byte)safeIntValue(parameters.get("EIBATT"), 0);
    this.eibeoc = (byte)safeIntValue(parameters.get("EIBEOC"), 0);
    this.eibfmh = (byte)safeIntValue(parameters.get("EIBFMH"), 0);
    this.eibcompl = (byte)safeIntValue(parameters.get("EIBCOMPL"), 0);
    this.eibsig = (byte)safeIntValue(parameters.get("EIBSIG"), 0);
    this.eibconf = (byte)safeIntValue(parameters.get("EIBCONF"), 0);
    this.eiberr = (byte)safeIntValue(parameters.get("EIBERR"), 0);
    this.eiberrcd = AbstractMainframePDU.hexStringToByteArray(parameters.get("EIBERRCD"), this.eiberrcd.length);
    this.eibsynrb = (byte)safeIntValue(parameters.get("EIBSYNRB"), 0);
    this.eibnodat = (byte)safeIntValue(parameters.get("EIBNODAT"), 0);
    this.eibresp = AbstractMainframePDU.hexStringToByteArray(parameters.get("EIBRESP"), this.eibresp.length);
    this.eibresp2 = AbstractMainframePDU.hexStringToByteArray(parameters.get("EIBRESP2"), this.eibresp2.length);
    this.eibrldbk = (byte)safeIntValue(parameters.get("EIBRLDBK"), 0);
  }

  /**
   * Writes each field into the map under its name, with the encoding the TreeMap constructor reads
   * back. The two shorts are written as signed decimal and the flags through Byte.toString, so a
   * value such as -56 parses back to the same byte. Existing entries under these keys are
   * replaced.
   */
  public void store(TreeMap<String, String> parameters)
  {
    parameters.put("EIBTIME", AbstractMainframePDU.byteArrayToHexString(this.eibtime));
    parameters.put("EIBDATE", AbstractMainframePDU.byteArrayToHexString(this.eibdate));
    // A printable identifier is stored as plain text, which the TreeMap constructor then takes as
    // raw bytes because it is no longer than the field.
    parameters.put("EIBTRNID", formatByteArraysWithPossibleHexData(this.eibtrnid));
    parameters.put("EIBTASKN", AbstractMainframePDU.byteArrayToHexString(this.eibtaskn));
    parameters.put("EIBTRMID", formatByteArraysWithPossibleHexData(this.eibtrmid));
    parameters.put("EIBRSVD1", AbstractMainframePDU.byteArrayToHexString(this.eibrsvd1));
    parameters.put("EIBCPOSN", Short.toString(ByteBuffer.wrap(this.eibcposn).getShort()));
    parameters.put("EIBCALEN", Short.toString(ByteBuffer.wrap(this.eibcalen).getShort()));
    parameters.put("EIBAID", AbstractMainframePDU.byteArrayToHexString(this.eibaid));
    parameters.put("EIBFN", AbstractMainframePDU.byteArrayToHexString(this.eibfn));
    parameters.put("EIBRCODE", AbstractMainframePDU.byteArrayToHexString(this.eibrcode));
    parameters.put("EIBDS", formatByteArraysWithPossibleHexData(this.eibds));
    parameters.put("EIBREQID", AbstractMainframePDU.byteArrayToHexString(this.eibreqid));
    parameters.put("EIBRSRCE", AbstractMainframePDU.byteArrayToHexString(this.eibrsrce));
    parameters.put("EIBSYNC", Byte.toString(this.eibsync));
    parameters.put("EIBFREE", Byte.toString(this.eibfree));
    parameters.put("EIBRECV", Byte.toString(this.eibrecv));
    parameters.put("EIBSEND", Byte.toString(this.eibsend));
    parameters.put("EIBATT", Byte.toString(this.eibatt));
    parameters.put("EIBEOC", Byte.toString(this.eibeoc));
    parameters.put("EIBFMH", Byte.toString(this.eibfmh));
    parameters.put("EIBCOMPL", Byte.toString(this.eibcompl));
    parameters.put("EIBSIG", Byte.toString(this.eibsig));
    parameters.put("EIBCONF", Byte.toString(this.eibconf));
    parameters.put("EIBERR", Byte.toString(this.eiberr));
    parameters.put("EIBERRCD", AbstractMainframePDU.byteArrayToHexString(this.eiberrcd));
    parameters.put("EIBSYNRB", Byte.toString(this.eibsynrb));
    parameters.put("EIBNODAT", Byte.toString(this.eibnodat));
    parameters.put("EIBRESP", AbstractMainframePDU.byteArrayToHexString(this.eibresp));
    parameters.put("EIBRESP2", AbstractMainframePDU.byteArrayToHexString(this.eibresp2));
    parameters.put("EIBRLDBK", Byte.toString(this.eibrldbk));
  }

  /**
   * Returns the field as text when every byte is printable ASCII (32 to 126), and otherwise as
   * hex. Java bytes are signed, so any byte from 0x80 to 0xFF is negative, fails the lower bound
   * and forces hex, as do control bytes such as 0x00. The text is built with the platform default
   * charset.
   */
  private String formatByteArraysWithPossibleHexData(byte[] field)
  {
    boolean foundBinaryData = false;
    String formattedString = null;
    for (int i = 0; i < field.length; i++) {
      if ((field[i] < 32) || (field[i] > 126)) {
        foundBinaryData = true;
        break;
      }
    }

    formattedString = !foundBinaryData ? new String(field) : AbstractMainframePDU.byteArrayToHexString(field);

    return formattedString;
  }

  /**
   * Shows the three identifiers as text in the platform charset and every other field as hex,
   * including the two shorts, whose bytes are not turned into numbers here.
   */
  public String toString()
  {
    StringBuilder buffer = new StringBuilder();
    buffer.append("EIB[").append("EIBTIME").append('=').append(AbstractMainframePDU.byteArrayToHexString(this.eibtime));
    buffer.append(", ").append("EIBDATE").append('=').append(AbstractMainframePDU.byteArrayToHexString(this.eibdate));
    buffer.append(", ").append("EIBTRNID").append('=').append(new String(this.eibtrnid));
    buffer.append(", ").append("EIBTASKN").append('=').append(AbstractMainframePDU.byteArrayToHexString(this.eibtaskn));
    buffer.append(", ").append("EIBTRMID").append('=').append(new String(this.eibtrmid));
    buffer.append(", ").append("EIBRSVD1").append('=').append(AbstractMainframePDU.byteArrayToHexString(this.eibrsvd1));
    buffer.append(", ").append("EIBCPOSN").append('=').append(AbstractMainframePDU.byteArrayToHexString(this.eibcposn));
    buffer.append(", ").append("EIBCALEN").append('=').append(AbstractMainframePDU.byteArrayToHexString(this.eibcalen));
    buffer.append(", ").append("EIBAID").append('=').append(AbstractMainframePDU.byteArrayToHexString(this.eibaid));
    buffer.append(", ").append("EIBFN").append('=').append(AbstractMainframePDU.byteArrayToHexString(this.eibfn));
    buffer.append(", ").append("EIBRCODE").append('=').append(AbstractMainframePDU.byteArrayToHexString(this.eibrcode));
    buffer.append(", ").append("EIBDS").append('=').append(new String(this.eibds));
    buffer.append(", ").append("EIBREQID").append('=').append(AbstractMainframePDU.byteArrayToHexString(this.eibreqid));
    buffer.append(", ").append("EIBRSRCE").append('=').append(AbstractMainframePDU.byteArrayToHexString(this.eibrsrce));
    buffer.append(", ").append("EIBSYNC").append('=').append(AbstractMainframePDU.byteArrayToHexString(this.eibsync));
    buffer.append(", ").append("EIBFREE").append('=').append(AbstractMainframePDU.byteArrayToHexString(this.eibfree));
    buffer.append(", ").append("EIBRECV").append('=').append(AbstractMainframePDU.byteArrayToHexString(this.eibrecv));
    buffer.append(", ").append("EIBSEND").append('=').append(AbstractMainframePDU.byteArrayToHexString(this.eibsend));
    buffer.append(", ").append("EIBATT").append('=').append(AbstractMainframePDU.byteArrayToHexString(this.eibatt));
    buffer.append(", ").append("EIBEOC").append('=').append(AbstractMainframePDU.byteArrayToHexString(this.eibeoc));
    buffer.append(", ").append("EIBFMH").append('=').append(AbstractMainframePDU.byteArrayToHexString(this.eibfmh));
    buffer.append(", ").append("EIBCOMPL").append('=').append(AbstractMainframePDU.byteArrayToHexString(this.eibcompl));
    buffer.append(", ").append("EIBSIG").append('=').append(AbstractMainframePDU.byteArrayToHexString(this.eibsig));
    buffer.append(", ").append("EIBCONF").append('=').append(AbstractMainframePDU.byteArrayToHexString(this.eibconf));
    buffer.append(", ").append("EIBERR").append('=').append(AbstractMainframePDU.byteArrayToHexString(this.eiberr));
    buffer.append(", ").append("EIBERRCD").append('=').append(AbstractMainframePDU.byteArrayToHexString(this.eiberrcd));
    buffer.append(", ").append("EIBSYNRB").append('=').append(AbstractMainframePDU.byteArrayToHexString(this.eibsynrb));
    buffer.append(", ").append("EIBNODAT").append('=').append(AbstractMainframePDU.byteArrayToHexString(this.eibnodat));
    buffer.append(", ").append("EIBRESP").append('=').append(AbstractMainframePDU.byteArrayToHexString(this.eibresp));
    buffer.append(", ").append("EIBRESP2").append('=').append(AbstractMainframePDU.byteArrayToHexString(this.eibresp2));
    buffer.append(", ").append("EIBRLDBK").append('=').append(AbstractMainframePDU.byteArrayToHexString(this.eibrldbk));

    return buffer.append("]").toString();
  }

  /**
   * Wraps one element per field inside an EIB element, in record order; the byte and byte-array
   * forms are both handed to AbstractMainframePDU.formatXMLString.
   */
  public String toXMLString()
  {
    StringBuilder xmlString = new StringBuilder();
    xmlString.append("<EIB>");
    xmlString.append(AbstractMainframePDU.formatXMLString("EIBTIME", this.eibtime));
    xmlString.append(AbstractMainframePDU.formatXMLString("EIBDATE", this.eibdate));
    xmlString.append(AbstractMainframePDU.formatXMLString("EIBTRNID", this.eibtrnid));
    xmlString.append(AbstractMainframePDU.formatXMLString("EIBTASKN", this.eibtaskn));
    xmlString.append(AbstractMainframePDU.formatXMLString("EIBTRMID", this.eibtrmid));
    xmlString.append(AbstractMainframePDU.formatXMLString("EIBRSVD1", this.eibrsvd1));
    xmlString.append(AbstractMainframePDU.formatXMLString("EIBCPOSN", this.eibcposn));
    xmlString.append(AbstractMainframePDU.formatXMLString("EIBCALEN", this.eibcalen));
    xmlString.append(AbstractMainframePDU.formatXMLString("EIBAID", this.eibaid));
    xmlString.append(AbstractMainframePDU.formatXMLString("EIBFN", this.eibfn));
    xmlString.append(AbstractMainframePDU.formatXMLString("EIBRCODE", this.eibrcode));
    xmlString.append(AbstractMainframePDU.formatXMLString("EIBDS", this.eibds));
    xmlString.append(AbstractMainframePDU.formatXMLString("EIBREQID", this.eibreqid));
    xmlString.append(AbstractMainframePDU.formatXMLString("EIBRSRCE", this.eibrsrce));
    xmlString.append(AbstractMainframePDU.formatXMLString("EIBSYNC", this.eibsync));
    xmlString.append(AbstractMainframePDU.formatXMLString("EIBFREE", this.eibfree));
    xmlString.append(AbstractMainframePDU.formatXMLString("EIBRECV", this.eibrecv));
    xmlString.append(AbstractMainframePDU.formatXMLString("EIBSEND", this.eibsend));
    xmlString.append(AbstractMainframePDU.formatXMLString("EIBATT", this.eibatt));
    xmlString.append(AbstractMainframePDU.formatXMLString("EIBEOC", this.eibeoc));
    xmlString.append(AbstractMainframePDU.formatXMLString("EIBFMH", this.eibfmh));
    xmlString.append(AbstractMainframePDU.formatXMLString("EIBCOMPL", this.eibcompl));
    xmlString.append(AbstractMainframePDU.formatXMLString("EIBSIG", this.eibsig));
    xmlString.append(AbstractMainframePDU.formatXMLString("EIBCONF", this.eibconf));
    xmlString.append(AbstractMainframePDU.formatXMLString("EIBERR", this.eiberr));
    xmlString.append(AbstractMainframePDU.formatXMLString("EIBERRCD", this.eiberrcd));
    xmlString.append(AbstractMainframePDU.formatXMLString("EIBSYNRB", this.eibsynrb));
    xmlString.append(AbstractMainframePDU.formatXMLString("EIBNODAT", this.eibnodat));
    xmlString.append(AbstractMainframePDU.formatXMLString("EIBRESP", this.eibresp));
    xmlString.append(AbstractMainframePDU.formatXMLString("EIBRESP2", this.eibresp2));
    xmlString.append(AbstractMainframePDU.formatXMLString("EIBRLDBK", this.eibrldbk));
    xmlString.append("</EIB>");
    return xmlString.toString();
  }

  /**
   * Same as toByteArray(false): the fields are written exactly as stored.
   */
  public byte[] toByteArray()
  {
    return toByteArray(false);
  }

  /**
   * Writes the fields in the same order the byte-buffer constructor reads them.
   * ByteArrayOutputStream grows as needed and declares no IOException on these calls, so no
   * handler is required. With the default widths the result is 85 bytes.
   */
  public byte[] toByteArray(boolean convert)
  {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    baos.write(this.eibtime, 0, this.eibtime.length);
    baos.write(this.eibdate, 0, this.eibdate.length);
    // When convert is true, the converted copy is written, but the count comes from the stored
    // array's length.
    baos.write(convert ? AbstractMainframePDU.toEBCDIC(this.eibtrnid) : this.eibtrnid, 0, this.eibtrnid.length);
    baos.write(this.eibtaskn, 0, this.eibtaskn.length);
    baos.write(convert ? AbstractMainframePDU.toEBCDIC(this.eibtrmid) : this.eibtrmid, 0, this.eibtrmid.length);
    baos.write(this.eibrsvd1, 0, this.eibrsvd1.length);
    baos.write(this.eibcposn, 0, this.eibcposn.length);
    baos.write(this.eibcalen, 0, this.eibcalen.length);
    // write(int) keeps only the low 8 bits, so a negative byte such as -16 goes out as 0xF0.
    baos.write(this.eibaid);
    baos.write(this.eibfn, 0, this.eibfn.length);
    baos.write(this.eibrcode, 0, this.eibrcode.length);
    baos.write(convert ? AbstractMainframePDU.toEBCDIC(this.eibds) : this.eibds, 0, this.eibds.length);
    baos.write(this.eibreqid, 0, this.eibreqid.length);
    baos.write(this.eibrsrce, 0, this.eibrsrce.length);
    baos.write(this.eibsync);
    baos.write(this.eibfree);
    baos.write(this.eibrecv);
    baos.write(this.eibsend);
    baos.write(this.eibatt);
    baos.write(this.eibeoc);
    baos.write(this.eibfmh);
    baos.write(this.eibcompl);
    baos.write(this.eibsig);
    baos.write(this.eibconf);
    baos.write(this.eiberr);
    baos.write(this.eiberrcd, 0, this.eiberrcd.length);
    baos.write(this.eibsynrb);
    baos.write(this.eibnodat);
    baos.write(this.eibresp, 0, this.eibresp.length);
    baos.write(this.eibresp2, 0, this.eibresp2.length);
    baos.write(this.eibrldbk);
    return baos.toByteArray();
  }

  /**
   * Decodes a packed-decimal value that arrives in an int, one digit per nibble, with the lowest
   * nibble as the sign. For example, 0x123C gives 3 + 2*10 + 1*100 = 123, and 0x045D gives -45
   * because its sign nibble is 0xD. Leading zero nibbles end the loop early and add nothing.
   */
  public int fromPackedDecimal(int value)
  {
    // The low nibble holds the sign; 0xD marks a negative number.
    int sign = (value & 0xF) == 13 ? -1 : 1;
    int place = 1;
    int result = 0;
    value >>>= 4;
    // The first shift is unsigned, so a value with its top bit set still yields its digits.
    while (value > 0) {
      // Each nibble is multiplied by the current power of ten, so a nibble above 9 still adds its
      // full value to the result.
      int digit = value & 0xF;
      result += digit * place;
      place *= 10;
      value >>= 4;
    }
    return result * sign;
  }

  /**
   * Appends a sign nibble to the binary value: 0xF for zero and positive values, 0xD for negative
   * ones. The digits are not regrouped into decimal nibbles, so 123 (0x7B) becomes 0x7BF, and -1
   * becomes 0xFFFFFFFD because its two's-complement bits are shifted.
   */
  public int toPackedDecimal(int value)
  {
    int sign = value < 0 ? 13 : 15;
    value <<= 4;
    value |= sign;
    return value;
  }

  /**
   * Parses trimmed decimal text and falls back to defValue on null, blank or unparseable input.
   * For example, "  12 " gives 12, while "0x1F", "1.5" and "99999999999" (beyond int range) all
   * give defValue.
   */
  private int safeIntValue(String s, int defValue) {
    int i = defValue;

    if ((s == null) || (s.trim().length() == 0)) {
      return defValue;
    }

    try
    {
      i = Integer.parseInt(s.trim());
    }
    catch (Exception e)
    {
      i = defValue;
    }

    return i;
  }

  /**
   * Returns the stored array itself, not a copy, so changes to it alter this EIB and what
   * toByteArray writes. The other array getters work the same way.
   */
  public byte[] getEibtime()
  {
    return this.eibtime;
  }

  /**
   * Stores the caller's array as given, with no length check; a different length shifts the layout
   * that toByteArray writes.
   */
  public void setEibtime(byte[] eibtime) {
    this.eibtime = eibtime;
  }

  public byte[] getEibdate() {
    return this.eibdate;
  }

  public void setEibdate(byte[] eibdate) {
    this.eibdate = eibdate;
  }

  public byte[] getEibtrnid() {
    return this.eibtrnid;
  }

  public void setEibtrnid(byte[] eibtrnid) {
    this.eibtrnid = eibtrnid;
  }

  public byte[] getEibtaskn() {
    return this.eibtaskn;
  }

  public void setEibtaskn(byte[] eibtaskn) {
    this.eibtaskn = eibtaskn;
  }

  public byte[] getEibtrmid() {
    return this.eibtrmid;
  }

  public void setEibtrmid(byte[] eibtrmid) {
    this.eibtrmid = eibtrmid;
  }

  public byte[] getEibrsvd1() {
    return this.eibrsvd1;
  }

  public void setEibrsvd1(byte[] eibrsvd1) {
    this.eibrsvd1 = eibrsvd1;
  }

  public byte[] getEibcposn() {
    return this.eibcposn;
  }

  public void setEibcposn(byte[] eibcposn) {
    this.eibcposn = eibcposn;
  }

  public byte[] getEibcalen() {
    return this.eibcalen;
  }

  public void setEibcalen(byte[] eibcalen) {
    this.eibcalen = eibcalen;
  }

  /**
   * Single-byte getters return the signed value, so a wire byte of 0x7D and one of 0xF0 come back
   * as 125 and -16.
   */
  public byte getEibaid() {
    return this.eibaid;
  }

  public void setEibaid(byte eibaid) {
    this.eibaid = eibaid;
  }

  public byte[] getEibfn() {
    return this.eibfn;
  }

  public void setEibfn(byte[] eibfn) {
    this.eibfn = eibfn;
  }

  public byte[] getEibrcode() {
    return this.eibrcode;
  }

  public void setEibrcode(byte[] eibrcode) {
    this.eibrcode = eibrcode;
  }

  public byte[] getEibds() {
    return this.eibds;
  }

  /**
   * EIBDS is one of the three fields converted to EBCDIC in toByteArray(true), so the array set
   * here should hold ASCII text when that mode is used.
   */
  public void setEibds(byte[] eibds) {
    this.eibds = eibds;
  }

  public byte[] getEibreqid() {
    return this.eibreqid;
  }

  public void setEibreqid(byte[] eibreqid) {
    this.eibreqid = eibreqid;
  }

  public byte[] getEibrsrce() {
    return this.eibrsrce;
  }

  public void setEibrsrce(byte[] eibrsrce) {
    this.eibrsrce = eibrsrce;
  }

  public byte getEibsync() {
    return this.eibsync;
  }

  public void setEibsync(byte eibsync) {
    this.eibsync = eibsync;
  }

  public byte getEibfree() {
    return this.eibfree;
  }

  public void setEibfree(byte eibfree) {
    this.eibfree = eibfree;
  }

  public byte getEibrecv() {
    return this.eibrecv;
  }

  public void setEibrecv(byte eibrecv) {
    this.eibrecv = eibrecv;
  }

  public byte getEibsend() {
    return this.eibsend;
  }

  public void setEibsend(byte eibsend) {
    this.eibsend = eibsend;
  }

  public byte getEibatt() {
    return this.eibatt;
  }

  public void setEibatt(byte eibatt) {
    this.eibatt = eibatt;
  }

  public byte getEibeoc() {
    return this.eibeoc;
  }

  public void setEibeoc(byte eibeoc) {
    this.eibeoc = eibeoc;
  }

  public byte getEibfmh() {
    return this.eibfmh;
  }

  public void setEibfmh(byte eibfmh) {
    this.eibfmh = eibfmh;
  }

  public byte getEibcompl() {
    return this.eibcompl;
  }

  public void setEibcompl(byte eibcompl) {
    this.eibcompl = eibcompl;
  }

  public byte getEibsig() {
    return this.eibsig;
  }

  public void setEibsig(byte eibsig) {
    this.eibsig = eibsig;
  }

  public byte getEibconf() {
    return this.eibconf;
  }

  public void setEibconf(byte eibconf) {
    this.eibconf = eibconf;
  }

  public byte getEiberr() {
    return this.eiberr;
  }

  public void setEiberr(byte eiberr) {
    this.eiberr = eiberr;
  }

  public byte[] getEiberrcd() {
    return this.eiberrcd;
  }

  public void setEiberrcd(byte[] eiberrcd) {
    this.eiberrcd = eiberrcd;
  }

  public byte getEibsynrb() {
    return this.eibsynrb;
  }

  public void setEibsynrb(byte eibsynrb) {
    this.eibsynrb = eibsynrb;
  }

  public byte getEibnodat() {
    return this.eibnodat;
  }

  public void setEibnodat(byte eibnodat) {
    this.eibnodat = eibnodat;
  }

  public byte[] getEibresp() {
    return this.eibresp;
  }

  public void setEibresp(byte[] eibresp) {
    this.eibresp = eibresp;
  }

  public byte[] getEibresp2() {
    return this.eibresp2;
  }

  public void setEibresp2(byte[] eibresp2) {
    this.eibresp2 = eibresp2;
  }

  public byte getEibrldbk() {
    return this.eibrldbk;
  }

  /**
   * The last byte of the record; toByteArray writes nothing after it.
   */
  public void setEibrldbk(byte eibrldbk) {
    this.eibrldbk = eibrldbk;
  }
}
