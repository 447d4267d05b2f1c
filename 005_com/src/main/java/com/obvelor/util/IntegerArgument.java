package com.obvelor.util;

/**
 * A command line argument that takes a whole number between a lower and an upper bound.
 */
public class IntegerArgument extends CmdLineArgument<Integer> {

    private int min;
    private int max;

    public IntegerArgument(char shortTag, String longTag, String argumentWord, int min, int max, String description) {
        super(shortTag, longTag, argumentWord, description);
        this.min = min;
        this.max = max;
    }

    @Override
    public String validate(String value) {
        try {
            int i = Integer.parseInt(value.trim());
            return (i >= min && i <= max) ? null : getDescription();
        } catch (NumberFormatException nfe) {
            return getDescription();
        }
    }

    @Override
    public Integer asObject(String value) {
        return Integer.valueOf(value.trim());
    }
}
