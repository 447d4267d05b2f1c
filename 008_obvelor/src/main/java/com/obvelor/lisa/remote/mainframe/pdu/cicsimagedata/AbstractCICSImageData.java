package com.obvelor.lisa.remote.mainframe.pdu.cicsimagedata;

import com.obvelor.lisa.remote.mainframe.pdu.AbstractMainframePDU;

import java.nio.ByteBuffer;

/**
 * One data record of a CICS image: a 14-byte header (record length including the header (4),
 * data type (1), image flag (1), name (8)) and the record's data.
 */
public abstract class AbstractCICSImageData {

    public static final int HEADER_LENGTH = 14;

    public enum CICSDataType {
        NONE((byte) 0),
        COMMAREA((byte) 1),
        CONTAINER((byte) 2),
        DATA((byte) 3),
        FREE((byte) 4);

        private final byte dataType;

        private CICSDataType(byte code) {
            this.dataType = code;
        }

        public byte getValue() {
            return this.dataType;
        }

        public static CICSDataType getType(byte value) {
            for (CICSDataType v : values()) {
                if (v.getValue() == value) {
                    return v;
                }
            }
            return NONE;
        }
    }

    /**
     * Whether the record was taken before the command ran (what was sent to it) or after it (what
     * came back).
     */
    public enum ImageFlag {
        BEFORE((byte) 1),
        AFTER((byte) 2);

        private final byte imageFlag;

        private ImageFlag(byte code) {
            this.imageFlag = code;
        }

        public byte getValue() {
            return this.imageFlag;
        }

        public static ImageFlag getType(byte value) {
            return value == AFTER.imageFlag ? AFTER : BEFORE;
        }
    }

    private final CICSDataType dataType;
    private final ImageFlag imageFlag;
    private byte[] name = new byte[8];
    private int length;

    protected AbstractCICSImageData(CICSDataType dataType, ImageFlag imageFlag) {
        this.dataType = dataType;
        this.imageFlag = imageFlag;
        this.name = AbstractMainframePDU.createFixedLengthString("", this.name.length).getBytes();
    }

    protected AbstractCICSImageData(byte[] inBuff, int offset, boolean convert) {
        if (offset < 0 || offset + HEADER_LENGTH > inBuff.length) {
            throw new IllegalArgumentException("CICS image data record too short at " + offset);
        }
        ByteBuffer bb = ByteBuffer.wrap(inBuff, offset, HEADER_LENGTH);
        this.length = bb.getInt();
        if (this.length < HEADER_LENGTH || offset + this.length > inBuff.length) {
            throw new IllegalArgumentException("Invalid CICS image data length: " + this.length);
        }
        this.dataType = CICSDataType.getType(bb.get());
        this.imageFlag = ImageFlag.getType(bb.get());
        bb.get(this.name);
        if (convert) {
            this.name = AbstractMainframePDU.toASCII(this.name);
        }
    }

    /**
     * @return the record length, header included, as read
     */
    public int getLength() {
        return this.length;
    }

    public CICSDataType getDataType() {
        return this.dataType;
    }

    public ImageFlag getImageFlag() {
        return this.imageFlag;
    }

    public String getName() {
        return new String(this.name).trim();
    }

    public void setName(String name) {
        this.name = AbstractMainframePDU.createFixedLengthString(name, this.name.length).getBytes();
    }

    public byte[] toByteArray() {
        return toByteArray(false);
    }

    /**
     * @return the header; subclasses append their data and set the length in the first 4 bytes
     */
    public byte[] toByteArray(boolean convert) {
        ByteBuffer bb = ByteBuffer.allocate(HEADER_LENGTH);
        bb.putInt(HEADER_LENGTH);
        bb.put(this.dataType.getValue());
        bb.put(this.imageFlag.getValue());
        bb.put(convert ? AbstractMainframePDU.toEBCDIC(this.name) : this.name, 0, this.name.length);
        return bb.array();
    }
}
