/*
 * Exposes the TCP payload bytes of a list of captured packets as one continuous byte stream,
 * packet after packet in list order. A cursor made of packetIndex and offset is shared by both
 * read methods and by available(), and it moves only when bytes are read or a packet is used up. A
 * packet is skipped, by moving to the next index and resetting offset to zero, when it has no TCP
 * header or its payload is empty or exhausted. Every list element is cast to PcapPacket.
 */
package com.obvelor.lisa.vse.stateful.protocol.pcap;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.jnetpcap.packet.JPacket;
import org.jnetpcap.packet.PcapPacket;
import org.jnetpcap.protocol.tcpip.Tcp;

/**
 * <p>
 * This InputStream reads the TCP payloads of its internal packet
 * collection in sequence. It is responsibility of the
 * user to configure this InputStream correctly (with the right packet
 * collection from the selected PCAP flow packets).
 * </p>
 * 
 * @see InputStream, Tcp
 */
public class PCAPInputStream extends InputStream {

    private List<JPacket> packets;
    /**
     * Cursor: the index of the packet being read and the number of its payload bytes already
     * returned; both start at zero.
     */
    private int packetIndex;
    private int offset;

    /**
     * One Tcp header object is reused. jnetpcap's hasHeader binds it to the packet just tested, so
     * each payload length or offset read below follows a hasHeader call on that same packet.
     */
    private Tcp tcp = new Tcp();

    /**
     * The list is stored as given, not copied, so later changes to it show up in the stream.
     */
    PCAPInputStream(List<JPacket> packets) {
        this.packets = packets;
    }

    /*
     * (non-Javadoc)
     * @see java.io.InputStream#read()
     */
    public synchronized int read() throws IOException {
        int byteValue = -1;

        while (this.packetIndex < this.packets.size()) {
            PcapPacket packet = (PcapPacket) this.packets.get(this.packetIndex);
            if (packet.hasHeader(tcp) == false) {
                this.packetIndex ++;
                this.offset = 0;
                continue;
            }
            int length = this.tcp.getPayloadLength();
            if (length <= this.offset) {
                this.packetIndex ++;
                this.offset = 0;
                continue;
            }
            int index = this.tcp.getPayloadOffset() + this.offset;
            byte c = packet.getByte(index);
            // Masking yields 0 to 255, so a payload byte of 0xFF returns 255 rather than the -1
            // that signals end of stream.
            byteValue = c & 0xff;
            this.offset ++;
            break;
        }

        return byteValue;
    }

    /*
     * (non-Javadoc)
     * @see java.io.InputStream#read(byte[], int, int)
     */
    public synchronized int read(byte b[], int off, int len)
            throws IOException {
        if (b == null) {
            throw new NullPointerException();
        } else if ((off < 0) || (len < 0) || (len > b.length - off)) {
            throw new IndexOutOfBoundsException();
        } else if (len == 0) {
            return 0;
        }

        // The byte count is fixed up front from available(). With len 10 and 4 bytes left, count
        // is 4 and exactly 4 bytes are copied. With nothing left, count becomes -1, the loop is
        // skipped and -1 is returned.
        int available = available();
        available = (available == 0) ? -1 : available;
        int count = Math.min(len, available);
        int i = 0;

        while ((count != -1) && (this.packetIndex < this.packets.size())) {
            PcapPacket packet = (PcapPacket) this.packets.get(this.packetIndex);
            if (packet.hasHeader(tcp) == false) {
                this.packetIndex ++;
                this.offset = 0;
                continue;
            }
            int length = this.tcp.getPayloadLength();
            if (length <= this.offset) {
                this.packetIndex ++;
                this.offset = 0;
                continue;
            }
            int index = this.tcp.getPayloadOffset() + this.offset;
            byte c = packet.getByte(index);
            b[off + (i ++)] = c;
            this.offset ++;
            if (i == count) {
                break;
            }
        }

        return count;
    }

    /*
     * (non-Javadoc)
     * @see java.io.InputStream#available()
     */
    public synchronized int available() throws IOException {
        int bytesAvailable = 0;
        final int PACKETS_SIZE = this.packets.size();

        // Sums what the current packet still holds plus the whole payload of every later TCP
        // packet. A current payload of 100 at offset 30, followed by payloads of 50 and 20, gives
        // 70 + 70 = 140.
        if (packetIndex < PACKETS_SIZE) {
            PcapPacket packet = (PcapPacket) this.packets.get(this.packetIndex);
            if (packet.hasHeader(tcp) == true) {
                int length = this.tcp.getPayloadLength();
                if ((length > 0) && (this.offset < length)) {
                    bytesAvailable += length - offset;
                }
            }

            for (int i = this.packetIndex + 1; i < PACKETS_SIZE; ++ i) {
                packet = (PcapPacket) this.packets.get(i);
                if (packet.hasHeader(tcp) == true) {
                    int length = this.tcp.getPayloadLength();
                    bytesAvailable += length;
                }
            }
        }

        return bytesAvailable;
    }
    
}
