package com.obvelor.util;

import com.obvelor.lisa.util.os.OSUtils;

/**
 * Convenience alias for com.obvelor.lisa.util.os.OSUtils.
 */
public class Utilities extends OSUtils
{

    /**
     * @return where the class was loaded from (jar or directory URL), or a note when it has no code
     *         source (such as a JDK class)
     */
    public static String getCodeSourceLocation(Class<?> clazz)
    {
        java.security.CodeSource src = clazz.getProtectionDomain().getCodeSource();
        if (src == null || src.getLocation() == null)
        {
            return "(no code source: " + clazz.getName() + ")";
        }
        return src.getLocation().toString();
    }
}
