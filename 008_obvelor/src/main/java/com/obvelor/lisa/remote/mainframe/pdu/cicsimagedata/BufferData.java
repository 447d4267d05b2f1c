package com.obvelor.lisa.remote.mainframe.pdu.cicsimagedata;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * A data record whose data are the program's bytes (a COMMAREA, a container, the data of a SEND
 * or RECEIVE), never converted.
 */
public class BufferData extends AbstractCICSImageData {

    private byte[] data = new byte[0];

    public BufferData(CICSDataType dataType, ImageFlag imageFlag, byte[] data) {
        super(dataType, imageFlag);
        this.data = data == null ? new byte[0] : data.clone();
    }

    public BufferData(byte[] inBuff, int offset, boolean convert) {
        super(inBuff, offset, convert);
        this.data = new byte[getLength() - HEADER_LENGTH];
        System.arraycopy(inBuff, offset + HEADER_LENGTH, this.data, 0, this.data.length);
    }

    public byte[] getData() {
        return this.data.clone();
    }

    @Override
    public byte[] toByteArray(boolean convert) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.writeBytes(super.toByteArray(convert));
        baos.writeBytes(this.data);
        byte[] ret = baos.toByteArray();
        ByteBuffer.wrap(ret).putInt(ret.length);
        return ret;
    }
}
