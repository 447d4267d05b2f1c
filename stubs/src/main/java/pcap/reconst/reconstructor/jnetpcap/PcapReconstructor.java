/*
 * Stand-in for pcap.reconst.reconstructor.jnetpcap.PcapReconstructor (the pcap-reconst TCP reassembler,
 * not served by any registry; the real one reads through the native jNetPcap library). This one reads the
 * capture file itself: libpcap files (either byte order, micro- or nanosecond) and pcapng files, with
 * Ethernet (and 802.1Q), Linux cooked (v1, v2), BSD loopback or raw IP frames, IPv4 and IPv6, and keeps the
 * TCP segments that pass the filter. The filter understands the tcpdump primitives "host A", "port N",
 * "src|dst host A", "src|dst port N", joined by "&&"/"and", "||"/"or", negated by "!"/"not", with
 * parentheses. The client of a connection is the side that sent the first SYN, else the sender of the
 * connection's first packet. Connections come back in the order of their first packet.
 */
package pcap.reconst.reconstructor.jnetpcap;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import pcap.reconst.beans.TcpConnection;
import pcap.reconst.reconstructor.TcpReassembler;

public class PcapReconstructor {
    private String filter;

    public PcapReconstructor() {
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public Map<TcpConnection, TcpReassembler> reconstruct(String file) throws IOException {
        Filter f = Filter.parse(filter);
        Map<String, TcpConnection> byEndpoints = new HashMap<String, TcpConnection>();
        Map<TcpConnection, TcpReassembler> out = new LinkedHashMap<TcpConnection, TcpReassembler>();
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            Reader reader = Reader.open(in);
            Frame frame;
            while ((frame = reader.next()) != null) {
                Segment s = Segment.decode(frame.linkType, frame.data);
                if (s == null || !f.accepts(s)) {
                    continue;
                }
                String a = s.srcAddr + "|" + s.srcPort;
                String b = s.dstAddr + "|" + s.dstPort;
                String key = a.compareTo(b) < 0 ? a + "#" + b : b + "#" + a;
                TcpConnection conn = byEndpoints.get(key);
                if (conn == null) {
                    // the first packet's sender is the client, unless it is the server answering a SYN
                    boolean senderIsClient = !(s.syn && s.ack);
                    conn = senderIsClient ? new TcpConnection(s.srcAddr, s.srcPort, s.dstAddr, s.dstPort)
                            : new TcpConnection(s.dstAddr, s.dstPort, s.srcAddr, s.srcPort);
                    byEndpoints.put(key, conn);
                    out.put(conn, new TcpReassembler());
                }
                boolean fromClient = s.srcAddr.equals(conn.getClientAddress()) && s.srcPort == conn.getClientPort();
                out.get(conn).addSegment(fromClient, s.seq, s.payload, s.syn);
            }
        }
        return out;
    }

    /** One captured frame and its link type. */
    private static final class Frame {
        final int linkType;
        final byte[] data;

        Frame(int linkType, byte[] data) {
            this.linkType = linkType;
            this.data = data;
        }
    }

    /** Reads frames from a libpcap or pcapng file. */
    private abstract static class Reader {
        protected final DataInputStream in;
        protected boolean little;

        Reader(DataInputStream in) {
            this.in = in;
        }

        abstract Frame next() throws IOException;

        static Reader open(DataInputStream in) throws IOException {
            int magic = in.readInt();
            switch (magic) {
            case 0xA1B2C3D4:
            case 0xA1B23C4D:
                return new PcapReader(in, false);
            case 0xD4C3B2A1:
            case 0x4D3CB2A1:
                return new PcapReader(in, true);
            case 0x0A0D0D0A:
                return new PcapNgReader(in);
            default:
                throw new IOException("Not a pcap or pcapng file (magic 0x" + Integer.toHexString(magic) + ")");
            }
        }

        int int32() throws IOException {
            int v = in.readInt();
            return little ? Integer.reverseBytes(v) : v;
        }

        int int16() throws IOException {
            int v = in.readUnsignedShort();
            return little ? ((v & 0xFF) << 8) | (v >> 8) : v;
        }

        byte[] bytes(int n) throws IOException {
            if (n < 0 || n > (64 << 20)) {
                throw new IOException("Bad record length " + n);
            }
            byte[] b = new byte[n];
            in.readFully(b);
            return b;
        }
    }

    private static final class PcapReader extends Reader {
        private final int linkType;

        PcapReader(DataInputStream in, boolean little) throws IOException {
            super(in);
            this.little = little;
            int16(); // version major
            int16(); // version minor
            int32(); // thiszone
            int32(); // sigfigs
            int32(); // snaplen
            linkType = int32() & 0xFFFF;
        }

        Frame next() throws IOException {
            try {
                int32(); // seconds
            } catch (EOFException e) {
                return null;
            }
            int32(); // fraction
            int capLen = int32();
            int32(); // original length
            return new Frame(linkType, bytes(capLen));
        }
    }

    private static final class PcapNgReader extends Reader {
        private final List<Integer> interfaces = new ArrayList<Integer>();
        private boolean first = true;

