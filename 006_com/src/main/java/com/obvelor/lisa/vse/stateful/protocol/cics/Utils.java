/*
 * Holds the wire-level helpers for the CICS protocol: message type names, EBCDIC string and
 * length-prefixed array encoding, a hex dump for logging, packed-decimal conversion, and builders
 * and parsers for each message type. Each message built here starts with its type string, and
 * verifyMessageType checks that string before a reply is parsed. Replies are built from their
 * request so they keep its correlation id.
 */
package com.obvelor.lisa.vse.stateful.protocol.cics;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Utils {

    /**
     * Java charset name for EBCDIC code page 037, used for every string on the wire.
     */
    static final String EBCDIC = "IBM037";

    /**
     * Each constant is the type string written first in a message body, so both sides must spell
     * them identically.
     */
    static final String LIST_CICS_REGIONS = "ListCICSRegions";
    static final String LIST_PROGRAMS     = "ListPrograms";
    static final String BEGIN_RECORDING   = "BeginRecording";
    static final String END_RECORDING     = "EndRecording";
    static final String BEGIN_PLAYBACK    = "BeginPlayback";
    static final String END_PLAYBACK      = "EndPlayback";
    static final String RECORDED_IMAGE    = "RecordedImage";
    static final String CICS_LINK         = "CICSLink";
    static final String ERROR_MESSAGE     = "ErrorMessage";

    /**
     * Prints each byte as two upper-case hex digits, with a space before every fourth byte, then
     * drops the leading space; the bytes 01 AB 02 03 04 give "01AB0203 04".
     */
    static String toString(byte[] data) {
        StringBuilder buffer = new StringBuilder();
        int b = 0;
        for (int loop=0;loop < data.length;loop++) {
            if (loop%4 == 0) {
                buffer.append(' ');
            }
            b = 0xFF & data[loop];
            if (b < 16) {
                buffer.append(0);
            }
            buffer.append(Integer.toString(b, 16).toUpperCase());
        }
        if (buffer.length() > 0 && buffer.charAt(0) == ' ') {
            buffer.deleteCharAt(0);
        }
        return buffer.toString();
    }

    static String readEBCDICString(DataInputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int ch = 0;
        // Reads up to a zero byte or the end of the stream; the terminator is consumed, and end of
        // stream is not an error, so a truncated string comes back shortened.
        while ((ch = in.read()) > 0) {
            out.write(ch);
        }
        return new String(out.toByteArray(), EBCDIC);
    }

    static void writeEBCDICString(DataOutputStream out, String string) throws IOException {
        // A null or empty string writes only the terminator and reads back as an empty string.
        if (string != null && string.length() > 0) {
            out.write(string.getBytes(EBCDIC));
        }
        out.write(0);
    }

    static byte[] readArray(DataInputStream in) throws IOException {
        int size = in.readInt();
        if (size < 0) {
            throw new IOException("Invalid array length: " + size);
        }
        // The initial capacity is capped at 8192, and data is read in chunks of at most that size,
        // so a large declared length only allocates as bytes arrive; running out of data first
        // throws EOFException.
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(size, 8192));
        byte[] buffer = new byte[8192];
        int remaining = size;
        while (remaining > 0) {
            int count = in.read(buffer, 0, Math.min(remaining, buffer.length));
            if (count < 0) {
                throw new EOFException();
            }
            out.write(buffer, 0, count);
            remaining -= count;
        }
        return out.toByteArray();
    }

    static void writeArray(DataOutputStream out, byte[] array) throws IOException {
        out.writeInt((array == null ? 0 : array.length));
        if (array != null && array.length > 0) {
            out.write(array);
        }
    }

    /**
     * Puts one decimal digit in each nibble, followed by a sign nibble of 12 for zero or positive
     * values and 13 for negative ones; -123 gives 0x123D, and 0 gives 0x0C. Only the seven lowest
     * digits are kept, so the result fits in 32 bits.
     */
    static int toPackedDecimal(int value) {
        List<Integer> digits = new ArrayList<Integer>();
        int sign = (value < 0 ? 13 : 12);
        int result = 0;
        if (value < 0) {
            value = StrictMath.abs(value);
        }
        while (value > 0) {
            digits.add(new Integer(value % 10));
            value /= 10;
        }
        if (digits.size() > 7) {
            digits = digits.subList(0, 7);
        }
        for (int loop=digits.size() - 1;loop >= 0;--loop) {
            result = (result << 4) + digits.get(loop).intValue();
        }
        return ((result << 4) | sign);
    }

    static int fromPackedDecimal(int value) {
        // Only a sign nibble of 13 means negative; any other low nibble decodes as positive.
        int sign = ((value & 0x0f) == 13 ? -1 : 1);
        int place = 1;
        int result = 0;
        // Digits are taken from the low end upward, so 0x123D gives 3 + 20 + 100 = 123, which is
        // then negated to -123.
        value >>>= 4;
        while (value > 0) {
            int digit = value & 0x0f;
            result += (digit * place);
            place *= 10;
            value >>= 4;
        }
        return result * sign;
    }

    static MessageBuilder startMessage(String type) {
        MessageBuilder builder = new MessageBuilder();
        builder.append(type);
        return builder;
    }

    static Message createSimpleMessage(String type) {
        return startMessage(type).createMessage();
    }

    static Message createListCICSRegionsMessage() {
        return createSimpleMessage(LIST_CICS_REGIONS);
    }

    /**
     * Reply layout after the type: an int count, then that many regions of three strings each; a
     * region that fails to read is added as null.
     */
    static List<CICSRegion> getCICSRegions(Message message) {
        MessageReader reader = new MessageReader(message);
        List<CICSRegion> regions = new ArrayList<CICSRegion>();
        verifyMessageType(reader, LIST_CICS_REGIONS, "List CICS Regions");
        int count = reader.readInt();
        for (int index=0;index < count;++index) {
            regions.add(reader.readCICSRegion());
        }
        return regions;
    }

    /**
     * Request layout: the prefix string, the region count, then only each region's sysid.
     */
    static Message createListProgramsMessage(List<CICSRegion> regions, String prefix) {
        MessageBuilder builder = startMessage(LIST_PROGRAMS);
        builder.append(prefix).append(regions.size());
        for (CICSRegion region : regions) {
            builder.append(region.getSysId());
        }
        return builder.createMessage();
    }

    /**
     * Reply layout: a region count, then for each region its sysid, a program count and the
     * program names; a repeated sysid keeps only its last list but stays in its first position.
     */
    static Map<String, List<String>> getProgramList(Message message) {
        MessageReader reader = new MessageReader(message);
        Map<String, List<String>> data = new LinkedHashMap<String, List<String>>();
        verifyMessageType(reader, LIST_PROGRAMS, "List Programs");
        int regionCount = reader.readInt();
        for (int loop=0;loop < regionCount;++loop) {
            String sysId = reader.readString();
            int programCount = reader.readInt();
            List<String> programs = new ArrayList<String>();
            for (int inner=0;inner < programCount;++inner) {
                programs.add(reader.readString());
            }
            data.put(sysId, programs);
        }
        return data;
    }

    static Message createBeginRecordingMessage(Map<CICSRegion, List<String>> programs) {
        return createRecordingOrPlaybackMessage(BEGIN_RECORDING, programs);
    }

    static Message createEndRecordingMessage(Map<CICSRegion, List<String>> programs) {
        return createRecordingOrPlaybackMessage(END_RECORDING, programs);
    }

    static Message createBeginPlaybackMessage(Map<CICSRegion, List<String>> programs) {
        return createRecordingOrPlaybackMessage(BEGIN_PLAYBACK, programs);
    }

    static Message createEndPlaybackMessage(Map<CICSRegion, List<String>> programs) {
        return createRecordingOrPlaybackMessage(END_PLAYBACK, programs);
    }

    /**
     * Layout after the action type: a region count, then for each region its sysid, its number of
     * programs and each program name.
     */
    private static Message createRecordingOrPlaybackMessage(String action, Map<CICSRegion, List<String>> programs) {
        MessageBuilder builder = startMessage(action);
        builder.append(programs.size());
        for (CICSRegion region : programs.keySet()) {
            List<String> list = programs.get(region);
            builder.append(region.getSysId()).append(list.size());
            for (String program : list) {
                builder.append(program);
            }
        }
        return builder.createMessage();
    }

    private static void verifyMessageType(MessageReader reader, String type, String name) {
        String testType = reader.readString();
        // A null type means the reader failed on the first field.
        if (testType == null) {
            throw new IllegalArgumentException("We got a malformed message in response to " + name);
        }
        if (!type.equals(testType)) {
            throw new IllegalArgumentException(
                "We got a reply from the " + name + " message that was not the right reply.  " +
                "The type we found was: " + testType + "."
            );
        }
    }

    /**
     * Uses the request as originator, so the reply carries the request's correlation id and
     * endpoint; each region is written as three strings.
     */
    static Message createListCICSRegionsMessageReply(Message request, List<CICSRegion> regions) {
        MessageBuilder builder = startMessage(LIST_CICS_REGIONS);
        builder.append(regions.size());
        for (CICSRegion region : regions) {
            builder.append(region);
        }
        return builder.createMessage(request);
    }

    /**
     * Writes the same layout that getProgramList parses, as a reply to the request.
     */
    static Message createListProgramsMessageReply(Message request, Map<String, List<String>> data) {
        MessageBuilder builder = startMessage(LIST_PROGRAMS);
        builder.append(data.size());
        for (String sysId : data.keySet()) {
            List<String> programs = data.get(sysId);
            builder.append(sysId).append(programs.size());
            for (String program : programs) {
                builder.append(program);
            }
        }
        return builder.createMessage(request);
    }

}
