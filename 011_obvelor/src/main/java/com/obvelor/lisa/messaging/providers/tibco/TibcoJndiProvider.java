/*
 * Connects TIBCO's JNDI naming factory to the generic JNDI asset support. It supplies a URL
 * template, the field spec and a class-loading check. It also provides a discovery step that turns
 * a found JNDI context into a saved TibjmsAdminAsset.
 */
package com.obvelor.lisa.messaging.providers.tibco;

import com.obvelor.lisa.api.annotations.asset.jndi.JndiProviderClass;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.spec.SpecPayloadMap;
import com.obvelor.lisa.jndi.asset.AbstractJndiProvider;
import com.obvelor.lisa.jndi.asset.JndiInitialContextAsset;
import com.obvelor.lisa.test.LisaException;

import javax.naming.Context;

@JndiProviderClass(jndiFactories = {"com.tibco.tibjms.naming.TibjmsInitialContextFactory"}, shortNameI18N = "com.obvelor.lisa.messaging.providers.tibco.ModuleTibco#tibco.jndi.provider.shortname", nameI18N = "com.obvelor.lisa.messaging.providers.tibco.ModuleTibco#tibco.jndi.provider.class", descriptionI18N = "com.obvelor.lisa.messaging.providers.tibco.ModuleTibco#tibco.jndi.provider.desc")
public class TibcoJndiProvider extends AbstractJndiProvider {
    @Override
    public String getUrlFormat(String jndiFactory) {
        // The same template is returned for every factory name; {{TIBCO_SERVER}} stays in the
        // string as a placeholder, and 7222 is a fixed port.
        return "tibjmsnaming://{{TIBCO_SERVER}}:7222";
    }

    @Override
    public SpecPayloadMap<?, ?> getFieldListSpec(String jndiFactory) {
        return (SpecPayloadMap<?, ?>) TibcoAssetConstants.MAP_SPEC_JNDICONTEXT;
    }

    @Override
    public void verifyEnvironment(String jndiFactory, ProgressCallback progress) throws LisaException {
        // Loading the factory class through its spec is the whole check.
        TibcoAssetConstants.CLASS_SPEC_JNDIFACTORY.loadClass();
    }

    @Override
    public boolean runCustomDiscovery(AssetContext context, ProgressCallback progress, Context jndi, JndiInitialContextAsset jndiAsset) throws LisaException, InterruptedException {
        // Copies the URL and credentials from the JNDI asset, keeps a link to it, saves the new
        // asset and reports true in every case.
        TibjmsAdminAsset asset = new TibjmsAdminAsset();
        asset.setUrl(jndiAsset.getUrl());
        asset.setUsername(jndiAsset.getUsername());
        asset.setPassword(jndiAsset.getPassword());
        asset.setJndiAsset(jndiAsset);
        context.getAssetDatabase().saveAsset(context, asset);
        return true;
    }
}
