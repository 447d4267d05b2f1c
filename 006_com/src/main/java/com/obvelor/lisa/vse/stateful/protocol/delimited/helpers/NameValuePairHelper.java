/*
 * Parses a payload of name-value tokens, such as a=1;b=2 with token delimiter ; and name-value
 * delimiter =, into entries named by the text before the first name-value delimiter. Both
 * delimiters come from the thread's configuration, are reported by getDelimiters for the XML, and
 * are used again when entriesListToPayload rebuilds the text. Tokens lacking the name-value
 * delimiter travel as unparsable entries and come back without a name.
 */
package com.obvelor.lisa.vse.stateful.protocol.delimited.helpers;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.vse.stateful.protocol.delimited.helpers.beans.DelimitedEntry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class NameValuePairHelper extends DelimitedTextHelper {
    private static Logger log = LoggerFactory.getLogger(NameValuePairHelper.class);

    @NonNls
    private static final String TOKEN_DELIM_NAME = "tokenDelimiter";
    @NonNls
    private static final String NAME_VAL_DELIM_NAME = "nameValueDelimiter";

    private String getTokenDelimiter() {
        return convertDelimiterIfNeeded(getConfig().getNameValueTokenDelimiterParsed(getTestExec()));
    }

    private String getNvDelimiter() {
        return convertDelimiterIfNeeded(getConfig().getNameValueDelimiterParsed(getTestExec()));
    }

    @Override
    List<DelimitedEntry> getDelimiters() {
        return Lists.newArrayList(new DelimitedEntry(TOKEN_DELIM_NAME, getTokenDelimiter()),
                new DelimitedEntry(NAME_VAL_DELIM_NAME, getNvDelimiter()));
    }

    @Override
    List<DelimitedEntry> getEntriesListFromPayload(String payload) {
        List<DelimitedEntry> entries = new ArrayList<>();

        String tokenDelimiter = getTokenDelimiter();
        String nvDelimiter = getNvDelimiter();

        // Empty tokens are dropped and a null payload gives no entries, so a=1;;b=2 yields two
        // entries and is rebuilt as a=1;b=2.
        Iterable<String> tokens = Splitter.on(tokenDelimiter).omitEmptyStrings()
                .split(Strings.nullToEmpty(payload));
        for (String token : tokens) {
            entries.add(getNameValueEntry(token, nvDelimiter));
        }

        return entries;
    }

    private DelimitedEntry getNameValueEntry(String token, String nameValueDelimiter) {
        if (!token.contains(nameValueDelimiter)) {
            return new DelimitedEntry(UNPARSABLE, token);
        }

        // Only the first piece is the name and the rest is rejoined, so k=v=w becomes name k with
        // value v=w, and k= gives an empty value.
        Iterator<String> nameValIt = Splitter.on(nameValueDelimiter).split(token).iterator();
        if (nameValIt.hasNext()) {
            return new DelimitedEntry(nameValIt.next(), getValue(nameValIt, nameValueDelimiter));
        }

        return new DelimitedEntry(UNPARSABLE, "");
    }

    private String getValue(Iterator<String> keyValIterator, String nameValueDelimiter) {
        return keyValIterator.hasNext() ? Joiner.on(nameValueDelimiter).join(keyValIterator) : "";
    }

    @Override
    String entriesListToPayload(List<DelimitedEntry> entries) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < entries.size(); i++) {
            if (i != 0) {
                sb.append(getTokenDelimiter());
            }
            appendEntry(entries.get(i), sb);
        }

        return sb.toString();
    }

    private void appendEntry(DelimitedEntry entry, StringBuilder sb) {
        // Entries named unparsable hold the whole original token, so only their value is written.
        if (!UNPARSABLE.equals(entry.getName())) {
            sb.append(entry.getName());
            sb.append(getNvDelimiter());
        }
        sb.append(entry.getValueString());
    }
}
