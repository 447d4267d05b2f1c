package com.obvelor.lisa.mobile.android.apk;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Decodes the compiled (binary) XML that an APK holds, such as its AndroidManifest.xml, into XML
 * text. Element and attribute names are written without their namespace prefixes, so
 * {@code android:versionCode} becomes {@code versionCode}. Typed attribute values are written as
 * text: decimal and hexadecimal integers, booleans, floats, and references as {@code @0xXXXXXXXX}.
 */
public class BinaryXmlDecoder {

    public static final BinaryXmlDecoder INSTANCE = new BinaryXmlDecoder();

    private static final int RES_STRING_POOL_TYPE = 0x0001;
    private static final int RES_XML_TYPE = 0x0003;
    private static final int RES_XML_START_ELEMENT_TYPE = 0x0102;
    private static final int RES_XML_END_ELEMENT_TYPE = 0x0103;
    private static final int RES_XML_CDATA_TYPE = 0x0104;

    private static final int UTF8_FLAG = 1 << 8;

    private static final int TYPE_REFERENCE = 0x01;
    private static final int TYPE_ATTRIBUTE = 0x02;
    private static final int TYPE_STRING = 0x03;
    private static final int TYPE_FLOAT = 0x04;
    private static final int TYPE_INT_DEC = 0x10;
    private static final int TYPE_INT_HEX = 0x11;
    private static final int TYPE_INT_BOOLEAN = 0x12;

    protected BinaryXmlDecoder() {
    }

    /**
     * Returns the XML text of the given binary XML document.
     *
     * @throws IOException when the bytes are not a binary XML document
     */
    public String decode(byte[] data) throws IOException {
        try {
            return decodeChunks(ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN));
        } catch (RuntimeException e) {
            throw new IOException("Malformed binary XML", e);
        }
    }

    private String decodeChunks(ByteBuffer buf) throws IOException {
        if ((buf.getShort(0) & 0xffff) != RES_XML_TYPE) {
            throw new IOException("Not a binary XML document");
        }
        int headerSize = buf.getShort(2) & 0xffff;
        int end = Math.min(buf.getInt(4), buf.limit());
        String[] strings = new String[0];
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
        boolean openTag = false;
        int pos = headerSize;
        while (pos + 8 <= end) {
            int type = buf.getShort(pos) & 0xffff;
            int chunkHeaderSize = buf.getShort(pos + 2) & 0xffff;
            int chunkSize = buf.getInt(pos + 4);
            if (chunkSize < 8) {
                throw new IOException("Bad chunk size " + chunkSize + " at " + pos);
            }
            switch (type) {
            case RES_STRING_POOL_TYPE:
                strings = readStringPool(buf, pos);
                break;
            case RES_XML_START_ELEMENT_TYPE: {
                if (openTag) {
                    xml.append('>');
                }
                int ext = pos + chunkHeaderSize;
                String name = string(strings, buf.getInt(ext + 4));
                int attributeStart = buf.getShort(ext + 8) & 0xffff;
                int attributeSize = buf.getShort(ext + 10) & 0xffff;
                int attributeCount = buf.getShort(ext + 12) & 0xffff;
                xml.append('<').append(name);
                for (int i = 0; i < attributeCount; i++) {
                    int a = ext + attributeStart + i * attributeSize;
                    String attrName = string(strings, buf.getInt(a + 4));
                    if (attrName.isEmpty()) {
                        continue;
                    }
                    int rawValue = buf.getInt(a + 8);
                    int dataType = buf.get(a + 15) & 0xff;
                    int value = buf.getInt(a + 16);
                    String text = rawValue != -1 ? string(strings, rawValue) : typedValue(strings, dataType, value);
                    xml.append(' ').append(attrName).append("=\"").append(escape(text)).append('"');
                }
                openTag = true;
                break;
            }
            case RES_XML_END_ELEMENT_TYPE: {
                int ext = pos + chunkHeaderSize;
                if (openTag) {
                    xml.append("/>");
                    openTag = false;
                } else {
                    xml.append("</").append(string(strings, buf.getInt(ext + 4))).append('>');
                }
                break;
            }
            case RES_XML_CDATA_TYPE: {
                if (openTag) {
                    xml.append('>');
                    openTag = false;
                }
                int ext = pos + chunkHeaderSize;
                xml.append(escape(string(strings, buf.getInt(ext))));
                break;
            }
            default:
                // namespaces, the resource map and unknown chunks carry nothing written here
                break;
            }
            pos += chunkSize;
        }
        return xml.toString();
    }

    private String[] readStringPool(ByteBuffer buf, int chunk) {
        int stringCount = buf.getInt(chunk + 8);
        int flags = buf.getInt(chunk + 16);
        int stringsStart = buf.getInt(chunk + 20);
        int offsets = chunk + (buf.getShort(chunk + 2) & 0xffff);
        boolean utf8 = (flags & UTF8_FLAG) != 0;
        String[] result = new String[stringCount];
        for (int i = 0; i < stringCount; i++) {
            int p = chunk + stringsStart + buf.getInt(offsets + 4 * i);
            if (utf8) {
                // the UTF-16 length, then the UTF-8 length in bytes, each in one or two bytes
                p += ((buf.get(p) & 0x80) != 0) ? 2 : 1;
                int len = buf.get(p) & 0xff;
                if ((len & 0x80) != 0) {
                    len = ((len & 0x7f) << 8) | (buf.get(p + 1) & 0xff);
                    p += 2;
                } else {
                    p += 1;
                }
                byte[] bytes = new byte[len];
                for (int k = 0; k < len; k++) {
                    bytes[k] = buf.get(p + k);
                }
                result[i] = new String(bytes, StandardCharsets.UTF_8);
            } else {
                int len = buf.getShort(p) & 0xffff;
                if ((len & 0x8000) != 0) {
                    len = ((len & 0x7fff) << 16) | (buf.getShort(p + 2) & 0xffff);
                    p += 4;
                } else {
                    p += 2;
                }
                char[] chars = new char[len];
                for (int k = 0; k < len; k++) {
                    chars[k] = (char) buf.getShort(p + 2 * k);
                }
                result[i] = new String(chars);
            }
        }
        return result;
    }

    private static String string(String[] strings, int index) {
        return (index >= 0 && index < strings.length && strings[index] != null) ? strings[index] : "";
    }

    private static String typedValue(String[] strings, int dataType, int value) {
        switch (dataType) {
        case TYPE_STRING:
            return string(strings, value);
        case TYPE_INT_DEC:
            return Integer.toString(value);
        case TYPE_INT_HEX:
            return "0x" + Integer.toHexString(value);
        case TYPE_INT_BOOLEAN:
            return value != 0 ? "true" : "false";
        case TYPE_FLOAT:
            return Float.toString(Float.intBitsToFloat(value));
        case TYPE_REFERENCE:
            return String.format("@0x%08x", value);
        case TYPE_ATTRIBUTE:
            return String.format("?0x%08x", value);
        default:
            return String.format("0x%08x", value);
        }
    }

    private static String escape(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '&':
                sb.append("&amp;");
                break;
            case '<':
                sb.append("&lt;");
                break;
            case '>':
                sb.append("&gt;");
                break;
            case '"':
                sb.append("&quot;");
                break;
            default:
                // other control characters cannot stand in XML 1.0 and are left out
                if (c >= 0x20 || c == '\t' || c == '\n' || c == '\r') {
                    sb.append(c);
                }
            }
        }
        return sb.toString();
    }
}
