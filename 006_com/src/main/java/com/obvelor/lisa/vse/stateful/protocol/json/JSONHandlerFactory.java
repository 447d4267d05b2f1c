/*
 * Hands out a new JSONHandlerJSONLibImpl on every call, so callers share no handler state.
 */
package com.obvelor.lisa.vse.stateful.protocol.json;

import com.obvelor.lisa.annotations.NonNls;

public class JSONHandlerFactory {

    @NonNls
    public static final String copyrightNotice = "Copyright 2013 Example Corp. All rights reserved";

    public static JSONHandler getHandler() {
        return new JSONHandlerJSONLibImpl();
    }
}
