/*
 * Splits a payload into the substrings matched by the configured regex, and records the text
 * around each match so that the payload can be rebuilt. getValues collects all matches first. It
 * then walks them in order against a shrinking copy of the payload: the text in front of each
 * match becomes that entry's charsBefore attribute, and whatever is left after the last match
 * becomes charsAfter on the final entry. entriesListToPayload reverses this by joining
 * charsBefore, the value and charsAfter for each entry in list order.
 */
package com.obvelor.lisa.vse.stateful.protocol.delimited.helpers;

import com.google.common.collect.Lists;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.vse.stateful.protocol.delimited.helpers.beans.DelimitedEntry;
import com.obvelor.lisa.vse.stateful.protocol.delimited.helpers.beans.DelimitedValue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexHelper extends NamedFieldsHelper
{
	@NonNls
	private static final String REGEX_NAME = "regex";
	@NonNls
	private static final String CHARS_AFTER_ATTR = "charsAfter";
	@NonNls
	private static final String CHARS_BEFORE_ATTR = "charsBefore";

	private String getRegex()
	{
		return getConfig().getPatternParsed(getTestExec());
	}

	/**
	 * Return the configured regex as the single delimiter entry.
	 */
	@Override
	List<DelimitedEntry> getDelimiters()
	{
		return Lists.newArrayList(new DelimitedEntry(REGEX_NAME, getRegex()));
	}

	@Override
	protected Iterable<DelimitedValue> getValues(String payload)
	{
		List<String> tokens = getTokensFromPayload(payload);
		return buildDelimitedValueListFromTokens(payload, tokens.iterator());
	}

	private List<String> getTokensFromPayload(String payload)
	{
		List<String> tokens = new ArrayList<>();
		// The pattern is compiled again on every call, so an invalid expression surfaces here as a
		// PatternSyntaxException.
		Pattern pattern = Pattern.compile(getRegex());
		Matcher matcher = pattern.matcher(payload);

		// Matches are collected in payload order, and group() returns the whole match; when
		// nothing matches, the list is empty.
		while (matcher.find())
		{
			tokens.add(matcher.group());
		}

		return tokens;
	}

	private List<DelimitedValue> buildDelimitedValueListFromTokens(String payload, Iterator<String> tokens)
	{
		List<DelimitedValue> entries = new ArrayList<>();
		String payloadLeft = processAllTokensAndReturnRemainingPortion(payload, tokens, entries);
		// When nothing matched, the remainder is the whole payload but there is no entry to carry
		// it, so the result is an empty list.
		if (payloadLeft.length() > 0)
		{
			saveEndingCharsOnLastEntry(payloadLeft, entries);
		}

		return entries;
	}

	private String processAllTokensAndReturnRemainingPortion(String payload, Iterator<String> tokens, List<DelimitedValue> entries)
	{
		String payloadLeft = payload;
		while (tokens.hasNext())
		{
			payloadLeft = processTokenAndSaveToList(payloadLeft, tokens.next(), entries);
		}
		return payloadLeft;
	}

	private String processTokenAndSaveToList(String payloadLeft, String value, List<DelimitedValue> entries)
	{
		final DelimitedValue valueObj = new DelimitedValue(value);
		payloadLeft = processLeadingCharsAndTrimOffParsedPortion(payloadLeft, valueObj);

		entries.add(valueObj);
		return payloadLeft;
	}

	private String processLeadingCharsAndTrimOffParsedPortion(String payloadLeft, DelimitedValue valueObj)
	{
		int beginningChars = countLeadingCharsAndSaveOnObject(payloadLeft, valueObj);
		// Cuts off the leading text plus the match. For example, with the payload "a12b34c" and
		// the regex \d+, "12" is found at index 1, gets charsBefore "a" and leaves "b34c". Then
		// "34" gets charsBefore "b" and leaves "c", which later becomes charsAfter.
		return payloadLeft.substring(beginningChars + valueObj.getValue().length(), payloadLeft.length());
	}


	private int countLeadingCharsAndSaveOnObject(String payloadLeft, DelimitedValue valueObj)
	{
		final int endIndex = payloadLeft.indexOf(valueObj.getValue());

		// An index of 0 means the match starts the remainder, so no charsBefore attribute is set
		// and nothing extra is trimmed.
		if (endIndex < 1)
		{
			return 0;
		}
		String charsBefore = payloadLeft.substring(0, endIndex);

		valueObj.setAttribute(CHARS_BEFORE_ATTR, charsBefore);
		return charsBefore.length();
	}

	private void saveEndingCharsOnLastEntry(String payloadLeft, List<DelimitedValue> entries)
	{
		final DelimitedValue lastEntry;
		if (entries != null && !entries.isEmpty())
		{
			lastEntry = entries.get(entries.size() - 1);
		}
		else
		{
			return;
		}

		lastEntry.setAttribute(CHARS_AFTER_ATTR, payloadLeft);
	}

	@Override
	String entriesListToPayload(List<DelimitedEntry> entries)
	{
		StringBuilder payload = new StringBuilder();

		convertEntriesToStringsAndAppend(entries, payload);

		return payload.toString();
	}

	private void convertEntriesToStringsAndAppend(List<DelimitedEntry> entries, StringBuilder payload)
	{
		for (DelimitedEntry entry : entries)
		{
			final DelimitedValue value = entry.getValue();
			convertValueToStringAndAppend(payload, value);
		}
	}

	private void convertValueToStringAndAppend(StringBuilder payload, DelimitedValue value)
	{
		// Both attributes are optional and an absent one adds nothing, so an entry without
		// charsBefore is written as its value alone.
		appendValueFromAttributeIfNeeded(CHARS_BEFORE_ATTR, value, payload);
		payload.append(value.getValue());
		appendValueFromAttributeIfNeeded(CHARS_AFTER_ATTR, value, payload);
	}

	private void appendValueFromAttributeIfNeeded(String attrName, DelimitedValue valueObj, StringBuilder payload)
	{
		if (valueObj.getAttributes().containsKey(attrName))
		{
			String charsToAppend = valueObj.getAttributes().get(attrName);
			payload.append(charsToAppend);
		}
	}
}
