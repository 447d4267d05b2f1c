/*
 * Kinds of device target a session can request, parsed from text ignoring letter case.
 */
package com.obvelor.lisa.mobile.config;

import com.obvelor.lisa.mobile.utils.StringUtils;

public enum MobileTargetType
{
    Device,
    Simulator,
    Genymotion;
    
    public static MobileTargetType valueIgnoreCase(final String str)
    {
        return StringUtils.stringToEnumIgnoreCase(str, values());
    }
}
