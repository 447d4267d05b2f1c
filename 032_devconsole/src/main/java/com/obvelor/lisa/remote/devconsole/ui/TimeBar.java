/*
 * Draws one transaction frame as a horizontal bar whose start and length are scaled against the
 * longest clock duration among the frames visited from its root, so bars on different rows share
 * one time axis. The constructor does all measuring and text building once, and paintComponent
 * only draws the stored pixel positions, gradient and label.
 */
package com.obvelor.lisa.remote.devconsole.ui;

import com.obvelor.lisa.remote.transactions.ITransactionTraversal;
import com.obvelor.lisa.remote.transactions.TransactionFrame;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JPanel;

public class TimeBar extends JPanel {
    private static final DateFormat s_df = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss SSS");

    private static final Color s_label=new Color(239, 239, 255);

    private int                 m_width;
    private int                 m_min;
    private int                 m_max;
    private int                 m_cpu;
    private Color               m_color1;
    private Color               m_color2;
    private Color               m_backgound;
    private String              m_label;
    private Color               m_lblColor;

    public TimeBar(TransactionFrame f, int w, Color b) {
        m_width = w;
        m_color1 = Color.GREEN;
        m_color2 = Color.RED;
        m_backgound = b;

        // One-element array so the anonymous visitor can update the running maximum; it stays 0
        // until a frame with a positive duration is seen.
        final long maxDuration[] = new long[1];

        f.getRoot().selectAll(new ITransactionTraversal() {
            public boolean traverse(TransactionFrame f) {
                if (f.getClockDuration() > maxDuration[0])
                    maxDuration[0] = f.getClockDuration();
                return false;
            }
        });

        // The start offset is multiplied by 1e6 to match the durations, which the tooltip treats
        // as nanoseconds; e.g. w=200, maximum 10,000,000, start 2 later, clock 5,000,000 and cpu
        // 3,000,000 give m_min 40, m_max 140 and m_cpu 100.
        m_min = (int) (1.0e6 * (f.getTime() - f.getRoot().getTime()) / (double) maxDuration[0] * w);
        m_max = m_min + (int) ((double) f.getClockDuration() / (double) maxDuration[0] * w);
        m_cpu = m_min + (int) ((double) f.getCpuDuration() / (double) maxDuration[0] * w);

        // Clamped so the CPU marker never lands past the end of the bar.
        if (m_cpu > m_max)
            m_cpu = m_max;

        String msg = f.getParent() == null ? "[Time: " + s_df.format(new Date(f.getTime())) + "]" : "[Time: +"
                + (f.getTime() - f.getRoot().getTime()) + "ms]";
        msg += "[Duration: " + (f.getClockDuration() / 1000000) + "ms]";
        msg += "[CPU: " + (f.getCpuDuration() / 1000000) + "ms]";

        setToolTipText(msg);

        // Only the root row carries a label, the maximum duration in milliseconds.
        m_label = f.getParent() == null ? "" + (maxDuration[0] / 1000000) + "ms" : "";

        // The frame holding the maximum duration gets the light label color; all others get black.
        m_lblColor=maxDuration[0]==f.getClockDuration()?s_label:Color.BLACK;
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g;

        g.clearRect(0, 0, getWidth(), getHeight());
        g.setColor(m_backgound);
        g.fillRect(0, 0, getWidth(), getHeight());

        // The gradient spans the full width from the bar start, so a short bar shows only its
        // green end.
        GradientPaint gp = new GradientPaint(m_min, getHeight() / 2, m_color1, m_min + m_width, getHeight() / 2,
                m_color2, false);

        g2.setPaint(gp);
        g.fillRect(m_min, 2, m_max - m_min, getHeight() - 4);

        g.setColor(Color.BLACK);
        // The marker is drawn at m_cpu, an absolute position that already includes the bar
        // start.
        g.drawLine(m_cpu, 2, m_cpu, getHeight() - 4);

        g.setColor(Color.BLACK);
        g.setColor(m_lblColor);
        g.drawString(m_label, getWidth() / 2 - 20, getHeight() - 3);
    }
}
