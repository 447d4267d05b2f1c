package com.obvelor.util;

/**
 * <p>A type of command-line argument for handling cases where a simple
 * and single enumeration can be implied.  The point here is to make
 * things easier by accepting inputs like "win" and "windows" and
 * "WINDOWS" and "Win" all to map to saying you want a Windows system.</p>
 * <p>The enumeration values are compared ignoring case against the actual user
 * input.</p>
 *
 */
public class EnumArgument extends CmdLineArgument<String>
{
    /** allowable values. */
    private String[] values;

    /** message returned by validate on bad input. */
    private String badArgMessage;

    /**
     * Make the format-string one from the allowed values.
     * Uses | as the separating character.
     * @param values the allowed values
     * @return the allowed values in lower case separated by | characters,
     * or an empty string if there are none
     */
    private static String format(String... values)
    {
        // For example, values "Win" and "s" format as "win|s".
        StringBuilder buffer = new StringBuilder();
        if (values != null)
            for (String value : values)
            {
                if (buffer.length() > 0) buffer.append('|');
                buffer.append(value.toLowerCase());
            }
        return buffer.toString();
    } // format

    /**
     * <p>Create a new enumeration argument.</p>
     * <p>The call might look similar to this example:<br>
     * EnumArgument targetOS = new EnumArgument('t', "target", "The target operating system",
     * "Which operating system is the target?", "win", "windows", "w", "*nix", "solaris", "s");</p>.
     *
     * @param shortTag the short tag for the argument
     * @param longTag the long tag
     * @param description the description of this argument that is written into help printouts
     * @param badArgMessage the message to return from validate if the enumeration
     *        lookup fails
     * @param values the allowable values
     */
    public EnumArgument(char shortTag, String longTag, String description,
                        String badArgMessage, String... values)
    {
        // The lower-cased list becomes the argument word shown in help.
        super(shortTag, longTag, format(values), description);
        this.values = values;
        this.badArgMessage = badArgMessage;
    } // EnumArgument

    /**
     * Checks whether the text matches one of the allowed values,
     * ignoring case.
     *
     * @param text the raw text of the value to check, in string form
     * @return <code>null</code> if there is no problem,
     *         or an error message describing the problem otherwise
     */
    public String validate(String text)
    {
        // A null text never matches, because equalsIgnoreCase returns false for it.
        for (String value : values)
        {
            if (value.equalsIgnoreCase(text)) return null;
        }
        return badArgMessage;
    } // validate

    /**
     * This actually ensures the result is lowercase, so
     * asObject(s).equals(asObject(s.toLowerCase())).
     *
     * @param text the raw text from the user
     * @return a string which is text in lower case.
     */
    public Object asObject(String text)
    {
        // Returns the user's text lower-cased, not the matched enum value.
        return text.toLowerCase();
    } // asObject
}
