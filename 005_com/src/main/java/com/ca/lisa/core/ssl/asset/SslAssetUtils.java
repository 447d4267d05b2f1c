package com.ca.lisa.core.ssl.asset;

import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AssetVisitor;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;

import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;

public class SslAssetUtils {

    /**
     * Converts the Asset into a Map of SSL system properties
     * @param context AssetContext with environmental info in it necesssary to construct the map
     * @param exec the test that is running the assets
     * @param asset asset to be evaluated and its parameters extracted
     * @return a map of SSL system properties
     * @throws LisaException if something goes wrong
     */
    public static Map<String, String> convertToSslProps(final AssetContext context, final TestExec exec, final Asset<?> asset) throws LisaException {
        // Works on a deep clone so that evaluating it does not change the caller's asset.
        final Asset<?> ssl = asset.deepClone();
        ssl.evaluate(context, exec, null);    // evaluate the copy before visiting its parameters
        final Map<String, String> props = new HashMap<String, String>();
        ssl.visitParameters(context, new AssetVisitor() {
            // Starts as true, so key stores that sit under no manager asset are written as
            // trust-store properties.
            private boolean isTrust = true;
            @Override
            public <C> Asset<C> visit(AssetContext c, Asset<C> assetHere) throws LisaException {
                if (assetHere instanceof KeyStoreAsset) {
                    Map<String, String> nvs = ((KeyStoreAsset) assetHere).toSslProps(isTrust);
                    if (nvs != null) props.putAll(nvs);
                } else if (SslAssetConstants.TYPE_TRUSTMANAGERS.equals(assetHere.getType())) {  // key stores below here are trust stores
                    boolean prev = isTrust;
                    isTrust = true;
                    try {
                        assetHere.visitParameters(c, this);
                    } finally {
                        isTrust = prev;
                    }
                } else if (SslAssetConstants.TYPE_KEYMANAGERS.equals(assetHere.getType())) {  // key stores below here are key stores
                    boolean prev = isTrust;
                    isTrust = false;
                    try {
                        assetHere.visitParameters(c, this);
                    } finally {
                        isTrust = prev;
                    }
                } else {
                    // Any other asset is only walked through, keeping the current trust or key
                    // mode for its children.
                    assetHere.visitParameters(c, this);    // visit nested assets
                }
                return assetHere;
            }
        });
        return props;
    }

    /**
     * Turns SSL properties back into an SslContextAsset. It returns null when the properties give
     * neither a key store nor a trust store.
     */
    public static Asset<? extends SSLContext> convertToSslAsset(Map<String, String> props) throws LisaException {
        KeyStoreAsset key = KeyStoreAsset.fromSslProps(props, false);
        KeyStoreAsset trust = KeyStoreAsset.fromSslProps(props, true);
        if (key == null && trust == null) return null;
        SslContextAsset ssl = new SslContextAsset();
        if (key != null) {
            // Each store goes under its manager asset, so that convertToSslProps reads it back as
            // the same kind of store; the key password is the store's, as with the system properties.
            KeyStoreKeyManagerAsset km = new KeyStoreKeyManagerAsset();
            km.setKeystore(key);
            km.setPassword(key.getPassword());
            ssl.setKeyManager(km);
        }
        if (trust != null) {
            KeyStoreTrustManagerAsset tm = new KeyStoreTrustManagerAsset();
            tm.setKeystore(trust);
            ssl.setTrustManager(tm);
        }        
        return ssl;
        
    }

}
