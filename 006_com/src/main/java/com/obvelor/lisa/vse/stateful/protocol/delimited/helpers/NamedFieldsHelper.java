/*
 * Gives names to the values a subclass's getValues produces. Names are read one per line from the
 * configured field-names file and assigned in order, with generated names once the file runs out.
 * A missing path or a read failure leaves the list empty, so every value then gets a generated
 * name, and subclasses only have to split and rebuild the payload.
 */
package com.obvelor.lisa.vse.stateful.protocol.delimited.helpers;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.vse.stateful.protocol.delimited.helpers.beans.DelimitedEntry;
import com.obvelor.lisa.vse.stateful.protocol.delimited.helpers.beans.DelimitedValue;
import com.obvelor.util.StrUtil;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class NamedFieldsHelper extends DelimitedTextHelper {
    private static final Logger log = LoggerFactory.getLogger(NamedFieldsHelper.class);

    protected String getFieldNamesPath() {
        return getConfig().getFieldNamesPathParsed(getTestExec());
    }

    /**
     * The file is read again on every parse, so edits to it apply to the next payload.
     */
    protected List<String> getFieldNames() {
        try {
            return fileToList(getFieldNamesPath());
        } catch (IOException e) {
            log.error("IO error trying to read from the field names file.  Will use default names.");
            log.error(e.getMessage(), e);
            return new ArrayList<>();
        }
    }

    protected abstract Iterable<DelimitedValue> getValues(String payload);

    @Override
    List<DelimitedEntry> getEntriesListFromPayload(String payload) {
        return getEntries(getValues(payload));
    }

    protected List<DelimitedEntry> getEntries(Iterable<DelimitedValue> tokens) {
        List<DelimitedEntry> entries = new ArrayList<>();
        Iterator<String> fieldNamesIt = getFieldNames().iterator();
        for (DelimitedValue token : tokens) {
            String fieldName = getNextFieldName(entries, fieldNamesIt);
            entries.add(new DelimitedEntry(fieldName, token));
        }

        return entries;
    }

    @NonNls
    protected String getNextFieldName(List<DelimitedEntry> entries, Iterator<String> fieldNamesIt) {
        return fieldNamesIt.hasNext() ? fieldNamesIt.next() : "val" + (entries.size() + 1);
    }

    protected Iterable<DelimitedValue> wrapStringsInObjects(Iterable<String> valStrings) {
        List<DelimitedValue> values = new ArrayList<>();
        for (String valString : valStrings) {
            values.add(new DelimitedValue(valString));
        }
        return values;
    }

    private List<String> fileToList(String fileName) throws IOException {
        List<String> list = new ArrayList<>();
        if (StrUtil.isEmpty(fileName)) {
            return list;
        }
        // FileReader uses the platform default charset; each line, blank ones included, becomes a
        // name.
        try (Reader reader = new FileReader(fileName); BufferedReader br = new BufferedReader(reader)) {
            String nextLine = br.readLine();
            while (nextLine != null) {
                list.add(nextLine);
                nextLine = br.readLine();
            }
            return list;
        }
    }
}
