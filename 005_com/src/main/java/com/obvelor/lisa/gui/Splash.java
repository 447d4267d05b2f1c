package com.obvelor.lisa.gui;

import com.ca.l2w.FontUtil;
import com.ca.l2w.ModuleL2W;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.test.Environment;
import com.obvelor.util.Dependencies;
import com.obvelor.util.StrUtil;
import com.obvelor.util.cpdlg.ClasspathFilter;
import com.obvelor.util.cpdlg.PackageBrowser;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.SwingConstants;
import javax.swing.Timer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Common splash class.
 */
public final class Splash
        implements SwingConstants
{
    @NonNls
    public static final String copyrightNotice = "Copyright 1998 - 2013 Example Corp.  All rights reserved";

    private static final Log log = LogFactory.getLog(Splash.class);
    /**
     * Heading drawn above the rolling component-version list in about mode.
     */
    private static final String VERSIONS_TITLE = ModuleCore.resources.get("gui.Splash.SplashComponent.title");

    /**
     * Loaded once when the class initialises. Its icon size becomes the preferred size of every
     * SplashComponent, and so sets the horizontal centre used for all text.
     */
    private static final ImageIcon background = loadSplash();

    /**
     * Resolved once at class load. It may hold several lines separated by newlines, which paint
     * splits and centres one by one.
     */
    private static final String product = determineProduct();
    private static final String APP_NAME = determineAppName();

    private static final Color COPY_COLOR = Environment.isL2w() ? new Color(200, 200, 200) : new Color(34, 70, 94, 210);
    /**
     * Translucent black (alpha 50) used to fill the rounded box behind the status text so the text
     * stays readable over the image.
     */
    private static final Color BOX_COLOR = new Color(0, 0, 0, 50);
    private static final Color EXTRA_TEXT_COLOR = new Color(255, 255, 122);
    private static final Color BUILD_LIC_COLOR = COPY_COLOR;
    final static Color COMP_COLOR = Environment.isL2w() ? new Color(200, 200, 200) : new Color(34, 70, 94, 255);

    @NonNls
    public static final Pattern BUILD_INFO_FILE = Pattern.compile("com.obvelor.lisa.buildinfo-(.*).txt");

    /**
     * Written only by the background thread started in the static block. It stays null until that
     * thread finishes.
     */
    private static String[][] componentVersions;
    /**
     * Counted down once, after componentVersions is stored. Because countDown happens-before a
     * returning await, readers that get past the wait see the stored table.
     */
    private static CountDownLatch cvLatch = new CountDownLatch(1);

    /**
     * Cached classpath scan result. The first call to getBuildInfoFiles fills it, and later calls
     * reuse it without rescanning.
     */
    private static volatile List<String> buildInfoFiles = null;

    /**
     * Passed as the first constructor argument to RollingList when the about-mode version list is
     * built.
     */
    private static final int VISIBLE_ITEMS = 15;

    /**
     * The splash currently shown. showSplash sets it, and every disposeSplash implementation
     * resets it to null.
     */
    public static SplashThing splashThing;

    /**
     * Placed after the field initialisers, so the latch and the other static fields already exist
     * when the thread starts. Start-up is not blocked by the classpath scan.
     */
    static
    {
        new Thread(ModuleCore.resources.get("autogen.gui.Splash.str.9"))
        {
            public void run()
            {
                constructComponentVersions();
            }
        }.start();
    }

    /**
     * Create component versions
     */
    private static void constructComponentVersions()
    {
        // The table must be assigned before countDown. Otherwise a reader released by the latch
        // could still see null.
        componentVersions = findBuildInfo();
        cvLatch.countDown();
    }

    /**
     * Get a list of component versions
     *
     * @return list of versions
     */
    private static String[][] findBuildInfo()
    {
        // Keyed by component name. If two files yield the same name, the later file's build number
        // replaces the earlier one.
        Map<String, String> versions = new HashMap<>();

        long start = System.currentTimeMillis();

        List<String> list = getBuildInfoFiles();

        // Files are looked up through the dependency class loader rather than this class's own
        // loader.
        ClassLoader cl = buildSpecialClassLoader();

        for (String buildInfoFile : list)
        {
            if (log.isDebugEnabled()) log.debug("Found build info file - " + buildInfoFile);
            Matcher matcher = BUILD_INFO_FILE.matcher(buildInfoFile);

            // Only names of the form com.obvelor.lisa.buildinfo-<component>.txt are used. Group 1 is
            // the component name, for example "core" from com.obvelor.lisa.buildinfo-core.txt.
            if (matcher.matches())
            {

                String comp = matcher.group(1);
                URL url = loadResource(cl, buildInfoFile);

                if (url != null)
                {
                    // The stream is closed by try-with-resources. On an IOException the component
                    // is logged and left out of the table rather than added with a blank version.
                    try (InputStream is = url.openStream())
                    {
                        Properties buildInfoProps = new Properties();
                        buildInfoProps.load(is);
                        // A file without the lisa.build.number property is still listed, with the
                        // version "unknown".
                        versions.put(comp, buildInfoProps.getProperty("lisa.build.number", "unknown"));

                    }
                    catch (IOException e)
                    {
                        log.error("unable to load version information for " + comp, e);
                    }

                }
            }

        }

        if (log.isDebugEnabled())
            log.debug("Finished searching for build info in " +
                    (System.currentTimeMillis() - start) + "ms");

        List<String> keys = new ArrayList<>();
        keys.addAll(versions.keySet());

        // Sized from the map, not from the file list, so every row gets filled even when some
        // files were skipped.
        String[][] results = new String[keys.size()][2];

        int i = 0;
        // "core" always comes first when present, and the rest follow in alphabetical order. For
        // example, keys web, core and agent give rows core, agent, web.
        if (keys.contains("core"))
        {
            keys.remove("core");
            results[i][0] = "core";
            results[i][1] = versions.get(results[i][0]);
            i++;
        }

        Collections.sort(keys);

        for (String key : keys)
        {
            results[i][0] = key;
            results[i][1] = versions.get(results[i][0]);
            i++;

        }

        return results;
    }

    /**
     * Gets component versions.
     * The number of entries in the array is the number of components.
     * Each entry is then an array of 2: component name and version number.
     *
     * @return Array of component names/versions
     */
    public static String[][] getComponentVersions()
    {
        try
        {
            // Waits at most five seconds. After a timeout or an interrupt, whatever is stored is
            // returned, which is null if the scan has not finished; callers must handle null.
            cvLatch.await(5, TimeUnit.SECONDS);
        }
        catch (InterruptedException e)
        {
            //don't care
        }
        return componentVersions;
    }

    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "DP", justification = "Classloader creation for verion info doesn't use a SecurityManager.")
    static ClassLoader buildSpecialClassLoader()
    {
        // Returns the Dependencies class loader unchanged; both resource lookups in loadResource
        // go through it.
        ClassLoader cl = Dependencies.getClassLoader();
        return cl;
    }

    public static URL loadResource(ClassLoader cl, String buildInfoFile)
    {
        URL url = cl.getResource(buildInfoFile);

        // If the name is not found as given, it is retried as a path. All dots become slashes
        // except the last, which stays as the extension dot. For example,
        // com.obvelor.lisa.buildinfo-core.txt becomes com/obvelor/lisa/buildinfo-core.txt.
        if (url == null)
        {
            String urlFn = buildInfoFile.replace('.', '/');
            StringBuilder sb = new StringBuilder(urlFn);
            sb.setCharAt(urlFn.lastIndexOf('/'), '.');
            url = cl.getResource(sb.toString());
        }
        return url;
    }

    /**
     * Get list of build info files
     *
     * @return list of build info files
     */
    @NonNls
    public static List<String> getBuildInfoFiles()
    {
        // The check-then-assign is not synchronised, so two first callers may each run the scan;
        // the last assignment wins.
        if (buildInfoFiles == null)
        {
            ClasspathFilter filter = new ClasspathFilter("buildinfo-", ".txt",
                    "com.obvelor.lisa", null, false, PackageBrowser.getDefaultInstance());

            buildInfoFiles = filter.makeList(true);
        }
        return buildInfoFiles;
    }

    /**
     * get the title for the main window
     *
     * @return main window title
     */
    private static String getMainWindowTitle()
    {
        // Both the frame and the dialog use this title, even though they are undecorated and show
        // no title bar.
        return Environment.isL2w() ? ModuleL2W.resources.get("ca.l2w.L2Workstation.shortName") :
                ModuleCore.resources.get("splash.title");
    }

    /**
     * show about splash
     *
     * @param isAbout true if in about mode, false for startup mode
     * @return the new splash
     */
    public static SplashThing showSplash(boolean isAbout)
    {
        // Passing a null owner makes the full overload build a top-level SplashFrame.
        return showSplash(null, isAbout);
    }

    /**
     * show about splash
     *
     * @param mgr the manager
     * @return the new splash
     */
    public static SplashThing showSplash(LisaFrame mgr)
    {
        // Always about mode. A non-null frame makes the overload build an owned SplashDialog,
        // which is modal because isAbout is true.
        return showSplash(mgr, true);
    }

    /**
     * Show splash
     *
     * @param mgr the main frame
     * @param isAbout true if about mode
     * @return new splash
     */
    public static SplashThing showSplash(JFrame mgr, boolean isAbout)
    {
        // Without an owner, an independent undecorated frame is used, as at startup. With an
        // owner, a dialog tied to that frame is used.
        Window splashWindow = mgr == null ?
                new Splash.SplashFrame(isAbout) : new Splash.SplashDialog(mgr, isAbout);

        splashWindow.setVisible(true);
        splashWindow.toFront();
        // The cast holds because both SplashFrame and SplashDialog implement SplashThing.
        splashThing = (SplashThing) splashWindow;
        return splashThing;
    }

    /**
     * Splash things
     */
    public interface SplashThing
    {
        /**
         * print forwards text to the splash's status box. disposeSplash stops the animation,
         * clears splashThing and disposes the window.
         */
        Window getWindow();

        void print(String s);

        void bringToFront();

        void disposeSplash();
    }

    /**
     * The JComponent
     */
    public static class SplashComponent extends JComponent implements ActionListener
    {
        /**
         * about selects the layout and whether the version list exists. painted records whether
         * the first paint has happened. centerOn is the x-coordinate used to centre every line.
         */
        private boolean about;
        private boolean painted;
        private int centerOn;
        private String extraText;

        private RollingList rollingList;
        private javax.swing.Timer timer;

        private Font caSans26;
        private Font caSans20;

        /**
         * constructor
         *
         * @param isAbout true if in about mode
         */
        public SplashComponent(boolean isAbout)
        {
            super();
            about = isAbout;
            painted = false;
            // Half the background image width. For example, a 500-pixel-wide image centres all
            // text on x = 250.
            centerOn = getPreferredSize().width / 2;
            rollingList = null;
            timer = null;
            // Only about mode with a non-empty version table gets a list and timer. At startup, or
            // when getComponentVersions returns null after its wait, both stay null.
            if (about)
            {
                String[][] versions = getComponentVersions();
                if (versions != null && versions.length > 0)
                {
                    rollingList = new RollingList(VISIBLE_ITEMS, versions);
                    // Fires about every 96 ms on the Swing event thread, calling actionPerformed
                    // to animate the list.
                    timer = new Timer(96, this);
                    timer.start();
                }
            }

            // Two bold sizes are needed: the larger for the product and version line, the smaller
            // for the product text.
            if (Environment.isL2w())
            {
                caSans26 = FontUtil.deriveCASansBold(30.5f);
                caSans20 = FontUtil.deriveCASansBold(24.5f);
            }
            else
            {
                // The bundled bold font is tried only for English locales. Other locales use the
                // logical Serif font.
                if (Locale.getDefault().toString().startsWith("en"))
                {
                    Font caSansBold = null;
                    try (InputStream is = this
                            .getClass().getResourceAsStream("/com/obvelor/lisa/resources/font/CASans-Bold.otf");
                         InputStream is2 = this
                            .getClass().getResourceAsStream("/com/obvelor/lisa/resources/font/CASans.otf"))
                    {
                        caSansBold = Font.createFont(Font.TRUETYPE_FONT, is);
                        Font.createFont(Font.TRUETYPE_FONT, is2);
                        caSans26 = caSansBold.deriveFont(Font.PLAIN, 30.5f);
                        caSans20 = caSansBold.deriveFont(Font.PLAIN, 24.5f);
                    }
                    catch (Exception e)
                    {
                        // Any failure to read or create the bundled fonts falls back to bold Arial
                        // at 26 and 20 points.
                        log.info(e);
                        caSans26 = new Font("Arial", Font.BOLD, 26);
                        caSans20 = new Font("Arial", Font.BOLD, 20);
                    }
                }
                else
                {
                    caSans26 = new Font("Serif", Font.BOLD, 26);
                    caSans20 = new Font("Serif", Font.BOLD, 20);
                }
            }
        }

        /**
         * Clean up. This is called at the end of SplashComponent's life to enable the stopping and
         * clearing of the RollingList timer.
         */
        void cleanup()
        {
            // Must be called before the window is discarded, otherwise the timer keeps firing and
            // repainting a disposed component.
            if (timer != null) timer.stop();
        }

        public void actionPerformed(ActionEvent event)
        {
            // Safe without a null check because the timer is created only together with a non-null
            // rollingList. The list advances one frame and the component is repainted.
            rollingList.nextFrame();
            repaint();
        }

        /**
         * Tells if this is an about or startup mode
         *
         * @return true if about
         */
        public boolean isAbout()
        {
            return about;
        }

        /**
         * sets the text to show
         *
         * @param text text
         */
        public void setText(String text)
        {
            extraText = text;
            // Before the first paint no repaint is requested; the stored text is simply drawn when
            // that first paint happens.
            if (painted) repaint();
        }

        /**
         * paint method
         */
        public void paint(Graphics graphics)
        {
            Graphics2D g2 = (Graphics2D) graphics;

            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                    RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

            // Drawn first at the origin so every later element is painted over the image.
            g2.drawImage(background.getImage(), 0, 0, background.getImageObserver());

            int componentListHeight = 0;
            int componentListYOffset = 0;
            // Only about mode with a version table shows the framed list, placed 155 pixels from
            // the top.
            if (isAbout() && rollingList != null)
            {
                Dimension pref = rollingList.getPreferredSize();
                g2.setFont(new Font("SansSerif", Font.BOLD, 11));

                // The block is as wide as the list's preferred width, or the title width plus 20
                // if that is larger. For example, a list of 180 and a title of 100 give w = 180.
                int w = Math.max(pref.width,
                        g2.getFontMetrics().stringWidth(VERSIONS_TITLE) + 20);
                int fmH = g2.getFontMetrics().getHeight() + 12;
                componentListYOffset = 155;
                // The list fills the height left below the 155 offset, minus one line of the
                // 11-point font and 12 pixels of padding.
                componentListHeight = this.getPreferredSize().height - componentListYOffset - fmH;
                int x = centerOn - (w + 6) / 2;
                // With centerOn 250 and w 200, x = 250 - 103 = 147, then 153 after the shift, and
                // rx = 340. The title is centred over the line between them.
                int rx = x + w - 7;

                int tw = g2.getFontMetrics().stringWidth(VERSIONS_TITLE);
                int tx = (w - tw - 7) / 2 - 2;

                x += 6;
                int y = componentListYOffset + g2.getFontMetrics().getMaxAscent() + 8;
                g2.setColor(COMP_COLOR);
                g2.drawLine(x, y, rx, y);
                y -= 2;
                g2.setColor(COMP_COLOR);
                g2.drawString(VERSIONS_TITLE, x + tx, y);


                // Moves the origin so RollingList can paint in its own coordinates starting at (0,
                // 0), just below the title.
                g2.translate(x, y + 5);
                rollingList.setBounds(0, 0, w - 11, componentListHeight - 24);
                rollingList.paint(g2);

                // Undoes the translation so the text drawn afterwards uses component coordinates
                // again.
                g2.translate(-x, -(y + 5));
            }

            g2.setFont(caSans20);

            FontMetrics fm = g2.getFontMetrics();

            String[] parts = product.split("\n");
            // ph is the total height of the product lines. The block is centred vertically in a
            // band of height phs.
            int ph = parts.length * fm.getHeight();
            int phs = 83;
            // For startup, two lines of height 30 give ph = 60 and a first baseline y = 11 + 127 =
            // 138. In about mode the band is 130 starting at 80, so y = 35 + 80 = 115.
            int y = (phs - ph) / 2 + 127;
            if (this.isAbout())
            {
                phs = 130;
                y = (phs - ph) / 2 + 80;
            }

            for (String part : parts)
            {
                int x = centerOn - fm.stringWidth(part) / 2;
                g2.setColor(COMP_COLOR);
                g2.drawString(part, x, y);
                y += fm.getHeight();
            }

            g2.setFont(caSans26);
            g2.setColor(COMP_COLOR);

            // The version number is left out under L2w, so only the application name shows there.
            // The line is centred with its baseline at y = 68.
            String lisaVersion = StrUtil.safeString(
                APP_NAME + " " + (Environment.isL2w() ? "" : Environment.getVersionNumber()));
            int x = centerOn - g2.getFontMetrics().stringWidth(lisaVersion) / 2;
            y = 68;
            g2.drawString(lisaVersion, x, y);

            // Optional build text is drawn in yellow at baseline 121, only when present and
            // non-empty.
            String text = Environment.getBuildText();
            if (text != null && text.length() > 0)
            {
                g2.setFont(new Font("Arial", Font.BOLD, 11));
                g2.setColor(EXTRA_TEXT_COLOR);

                int textW = g2.getFontMetrics().stringWidth(text);
                x = centerOn - textW / 2;
                y = 121;
                g2.drawString(text, x, y);
            }


            g2.setFont(new Font("Arial", Font.PLAIN, 11));

            // The watermark gets the current calendar year, raised to the code's floor value if
            // the clock reports an earlier year.
            String copyrightMsg = ModuleCore.resources.get("gui.Splash.copyright.watermark",
                    Math.max(2002, Calendar.getInstance().get(Calendar.YEAR)));
            fm = g2.getFontMetrics();
            int fontHeight = fm.getHeight();

            // bbw is the image width less 12, which leaves 6-pixel margins on both sides for the
            // status box drawn from x = 6.
            int bbw = this.getPreferredSize().width - 12;
            int cw = fm.stringWidth(copyrightMsg);
            int cdw = cw / 2;
            x = (bbw - cw) / 2;
            // y is the top of the bottom text line, one font height plus 6 pixels above the bottom
            // edge. The baseline adds the maximum ascent plus 1.
            y = this.getPreferredSize().height - fontHeight - 6;
            g2.setColor(COPY_COLOR);
            g2.drawString(copyrightMsg, x, y + g2.getFontMetrics().getMaxAscent() + 1);

            x += cdw;

            if (extraText != null)
            {
                g2.setFont(new Font("Arial", Font.ITALIC, 11));
                fm = g2.getFontMetrics();

                x = (bbw - fm.stringWidth(extraText)) / 2;
                y = this.getPreferredSize().height - fontHeight * 2 - 8;

                drawRoundRect(g2, 6, y, bbw, fontHeight);
                g2.setColor(BUILD_LIC_COLOR);

                g2.drawString(extraText, x, y + fm.getAscent());
            }
            // From now on, setText triggers an immediate repaint.
            painted = true;
        }

        /**
         * helper to draw a round rect
         *
         * @param g   graphics
         * @param x   x position
         * @param y   y position
         * @param w   width
         * @param gap height
         */
        private void drawRoundRect(Graphics g, int x, int y, int w, int gap)
        {
            g.setColor(BOX_COLOR);
            g.fillRoundRect(x, y, w, gap, 5, 5);
            g.setColor(COPY_COLOR);
            g.drawRoundRect(x, y, w, gap, 5, 5);
        }

        /**
         * gets the preferred size
         *
         * @return perferred size
         */
        public Dimension getPreferredSize()
        {
            // Derived from the background icon, so the window packs to exactly the image size.
            return new Dimension(background.getIconWidth(), background.getIconHeight());
        }

        public boolean isOpaque()
        {
            // Tells Swing this component paints its whole area, so nothing underneath is painted
            // first.
            return true;
        }
    }

    /**
     * Window version of the splash
     */
    public static class SplashWindow extends Window implements SplashThing
    {
        private final SplashComponent splashComponent;

        /**
         * constructor
         *
         * @param frame   main frame
         * @param isAbout true if about mode
         */
        public SplashWindow(JFrame frame, boolean isAbout)
        {
            // Owned by the given frame. The component is added before pack so the window sizes
            // itself from the component's preferred size.
            super(frame);
            this.setLayout(new BorderLayout());
            splashComponent = new SplashComponent(isAbout);
            this.add(splashComponent, BorderLayout.CENTER);
            this.pack();
            // A null reference centres the window on the screen.
            this.setLocationRelativeTo(null);

            // A key press or mouse click closes the window through disposeSplash.
            addKeyListener(new KeyAdapter()
            {
                public void keyPressed(KeyEvent evt)
                {
                    disposeSplash();
                }
            });

            addMouseListener(new MouseAdapter()
            {
                public void mouseClicked(MouseEvent evt)
                {
                    disposeSplash();
                }
            });

        }

        public Dimension getPreferredSize()
        {
            return splashComponent.getPreferredSize();
        }

        public Window getWindow()
        {
            return this;
        }

        public void print(String text)
        {
            splashComponent.setText(text);
        }

        public void disposeSplash()
        {
            // The timer is stopped before dispose so the list animation no longer repaints the
            // discarded component.
            splashComponent.cleanup();
            splashThing = null;
            this.dispose();

        }

        public void bringToFront()
        {
            toFront();
        }
    }

    /**
     * Frame version of the splash
     */
    public static class SplashFrame extends JFrame implements SplashThing
    {
        private final SplashComponent splashComponent;

        /**
         * constructor
         *
         * @param isAbout true if about mode
         */
        public SplashFrame(boolean isAbout)
        {
            // Undecorated and not resizable, with closing by the window system disabled. It has no
            // key or mouse listeners, so only a call to disposeSplash removes it.
            super(getMainWindowTitle());
            if (Environment.isL2w())
            {
                // Under L2w the startup splash is kept above other windows.
                this.setAlwaysOnTop(true);
            }
            this.setUndecorated(true);
            this.setResizable(false);

            this.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

            // The wait cursor shows while the pointer is over the startup splash.
            this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

            splashComponent = new SplashComponent(isAbout);
            getContentPane().add(splashComponent);
            pack();
            setLocationRelativeTo(null);
        }

        public Window getWindow()
        {
            return this;
        }

        public void print(String text)
        {
            splashComponent.setText(text);
        }

        public void disposeSplash()
        {
            splashComponent.cleanup();
            splashThing = null;
            this.dispose();
        }

        public void bringToFront()
        {
            toFront();
        }
    }

    /**
     * Dialog version of the splash
     */
    public static class SplashDialog extends JDialog implements SplashThing
    {
        private final SplashComponent splashComponent;

        /**
         * constructor
         *
         * @param owner   owner
         * @param isAbout true if about
         */
        public SplashDialog(JFrame owner, boolean isAbout)
        {
            // The boolean is JDialog's modal flag, so the about dialog is modal and the startup
            // dialog is not.
            super(owner, isAbout);

            setTitle(getMainWindowTitle());
            setResizable(false);
            setUndecorated(true);

            splashComponent = new SplashComponent(isAbout);
            getContentPane().add(splashComponent, BorderLayout.CENTER);

            // A key press or a mouse click on the dialog closes it through disposeSplash.
            addKeyListener(new KeyAdapter()
            {
                public void keyPressed(KeyEvent evt)
                {
                    disposeSplash();
                }
            });

            addMouseListener(new MouseAdapter()
            {
                public void mouseClicked(MouseEvent evt)
                {
                    disposeSplash();
                }
            });

            // Packs after the component is added so the dialog takes the background image's size,
            // then centres it on the screen.
            pack();
            setLocationRelativeTo(null);
        }

        public Window getWindow()
        {
            return this;
        }

        public void print(String text)
        {
            splashComponent.setText(text);
        }

        public void disposeSplash()
        {
            splashComponent.cleanup();
            splashThing = null;
            this.dispose();
        }

        public void bringToFront()
        {
            toFront();
        }

    }

    /**
     * gets the background image
     *
     * @return background image
     */
    private static ImageIcon loadSplash()
    {
        // The background icon comes from the L2w resources under L2w, and from the core resources
        // otherwise.
        if (Environment.isL2w())
        {
            return ModuleL2W.resources.getIcon("l2w.splash.bg");
        }
        else
        {
            return ModuleCore.resources.getIcon("autogen.gui.Splash.str.10");
        }
    }

    /**
     * get the product name
     *
     * @return product name
     */
    private static String determineAppName()
    {
        if (Environment.isL2w())
        {
            return ModuleL2W.resources.get("autogen.gui.Splash.str.0");
        }
        else
        {
            // Outside L2w, the name shown before the version number is the test manager title
            // resource.
            return ModuleLegacy.resources.get("lisaframe.testmanager.title");
        }
    }

    /**
     * Get the product splash text
     *
     * @return the product splash text
     */
    private static String determineProduct()
    {
        // L2w has its own product text. Otherwise, with a license loaded, editions 0 and 6 each
        // have a dedicated resource. Any other edition, or no license, uses the default text.
        if (Environment.isL2w())
        {
            return ModuleL2W.resources.get("autogen.gui.Splash.str.1");
        }
        else if (Environment.isLicenseLoaded())
        {
            if (Environment.getEdition() == 0)
            {
                return ModuleCore.resources.get("autogen.gui.Splash.str.11");
            }
            else if (Environment.getEdition() == 6)
            {
                return ModuleCore.resources.get("autogen.gui.Splash.str.12");
            }
        }
        return ModuleCore.resources.get("autogen.gui.Splash.str.13");
    }

}
