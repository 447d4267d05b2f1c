package com.obvelor.util;

/**
 * That's a NOOP Main
 */
public class NoopMain 
{
	/**
	 * An entry point that does nothing and exits at once.
	 */
	public static void main(String[] args) 
	{}
}
