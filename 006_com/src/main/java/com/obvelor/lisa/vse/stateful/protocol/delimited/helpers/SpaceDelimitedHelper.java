/*
 * Splits a payload on whitespace into values and records the whitespace around them as counts, so
 * that the payload can be rebuilt. getValues splits the payload with Guava's Splitter, then walks
 * the tokens in order against a shrinking copy of the payload. Each token gets a spaceBefore count
 * of the whitespace in front of it, and the whitespace left after the last token becomes
 * spaceAfter on the final entry. entriesListToPayload writes the counts back out as spaces around
 * each value, in list order.
 */
package com.obvelor.lisa.vse.stateful.protocol.delimited.helpers;

import com.google.common.base.CharMatcher;
import com.google.common.base.Splitter;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.vse.stateful.protocol.delimited.helpers.beans.DelimitedEntry;
import com.obvelor.lisa.vse.stateful.protocol.delimited.helpers.beans.DelimitedValue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A helper which turns payloads into a list of delimited entries.
 * This is a handler implementation which works for delimited payloads which use space delimiters.
 *
 */
@Deprecated
public class SpaceDelimitedHelper extends NamedFieldsHelper {
    private static final Logger log = LoggerFactory.getLogger(SpaceDelimitedHelper.class);

    @NonNls
    private static final String SPACE_AFTER_ATTR = "spaceAfter";
    @NonNls
    private static final String SPACE_BEFORE_ATTR = "spaceBefore";

    @Override
    List<DelimitedEntry> getDelimiters() {
        // This helper has no delimiter configuration, so its delimiter list is always empty.
        return new ArrayList<>();
    }

    @Override
    protected Iterable<DelimitedValue> getValues(String payload) {
        // Non-ASCII input is only logged; parsing still goes ahead.
        if (CharMatcher.ASCII.negate().matchesAnyOf(payload)) {
            log.warn("The string: '{}' contains non-ascii characters, which are not supported by this DataProtocol", payload);
        }
        // Empty strings are dropped, so a run of whitespace, or whitespace at either end of the
        // payload, yields no token of its own.
        Iterator<String> tokens = Splitter.on(CharMatcher.WHITESPACE).trimResults().omitEmptyStrings().split(payload).iterator();
        return buildDelimitedValueListFromTokens(payload, tokens);
    }

    private List<DelimitedValue> buildDelimitedValueListFromTokens(String payload, Iterator<String> tokens) {
        List<DelimitedValue> entries = new ArrayList<>();
        String payloadLeft = processAllTokensAndReturnRemainingPortion(payload, tokens, entries);
        if (payloadLeft.length() > 0) {
            saveEndingSpaceCountOnLastEntry(payloadLeft, entries);
        }

        return entries;
    }

    private String processAllTokensAndReturnRemainingPortion(String payload, Iterator<String> tokens, List<DelimitedValue> entries) {
        String payloadLeft = payload;
        while (tokens.hasNext()) {
            payloadLeft = processTokenAndSaveToList(payloadLeft, tokens.next(), entries);
        }
        return payloadLeft;
    }

    private String processTokenAndSaveToList(String payloadLeft, String value, List<DelimitedValue> entries) {
        final DelimitedValue valueObj = new DelimitedValue(value);
        payloadLeft = processLeadingSpacesAndTrimOffParsedPortion(payloadLeft, valueObj);

        entries.add(valueObj);
        return payloadLeft;
    }

    private String processLeadingSpacesAndTrimOffParsedPortion(String payloadLeft, DelimitedValue valueObj) {
        int beginningSpaces = countLeadingSpacesAndSaveOnObject(payloadLeft, valueObj);
        // Tokens contain no whitespace, so after the leading run is skipped the token sits at the
        // start of the remainder. For "  ab cd  ", "ab" gets spaceBefore 2 and leaves " cd  ", and
        // then "cd" gets spaceBefore 1 and leaves "  ".
        return payloadLeft.substring(beginningSpaces + valueObj.getValue().length(), payloadLeft.length());
    }

    private int countLeadingSpacesAndSaveOnObject(String payloadLeft, DelimitedValue valueObj) {
        // Counts any leading whitespace character, not only spaces, and sets spaceBefore on every
        // entry, including a count of 0.
        int beginningSpaces = payloadLeft.length() - CharMatcher.WHITESPACE.trimLeadingFrom(payloadLeft).length();
        valueObj.setAttribute(SPACE_BEFORE_ATTR, String.valueOf(beginningSpaces));
        return beginningSpaces;
    }


    private void saveEndingSpaceCountOnLastEntry(String payloadLeft, List<DelimitedValue> entries) {
        // a whitespace-only payload yields no entries to carry the trailing spaces
        if (entries.isEmpty()) {
            return;
        }
        // The remainder holds only whitespace here, so its length is the trailing count, for
        // example 2 for the "  " left in the example above.
        int endSpaces = payloadLeft.length();
        DelimitedValue lastEntry = entries.get(entries.size() - 1);
        lastEntry.setAttribute(SPACE_AFTER_ATTR, String.valueOf(endSpaces));
    }

    @Override
    String entriesListToPayload(List<DelimitedEntry> entries) {
        StringBuilder payload = new StringBuilder();

        convertEntriesToStringsAndAppend(entries, payload);

        return payload.toString();
    }

    private void convertEntriesToStringsAndAppend(List<DelimitedEntry> entries, StringBuilder payload) {
        for (DelimitedEntry entry : entries) {
            final DelimitedValue entryValue = entry.getValue();
            convertValueToStringAndAppend(payload, entryValue);
        }
    }

    private void convertValueToStringAndAppend(StringBuilder payload, DelimitedValue entryValue) {
        appendSpacesIfNeeded(SPACE_BEFORE_ATTR, entryValue, payload);
        payload.append(entryValue.getValue());
        appendSpacesIfNeeded(SPACE_AFTER_ATTR, entryValue, payload);
    }

    private void appendSpacesIfNeeded(String spaceAttribute, DelimitedValue entryValue, StringBuilder payload) {
        if (entryValue.getAttributes().containsKey(spaceAttribute)) {
            // The count is stored as text and parsed back, so a non-numeric attribute makes
            // parseInt throw NumberFormatException. Each counted character is written as one
            // space, so tabs or newlines in the parsed payload come back as spaces.
            int numSpaces = Integer.parseInt(entryValue.getAttributes().get(spaceAttribute));
            for (int i = 0; i < numSpaces; i++) {
                payload.append(" ");
            }
        }
    }
}
