/*
 * Builds a javax.net.ssl.SSLContext from configurable parameters: protocol, provider, trust
 * manager, key manager, secure random source and a hostname flag. Each parameter is a per-instance
 * copy of a shared static spec, and the setters, getters, name generation and createInstance all
 * read those copies. At run time createInstance settles the protocol first and then obtains the
 * context from the named or default provider. It then opens whichever key manager, trust manager
 * and SecureRandom assets are set through the asset runtime, and initializes the context with
 * them. autoConfigure fills the trust and key manager slots from a parameter list ordered as in
 * @AutoConfigurableAssetClass.
 */
package com.ca.lisa.core.ssl.asset;

import com.ca.lisa.core.ssl.ModuleSsl;
import com.obvelor.lisa.api.annotations.asset.AssetClass;
import com.obvelor.lisa.api.annotations.asset.AssetClassUsage;
import com.obvelor.lisa.api.annotations.asset.AutoConfigurableAssetClass;
import com.obvelor.lisa.asset.AbstractSpecRuntimeAsset;
import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AssetUtils;
import com.obvelor.lisa.asset.AutoConfigurableAsset;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.ProgressUtils;
import com.obvelor.lisa.asset.RuntimeScope;
import com.obvelor.lisa.asset.spec.Spec;
import com.obvelor.lisa.asset.spec.SpecAsset;
import com.obvelor.lisa.asset.spec.SpecEnumPayload;
import com.obvelor.lisa.asset.spec.SpecParameter;
import com.obvelor.lisa.asset.spec.SpecPayload;
import com.obvelor.lisa.asset.spec.SpecSimplePayload;
import com.obvelor.lisa.asset.util.FieldValueSpecImpl;
import com.obvelor.lisa.test.LisaException;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * Asset that creates an SSL context.
 */
@AssetClass(
        type = "javax.net.ssl.SSLContext",
        tag = "SslContext",
        usages = { AssetClassUsage.SELECTABLE },
        classI18N = "com.ca.lisa.core.ssl.ModuleSsl#asset.name.sslcontext",
        descriptionI18N = "com.ca.lisa.core.ssl.ModuleSsl#asset.desc.sslcontext",
        typeI18N = "com.ca.lisa.core.ssl.ModuleSsl#asset.type.sslcontext",
        categoryI18N = "com.ca.lisa.core.ssl.ModuleSsl#asset.category.ssl"
        )
@AutoConfigurableAssetClass(
        parameterTypes = { "[Ljavax.net.ssl.TrustManager;",  "[Ljavax.net.ssl.KeyManager;", }
        )
