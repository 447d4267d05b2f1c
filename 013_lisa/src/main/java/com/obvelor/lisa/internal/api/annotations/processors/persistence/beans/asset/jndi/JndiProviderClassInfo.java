package com.obvelor.lisa.internal.api.annotations.processors.persistence.beans.asset.jndi;

import com.obvelor.lisa.internal.api.annotations.processors.persistence.beans.ExtensionInfo;

import java.util.Arrays;

/**
 * Bean to represent the info from a
 * {@link com.obvelor.lisa.api.annotations.asset.jndi.JndiProviderClass} annotation.
 */
public class JndiProviderClassInfo extends ExtensionInfo {
    private static final long serialVersionUID = 1L;

    private String[] jndiFactories;
    private String nameI18n;
    private String shortNameI18n;
    private String descriptionI18n;
    private boolean internal;

    public JndiProviderClassInfo() {
    }

    public JndiProviderClassInfo(JndiProviderClassInfo other) {
        super(other);
        jndiFactories = other.jndiFactories == null ? null : Arrays.copyOf(other.jndiFactories, other.jndiFactories.length);
        nameI18n = other.nameI18n;
        shortNameI18n = other.shortNameI18n;
        descriptionI18n = other.descriptionI18n;
        internal = other.internal;
    }

    /**
     * Never null; an unset list reads as empty.
     */
    public String[] getJndiFactories() {
        return jndiFactories == null ? new String[0] : jndiFactories;
    }

    public void setJndiFactories(String[] jndiFactories) {
        this.jndiFactories = jndiFactories;
    }

    public String getNameI18n() {
        return nameI18n;
    }

    public void setNameI18n(String nameI18n) {
        this.nameI18n = nameI18n;
    }

    public String getShortNameI18n() {
        return shortNameI18n;
    }

    public void setShortNameI18n(String shortNameI18n) {
        this.shortNameI18n = shortNameI18n;
    }

    public String getDescriptionI18n() {
        return descriptionI18n;
    }

    public void setDescriptionI18n(String descriptionI18n) {
        this.descriptionI18n = descriptionI18n;
    }

    public boolean getInternal() {
        return internal;
    }

    public void setInternal(boolean internal) {
        this.internal = internal;
    }
}
