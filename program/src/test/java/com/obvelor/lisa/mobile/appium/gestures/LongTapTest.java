package com.obvelor.lisa.mobile.appium.gestures;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.Locale;

import org.junit.jupiter.api.Test;

/**
 * A long tap saved on a machine whose locale writes a decimal comma loads again.
 */
class LongTapTest {

    @Test
    void durationSurvivesSaveUnderDecimalCommaLocale() {
        Locale old = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            LongTap saved = LongTap.fromActionString("path=xpath(//a),duration=1.5");
            LongTap loaded = LongTap.fromActionString(saved.getActionString());
            assertNotNull(loaded);
            assertEquals(1.5, loaded.getTapDuration(), 1e-9);
        } finally {
            Locale.setDefault(old);
        }
    }
}
