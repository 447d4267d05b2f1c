package com.obvelor.lisa.remote.devconsole.ui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.Timer;

/**
 * A label for passing messages: light text on its background color, which fades away after a
 * while (see {@link #fade(int)}).
 */
@SuppressWarnings("serial")
public class FadingLabel extends JLabel {

    private static final int STEP = 50;

    private float m_alpha = 0f;
    private long m_start;
    private int m_millis;
    private final Timer m_timer = new Timer(STEP, new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            long spent = System.currentTimeMillis() - m_start;
            m_alpha = Math.max(0f, 1f - (float) spent / m_millis);
            if (m_alpha == 0f) {
                m_timer.stop();
            }
            repaint();
        }
    });

    public FadingLabel() {
        setForeground(Color.white);
    }

    /**
     * Shows the label at full strength, fading it out to nothing in the given time.
     */
    public void fade(int millis) {
        m_millis = Math.max(1, millis);
        m_start = System.currentTimeMillis();
        m_alpha = 1f;
        m_timer.restart();
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        if (m_alpha <= 0f) {
            return;
        }
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, m_alpha));
        g2.setColor(getBackground());
        g2.fillRect(0, 0, getWidth(), getHeight());
        super.paintComponent(g2);
        g2.dispose();
    }
}
