/*
 * Builds a panel that shows JVM heap usage as a labelled progress bar beside a button that runs
 * garbage collection. A Swing timer made in the constructor fires every period milliseconds, reads
 * Runtime total and free memory, and writes the used and total amounts into the bar's string,
 * maximum and value; the bar's own paint code then draws the fill and centres that string. The
 * button paints its icon stretched inside a lowered or etched border, depending on whether it is
 * pressed, and its click handler calls System.gc in a loop.
 */
package com.garvarix.asc.statusbar;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.Border;

import unnamed.StringLookup;

/**
 *  GUI for memory status indicator.
 */
public class JMemoryIndicator
        extends JPanel {

    /**
     * Memory progress bar.
     */
    private JProgressBar progressBar;

    /**
     * GC button.
     */
    private JButton gcButton;

    /**
     * MemoryIndicator.
     *
     * @param preferredSize
     *            size of indicator
     * @param period
     *            to call memory information
     * @param gcIcon
     *            icon for garbage collector button
     * @param border
     *            border for indicator
     */
    public JMemoryIndicator(Dimension preferredSize, int period,
            ImageIcon gcIcon, Border border) {
        super(new BorderLayout());

        if (border != null) {
            setBorder(border);
        }

        // The same size is used as the minimum so the layout does not shrink the indicator below
        // it; its height also sizes the square button.
        setPreferredSize(preferredSize);
        setMinimumSize(preferredSize);

        // progress bar
        progressBar = new JProgressBar() {

            /**
             * Custom paint that draws the usage string centered over the bar.
             *
             * @param g
             *            a <code>Graphics</code>
             */
            @Override
            protected void paintComponent(Graphics g) {

                // Custom painting runs only when the bar has a string, and the default bar
                // painting is replaced entirely.
                if (getString() != null) {

                    // clear background
                    g.setColor(getBackground());
                    g.fillRect(0, 0, getWidth(), getHeight());

                    // paint foreground
                    g.setColor(getForeground());

                    if (StringLookup.lookup("").equals(UIManager.getLookAndFeel()
                            .getID())) {
                        g.setColor(Color.lightGray.brighter());
                    }
                    // The fill width is the value's share of the maximum, e.g. width 200, value
                    // 12800, maximum 51200 gives 50 pixels.
                    g.fillRect(0, 0, (getWidth() * getValue())
                            / getMaximum(), getHeight());

                    // With a black fill, XOR mode with white makes the black text come out white
                    // over the fill and inverted over the background, so it stays readable.
                    if (Color.black.equals(g.getColor())) {
                        g.setXORMode(Color.white);
                    }

                    // paint string
                    g.setColor(Color.black);
                    g.setFont(getFont().deriveFont(Font.BOLD));

                    int x = 0;
                    int y = 0;
                    int w = getWidth();
                    int h = getHeight();
                    FontMetrics fm;
                    int strWidth;
                    Insets insets = getInsets();
                    x = x + insets.left;
                    y = y + insets.top;
                    w = w - (insets.left + insets.right);
                    h = h - (insets.top + insets.bottom);

                    fm = g.getFontMetrics(g.getFont()); // default font
                    strWidth = fm.stringWidth(getString());
                    // Centres the string inside the insets; the baseline is (h + ascent - descent)
                    // / 2, e.g. h 20, ascent 12, descent 3 gives 14.
                    g.drawString(getString(), x + (w - strWidth) / 2,
                            y + (h + fm.getAscent() - fm.getDescent())
                            / 2);
                }
            }
        };
        progressBar.setBorderPainted(false);
        add(progressBar, StringLookup.lookup(""));
        // The maximum and value are set on each timer tick, so only the lower bound needs fixing
        // here.
        progressBar.setMinimum(0);

        // gc button
        if (gcIcon == null) {
            gcIcon = new ImageIcon(getClass().getClassLoader()
                    .getResource(StringLookup.lookup("")));
        }

        final Image iconImage = gcIcon.getImage();

        gcButton = new JButton() {
            private final Image image;
            private Image buttonImage;

            {
                image = iconImage;
                buttonImage = image;
            }

            protected void paintComponent(Graphics g) {

                g.setColor(getBackground());
                g.fillRect(0, 0, getWidth(), getHeight());

                if (getModel().isPressed()) {

                    // paint lowered bevel
                    BorderFactory.createLoweredBevelBorder()
                            .paintBorder(this, g, 0, 0, getWidth(),
                            getHeight());

                    // paint image
                    if (buttonImage != null) {
                        // When pressed, the image is drawn one pixel further right and down than
                        // at rest, so it looks pushed in, and it is stretched to the button size
                        // less 4.
                        g.drawImage(buttonImage, 3, 3, getWidth() - 4,
                                getHeight() - 4, this);
                    }
                } else {

                    // paint etched border
                    BorderFactory.createEtchedBorder()
                            .paintBorder(this, g, 0, 0, getWidth(),
                            getHeight());

                    // paint image
                    if (buttonImage != null) {
                        g.drawImage(buttonImage, 2, 2, getWidth() - 4,
                                getHeight() - 4, this);
                    }
                }
            }
        };
        // The button is square, with sides equal to the indicator height, e.g. 150x20 gives 20x20.
        gcButton.setPreferredSize(new Dimension(preferredSize.height,
                preferredSize.height));
        gcButton.setMinimumSize(new Dimension(preferredSize.height,
                preferredSize.height));
        gcButton.setBorderPainted(false);
        gcButton.addActionListener(new ActionListener() {

            /**
             * When action is performed.
             *
             * @param e
             *            ActionEvent
             */
            public void actionPerformed(ActionEvent e) {
                // Moves focus off the button after a click.
                gcButton.transferFocus();

                // at least 3, at most 15 attempts
                int loopCount = 0;
                long mem = 0;

                // Repeats gc until a pass frees no more memory than was free before it, but runs
                // at least 3 and at most 15 passes, each followed by a 100 ms sleep on the event
                // thread.
                do {
                    mem = Runtime.getRuntime().freeMemory();
                    System.gc();

                    try {
                        Thread.sleep(100);
                    } catch (Exception ex) {
                    }

                    loopCount++;
                } while ((mem < Runtime.getRuntime().freeMemory()
                        || loopCount < 3) && loopCount < 15);
            }
        });

        add(gcButton, StringLookup.lookup(""));

        // refresh timer
        Timer timer = new Timer(period, new ActionListener() {

            /**
             * When action is performed.
             *
             * @param e
             *            ActionEvent
             */
            public void actionPerformed(ActionEvent e) {
                long total = Runtime.getRuntime().totalMemory();
                long free = Runtime.getRuntime().freeMemory();
                // Used and total memory are shown in units of 1,000,000 bytes, e.g. 128 and 512
                // for 128,000,000 used of 512,000,000.
                progressBar.setString(
                        ((total - free) / 1000000) + StringLookup.lookup("") + (total / 1000000)
                        + StringLookup.lookup(""));
                // Scaling by 10000 keeps byte counts within int range; 512,000,000 total gives a
                // maximum of 51200, and 128,000,000 used gives a value of 12800.
                progressBar.setMaximum((int) (total / 10000));
                progressBar.setValue((int) ((total - free) / 10000));
            }
        });

        // The first reading appears only after the first period has passed.
        timer.start();
    }
}
