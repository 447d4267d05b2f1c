package com.obvelor.lisa.internal.api.annotations.processors.persistence;

/**
 * The persister of the extension metadata (steps, assertions, filters, companions, data sets,
 * modules, asset/payload/operation classes, JNDI lookups and providers, VSE protocols and content
 * detectors): its resources live under {@value #RESOURCE_PREFIX}.
 */
public class ExtensionInfoPersister extends LisaPersister {

    public static final String RESOURCE_PREFIX = "META-INF/lisa/extensions/";

    public ExtensionInfoPersister() {
        super(false);
    }

    public ExtensionInfoPersister(boolean readOnly) {
        super(readOnly);
    }

    @Override
    protected String getResourcePrefix() {
        return RESOURCE_PREFIX;
    }
}
