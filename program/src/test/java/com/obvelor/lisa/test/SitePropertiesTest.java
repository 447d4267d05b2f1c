package com.obvelor.lisa.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.obvelor.util.AESCrypto;

import java.io.File;
import java.io.Reader;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Clear-text passwords in a properties file are stored back encrypted, and an older
 * encrypted entry for the same key is dropped.
 */
class SitePropertiesTest {

    private static final String KEY = "SitePropertiesTest.file";

    @AfterEach
    void clear() {
        System.clearProperty(KEY);
    }

    private static String load(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        System.setProperty(KEY, file.getPath());
        SiteProperties.loadPropertiesFile(KEY, "SitePropertiesTest.properties");
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    @Test
    void aClearRmiKeystorePasswordKeepsItsValueWhenEncrypted(@TempDir File dir) throws Exception {
        File file = new File(dir, "local.properties");
        load(file, "lisa.rmi.client.keystore.password=secret\n");
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(file.toPath())) {
            p.load(r);
        }
        assertEquals("secret", AESCrypto.decrypt(p.getProperty("lisa.rmi.client.keystore.password_enc")));
    }

    @Test
    void aNewClearPasswordReplacesTheOldEncryptedOne(@TempDir File dir) throws Exception {
        String text = load(new File(dir, "local.properties"), "lisa.http.pass=fresh\nlisa.http.pass.encrypted=stale\n");
        assertEquals(1, text.split("lisa\\.http\\.pass\\.encrypted", -1).length - 1, text);
        assertFalse(text.contains("stale"), text);
    }
}
