package com.obvelor.lisa.remote.mainframe.pdu;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

/**
 * Common header of the packets exchanged between the clients, the mainframe bridge and the LPAR
 * agents: packet length (4, includes itself), message type (1), link id (2), client id (4),
 * correlation id (4), agent system id (4) and agent application id (8). Text fields are EBCDIC
 * on the LPAR side.
 */
public abstract class AbstractMainframePDU {

    public static final String copyrightNotice = "Copyright 2013 Acme Systems.  All rights reserved";

    public static final int HEADER_LENGTH = 27;

    public enum MsgType {
        NONE((byte) 0),
        SystemInformation((byte) 1),
        ConnectionList((byte) 2),
        ProgramList((byte) 3),
        ProgramUpdate((byte) 4),
        ProgramStatus((byte) 5),
        CICSImage((byte) 6),
        ClientDisconnect((byte) 7),
        AgentDisconnect((byte) 8),
        CONTROL_LINKID((byte) 0x70),
        CONTROL_KEEPALIVE((byte) 0x71);

        private final byte msgType;

        private MsgType(byte code) {
            this.msgType = code;
        }

        public byte getValue() {
            return this.msgType;
        }

        public static MsgType getType(byte value) {
            for (MsgType v : values()) {
                if (v.getValue() == value) {
                    return v;
                }
            }
            return NONE;
        }
    }

    private MsgType msgType;
    private byte[] linkID = new byte[2];
    private int clientID;
    private int correlationID;
    private byte[] agentSysID = new byte[4];
    private byte[] agentApplID = new byte[8];
    private int origPktLen;

    protected int nbrBytesRead;

    protected AbstractMainframePDU(MsgType msgType) {
        this.msgType = msgType;
        this.agentSysID = createFixedLengthString("", this.agentSysID.length).getBytes();
        this.agentApplID = createFixedLengthString("", this.agentApplID.length).getBytes();
    }

    protected AbstractMainframePDU(byte[] inBuff, int length) {
        this(inBuff, length, false);
    }

    protected AbstractMainframePDU(byte[] inBuff, int length, boolean tryEBCDICConversion) {
        if (inBuff == null || length < HEADER_LENGTH || length > inBuff.length) {
            throw new IllegalArgumentException("Invalid packet length: " + length);
        }
        ByteBuffer bb = ByteBuffer.wrap(inBuff, 0, length);
        this.origPktLen = bb.getInt();
        if (this.origPktLen < HEADER_LENGTH || this.origPktLen > length) {
            throw new IllegalArgumentException("Invalid packet length: " + this.origPktLen);
        }
        this.msgType = MsgType.getType(bb.get());
        bb.get(this.linkID);
        this.clientID = bb.getInt();
        this.correlationID = bb.getInt();
        bb.get(this.agentSysID);
        bb.get(this.agentApplID);
        if (tryEBCDICConversion) {
            this.agentSysID = toASCII(this.agentSysID);
            this.agentApplID = toASCII(this.agentApplID);
        }
        this.nbrBytesRead = HEADER_LENGTH;
    }

    /**
     * @return the header, its first four bytes holding the packet length
     */
    public byte[] toByteArray() {
        return toByteArray(false);
    }

    public byte[] toByteArray(boolean tryEBCDICConversion) {
        ByteBuffer bb = ByteBuffer.allocate(HEADER_LENGTH);
        bb.putInt(HEADER_LENGTH);
        bb.put(this.msgType.getValue());
        bb.put(this.linkID, 0, 2);
        bb.putInt(this.clientID);
        bb.putInt(this.correlationID);
        bb.put(tryEBCDICConversion ? toEBCDIC(this.agentSysID) : this.agentSysID, 0, this.agentSysID.length);
        bb.put(tryEBCDICConversion ? toEBCDIC(this.agentApplID) : this.agentApplID, 0, this.agentApplID.length);
        return bb.array();
    }

    protected static byte[] withLength(ByteArrayOutputStream baos) {
        byte[] ret = baos.toByteArray();
        ByteBuffer.wrap(ret).putInt(ret.length);
        return ret;
    }

    protected static byte[] readBytes(ByteArrayInputStream bais, int len) {
        byte[] b = new byte[len];
        bais.read(b, 0, len);
        return b;
    }

    public MsgType getMsgType() {
        return this.msgType;
    }

    public int getOrigPktLen() {
        return this.origPktLen;
    }

