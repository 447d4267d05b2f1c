package com.obvelor.lisa.vse.common;

import com.obvelor.lisa.annotations.NonNls;

/**
 * Internal class holding the constants that are used between the magic string parsers and the outer
 * application that sends the data.
 */
public interface MagicStringGeneratorConstants
{
	@NonNls
    final public static String CASE_SENSITIVE_REPLACE = "caseSensitiveReplace";
	@NonNls
    final public static String MAGIC_STRING_START = "request_";
	@NonNls
    final public static String BEANSHELL_ESCAPE = "%beanshell%";

    /**
     * Converts a string to a valid LISA variable name
     * 
     * @param name the varaiable name to be cleansed
     * @param isArg if this is an argument value rather than response value
     * @return the name in the LISA format
     */
    public static String toLISAPropertyName(String name, boolean isArg)
    {
        // Builds the prefixed name in one buffer so the identifier cleanup below also covers the
        // "request_" prefix; for example "1st-name" with isArg becomes "request_1st_name".
        StringBuilder buffer = new StringBuilder();
        if (isArg)
            buffer.append(MAGIC_STRING_START);
        buffer.append(name);

        // An empty name with isArg false yields an empty string, and charAt(0) is only reached
        // when there is at least one character.
        if (buffer.length() > 0)
        {
            // The first character must be a legal identifier start, so a leading digit or symbol
            // becomes '_', e.g. "9x" becomes "_x".
            if (!Character.isJavaIdentifierStart(buffer.charAt(0)))
                buffer.setCharAt(0, '_');
            for (int loop = 1; loop < buffer.length(); loop++)
            {
                if (!Character.isJavaIdentifierPart(buffer.charAt(loop)))
                    buffer.setCharAt(loop, '_');
            }
        }

        return buffer.toString();
    }
}
