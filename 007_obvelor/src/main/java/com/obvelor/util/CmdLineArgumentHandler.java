package com.obvelor.util;

import com.obvelor.util.module.ModuleITKOUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Simple command line argument processor.
 *
 */
public final class CmdLineArgumentHandler {

    private List<Argument> specified;
    private List<String> freeForm;

    // true when the arguments parsed and no help was requested
    private boolean allOk;

    // true when the usage is to be shown
    private boolean showHelp;

    // position for retrieving next unreferenced argument
    private int position;

    /**
     * Constructor.
     */
    public CmdLineArgumentHandler(CmdLineArgumentSet set, String[] arguments, boolean emptyShowsHelp) {
        this(set, arguments, emptyShowsHelp, true);
    }

    /**
     * Constructor.
     *
     * @param printUsage false to leave the usage to the caller (see isShowHelp and printUsage)
     */
    public CmdLineArgumentHandler(CmdLineArgumentSet set, String[] arguments, boolean emptyShowsHelp, boolean printUsage) {
        // Cleared only when parsing throws, so a reported parse error is not followed by the usage
        // listing.
        boolean showHelp = true;

        this.specified = new ArrayList<>();
        this.freeForm = new ArrayList<>();
        this.allOk = false;
        // An empty argument array never calls parse; it is accepted only when emptyShowsHelp is
        // false, otherwise usage is printed.
        if (arguments.length > 0) {
            try {
                set.parse(arguments, specified, freeForm);
                this.allOk = true;
                // A help argument anywhere in the list makes the result not ok, even when
                // everything else parsed.
                for (Argument argument : specified) {
                    if (argument.getArgument() instanceof CmdLineArgument.Help) {
                        this.allOk = false;
                        break;
                    }
                }
            } catch (IllegalArgumentException iae) {
                System.err.println(iae.getMessage());
                System.err.println();

                /*
                 * If arguments were passed to the process and they failed to
                 * parse, show the user an error but don't provide help usage
                 * output as it may scroll valuable feedback off screen.
                 */

                System.err.println(ModuleITKOUtils.resources.get("autogen.util.CmdLineArgumentHandler.str.0"));
                showHelp = false;
            }
        } else if (! emptyShowsHelp)
            this.allOk = true;

        /*
         * Show usage when the arguments weren't accepted or help was
         * requested, unless a parse error has already been reported.
         */

        this.showHelp = ! this.allOk && showHelp;
        if (this.showHelp && printUsage)
            set.usage();
    }

    /**
     * See if the usage is to be shown: the arguments were not accepted or help was requested, and
     * no parse error was reported.
     */
    public boolean isShowHelp() {
        return showHelp;
    }

    /**
     * Show the usage of the set.
     */
    public void printUsage(CmdLineArgumentSet set) {
        set.usage();
    }

    /**
     * See if all arguments parsed okay. Provides a coarisive attempt to turn
     * parameters away when they encounter problem (wrong username, password,
     * help, etc.).
     */
    public boolean isAllOk() {
        return allOk;
    }

    /**
     * Determine if nothing specified.
     */
    public boolean isEmpty() {
        return specified.isEmpty() && freeForm.isEmpty();
    }

    /**
     * Retrieve all arguments.
     */
    public List<Argument> getArguments() {
        return specified;
    }

    /**
     * Retrieve argument that matches exactly.
     */
    public Argument getArgument(CmdLineArgument argument) {
        for (Argument arg : specified)
            if (argument.equals(arg.getArgument()))
                return arg;

        // Only the first match is returned when the same argument was given more than once.
        return null;
    }

    /**
     * Determine if argument exists exactly as main is passed it.
     */
    public boolean hasArgument(CmdLineArgument argument) {
        return getArgument(argument) != null;
    }

    /**
     * Retrieve the next argument retrieved from main's arguments.
     */
    public Argument getNextArgument() {
        // Advances the shared cursor, so getOptionalArgument, getDependentArguments and this
        // method all consume from the same position until reset.
        return (position < specified.size()) ? specified.get(position++) : null;
    }

    /**
     * Returns next argument if it matches specified item.
     */
    public Argument getOptionalArgument(CmdLineArgument spec) {
        // Does not advance when the next argument differs, so the caller can try another spec at
        // the same position.
        if ((position < specified.size()) && specified.get(position).getArgument().equals(spec))
            return specified.get(position++);

        return null;
    }

    /**
     * Retrieve argument values that must exist one after another in primary
     * argument list or not be present at all. Such as "-p <port>" and
     * "-t <timeout>". Remaining unprocessed arguments are still pushed back
     * onto the "next argument fetch cycle."
     */
    public Map<CmdLineArgument, Object> getDependentArguments(CmdLineArgument... requested) {
        // LinkedHashMap keeps the values in the order they appeared on the command line; a
        // repeated spec keeps only its last value.
        Map<CmdLineArgument, Object> result = new LinkedHashMap<>();

        if (requested != null) {
            Argument argument;

          // Consumes a run of consecutive arguments that are all among the requested specs and
          // stops at the first that is not.
          outer:
            while ((argument = getNextArgument()) != null) {
                for (CmdLineArgument spec : requested)
                    if (argument.getArgument().equals(spec)) {
                        result.put(argument.getArgument(), argument.getValue());
                        continue outer;
                    }

                /*
                 * If we get here the other arguments were specified out of
                 * position since they're not dependent on each other in some
                 * way. Push last fetched argument back so next cycle can get
                 * it.
                 */

                position--;
                break;
            }
        }

        return result;
    }

    /**
     * Reset all indexes. Start processing from scratch.
     */
    public void reset() {
        position = 0;
    }

    /**
     * Retrieve all unmatched, free-form arguments out of main's argument list.
     */
    public List<String> getFreeFormArguments() {
        return freeForm;
    }

    /**
     * Specific argument.
     */
    public static final class Argument {

        private CmdLineArgument argument;
        private Object value;

        /**
         * Constructor.
         */
        Argument(CmdLineArgument argument, Object value) {
            this.argument = argument;
            this.value = value;
        }

        /**
         * Retrieve argument spec.
         */
        public CmdLineArgument getArgument() {
            return argument;
        }

        /**
         * Retrieve value of argument.
         */
        public Object getValue() {
            return value;
        }

        /**
         * Helper to retrieve command line value.
         */
        public String getValueAsString() {
            return (value == null) ? null : value.toString();
        }
    }
}
