/*
 * Registers SonicMQ as a JNDI provider for the MFContextFactory initial context factory, supplying
 * a URL template, the JNDI context field spec and an environment check. Every method ignores its
 * factory argument and gives the same result for any factory.
 */
package com.obvelor.lisa.messaging.providers.sonicmq;

import com.obvelor.lisa.api.annotations.asset.jndi.JndiProviderClass;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.spec.SpecPayloadMap;
import com.obvelor.lisa.jndi.asset.AbstractJndiProvider;
import com.obvelor.lisa.test.LisaException;

@JndiProviderClass(
        jndiFactories = {"com.sonicsw.jndi.mfcontext.MFContextFactory"},
        shortNameI18N = "com.obvelor.lisa.messaging.providers.sonicmq.ModuleSonicMq#sonicmq.jndi.provider.shortname",
        nameI18N = "com.obvelor.lisa.messaging.providers.sonicmq.ModuleSonicMq#sonicmq.jndi.provider.class",
        descriptionI18N = "com.obvelor.lisa.messaging.providers.sonicmq.ModuleSonicMq#sonicmq.jndi.provider.desc"
)
public class SonicMqJndiProvider extends AbstractJndiProvider {
    @Override
    public String getUrlFormat(String factory) {
        // Server and port are left as placeholders in the template.
        return "tcp://{{SONIC_SERVER}}:{{SONIC_PORT}}";
    }
    @Override
    public SpecPayloadMap<?, ?> getFieldListSpec(String factory) {
        // Returns the shared JNDI context map spec from the SonicMQ constants, not a per-call
        // copy.
        return (SpecPayloadMap<?, ?>) SonicMqAssetConstants.MAP_SPEC_JNDICONTEXT;
    }
    @Override
    public void verifyEnvironment(String factory, ProgressCallback prog) throws LisaException {
        // Verification only loads the context factory class and then the connection factory class;
        // a failure surfaces as the declared LisaException.
        SonicMqAssetConstants.CLASS_SPEC_MFCONTEXTFACTORY.loadClass();
        SonicMqAssetConstants.CLASS_SPEC_CONNECTIONFACTORY.loadClass();
    }
}
