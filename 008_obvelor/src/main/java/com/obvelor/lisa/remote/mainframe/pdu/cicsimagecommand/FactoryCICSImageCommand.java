package com.obvelor.lisa.remote.mainframe.pdu.cicsimagecommand;

import com.obvelor.lisa.remote.mainframe.pdu.cicsimagecommand.AbstractCICSImageCommand.CICSCommandType;
import com.obvelor.lisa.remote.mainframe.pdu.cicsimagecommand.AbstractCICSImageCommand.LisaFunctionType;

public final class FactoryCICSImageCommand {

    private FactoryCICSImageCommand() {
    }

    public static AbstractCICSImageCommand getCICSImage(byte[] inBuff, int length) {
        return getCICSImage(inBuff, length, false);
    }

    public static AbstractCICSImageCommand getCICSImage(byte[] inBuff, int length, boolean tryEBCDICConversion) {
        return new CICSImageCommand(inBuff, length, tryEBCDICConversion);
    }

    public static AbstractCICSImageCommand getCICSImage(LisaFunctionType functionType, CICSCommandType commandType) {
        return new CICSImageCommand(functionType, commandType);
    }
}
