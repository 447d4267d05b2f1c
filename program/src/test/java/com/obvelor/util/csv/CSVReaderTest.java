package com.obvelor.util.csv;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.io.StringReader;

import org.junit.jupiter.api.Test;

/** A CSV data file read row by row, as the CSV data sets read it. */
class CSVReaderTest {

    @Test
    void readsQuotedFieldsRowByRow() throws IOException {
        CSVReader reader = new CSVReader(new StringReader("name,\"city, state\",zip\nAnn,\"Dallas, TX\",75001\n"), ",");
        assertArrayEquals(new String[] {"name", "city, state", "zip"}, reader.getLine());
        assertArrayEquals(new String[] {"Ann", "Dallas, TX", "75001"}, reader.getLine());
        assertNull(reader.getLine());
    }

    @Test
    void tabSeparatorAndQuoteInsideAPlainFieldIsAnError() throws IOException {
        CSVReader tabs = new CSVReader(new StringReader("a\tb\n"), "\\t");
        assertArrayEquals(new String[] {"a", "b"}, tabs.getLine());
        CSVReader bad = new CSVReader(new StringReader("ab\"c,d\n"), ",");
        assertThrows(IOException.class, bad::getLine);
    }

    @Test
    void theRowAfterABadRowIsRead() throws IOException {
        CSVReader reader = new CSVReader(new StringReader("a,b\"c\nd,e\n"), ",");
        assertThrows(IOException.class, reader::getLine);
        assertArrayEquals(new String[] {"d", "e"}, reader.getLine());
    }

    @Test
    void aFieldStartingWithYDiaeresisKeepsIt() throws IOException {
        CSVReader reader = new CSVReader(new StringReader("\u00ffes,no\n"), ",");
        assertArrayEquals(new String[] {"\u00ffes", "no"}, reader.getLine());
    }
}
