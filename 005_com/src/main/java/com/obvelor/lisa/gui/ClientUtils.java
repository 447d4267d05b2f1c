/*
 * Static Swing helpers shared by the GUI: public colour fields and a replaceable theme, title
 * panels, string and path utilities, mouse and rendering-hint checks, and launching a browser or a
 * per-OS external script. The colour fields are public and non-final, so setGeneralTheme and any
 * other caller can change what later readers see. The getTitlePanel overloads build a
 * LisaTitlePanel and may add one extra component to its BorderLayout. launchBrowser normalises the
 * URL and hands it to a daemon thread. launchExternalProgram fills a launch pattern from a system
 * property with the OS's script and runs it.
 */
package com.obvelor.lisa.gui;

import com.ca.l2w.LAFUtil;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.test.Environment;
import com.obvelor.util.StrUtil;
import com.obvelor.util.Utilities;
import com.obvelor.util.swing.Style;
import com.obvelor.util.swing.controls.MaxPreferredWidthLabel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.annotation.Nullable;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.plaf.ColorUIResource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Every method here is static; the nested panel classes are static too, so they can be created
 * without an outer instance.
 */
public class ClientUtils 
{
    /**
     * Shared by the browser and script launchers for debug and warning output.
     */
    protected static Log cat = LogFactory.getLog(ClientUtils.class.getName());

    public static Color WHITE = Color.white;
    public static Color BLACK = Color.black;
    public static Color RED = Color.red;
    public static Color GRAY = Color.gray;
    public static Color DOTTED_BORDER_COLOR = BLACK;
    public static Color GREEN = new Color(153,204,153);
    public static Color DARK_BLUE = new Color(51,102, 153);
    public static Color OFF_WHITE = new Color(246,238,238);
    public static Color LIGHT_BLUE = new Color(152, 173, 212);
    /**
     * Takes the OS_WHITE object at class load; reassigning OFF_WHITE later does not change this
     * field.
     */
    public static Color LISTCOLOR1 = OFF_WHITE;
    /**
     * The alternate list stripe colour; setGeneralTheme replaces it with its stripe argument.
     */
    public static Color LISTCOLOR2 = new Color(206, 219, 244);

    /**
     * System property keys read by launchExternalProgram; each value is a MessageFormat pattern in
     * which {0} becomes the script path.
     */
    private static final String WINDOZE_SCRIPT_LAUNCH = "lisa.tm.exec.win";
    private static final String UNIX_SCRIPT_LAUNCH = "lisa.tm.exec.unix";
    private static final String OSX_SCRIPT_LAUNCH = "lisa.tm.exec.osx";

    public static int FW_SMALL = 10;
    public static int FW_MEDIUM = 20;
    public static int FW_LARGE = 30;

    /**
     * Theme colours read by other code; setGeneralTheme overwrites all three.
     */
    public static Color generalThemeStart = new Color(163, 164, 84);
    public static Color generalThemeEnd = new Color(180, 179, 99);
    public static Color generalThemeBackground = new Color(164, 165, 51);

    /**
     * Divisor for getContentLengthInKiloBytes; it is public and mutable, so changing it changes
     * every later result.
     */
    public static int KILO_BYTE_CONST = 1024;

    /**
     * generalThemeBackground is set to the start colour, so only three of the four colours can be
     * chosen independently; components that already copied the old values keep them.
     */
    public static void setGeneralTheme(Color start, Color end, Color stripe)
    {
        generalThemeStart = start;
        generalThemeEnd = end;
        generalThemeBackground = start;
        LISTCOLOR2 = stripe;
    }

    /**
     * Return a new default style for custom parameter editors.
     * @return the style
     */
    public static Style getCustomParamEditorStyleA()
    {
        // Returns a new Style with its default settings on each call, so callers can change it
        // without affecting one another.
        Style s = new Style();
        return s;
    }

    /**
     * Convert a 2D object array to a <code>Vector</code> of <code>Vectors</code>.
     * @param anArray the array to convert
     * @return <code>null</code> if <code>anArray</code> is <code>null</code>,
     * the converted vector otherwise
     */
    public static Vector convertToVector(Object[][] anArray)
    {
        // Each row goes through the one-dimensional overload, so a null row becomes a null
        // element; for example {{1,2},{3}} becomes [[1,2],[3]].
        if (anArray==null) return null;
        Vector<Vector> v = new Vector(anArray.length);
        for (int i=0; i<anArray.length; i++)
        {
            v.addElement(convertToVector(anArray[i]));
        }
        return v;
    }

