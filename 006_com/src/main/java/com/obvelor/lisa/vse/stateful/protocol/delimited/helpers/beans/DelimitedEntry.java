package com.obvelor.lisa.vse.stateful.protocol.delimited.helpers.beans;

import com.obvelor.util.types.Pair;

/**
 * Represents an individual named item of a delimited payload.
 * <p>
 * A delimited entry contains the name and the field value. Additional attributes are found on the DelimitedValue
 */
public class DelimitedEntry extends Pair<String,DelimitedValue>
{

	public DelimitedEntry()
	{
	}

	public DelimitedEntry(String name, String value)
	{
		super(name, new DelimitedValue(value));
	}

	public DelimitedEntry(String name, DelimitedValue value)
	{
		super(name, value);
	}

	public String getName()
	{
		return getOne();
	}

	public void setName(String name)
	{
		setOne(name);

	}

	public String getValueString()
	{
		// Returns null when no DelimitedValue is set.
		return null != getTwo() ? getTwo().getValue() : null;
	}

	/**
	 * Replaces the whole DelimitedValue, so any attributes on the old value are lost.
	 */
	public void setValue(String value)
	{
		setTwo(new DelimitedValue(value));
	}

	public DelimitedValue getValue()
	{
		return getTwo();
	}

	public void setValue(DelimitedValue value)
	{
		setTwo(value);
	}
}
