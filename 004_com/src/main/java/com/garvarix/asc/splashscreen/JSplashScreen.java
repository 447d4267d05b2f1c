package com.garvarix.asc.splashscreen;

import com.garvarix.asc.hyperlink.HyperlinkUtil;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.Timer;
import javax.swing.border.Border;

import unnamed.StringLookup;

/**
 *   Splash screen showing an image or a custom panel.
 */
public class JSplashScreen {

    /**
     * Window that contains the components of the splash screen.
     */
    private JSplashScreenWindow window = null;

    /**
     * Owner of window.
     */
    private Window owner = null;

    /**
     * Minimum value of display time.
     */
    private int minimumDisplayTime;

    /**
     * Image displayed by default.
     */
    private ImageIcon image = null;

    /**
     * Custom panel.
     */
    private JPanel customPanel = null;

    /**
     * Display time in milliseconds.
     */
    private int displayTime;

    /**
     * Border.
     */
    private Border border = null;

    /**
     * Time when the splash screen was shown.
     */
    private long shownTime;

    /**
     * Close on click.
     */
    private boolean closeOnClick = false;

    /**
     * Infinite time.
     */
    public static final int INFINITE = -1;

    /**
     * Timer for auto closing.
     */
    private Timer hideTimer = null;

    /**
     * Rectangle that marks a hyperlink on image.
     */
    private Rectangle hyperlinkRectangle = null;

    /**
     * Url to go when we click on hyperlink.
     */
    private String url = null;

    /**
     * Class to handle events and build components of window.
     *
     */
    private class JSplashScreenWindow extends JWindow {
        private final JSplashScreen splash;

        /**
         * Resize the splash window to have all its content displayed without
         * scroll
         */
        private void fitToScreen() {

            Dimension screenSize = Toolkit.getDefaultToolkit()
                    .getScreenSize();
            Dimension ss = getSize();

            if (ss.height > screenSize.height) {
                ss.height = screenSize.height;
            }

            if (ss.width > screenSize.width) {
                ss.width = screenSize.width;
            }

            setSize(ss);
            setLocation((screenSize.width - ss.width) / 2,
                    (screenSize.height - ss.height) / 2);
        }

        /**
         * Build window with owner set.
         *
         * @param owner
         *            window to set.
         */
        public JSplashScreenWindow(Window owner) {
            super(owner);
            splash = JSplashScreen.this;
        }

        /**
         * Build with no owner.
         */
        public JSplashScreenWindow() {
            super();
            splash = JSplashScreen.this;
        }

