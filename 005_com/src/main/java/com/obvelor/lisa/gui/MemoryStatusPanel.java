package com.obvelor.lisa.gui;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.Timer;

/**
 * The memory in use by the workstation, as a bar of the heap in use against the most it may grow to
 * (in MB), refreshed every few seconds.
 */
public class MemoryStatusPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private static final int REFRESH_MS = 3000;
	private static final long MB = 1024L * 1024L;

	private static MemoryStatusPanel instance;

	private final JProgressBar bar = new JProgressBar();
	private final Timer timer;

	/**
	 * @param bordered whether the panel has a border
	 */
	public MemoryStatusPanel(boolean bordered) {
		super(new BorderLayout());
		if (!bordered) {
			setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 2));
			bar.setBorderPainted(false);
		}
		bar.setStringPainted(true);
		add(bar, BorderLayout.CENTER);
		timer = new Timer(REFRESH_MS, e -> refresh());
		refresh();
	}

	/** A shared panel (made on first use). */
	public static synchronized MemoryStatusPanel getInstance() {
		if (instance == null) {
			instance = new MemoryStatusPanel(true);
		}
		return instance;
	}

	private void refresh() {
		Runtime rt = Runtime.getRuntime();
		long used = (rt.totalMemory() - rt.freeMemory()) / MB;
		long max = rt.maxMemory() / MB;
		bar.setMaximum((int) Math.max(1, max));
		bar.setValue((int) used);
		bar.setString(used + "M / " + max + "M");
	}

	@Override
	public void addNotify() {
		super.addNotify();
		timer.start();
	}

	@Override
	public void removeNotify() {
		timer.stop();
		super.removeNotify();
	}
}
