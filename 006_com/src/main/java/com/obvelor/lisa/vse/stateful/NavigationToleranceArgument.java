package com.obvelor.lisa.vse.stateful;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.vse.stateful.model.NavigationTolerance;
import com.obvelor.util.CmdLineArgument;

/**
 * Validator and <tt>NavigationTolerance</tt> argument implementation of the <tt>CmdLineArgument</tt> class.
 * <p/>
 * These are two nested classes are implemented:
 * <ul>
 * <li><tt>NavigationToleranceArgument.NonLeaf</tt> for non-leaf tolerance threshold level;
 * <li><tt>NavigationToleranceArgument.Leaf</tt> for leaf tolerance threshold level;
 * </ul>
 *
 * @see CmdLineArgument
 * @see NavigationTolerance
 */
public class NavigationToleranceArgument
    extends CmdLineArgument<NavigationTolerance>
{
    @NonNls
    private static final String DESC_PREFIX = "vsi.manager.";
    @NonNls
    private static final String BAD_ARG_PREFIX = "vsi.manager.bad.";

    private String badArgMessage;

    NavigationToleranceArgument(String type, char shortTag, String longTag)
    {
        // The description text is looked up under "vsi.manager." plus the type, for example
        // "vsi.manager.nav.tol" for the non-leaf option.
        super(shortTag, longTag, "tolerance", ModuleLegacy.resources.get(DESC_PREFIX + type, new String[0]));
        // The error text is resolved once when the argument is built and is given back unchanged
        // for every input that fails.
        this.badArgMessage = ModuleLegacy.resources.get(BAD_ARG_PREFIX + type, new String[0]);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.obvelor.util.CmdLineArgument#validate(java.lang.String)
     */
    public String validate(String s)
    {
        try
        {
            // An unknown name makes valueOf throw IllegalArgumentException; success is reported as
            // null, and a failure is reported as the message.
            NavigationTolerance.valueOf(s);
            return null;
        }
        catch(IllegalArgumentException e)
        {
            return badArgMessage;
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.obvelor.util.CmdLineArgument#asObject(java.lang.String)
     */
    @Override
    public NavigationTolerance asObject(String s)
    {
        // No validation happens here; it is expected that validate has already accepted the
        // string, otherwise this throws.
        return NavigationTolerance.valueOf(s);
    }

    /**
     * Nested class for the non-leaf tolerance level argument processing.
     */
    public static final class NonLeaf
        extends NavigationToleranceArgument
    {
        public NonLeaf()
        {
            // Used as -n / --non-leaf on the command line.
            super("nav.tol", 'n', "non-leaf");
        }
    }

    /**
     * Nested class for the leaf tolerance level argument processing.
     */
    public static final class Leaf
        extends NavigationToleranceArgument
    {
        public Leaf()
        {
            // Used as -l / --leaf on the command line.
            super("nav.tol.leaf", 'l', "leaf");
        }
    }
}
