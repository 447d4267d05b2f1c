/*
 * Reads a payload as consecutive fields of the configured width, lets NamedFieldsHelper name them,
 * and rebuilds the text by padding each value back to that width.
 */
package com.obvelor.lisa.vse.stateful.protocol.delimited.helpers;

import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.vse.stateful.protocol.delimited.helpers.beans.DelimitedEntry;
import com.obvelor.lisa.vse.stateful.protocol.delimited.helpers.beans.DelimitedValue;

import java.util.List;

public class FixedWidthHelper extends NamedFieldsHelper {
    @NonNls
    private static final String WIDTH_ATTR_NAME = "width";

    private int getWidth() {
        return getConfig().getFixedWidthParsed(getTestExec());
    }

    @Override
    List<DelimitedEntry> getDelimiters() {
        return Lists.newArrayList(new DelimitedEntry(WIDTH_ATTR_NAME, Integer.toString(getWidth())));
    }

    @Override
    protected Iterable<DelimitedValue> getValues(String payload) {
        // The last chunk may be shorter: width 4 splits abcdefghij into abcd, efgh and ij.
        return wrapStringsInObjects(Splitter.fixedLength(getWidth()).split(payload));
    }

    @Override
    String entriesListToPayload(List<DelimitedEntry> entries) {
        StringBuilder sb = new StringBuilder();
        for (DelimitedEntry entry : entries) {
            // Shorter values are padded with spaces, so ij comes back as ij plus two spaces;
            // longer values are written unchanged.
            sb.append(Strings.padEnd(entry.getValueString(), getWidth(), ' '));
        }
        return sb.toString();
    }
}