        /**
         * Build this window when showing it.
         */
        @Override
        public void show() {

            // make container
            final JPanel contentPanel = new JPanel(new BorderLayout());
            // close on a click that no inner component takes (the image
            // without a hyperlink, a custom panel)
            contentPanel.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent evnt) {
                    if (closeOnClick) {
                        splash.hideSplash();
                    }
                }
            });

            // create changing component
            if (customPanel == null) {
                ImageComponent imPanel = new ImageComponent(image);

                if (hyperlinkRectangle != null) {
                    final ImageComponent component = imPanel;

                    imPanel.addMouseMotionListener(new MouseMotionAdapter() {
                        /**
                         * When mouse moved inside image component.
                         *
                         * @param evnt
                         *            event that catched.
                         */
                        @Override
                        public void mouseMoved(MouseEvent evnt) {

                            if (hyperlinkRectangle != null
                                    && hyperlinkRectangle.contains(evnt.getPoint())) {
                                component.setCursor(Cursor
                                        .getPredefinedCursor(Cursor.HAND_CURSOR));
                            } else {
                                component.setCursor(Cursor
                                        .getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                            }
                        }
                    });

                    imPanel.addMouseListener(new MouseAdapter() {
                        /**
                         * When mouse exits inside image component.
                         *
                         * @param evnt
                         *            event that catched.
                         */
                        @Override
                        public void mouseExited(MouseEvent evnt) {
                            component.setCursor(Cursor
                                    .getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                        }

                        /**
                         * When mouse clicked inside image component.
                         *
                         * @param evnt
                         *            event that catched.
                         */
                        @Override
                        public void mouseClicked(MouseEvent evnt) {

                            // open internet browser on url
                            if (hyperlinkRectangle != null
                                    && hyperlinkRectangle.contains(evnt.getPoint())) {
                                HyperlinkUtil.openInternetBrowser(url);
                            } else if (closeOnClick) {
                                splash.hideSplash();
                            }
                        }
                    });
                }

                contentPanel.add(imPanel, StringLookup.lookup(""));
            } else {
                contentPanel.add(customPanel, StringLookup.lookup(""));
            }

            contentPanel.setBorder(border);
            // create basic container
            getContentPane().add(contentPanel);

            // set splash size
            setSize(contentPanel.getPreferredSize());

            // resize it if necessary
            fitToScreen();

            // show it
            super.show();
        }
    }

    /**
     * Set show time in milliseconds.
     *
     * @param displayTime
     *            to set.
     */
    public void setDisplayTime(int displayTime) {
        this.displayTime = displayTime;
    }

    /**
     * Set rectangle with hyperlink on image.
     *
     * @param hyperlinkRectangle
     *            to set.
     */
    public void setHyperlinkRectangle(Rectangle hyperlinkRectangle) {
        this.hyperlinkRectangle = hyperlinkRectangle;
    }

    /**
     * Get show time in milliseconds.
     *
     * @return display time.
     */
    public int getDisplayTime() {
        return displayTime;
    }

    /**
     * Set url for hyperlink.
     *
     * @param url
     *            to set.
     */
    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Hide splash, either immediately or once the minimum display time has
     * passed.
     *
     * @param destroy
     *            hide immediately, ignoring the minimum display time.
     */
    public void hideSplash(boolean destroy) {

        if (window == null) {
            return;
        }

        if (destroy) {
            window.hide();
            window = null;
        } else if (minimumDisplayTime != INFINITE) {
            if (System.currentTimeMillis() - shownTime > minimumDisplayTime) {
                window.hide();
                window = null;
            }
        }
    }

    /**
     * Set custom panel.
     *
     * @param customPanel
     *            to set.
     */
    public void setCustomPanel(JPanel customPanel) {
        this.customPanel = customPanel;
    }

    /**
     * Get minimum display time in milliseconds.
     *
     * @return minimum display time.
     */
    public int getMinimumDisplayTime() {
        return minimumDisplayTime;
    }

    /**
     * Default constructor with no owner.
     */
    public JSplashScreen() {
        this.owner = null;
        image = null;
        customPanel = null;
        border = null;
        closeOnClick = false;
        minimumDisplayTime = INFINITE;
        displayTime = INFINITE;
        shownTime = 0;
        hideTimer = null;
        hyperlinkRectangle = null;
        url = null;
    }

    /**
     * Get custom panel.
     *
     * @return custom panel.
     */
    public JPanel getCustomPanel() {
        return customPanel;
    }

    /**
     * Constructor with owner.
     *
     * @param owner
     *            of splash.
     */
    public JSplashScreen(Window owner) {
        this.owner = owner;
        this.image = null;
        this.customPanel = null;
        this.border = null;
        this.closeOnClick = false;
        this.minimumDisplayTime = INFINITE;
        this.displayTime = INFINITE;
        this.shownTime = 0;
        this.hideTimer = null;
        this.hyperlinkRectangle = null;
        this.url = null;
    }

    /**
     * Is close on click enabled?
     *
     * @return enabled.
     */
    public boolean isCloseOnClick() {
        return closeOnClick;
    }

    /**
     * Get hyperlink rectangle on image.
     *
     * @return hyperlink rectangle.
     */
    public Rectangle getHyperlinkRectangle() {
        return hyperlinkRectangle;
    }

    /**
     * Set close on click.
     *
     * @param closeOnClick
     *            enabled.
     */
    public void setCloseOnClick(boolean closeOnClick) {
        this.closeOnClick = closeOnClick;
    }

    /**
     * Show splash screen.
     */
    public void showSplash() {

        if (window != null) {
            return;
        }

        // create window to show it
        if (owner == null) {
            window = new JSplashScreenWindow();
        } else {
            window = new JSplashScreenWindow(owner);
        }

        // start hide timer
        if (displayTime != INFINITE) {
            hideTimer = new Timer(displayTime, new ActionListener() {
                private final JSplashScreen splash;

                {
                    {
                        splash = JSplashScreen.this;
                    }
                }

                public void actionPerformed(ActionEvent evnt) {
                    splash.hideSplash(true);
                }
            });
            hideTimer.setRepeats(false);
            hideTimer.start();
        }

        shownTime = System.currentTimeMillis();

        // show window
        window.show();
    }

    /**
     * Set minimum display time in milliseconds.
     *
     * @param minimumDisplayTime
     *            to set.
     */
    public void setMinimumDisplayTime(int minimumDisplayTime) {
        this.minimumDisplayTime = minimumDisplayTime;
    }

    /**
     * Set default image.
     *
     * @param image
     *            to set.
     */
    public void setImage(Image image) {
        if (image != null) {
            this.image = new ImageIcon(image);
        }
    }

    /**
     * Hide splash.
     */
    public void hideSplash() {
        hideSplash(false);
    }

    /**
     * Set default image.
     *
     * @param image
     *            to set.
     */
    public void setImage(ImageIcon image) {
        this.image = image;
    }

    /**
     * Get border of splash screen.
     *
     * @return border of splash screen.
     */
    public Border getBorder() {
        return border;
    }

    /**
     * Get url of hyperlink.
     *
     * @return url of hyperlink.
     */
    public String getUrl() {
        return url;
    }

    /**
     * Set border for splash screen.
     *
     * @param border
     *            to set.
     */
    public void setBorder(Border border) {
        this.border = border;
    }

    /**
     * Set default image.
     *
     * @param image
     *            to set.
     */
    public void setImage(URL image) {
        if (image != null) {
            this.image = new ImageIcon(image);
        }
    }

    /**
     * Set default image.
     *
     * @param image
     *            to set.
     */
    public void setImage(String image) {
        if (image != null) {
            this.image = new ImageIcon(image);
        }
    }
}
