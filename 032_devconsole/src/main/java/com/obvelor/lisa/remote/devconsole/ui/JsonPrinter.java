package com.obvelor.lisa.remote.devconsole.ui;

/**
 * Utility for printing out JSON content; currently returns the input unchanged
 */
public class JsonPrinter {
	
	/**
	 * Returns the input as is; null passes through.
	 */
	public static String prettyPrint(String input) {
        return input;
	}

}
