/*
 * Splits a payload on one configured delimiter into named values and joins the values back with
 * that delimiter, ignoring the names on the way back.
 */
package com.obvelor.lisa.vse.stateful.protocol.delimited.helpers;

import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.vse.stateful.protocol.delimited.helpers.beans.DelimitedEntry;
import com.obvelor.lisa.vse.stateful.protocol.delimited.helpers.beans.DelimitedValue;

import java.util.List;

public class ListOfValuesHelper extends NamedFieldsHelper {
    @NonNls
    private static final String DELIM_NAME = "delimiter";

    private String getTokenDelimiter() {
        return convertDelimiterIfNeeded(getConfig().getListOfValuesDelimiterParsed(getTestExec()));
    }

    @Override
    List<DelimitedEntry> getDelimiters() {
        return Lists.newArrayList(new DelimitedEntry(DELIM_NAME, getTokenDelimiter()));
    }

    @Override
    List<DelimitedEntry> getEntriesListFromPayload(String payload) {
        // A payload without the delimiter becomes a single unparsable entry holding the whole
        // text, which entriesListToPayload writes back as is.
        if (!payload.contains(getTokenDelimiter())) {
            return Lists.newArrayList(new DelimitedEntry(UNPARSABLE, payload));
        }

        return super.getEntriesListFromPayload(payload);
    }

    @Override
    protected Iterable<DelimitedValue> getValues(String payload) {
        // Empty pieces are kept, so a,,b split on a comma gives three values, the middle one
        // empty, and rejoins to the same text.
        return wrapStringsInObjects(Splitter.on(getTokenDelimiter()).split(payload));
    }

    @Override
    String entriesListToPayload(List<DelimitedEntry> entries) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < entries.size(); i++) {
            if (i != 0) {
                sb.append(getTokenDelimiter());
            }
            sb.append(entries.get(i).getValueString());
        }

        return sb.toString();
    }
}