        PcapNgReader(DataInputStream in) {
            super(in);
        }

        Frame next() throws IOException {
            while (true) {
                int type;
                if (first) {
                    type = 0x0A0D0D0A;
                    first = false;
                } else {
                    try {
                        type = int32();
                    } catch (EOFException e) {
                        return null;
                    }
                }
                if (type == 0x0A0D0D0A) {
                    int rawLen = in.readInt();
                    int bom = in.readInt();
                    little = bom == 0x4D3C2B1A;
                    int len = little ? Integer.reverseBytes(rawLen) : rawLen;
                    bytes(len - 12);
                    interfaces.clear();
                    continue;
                }
                int len = int32();
                byte[] body = bytes(len - 12);
                int32(); // trailing length
                if (type == 1) {
                    interfaces.add(u16(body, 0));
                } else if (type == 6 && body.length >= 20) {
                    int ifc = u32(body, 0);
                    int capLen = u32(body, 12);
                    byte[] data = new byte[Math.max(0, Math.min(capLen, body.length - 20))];
                    System.arraycopy(body, 20, data, 0, data.length);
                    return new Frame(ifc < interfaces.size() ? interfaces.get(ifc) : 1, data);
                } else if (type == 3 && body.length >= 4) {
                    byte[] data = new byte[body.length - 4];
                    System.arraycopy(body, 4, data, 0, data.length);
                    return new Frame(interfaces.isEmpty() ? 1 : interfaces.get(0), data);
                }
            }
        }

        private int u16(byte[] b, int o) {
            return little ? (b[o] & 0xFF) | (b[o + 1] & 0xFF) << 8 : (b[o] & 0xFF) << 8 | (b[o + 1] & 0xFF);
        }

        private int u32(byte[] b, int o) {
            return little ? (b[o] & 0xFF) | (b[o + 1] & 0xFF) << 8 | (b[o + 2] & 0xFF) << 16 | (b[o + 3] & 0xFF) << 24
                    : (b[o] & 0xFF) << 24 | (b[o + 1] & 0xFF) << 16 | (b[o + 2] & 0xFF) << 8 | (b[o + 3] & 0xFF);
        }
    }

    /** A decoded TCP segment. */
    private static final class Segment {
        String srcAddr, dstAddr;
        int srcPort, dstPort;
        long seq;
        boolean syn, ack;
        byte[] payload;

        static Segment decode(int linkType, byte[] d) {
            int off;
            int etherType;
            switch (linkType) {
            case 1: // Ethernet
                if (d.length < 14) {
                    return null;
                }
                off = 12;
                etherType = u16(d, off);
                off += 2;
                while ((etherType == 0x8100 || etherType == 0x88A8) && d.length >= off + 4) {
                    etherType = u16(d, off + 2);
                    off += 4;
                }
                break;
            case 113: // Linux cooked v1
                if (d.length < 16) {
                    return null;
                }
                etherType = u16(d, 14);
                off = 16;
                break;
            case 276: // Linux cooked v2
                if (d.length < 20) {
                    return null;
                }
                etherType = u16(d, 0);
                off = 20;
                break;
            case 0: // BSD loopback: address family in host order
            case 108:
                if (d.length < 4) {
                    return null;
                }
                int af = (d[0] & 0xFF) | (d[3] & 0xFF);
                etherType = af == 2 ? 0x0800 : 0x86DD;
                off = 4;
                break;
            case 12: // raw IP
            case 101:
            case 228:
            case 229:
                if (d.length < 1) {
                    return null;
                }
                etherType = (d[0] >> 4) == 6 ? 0x86DD : 0x0800;
                off = 0;
                break;
            default:
                return null;
            }
            Segment s = new Segment();
            int tcpOff;
            int end;
            if (etherType == 0x0800) {
                if (d.length < off + 20 || d[off + 9] != 6) {
                    return null;
                }
                int ihl = (d[off] & 0x0F) * 4;
                int total = u16(d, off + 2);
                if ((u16(d, off + 6) & 0x1FFF) != 0) {
                    return null; // a later IP fragment
                }
                s.srcAddr = ip(d, off + 12, 4);
                s.dstAddr = ip(d, off + 16, 4);
                tcpOff = off + ihl;
                end = Math.min(d.length, total > 0 ? off + total : d.length);
            } else if (etherType == 0x86DD) {
                if (d.length < off + 40 || d[off + 6] != 6) {
                    return null;
                }
                s.srcAddr = ip(d, off + 8, 16);
                s.dstAddr = ip(d, off + 24, 16);
                tcpOff = off + 40;
                end = Math.min(d.length, off + 40 + u16(d, off + 4));
            } else {
                return null;
            }
            if (end < tcpOff + 20) {
                return null;
            }
            s.srcPort = u16(d, tcpOff);
            s.dstPort = u16(d, tcpOff + 2);
            s.seq = ((long) u16(d, tcpOff + 4) << 16) | u16(d, tcpOff + 6);
            int flags = d[tcpOff + 13] & 0xFF;
            s.syn = (flags & 0x02) != 0;
            s.ack = (flags & 0x10) != 0;
            int dataOff = tcpOff + ((d[tcpOff + 12] >> 4) & 0x0F) * 4;
            int n = Math.max(0, end - dataOff);
            s.payload = new byte[n];
            if (n > 0) {
                System.arraycopy(d, dataOff, s.payload, 0, n);
            }
            return s;
        }

