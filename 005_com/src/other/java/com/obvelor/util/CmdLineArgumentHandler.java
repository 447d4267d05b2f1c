package com.obvelor.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A typical command line argument handler that parses
 * a set of command line arguments.  Additionally, the handler
 * can provide the user with a help screen and may also display
 * the usage screen for the application if invalid arguments are
 * added to the command line.
 * 
 */

public final class CmdLineArgumentHandler
{
    /** The parsed argument list. */
    private List<Argument> specified;
    /** The list of all the free form arguments (arguments without a sentinel "-" or "--"). */
    private List<String> freeForm;
    /** If the parse was completed (no help requests or user errors). */
    private boolean allOk;
    /** Offset place for getting a <code>ListIterator</code>-like behavior. */
    private int position;

    /**
     * Create a new <code>CmdLineArgumentHandler</code> over a set of
     * specifications using the set of arguments passed into <code>main</code>.
     * <p>The <code>emptyShowsHelp</code> parameter allows you to select if having no arguments
     * at all should display the usage or return an ok result (allowing you to work with empty list object).</p>
     *
     * @param specs the argument specifications
     * @param arguments the set of arguments to handle
     * @param emptyShowsHelp show the help string when there are no command line arguments as well
     */
    public CmdLineArgumentHandler(CmdLineArgumentSet specs, String[] arguments, boolean emptyShowsHelp)
    {
        boolean showHelp = true;

        specified = new ArrayList<Argument>();
        freeForm = new ArrayList<String>();

        allOk = false;

        if(arguments.length > 0)
        {
            try
            {
                specs.parse(arguments, specified, freeForm);

                allOk = true;
                
                for(Argument argument : specified)
                {
                    if(argument.getArgument() instanceof CmdLineArgument.Help)
                    {
                        allOk = false;
                        break;
                    }
                }
            }
            catch(IllegalArgumentException iae)
            {
                System.err.println(iae.getMessage());
                System.err.println();
                System.err.println("Use --help for help.");
                showHelp = false;
            }
        }
        else if(emptyShowsHelp == false)
        {
            allOk = true;
        }

        if((allOk == false) && (showHelp))
        {
            specs.usage();
        }
    }

    /**
     * Returns if the parsing went ok.  Note that this does not
     * check the actual meaning of the parameters (the various
     * <code>validate/asObject</code> methods are used for that.  This may be
     * used to decide if you should exit ASAP.
     *
     * @return <code>true</code> if the arguments parsed ok
     */
    public boolean isAllOk()
    {
        return allOk;
    }

    /**
     * Return if there were any arguments found on the command line, neither sentinel prepended,
     * nor free form.
     *
     * @return <code>true</code> if there were no arguments found on the command line
     */
    public boolean isEmpty()
    {
        return specified.isEmpty() && freeForm.isEmpty();
    }


    /**
     * Determine if the argument was specified on the command line.
     *
     * @param argument the argument to look for
     * @return <code>true</code> if the argument was supplied
     */
    public boolean hasArgument(CmdLineArgument argument)
    {
        for(Argument arg : specified)
        {
            if(argument.equals(arg.getArgument()))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the complete list of arguments parsed.
     *
     * @return the complete list of arguments
     */
    public List<Argument> getArguments()
    {
        return specified;
    }

    /**
     * Go through the arguments one at a time.  This is a way of implementing
     * a dependent argument where the argument itself can alter the expected
     * remaining arguments based on its presence.  For example, a configuration
     * file may have a new set of dependent parameters if it is multi-phase.  This
     * code would then have an argument for the top level phase and someone can
     * provide a series of cascading arguments.
     *
     * @return the next argument parsed, <code>null</code> if no more
     */
    public Argument getNextArgument()
    {
        return position < specified.size() ? specified.get(position++) : null;
    }

    /**
     * Gets the argument in the current list position (along with advancing the position) if
     * the current argument is the optional <code>spec</code>.  You can use
     * this method in a loop to enable optional arguments in the command line.  Once all
     * the options are read, move on to providing the required <code>getNextArgument</code>.
     * Since flags can be dynamically defined through this system, this method can be used to define
     * lists of optional dependent arguments.
     *
     * @param spec the argument to use
     * @return the argument if it is the next one, <code>null</code> otherwise
     */
    public Argument getOptionalArgument(CmdLineArgument spec)
    {
        Argument result =
            (position < specified.size() && specified.get(position).getArgument().equals(spec))
            ? specified.get(position++)
            : null;

        return result;
    }

    /**
     * This method provides either a <i>child</i> or <i>child/and/brother</i>
     * set of parameters (only the required arguments). If <code>requested</code> is
     * null, then an empty map will be returned, and you will need to call the method above.
     * If any <code>requested</code> arguments are requested, the order MUST be obeyed.
     * The new position at the end of the call will be the next unparsed argument or
     * the end of the list of the arguments.
     *
     * @param requested the array of requested dependent arguments
     * @return the dependent arguments in order, empty if there are none
     */
    public Map<CmdLineArgument, Object> getDependentArguments(CmdLineArgument... requested)
    {
        Map<CmdLineArgument, Object> result =
            new LinkedHashMap<CmdLineArgument, Object>();

        Argument argument = null;

        if(requested != null)
        {
            while((argument = getNextArgument()) != null)
            {
                boolean found = false;
                for(CmdLineArgument spec : requested)
                {
                    if(argument.getArgument().equals(spec))
                    {
                        result.put(argument.getArgument(), argument.getValue());
                        found = true;
                        break;
                    }
                }
                //we have reached a sibling or parent in the set of specified arguments
                if(found == false)
                {
                    position--;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Reset back to the start of the argument list.
     */
    public void reset()
    {
        position = 0;
    }

    /**
     * Return the list of all arguments that were free form (not argument habitually prepended).
     * For example "sudoku -e powerseller names.csv" would have powerseller and names.csv
     * in the returned list.
     *
     * @return the list of free form arguments
     */
    public List<String> getFreeFormArguments()
    {
        return freeForm;
    }


    /**
     * Information about a single valid argument.  Think of this
     * as a <code>Map.Entry</code> of a map of command line arguments.
     * 
     */
    public final static class Argument
    {
        private CmdLineArgument argument;
        private Object value;

        /**
         * Create an <code>Argument</code> with the desired
         * <code>CmdLineArgument</code> and <code>value</code>.
         *
         * @param argument the command line argument
         * @param value the supplied value
         */
        Argument(CmdLineArgument argument, Object value)
        {
            this.argument = argument;
            this.value = value;
        }

        /**
         * Returns the <code>CmdLineArgument</code> for this argument.
         *
         * @return the command line argument entry
         */
        public CmdLineArgument getArgument()
        {
            return argument;
        }

        /**
         * Returns the <code>value</code> of this <code>Argument</code>,
         * could be <code>null</code>.
         *
         * @return the value of this argument
         */
        public Object getValue()
        {
            return value;
        }
        
        /**
         * Returns the value as a string, or <code>null</code> if there is no value.
         */
        public String getValueAsString()
        {
        	return value == null ? null : value.toString();
        }
    }
}
