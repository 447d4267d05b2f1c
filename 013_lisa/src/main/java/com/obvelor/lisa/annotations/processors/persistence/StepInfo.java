package com.obvelor.lisa.annotations.processors.persistence;

/**
 * Bean to represent the info from a {@link com.obvelor.lisa.annotations.Step} annotation: the
 * shared test object members plus the two icons.
 */
public class StepInfo extends TestObjectInfo {
    private static final long serialVersionUID = 1L;

    private String iconSmall;
    private String iconLarge;

    public StepInfo() {
    }

    public StepInfo(StepInfo other) {
        super(other);
        iconSmall = other.iconSmall;
        iconLarge = other.iconLarge;
    }

    public String getIconSmall() {
        return iconSmall;
    }

    public void setIconSmall(String iconSmall) {
        this.iconSmall = iconSmall;
    }

    public String getIconLarge() {
        return iconLarge;
    }

    public void setIconLarge(String iconLarge) {
        this.iconLarge = iconLarge;
    }
}
