package com.obvelor.lisa.vse.stateful.protocol.appc.packet;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * SNA-EE utility class for parsing messages.
 * <p>
 * Utility class for parsing messages.
 * </p>
 */
public class SNAEEParseUtil {

    /**
     * Package parsing method.
     * <p>
     * Parse part of the package from the given byte array and returns the Map object containing parsed field and values.
     * </p>
     *
     * @param data
     *            The byte array containing the packet data.
     * @return The map containing the set of key-value parameters keeping the information about the each field.
     * @throws IOException
     *             -- if some error occured.
     */
    public static Map<String, Object> parsePackage(byte[] data) throws IOException {
        // All readers share this map and one stream, so each reader starts where the previous one
        // stopped and sees the keys that earlier readers put in the map; the read order must match
        // the order of the packet layout.
        Map<String, Object> ctx = new HashMap<String, Object>();
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
        new MetaFormatIO().readObj(ctx, dis);
        new LLCFormatIO().readObj(ctx, dis);
        new NLPFormatIO().readObj(ctx, dis);
        new RTPFormatIO().readObj(ctx, dis);
        // Whether the optional sections exist depends on indicator keys written by the RTP reader,
        // so these checks must come after it.
        if (isCQFIndicatorSet(ctx)) {
            new CQFFormatIO().readObj(ctx, dis);
        }
        if (isOptSegmIndicatorSet(ctx)) {
            new OSFormatIO().readObj(ctx, dis);
        }
        new THFormatIO().readObj(ctx, dis);
        // The request/response header, the optional FM header and the data are read only when the
        // transport header reader marked one as present.
        if (isTHPresent(ctx)) {
            new RRHFormatIO().readObj(ctx, dis);
            if (isFMHeaderIndicatorSet(ctx)) {
                new FMHFormatIO().readObj(ctx, dis);
            }
            new DataFormatIO().readObj(ctx, dis);
        }
        return ctx;
    }

    /**
     * A missing key counts as false. A key that is present but holds null would fail while being
     * unboxed.
     */
    private static boolean isFMHeaderIndicatorSet(Map<String, Object> ctx) {
        if (ctx.containsKey("rrh_formatHeaderIndicator"))
            return (Boolean)ctx.get("rrh_formatHeaderIndicator");
        else return false;
    }

    private static boolean isTHPresent(Map<String, Object> ctx) {
        if (ctx.containsKey("th_present"))
            return (Boolean)ctx.get("th_present");
        else return false;
    }

    private static boolean isOptSegmIndicatorSet(Map<String, Object> ctx) {
        if (ctx.containsKey("rtp_optionalSegmentIndicator"))
            return (Boolean)ctx.get("rtp_optionalSegmentIndicator");
        else return false;
    }

    private static boolean isCQFIndicatorSet(Map<String, Object> ctx) {
        if (ctx.containsKey("rtp_connQualifierIndicator"))
            return (Boolean)ctx.get("rtp_connQualifierIndicator");
        else return false;
    }
}
