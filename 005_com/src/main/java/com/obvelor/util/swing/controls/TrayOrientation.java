package com.obvelor.util.swing.controls;

/**
 * The side of a panel a tray opens on.
 */
public enum TrayOrientation {
	TOP,
	BOTTOM,
	LEFT,
	RIGHT
}
