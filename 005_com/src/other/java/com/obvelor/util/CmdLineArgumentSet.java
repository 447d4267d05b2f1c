package com.obvelor.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** 
 * A set of command line arguments.  Once validated,
 * use the handler to grab the arguments.
 * 
 */

public final class CmdLineArgumentSet
{
    //typical support arguments

    /** The user login argument. */
    public static final CmdLineArgument USER_ARGUMENT =
    new CmdLineArgument('u', "username", "username", "The LISA security username.");
    /** The user password argument. */
    public static final CmdLineArgument PASSWORD_ARGUMENT =
    new CmdLineArgument('p', "password", "password", "The LISA security password.");
    /** The version argument. */
    public static final CmdLineArgument VERSION_ARGUMENT =
    new CmdLineArgument(CmdLineArgument.NO_SHORT_FORM, "version", null, StrUtil.get("args.version.description"));

    /** The list of expected command line arguments (free form and sentinel prepended). */
    private List<CmdLineArgument> arguments;
    /** The maximum number of free form arguments, defaults to zero. */
    private int maxFreeArgumentCount;
    /** The list of header lines to display in usage. */
    private String[] header;
    /** The list of trailer lines to display in usage. */
    private String[] trailer;
    /** Designates if all arguments not matching the current specification are ignored. */
    private boolean ignoreExtraArguments;

    /**
     * Convenience constructor for creating the argument parser with no free-form
     * arguments configuring for security login.
     *
     * @param arguments the set of arguments to parse
     */
    public CmdLineArgumentSet(CmdLineArgument ... arguments)
    {
        this(0, true, arguments);
    }

    /**
     * Convenience constructor for creating the argument parser with a maximum
     * of <code>maxFreeArgumentCount</code> free form arguments configuring for security login.
     *
     * @param maxFreeArgumentCount the maximum number of free form arguments
     * @param arguments the set of arguments to parse
     */
    public CmdLineArgumentSet(int maxFreeArgumentCount, CmdLineArgument ... arguments)
    {
        this(maxFreeArgumentCount, true, arguments);
    }

     /**
     * Create the argument parser and configure the number of arguments allowed
     * without sentinels.
     *
     * @param maxFreeArgumentCount the maximum number of free form arguments
     * @param supportSecurity whether the username and password arguments are added
     * @param arguments the set of arguments to parse
     */
    public CmdLineArgumentSet(int maxFreeArgumentCount,
    boolean supportSecurity, CmdLineArgument ... arguments)
    {
        this.maxFreeArgumentCount = maxFreeArgumentCount;

        this.arguments = new ArrayList<CmdLineArgument>(Arrays.asList(arguments));
        this.header = null;
        this.trailer = null;

        if(supportSecurity)
        {
            this.arguments.add(USER_ARGUMENT);
            this.arguments.add(PASSWORD_ARGUMENT);
        }
        this.arguments.add(VERSION_ARGUMENT);
    }
    
    /**
     * Set the header of the typical help statement.
     */
    public void setHeaderLines(String ... text)
    {
    	this.header = text;
    }

    /**
     * Set the trailer of the typical help statement.
     */
    public void setTrailerLines(String ... text)
    {
    	this.trailer = text;
    }

