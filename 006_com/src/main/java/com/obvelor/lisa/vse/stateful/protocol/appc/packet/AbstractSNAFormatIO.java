package com.obvelor.lisa.vse.stateful.protocol.appc.packet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Supports the common declarations across the different IO classes that pertain to the SNA formats detailed below:
 *     - CQFFormatIO
 *     - DataFormatIO
 *     - FH5FormatIO
 *     - FMHeaderFormatIO
 *     - RH1FormatIO
 *     - RH2FormatIO
 *     - RH3FormatIO
 *     - SenseFormatIO
 *     - TH7FormatIO
 *     - UI4FormatIO
 *     - UI5FormatIO
 * 
 * This class is not capable of handling the APPC, RH and TH specification as is. It has to be used in conjunction with the other
 * IO classes detailed above.
 *
 */
public abstract class AbstractSNAFormatIO {
    protected static final int    BUF_SIZE_2048                = 2048;
    protected static final String ENC_IBM037                   = "IBM037";
    protected static final String ENC_UTF_8                    = "UTF-8";
    protected static final String NOT_IMPLEMENTED_YET          = "Not implemented yet";
    protected static final String STR_EMPTY                    = "";
    protected static final String RESERVED                     = "reserved";

    public static final String    META_BLOCKS                  = "meta_blocks";

    protected static final String SUFFIX_ASIS                  = "_asis";
    protected static final String SUFFIX_TYPE                  = "_type";
    protected static final String SUFFIX_LENGTH                = "_length";
    protected static final String SUFFIX_LENGTH_DIV4           = "_lengthDiv4";
    protected static final String SUFFIX_NAME                  = "_name";
    protected static final String SUFFIX_DATA_LENGTH           = "_dataLength";

    // bitmasks
    protected static final int    MASK_BIT_0                   = 0x00000080;
    protected static final int    MASK_BIT_1                   = 0x00000040;
    protected static final int    MASK_BIT_2                   = 0x00000020;
    protected static final int    MASK_BIT_3                   = 0x00000010;
    protected static final int    MASK_BIT_4                   = 0x00000008;
    protected static final int    MASK_BIT_5                   = 0x00000004;
    protected static final int    MASK_BIT_6                   = 0x00000002;
    protected static final int    MASK_BIT_7                   = 0x00000001;

    protected static final int    MASK_BITS_01                 = 0x000000c0;
    protected static final int    MASK_BITS_12                 = 0x00000060;
    protected static final int    MASK_BITS_23                 = 0x00000030;
    protected static final int    MASK_BITS_34                 = 0x00000018;
    protected static final int    MASK_BITS_45                 = 0x0000000c;
    protected static final int    MASK_BITS_56                 = 0x00000006;
    protected static final int    MASK_BITS_67                 = 0x00000003;

    // bitmasks optimized
    protected static final int    MASK_BITS_0123               = 0x000000f0;

    /**
     * Forces each subclass to have a write method
     * 
     * @param ctx
     * @param dos
     * @throws IOException
     */
    public abstract void writeObj(final Map<String, Object> ctx, final DataOutputStream dos) throws IOException;

    /**
     * Forces each subclass to have a read method
     * 
     * @param ctx
     * @param dis
     * @throws IOException
     */
    public abstract void readObj(final Map<String, Object> ctx, final DataInputStream dis) throws IOException;

    /**
     * Reads specified number of bytes from the stream and returns them as a byte array
     * 
     * @param dis
     * @param howManyBytes
     * @return
     * @throws IOException
     */
    public static byte[] readBytes(final DataInputStream dis, final int howManyBytes) throws IOException {
        // A negative length throws IOException here instead of NegativeArraySizeException, so
        // callers passing a signed length byte above 0x7f get an IOException.
        checkLength(howManyBytes);
        byte[] result = new byte[howManyBytes];
        for (int i = 0; i < howManyBytes; i++) {
            // Each readByte throws EOFException if the stream ends early, so a short read never
            // returns a partly filled array.
            result[i] = dis.readByte();
        }

        return result;
    }

    /**
     * Reads characters from the stream having specified length and returns them as a padded string
     * 
     * @param dis
     * @param len
     * @return
     * @throws IOException
     */
    public static String readPaddedString(final DataInputStream dis, final int len) throws IOException {
        // Zero is allowed and yields null, since no bytes are read and i stays 0.
        checkLength(len);
        byte buf[] = new byte[len];
        dis.readFully(buf, 0, len);
        int i = 0;
        // Stops at the first zero byte; everything from there to len is treated as padding and
        // dropped, though all len bytes are still consumed.
        for (i = 0; i < len && buf[i] != 0; i++) {
            // find 0
        }

        String str = null;
        // A field that is empty or starts with a zero byte gives null, not an empty string.
        if (i != 0) {
            // Bytes are decoded as EBCDIC code page 037, matching the encoding used when writing
            // strings back out.
            str = new String(buf, 0, i, ENC_IBM037);
        }

        return str;
    }

    /**
     * Returns the parameter passed, extended to the length specified. The remaining bytes will be filled by zeros.
     * 
     * @param orig
     * @param len
     * @return
     */
    public static String toPaddedString(final String orig, final int len) {
        final StringBuffer buf2 = new StringBuffer(len);
        if (orig != null) {
            buf2.append(orig);
        }
        buf2.setLength(len);
        final String result = buf2.toString();
        return result;
    }

    /**
     * Simple method to apply bitmask
     * 
     * @param original
     * @param mask
     * @return
     */
    public static byte applyBitMask(final int original, final int mask) {
        // The result keeps the bit in place rather than shifting it down, so callers compare with
        // > 0 or shift themselves. Bit 0 is the most significant bit of the byte, as the masks
        // above show.
        return (byte) (original & mask);
    }

    /**
     * Only rejects negatives; there is no upper bound, so a large length can still allocate a
     * large array.
     */
    private static void checkLength(final int len) throws IOException {
        if (len < 0) {
            throw new IOException("Invalid length: " + len);
        }
    }

}
