/*
 * Describes a port command-line argument; validate returns null when the text parses to an int
 * from 1 to NetworkUtil.MAX_PORT, otherwise an error message, and asObject turns the text into an
 * Integer.
 */
package com.obvelor.util;

import com.obvelor.util.network.NetworkUtil;

/**
 * Validating port args
 * 
 */
public final class PortArgument extends CmdLineArgument<Integer> {
    public PortArgument(String description) {
        super('P', "port", "port-number", description);
    }

    @Override
	public String validate(String text) {
        try {
            int port = Integer.parseInt(text);
            // Out-of-range numbers such as "0" are thrown into the same catch, so they get the
            // same message as unparsable text.
            if (port < 1 || port > NetworkUtil.MAX_PORT) throw new NumberFormatException();
            return null;
        } catch (NumberFormatException nfe) {
            return "The port must be a number between 1 and 65535";
        }
    }

    @Override
	public Object asObject(String text) {
        return new Integer(text);
    }
}
