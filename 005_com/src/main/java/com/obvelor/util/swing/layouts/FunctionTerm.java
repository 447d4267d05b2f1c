package com.obvelor.util.swing.layouts;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Our common implementation of <code>Term</code> that has "function" support.
*/
abstract class FunctionTerm extends Term {

    /**
     * Names are matched exactly and case-sensitively; an unknown name yields null, so the caller
     * must treat null as "not a function".
     */
    static final FunctionTerm createFunction(Term parent, String name) {
        if ("min".equals(name)) {
            return new Minimum(parent);
        }

        if ("max".equals(name)) {
            return new Maximum(parent);
        }

        if ("sum".equals(name)) {
            return new Sum(parent);
        }

        if ("visible".equals(name)) {
            return new Visible(parent);
        }

        return null;
    }

    protected List<Term> arguments = new ArrayList<Term>();

    /**
     * Creates a new instance of this class.
     *
     * @param parent - our parent term containing this term, or null if this is the root.
*/
    protected FunctionTerm(Term parent) {
        super(parent);
    }

    protected abstract String getName();

    void addArgument(Term term) {
        arguments.add(term);
    }

    /**
     * Constructs an argument list for this function.  In general this is just the arguments
     * given, but special functions can do pattern filtering to dynamically expand the arguments.
     *
     * @param containerInfo - our information about a container and its children, into the
     *            information of which we have a chance to insert further information for
     *            dependency tracking and the like.
     * @return the calculated arguments.
*/
    protected List<Term> getArguments(ContainerInfo containerInfo) {
        // Two leading string arguments switch to pattern mode: the first is a regular expression
        // matched against whole component names, the second the attribute to read. Any further
        // arguments are then ignored.
        if ((arguments.size() >= 2) && (arguments.get(0) instanceof StringTerm) && (arguments.get(1) instanceof StringTerm)) {
            List<Term> result = new ArrayList<Term>();
            Pattern pattern = Pattern.compile(arguments.get(0).getTextValue());
            // The matcher is built once on a dummy input and reset per component, so the pattern
            // is compiled only once per call.
            Matcher matcher = pattern.matcher(" ");
            String attribute = arguments.get(1).getTextValue();
            for (Component component : containerInfo) {
                String name = component.getName();
                // A component without a name is skipped, since Matcher.reset does not accept
                // null.
                if ((name != null) && matcher.reset(name).matches()) {
                    // Expanded terms have no parent, so error context for them shows only the
                    // variable itself.
                    result.add(new VariableTerm(null, name, attribute));
                }
            }

            return result;
        }
        // The stored list itself is returned, not a copy, so callers must not modify it.
        return arguments;
    }

    @Override
    void gatherDependentNames(ContainerInfo containerInfo, Set<String> names) {
        for (Term argument : getArguments(containerInfo)) {
            argument.gatherDependentNames(containerInfo, names);
        }
    }

    @Override
    boolean isVisible(ContainerInfo containerInfo) {
        // A function counts as visible if any one argument is; with no arguments at all it is
        // invisible.
        for (Term argument : getArguments(containerInfo)) {
            if (argument.isVisible(containerInfo)) {
                return true;
            }
        }
        return false;
    }

    @Override
    void renameComponentReference(String oldName, String newName) {
        // This works on the stored arguments rather than the expanded ones, so pattern-generated
        // variables are never renamed; only the pattern text itself would carry the name.
        for (Term argument : arguments) {
            argument.renameComponentReference(oldName, newName);
        }
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        boolean first = true;
        builder.append(getName()).append('(');
        for (Term argument : arguments) {
            if (first) {
                first = false;
            } else {
                builder.append(", ");
            }
            builder.append(argument);
        }
        builder.append(')');
        return builder.toString();
    }

}
