package com.obvelor.lisa.remote.mainframe.pdu;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * Asks an agent which programs of its region are being recorded or virtualized; the reply
 * carries one entry per program.
 */
public class ProgramStatus extends AbstractMainframePDU {

    public static class ProgramEntry {

        private byte[] program = new byte[8];
        private ProgramUpdate.Programs.ProgramType programType;
        private ProgramUpdate.Programs.Mode mode;
        private int clientID;

        public ProgramEntry(String program, ProgramUpdate.Programs.ProgramType programType,
                ProgramUpdate.Programs.Mode mode, int clientID) {
            this.program = createFixedLengthString(program, this.program.length).getBytes();
            this.programType = programType;
            this.mode = mode;
            this.clientID = clientID;
        }

        public String getProgram() {
            return new String(this.program).trim();
        }

        public ProgramUpdate.Programs.ProgramType getProgramType() {
            return this.programType;
        }

        public ProgramUpdate.Programs.Mode getMode() {
            return this.mode;
        }

        public int getClientID() {
            return this.clientID;
        }
    }

    private ProgramEntry[] entries = new ProgramEntry[0];

    public ProgramStatus() {
        super(MsgType.ProgramStatus);
    }

    public ProgramStatus(byte[] inBuff, int length) {
        this(inBuff, length, false);
    }

    public ProgramStatus(byte[] inBuff, int length, boolean tryEBCDICConversion) {
        super(inBuff, length, tryEBCDICConversion);
        ByteArrayInputStream bais = new ByteArrayInputStream(inBuff, this.nbrBytesRead,
                getOrigPktLen() - this.nbrBytesRead);
        if (bais.available() >= 2) {
            short nbr = ByteBuffer.wrap(readBytes(bais, 2)).getShort();
            if (nbr < 0 || nbr * 14 > bais.available()) {
                throw new IllegalArgumentException("Invalid number of programs: " + nbr);
            }
            this.entries = new ProgramEntry[nbr];
            for (int i = 0; i < nbr; i++) {
                byte[] b = readBytes(bais, 8);
                ProgramUpdate.Programs.ProgramType type = ProgramUpdate.Programs.ProgramType.getType((byte) bais.read());
                ProgramUpdate.Programs.Mode mode = ProgramUpdate.Programs.Mode.getType((byte) bais.read());
                int client = ByteBuffer.wrap(readBytes(bais, 4)).getInt();
                this.entries[i] = new ProgramEntry(new String(tryEBCDICConversion ? toASCII(b) : b), type, mode, client);
            }
        }
        this.nbrBytesRead = getOrigPktLen();
    }

    @Override
    public byte[] toByteArray(boolean tryEBCDICConversion) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.writeBytes(super.toByteArray(tryEBCDICConversion));
        baos.writeBytes(ByteBuffer.allocate(2).putShort((short) this.entries.length).array());
        for (ProgramEntry e : this.entries) {
            baos.writeBytes(tryEBCDICConversion ? toEBCDIC(e.program) : e.program);
            baos.write(e.programType.getValue());
            baos.write(e.mode.getValue());
            baos.writeBytes(ByteBuffer.allocate(4).putInt(e.clientID).array());
        }
        return withLength(baos);
    }

    public ProgramEntry[] getEntries() {
        return this.entries.clone();
    }

    public void setEntries(ProgramEntry[] entries) {
        this.entries = entries.clone();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("(" + super.toString() + ", Nbr Pgms: " + this.entries.length);
        for (ProgramEntry e : this.entries) {
            sb.append(" (").append(new String(e.program)).append(", ").append(e.programType).append(", ")
                    .append(e.mode).append(')');
        }
        return sb.append(')').toString();
    }
}
