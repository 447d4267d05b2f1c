package com.obvelor.lisa.gui;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;

/**
 * The list of component names and versions of the About splash: it scrolls upwards one pixel per
 * frame ({@link #nextFrame()}) and starts again at the top after the last row; names are left,
 * versions right aligned.
 */
class RollingList extends JComponent {

	private static final long serialVersionUID = 1L;

	private static final Font FONT = new Font("SansSerif", Font.PLAIN, 11);
	private static final int GAP = 12;

	private final int visibleItems;
	private final String[][] rows;
	private final int lineHeight;
	private final int nameWidth;
	private final int versionWidth;
	private int offset = 0;

	/**
	 * @param visibleItems how many rows show at a time
	 * @param rows the rows: each a name and a version
	 */
	RollingList(int visibleItems, String[][] rows) {
		this.visibleItems = visibleItems;
		this.rows = rows;
		setFont(FONT);
		FontMetrics fm = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics().getFontMetrics(FONT);
		lineHeight = fm.getHeight();
		int nw = 0;
		int vw = 0;
		for (String[] row : rows) {
			nw = Math.max(nw, fm.stringWidth(cell(row, 0)));
			vw = Math.max(vw, fm.stringWidth(cell(row, 1)));
		}
		nameWidth = nw;
		versionWidth = vw;
	}

	private static String cell(String[] row, int i) {
		return row != null && row.length > i && row[i] != null ? row[i] : "";
	}

	@Override
	public Dimension getPreferredSize() {
		return new Dimension(nameWidth + GAP + versionWidth, lineHeight * Math.min(visibleItems, Math.max(1, rows.length)));
	}

	/** Scrolls one pixel. */
	void nextFrame() {
		int total = lineHeight * rows.length;
		// a list that fits does not scroll
		if (rows.length <= visibleItems || total == 0) {
			offset = 0;
			return;
		}
		offset = (offset + 1) % total;
	}

	@Override
	public void paint(Graphics graphics) {
		Graphics2D g = (Graphics2D) graphics.create();
		try {
			Shape oldClip = g.getClip();
			g.clipRect(0, 0, getWidth(), getHeight());
			g.setFont(FONT);
			g.setColor(Splash.COMP_COLOR);
			FontMetrics fm = g.getFontMetrics();
			int total = lineHeight * rows.length;
			int first = offset / lineHeight;
			int y = -(offset % lineHeight) + fm.getAscent();
			for (int i = 0; rows.length > 0 && y - fm.getAscent() < getHeight() && i < rows.length + visibleItems; i++) {
				String[] row = rows[(first + i) % rows.length];
				g.drawString(cell(row, 0), 0, y);
				String version = cell(row, 1);
				g.drawString(version, getWidth() - fm.stringWidth(version), y);
				y += lineHeight;
				if (total <= getHeight() && i + 1 >= rows.length) {
					break;
				}
			}
			g.setClip(oldClip);
		} finally {
			g.dispose();
		}
	}
}
