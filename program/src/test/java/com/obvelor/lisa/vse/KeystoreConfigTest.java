package com.obvelor.lisa.vse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The JSON form of a keystore configuration holds its passwords encrypted and reads back as the same configuration. */
class KeystoreConfigTest {

    @Test
    void toJSONObjectEncryptsThePasswordsAndReadsBack() throws Exception {
        KeystoreConfig config = new KeystoreConfig();
        config.setFilename("server.jks");
        config.setKeystorePassword("storePass");
        config.setAlias("server");
        config.setAliasPassword("keyPass");
        JSONObject json = config.toJSONObject();
        assertFalse(json.toString().contains("storePass"), json.toString());
        assertFalse(json.toString().contains("keyPass"), json.toString());
        KeystoreConfig read = new KeystoreConfig();
        read.initialize(json);
        assertEquals("storePass", read.getPassword());
        assertEquals("keyPass", read.getAliasPassword());
        assertEquals(config, read);
    }
}