    /**
     * Convert an object array to a <code>Vector</code>.
     * @param anArray the array to convert
     * @return <code>null</code> if <code>anArray</code> is <code>null</code>,
     * the converted vector otherwise
     */
    public static Vector convertToVector(Object[] anArray)
    {
        if (anArray==null) return null;
        // Capacity is preset to the array length, so filling the vector never grows it.
        Vector v = new Vector(anArray.length);
        for (int i=0; i<anArray.length; i++) v.addElement(anArray[i]);
        return v;
    }

    /**
     * Keeps everything up to and including the last platform separator: on Unix "/a/b/c.txt" gives
     * "/a/b/". With no separator, lastIndexOf is -1, so substring(0, 0) returns an empty string. A
     * null argument throws NullPointerException.
     */
    public static String getJustPath(String absolutePath)
    {
        String path = absolutePath;
        int last = path.lastIndexOf(File.separator);
        return path.substring(0, last+1);
    }

    public static Component makeTitleLabel(String msg)
    {
        // Returns the standard-size LisaTitlePanel as a plain Component.
        return getTitlePanel(msg);
    }

    public static Color getSystemWindowBgColor()
    {
        String laf = javax.swing.UIManager.getLookAndFeel().getName();
        // indexOf > 0 requires the fragment to appear after the first character of the
        // look-and-feel name; only those look and feels use the UIManager "control" colour.
        if ((laf.indexOf("pple")>0) || (laf.indexOf("indows")>0))
            return javax.swing.UIManager.getColor("control");

        // otherwise we don't know, get one from a known JPanel
        return (new javax.swing.JPanel()).getBackground();
    }

    public static LisaTitlePanel getTitlePanel(String msg)
    {
        LisaTitlePanel tp = new LisaTitlePanel(msg);
        return tp;
    }

    /**
     * A null right component gives the plain title panel; otherwise it goes into the EAST slot
     * beside the title label.
     */
    public static LisaTitlePanel getTitlePanel(String msg, Component right)
    {
        LisaTitlePanel tp = getTitlePanel(msg);
        if(right != null)
            tp.add(right, BorderLayout.EAST);
        return tp;
    }

    /**
     * borderLayout must be a BorderLayout constraint string; CENTER is the slot the title label
     * already occupies.
     */
    public static LisaTitlePanel getTitlePanel(String msg, Component right, String borderLayout)
    {
        LisaTitlePanel tp = getTitlePanel(msg);
        if(right != null)
            tp.add(right, borderLayout);
        return tp;
    }

    public static MultiLineLisaTitlePanel getMultiLineTitlePanel(String msg)
    {
        // Each newline-separated part of msg becomes its own label row.
        return new MultiLineLisaTitlePanel(msg);
    }

    public static Border createScrollPaneBorder()
    {

        // Metal gets a MetalSPBorder; any other look and feel gets its own "ScrollPane.border",
        // which is null if that look and feel defines none.
        if (UIManager.getLookAndFeel() instanceof javax.swing.plaf.metal.MetalLookAndFeel)
        {
            return new MetalSPBorder();
        }
        else
        {
            return UIManager.getBorder("ScrollPane.border");
        }
    }

    /**
     * Returns aSearch unchanged when StrUtil.isEmpty reports the text or the find string empty, or
     * when aReplace is null; otherwise every occurrence of aFind is replaced from left to right.
     */
    public static String replaceString(String aSearch, String aFind,
                                       String aReplace)
    {
        String result = aSearch;

        if (!StrUtil.isEmpty(result))
        {
            if (!StrUtil.isEmpty(aFind))
            {
                if (aReplace != null)
                {
                    int index = 0;
                    int searchFrom = 0;

                    do
                    {
                        // Searching resumes after the text just inserted, so a replacement that
                        // contains aFind is not scanned again; without this, replacing "a" with
                        // "aa" would never end.
                        index = result.indexOf(aFind, searchFrom);

                        if (index != -1)
                        {
                            // Each match rebuilds the whole string. For "aXbX" with "X" to "YY":
                            // the match at 1 gives "aYYbX" and searchFrom 3; the match at 4 gives
                            // "aYYbYY" and searchFrom 6; the next search returns -1.
                            result = result.substring(0, index) + aReplace
                                     + result.substring((index + aFind.length()));
                            searchFrom = index + aReplace.length();
                        }
                    } while (index != -1);
                }
            }
        }

        return result;
    }

