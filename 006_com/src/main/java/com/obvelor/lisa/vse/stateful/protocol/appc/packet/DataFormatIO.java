package com.obvelor.lisa.vse.stateful.protocol.appc.packet;

import com.obvelor.util.Base64;
import com.obvelor.util.BinaryUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Handles the meta block named "Data"
 * 
 * The block starts with a 2 byte dataLength followed by the 2 command bytes 0x12 0xff. The body that follows is
 * dataLength - 4 bytes long and is stored as hex, as base64 and as UTF-8 text.
 * 
 */
public class DataFormatIO extends AbstractSNAFormatIO {

    private static final int    NEW_LINE                     = 0x10;
    private static final int    DATA_COMMAND_CODE_BYTE2      = 0xff;
    private static final int    DATA_COMMAND_CODE            = 0x12;
    private static final String DATA_META_BLOCK              = " data";
    private static final int    PREFIX_LENGTH                = 4;

    public static final String  DATA_UTF_BODY                = "data" + "_utfBody";
    private static final String DATA_BASE64_BODY             = "data" + "_base64Body";
    private static final String DATA_DATA_LENGTH             = "data" + SUFFIX_DATA_LENGTH;

    private static final String DATA_BINARY_BODY             = "data" + "_binaryBody";

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.obvelor.lisa.vse.stateful.protocol.appc.packet.AbstractSNAFormatIO#writeObj(java.util.Map, java.io.DataOutputStream)
     */
    @Override
    public void writeObj(final Map<String, Object> ctx, final DataOutputStream dos) throws IOException {
        if (!ctx.containsKey(DATA_BINARY_BODY)) {
            return;
        }

        byte[] data_binaryBody = BinaryUtil.fromHex((String) ctx.get(DATA_BINARY_BODY));

        // data length 2 bytes, command bytes 2 bytes
        dos.writeShort((short) data_binaryBody.length + PREFIX_LENGTH);
        // Written after the length so the layout matches what readObj checks: length, 0x12, 0xff,
        // body.
        final short DEFAULT_DATA_SUFFIX = 0x12ff;
        dos.writeShort(DEFAULT_DATA_SUFFIX);

        // then the rest
        dos.write(data_binaryBody);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.obvelor.lisa.vse.stateful.protocol.appc.packet.AbstractSNAFormatIO#readObj(java.util.Map, java.io.DataInputStream)
     */
    @Override
    public void readObj(Map<String, Object> ctx, final DataInputStream dis) throws IOException {
        // The 2048 mark limit bounds how far reset can rewind; a block longer than that makes
        // reset fail with IOException.
        dis.mark(BUF_SIZE_2048);
        try {
            // Signed short, so a length above 0x7fff becomes negative and the body read throws,
            // which leads to the rewind in the catch block.
            short data_dataLength = dis.readShort();
            byte[] initialBytes = readBytes(dis, 2);
            if (checkDataBlockCommandBytes(initialBytes)) {
                // rewind
                dis.reset();
                return;
            }

            // The declared length includes the 4 prefix bytes. Example: dataLength 0x000a yields a
            // 6 byte body.
            byte[] data_binaryBody = readBytes(dis, data_dataLength - PREFIX_LENGTH);
            String data_base64Body = Base64.encodeBytes(data_binaryBody);
            String data_utfBody = new String(data_binaryBody, ENC_UTF_8);

            // we find and discard leading bytes <= 0x10
            for (int ii = 0; ii < data_binaryBody.length; ii++) {
                // Comparison is on unsigned byte values, so any byte of 0x80 or more counts as
                // greater and stops the skip. If no byte passes, the text keeps its leading bytes.
                if ((data_binaryBody[ii] & 0xff) > NEW_LINE) {
                    // The substring index is a byte index applied to decoded characters. It
                    // matches only while the skipped prefix decodes one character per byte.
                    data_utfBody = data_utfBody.substring(ii);
                    break;
                }
            }

            // If no meta_blocks entry exists yet, string concatenation gives "null data".
            ctx.put(META_BLOCKS, ctx.get(META_BLOCKS) + DATA_META_BLOCK);

            ctx.put(DATA_DATA_LENGTH, data_dataLength);
            ctx.put(DATA_BINARY_BODY, BinaryUtil.toHex(data_binaryBody));
            ctx.put(DATA_BASE64_BODY, data_base64Body);
            ctx.put(DATA_UTF_BODY, data_utfBody);

        } catch (IOException e) {
            // rewind
            dis.reset();
        }
    }

    /**
     * Checks to see if the byte parameter is command bytes of data block. They both should be as below: 0x12 0xff
     * 
     * @param headBytes
     * @return true if the bytes are not the command bytes of the data block
     */
    private boolean checkDataBlockCommandBytes(final byte[] headBytes) {
        // The cast is needed because a Java byte read as 0xff compares equal to -1, not 255.
        if (headBytes[0] != DATA_COMMAND_CODE || headBytes[1] != (byte) DATA_COMMAND_CODE_BYTE2) {
            return true;
        }
        return false;
    }
}
