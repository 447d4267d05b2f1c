package com.obvelor.lisa.kiosk;

import java.awt.EventQueue;
import java.text.MessageFormat;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.swing.UIManager;

/**
 * Parses the Kiosk command line arguments and initializes the {@link Context}
 * If there is a malformed argument, it prints the error message instead of
 * starting the application.
 */
public final class Kiosk implements Runnable {
    /**
     * Kiosk entry point.
     * 
     * @param args the command line arguments to the Kiosk.
     */
    public static void main(String[] args) {
        // Initialization runs on the main thread before any window exists, so the configuration is
        // ready when the frame is built.
        try {
            Context.initialize(parseArguments(args));
            EventQueue.invokeLater(new Kiosk());
        } catch (IllegalArgumentException iae) {
            // A bad argument only prints its message; the shutdown hook is not yet registered
            // then, so no configuration is saved.
            System.err.println(iae.getMessage());
        }
    }

    /**
     * Parse the command line arguments. The raw arguments are expected to be in
     * the form
     * 
     * <pre>&lt;flag&gt; &lt;value&gt;</pre>
     * 
     * where &lt;flag&gt; is one of <code>--host</code>, <code>--port</code>
     * or <code>--lang</code>. The <code>--lang</code> value sets the locale
     * and is not added to the result.
     * 
     * @param args the command line arguments.
     * @return the command line arguments mapped by flag names.
     * @exception IllegalArgumentException if there is a malformed argument.
     */
    private static Map<String, String> parseArguments(String[] args) {
        // Linked map keeps flag order; a repeated flag keeps the last value given.
        Map<String, String> result = new LinkedHashMap<String, String>();
        for (int i = 0; i < args.length; i++) {
            // Flags are matched case-insensitively; their values keep their case.
            String arg = args[i].toLowerCase();
            
            if (arg.equals("--host")) {
                // The pre-increment moves to the value; reaching the end means the flag came last
                // with no value.
                if (++i == args.length) {
                    throw new IllegalArgumentException(GUIStrings.getString("Kiosk.USER_MISSING_HOST_NAME"));
                }
                result.put(Context.WEB_SERVICES_HOST, args[i]);

            } else if (arg.equals("--port")) {
                if (++i == args.length) {
                    throw new IllegalArgumentException(GUIStrings.getString("Kiosk.USER_MISSING_PORT_NUMBER"));
                }
                result.put(Context.WEB_SERVICES_PORT, args[i]);

            } else if (arg.equals("--lang")) {
                if (++i == args.length) {
                    throw new IllegalArgumentException(GUIStrings.getString("Kiosk.USER_MISSING_LANGUAGE"));
                }

                if (args[i] != null) {
                    // Example: "fr_CA" gives language "fr" and country "CA"; "fr" gives language
                    // only. Parts after the second are ignored.
                    String[] langParts = args[i].split("_");
                    if (langParts != null) {
                        Locale newLocale = null;

                        if (langParts.length > 1) {
                            // Locale language and Country
                            newLocale = new Locale(langParts[0], langParts[1]);
                        } else {
                            // Locale language 
                            newLocale = new Locale(langParts[0]);
                        }

                        // Set current locale and default
                        GUIStrings.setCurrentLocale(newLocale);
                        // Messages after this point, including argument errors, use the new
                        // locale, so --lang should come first to localize earlier errors.
                        Locale.setDefault(newLocale);
                    }
                }
            } else {
                // Reports the raw argument as typed, not its lowercased form.
                throw new IllegalArgumentException(MessageFormat.format(GUIStrings.getString("Kiosk.USER_BAD_ARGUMENT"), args[i]));
            }
        }
        return result;
    }

    /***
     * Creates a new <code>Kiosk</code>.
     * 
     */
    private Kiosk() {
        /* empty */
    }

    /***
     * Executes this <code>Kiosk</code>.
     */
    public void run() {
        try {
            // Any failure building the frame, including in the look and feel, is caught below and
            // only printed.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            KioskFrame window = new KioskFrame();
            window.pack();
            window.setLocationRelativeTo(null);
            window.setVisible(true);
        } catch (Throwable aThrowable) {
            aThrowable.printStackTrace(); // last resort!
        }
    }
}