    public static int getContentLengthInKiloBytes(int dataInBytes)
    {
        // Dividing as a double keeps the fraction so the ceiling rounds up partial kilobytes: 0
        // gives 0, 1 and 1024 give 1, and 1025 gives 2.
        return  (int) Math.ceil((dataInBytes / (double) KILO_BYTE_CONST));
    }

    /**
     * Determine if a MouseEvent is a popup trigger. This captures the
     * right-click situation as well as control-click.
     * @param e the event
     * @return true if this is a trigger event
     */
    public static boolean isCorrectRightClickMouseEvent(MouseEvent e)
    {
        // Control-click counts as a popup trigger even where isPopupTrigger does not report it.
        if (e.isPopupTrigger() || e.isControlDown())
        {
            return true;
        }

        // isPopupTrigger is true only on the press or only on the release depending on the
        // platform, so the button-3 mask also catches right-click events on the other one.
        return ((e.getModifiers() & InputEvent.BUTTON3_MASK) != 0);
    }

    private static String mangleURL(String url, String proto)
    {
        // Strings shorter than six characters cannot carry the prefix and are returned as they
        // are.
        if ( url.length() < 6 )
            return url;
        if (     url.startsWith(proto+":/")
                 &&
                 url.charAt(6) != '/'
                 )
        {
            url = proto + "://" + url.substring(5);
        }
        return url;
    }

    /**
     * Launch an external browser using the passed-in URL.
     * @param pageURL the URL
     */
    public static void launchBrowser(Component owner, String pageURL)
    {
        try
        {
            // file and http are normalised first, so the prefix checks below see the repaired
            // form.
            pageURL = mangleURL(pageURL, "file");
            pageURL = mangleURL(pageURL, "http");
            // Any string with none of the three schemes is treated as a local path.
            if (   !pageURL.startsWith("file:")
                   && !pageURL.startsWith("http:")
                   && !pageURL.startsWith("https:")
                   )
            {
                if (Utilities.isOSX())
                {
                    pageURL = "file://" + pageURL;
                }
                else if (Utilities.isWindows())
                {
                    // On Windows a drive path such as C:\a.html needs all three slashes; on any
                    // other OS a bare path is passed on unchanged.
                    pageURL = "file:///" + pageURL;
                }
            }

            cat.debug("Using DEFAULT browser attempt :: " + pageURL);
            // LaunchBrowserThread does the opening on its own daemon thread: the caller returns at
            // once, and the thread does not keep the JVM alive.
            Thread t = new Thread(new LaunchBrowserThread(pageURL));
            t.setDaemon(true);
            t.start();
            cat.debug("Exited BrowserLauncer Call... ");
        }
        catch (Exception ex)
        {
            // Only exceptions thrown on this thread before start returns reach this dialog;
            // failures inside the launched thread are not caught here.
            String msg = ModuleLegacy.resources
                         .get("gui.cliutils.launchprob",
                              new String[]
                              { pageURL }
                                  );
            LisaGuiPanel.errorMsg(owner,
                     ModuleLegacy.resources.get("common.title", new String[] {}),
                     msg, ex);
        }
    }



