package com.obvelor.lisa.remote.mainframe.pdu;

/**
 * A packet that is only the common header, such as a client or agent disconnect.
 */
public class MainframePDUHeader extends AbstractMainframePDU {

    public MainframePDUHeader(MsgType msgType) {
        super(msgType);
    }

    public MainframePDUHeader(byte[] inBuff, int length) {
        this(inBuff, length, false);
    }

    public MainframePDUHeader(byte[] inBuff, int length, boolean tryEBCDICConversion) {
        super(inBuff, length, tryEBCDICConversion);
        this.nbrBytesRead = getOrigPktLen();
    }

    @Override
    public String toString() {
        return "(" + super.toString() + ")";
    }
}
