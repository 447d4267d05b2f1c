/*
 * Checked exception with an optional message, passed to the Exception constructor.
 */
package com.obvelor.util;

public class NoDataFoundException extends Exception
{

	public NoDataFoundException()
	{
	}

	public NoDataFoundException(String s)
	{
		super(s);
	}

}
