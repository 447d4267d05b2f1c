package com.obvelor.util.versioneddata;

/**
 * Adds field types to the format read by {@link DataItems}.
 */
public interface FieldParser {

    /**
     * @param name the name of the field
     * @param type the type word of the field in the format
     * @return a new field, or null when this parser does not know the type
     */
    DataItem createField(String name, String type);
}
