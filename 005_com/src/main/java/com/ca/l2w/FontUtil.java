/*
 * Supplies fonts at chosen sizes by deriving them from five shared base fonts. The two CA Sans
 * bases start as 26-point Arial and are replaced in the static block by fonts loaded from bundled
 * resources, but only when the default locale starts with "en". The three title bases come from
 * the look and feel's Label.font.
 */
package com.ca.l2w;

import java.awt.Font;
import java.io.InputStream;
import java.util.Locale;

import javax.swing.UIManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FontUtil {
    private static final Logger log = LoggerFactory.getLogger(FontUtil.class);

    private static Font caSansBold = new Font("Arial", Font.BOLD, 26);

    private static Font caSansRegular = new Font("Arial", Font.PLAIN, 26);

    private static Font titleBold =
            UIManager.getFont("Label.font").deriveFont(Font.BOLD);

    /**
     * Built the same way as titleBold, so the medium and bold title fonts come out alike.
     */
    private static Font titleMedium =
            UIManager.getFont("Label.font").deriveFont(Font.BOLD);

    private static Font titleRegular = UIManager.getFont("Label.font");

    static {
        if (Locale.getDefault().toString().startsWith("en")) {
            try {
                // If a load fails, the exception is logged and the Arial fallback stays in place;
                // the two loads are independent, so one can succeed without the other.
                try (InputStream is = FontUtil.class
                        .getResourceAsStream("/com/obvelor/lisa/resources/font/CASans-Bold.otf")) {
                    caSansBold = (Font.createFont(Font.TRUETYPE_FONT, is));
                }
            } catch (Exception e) {
                log.info("Unable to load CA Sans Bold", e);
            }

            try {
                try (InputStream is = FontUtil.class
                        .getResourceAsStream("/com/obvelor/lisa/resources/font/CASans.otf")) {
                    caSansRegular = (Font.createFont(Font.TRUETYPE_FONT, is));
                }
            } catch (Exception e) {
                log.info("Unable to load CA Sans Regular", e);
            }
        }
    }

    public static Font deriveCASansBold(float size) {
        return caSansBold.deriveFont(size);
    }

    public static Font deriveCASansRegular(float size) {
        return caSansRegular.deriveFont(size);
    }

    public static Font deriveTitleBold(float size) {
        return titleBold.deriveFont(size);
    }

    public static Font deriveTitleMedium(float size) {
        return titleMedium.deriveFont(size);
    }

    public static Font deriveTitleRegular(float size) {
        return titleRegular.deriveFont(size);
    }
}
