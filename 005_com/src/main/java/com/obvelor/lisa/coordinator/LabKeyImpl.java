package com.obvelor.lisa.coordinator;

/**
 * A lab key held as its string form.
 */
public class LabKeyImpl implements LabKey {
    private static final long serialVersionUID = 1L;

    private final String id;

    public LabKeyImpl(String id) {
        this.id = id == null ? "" : id;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getProviderPrefix() {
        int i = id.indexOf(LabUtils.LAB_KEY_SEP);
        return i < 0 ? "" : id.substring(0, i);
    }

    @Override
    public String toString() {
        return id;
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LabKey && id.equals(((LabKey) o).getId());
    }
}