    /**
     * Launch the script for the current operating system using the
     * configured launch command.
     * @param unixScript
     * @param osxScript
     * @param windozeScript
     * @return
     * @throws IOException
     */
    public static Process launchExternalProgram(String unixScript,
                                                String osxScript,
                                                String windozeScript)
    throws IOException
    {
        String cmd;
        String path;
        // The instance is used only to choose the OS branch and to quote Windows paths.
        Utilities util = new Utilities();
        if (util.isWindows())
        {
            // windows paths may contain spaces
            cmd = util.buildWindowsFriendlyPath(windozeScript);


            // Default Windows pattern; the lisa.tm.exec.win property overrides it.
            path = System.getProperty(WINDOZE_SCRIPT_LAUNCH, "cmd /C {0}");
        }
        else if (util.isOSX())
        {
            cmd = osxScript;
            path = System.getProperty(OSX_SCRIPT_LAUNCH, "open -a {0}");
        }
        else
        {
            // An OS that is neither Windows, OS X nor Unix is logged and then handled as Unix.
            if (!util.isUnix())
            {
                cat.warn(ModuleLegacy.resources.get("gui.cliutils.whatos", new String[] {}));
            }

            cmd = unixScript;
            // With the default pattern a Unix script "/x/run.sh" becomes "xterm -e /x/run.sh".
            path = System.getProperty(UNIX_SCRIPT_LAUNCH, "xterm -e {0}");
        }

        // MessageFormat treats single quotes in the pattern as escapes, so a property value
        // containing quotes changes the result.
        String makeThatCall = MessageFormat.format(path,
                new String[] { cmd });
        cat.debug(makeThatCall);
        // Runtime.exec(String) splits the command on whitespace without shell quoting. The Process
        // is returned without waiting, so the caller deals with its streams and exit code.
        Process process = Runtime.getRuntime().exec(makeThatCall);
        return process;
    }

    /**
     * Sets the Style colours and, in the L2w environment, registers UI delegate class names. Swing
     * chooses a delegate when a component is created or updateUI runs, so this must run before the
     * components it should affect exist.
     */
    public static void setupITKOLook()
    {
        Style.setForeground(Color.black);
        Style.setBackground(LIGHT_BLUE);

        if(Environment.isL2w()) {
            UIManager.put("ScrollBarUI", "com.ca.l2w.gui.L2WScrollBarUI");
            UIManager.put("TextFieldUI","com.ca.l2w.gui.FixedDarculaTextFieldUI");
            // controlHighlight is given the control colour, so highlights drawn with it blend into
            // the normal control background.
            UIManager.put( "controlHighlight", UIManager.getDefaults().getColor( "control" ) );
            if(LAFUtil.isDarkTheme()){
                UIManager.put("TabbedPaneUI", "com.ca.l2w.gui.L2WTabbedPaneUI");
                // A ColorUIResource marks the value as a look-and-feel default, which a later
                // look-and-feel install may replace.
                UIManager.put("nb.output.background", new ColorUIResource(27,27,27));
            }
        }
    }

