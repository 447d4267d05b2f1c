package com.ca.lisa.core.ssl.asset;

import com.obvelor.lisa.asset.AbstractSpecRuntimeAsset;
import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AssetUtils;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.spec.SpecAsset;
import com.obvelor.lisa.test.LisaException;

import java.security.KeyStore;

import javax.annotation.Nullable;

/**
 * Base of the assets that build key or trust managers from a keystore asset: holds the keystore
 * parameter, opens the keystore and names the asset after it.
 *
 * @param <C> the managers built.
 */
public abstract class AbstractManagerAsset<C> extends AbstractSpecRuntimeAsset<C> {

    protected final SpecAsset<KeyStore> keystore = SslAssetConstants.SPEC_KEYSTORE.cloneMetaData();

    /**
     * @param keystore the keystore asset the managers are built from.
     */
    @SuppressWarnings("unchecked")
    public void setKeystore(Asset<?> keystore) {
        this.keystore.setValue((Asset<? extends KeyStore>) keystore);
    }

    public Asset<? extends KeyStore> getKeystore() {
        return keystore.getValue();
    }

    /**
     * @return the name of the keystore asset.
     */
    @Override
    public String generateName(AssetContext context) {
        return AssetUtils.getAssetName(context, keystore.getValue());
    }

    /**
     * Opens the keystore asset in the runtime of the context.
     *
     * @return the keystore.
     * @throws LisaException if no keystore is set, or it cannot be opened.
     */
    protected KeyStore createKeystoreInstance(AssetContext context, @Nullable ProgressCallback progress) throws LisaException {
        Asset<? extends KeyStore> keystoreAsset = keystore.getValue();
        if (keystoreAsset == null) {
            throw new LisaException("No keystore is set for " + generateName(context), null);
        }
        return context.getAssetRuntime().openAsset(context, keystoreAsset, progress);
    }
}
