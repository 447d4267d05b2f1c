/*
 * Paints a horizontal bar whose length and color reflect a transaction frame's complexity, with a
 * tooltip of High, Medium or Low plus an exception note. The constructor derives every size and
 * color once, and paintComponent only draws them.
 */
package com.obvelor.lisa.remote.devconsole.ui;

import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.remote.utils.Complexity;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JPanel;

public class ComplexityBar extends JPanel
{
	private static final Color s_high = new Color (20, 90, 255);
	private static final Color s_med = new Color (80, 150, 255);
	private static final Color s_low = new Color (140, 210, 255);
	private static final Color s_highE = new Color (255, 90, 20);
	private static final Color s_medE = new Color (255, 150, 80);
	private static final Color s_lowE = new Color (255, 210, 140);
	
	private int m_width, m_min, m_max;
	private Color m_color1, m_color2, m_backgound;
	public ComplexityBar (TransactionFrame frame, int width, Color background)
	{
		Complexity c = frame.getComplexity2();
		int cats = 2 * c.getCategories();
		int tot = c.getTotal();
		// Twice the category count, clamped to 5..50, sets the bar length as a share of the width.
		// For example, 10 categories give 20, so a 100-pixel width yields m_max 40.
		if (cats >= 50)
		{
			cats = 50;
		}
		if (cats < 5)
		{
			cats = 5;
		}
		
		m_width = width;
		// A total of 50 or more picks the high color and below 5 the low one, and frames with
		// errors use the E variants.
		if (c.getErrors())
		{
			m_color1 = (tot >= 50 ? s_highE : tot < 5 ? s_lowE : s_medE);
		}
		else
		{
			m_color1 = (tot >= 50 ? s_high : tot < 5 ? s_low : s_med);
		}
		m_color2 = Color.WHITE;
		m_backgound = background;
		m_min = 0;
		m_max = (cats * width / 50);
		setToolTipText((tot >= 50 ? "High" : tot < 5 ? "Low" : "Medium") + (c.getErrors() ? " [Has Exceptions]" : ""));
	}
	
	protected void paintComponent (Graphics g)
	{
		Graphics2D g2 = (Graphics2D) g;
		g.clearRect (0, 0, getWidth(), getHeight());
		g.setColor (m_backgound);
		g.fillRect (0, 0, getWidth(), getHeight());
		
		// The gradient always spans the full width, so shorter bars show only its colored start.
		// The bar is inset 3 pixels at the top and bottom.
		GradientPaint gp = new GradientPaint (m_min, getHeight() / 2, m_color1, m_min + m_width, getHeight() / 2, m_color2, false);
		g2.setPaint (gp);
		g.fillRect (m_min, 3, m_max - m_min, getHeight() - 6);
	}
}
