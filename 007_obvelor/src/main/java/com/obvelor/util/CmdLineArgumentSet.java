package com.obvelor.util;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.util.CmdLineArgumentHandler.Argument;
import com.obvelor.util.module.ModuleITKOUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Processor that parses command-line arguments based on POSIX notions. Handles
 * dual forms of single character and long argument flags, parsing out values
 * and providing help.
 *
 */
public final class CmdLineArgumentSet {

    /**
     * Common argument. Includes username.
     */
    @NonNls public static final CmdLineArgument USER_ARGUMENT = new StringArgument('u', "username", "username",
            ModuleITKOUtils.resources.get("autogen.util.CmdLineArgumentSet.str.1"));

    /**
     * Common argument. Includes password.
     */
    @NonNls public static final CmdLineArgument PASSWORD_ARGUMENT = new StringArgument('p', "password", "password",
            ModuleITKOUtils.resources.get("autogen.util.CmdLineArgumentSet.str.2"));

    /**
     * Version argument.
     */
    @NonNls public static final CmdLineArgument VERSION_ARGUMENT = new FlagArgument(' ', "version",
            ModuleITKOUtils.resources.get("args.version.description"));

    /**
     * Empty array, so a zero-length argument list can be passed without allocating one each time.
     */
    public static final String[] ALL_ARGUMENTS = new String[0];

    /*
     * Instance members
     */

    private List<CmdLineArgument> arguments;

    /**
     * Upper bound on free-form values; with the default of 0, any word not starting with '-' is
     * rejected.
     */
    private int maxFreeArgumentCount;

    private List<Object[]> usageOrder;

    private boolean ignoreExtraArguments;

    /**
     * Constructor that just adds in user / password / version arguments.
     */
    public CmdLineArgumentSet(CmdLineArgument... arguments) {
        this(0, true, arguments);
    }

    /**
     * Constructor.
     *
     * @param maxFreeArgumentCount
     *            total number of arguments not matching arguments.
     */
    public CmdLineArgumentSet(int maxFreeArgumentCount, CmdLineArgument... arguments) {
        this(maxFreeArgumentCount, true, arguments);
    }

    /**
     * Constructor.
     *
     * @param maxFreeArgumentCount
     *            total number of arguments not matching arguments.
     * @param supportSecurity
     *            flag to add user / password arguments.
     */
    public CmdLineArgumentSet(int maxFreeArgumentCount, boolean supportSecurity, CmdLineArgument... arguments) {
        this(maxFreeArgumentCount, supportSecurity, true, arguments);
    }

    /**
     * Constructor.
     *
     * @param maxFreeArgumentCount
     *            total number of arguments not matching arguments.
     * @param supportSecurity
     *            flag to add user / password arguments.
     * @param showVersion
     *            whether to show version option
     */
    public CmdLineArgumentSet(int maxFreeArgumentCount, boolean supportSecurity, boolean showVersion,
            CmdLineArgument... arguments) {

        this.maxFreeArgumentCount = maxFreeArgumentCount;
        // Copied into a mutable list so the user, password and version arguments can be appended
        // after the caller's own.
        this.arguments = new ArrayList<>(Arrays.asList(arguments));
        this.usageOrder = null;

        if (supportSecurity) {
            this.arguments.add(USER_ARGUMENT);
            this.arguments.add(PASSWORD_ARGUMENT);
        }

        if (showVersion)
            this.arguments.add(VERSION_ARGUMENT);
    }

    /**
     * The arguments of the set; an argument removed from the list is no longer shown or parsed.
     */
    public List<CmdLineArgument> getArguments() {
        return arguments;
    }

    /**
     * Add to usage.
     */
    public void addUsage(String... lines) {
        if (usageOrder == null)
            usageOrder = new ArrayList<>();

        usageOrder.add(lines);
    }

    /**
     * Add to usage.
     */
    public void addUsage(CmdLineArgument... args) {
        if (usageOrder == null)
            usageOrder = new ArrayList<>();

        usageOrder.add(args);
    }

    /**
     * Process the client's arguments.
     *
     * @param args
     *            to be processed
     * @param specified
     *            reference to result storage structure, a list of
     *            CmdLineArgumentHandler.Argument instances
     * @param freeForm
     *            reference to free-form result storage collection, a list of
     *            strings outside of argument form.
     */
    void parse(String[] args, List<Argument> specified, List<String> freeForm) {

        for (int loop = 0; loop < args.length; loop++) {
            String argument = args[loop];
            int length = argument.length();

            if (length > 0 && argument.charAt(0) == '-') {
                // all arguments begin with '-' or are considered free-form
                if (length == 1 || "--".equals(argument))
                    throw new IllegalArgumentException(ModuleITKOUtils.resources.get("autogen.util.CmdLineArgumentSet.str.5", argument));

                // "--name" or "--name=value" is long form; any other "-xyz" is a cluster of
                // single-character flags.
                if (argument.charAt(1) == '-')
                    // process long-form
                    parseLongForm(argument.substring(2), specified);
                else {
                    // process short-form
                    if (parseShortForm(argument.substring(1), args, loop, specified))
                        loop++;
                }
            } else {
                // all remaining arguments are free-form
                if (freeForm.size() == maxFreeArgumentCount)
                    throw new IllegalArgumentException(ModuleITKOUtils.resources.get("autogen.util.CmdLineArgumentSet.str.6", argument));

                freeForm.add(argument);
            }
        }
    }

