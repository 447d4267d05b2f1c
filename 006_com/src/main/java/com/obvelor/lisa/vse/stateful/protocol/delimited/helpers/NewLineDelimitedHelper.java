/*
 * Splits a payload into lines, records which line ending it used, and reuses that ending when the
 * entries are joined back into text. The detected ending is kept in a per-thread DelimitedEntry
 * that getDelimiters returns, so payloadToXml writes it into the XML. On the way back,
 * setDelimitersForReconstitution copies the XML's lineDelimiter value and optional
 * trailing-delimiter flag into the thread-locals before entriesListToPayload runs.
 */
package com.obvelor.lisa.vse.stateful.protocol.delimited.helpers;

import com.google.common.base.CharMatcher;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.vse.stateful.protocol.delimited.helpers.beans.DelimitedEntry;
import com.obvelor.lisa.vse.stateful.protocol.delimited.helpers.beans.DelimitedValue;
import com.obvelor.util.StrUtil;

import java.util.ArrayList;
import java.util.List;

public class NewLineDelimitedHelper extends NamedFieldsHelper {
    @NonNls
    private static final String LINE_DELIMITER_NAME = "lineDelimiter";
    @Deprecated
    @NonNls
    private static final String LINE_DELIMITER_AFTER_LAST_ATTR = "lineDelimiterAfterLastToken";
    private static final String CR = "\r";
    private static final String LF = "\n";
    private static final String CRLF = CR + LF;
    private static final CharMatcher crMatcher = CharMatcher.is(CR.charAt(0));
    private static final CharMatcher lfMatcher = CharMatcher.is(LF.charAt(0));

    // Per-thread mutable entry: the delimiter detected while parsing the payload is
    // reused later when the entries are converted back into a payload string.
    private static final ThreadLocal<DelimitedEntry> delimiter = new InheritableThreadLocal<DelimitedEntry>() {
        @Override
        protected DelimitedEntry initialValue() {
            return new DelimitedEntry(LINE_DELIMITER_NAME, (String) null);
        }
    };

    @Deprecated
    private static final ThreadLocal<Boolean> appendExtraDelim = new InheritableThreadLocal<Boolean>() {
        @Override
        protected Boolean initialValue() {
            return false;
        }
    };

    @Override
    List<DelimitedEntry> getDelimiters() {
        // Returns the thread's entry itself; payloadToXml calls this before parsing, and getValues
        // then sets the value on that same object, so the serialized delimiter is the one just
        // detected.
        return Lists.newArrayList(delimiter.get());
    }

    @Override
    protected void setDelimitersForReconstitution(List<DelimitedEntry> delimiters) {
        if (delimiters == null) {
            return;
        }
        
        for (DelimitedEntry delimitedEntry : delimiters) {
            setLocalOptionFromEntry(delimitedEntry);
        }
    }

    private void setLocalOptionFromEntry(DelimitedEntry delimitedEntry) {
        // Entries with other names are ignored; the trailing flag goes through Boolean.valueOf, so
        // anything but true in any case means false.
        switch (delimitedEntry.getName()) {
        case LINE_DELIMITER_NAME:
            delimiter.get().setValue(delimitedEntry.getValueString());
            break;
        case LINE_DELIMITER_AFTER_LAST_ATTR:
            appendExtraDelim.set(Boolean.valueOf(delimitedEntry.getValueString()));
            break;
        default:
            break;
        }
    }

    @Override
    @NonNls
    protected Iterable<DelimitedValue> getValues(String payload) {
        CharMatcher toUse = getCharMatcher(payload);

        setDelimiterUsed(payload);
        
        Iterable<String> tokens = Splitter.on(toUse).split(payload);
        return cleanupTokensAndWrapInObjects(tokens);
    }

    /**
     * Any CR makes CR the split character, which covers both CR and CRLF endings; only payloads
     * with no CR are split on LF.
     */
    private CharMatcher getCharMatcher(String payload) {
        if (payload.contains(String.valueOf(CR))) {
            return crMatcher;
        }

        return lfMatcher;
    }

    /**
     * CRLF is checked first because a CRLF payload also contains CR; a payload with no line break
     * at all records LF.
     */
    private void setDelimiterUsed(String payload) {
        if (payload.contains(CRLF)) {
            delimiter.get().setValue(CRLF);
        } else if (payload.contains(CR)) {
            delimiter.get().setValue(CR);
        } else {
            delimiter.get().setValue(LF);
        }
    }

    private List<DelimitedValue> cleanupTokensAndWrapInObjects(Iterable<String> tokens) {
        List<DelimitedValue> finalTokens = new ArrayList<>();

        // Splitting on CR leaves the LF of a CRLF in the tokens; trim LFs from every token.
        for (String token : tokens) {
            // For a\r\nb the CR split gives a and \nb, and trimming both ends leaves a and b.
            token = lfMatcher.trimFrom(token);
            finalTokens.add(new DelimitedValue(token));
        }

        return finalTokens;
    }

    @Override
    String entriesListToPayload(List<DelimitedEntry> entries) {
        StringBuilder sb = new StringBuilder();

        // An empty held delimiter falls back to LF; with CRLF held, entries a and b give a\r\nb.
        String delim = StrUtil.isEmpty(delimiter.get().getValueString()) ? LF : delimiter.get().getValueString();
        for (int i = 0; i < entries.size(); i++) {
            if (i != 0) {
                sb.append(delim);
            }
            sb.append(entries.get(i).getValueString());
        }

        // Set only from a lineDelimiterAfterLastToken entry in the XML; it adds one delimiter
        // after the last value.
        if (appendExtraDelim.get()) {
            sb.append(delim);
        }
        
        // The trailing delimiter option applies to a single reconstitution only.
        appendExtraDelim.set(false);

        return sb.toString();
    }
}
