package com.obvelor.util.versioneddata.visitor.functions;

import com.google.common.base.Function;
import com.obvelor.util.BinaryUtil;

import javax.annotation.Nullable;

/**
 * Gives bytes as upper case hex digits, two a byte; null for null.
 */
public final class ConvertBytesToHex implements Function<byte[], String> {

    @Override
    public String apply(@Nullable byte[] bytes) {
        return BinaryUtil.toHex(bytes);
    }
}
