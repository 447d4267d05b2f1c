package com.obvelor.util;

/**
 * A command line argument that takes no value: it is either present or not.
 */
public class FlagArgument extends CmdLineArgument {

    public FlagArgument(char shortTag, String longTag, String description) {
        super(shortTag, longTag, null, description);
    }
}
