package com.obvelor.lisa.remote.mainframe.pdu;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * Asks an agent for at most a number of the programs of its region whose names start with a
 * prefix; the reply carries the names (8 characters each).
 */
public class ProgramList extends AbstractMainframePDU {

    private byte[] prefix = new byte[8];
    private short maxNbr;
    private String[] programs = new String[0];

    public ProgramList() {
        super(MsgType.ProgramList);
        this.prefix = createFixedLengthString("", this.prefix.length).getBytes();
    }

    public ProgramList(byte[] inBuff, int length) {
        this(inBuff, length, false);
    }

    public ProgramList(byte[] inBuff, int length, boolean tryEBCDICConversion) {
        super(inBuff, length, tryEBCDICConversion);
        ByteArrayInputStream bais = new ByteArrayInputStream(inBuff, this.nbrBytesRead,
                getOrigPktLen() - this.nbrBytesRead);
        if (bais.available() < this.prefix.length + 4) {
            throw new IllegalArgumentException("Program list packet too short: " + getOrigPktLen());
        }
        this.prefix = readBytes(bais, this.prefix.length);
        if (tryEBCDICConversion) {
            this.prefix = toASCII(this.prefix);
        }
        this.maxNbr = ByteBuffer.wrap(readBytes(bais, 2)).getShort();
        short nbr = ByteBuffer.wrap(readBytes(bais, 2)).getShort();
        if (nbr < 0 || nbr * 8 > bais.available()) {
            throw new IllegalArgumentException("Invalid number of programs: " + nbr);
        }
        this.programs = new String[nbr];
        for (int i = 0; i < nbr; i++) {
            byte[] b = readBytes(bais, 8);
            this.programs[i] = new String(tryEBCDICConversion ? toASCII(b) : b).trim();
        }
        this.nbrBytesRead = getOrigPktLen();
    }

    @Override
    public byte[] toByteArray(boolean tryEBCDICConversion) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.writeBytes(super.toByteArray(tryEBCDICConversion));
        baos.writeBytes(tryEBCDICConversion ? toEBCDIC(this.prefix) : this.prefix);
        baos.writeBytes(ByteBuffer.allocate(4).putShort(this.maxNbr).putShort((short) this.programs.length).array());
        for (String p : this.programs) {
            byte[] b = createFixedLengthString(p, 8).getBytes();
            baos.writeBytes(tryEBCDICConversion ? toEBCDIC(b) : b);
        }
        return withLength(baos);
    }

    public String getPrefix() {
        return new String(this.prefix).trim();
    }

    public void setPrefix(String prefix) {
        this.prefix = createFixedLengthString(prefix, this.prefix.length).getBytes();
    }

    public int getMaxNbr() {
        return this.maxNbr;
    }

    public void setMaxNbr(int maxNbr) {
        this.maxNbr = (short) Math.min(Math.max(maxNbr, 0), Short.MAX_VALUE);
    }

    public String[] getPrograms() {
        return this.programs.clone();
    }

    public void setPrograms(String[] programs) {
        this.programs = programs.clone();
    }

    @Override
    public String toString() {
        return "(" + super.toString() + ", Prefix: <" + new String(this.prefix) + ">, Max: " + this.maxNbr
                + ", Programs: " + String.join(" ", this.programs) + ")";
    }
}
