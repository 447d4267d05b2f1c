package com.obvelor.util;

import java.text.BreakIterator;
import java.util.StringTokenizer;

/**
 * Basic command line argument.
 * <p>
 * This class represents a typical command line argument.  Each argument has
 * a long, short, value holder and a description.  Use the long form when applying
 * the argument.
 * <p>The following two examples are identical:
 * <code>
 *   slumber -e -b        4      filename
 *   slumber --executor --begin=4 filename
 * </code>
 * 
 */
public class CmdLineArgument<T>
{
    /**
     * Use this value to indicate that there is no short form for the argument.
     */
    public static final char NO_SHORT_FORM = 0x20;

    /** The short tag for the argument indicated by a single minus sign ("-"). */
    private char shortTag;
    /** The long tag for an argument indicated by a double dash ("--"). */
    private String longTag;
    /**
     * The description of the argument word in the usage statement.  For example,
     * if we have <i>filename</i> then the "Usage: program -p filename" appears.
     */
    private String argumentWord;
    /** The description for the argument. */
    private String description;


    /**
     * Create a new <code>CmdLineArgument</code> object with an assigned
     * short and long <code>tag</code>, an argument <code>word</code>
     * and <code>description</code>.  If the idea is that the argument cannot
     * be abbreviateds, then pass the <code>NO_SHORT_FORM</code>
     * value in as the short tag.
     *
     * @param shortTag the short tag (way of indicating the value) for this argument
     * @param longTag the long tag for this argument
     * @param argumentWord the value word for the argument
     * @param description the description of the argument (for use in the usage)
     */
    public CmdLineArgument(char shortTag, String longTag, String argumentWord,
    String description)
    {
        this.shortTag = shortTag;
        this.longTag = longTag;
        this.argumentWord = argumentWord;
        this.description = description;
    }

    /**
     * Get the short form for this option.
     *
     * @return the single character to use to represent the value of this option
     */
    public char getShortForm()
    {
        return shortTag;
    }

    /**
     * Return the long form style word for the option.  For example, --verbose would produce
     * "verbose" as the string.
     *
     * @return the long form string to use when parsing this option
     */
    public String getLongForm()
    {
        return longTag;
    }

    /**
     * Return the option description.
     *
     * @return the description of the option
     */
    public String getDescription()
    {
        return description;
    }

    /**
     * Determine if the argument needs a word following it.
     *
     * @return <code>true</code> if the argument accepts an additional value word
     */
    public boolean isArgumentNeeded()
    {
        return argumentWord != null;
    }

    /**
     * <p>
     * This function is invoked for each and every argument and allows for the
     * validation of the value of the argument.  You must return a non-null error
     * message if you want the parsing to fail.</p><p>This method should not throw
     * any exceptions as they may be caught and rethrown as illegal argument exceptions.</p>.
     * <p>The default implementation simply returns a <code>null</code> time saying that
     * the object is valid.</p>
     *
     * @param value the value to check for validity
     * @return <code>null</code> if the object is valid or an error str if invalid
     */
    public String validate(String value)
    {
        return null;
    }

    /**
     * @param argument a parsed argument of this option
     * @return its value
     */
    @SuppressWarnings("unchecked")
    public T getValue(CmdLineArgumentHandler.Argument argument)
    {
        return argument == null ? null : (T) argument.getValue();
    }

    /**
     * @param handler the parsed command line
     * @return the value of this option, or null when it was not given
     */
    public T getValue(CmdLineArgumentHandler handler)
    {
        CmdLineArgumentHandler.Argument argument = handler.getArgument(this);
        return argument == null ? null : getValue(argument);
    }

    /**
     * Convert a string value into the "stitched" value.  If the value isn't
     * valid, then the code will check the <code>validate</code> method to
     * get an error message.  A <code>RuntimeException</code> exception
     * may be thrown during the stitching process and will result in a
     * parse fail.   If there is some way of getting the user to enter
     * more data (like a password), this would be a good place to do that.
     *
     * @param value the value of the argument
     * @return the value to store in the <code>Argument</code> object
     */
    public Object asObject(String value)
    {
        return value;
    }

    /**
     * Return a descriptive string for the argument and description.
     *
     * @return the proper descriptive string of how to use this argument
     */
    public String toString()
    {
        StringBuilder buffer = new StringBuilder();
        String nl = System.getProperty("line.separator");
        
        buffer.append("       ");

        if(shortTag != NO_SHORT_FORM)
        {
            buffer.append('-').append(shortTag);
            if(argumentWord != null)
            {
                buffer.append(' ').append(argumentWord);

                //pad out to 14 characters if shorter
                if(buffer.length() < 14)
                {
                    while(buffer.length() < 14)
                    {
                        buffer.append(' ');
                    }
                }
                //give it a line if there is no long option
                else if(longTag == null)
                {
                    buffer.append(nl).append("              ");
                }
            }
        }
        if(longTag != null)
        {
            //give it a comma from the short tag
            if(shortTag != NO_SHORT_FORM)
            {
                buffer.append(", ");
            }
            buffer.append("--").append(longTag);
            if(argumentWord != null)
            {
                buffer.append('=').append(argumentWord);
            }
            buffer.append(nl).append("              ");
        }

        wrapLines(getDescription(), 65, "              ", buffer, nl);

        return buffer.toString();
    }

    /**
     * Wraps each line of the text to the given number of columns.
     *
     */
    private static void wrapLines(String text, int columns, String prefix, StringBuilder buffer,
    String nl)
    {
        StringTokenizer tokenizer = new StringTokenizer(text, "\n");

        while(tokenizer.hasMoreTokens())
        {
            wrapLine(tokenizer.nextToken(), columns, prefix, buffer, nl);
            if(tokenizer.hasMoreTokens())
            {
                buffer.append(nl);
            }
        }
    }

    /**
     * Handles each individual line.
     *
     */
    private static void wrapLine(String text, int columns, String prefix, StringBuilder buffer,
    String nl)
    {
        BreakIterator bi = BreakIterator.getLineInstance();

        bi.setText(text);

        int start, count, end;
        start = bi.first();
        count = 0;
        end = bi.next();

        while(end != BreakIterator.DONE)
        {
            String word = text.substring(start, end);
            int length = end - start;

            if((count + length) > columns)
            {
                buffer.append(nl);
                if(prefix != null)
                {
                    buffer.append(prefix);
                }
                count = 0;
            }

            buffer.append(word);
            count += length;
            start = end;
            end = bi.next();
        }
    }

    static final String wrapLines(String text, int columns)
    {
        StringBuilder buffer = new StringBuilder();
        String nl = System.getProperty("line.separator");

        wrapLines(text, columns, null, buffer, nl);

        return buffer.toString();
    }


    /**
     * The help argument class is provided as a convenience.  If it is
     * parsed on the command line, the handler reports the parse as not ok
     * and shows the usage.
     *
     */
    public final static class Help extends CmdLineArgument
    {
        /**
         * Create a help object with default messages.
         */
        public Help()
        {
            this("Displays this help text.");
        }

        /**
         * Create the help object with a more applicable description message.
         *
         * @param message the message to use instead of the default
         */
        public Help(String message)
        {
            super('h', "help", null, message);
        }
    }

}
