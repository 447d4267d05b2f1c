package com.obvelor.lisa.gui;

/**
 * A panel that can be shown zoomed (alone in the main window); it is told before and after.
 */
public interface Zoomable {

	void aboutToZoom();

	void finishedZoom();
}
