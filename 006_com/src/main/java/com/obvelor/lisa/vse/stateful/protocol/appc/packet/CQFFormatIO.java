package com.obvelor.lisa.vse.stateful.protocol.appc.packet;

import com.obvelor.util.BinaryUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Handles the meta block named "CQF"
 * 
 * The fields and related data types are as detailed below:
 * 
 * Field Name               Data Type
 * lengthDiv4               signed byte (1 byte)
 * connQualifierAsis        unsigned byte array (lengthDiv4*4-1 bytes) 
 * 
 */
public class CQFFormatIO extends AbstractSNAFormatIO {
    private static final String RTP_CONN_QUALIFIER_ASIS       = "rtp_connQualifierAsis";
    private static final String RTP_CONN_QUALIFIER_LENGTH     = "rtp_connQualifierLength";
    private static final String RTP_CONN_QUALIFIER_LENGTH_DIV4 = "rtp_connQualifierLengthDiv4";
    /*
     * (non-Javadoc)
     * 
     * @see com.obvelor.lisa.vse.stateful.protocol.appc.packet.AbstractSNAFormatIO#writeObj(java.util.Map,
     * java.io.DataOutputStream)
     */
    @Override
    public void writeObj(final Map<String, Object> ctx, final DataOutputStream dos) throws IOException {
        throw new IllegalStateException(NOT_IMPLEMENTED_YET);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.obvelor.lisa.vse.stateful.protocol.appc.packet.AbstractSNAFormatIO#readObj(java.util.Map,
     * java.io.DataInputStream)
     */
    @Override
    public void readObj(final Map<String, Object> ctx, final DataInputStream dis) throws IOException {
        // A signed byte: values above 0x7f turn negative, making the computed length negative so
        // readBytes throws IOException. A value of 0 gives -1 and also throws.
        byte rtp_connQualifierLengthDiv4 = dis.readByte();
        // The length unit counts in 4-byte words and includes the length byte itself, hence the
        // minus one. Example: lengthDiv4 = 3 reads 11 bytes, 12 in total.
        byte[] rtp_connQualifierAsis = readBytes(dis, rtp_connQualifierLengthDiv4 * 4 - 1);

        ctx.put(RTP_CONN_QUALIFIER_LENGTH_DIV4, rtp_connQualifierLengthDiv4);
        // Stored length is the full block size in bytes, including the length byte.
        ctx.put(RTP_CONN_QUALIFIER_LENGTH, rtp_connQualifierLengthDiv4 * 4);
        ctx.put(RTP_CONN_QUALIFIER_ASIS, BinaryUtil.toHex(rtp_connQualifierAsis));
    }
}