    public byte[] getLinkID() {
        return this.linkID;
    }

    public void setLinkID(byte[] linkID) {
        this.linkID = new byte[2];
        System.arraycopy(linkID, 0, this.linkID, 0, Math.min(2, linkID.length));
    }

    public int getClientID() {
        return this.clientID;
    }

    public void setClientID(int clientID) {
        this.clientID = clientID;
    }

    public int getCorrelationID() {
        return this.correlationID;
    }

    public void setCorrelationID(int correlationID) {
        this.correlationID = correlationID;
    }

    public String getAgentSysID() {
        return new String(this.agentSysID).trim();
    }

    public void setAgentSysID(String agentSysID) {
        this.agentSysID = createFixedLengthString(agentSysID, this.agentSysID.length).getBytes();
    }

    public String getAgentApplID() {
        return new String(this.agentApplID).trim();
    }

    public void setAgentApplID(String agentApplID) {
        this.agentApplID = createFixedLengthString(agentApplID, this.agentApplID.length).getBytes();
    }

    @Override
    public String toString() {
        return "Type: " + this.msgType + ", Link ID: " + byteArrayToHexString(this.linkID) + ", Client ID: "
                + this.clientID + ", Correlation ID: " + this.correlationID + ", Agent Sys ID: <"
                + new String(this.agentSysID) + ">, Agent Appl ID: <" + new String(this.agentApplID) + ">";
    }

    /**
     * @return a copy of the bytes
     */
    public static byte[] getByteArray(byte[] field) {
        return field.clone();
    }

    /**
     * Copies the value into the fixed-size field, zero filling or cutting it to the field's size.
     */
    public static void setByteArray(byte[] field, byte[] value) {
        java.util.Arrays.fill(field, (byte) 0);
        if (value != null) {
            System.arraycopy(value, 0, field, 0, Math.min(field.length, value.length));
        }
    }

    /**
     * @return the text cut or padded with blanks to the length; null gives blanks
     */
    public static String createFixedLengthString(String s, int length) {
        StringBuilder sb = new StringBuilder(s == null ? "" : s);
        if (sb.length() > length) {
            sb.setLength(length);
        }
        while (sb.length() < length) {
            sb.append(' ');
        }
        return sb.toString();
    }

    private static Charset codePage() {
        return Charset.forName(System.getProperty("lisa.broker.mainframe.code.page", "Cp037"));
    }

    public static byte[] toASCII(byte[] ebcdic) {
        return new String(ebcdic, codePage()).getBytes();
    }

    public static byte[] toEBCDIC(byte[] ascii) {
        return new String(ascii).getBytes(codePage());
    }

    /**
     * @return an element of the name holding the bytes in hex
     */
    public static String formatXMLString(String name, byte[] value) {
        return "<" + name + ">" + byteArrayToHexString(value) + "</" + name + ">";
    }

    public static String formatXMLString(String name, byte value) {
        return formatXMLString(name, new byte[] { value });
    }

    public static String byteArrayToHexString(byte b) {
        return byteArrayToHexString(new byte[] { b });
    }

    public static String byteArrayToHexString(byte[] b) {
        StringBuilder sb = new StringBuilder();
        if (b != null) {
            for (byte x : b) {
                sb.append(Character.toUpperCase(Character.forDigit((x >> 4) & 0xF, 16)));
                sb.append(Character.toUpperCase(Character.forDigit(x & 0xF, 16)));
            }
        }
        return sb.toString();
    }

    public static byte[] hexStringToByteArray(String s) {
        String h = s == null ? "" : s.trim();
        if (h.length() % 2 != 0) {
            h = "0" + h;
        }
        byte[] ret = new byte[h.length() / 2];
        for (int i = 0; i < ret.length; i++) {
            int hi = Character.digit(h.charAt(2 * i), 16);
            int lo = Character.digit(h.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                throw new IllegalArgumentException("Not a hex string: " + s);
            }
            ret[i] = (byte) ((hi << 4) | lo);
        }
        return ret;
    }

    /**
     * @return the bytes of the hex text right-aligned in an array of the length (zero filled on
     *         the left, leading bytes dropped when longer)
     */
    public static byte[] hexStringToByteArray(String s, int length) {
        byte[] b = hexStringToByteArray(s);
        byte[] ret = new byte[length];
        int n = Math.min(length, b.length);
        System.arraycopy(b, b.length - n, ret, length - n, n);
        return ret;
    }
}
