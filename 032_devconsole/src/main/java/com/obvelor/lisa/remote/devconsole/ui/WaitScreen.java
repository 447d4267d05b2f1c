package com.obvelor.lisa.remote.devconsole.ui;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.GridBagLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseMotionAdapter;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A veil with a turning wait icon that takes all mouse and key input while it is shown. It serves
 * as the glass pane of a console or stands in for a view while work runs.
 */
@SuppressWarnings("serial")
public class WaitScreen extends JPanel {

    private static final Color VEIL = new Color(255, 255, 255, 128);

    public WaitScreen() {
        super(new GridBagLayout());
        setOpaque(false);
        URL icon = WaitScreen.class.getResource("/com/obvelor/lisa/remote/devconsole/resources/wait.gif");
        add(icon != null ? new JLabel(new ImageIcon(icon)) : new JLabel("Please wait..."));
        addMouseListener(new MouseAdapter() {});
        addMouseMotionListener(new MouseMotionAdapter() {});
        addKeyListener(new KeyAdapter() {});
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        setVisible(false);
    }

    /**
     * Shows the wait screen.
     */
    public void start() {
        setVisible(true);
        requestFocusInWindow();
    }

    /**
     * Hides the wait screen.
     */
    public void stop() {
        setVisible(false);
    }

    @Override
    protected void paintComponent(Graphics g) {
        g.setColor(VEIL);
        g.fillRect(0, 0, getWidth(), getHeight());
        super.paintComponent(g);
    }
}
