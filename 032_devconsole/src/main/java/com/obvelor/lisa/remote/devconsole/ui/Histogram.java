package com.obvelor.lisa.remote.devconsole.ui;

import com.obvelor.lisa.remote.transactions.TransactionFrame;

import java.awt.Color;
import java.awt.Graphics;
import java.util.List;

import javax.swing.JPanel;

/**
 * Cell drawing of a frame's clock (or CPU) time: its total in ms, over a bar for each child frame
 * whose height is the child's share of the frame's time.
 */
@SuppressWarnings("serial")
public class Histogram extends JPanel {

    private static final Color s_clock = new Color(80, 150, 255);
    private static final Color s_cpu = new Color(255, 150, 80);

    private final Color m_background;
    private final Color m_bar;
    private final double[] m_shares;
    private final String m_label;

    /**
     * @param cpu true for the CPU time, false for the clock time
     */
    public Histogram(TransactionFrame frame, Color background, boolean cpu) {
        m_background = background;
        m_bar = cpu ? s_cpu : s_clock;
        long total = cpu ? frame.getCpuDuration() : frame.getClockDuration();
        List children = frame.getChildren();
        m_shares = new double[children.size()];
        for (int i = 0; i < m_shares.length; i++) {
            TransactionFrame child = (TransactionFrame) children.get(i);
            long d = cpu ? child.getCpuDuration() : child.getClockDuration();
            m_shares[i] = total > 0 ? Math.min(1.0, (double) d / total) : 0.0;
        }
        // durations are in nanoseconds
        m_label = (total / 1000000) + "ms";
        setToolTipText((cpu ? "CPU: " : "Clock: ") + m_label + (m_shares.length > 0 ? " [" + m_shares.length + " calls]" : ""));
    }

    @Override
    protected void paintComponent(Graphics g) {
        g.setColor(m_background);
        g.fillRect(0, 0, getWidth(), getHeight());
        if (m_shares.length > 0) {
            int h = getHeight() - 4;
            double slot = (double) getWidth() / m_shares.length;
            g.setColor(m_bar);
            for (int i = 0; i < m_shares.length; i++) {
                int bh = (int) (m_shares[i] * h);
                g.fillRect((int) (i * slot), 2 + h - bh, Math.max(1, (int) slot - 1), bh);
            }
        }
        g.setColor(Color.BLACK);
        g.drawString(m_label, 2, getHeight() - 4);
    }
}
