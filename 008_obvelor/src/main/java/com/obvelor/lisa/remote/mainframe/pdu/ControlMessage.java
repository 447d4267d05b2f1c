package com.obvelor.lisa.remote.mainframe.pdu;

import java.io.ByteArrayOutputStream;

/**
 * A control packet between the bridge and an LPAR agent (link id, keep-alive): the header and
 * its data bytes.
 */
public class ControlMessage extends AbstractMainframePDU {

    private byte[] data = new byte[0];

    public ControlMessage(MsgType msgType) {
        super(msgType);
    }

    public ControlMessage(byte[] inBuff, int length) {
        this(inBuff, length, false);
    }

    public ControlMessage(byte[] inBuff, int length, boolean tryEBCDICConversion) {
        super(inBuff, length, tryEBCDICConversion);
        this.data = new byte[getOrigPktLen() - this.nbrBytesRead];
        System.arraycopy(inBuff, this.nbrBytesRead, this.data, 0, this.data.length);
        this.nbrBytesRead = getOrigPktLen();
    }

    public byte[] getData() {
        return this.data;
    }

    public void setData(byte[] data) {
        this.data = data == null ? new byte[0] : data.clone();
    }

    @Override
    public byte[] toByteArray(boolean tryEBCDICConversion) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.writeBytes(super.toByteArray(tryEBCDICConversion));
        baos.writeBytes(this.data);
        return withLength(baos);
    }

    @Override
    public String toString() {
        return "(" + super.toString() + ", Data: " + byteArrayToHexString(this.data) + ")";
    }
}