public class SslContextAsset
extends AbstractSpecRuntimeAsset<SSLContext>
implements AutoConfigurableAsset<SSLContext> {
    
    // Same string as the tag in @AssetClass.
    public static final String TAG = "SslContext";
    
    // Offers seven fixed protocol choices, each a pair of localized strings plus the literal value
    // later passed to SSLContext.getInstance. The value may stay null, in which case
    // createInstance picks the protocol.
    private static final SpecEnumPayload.StringSpec SPEC_PROTOCOL = new SpecEnumPayload.StringSpec("Protocol",
        ModuleSsl.resources.get("autogen.ca.lisa.core.ssl.asset.SslContextAsset.str.0"),
        ModuleSsl.resources.get("autogen.ca.lisa.core.ssl.asset.SslContextAsset.str.1"),
        Spec.CATEGORY_ADVANCED, Arrays.asList(
        new FieldValueSpecImpl<String>(
            ModuleSsl.resources.get("autogen.ca.lisa.core.ssl.asset.SslContextAsset.str.2"), 
            ModuleSsl.resources.get("autogen.ca.lisa.core.ssl.asset.SslContextAsset.str.3"), 
            "TLS"),
        new FieldValueSpecImpl<String>(
                ModuleSsl.resources.get("asset.category.ssl"), 
                ModuleSsl.resources.get("autogen.ca.lisa.core.ssl.asset.SslContextAsset.str.4"), 
                "SSL"),
        new FieldValueSpecImpl<String>(
                ModuleSsl.resources.get("autogen.ca.lisa.core.ssl.asset.SslContextAsset.str.5"), 
                ModuleSsl.resources.get("autogen.ca.lisa.core.ssl.asset.SslContextAsset.str.6"), 
                "SSLv2"),
        new FieldValueSpecImpl<String>(
                ModuleSsl.resources.get("autogen.ca.lisa.core.ssl.asset.SslContextAsset.str.7"), 
                ModuleSsl.resources.get("autogen.ca.lisa.core.ssl.asset.SslContextAsset.str.8"), 
                "SSLv3"),
        new FieldValueSpecImpl<String>(
                ModuleSsl.resources.get("autogen.ca.lisa.core.ssl.asset.SslContextAsset.str.9"), 
                ModuleSsl.resources.get("autogen.ca.lisa.core.ssl.asset.SslContextAsset.str.10"), 
                "TLSv1"),
        new FieldValueSpecImpl<String>(
                ModuleSsl.resources.get("autogen.ca.lisa.core.ssl.asset.SslContextAsset.str.11"), 
                ModuleSsl.resources.get("autogen.ca.lisa.core.ssl.asset.SslContextAsset.str.12"), 
                "TLSv1.1"),
        new FieldValueSpecImpl<String>(
                ModuleSsl.resources.get("autogen.ca.lisa.core.ssl.asset.SslContextAsset.str.13"), 
                ModuleSsl.resources.get("autogen.ca.lisa.core.ssl.asset.SslContextAsset.str.14"), 
                "TLSv1.2")));

    // Holds a reference to another asset of type java.security.SecureRandom rather than a literal
    // value, so it has to be opened at run time like the manager assets.
    private static final SpecAsset<SecureRandom> SPEC_SECURERANDOM = new SpecAsset<SecureRandom>(
        "SecureRandom", 
        ModuleSsl.resources.get("autogen.ca.lisa.core.ssl.asset.SslContextAsset.str.15"), 
        ModuleSsl.resources.get("autogen.ca.lisa.core.ssl.asset.SslContextAsset.str.16"), 
        Spec.CATEGORY_ADVANCED, 
        false,
        "java.security.SecureRandom");
    
    
    private static final SpecPayload<Boolean> SPEC_VERIFYHOSTNAME = new SpecSimplePayload.BooleanSpec(
            "VerifyHostname", 
            ModuleSsl.resources.get("autogen.ca.lisa.core.ssl.asset.SslContextAsset.str.17"), 
            ModuleSsl.resources.get("autogen.ca.lisa.core.ssl.asset.SslContextAsset.str.18"), 
            Spec.CATEGORY_ADVANCED
        );

    // Each instance gets its own parameter objects, taken from the static specs with
    // cloneMetaData, so values set on one asset stay separate from those of any other.
    private final SpecPayload<String> protocol = SPEC_PROTOCOL.cloneMetaData();
    private final SpecPayload<String> provider = SslAssetConstants.SPEC_PROVIDER.cloneMetaData();
    private final SpecAsset<TrustManager[]> trustManager = SslAssetConstants.SPEC_TRUSTMANAGER.cloneMetaData();
    private final SpecAsset<KeyManager[]> keyManager = SslAssetConstants.SPEC_KEYMANAGER.cloneMetaData();
    private final SpecPayload<Boolean> verifyHostname = SPEC_VERIFYHOSTNAME.cloneMetaData();
    private final SpecAsset<SecureRandom> secureRandom = SPEC_SECURERANDOM.cloneMetaData();


    @Override
    protected List<? extends SpecParameter<?, ?>> createSpecParameterList() {
        // Lists all six parameters, including verifyHostname, even though createInstance reads
        // only five of them.
        return Arrays.asList(protocol, provider, trustManager, keyManager, verifyHostname, secureRandom);
    }
    
    //
    // Asset Methods
    //
    
    public void setTrustManager(final Asset<? extends TrustManager[]> trustManager) { this.trustManager.setValue(trustManager); }
    
    // Returns the configured asset reference, not a TrustManager array; the array exists only
    // after createInstance opens the asset.
    public Asset<? extends TrustManager[]> getTrustManager() { return trustManager.getValue();  }
    
    public void setKeyManager(final Asset<? extends KeyManager[]> keyManager) { this.keyManager.setValue(keyManager);}
    
    public Asset<? extends KeyManager[]> getKeyManager() { return keyManager.getValue(); }
    
    public void setVerifyHostnme(final boolean verifyHostname) { this.verifyHostname.setValueInstance(verifyHostname); }
    // Unboxes the stored Boolean with booleanValue().
    public boolean isVerifyHostnme() { return this.verifyHostname.getValueInstance().booleanValue(); }
    
    @Override
    public String getType() { return "javax.net.ssl.SSLContext"; }
    
    @Override
    public Asset<SSLContext> deepClone() { return copyTo(new SslContextAsset());  }
    
    @Override
    public String generateName(final AssetContext context) {
        // Reads the raw configured values without a context, so the name describes the settings
        // themselves and not values resolved at run time.
        String _p = provider.getValueInstance();
        Asset<?> _km = keyManager.getValue();
        Asset<?> _tm = trustManager.getValue();
       
        // Tests for a set provider, trust manager and key manager, from the most complete
        // combination down to the least, and returns the first match. For example, provider set,
        // trust manager set and key manager null fails the first two tests and takes the third,
        // formatting the provider with the trust manager's name.
        if ((_p != null) && (_tm != null) && (_km != null)) {
            return ModuleSsl.resources.get("autogen.ca.lisa.core.ssl.asset.SslContextAsset.str.26", _p, AssetUtils.getAssetName(context, _tm), AssetUtils.getAssetName(context, _km));
        } else if ((_p == null) && (_tm != null) && (_km != null)) {
            return ModuleSsl.resources.get("autogen.ca.lisa.core.ssl.asset.SslContextAsset.str.27", AssetUtils.getAssetName(context, _tm), AssetUtils.getAssetName(context, _km));
        } else if ((_p != null) && ((_tm != null) || (_km != null))) {
            // When only one manager is set, its name is used; the trust manager is checked first.
            return ModuleSsl.resources.get("autogen.ca.lisa.core.ssl.asset.SslContextAsset.str.28", 
                _p, _tm != null ? AssetUtils.getAssetName(context, _tm) : AssetUtils.getAssetName(context, _km));
        } else if ((_p == null) && ((_tm != null) || (_km != null))) {
            return ModuleSsl.resources.get("autogen.ca.lisa.core.ssl.asset.SslContextAsset.str.29", _tm != null ? AssetUtils.getAssetName(context, _tm) : AssetUtils.getAssetName(context, _km));
        } else if (_p != null) {
            return ModuleSsl.resources.get("autogen.ca.lisa.core.ssl.asset.SslContextAsset.str.30", _p);
        } 
        
        // Reached only when the provider and both managers are null.
        return ModuleSsl.resources.get("autogen.ca.lisa.core.ssl.asset.SslContextAsset.str.31");
    }
    
    @Override
    public RuntimeScope getDefaultRuntimeScope() { return RuntimeScope.GLOBAL; }
 
    
    //
    // Runtime Methods
    //
    
    @Override
    public SSLContext createInstance(final AssetContext context, @Nullable ProgressCallback callback) throws LisaException {
        // Runs in fixed steps: resolve the protocol, get the context, open the nested assets, then
        // initialize the context if any piece is available. Each checked exception becomes a
        // LisaException carrying a localized message and the cause.
        SSLContext _ctx;
        String _protocol = protocol.getValueInstance(context);
        String _provider = provider.getValueInstance(context);
        
        try {
            if (null == _protocol) { 
                // With no protocol chosen, setting any of the three nested assets forces "TLS".
                // Otherwise the platform default context's protocol is used, and that lookup is
                // what can throw NoSuchAlgorithmException. The test looks at whether the assets
                // are configured, not at what opening them returns.
                _protocol = ((keyManager.getValue() != null) || (trustManager.getValue() != null) || (secureRandom.getValue() != null))
                        ? "TLS" : SSLContext.getDefault().getProtocol();
            }
        } catch (final NoSuchAlgorithmException e) {
            throw new LisaException(ModuleSsl.resources.get("autogen.ca.lisa.core.ssl.asset.SslContextAsset.str.19", e.getMessage()), e);
        }
        
        if (null == _provider) {
            if (callback != null) { callback.setStatus(ModuleSsl.resources.get("autogen.ca.lisa.core.ssl.asset.SslContextAsset.str.20", _protocol)); }
            try {
                // Without a provider name, the platform picks the provider; only an unknown
                // protocol can fail here.
                _ctx = SSLContext.getInstance(_protocol);
            } catch (NoSuchAlgorithmException e) {
                throw new LisaException(ModuleSsl.resources.get("autogen.ca.lisa.core.ssl.asset.SslContextAsset.str.21", _protocol, e.getMessage()), e);
            }
        } else {
            if (callback != null) { callback.setStatus(ModuleSsl.resources.get("autogen.ca.lisa.core.ssl.asset.SslContextAsset.str.22", _protocol, _provider)); }
            try {
                // With a named provider, an unknown provider gets its own message, separate from
                // an unknown protocol.
                _ctx = SSLContext.getInstance(_protocol, _provider);
            } catch (NoSuchAlgorithmException e) {
                throw new LisaException(ModuleSsl.resources.get("autogen.ca.lisa.core.ssl.asset.SslContextAsset.str.21", _protocol, e.getMessage()), e);
            } catch (NoSuchProviderException e) {
                throw new LisaException(ModuleSsl.resources.get("autogen.ca.lisa.core.ssl.asset.SslContextAsset.str.23", _provider, e.getMessage()), e);
            }
        }
        
        // Re-wraps the callback with the fraction pair .5 and 1 once the context exists; the
        // nested opens below each get their own fraction pair from it.
        if (callback != null) { callback = ProgressUtils.wrap(callback, .5, 1); }
        
        // Open the Key and Trust Manager assets if specified, and proceed to initialize the SSL Context
        
        KeyManager[] _km = null;
        Asset<? extends KeyManager[]> _kma = keyManager.getValue();
        // Opened through the context's asset runtime, so the key manager asset builds its own
        // instance with its own parameters.
        if (_kma != null) { _km = context.getAssetRuntime().openAsset(context, _kma, ProgressUtils.wrap(callback, 0, .25) ); }
        
        TrustManager[] _tm = null;
        Asset<? extends TrustManager[]> _tma = trustManager.getValue();
        if (_tma != null) { _tm = context.getAssetRuntime().openAsset(context, _tma, ProgressUtils.wrap(callback, .25, .5) ); }
        
        SecureRandom _sr = null;
        Asset<? extends SecureRandom> _sra = secureRandom.getValue();
        // A SecureRandom instance is passed to init only when this asset is configured; otherwise
        // init receives null.
        if (_sra != null) { _sr = context.getAssetRuntime().openAsset(context, _sra, ProgressUtils.wrap(callback, .5, .75) ); }
        
        // Initialize the context unless all 3 parameters are null, in which case the context
        // is returned uninitialized
           
        if ((_km != null) || (_tm != null) || _sr != null) {
            if (callback != null) { 
                // Reports .75 after the three opens and before init.
                callback.setDeterminate(.75);
                callback.setStatus(ModuleSsl.resources.get("autogen.ca.lisa.core.ssl.asset.SslContextAsset.str.24"));
            }
            try {
                // SSLContext.init accepts null for any of the three arguments and substitutes the
                // platform defaults for that argument, so a context with only a trust manager
                // still gets default key managers and randomness.
                _ctx.init(_km, _tm, _sr);
            } catch (KeyManagementException e) {
                throw new LisaException(ModuleSsl.resources.get("autogen.ca.lisa.core.ssl.asset.SslContextAsset.str.25", e.getMessage()), e);
            }
        }
        
        return _ctx;
    }
    
    @Override
    public boolean autoConfigure(final AssetContext context, final List<Asset<?>> params) throws LisaException {
        // Relies on params holding the TrustManager[] asset at index 0 and the KeyManager[] asset
        // at index 1, the order of parameterTypes in @AutoConfigurableAssetClass. The casts are
        // unchecked, and a shorter list throws IndexOutOfBoundsException. Always reports success.
        setTrustManager((Asset<? extends TrustManager[]>) params.get(0));
        setKeyManager((Asset<? extends KeyManager[]>) params.get(1));
        return true;
    }
}
