package com.ca.l2w;

import com.obvelor.lisa.annotations.NonNls;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

import javax.swing.UIManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The light and dark themes of the workstation: named colours for the current theme, chosen at start
 * ({@link #setLight()} or {@link #setDark()}, then {@link #setL2W()}).
 */
public class LAFUtil {

    private static final Log log = LogFactory.getLog(LAFUtil.class);

    /** background of the text editors in the light theme */
    public static final Color EDITOR_BG = Color.WHITE;

    /** background of the text editors in the dark theme */
    public static final Color EDITOR_BG_DARK = new Color(0x2B, 0x2B, 0x2B);

    @NonNls
    private static final String NB_PROFILE_LIGHT = "NetBeans";

    @NonNls
    private static final String NB_PROFILE_DARK = "Norway Today";

    private static final Map<String, Color> LIGHT = new HashMap<String, Color>();
    private static final Map<String, Color> DARK = new HashMap<String, Color>();

    private static volatile boolean dark = false;
    private static volatile boolean l2w = false;

    static {
        LIGHT.put("BLUE_BUTTON_BACKGROUND", new Color(0x1F, 0x6F, 0xC5));
        LIGHT.put("BLUE_BUTTON_FOREGROUND", Color.WHITE);
        LIGHT.put("ORANGE_BUTTON_BACKGROUND", new Color(0xF0, 0x8A, 0x24));
        LIGHT.put("ORANGE_BUTTON_FOREGROUND", Color.WHITE);
        LIGHT.put("BUNDLE_LIST_FOREGROUND", new Color(0x33, 0x33, 0x33));
        LIGHT.put("LABEL_FOREGROUND", new Color(0x33, 0x33, 0x33));
        LIGHT.put("PANEL_BACKGROUND", new Color(0xF2, 0xF2, 0xF2));
        LIGHT.put("PROJECT_LIST_BACKGROUND", new Color(0xE8, 0xE8, 0xE8));
        LIGHT.put("PROJECT_LIST_BACKGROUND_HIGHLIGHT", new Color(0xCF, 0xDF, 0xF2));
        LIGHT.put("PROJECT_LIST_CIRCLE_ICON", new Color(0x1F, 0x6F, 0xC5));
        LIGHT.put("PROJECT_LIST_FOREGROUND", new Color(0x33, 0x33, 0x33));
        LIGHT.put("PROJECT_LIST_FOREGROUND_HIGHLIGHT", Color.BLACK);
        LIGHT.put("REGISTRY_CONNECTED_FOREGROUND", new Color(0x2E, 0x8B, 0x57));
        LIGHT.put("REGISTRY_DISCONNECTED_FOREGROUND", new Color(0xC0, 0x39, 0x2B));
        LIGHT.put("TITLE_PANEL_TITLE", new Color(0x33, 0x33, 0x33));
        LIGHT.put("HTTP_VERB_GET", new Color(0x2E, 0x8B, 0x57));
        LIGHT.put("HTTP_VERB_POST", new Color(0xF0, 0x8A, 0x24));
        LIGHT.put("HTTP_VERB_PUT", new Color(0x1F, 0x6F, 0xC5));
        LIGHT.put("HTTP_VERB_DEL", new Color(0xC0, 0x39, 0x2B));
        LIGHT.put("HTTP_VERB_PATCH", new Color(0x8E, 0x44, 0xAD));
        LIGHT.put("HTTP_VERB_OPT", new Color(0x7F, 0x8C, 0x8D));
        LIGHT.put("HTTP_VERB_TRACE", new Color(0x7F, 0x8C, 0x8D));
        LIGHT.put("HTTP_VERB_CONN", new Color(0x7F, 0x8C, 0x8D));
        LIGHT.put("HTTP_VERB_SOAP", new Color(0x16, 0xA0, 0x85));
        LIGHT.put("generalThemeStart", new Color(0xFA, 0xFA, 0xFA));
        LIGHT.put("generalThemeEnd", new Color(0xE6, 0xE6, 0xE6));
        LIGHT.put("generalThemeStripe", new Color(0xD0, 0xD0, 0xD0));

        DARK.putAll(LIGHT);
        DARK.put("BUNDLE_LIST_FOREGROUND", new Color(0xBB, 0xBB, 0xBB));
        DARK.put("LABEL_FOREGROUND", new Color(0xBB, 0xBB, 0xBB));
        DARK.put("PANEL_BACKGROUND", new Color(0x3C, 0x3F, 0x41));
        DARK.put("PROJECT_LIST_BACKGROUND", new Color(0x31, 0x33, 0x35));
        DARK.put("PROJECT_LIST_BACKGROUND_HIGHLIGHT", new Color(0x4B, 0x6E, 0xAF));
        DARK.put("PROJECT_LIST_FOREGROUND", new Color(0xBB, 0xBB, 0xBB));
        DARK.put("PROJECT_LIST_FOREGROUND_HIGHLIGHT", Color.WHITE);
        DARK.put("TITLE_PANEL_TITLE", new Color(0xBB, 0xBB, 0xBB));
        DARK.put("generalThemeStart", new Color(0x45, 0x49, 0x4A));
        DARK.put("generalThemeEnd", new Color(0x3C, 0x3F, 0x41));
        DARK.put("generalThemeStripe", new Color(0x31, 0x33, 0x35));
    }

    private LAFUtil() {
    }

    /** use the light theme */
    public static void setLight() {
        dark = false;
    }

    /** use the dark theme */
    public static void setDark() {
        dark = true;
    }

    /**
     * Put the current theme's colours into the Swing defaults, so that the components made from now on
     * use them.
     */
    public static void setL2W() {
        l2w = true;
        log.debug("L2W theme: " + (dark ? "dark" : "light"));
        if (dark) {
            Color bg = getColor("PANEL_BACKGROUND");
            Color fg = getColor("LABEL_FOREGROUND");
            UIManager.put("control", bg);
            UIManager.put("Panel.background", bg);
            UIManager.put("Label.foreground", fg);
            UIManager.put("text", fg);
            UIManager.put("TextArea.background", EDITOR_BG_DARK);
            UIManager.put("TextArea.foreground", fg);
            UIManager.put("TextPane.background", EDITOR_BG_DARK);
            UIManager.put("TextPane.foreground", fg);
            UIManager.put("EditorPane.background", EDITOR_BG_DARK);
            UIManager.put("EditorPane.foreground", fg);
            UIManager.put("TextField.background", EDITOR_BG_DARK);
            UIManager.put("TextField.foreground", fg);
            UIManager.put("List.background", getColor("PROJECT_LIST_BACKGROUND"));
            UIManager.put("List.foreground", fg);
            UIManager.put("Table.background", EDITOR_BG_DARK);
            UIManager.put("Table.foreground", fg);
            UIManager.put("Tree.background", EDITOR_BG_DARK);
            UIManager.put("Tree.textForeground", fg);
        }
    }

    /** whether the L2W theme was set up */
    public static boolean isL2W() {
        return l2w;
    }

    /** whether the dark theme is in use */
    public static boolean isDarkTheme() {
        return dark;
    }

    /**
     * The named colour of the current theme; a name the theme does not know is looked up in the Swing
     * defaults (null when neither has it).
     */
    public static Color getColor(String name) {
        Color c = (dark ? DARK : LIGHT).get(name);
        if (c == null) {
            c = UIManager.getColor(name);
        }
        return c;
    }

    /** foreground of active (selected, running) texts */
    public static Color getActiveTextFg() {
        return dark ? new Color(0x58, 0x9D, 0xF6) : new Color(0x1F, 0x6F, 0xC5);
    }

    /** colour of the separator lines between the panels */
    public static Color getSeparatorColor() {
        return dark ? new Color(0x2B, 0x2B, 0x2B) : new Color(0xC8, 0xC8, 0xC8);
    }

    /** colour of the light separator lines within a panel */
    public static Color getLightSeparatorColor() {
        return dark ? new Color(0x51, 0x51, 0x51) : new Color(0xE0, 0xE0, 0xE0);
    }

    /** the NetBeans editor font and colour profile that matches the theme */
    public static String getNetBeanEditorCurrentFontColorProfile() {
        return dark ? NB_PROFILE_DARK : NB_PROFILE_LIGHT;
    }
}
