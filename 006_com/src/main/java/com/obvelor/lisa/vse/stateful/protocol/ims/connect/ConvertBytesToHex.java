package com.obvelor.lisa.vse.stateful.protocol.ims.connect;

import com.google.common.base.Function;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.util.BinaryUtil;
import com.obvelor.util.XMLUtils;

import javax.annotation.Nullable;

import org.apache.commons.ssl.Base64;

/**
 * Renders binary field values as hex text so they can be carried in XML request metadata.
 */
public final class ConvertBytesToHex implements Function<byte[], String> {
    @NonNls
    public static final String copyrightNotice = "Copyright 2013 CA, Inc.  All rights reserved";

    /**
     * Example usage of this class
     * <pre>
     *   byte[] bytes = "abc".getBytes();
     *   String actual = ConvertBytesToHex.convertBytesToHex().apply(bytes);
     * </pre>
     *
     * Example conversions:<br>
     *   input: "abc".getBytes()   output: 616263    # "abc".getBytes()<br>
     *   input: new byte[]{(byte)0x1B,(byte)0x26} output: "1B26"<br>
     * If the hex text is not XML safe, the bytes are Base64 encoded instead.
     * @return new instance of ConvertBytesToHex
     */
    public static ConvertBytesToHex convertBytesToHex() {
        return new ConvertBytesToHex();
    }

    @Override
    public String apply(@Nullable byte[] bytes) {
        // Null or empty input yields an empty string.
        if(bytes == null || bytes.length < 1){
            return "";
        }
        String hexBytes =  BinaryUtil.toHex(bytes);
        // Base64 is the fallback, so callers cannot tell from the output alone which encoding was
        // used.
        if(!XMLUtils.isAllSafeXMLBytes(hexBytes)){
            hexBytes= new String(Base64.encodeBase64(bytes));
        }
        return hexBytes;
    }
}
