package com.obvelor.lisa.remote.mainframe.pdu;

import com.obvelor.lisa.remote.mainframe.pdu.AbstractMainframePDU.MsgType;
import com.obvelor.lisa.remote.mainframe.pdu.cicsimagecommand.FactoryCICSImageCommand;

/**
 * Builds the PDU of the message type found in a packet's header.
 */
public final class FactoryMainframePDU {

    private FactoryMainframePDU() {
    }

    public static AbstractMainframePDU getPDU(byte[] inBuff, int length) {
        return getPDU(inBuff, length, false);
    }

    /**
     * @throws IllegalArgumentException when the packet is too short or its length field is wrong
     */
    public static AbstractMainframePDU getPDU(byte[] inBuff, int length, boolean tryEBCDICConversion) {
        if (inBuff == null || length < AbstractMainframePDU.HEADER_LENGTH) {
            throw new IllegalArgumentException("Packet too short: " + length);
        }
        switch (MsgType.getType(inBuff[4])) {
        case SystemInformation:
            return new SystemInformation(inBuff, length, tryEBCDICConversion);
        case ConnectionList:
            return new ConnectionList(inBuff, length, tryEBCDICConversion);
        case ProgramList:
            return new ProgramList(inBuff, length, tryEBCDICConversion);
        case ProgramUpdate:
            return new ProgramUpdate(inBuff, length, tryEBCDICConversion);
        case ProgramStatus:
            return new ProgramStatus(inBuff, length, tryEBCDICConversion);
        case CICSImage:
            return FactoryCICSImageCommand.getCICSImage(inBuff, length, tryEBCDICConversion);
        case CONTROL_LINKID:
        case CONTROL_KEEPALIVE:
            return new ControlMessage(inBuff, length, tryEBCDICConversion);
        case ClientDisconnect:
        case AgentDisconnect:
            return new MainframePDUHeader(inBuff, length, tryEBCDICConversion);
        default:
            throw new IllegalArgumentException("Unknown message type: "
                    + AbstractMainframePDU.byteArrayToHexString(inBuff[4]));
        }
    }
}
