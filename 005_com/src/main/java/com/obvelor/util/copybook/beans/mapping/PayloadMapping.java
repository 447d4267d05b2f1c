package com.obvelor.util.copybook.beans.mapping;

import com.google.common.collect.Lists;

import java.util.List;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;

/**
 * One rule for matching a payload to its section mappings, with a key that may be searched within
 * a character range of the payload.
 */
public class PayloadMapping {
    private boolean isResponse = false;
    private String key;
    private String value;
    /**
     * keyStart and keyEnd both start at Integer.MAX_VALUE, so by default they are equal and
     * getKeySearchArea returns the whole payload.
     */
    private int keyStart = Integer.MAX_VALUE;
    private int keyEnd = Integer.MAX_VALUE;
    private MatchType matchType;
    private List<SectionMapping> sectionMappings = Lists.newArrayList();

    private int headerLength = 0;
    private int footerLength = 0;
    private boolean saveHeaderFooter = false;
    private boolean definesResponse = false;
    private String name;

    /**
     * Methods of matching the basic payload to a mapping
     */
    public enum MatchType {
        ARGUMENT("argument"),
        ATTRIBUTE("attribute"),
        META_DATA("metaData"),
        OPERATION("operation"),
        PAYLOAD("payload"),
        ALL("all");

        private final String value;

        /**
         * Matching ignores case against the value strings, not the constant names, so "metadata"
         * maps to META_DATA. Null, empty or unknown input gives null.
         */
        public static MatchType forValue(String value) {
            if (value == null || value.length() == 0) {
                return null;
            }

            for (MatchType matchType : MatchType.values()) {
                if (matchType.getValue().equalsIgnoreCase(value)) {
                    return matchType;
                }
            }

            return null;
        }

        private MatchType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Gets the string which should be searched to find a key. Segments the payload if there is a start and an end position
     * @param payload payload string
     * @return the payload, possibly segmented
     */
    public String getKeySearchArea(String payload) {
        // Requires a non-null key; a range shorter than the key cannot contain it, so the whole
        // payload is used instead.
        int keyLen = getKey().length();
        int startPos = getKeyStart();
        int endPos = getKeyEnd();

        if (startPos == endPos) {
            // no segment defined, return the whole payload
            return payload;
        } else {
            // Force reasonable segment limits
            if (startPos < 0) {
                // Negative starts are clamped to 0 and ends past the payload are clamped to its
                // length. Example: start -3, end 50 on a 20-char payload becomes the range 0..20.
                startPos = 0;
            }

            if (endPos > payload.length()) {
                endPos = payload.length();
            }

            // Return full payload if segment is not valid or reasonable
            if (endPos == 0 ||
                startPos >= payload.length() ||
                endPos < startPos ||
                endPos - startPos < keyLen) {
                // Fallback for ranges that would be empty, reversed or too short for the key.
                // Example: key "AB" with range 5..6 has length 1, so the whole payload is
                // returned.
                return payload;
            }

            // Segment makes sense, make sure it's not longer than the payload before using
            return payload.substring(startPos, endPos);
        }
    }

    /**
     * @see Object#toString()
     *
     * @return this object as a String
     */
    public String toString() {
        // Reflection lists every field, including the section mappings.
        return ReflectionToStringBuilder.toString(this);
    }

    /**
     * Determines if this is a response back to the client or and incoming request piece
     * @return true if a response, false if an incoming request piece
     */
    public boolean isResponse() {
        return isResponse;
    }

    public void setIsResponse(boolean isResponse) {
        this.isResponse = isResponse;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public int getKeyStart() {
        return keyStart;
    }

    public void setKeyStart(int keyStart) {
        this.keyStart = keyStart;
    }

    public int getKeyEnd() {
        return keyEnd;
    }

    public void setKeyEnd(int keyEnd) {
        this.keyEnd = keyEnd;
    }

    public MatchType getMatchType() {
        return matchType;
    }

    public void setMatchType(MatchType matchType) {
        this.matchType = matchType;
    }

    public List<SectionMapping> getSectionMappings() {
        return sectionMappings;
    }

    public void setSectionMappings(List<SectionMapping> sectionMappings) {
        this.sectionMappings = sectionMappings;
    }

    public int getHeaderLength() {
        return headerLength;
    }

    public void setHeaderLength(int headerLength) {
        this.headerLength = headerLength;
    }

    public int getFooterLength() {
        return footerLength;
    }

    public void setFooterLength(int footerLength) {
        this.footerLength = footerLength;
    }

    public boolean isSaveHeaderFooter() {
        return saveHeaderFooter;
    }

    public void setSaveHeaderFooter(boolean saveHeaderFooter) {
        this.saveHeaderFooter = saveHeaderFooter;
    }

    public boolean isDefinesResponse() {
        return definesResponse;
    }

    public void setDefinesResponse(boolean definesResponse) {
        this.definesResponse = definesResponse;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
