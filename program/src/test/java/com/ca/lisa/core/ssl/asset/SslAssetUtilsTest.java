package com.ca.lisa.core.ssl.asset;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.obvelor.lisa.asset.DefaultAssetContextFactory;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * SSL properties naming both a key store and a trust store, turned into an SSL context asset and back.
 */
class SslAssetUtilsTest {

    @Test
    void keyAndTrustStoresComeBackUnderTheirOwnProperties() throws Exception {
        Map<String, String> props = new HashMap<String, String>();
        props.put("javax.net.ssl.keyStore", "client.p12");
        props.put("javax.net.ssl.keyStorePassword", "keys");
        props.put("javax.net.ssl.trustStore", "trust.jks");
        props.put("javax.net.ssl.trustStorePassword", "certs");

        assertEquals(props, SslAssetUtils.convertToSslProps(DefaultAssetContextFactory.getInstance().getRootAssetContext(), null,
                SslAssetUtils.convertToSslAsset(props)));
    }
}