        private static int u16(byte[] b, int o) {
            return (b[o] & 0xFF) << 8 | (b[o + 1] & 0xFF);
        }

        private static String ip(byte[] b, int o, int len) {
            byte[] a = new byte[len];
            System.arraycopy(b, o, a, 0, len);
            try {
                return InetAddress.getByAddress(a).getHostAddress();
            } catch (UnknownHostException e) {
                return "?";
            }
        }
    }

    /** A parsed capture filter over the tcpdump primitives named in the class comment. */
    private abstract static class Filter {
        abstract boolean accepts(Segment s);

        static Filter parse(String text) throws IOException {
            if (text == null || text.trim().isEmpty()) {
                return new Filter() {
                    boolean accepts(Segment s) {
                        return true;
                    }
                };
            }
            String spaced = text.replace("(", " ( ").replace(")", " ) ").replace("&&", " && ").replace("||", " || ")
                    .replace("!", " ! ");
            List<String> tokens = new ArrayList<String>();
            for (String t : spaced.trim().split("\\s+")) {
                tokens.add(t);
            }
            int[] pos = { 0 };
            Filter f = or(tokens, pos);
            if (pos[0] != tokens.size()) {
                throw new IOException("Cannot parse filter near '" + tokens.get(pos[0]) + "': " + text);
            }
            return f;
        }

        private static Filter or(List<String> t, int[] pos) throws IOException {
            Filter left = and(t, pos);
            while (pos[0] < t.size() && (t.get(pos[0]).equals("||") || t.get(pos[0]).equalsIgnoreCase("or"))) {
                pos[0]++;
                final Filter a = left;
                final Filter b = and(t, pos);
                left = new Filter() {
                    boolean accepts(Segment s) {
                        return a.accepts(s) || b.accepts(s);
                    }
                };
            }
            return left;
        }

        private static Filter and(List<String> t, int[] pos) throws IOException {
            Filter left = not(t, pos);
            while (pos[0] < t.size() && (t.get(pos[0]).equals("&&") || t.get(pos[0]).equalsIgnoreCase("and"))) {
                pos[0]++;
                final Filter a = left;
                final Filter b = not(t, pos);
                left = new Filter() {
                    boolean accepts(Segment s) {
                        return a.accepts(s) && b.accepts(s);
                    }
                };
            }
            return left;
        }

        private static Filter not(List<String> t, int[] pos) throws IOException {
            if (pos[0] < t.size() && (t.get(pos[0]).equals("!") || t.get(pos[0]).equalsIgnoreCase("not"))) {
                pos[0]++;
                final Filter a = not(t, pos);
                return new Filter() {
                    boolean accepts(Segment s) {
                        return !a.accepts(s);
                    }
                };
            }
            return primary(t, pos);
        }

        private static Filter primary(List<String> t, int[] pos) throws IOException {
            if (pos[0] >= t.size()) {
                throw new IOException("Filter ends too early");
            }
            String tok = t.get(pos[0]++).toLowerCase();
            if (tok.equals("(")) {
                Filter f = or(t, pos);
                if (pos[0] >= t.size() || !t.get(pos[0]++).equals(")")) {
                    throw new IOException("Missing ) in filter");
                }
                return f;
            }
            if (tok.equals("tcp")) {
                return new Filter() {
                    boolean accepts(Segment s) {
                        return true;
                    }
                };
            }
            final boolean src = tok.equals("src");
            final boolean dst = tok.equals("dst");
            if (src || dst) {
                if (pos[0] >= t.size()) {
                    throw new IOException("Filter ends too early");
                }
                tok = t.get(pos[0]++).toLowerCase();
            }
            if (pos[0] >= t.size()) {
                throw new IOException("Filter ends too early");
            }
            final String value = t.get(pos[0]++);
            if (tok.equals("port")) {
                final int port;
                try {
                    port = Integer.parseInt(value);
                } catch (NumberFormatException e) {
                    throw new IOException("Bad port in filter: " + value);
                }
                return new Filter() {
                    boolean accepts(Segment s) {
                        return (!dst && s.srcPort == port) || (!src && s.dstPort == port);
                    }
                };
            }
            if (tok.equals("host")) {
                final List<String> addrs = new ArrayList<String>();
                try {
                    for (InetAddress a : InetAddress.getAllByName(value)) {
                        addrs.add(a.getHostAddress());
                    }
                } catch (UnknownHostException e) {
                    addrs.add(value);
                }
                return new Filter() {
                    boolean accepts(Segment s) {
                        return (!dst && addrs.contains(s.srcAddr)) || (!src && addrs.contains(s.dstAddr));
                    }
                };
            }
            throw new IOException("Unsupported filter primitive '" + tok + "'");
        }
    }
}
