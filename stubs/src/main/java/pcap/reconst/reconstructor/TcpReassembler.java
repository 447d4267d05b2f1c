/*
 * Stand-in for pcap.reconst.reconstructor.TcpReassembler (the pcap-reconst TCP reassembler, not served by
 * any registry). Collects the TCP segments of one connection by direction and sequence number, and gives
 * each direction back as one byte stream in sequence order (retransmitted and overlapping bytes once).
 */
package pcap.reconst.reconstructor;

import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.TreeMap;

public class TcpReassembler {
    private final Direction request = new Direction();
    private final Direction response = new Direction();

    /** The segments of one direction, keyed by their offset from the first sequence number seen. */
    private static final class Direction {
        private long base = -1;
        private final TreeMap<Long, byte[]> segments = new TreeMap<Long, byte[]>();
        private ByteArrayOutputStream assembled;

        void add(long seq, byte[] payload, boolean syn) {
            if (base < 0) {
                base = syn ? seq + 1 : seq;
            }
            long start = syn ? seq + 1 : seq;
            long offset = (start - base) & 0xFFFFFFFFL;
            if (offset > 0x7FFFFFFFL) {
                // before the first byte seen (a late retransmission): drop
                return;
            }
            if (payload.length == 0) {
                return;
            }
            byte[] old = segments.get(offset);
            if (old == null || old.length < payload.length) {
                segments.put(offset, payload);
            }
            assembled = null;
        }

        ByteArrayOutputStream stream() {
            if (assembled == null) {
                assembled = new ByteArrayOutputStream();
                long end = 0;
                for (Map.Entry<Long, byte[]> e : segments.entrySet()) {
                    long off = e.getKey();
                    byte[] data = e.getValue();
                    long dataEnd = off + data.length;
                    if (dataEnd <= end) {
                        continue;
                    }
                    int skip = (int) Math.max(0, end - off);
                    assembled.write(data, skip, data.length - skip);
                    end = dataEnd;
                }
            }
            return assembled;
        }
    }

    public TcpReassembler() {
    }

    /** Adds a segment sent by the client (request) or by the server (response). */
    public void addSegment(boolean fromClient, long seq, byte[] payload, boolean syn) {
        (fromClient ? request : response).add(seq, payload, syn);
    }

    public ByteArrayOutputStream getRequestStream() {
        return request.stream();
    }

    public ByteArrayOutputStream getResponseStream() {
        return response.stream();
    }
}
