/*
 * Registers a JNDI provider, through the annotation, for the factory class
 * "com.stc.jms.jndispi.InitialContextFactory", with display texts looked up under
 * ModuleJcaps.KEY_PREFIX keys. It supplies a connection URL template and checks the environment
 * only by loading the factory class held in JcapsAssetConstants.
 */
package com.obvelor.lisa.messaging.providers.jcaps;

import com.obvelor.lisa.api.annotations.asset.jndi.JndiProviderClass;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.jndi.asset.AbstractJndiProvider;
import com.obvelor.lisa.test.LisaException;

/**
 * JNDI provisioner for JCAPS JMS
 */

@JndiProviderClass(jndiFactories = "com.stc.jms.jndispi.InitialContextFactory",
        shortNameI18N = ModuleJcaps.KEY_PREFIX + "jcaps.jndi.provider.shortname",
        nameI18N = ModuleJcaps.KEY_PREFIX + "jcaps.jndi.provider.class",
        descriptionI18N = ModuleJcaps.KEY_PREFIX + "jcaps.jndi.provider.desc")
public class JcapsJndiProvider extends AbstractJndiProvider {
    public JcapsJndiProvider() {
    }

    @Override
    public String getUrlFormat(String jndiFactory) {
        // The jndiFactory argument is ignored, so every factory gets the same stcms template,
        // returned with its double-brace server and port tokens unfilled.
        return "stcms://{{JCAPS_SERVER}}:{{JCAPS_PORT}}";
    }

    /**
     * Neither argument is used, and the progress callback receives no reports.
     */
    @Override
    public void verifyEnvironment(String jndiFactory, ProgressCallback pc) throws LisaException {
        // Force loading the JNDI factory class
        //noinspection ResultOfMethodCallIgnored
        JcapsAssetConstants.CLASS_SPEC_JNDIFACTORY.loadClass();
    }
}
