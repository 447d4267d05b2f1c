/*
 * Wraps a key store asset so that it yields the trust managers built from that store. When
 * evaluated, createInstance first builds the key store, reporting that work in the first quarter
 * of the progress range. It then passes the store to a TrustManagerFactory of the platform's
 * default algorithm and returns the factory's managers. Auto-configuration fills the store
 * parameter from the first candidate asset, and cloning copies state into a fresh instance.
 */
package com.ca.lisa.core.ssl.asset;

import com.ca.lisa.core.ssl.ModuleSsl;
import com.obvelor.lisa.api.annotations.asset.AssetClass;
import com.obvelor.lisa.api.annotations.asset.AssetClassUsage;
import com.obvelor.lisa.api.annotations.asset.AutoConfigurableAssetClass;
import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AssetUtils;
import com.obvelor.lisa.asset.AutoConfigurableAsset;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.ProgressUtils;
import com.obvelor.lisa.asset.spec.SpecAsset;
import com.obvelor.lisa.asset.spec.SpecParameter;
import com.obvelor.lisa.test.LisaException;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

@AssetClass(type = "[Ljavax.net.ssl.TrustManager;", tag = "KeyManager", usages = AssetClassUsage.SELECTABLE,
        classI18N="com.ca.lisa.core.ssl.ModuleSsl#asset.name.trustmanager", typeI18N = "com.ca.lisa.core.ssl.ModuleSsl#asset.type.trustmanager",
        descriptionI18N = "com.ca.lisa.core.ssl.ModuleSsl#asset.desc.trustmanager",
        categoryI18N =  "com.ca.lisa.core.ssl.ModuleSsl#asset.category.ssl")
@AutoConfigurableAssetClass(parameterTypes = {"java.security.KeyStore"})
public class KeyStoreTrustManagerAsset extends AbstractManagerAsset<TrustManager[]>
        implements AutoConfigurableAsset<TrustManager[]> {

    // Used as the name of the trust manager spec in SslAssetConstants.
    public static final String TAG = "TrustManager";
    public static final String CLASS = "com.ca.lisa.core.ssl.asset.KeyStoreTrustManagerAsset";

    @Override
    protected List<? extends SpecParameter<?, ?>> createSpecParameterList() {
        // The inherited keystore spec is the only editable parameter.
        return Arrays.<SpecParameter<?, ?>>asList(new SpecAsset[]{keystore});
    }

    @Override
    public Asset<TrustManager[]> deepClone() {
        return copyTo(new KeyStoreTrustManagerAsset());
    }
    
    @Override
    public String getType() {
        return SslAssetConstants.TYPE_TRUSTMANAGERS;
    }

    @Override
    public String generateName(AssetContext c) {
        // The generated name is derived from the key store asset held in the keystore parameter.
        return AssetUtils.getAssetName(c, keystore.getValue());
    }

    /**
     * @param c assetcontext to get stuff from
     * @param p progress callback
     * @return an instance of TrustManager using keystore as the trust store
     * @throws LisaException if can't figure it out
     */
    @Override
    public TrustManager[] createInstance(AssetContext c, @Nullable ProgressCallback p) throws LisaException {
        // Progress from building the store is mapped into 0.0 to 0.25 of the caller's range, and
        // no further progress is reported here.
        KeyStore keystore = createKeystoreInstance(c, ProgressUtils.wrap(p, 0.0, 0.25));
        TrustManagerFactory tmf;
        try {
            // Failures from the factory lookup and from init are each rethrown as LisaException
            // carrying the cause's message.
            tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        } catch (NoSuchAlgorithmException e) {
            throw new LisaException(ModuleSsl.resources.get("autogen.ca.lisa.core.ssl.asset.KeyStoreTrustManagerAsset.str.0",  e.getMessage()), e);
        }
        try {
            // Initialising with this store makes its certificates the trust anchors that the
            // returned managers check peers against.
            tmf.init(keystore);
        } catch (KeyStoreException e) {
            throw new LisaException(ModuleSsl.resources.get("autogen.ca.lisa.core.ssl.asset.KeyStoreKeyManagerAsset.str.4",  e.getMessage()), e);
        }
        return tmf.getTrustManagers();
    }

    @Override
    public boolean autoConfigure(AssetContext c, List<Asset<?>> assets) throws LisaException {
        // Takes the first asset as the store, matching the single KeyStore parameter type declared
        // on the class. An empty list makes get throw IndexOutOfBoundsException; otherwise the
        // method always reports success.
        setKeystore(assets.get(0));
        return true;
    }
}
