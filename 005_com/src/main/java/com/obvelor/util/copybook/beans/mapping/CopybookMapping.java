package com.obvelor.util.copybook.beans.mapping;

import com.obvelor.util.copybook.StrUtils;

/**
 * Mapping of one copybook file within a section: its key, order, maximum repeat count and an
 * optional field that gives the record length.
 */
public class CopybookMapping {
    private String name;
    private String key;
    private String file;
    private String lengthField;
    private int order = 0;
    private int maxTimes = 0;
    /**
     * Counted per thread, since one mapping is shared by all threads parsing with it.
     */
    private final ThreadLocal<Integer> seenCount = new ThreadLocal<Integer>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public String getLengthField() {
        return lengthField;
    }

    public void setLengthField(String lengthField) {
        this.lengthField = lengthField;
    }

    /**
     * @return true if a length field limits the part of the payload this copybook takes
     */
    public boolean isLimitLength() {
        return !StrUtils.isEmpty(lengthField);
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public int getMaxTimes() {
        return maxTimes;
    }

    public void setMaxTimes(int maxTimes) {
        this.maxTimes = maxTimes;
    }

    public int getSeenCount() {
        Integer seen = seenCount.get();
        return seen == null ? 0 : seen;
    }

    public void incrementSeenCount() {
        seenCount.set(getSeenCount() + 1);
    }

    public void resetSeenCount() {
        seenCount.remove();
    }

    @Override
    public String toString() {
        return "CopybookMapping{" +
               "name='" + name + '\'' +
               ", key='" + key + '\'' +
               ", file='" + file + '\'' +
               ", lengthField='" + lengthField + '\'' +
               ", order=" + order +
               ", maxTimes=" + maxTimes +
               '}';
    }
}
