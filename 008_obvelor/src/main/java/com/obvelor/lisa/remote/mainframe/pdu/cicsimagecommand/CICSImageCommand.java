package com.obvelor.lisa.remote.mainframe.pdu.cicsimagecommand;

public class CICSImageCommand extends AbstractCICSImageCommand {

    public CICSImageCommand(LisaFunctionType functionType, CICSCommandType commandType) {
        super(functionType, commandType);
    }

    public CICSImageCommand(byte[] inBuff, int length, boolean tryEBCDICConversion) {
        super(inBuff, length, tryEBCDICConversion);
    }
}
