package com.obvelor.lisa.jndi.asset;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.spec.SpecPayloadMap;
import com.obvelor.lisa.jndi.ModuleJndi;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.LisaException;

import javax.naming.Context;

/**
 * Abstract class for JNDI providers
 */
public abstract class AbstractJndiProvider implements JndiProvider {

    /**
     * Returns {@code null} in this abstract implementation
     * @return {@code null} in this abstract implementation
     */
    @Override
    public SpecPayloadMap<?, ?> getFieldListSpec(String jndiFactory) {
        // A null spec means the provider offers no extra fields for the given factory; subclasses
        // override to supply them.
        return null;
    }

    /**
     * Default behavior: verify the requested factory class exists in the environment
     */
    @Override
    public void verifyEnvironment(String jndiFactory, ProgressCallback progress) throws LisaException {
        try {
            // Only checks that the factory class can be loaded through the environment class
            // loader; no context is created here.
            Environment.getClassLoader().loadClass(jndiFactory);
        } catch (ClassNotFoundException cnfe) {
            // The message carries the factory name so the user sees which class was missing; no
            // cause is attached because ClassNotFoundException adds nothing useful.
            throw new LisaException(ModuleJndi.resources.get("autogen.jndi.asset.JndiInitialContextAsset.str.0", jndiFactory), null);
        }
    }

    /**
     * Returns {@code false} in this abstract implementation
     * @return {@code false} in this abstract implementation
     */
    @Override
    public boolean runCustomDiscovery(AssetContext context, ProgressCallback progress, Context jndi, JndiInitialContextAsset jndiAsset) throws LisaException, InterruptedException {
        // Returning false tells the caller no custom discovery ran, so the generic tree walk
        // should be used instead.
        return false;
    }

    /**
     * Returns {@code false} in this abstract implementation
     * @return {@code false} in this abstract implementation
     */
    @Override
    public boolean isFlat() {
        // Returning false lets the generic walk recurse into subcontexts; a flat provider stops
        // after the root listing.
        return false;
    }

}