    /**
     * Parse the list of arguments.
     * <p>Parser Pseudo Code:</p>
     *   each argument
     *       start with double dash == long form
     *       start with single dash == short form
     *       otherwise == free form argument
     * <p><ul>
     * <li><strong>long form</strong> (sentinel + word)
     *     <ul>
     *     <li>a value is given after '=' in the same word
     *     </ul>
     * <li><strong>short form</strong> (sentinel + chars)
     *     <ul>
     *     <li>iterate over characters; only the last one may take the next word as its value
     *     </ul>
     * </ul></p>
     *
     * @param args the arguments to parse
     * @param specified the list to put the specified arguments
     * @param freeForm the list for the free form arguments
     */
    void parse(String[] args, List<CmdLineArgumentHandler.Argument> specified,
    List<String> freeForm)
    {
        for(int loop = 0; loop < args.length; loop++)
        {
            String argument = args[loop];
            int length = argument.length();

            //all arguments start with a sentinel
            if(length > 0 && argument.charAt(0) == '-')
            {
                //a bare sentinel is not allowed
                if((length == 1) || "--".equals(argument))
                {
                    throw new IllegalArgumentException("Unknown argument \"" + argument + "\" found.");
                }

                //long form
                if(argument.charAt(1) == '-')
                {
                    parseLongForm(argument.substring(2), specified);
                }
                //short form
                else
                {
                    //we may need to take in an extra argument
                    if(parseShortForm(argument.substring(1), args, loop, specified))
                    {
                        loop++;
                    }
                }
            }
            //no room for another free form argument
            else if(freeForm.size() == maxFreeArgumentCount)
            {
                throw new IllegalArgumentException("Too many arguments specified: " + argument);
            }
            else
            {
                freeForm.add(argument);
            }
        }
    }

    /**
     * Parse the long form of an argument.
     * <p>
     * Long forms allow you to enter a long version of the parameter specifier.  The
     * name is always prefaced with two dash marks (--).</p><p>
     * For example,  in the following command, the -e and --executor arguments are
     * identical.</p>
     * <code>
     *   slumber -e -b        4      filename
     *   slumber --executor --begin=4 filename
     * </code>
     *
     * @param name the name of the argument
     * @param specified the list to put the parsed arguments
     */
    private void parseLongForm(String name, List<CmdLineArgumentHandler.Argument> specified)
    {
        //grab the long form
        int p = name.indexOf('=');
        String tag = (p < 0 ? name : name.substring(0, p)).trim();

        //get the assignment
        String value = p < 0 ? null : name.substring(p + 1).trim();

        //find the long form argument
        CmdLineArgument arg = find(tag);

        //if no such argument and we're not allowing extra arguments, get mad
        if(arg == null)
        {
            if(isIgnoreExtraArguments() == false)
            {
                throw new IllegalArgumentException("Unsupported argument \"--" + tag + "\" found.");
            }
        }
        //work with the located argument
        else
        {
            storeArgument(arg, value, "--" + tag, specified);
        }
    }

    /**
     * Find the long form argument in the set of all arguments.
     *
     * @param tag the long form tag to check
     * @return the <code>CmdLineArgument</code> matching or <code>null</code> if none
     */
    private CmdLineArgument find(String tag)
    {
        for(CmdLineArgument arg : arguments)
        {
            if(tag.equals(arg.getLongForm()))
            {
                return arg;
            }
        }
        return null;
    }

    /**
     * Parse the short form of an argument.
     * <p>
     * Short forms are typically abbreviated forms of a word.  Since they are
     * single characters, they are prefaced with a single dash (-).</p>
     * <p>
     * For example,  in the following command, the -e and --executor arguments are
     * identical.</p>
     * <code>
     *   slumber -e -b        4      filename
     *   slumber --executor --begin=4 filename
     * </code>
     * <p>Multiple arguments can be constructed if the option is not the final one in the arguments
     * list.  This produces an interesting syntax, but should not be needed for the most part.</p>
     * <code>
     *   slumber -beb 4      filename
     * </code>
     *
     * @param name the name of the argument
     * @param args the complete array of arguments for lookahead when finding values
     * @param index the current argument being parsed
     * @param specified the list to put the parsed arguments
     * @return <code>true</code> if the next word is used as a value to the specified argument
     */
    private boolean parseShortForm(String name, String[] args, int index,
    List<CmdLineArgumentHandler.Argument> specified)
    {
        //go through the characters, one by one (note "-be" --> "-b -e")
        int length = name.length();
        int last = length - 1;
        boolean result = false;

        for(int loop = 0; loop < length; loop++)
        {
            char ch = name.charAt(loop);

            //find the single character representing the argument
            CmdLineArgument arg = find(ch);

            if(arg == null)
            {
                if(isIgnoreExtraArguments() == false)
                {
                    throw new IllegalArgumentException("Unsupported parameter \"-" + ch + "\" found.");
                }
            }

            //work with the located argument
            else
            {
                //if the argument requires a value, grab it from the next item in the array
                if(arg.isArgumentNeeded())
                {
                    //if this isn't the last option, rag on the user
                    String value =
                        (loop < last ? null :
                            (index < args.length - 1 ? args[index + 1] : null));

                    storeArgument(arg, value, "-" + ch, specified);
                    result = (value != null);
                }

                //no value needed, just grab the single key
                else
                {
                    storeArgument(arg, null, "-" + ch, specified);
                }
            }
        }
        return result;
    }

