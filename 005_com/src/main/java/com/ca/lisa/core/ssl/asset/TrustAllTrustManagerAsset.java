/*
 * Supplies a one-element TrustManager array whose X509 trust manager accepts any certificate chain
 * for both client and server checks. Two optional flags, read when the asset is opened, add a
 * validity-date check and a CRL check on every certificate in the chain. The first check that
 * fails is logged and its exception rethrown, which rejects the chain.
 */
package com.ca.lisa.core.ssl.asset;

import com.ca.lisa.core.ssl.ModuleSsl;
import com.obvelor.lisa.api.annotations.asset.AssetClass;
import com.obvelor.lisa.api.annotations.asset.AssetClassUsage;
import com.obvelor.lisa.asset.AbstractSpecRuntimeAsset;
import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.spec.Spec;
import com.obvelor.lisa.asset.spec.SpecParameter;
import com.obvelor.lisa.asset.spec.SpecPayload;
import com.obvelor.lisa.asset.spec.SpecSimplePayload;
import com.obvelor.lisa.test.LisaException;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.ssl.Certificates;

/**
 * Trust Manager implementation which trusts any certificate, including self signed certificates,
 * optionally checking expiry and revocation.
 */
@AssetClass(
        type = "[Ljavax.net.ssl.TrustManager;",
        tag = TrustAllTrustManagerAsset.TAG,
        usages = { AssetClassUsage.SELECTABLE },
        classI18N = "com.ca.lisa.core.ssl.ModuleSsl#asset.name.trustallmanager",
        descriptionI18N = "com.ca.lisa.core.ssl.ModuleSsl#asset.desc.trustallmanager",
        typeI18N = "com.ca.lisa.core.ssl.ModuleSsl#asset.type.trustmanager",
        categoryI18N = "com.ca.lisa.core.ssl.ModuleSsl#asset.category.ssl",
        searchThisAfter = "com.ca.lisa.core.ssl.asset.KeyStoreTrustManagerAsset"
        )
public class TrustAllTrustManagerAsset 
extends AbstractSpecRuntimeAsset<TrustManager[]> {

    // Used only to log a certificate that fails one of the optional checks.
    private static final Log logger = LogFactory.getLog(TrustAllTrustManagerAsset.class);
    public static final String TAG = "TrustAllTrustManager";


    private static final SpecPayload<Boolean> SPEC_CHECK_EXPIRY = new SpecSimplePayload.BooleanSpec(
            "CheckExpiry", 
            ModuleSsl.resources.get("autogen.ca.lisa.core.ssl.asset.TrustAllTrustManagerAsset.str.0"),
            ModuleSsl.resources.get("autogen.ca.lisa.core.ssl.asset.TrustAllTrustManagerAsset.str.1"),
            Spec.CATEGORY_ADVANCED 
        );

    private static final SpecPayload<Boolean> SPEC_CHECK_CRL = new SpecSimplePayload.BooleanSpec(
            "CheckCRL", 
            ModuleSsl.resources.get("autogen.ca.lisa.core.ssl.asset.TrustAllTrustManagerAsset.str.2"),
            ModuleSsl.resources.get("autogen.ca.lisa.core.ssl.asset.TrustAllTrustManagerAsset.str.3"),
            Spec.CATEGORY_ADVANCED
        );

    // Per-instance copies of the two flags, so each asset keeps its own settings.
    private final SpecPayload<Boolean> checkExpiry = SPEC_CHECK_EXPIRY.cloneMetaData();
    private final SpecPayload<Boolean> checkCrl = SPEC_CHECK_CRL.cloneMetaData();
    
    //
    // Asset Methods
    //
    
    @Override
    protected List<? extends SpecParameter<?, ?>> createSpecParameterList() {
        return Arrays.asList(checkExpiry, checkCrl);
    }
    
    @Override
    public Asset<TrustManager[]> deepClone() {
        return copyTo(new TrustAllTrustManagerAsset());
    }
    
    @Override
    public String getType() {
        return "[Ljavax.net.ssl.TrustManager;";
    }
    
    @Override
    public String generateName(final AssetContext context) {
        return ModuleSsl.resources.get("autogen.ca.lisa.core.ssl.asset.TrustAllTrustManagerAsset.str.4");
    }
    
    //
    // Runtime Methods
    //
    
    @Override
    public TrustManager[] createInstance(final AssetContext context, @Nullable final ProgressCallback callback) throws LisaException {
        // Resolved against the context when the asset is opened; the resulting manager keeps these
        // two booleans and ignores later parameter changes.
        final boolean _checkExpiry = checkExpiry.getValueInstance(context);
        final boolean _checkCrl = checkCrl.getValueInstance(context);
        
        final TrustAllManager manager = new TrustAllManager(_checkExpiry, _checkCrl);
        
        // Note this asset only returns a single trust manager in the supplied array.
        
        return new TrustManager[] { manager };
    }
    
    // Holds only the two flags and shares no state, so one instance can serve any number of
    // handshakes.
    private static class TrustAllManager implements X509TrustManager {
        
        private final boolean checkExpiry;
        private final boolean checkCrl;
        
        private TrustAllManager(final boolean checkExpiry, final boolean checkCrl) {
            this.checkExpiry = checkExpiry;
            this.checkCrl = checkCrl;
        }
        
        @Override
        public void checkClientTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
            // authType is ignored; client and server chains go through the same checks.
            checkTrusted(chain);
        }
        
        @Override
        public void checkServerTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
            checkTrusted(chain);
        }
        
        private void checkTrusted(X509Certificate[] chain) throws CertificateException {
            // Every certificate in the chain is checked, in order, and the loop stops at the first
            // failure. With both flags false, or with an empty chain, nothing is checked and the
            // method returns normally, which accepts the chain. A null chain throws
            // NullPointerException from the for-each loop.
            for (final X509Certificate c : chain) {
                try {
                    if (checkExpiry) { c.checkValidity(); }
                    // The CRL check comes from the Apache Commons SSL Certificates helper and runs
                    // only after the validity check has passed.
                    if (checkCrl) { Certificates.checkCRL(c); }
                } catch (CertificateException e) {
                    // Logged at info level and rethrown unchanged, so the handshake sees the
                    // original CertificateException.
                    logger.info("Invalid Certificate", e);
                    throw e;
                }
            }
        }
        
        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // Returns a new zero-length array, never null, so no issuer list is offered to the
            // peer.
            return new X509Certificate[0];
        }
    }
}
