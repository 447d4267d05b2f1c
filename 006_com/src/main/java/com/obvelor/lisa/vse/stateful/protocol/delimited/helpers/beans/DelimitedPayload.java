/*
 * Holds a payload's delimiter settings as the first list and its named entries as the second;
 * DelimitedPayloadConverter writes them as root attributes and child nodes.
 */
package com.obvelor.lisa.vse.stateful.protocol.delimited.helpers.beans;

import com.obvelor.util.types.Pair;

import java.util.List;

public class DelimitedPayload extends Pair<List<DelimitedEntry>,List<DelimitedEntry>>
{

	public DelimitedPayload(List<DelimitedEntry> delimiterInfo, List<DelimitedEntry> entries)
	{
		super(delimiterInfo, entries);
	}

	public List<DelimitedEntry> getDelimiterInfo()
	{
		return getOne();
	}

	public List<DelimitedEntry> getEntries()
	{
		return getTwo();
	}
}