    /**
     * Find the short form argument in the set of all arguments.
     *
     * @param tag the short form tag to check
     * @return the <code>CmdLineArgument</code> matching or <code>null</code> if none
     */
    private CmdLineArgument find(char tag)
    {
        for(CmdLineArgument arg : arguments)
        {
            if(tag == arg.getShortForm())
            {
                return arg;
            }
        }
        return null;
    }

    /**
     * Store a selected argument into the list of specified arguments
     *
     * @param arg the argument to store
     * @param value the value of the argument or <code>null</code> if no value
     * @param tag the tag used to represent the argument
     * @param specified the list to store the specified argument onto
     */
    private void storeArgument(CmdLineArgument arg, String value, String tag,
    List<CmdLineArgumentHandler.Argument> specified)
    {
        //must have value
        if(arg.isArgumentNeeded())
        {
            if(value == null)
            {
                throw new IllegalArgumentException("Missing value for the \"" + tag + "\" parameter.");
            }
        }
        //must not have value
        else if(value != null)
        {
            throw new IllegalArgumentException("Value not allowed for the \"" + tag + "\" parameter.");
        }

        //see if the value has any issues
        Object object = value;
        if(value != null)
        {
            String message = arg.validate(value);
            if(message != null)
            {
                throw new IllegalArgumentException(message);
            }
            object = arg.asObject(value);
        }
        specified.add(new CmdLineArgumentHandler.Argument(arg, object));
    }

    /**
     * Send the proper usage to the screen using System.out.
     */
    public void usage()
    {
    	if (this.header != null)
    	{
	    	for(String text : this.header)
	    	{
	    		System.out.println(CmdLineArgument.wrapLines(text, 79));
	    	}
	    	System.out.println();
    	}
    	
        for(CmdLineArgument arg : arguments)
        {
            System.out.println(arg);
            System.out.println();
        }
        
        if (this.trailer != null)
        {
	    	for(String text : this.trailer)
	    	{
	    		System.out.println(CmdLineArgument.wrapLines(text, 79));
	    	}
	    	System.out.println();        	
        }
    }

    /**
     * Return the flag indicating that any arguments can be found that
     * do not match the specification will not cause an exception to be thrown.  This
     * would be used in cases where a different process may parse the rest
     * of the parameters or the user does not want to force someone to add
     * extraneous arguments in.
     *
     * @return <code>true</code> if extra arguments are allowed
     */
    public boolean isIgnoreExtraArguments()
    {
        return ignoreExtraArguments;
    }

    /**
     * Set the flag indicating that any unknown argument will be ignored or will
     * cause an <code>IllegalArgumentException</code> thrown.  The default action is
     * to choke with an invalid argument exception.
     *
     * @param ignoreExtraArguments <code>true</code> if extra arguments are allowed
     */
    public void setIgnoreExtraArguments(boolean ignoreExtraArguments)
    {
        this.ignoreExtraArguments = ignoreExtraArguments;
    }

}
