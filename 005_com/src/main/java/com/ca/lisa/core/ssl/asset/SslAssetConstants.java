/*
 * Holds the shared SSL asset type names and the parameter specs that SSL assets use to ask for a
 * context, trust managers, key managers, a key store or a security provider. The type strings are
 * the names Class.getName returns for those types, with array types in their "[L...;" form. Each
 * asset spec lists the types it accepts, and every list includes TYPE_KEYSTORE. The provider
 * choice list is built once, when the class is initialised.
 */
package com.ca.lisa.core.ssl.asset;

import com.ca.lisa.core.ssl.ModuleSsl;
import com.obvelor.lisa.asset.spec.FieldValueSpec;
import com.obvelor.lisa.asset.spec.Spec;
import com.obvelor.lisa.asset.spec.SpecAsset;
import com.obvelor.lisa.asset.spec.SpecEnumPayload;
import com.obvelor.lisa.asset.util.FieldValueSpecImpl;

import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public class SslAssetConstants {
    public static final String TYPE_KEYSTORE = "java.security.KeyStore";
    /**
     * Matches KeyManager[].class.getName(); the trust manager name below uses the same array form
     * and is the type KeyStoreTrustManagerAsset reports.
     */
    public static final String TYPE_KEYMANAGERS = "[Ljavax.net.ssl.KeyManager;";
    public static final String TYPE_TRUSTMANAGERS = "[Ljavax.net.ssl.TrustManager;";
    public static final String TYPE_SECURERANDOM = "java.security.SecureRandom";
    public static final String TYPE_SSLCONTEXT = "javax.net.ssl.SSLContext";

    public static final SpecAsset<SSLContext> SPEC_SSLCONTEXT = new SpecAsset<SSLContext>("SslContext",
            ModuleSsl.resources.get("asset.type.sslcontext"),
            ModuleSsl.resources.get("autogen.ca.lisa.core.ssl.asset.SslAssetConstants.str.0"), Spec.CATEGORY_ADVANCED, false,
            new String[]{TYPE_SSLCONTEXT, TYPE_KEYSTORE});
    /**
     * Named by KeyStoreTrustManagerAsset.TAG so the spec name and that constant stay in step; its
     * accepted-type list names both the trust manager array type and the key store type.
     */
    public static final SpecAsset<TrustManager[]> SPEC_TRUSTMANAGER = new SpecAsset<TrustManager[]>(KeyStoreTrustManagerAsset.TAG,
            ModuleSsl.resources.get("autogen.ca.lisa.core.ssl.asset.SslAssetConstants.str.1"),
            ModuleSsl.resources.get("autogen.ca.lisa.core.ssl.asset.SslAssetConstants.str.2"), Spec.CATEGORY_BASIC, false,
            new String[]{TYPE_TRUSTMANAGERS, TYPE_KEYSTORE});
    public static final SpecAsset<KeyManager[]> SPEC_KEYMANAGER = new SpecAsset<KeyManager[]>("KeyManager",
            ModuleSsl.resources.get("asset.type.keystore"),
            ModuleSsl.resources.get("autogen.ca.lisa.core.ssl.asset.SslAssetConstants.str.3"), Spec.CATEGORY_BASIC, false,
            new String[]{TYPE_KEYMANAGERS, TYPE_KEYSTORE});
    public static final SpecAsset<KeyStore> SPEC_KEYSTORE = new SpecAsset<KeyStore>("KeyStore",
            ModuleSsl.resources.get("asset.type.keystore"),
            ModuleSsl.resources.get("autogen.ca.lisa.core.ssl.asset.SslAssetConstants.str.4"), Spec.CATEGORY_BASIC, true,
            new String[]{TYPE_KEYSTORE});

    /**
     * Computed during static initialisation, so providers added to Security later are not offered.
     */
    public static final SpecEnumPayload.StringSpec SPEC_PROVIDER = buildProviderSpec();

    private static SpecEnumPayload.StringSpec buildProviderSpec() {
        final Provider[] providers = Security.getProviders();
        // Capacity is one more than the provider count to hold the extra leading entry.
        List<FieldValueSpec<String>> values = new ArrayList<FieldValueSpec<String>>(providers.length + 1);
        // The leading entry carries a null value, unlike each provider entry, whose value is the
        // provider's name.
        values.add(new FieldValueSpecImpl(ModuleSsl.resources.get("autogen.ca.lisa.core.ssl.asset.KeyStoreAsset.str.2"), ModuleSsl.resources.get("autogen.ca.lisa.core.ssl.asset.SslAssetConstants.str.5"), Spec.CATEGORY_BASIC, null));
        for (Provider provider : providers) {
            // Each provider is shown by name with its info string as the description, so with
            // three registered providers the list holds four entries.
            values.add(new FieldValueSpecImpl(provider.getName(), provider.getInfo(), Spec.CATEGORY_BASIC, provider.getName()));
        }
        return new SpecEnumPayload.StringSpec("Provider", ModuleSsl.resources.get("autogen.ca.lisa.core.ssl.asset.SslAssetConstants.str.6"), ModuleSsl.resources.get("autogen.ca.lisa.core.ssl.asset.SslAssetConstants.str.7"), Spec.CATEGORY_ADVANCED, values);
    }

}
