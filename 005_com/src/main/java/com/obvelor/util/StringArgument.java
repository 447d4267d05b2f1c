package com.obvelor.util;

/**
 * A command line argument that takes a text value, kept as given.
 */
public class StringArgument extends CmdLineArgument<String> {

    public StringArgument(char shortTag, String longTag, String argumentWord, String description) {
        super(shortTag, longTag, argumentWord, description);
    }
}
