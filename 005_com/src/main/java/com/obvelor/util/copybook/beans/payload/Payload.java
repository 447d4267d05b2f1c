package com.obvelor.util.copybook.beans.payload;

import com.google.common.collect.Lists;
import com.obvelor.util.copybook.StrUtils;

import java.util.List;

/**
 * Payload structure
 */
public class Payload {
    /**
     * Sections keep insertion order; addSection appends to whatever list is currently set.
     */
    private List<Section> sections = Lists.newArrayList();
    private String rawHeader;
    private String rawFooter;
    private boolean isUnknown = false;
    private String body;

    public List<Section> getSections() {
        return sections;
    }

    public void setSections(List<Section> sections) {
        this.sections = sections;
    }

    /**
     * Adds a section to the payload
     * @param section section
     */
    public void addSection(Section section) {
        getSections().add(section);
    }

    public String getRawHeader() {
        return rawHeader;
    }

    public void setRawHeader(String rawHeader) {
        this.rawHeader = rawHeader;
    }

    public String getRawFooter() {
        return rawFooter;
    }

    public void setRawFooter(String rawFooter) {
        this.rawFooter = rawFooter;
    }

    /**
     * Determines whether this has a header or a footer section
     * @return true if this has header or footer, false otherwise
     */
    public boolean hasHeaderFooter() {
        // A header or footer counts only when it is non-empty; null and "" both count as absent.
        return !StrUtils.isEmpty(getRawHeader()) || !StrUtils.isEmpty(getRawFooter());
    }

    public boolean isUnknown() {
        return isUnknown;
    }

    public void setUnknown(boolean unknown) {
        isUnknown = unknown;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }
}
