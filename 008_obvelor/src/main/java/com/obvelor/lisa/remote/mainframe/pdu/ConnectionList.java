package com.obvelor.lisa.remote.mainframe.pdu;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * Asks an agent for the connections defined in its CICS region; the reply carries their names
 * (4 characters each).
 */
public class ConnectionList extends AbstractMainframePDU {

    public static class Connections {

        private byte[] name = new byte[4];

        public Connections(String name) {
            this.name = createFixedLengthString(name, this.name.length).getBytes();
        }

        public String getName() {
            return new String(this.name).trim();
        }

        @Override
        public String toString() {
            return getName();
        }
    }

    private Connections[] connections = new Connections[0];

    public ConnectionList() {
        super(MsgType.ConnectionList);
    }

    public ConnectionList(byte[] inBuff, int length) {
        this(inBuff, length, false);
    }

    public ConnectionList(byte[] inBuff, int length, boolean tryEBCDICConversion) {
        super(inBuff, length, tryEBCDICConversion);
        ByteArrayInputStream bais = new ByteArrayInputStream(inBuff, this.nbrBytesRead,
                getOrigPktLen() - this.nbrBytesRead);
        if (bais.available() >= 2) {
            short nbr = ByteBuffer.wrap(readBytes(bais, 2)).getShort();
            if (nbr < 0 || nbr * 4 > bais.available()) {
                throw new IllegalArgumentException("Invalid number of connections: " + nbr);
            }
            this.connections = new Connections[nbr];
            for (int i = 0; i < nbr; i++) {
                byte[] b = readBytes(bais, 4);
                this.connections[i] = new Connections(new String(tryEBCDICConversion ? toASCII(b) : b));
            }
        }
        this.nbrBytesRead = getOrigPktLen();
    }

    @Override
    public byte[] toByteArray(boolean tryEBCDICConversion) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.writeBytes(super.toByteArray(tryEBCDICConversion));
        baos.writeBytes(ByteBuffer.allocate(2).putShort((short) this.connections.length).array());
        for (Connections c : this.connections) {
            baos.writeBytes(tryEBCDICConversion ? toEBCDIC(c.name) : c.name);
        }
        return withLength(baos);
    }

    public Connections[] getConnections() {
        return this.connections.clone();
    }

    public void setConnections(Connections[] connections) {
        this.connections = connections.clone();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("(" + super.toString() + ", Nbr Conns: " + this.connections.length);
        for (Connections c : this.connections) {
            sb.append(" <").append(new String(c.name)).append('>');
        }
        return sb.append(')').toString();
    }
}
