package com.obvelor.lisa.messaging.providers.ibmmq.payload;

import com.obvelor.lisa.remote.utils.Log;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class IbmMqHeaderUtils {
    private static final Log log = Log.getLogger(IbmMqHeaderUtils.class.getName());

    public static final int DEFAULT_CCSID_ASCII = 819; // ISO-8859-1 (Latin-1)
    public static final int DEFAULT_CCSID = DEFAULT_CCSID_ASCII;

    /**
     * Each thread has its own stack, with the newest CCSID at index 0. Every push must be matched
     * by a pop on the same thread, or later reads on that thread decode with a stale CCSID.
     */
    private static final ThreadLocal<List<Integer>> ccsidStack = new ThreadLocal<List<Integer>>() {
        @Override
        protected List<Integer> initialValue() {
            return new LinkedList<Integer>();
        }
    };

    public static int getThreadCcsid() {
        List<Integer> stack = ccsidStack.get();

        return (stack.isEmpty() ? DEFAULT_CCSID : stack.get(0));
    }

    public static void pushThreadCcsid(int ccsid) {
        List<Integer> stack = ccsidStack.get();

        // -2 re-uses the CCSID currently on top of the stack
        if (ccsid == -2) {
            // With -2 on an empty stack, the current CCSID is DEFAULT_CCSID.
            ccsid = getThreadCcsid();
        }

        stack.add(0, ccsid);
    }

    public static void popThreadCcsid() {
        List<Integer> stack = ccsidStack.get();
        if (stack.isEmpty()) {
            throw new IllegalStateException("CCSID Stack is empty"); //$NON-NLS-1$
        }
        stack.remove(0);
    }

    // ===========================================================================
    // == BYTE READ/WRITE (METHODS)
    // ===========================================================================

    private static final ThreadLocal<List<Boolean>> littleEndianStack = new ThreadLocal<List<Boolean>>() {
        @Override
        protected List<Boolean> initialValue() {
            return new LinkedList<Boolean>();
        }
    };

    public static boolean getThreadLittleEndian() {
        List<Boolean> stack = littleEndianStack.get();
        // An empty stack means big-endian, the order readInt assembles by default.
        return (stack.isEmpty() ? false : stack.get(0));
    }

    public static void pushThreadLittleEndian(boolean littleEndian) {
        List<Boolean> stack = littleEndianStack.get();
        stack.add(0, littleEndian);
    }

    public static void popThreadLittleEndian() {
        List<Boolean> stack = littleEndianStack.get();
        if (stack.isEmpty()) {
            throw new IllegalStateException("LITTLEENDIAN Stack is empty"); //$NON-NLS-1$
        }
        stack.remove(0);
    }

    public static int readInt(ByteBuffer r) {
        // Bytes are combined most significant first, then swapped if the thread is little-endian.
        // Example: bytes 01 00 00 00 read as 0x01000000 big-endian, or 1 little-endian.
        int i = ((r.get() & 0xFF) << 24) | ((r.get() & 0xFF) << 16) | ((r.get() & 0xFF) << 8) | (r.get() & 0xFF);
        return getThreadLittleEndian() ? switchByteOrder4(i) : i;
    }

    public static ByteBuffer writeInt(ByteBuffer w, int i) {
        // Space is ensured before writing; callers must use the returned buffer, which may be a
        // new, larger one.
        w = ensureSpace(w, 4);
        if (getThreadLittleEndian()) {
            i = switchByteOrder4(i);
        }
        w.put((byte) (i >>> 24));
        w.put((byte) (i >>> 16));
        w.put((byte) (i >>> 8));
        w.put((byte) (i));

        return w;
    }

    /**
     * Read a string from the buffer; the number of bytes specified by length are taken and decoded under the thread's
     * current CCSID.
     *
     * @param buffer The buffer being read
     * @param length The length (in bytes) of the string in the buffer
     * @param force Whether undecodable data is ignored or replaced instead of failing
     * @return The decoded string; null if not forced and decoding failed
     */
    public static String readString(ByteBuffer buffer, int length, boolean force) {

        // Slicing keeps the decoder from reading past this field, and the source position moves
        // forward by length even when decoding fails.
        ByteBuffer slice = buffer.slice();
        slice.limit(length);
        buffer.position(buffer.position() + length);

        CharsetDecoder decoder = getCharsetDecoder(getThreadCcsid(), force);
        // One char per byte is enough for single-byte charsets. Multi-byte charsets such as
        // UTF-16BE produce fewer chars; only the decoded chars are returned.
        CharBuffer charBuffer = CharBuffer.allocate(slice.limit());

        CoderResult result = decoder.decode(slice, charBuffer, true);
        if (!force && result.isError()) {
            return null;
        }
        charBuffer.flip();
        return charBuffer.toString();
    }

    /**
     * Writes the string to the buffer with the specified length, and padded to the specified number of bytes with spaces
     *
     * @param buffer the buffer to write to
     * @param string the string to write
     * @param length the exact number of bytes to write
     * @return the buffer written to, which may be a new, larger one
     */
    public static ByteBuffer writeString(ByteBuffer buffer, String string, int length) {
        return writeString(buffer, string, length, " "); //$NON-NLS-1$
    }

    /**
     * Writes the string to the buffer with the specified length, and padded to the specified number of bytes with the specified
     * padChar
     *
     * @param buffer the buffer to write to
     * @param string the string to write
     * @param length the exact number of bytes to write
     * @param padChar the character to pad unfilled bytes with
     * @return the buffer written to, which may be a new, larger one
     */
    public static ByteBuffer writeString(ByteBuffer buffer, String string, int length, String padChar) {
        // The write is always exactly length bytes: padding fills any shortfall, and the final
        // position setting cuts off an encoded string that runs past length.
        buffer = ensureSpace(buffer, length);

        int pos = buffer.position();

        if (string != null) {
            buffer = writeString(buffer, string);
        }
        // A multi-byte pad character can overshoot; the position reset that follows discards the
        // excess.
        while (buffer.position() < pos + length) {
            buffer = writeString(buffer, padChar);
        }

        buffer.position(pos + length);
        return buffer;
    }

    public static ByteBuffer writeString(ByteBuffer buffer, String payload) {
        // The cached encoder is reused without reset(), and encode is called with endOfInput true.
        CharsetEncoder encoder = getCharsetEncoder(getThreadCcsid());
        CharBuffer charBuffer = CharBuffer.wrap(payload);
        while (charBuffer.hasRemaining()) {
            CoderResult result = encoder.encode(charBuffer, buffer, true);
            if (result.isOverflow()) {
                // grow the buffer
                buffer = grow(buffer, buffer.capacity() + 1);
            }
        }
        return buffer;
    }

    public static byte[] readBytes(ByteBuffer buffer, int length) {
        // Throws BufferUnderflowException if fewer than length bytes remain.
        byte[] bytes = new byte[length];
        buffer.get(bytes);
        return bytes;
    }

    public static ByteBuffer writeBytes(ByteBuffer buffer, byte[] bytes) {
        return writeBytes(buffer, bytes, 0, bytes.length);
    }

    public static ByteBuffer writeBytes(ByteBuffer buffer, byte[] bytes, int offset, int length) {
        buffer = ensureSpace(buffer, length);
        buffer.put(bytes, offset, length);
        return buffer;
    }

    /**
     * Write a byte array to the buffer, exactly the number of bytes specified, truncating or padding with zero bytes.
     *
     * @param buffer the buffer to write the payload to
     * @param bytes the payload
     * @param numBytes the length of the field in bytes.
     * @return the buffer written to, which may be a new, larger one
     */
    public static ByteBuffer writeNumBytes(ByteBuffer buffer, byte[] bytes, int numBytes) {

        if (bytes != null) {
            if (bytes.length >= numBytes) {
                return writeBytes(buffer, bytes, 0, numBytes);
            }
            buffer = writeBytes(buffer, bytes);
            numBytes -= bytes.length;
        }

        for (int i = 0; i < numBytes; i++) {
            buffer = writeByte(buffer, (byte) 0);
        }
        return buffer;
    }

    public static ByteBuffer writeByte(ByteBuffer buffer, byte b) {
        buffer = ensureSpace(buffer, 1);
        buffer.put(b);
        return buffer;
    }

    /**
     * Switch a 4-byte integer's byte order from LittleEndian to BigEndian or vice versa
     *
     * @param i represented here as four bytes b1 b2 b3 b4
     * @return the value as four bytes b4 b3 b2 b1
     */
    public static int switchByteOrder4(int i) {
        // Example: 0x11223344 becomes 0x44332211. Applying it twice returns the original value.
        return ((i & 0xFF000000) >>> 24) | ((i & 0x00FF0000) >>> 8) | ((i & 0x0000FF00) << 8) | ((i & 0x000000FF) << 24);
    }

    private static ByteBuffer ensureSpace(ByteBuffer buffer, int length) {

        final int minSize = buffer.position() + length;
        if (minSize <= buffer.capacity()) {
            return buffer;
        }
        return grow(buffer, minSize);
    }

    private static ByteBuffer grow(ByteBuffer buffer, int minSize) {

        int pos = buffer.position();
        int newSize = buffer.capacity();
        while (newSize < minSize) {
            // Doubling from the current capacity; a zero-capacity buffer would loop forever.
            newSize *= 2;
        }
        ByteBuffer newBuffer = ByteBuffer.allocate(newSize);
        // Copies bytes 0 up to the old limit; this assumes the limit covers everything written so
        // far.
        buffer.position(0);
        newBuffer.put(buffer);
        buffer.position(pos); // leave newBuffer ready for writing
        newBuffer.position(pos);
        return newBuffer;
    }

    // ===========================================================================
    // == UTILITY METHODS
    // ===========================================================================

    private static ThreadLocal<Map<Integer, CharsetDecoder>> decoderMapForce = new ThreadLocal<>();
    private static ThreadLocal<Map<Integer, CharsetDecoder>> decoderMapIgnore = new ThreadLocal<>();
    private static ThreadLocal<Map<Integer, CharsetEncoder>> encoderMap = new ThreadLocal<>();

    private static CharsetDecoder getCharsetDecoder(int ccsid, boolean force) {
        // Separate caches per mode, since a decoder's error actions are fixed when it is created.
        // The cached decoders are reused across calls without reset().
        ThreadLocal<Map<Integer, CharsetDecoder>> tl = force ? decoderMapForce : decoderMapIgnore;
        Map<Integer, CharsetDecoder> map = tl.get();
        if (map == null) {
            map = new HashMap<>();
            tl.set(map);
        }

        CharsetDecoder charsetDecoder = map.get(ccsid);
        if (charsetDecoder == null) {
            charsetDecoder = getCharset(ccsid).newDecoder();

            if (force) {
                charsetDecoder.onMalformedInput(CodingErrorAction.IGNORE);
                charsetDecoder.onUnmappableCharacter(CodingErrorAction.REPLACE);
            } else {
                charsetDecoder.onMalformedInput(CodingErrorAction.REPORT);
                charsetDecoder.onUnmappableCharacter(CodingErrorAction.REPORT);
            }

            map.put(ccsid, charsetDecoder);
        }
        return charsetDecoder;
    }

    private static CharsetEncoder getCharsetEncoder(int ccsid) {
        Map<Integer, CharsetEncoder> map = encoderMap.get();
        if (map == null) {
            map = new HashMap<>();
            encoderMap.set(map);
        }

        CharsetEncoder charsetEncoder = map.get(ccsid);
        if (charsetEncoder == null) {
            charsetEncoder = getCharset(ccsid).newEncoder();
            charsetEncoder.onMalformedInput(CodingErrorAction.REPLACE);
            charsetEncoder.onUnmappableCharacter(CodingErrorAction.REPLACE);

            map.put(ccsid, charsetEncoder);
        }
        return charsetEncoder;
    }

    private static Charset getCharset(int ccsid) {
        Charset charset;
        try {
            String name = ccsidToCharSetName.get(ccsid);
            if (name == null) {
                // CCSIDs not in the table fall back to the Java name "Cp" plus the number, for
                // example 500 becomes Cp500.
                name = "Cp" + ccsid; //$NON-NLS-1$
            }
            charset = Charset.forName(name);
        } catch (Exception e) {
            log.warn("Unknown charset id: " + ccsid); //$NON-NLS-1$
            // An unknown charset only logs a warning and falls back to the platform default, so
            // the data may then decode under the wrong charset without an error.
            charset = Charset.defaultCharset();
        }
        return charset;
    }

    private static final Map<Integer, String> ccsidToCharSetName = new HashMap<>(10);

    static {
        ccsidToCharSetName.put(37, "Cp037"); //$NON-NLS-1$
        ccsidToCharSetName.put(2022, "JIS"); //$NON-NLS-1$
        ccsidToCharSetName.put(932, "SJIS"); //$NON-NLS-1$
        ccsidToCharSetName.put(954, "EUCJIS"); //$NON-NLS-1$
        ccsidToCharSetName.put(1200, "UTF-16BE"); //$NON-NLS-1$
        ccsidToCharSetName.put(1208, "UTF8"); //$NON-NLS-1$
        ccsidToCharSetName.put(5601, "KSC5601"); //$NON-NLS-1$
        ccsidToCharSetName.put(819, "ISO8859_1"); //$NON-NLS-1$
        ccsidToCharSetName.put(5488, "GB18030"); //$NON-NLS-1$
        ccsidToCharSetName.put(5035, "Cp939"); //$NON-NLS-1$

    }

    // ===========================================================================
    // == PARSER FIELDS AND STRUCTS
    // ===========================================================================

    public static Object normalizeFieldValue(Object object) {
        // Zero numbers, blank strings and byte arrays of only zero bytes all become null, so they
        // count as unset.
        if (object == null) {
            return null;
        }
        if (object instanceof Number) {
            return (((Number) object).longValue() == 0) ? null : object;
        }
        if (object instanceof String) {
            String string = ((String) object).trim();
            return (string.length() == 0) ? null : string;
        }
        if (object instanceof byte[]) {
            byte[] bytes = (byte[]) object;
            // remove trailing 0 bytes
            int len = bytes.length;
            while (len > 0 && (bytes[len - 1] & 0xFF) == 0) {
                len--;
            }
            if (len == 0) {
                return null;
            }
            if (len == bytes.length) {
                // Returns the same array when there are no trailing zeros, and a trimmed copy
                // otherwise.
                return bytes;
            }
            byte[] bytes2 = new byte[len];
            System.arraycopy(bytes, 0, bytes2, 0, len);
            return bytes2;
        }

        return object;
    }

}
