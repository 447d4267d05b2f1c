/*
 * Parses and builds the fixed-layout body of a FREE command image: a 4-byte eye catcher,
 * correlation ID, conversation ID, state and transaction ID, then an 8-byte partner, placed after
 * the header handled by the superclass. The parsing constructor reads these fields in that order
 * and toByteArray writes them in the same order, so the two must change together. With convert
 * set, text fields are translated between EBCDIC and ASCII on the way in and out.
 */
package com.obvelor.lisa.remote.mainframe.pdu.cicsimagedata;

import com.obvelor.lisa.remote.mainframe.pdu.AbstractMainframePDU;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * Image data for a FREE command, carrying the correlation ID, conversation ID,
 * state, transaction ID and partner.
 */
public class FreeCommandData extends AbstractCICSImageData
{
    public static final String copyrightNotice = "Copyright 2013 Example Corp.  All rights reserved";

    // CMFR in EBCDIC = 0xC3D4C6D9
    private static final String EYE_CATCHER = "CMFR";

    private byte[] eyeCatcher = new byte[4];

    private byte[] correlationID = new byte[4];

    private byte[] convID = new byte[4];

    private byte[] state = new byte[4];

    private byte[] transID = new byte[4];
    
    private byte[] partner = new byte[8];
    
    public FreeCommandData(ImageFlag imageFlag)
    {
        super(CICSDataType.FREE, imageFlag);

        // The eye catcher is kept in ASCII form here; toByteArray(true) turns it into EBCDIC when
        // writing.
        System.arraycopy(EYE_CATCHER.getBytes(),
                            0,
                            eyeCatcher,
                            0,
                            EYE_CATCHER.length());
    }

    public FreeCommandData(byte[] inBuff, int offset)
    {
        this(inBuff, offset, false);
    }
    
    public FreeCommandData(byte[] inBuff, int offset, boolean convert)
    {
        super(inBuff, offset, convert);

        // The body starts 14 bytes past the offset, so the stream is bounded to the declared
        // length minus those bytes; if the input is short, the later reads get fewer bytes and
        // those fields keep their zero fill.
        ByteArrayInputStream bais = new ByteArrayInputStream(inBuff,
                                                             offset + 14,
                                                             (getLength() - 14));

        bais.read(eyeCatcher, 0, eyeCatcher.length);
        if (convert) {
            eyeCatcher = AbstractMainframePDU.toASCII(eyeCatcher);
        }

        // Correlation ID and state are treated as binary and never converted; only the
        // conversation ID, transaction ID and partner are translated.
        bais.read(correlationID, 0, correlationID.length);
        bais.read(convID, 0, convID.length);
        bais.read(state, 0, state.length);
        bais.read(transID, 0, transID.length);
        bais.read(partner, 0, partner.length);
        if (convert) {
            convID = AbstractMainframePDU.toASCII(convID);
            transID = AbstractMainframePDU.toASCII(transID);
            partner = AbstractMainframePDU.toASCII(partner);
        }
    }

    @Override
    public byte[] toByteArray() {
        return toByteArray(false);
    }
    
    @Override
    public byte[] toByteArray(boolean convert)
    {
        byte[] hdrBuffer = super.toByteArray(convert);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        baos.write(hdrBuffer, 0, hdrBuffer.length);

        baos.write(convert ? AbstractMainframePDU.toEBCDIC(eyeCatcher) : eyeCatcher, 0, eyeCatcher.length);
        baos.write(correlationID, 0, correlationID.length);
        baos.write(convert ? AbstractMainframePDU.toEBCDIC(convID) : convID, 0, convID.length);
        baos.write(state, 0, state.length);
        baos.write(convert ? AbstractMainframePDU.toEBCDIC(transID) : transID, 0, transID.length);

        baos.write(convert ? AbstractMainframePDU.toEBCDIC(partner) : partner, 0, partner.length);
        
        // The total size is written big-endian over the first four bytes of the output, replacing
        // that part of the superclass header; with a 14-byte header and the 28-byte body the
        // result is 42 bytes, so those bytes become 00 00 00 2A.
        ByteBuffer sizeBuffer = ByteBuffer.allocate(4);
        sizeBuffer.putInt(baos.size());

        byte[] retBuffer = new byte[baos.size()];

        System.arraycopy(baos.toByteArray(), 0, retBuffer, 0, baos.size());
        System.arraycopy(sizeBuffer.array(), 0, retBuffer, 0, 4);

        return retBuffer;
    }

    public byte[] getState()
    {
        return AbstractMainframePDU.getByteArray(state);
    }

    public void setState(byte[] state)
    {
        AbstractMainframePDU.setByteArray(this.state, state);
    }

    public byte[] getConvID()
    {
        return AbstractMainframePDU.getByteArray(convID);
    }

    public void setConvID(byte[] convID)
    {
        AbstractMainframePDU.setByteArray(this.convID, convID);
    }

    public byte[] getCorrelationID() {
        return AbstractMainframePDU.getByteArray(correlationID);
    }
    
    public void setCorrelationID(byte[] correlationID) {
        AbstractMainframePDU.setByteArray(this.correlationID, correlationID);
    }

    public byte[] getTransactionID()
    {
        return AbstractMainframePDU.getByteArray(transID);
    }

    public void setTransactionID(byte[] transID)
    {
        AbstractMainframePDU.setByteArray(this.transID, transID);
    }

    /**
     * Partner is the only 8-byte field, and it is the last one in both the read and write order.
     */
    public byte[] getPartner() {
        return AbstractMainframePDU.getByteArray(partner);
    }
    
    public void setPartner(byte[] partner) {
        AbstractMainframePDU.setByteArray(this.partner, partner);
    }
}