    /**
     * Each flag sets its hint explicitly ON or OFF, so both hints are always overwritten; a
     * Graphics that is not a Graphics2D is left alone.
     */
    public static void antiAlias(Graphics g, boolean text, boolean graphics)
    {
        if (g instanceof Graphics2D)
        {
            Graphics2D g2 = (Graphics2D)g;
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                                (text ? RenderingHints.VALUE_TEXT_ANTIALIAS_ON
                                 : RenderingHints.VALUE_TEXT_ANTIALIAS_OFF));
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                                (graphics ? RenderingHints.VALUE_ANTIALIAS_ON
                                 : RenderingHints.VALUE_ANTIALIAS_OFF));
        }
    }

    /**
     * False both for a plain Graphics and for a Graphics2D whose hint is unset or at its default.
     */
    public static boolean isAntiAliasText(Graphics g)
    {
        return (g instanceof Graphics2D) &&
               (((Graphics2D)g).getRenderingHint(
                   RenderingHints.KEY_TEXT_ANTIALIASING) ==
                RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    }

    public static boolean isAntiAliasGraphics(Graphics g)
    {
        return (g instanceof Graphics2D) &&
               (((Graphics2D)g).getRenderingHint(
                   RenderingHints.KEY_ANTIALIASING) ==
                RenderingHints.VALUE_ANTIALIAS_ON);
    }

    /**
     * Panel that holds a plain title label.
     */
    public static class LisaPlainTitlePanel
        extends JPanel
    {
        /**
         * The label that shows the text; setTitle and the colour, alignment and icon setters all
         * act on it.
         */
        private JLabel title;

        /**
         * Constructor with a specific size.
         * @param msg the text
         * @param width the max label width
         */
        public LisaPlainTitlePanel(String msg, int width)
        {
            // Only this sized variant is made non-opaque; the standard-size constructor keeps the
            // panel opaque.
            super(new BorderLayout());
            setOpaque(false);
            title = new MaxPreferredWidthLabel(width);
            title.setText(msg);
            setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));

            Font font = new Font("SansSerif", Font.BOLD, 12);
            // Routes the font through the override below, which applies it to the title label as
            // well as the panel.
            setFont(font);

            add(title, BorderLayout.CENTER);
        }

        /**
         * Constructor with standard size.
         * @param msg the text
         */
        public LisaPlainTitlePanel(String msg)
        {
            super(new BorderLayout());
            title = new JLabel(msg);
            setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));

            Font font = new Font("SansSerif", Font.BOLD, 12);
            setFont(font);

            add(title, BorderLayout.CENTER);
        }

        /**
         * Set font.
         * @param font the font to set
         */
        public void setFont(Font font)
        {
            // JPanel's own constructor installs a look-and-feel font through this override before
            // title is assigned, so the null check keeps that early call from throwing.
            if (title != null)
            {
                title.setFont(font);
            }

            super.setFont(font);
        }

        /**
         * Set the title text.
         * @param s the text
         */
        public void setTitle(String s)
        {
            title.setText(s);
        }

        public void setTitleColor(Color c)
        {
            // Passing null resets the label to the look-and-feel label foreground.
            title.setForeground((c == null)
                                ? javax.swing.UIManager.getColor("Label.foreground")
                                : c);
        }

        public void setTitleAlignment(int alignment)
        {

            title.setHorizontalAlignment(alignment);
        }

        public void setTitleIcon(javax.swing.Icon icon)
        {

            title.setIcon(icon);
        }

        public void setRightComponent(JComponent comp)
        {
            // Any component already in EAST is removed first, so the slot holds one component. The
            // new one copies the title's colour only once, and later setTitleColor calls do not
            // reach it.
            if (   ((BorderLayout) getLayout())
               .getLayoutComponent(BorderLayout.EAST)
                      != null)
            {
                remove((((BorderLayout) getLayout())
                        .getLayoutComponent(BorderLayout.EAST)));
            }

            comp.setForeground(title.getForeground());
            add(comp, BorderLayout.EAST);
        }

        /**
         * Like setRightComponent but for any BorderLayout constraint; with CENTER the title label
         * itself is taken out. Nested JPanels are made transparent so this panel's background
         * shows through.
         */
        public void setComponent(JComponent comp, String layoutConstraint)
        {
            if (   ((BorderLayout) getLayout())
               .getLayoutComponent(layoutConstraint)
                      != null)
            {
                remove((((BorderLayout) getLayout())
                        .getLayoutComponent(layoutConstraint)));
            }
            comp.setForeground(title.getForeground());
            if(comp instanceof JPanel){
                comp.setOpaque(false);
            }
            add(comp, layoutConstraint);
        }
    }

    /**
     * Panel that holds a plain title label, an optional editor, a description
     * and a right-hand component in one row.
     */
    public static class LisaPlainTitleEditorPanel
        extends JPanel
    {
        /**
         * Both labels are created in the constructor; getTitle and getDesc hand them out for
         * direct changes.
         */
        private JLabel title;
        private JLabel desc;

        public LisaPlainTitleEditorPanel(String msg, @Nullable String description, @Nullable JComponent editor, JComponent right)
        {
            // Convenience form with no leading component.
            this(msg, description, editor, right, null);
        }

        /**
         * Constructor with standard size.
         * @param msg the text
         * @param description the description text
         */
        public LisaPlainTitleEditorPanel(String msg,
                                   @Nullable String description,
                                   @Nullable JComponent editor,
                                   JComponent right,
                                   @Nullable JComponent left)
        {
            // All cells share gridy 0 and the default relative gridx, so they line up left to
            // right in add order: left, title, editor, desc, right.
            super(new GridBagLayout());

            title = new JLabel(msg);
            // A null description gives an empty label that can be filled later through setDesc.
            desc = new JLabel(description);
            setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));

            Font font = new Font("SansSerif", Font.BOLD, 12);
            setFont(font);

            GridBagConstraints gbc = new GridBagConstraints();
            gbc.gridy = 0;

            if(left!=null){
                // BASELINE_LEADING lines up the text baselines of components of different heights
                // in the row.
                gbc.anchor = GridBagConstraints.BASELINE_LEADING;
                gbc.insets = new Insets(0, 0, 0, 0);
                gbc.fill = GridBagConstraints.NONE;
                add(left, gbc);
            }


            gbc.anchor = GridBagConstraints.BASELINE_LEADING;
            gbc.insets = new Insets(0, 0, 0, 0);
            gbc.fill = GridBagConstraints.NONE;
            add(title, gbc);

            // The constraints object is reused, so the editor keeps the zero insets set for the
            // title.
            gbc.anchor = GridBagConstraints.BASELINE_LEADING;
            gbc.fill = GridBagConstraints.NONE;
            if(editor != null){
                add(editor, gbc);
            }

            gbc.anchor = GridBagConstraints.BASELINE_LEADING;
            gbc.insets = new Insets(0, 5, 0, 0);
            // The description takes all extra width (weightx 1.0), which pushes the right
            // component to the far edge.
            gbc.weightx = 1.0;
            gbc.fill = GridBagConstraints.NONE;
            add(desc, gbc);

            gbc.anchor = GridBagConstraints.BASELINE_LEADING;
            gbc.insets = new Insets(0, 5, 0, 0);
            gbc.fill = GridBagConstraints.NONE;
            // weightx goes back to 0 so the right component shares none of the extra width.
            gbc.weightx = 0.0;
            // right is dereferenced here, so it must not be null, unlike the other optional
            // arguments.
            right.setForeground(title.getForeground());
            add(right, gbc);
        }

        /**
         * Set font.
         * @param font the font to set
         */
        public void setFont(Font font)
        {
            if (title != null)
            {
                title.setFont(font);
            }

            super.setFont(font);
        }

        /**
         * Set the title text.
         * @param s the text
         */
        public void setTitle(String s)
        {
            title.setText(s);
        }

        public void setTitleColor(Color c)
        {
            title.setForeground((c == null)
                                ? javax.swing.UIManager.getColor("Label.foreground")
                                : c);
        }

        /**
         * The description's font is not changed by setFont; only its text and colour are set here.
         */
        public void setDesc(String s)
        {
            desc.setText(s);
        }

        public void setDescColor(Color c)
        {
            desc.setForeground((c == null)
                                ? javax.swing.UIManager.getColor("Label.foreground")
                                : c);
        }

        public void setTitleAlignment(int alignment)
        {
            title.setHorizontalAlignment(alignment);
        }

        public void setTitleIcon(javax.swing.Icon icon)
        {
            title.setIcon(icon);
        }

        public JLabel getTitle()
        {
            return title;
        }
        public JLabel getDesc()
        {
            return desc;
        }

    }


    /**
     * Panel that holds a label at top with a gradient in most LAFs.
     */
    public static class LisaTitlePanel
        extends LisaGradientPanel

    {
        /**
         * The white label drawn over this panel; the setters below change it in place.
         */
        private JLabel title;

        /**
         * Constructor with a specific size.
         * @param msg the text
         * @param width the max label width
         */
        public LisaTitlePanel(String msg, int width)
        {
            // The BorderLayout is passed up through LisaGradientPanel; setRightComponent and
            // setComponent cast getLayout() to it.
            super(new BorderLayout());
            title = new MaxPreferredWidthLabel(width);
            title.setText(msg);
            setBorder(BorderFactory.createEmptyBorder(1, 10, 1, 10));
            // White is the default colour here; setTitleColor(null) switches to the look-and-feel
            // label colour, not back to white.
            title.setForeground(Color.white);

            Font font = new Font("SansSerif", Font.BOLD, 12);
            setFont(font);

            add(title, BorderLayout.CENTER);
        }

        /**
         * Constructor with standard size.
         * @param msg the text
         */
        public LisaTitlePanel(String msg)
        {
            super(new BorderLayout());
            title = new JLabel(msg);
            setBorder(BorderFactory.createEmptyBorder(1, 10, 1, 10));
            title.setForeground(Color.white);

            Font font = new Font("SansSerif", Font.BOLD, 12);
            setFont(font);

            add(title, BorderLayout.CENTER);
        }

        /**
         * Set font.
         * @param font the font to set
         */
        public void setFont(Font font)
        {

            // title is null until the constructor assigns it, so any setFont call made before then
            // reaches only the panel.
            if (title != null)
                title.setFont(font);

            super.setFont(font);

        }

        /**
         * Set the title text.
         * @param s the text
         */
        public void setTitle(String s)
        {
            title.setText(s);
        }

        public void setTitleColor(Color c)
        {
            title.setForeground( (c == null) ?
                                 javax.swing.UIManager.getColor("Label.foreground") : c );
        }

        public void setTitleAlignment(int alignment)
        {
            title.setHorizontalAlignment(alignment);
        }

        public void setTitleIcon(javax.swing.Icon icon)
        {
            title.setIcon(icon);
        }

        /**
         * Replaces any EAST component; the new one copies the current title colour once.
         */
        public void setRightComponent(JComponent comp)
        {
            if (((BorderLayout) getLayout()).
                    getLayoutComponent(BorderLayout.EAST) != null)
            {
                remove( ( (BorderLayout) getLayout()).
                       getLayoutComponent(BorderLayout.EAST));
            }

            comp.setForeground(title.getForeground());
            add(comp, BorderLayout.EAST);
        }

        /**
         * Unlike the plain variant, this leaves the opacity of added panels unchanged.
         */
        public void setComponent(JComponent comp , String layoutConstraint)
        {
            if (((BorderLayout) getLayout()).
                    getLayoutComponent(layoutConstraint) != null)
            {
                remove( ( (BorderLayout) getLayout()).
                       getLayoutComponent(layoutConstraint));
            }
            comp.setForeground(title.getForeground());
            add(comp, layoutConstraint);
        }
    }

    public static class MultiLineLisaTitlePanel extends LisaGradientPanel
    {
        public MultiLineLisaTitlePanel(String msg)
        {
            // GridLayout(0, 1) gives one column with as many rows as labels are added.
            super(new GridLayout(0, 1));
            setBorder(BorderFactory.createEmptyBorder(1, 10, 1, 10));
            createAndAddLabels(msg);
        }

        private void createAndAddLabels(String msg)
        {
            Font font = new Font("SansSerif", Font.BOLD, 12);

            // StringTokenizer skips empty tokens, so "A\n\nB" gives two rows, not three, and a
            // null msg throws.
            StringTokenizer strTkn = new StringTokenizer(msg, "\n");
            while (strTkn.hasMoreTokens())
            {
                JLabel title = new JLabel(strTkn.nextToken());
                title.setForeground(Color.white);
                title.setFont(font);
                // GridLayout ignores the constraint, so each label simply takes the next row.
                add(title, BorderLayout.CENTER);
            }

            validate();
        }

        /**
         * Rebuilds from scratch: the old labels are removed before the new text is split into
         * rows.
         */
        public void setTitle(String msg)
        {
            removeAll();
            validate();
            createAndAddLabels(msg);
        }

    }


    /**
     * Same line splitting as MultiLineLisaTitlePanel, but on a plain JPanel and with the labels'
     * default foreground.
     */
    public static class MultiLineLisaPanel extends JPanel
    {
        public MultiLineLisaPanel(String msg)
        {
            super(new GridLayout(0, 1));
            setBorder(BorderFactory.createEmptyBorder(1, 10, 1, 10));
            createAndAddLabels(msg);
        }

        private void createAndAddLabels(String msg)
        {
            Font font = new Font("SansSerif", Font.BOLD, 12);

            StringTokenizer strTkn = new StringTokenizer(msg, "\n");
            while (strTkn.hasMoreTokens())
            {
                JLabel title = new JLabel(strTkn.nextToken());
                title.setFont(font);
                add(title, BorderLayout.CENTER);
            }

            validate();
        }

        public void setTitle(String msg)
        {
            removeAll();
            validate();
            createAndAddLabels(msg);
        }
    }

    /**
     * Shows a MultiLineLisaTitlePanel in a bare JFrame; the sample text holds two newlines, so it
     * becomes three label rows.
     */
    @NonNls
    public static void main(String[] args)
    {
        String title = "Transaction Map \nThis pathfinder view supports right click on" +
                                " the nodes and their connections \n to generate asserts and" +
                                " create test steps for invoking the component directly.";
        MultiLineLisaTitlePanel pnl = new MultiLineLisaTitlePanel(title);
        JFrame frame = new JFrame();
        frame.getContentPane().add(pnl);
        frame.setVisible(true);
    }
}
