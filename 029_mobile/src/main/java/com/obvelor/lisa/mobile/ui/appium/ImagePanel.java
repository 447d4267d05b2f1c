/*
 * Declares a panel that shows a device screen image and turns mouse input into gestures. It tracks
 * mouse drags, gesture start and end marks, pressed and control-key state, and the display scale
 * and high-resolution compensation factor. It also converts mouse points to the coordinates used
 * in JSON. The colour constants are shared by implementations.
 */
package com.obvelor.lisa.mobile.ui.appium;

import com.obvelor.lisa.mobile.appium.UITarget;
import com.obvelor.lisa.mobile.appium.gestures.GestureMark;

import java.awt.Color;
import java.awt.Component;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;

public interface ImagePanel {

	Color VERY_DARK_RED = new Color(145, 31, 33);
	Color DARK_GREEN = new Color(0, 180, 0);

	void addMouseDrag(final MouseEvent e);

	void clearMouseDrags();

	Point convertMouseToJson(final Point p);

	Component getComponent();

	GestureMark getEndMark();

	double getHighResolutionCompensationFactor();

	Image getImage();

	/**
	 * A deprecated ImageIcon accessor alongside getImage.
	 */
	@Deprecated
	ImageIcon getImageIcon();

	double getScale();

	Point getScreenMidpoint();

	GestureMark getStartMark();

	UITarget getUiTarget();

	boolean isControlKeyDown();

	boolean isMousePressed();

	void setControlKeyDown(boolean isControlKeyDown);

	void setHighResolutionCompensationFactor(double factor);

	void setImage(Image image);

	@Deprecated
	void setImageIcon(ImageIcon imageIcon);

	void setMousePressed(boolean isMousePressed);

	void setRetina(boolean isRetina, boolean prompt);

	void setScale(double scale);

	void setUITarget(UITarget value);

	void showMouseClickFeedback(final Point location, final int color);
}
