/*
 * Holds shared strings for the APPC classes; the editor appends VSE_SERVICE_NAME_SUFFIX to an
 * endpoint before searching labs.
 */
package com.obvelor.lisa.vse.stateful.protocol.appc;

import com.obvelor.lisa.annotations.NonNls;

/**
 * Common constants for APPC project
 *
 */
public class APPCCommonUtil {

    @NonNls public static final String copyrightNotice = "Copyright 2013 Acme Software Ltd.  All rights reserved";
    @NonNls public static final String VSE_SERVICE_NAME_SUFFIX = "_VSE_SERVICE";
}
