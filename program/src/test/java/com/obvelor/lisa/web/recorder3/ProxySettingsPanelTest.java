package com.obvelor.lisa.web.recorder3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.util.swing.PrefillEntry;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The recorder's proxy settings keep the proxy password out of the preferences file in clear, and still show it
 * again in the next panel; a password saved in clear by an older panel reads back the same, and its clear
 * history entry goes on the next save.
 */
class ProxySettingsPanelTest {

    @TempDir
    static File home;

    @Test
    void theProxyPasswordIsStoredEncryptedAndReadBack() throws Exception {
        System.setProperty("user.home", home.getPath());
        LisaPrefs.setPersistentPref("WebRecorder.proxySettings",
                new Object[] { Boolean.TRUE, "proxy.local", "3128", "proxy.local", "3129", "ann", "pr0xyPass" });
        LisaPrefs.getLisaPrefsObj().putObjectInState("lisa.recorder.weproxy2.credential",
                new ArrayList<>(List.of(new PrefillEntry("pr0xyPass", "pr0xyPass", 1L))));
        ProxySettingsPanel panel = new ProxySettingsPanel();
        assertEquals("pr0xyPass", panel.getWeProxyToHostCredential());
        assertTrue(panel.saveProxySettings());
        assertEquals("pr0xyPass", panel.getWeProxyToHostCredential());

        File prefs = new File(new File(home, ".lisa"), "lisa.prefs");
        String stored = new String(Files.readAllBytes(prefs.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(stored.contains("proxy.local"));
        assertFalse(stored.contains("pr0xyPass"));
        assertEquals("pr0xyPass", new ProxySettingsPanel().getWeProxyToHostCredential());
    }
}