    private void parseLongForm(String argument, List<Argument> specified) {

        // Break into tag / value pair
        int separator = argument.indexOf('=');
        // Text after the first '=' is the value, and both parts are trimmed, so "--port = 80"
        // gives tag "port" and value "80".
        String tag = (separator < 0 ? argument : argument.substring(0, separator)).trim();
        String value = (separator < 0 ? null : argument.substring(separator + 1).trim());

        // Process arguments
        CmdLineArgument arg = find(tag);

        if (arg == null) {
            // Throws error unless this is allowed
            if (!isIgnoreExtraArguments())
                throw new IllegalArgumentException(ModuleITKOUtils.resources.get("autogen.util.CmdLineArgumentSet.str.7", tag));
        } else
            storeArgument(arg, value, "--" + tag, specified);
    }

    private CmdLineArgument find(String tag) {
        for (CmdLineArgument arg : arguments)
            if (tag.equals(arg.getLongForm()))
                return arg;

        return null;
    }

    private boolean parseShortForm(String argument, String[] args, int index, List<Argument> specified) {

        int length = argument.length();
        int last = length - 1;
        boolean result = false;

        for (int loop = 0; loop < length; loop++) {
            char ch = argument.charAt(loop);

            // Process arguments
            CmdLineArgument arg = find(ch);

            if (arg == null) {
                // Throws error unless this is allowed
                if (!isIgnoreExtraArguments())
                    throw new IllegalArgumentException(ModuleITKOUtils.resources.get("autogen.util.CmdLineArgumentSet.str.8", Character.valueOf(ch)));
            } else if (arg.isArgumentNeeded()) {
                // An argument to '-' flag is only considered the next argument
                // in the series
                String value = (loop < last) ? null : (index < args.length - 1) ? args[index + 1] : null;

                storeArgument(arg, value, "-" + ch, specified);
                // Only the last character can set this, because earlier characters always receive
                // a null value.
                result = value != null;
            } else {
                // Regular '-' flag
                storeArgument(arg, null, "-" + ch, specified);
            }
        }

        return result;
    }

    private CmdLineArgument find(char tag) {
        for (CmdLineArgument arg : arguments)
            if (tag == arg.getShortForm())
                return arg;

        return null;
    }

    private void storeArgument(CmdLineArgument arg, String value, String tag, List<Argument> specified) {

        // A flag that needs a value must have one and a plain flag must not; either mismatch fails
        // the whole parse.
        if (arg.isArgumentNeeded()) {
            if (value == null)
                throw new IllegalArgumentException(ModuleITKOUtils.resources.get("autogen.util.CmdLineArgumentSet.str.9", tag));
        } else if (value != null)
            throw new IllegalArgumentException(ModuleITKOUtils.resources.get("autogen.util.CmdLineArgumentSet.str.10", tag));

        Object object = value;

        // Store argument, validated and converted by its spec
        if (value != null) {
            String message = arg.validate(value);

            if (message != null)
                throw new IllegalArgumentException(message);

            // Only spec-validated values are converted, so the stored object is the converted form
            // rather than the raw string.
            object = arg.asObject(value);
        }

        specified.add(new Argument(arg, object));
    }

    /**
     * Show usage of all command line arguments.
     */
    public void usage() {
        // Arguments printed through addUsage are removed so the trailing loop lists only those
        // never mentioned.
        List<?> notReferenced = new ArrayList<>(arguments);

        if (usageOrder != null) {
            for (Object[] objects : usageOrder) {
                boolean isString = objects instanceof String[];

                for (Object object : objects) {
                    if (isString)
                        object = CmdLineArgument.wrapLines(object.toString(), 79);

                    // Display usage
                    System.out.println(object);

                    if (!isString) {
                        notReferenced.remove(object);
                        System.out.println();
                    }
                }

                if (isString)
                    System.out.println();
            }
        }

        for (Object arg : notReferenced) {
            System.out.println(arg);
            System.out.println();
        }
    }

    public boolean isIgnoreExtraArguments() {
        return ignoreExtraArguments;
    }

    public void setIgnoreExtraArguments(boolean ignoreExtraArguments) {
        this.ignoreExtraArguments = ignoreExtraArguments;
    }
}
