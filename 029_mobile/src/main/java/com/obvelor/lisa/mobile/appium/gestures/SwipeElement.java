/*
 * Records a swipe across a located element, with start and end stored as fractions of the
 * element's bounds, plus an optional pixel offset and a duration in seconds. getActionString
 * writes the "begin=(..),end=(..)[,d=(..)],duration=..,element=path" form and fromActionString
 * reads it back. execute picks one of three routes by session kind: a touch flick on Selendroid, a
 * Perfecto screen swipe, or a driver swipe with the fractions scaled to the screen.
 */
package com.obvelor.lisa.mobile.appium.gestures;

import com.obvelor.lisa.mobile.appium.UITarget;
import com.obvelor.lisa.mobile.appium.XPathHelper;
import com.obvelor.lisa.mobile.appium.assets.MobileSession;
import com.obvelor.lisa.mobile.appium.process.MobileWebDriver;
import com.obvelor.lisa.mobile.perfecto.PerfectoMobileSession;
import com.obvelor.lisa.test.LisaException;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.Locale;

import org.openqa.selenium.WebElement;
import org.openqa.selenium.interactions.touch.TouchActions;
import org.openqa.selenium.remote.RemoteWebElement;

public class SwipeElement extends ExecutableGesture {
	private String targetPath_;
	private double startX;
	private double startY;
	private double endX;
	private double endY;
	private int dx;
	private int dy;
	/**
	 * Duration is in seconds; execute converts it to milliseconds or divides the flick distance by
	 * it.
	 */
	private double duration_;

	public SwipeElement(UITarget target, Point start, Point finish,
			double duration) {
		this(target.getTarget(), target.getRect(), start, finish, duration);
	}

	public SwipeElement(String targetPath, Rectangle elemRect, Point start,
			Point finish, double duration) {
		super(new Point(0, 0));
		this.targetPath_ = targetPath;
		// Converts absolute points to fractions of the element rectangle, so rect
		// (100,200,400x100) and start (150,250) give startX 0.125 and startY 0.5; dx and dy keep
		// the raw pixel offset.
		this.startX = (start.x - elemRect.x) * 1.0 / elemRect.width;
		this.startY = (start.y - elemRect.y) * 1.0 / elemRect.height;
		this.endX = (finish.x - elemRect.x) * 1.0 / elemRect.width;
		this.endY = (finish.y - elemRect.y) * 1.0 / elemRect.height;
		this.dx = finish.x - start.x;
		this.dy = finish.y - start.y;
		this.duration_ = duration;
	}

	public SwipeElement(String targetPath, double startx, double starty,
			double endx, double endy, int dx, int dy, double duration) {
		super(new Point(0, 0));
		this.targetPath_ = targetPath;
		this.startX = startx;
		this.startY = starty;
		this.endX = endx;
		this.endY = endy;
		this.dx = dx;
		this.dy = dy;
		this.duration_ = duration;
	}

	public static SwipeElement fromActionString(String action) {
		String targetPath;
		double startx;
		double starty;
		double endx;
		double endy;
		int dx = 0;
		int dy = 0;
		double duration;
		// Without an element= part there is no path to target, so parsing yields null.
		if (action != null && action.contains("element=")) {
		} else {
			return null;
		}
		try {
			targetPath = action.substring(action.indexOf("element=")
					+ "element=".length());
			String actionstr = action.substring(0,
					action.indexOf(",element="));
			// Splitting on =, comma and parentheses leaves empty tokens, so
			// "begin=(0.1,0.2),end=(0.3,0.4),duration=1.5" gives 12 tokens with the numbers at 2,
			// 3, 7, 8 and 11; adding ",d=(5,6)" before duration gives 17 tokens, putting dx and dy
			// at 12 and 13 and duration at 16.
			String[] swipeBits = actionstr.split("=|,|\\(|\\)");
			startx = Double.valueOf(swipeBits[2]);
			starty = Double.valueOf(swipeBits[3]);
			endx = Double.valueOf(swipeBits[7]);
			endy = Double.valueOf(swipeBits[8]);
			switch (swipeBits.length) {
			case 12:
				duration = Double.valueOf(swipeBits[11]);
				break;
			case 17:
				dx = Integer.valueOf(swipeBits[12]);
				dy = Integer.valueOf(swipeBits[13]);
				duration = Double.valueOf(swipeBits[16]);
				break;
			default:
				throw new IllegalStateException("Unknown action string format : " + action);
			}
		} catch (NumberFormatException ex) {
			return null;
		}
		return new SwipeElement(targetPath, startx, starty, endx, endy, dx, dy,
				duration);
	}

	@Override
	public String getActionString() {
		// The d=(dx,dy) part is written only when the offset is non-zero, keeping the 12-token
		// form.
		if (dx == 0 && dy == 0) {
			return String.format(Locale.ROOT,
					"begin=(%f,%f),end=(%f,%f),duration=%f,element=%s",
					startX, startY, endX, endY, duration_,
					targetPath_);
		} else {
			return String
					.format(Locale.ROOT, "begin=(%f,%f),end=(%f,%f),d=(%d,%d),duration=%f,element=%s",
							startX, startY, endX, endY, dx, dy,
							duration_, targetPath_);
		}
	}

	@Override
	public String getTargetPath() {
		return targetPath_;
	}

	@Override
	public void setTargetPath(String targetPath) {
		this.targetPath_ = targetPath;
	}

	public void execute(MobileSession js, Rectangle screen,
			Rectangle bounds, String screenJson, String recordedJson) {

		if (js.isSelendroid()) {
			WebElement target = MobileWebDriver.getWaitWebElement(
					js.getInnerWebDriver(), targetPath_);

			if(js.isMixedMode()) {
				MobileWebDriver mwd = (MobileWebDriver)js.getInnerWebDriver(); 
				// Switches the screen tracker to the native context before the flick is performed.
				mwd.getScreenTracker().goNative();
			}
			
			// Flick speed is pixel distance over seconds, so dx 30, dy 40 and duration 0.5 give 50
			// / 0.5 = 100, truncated to int.
			int speed = (int) (Math.sqrt(dx * dx + dy * dy) / duration_);
			TouchActions flick = new TouchActions(js.getInnerWebDriver())
					.flick(target, dx, dy, speed);
			flick.perform();
		} else if (js.isPerfecto()) {
			((PerfectoMobileSession) js).swipeScreen(targetPath_, startX,
					startY, endX, endY, screenJson, recordedJson);
		} else {
			WebElement target = MobileWebDriver.getWaitWebElement(
					js.getInnerWebDriver(), targetPath_);
			MobileWebDriver driver = (MobileWebDriver) js
					.getInnerWebDriver();
			int durationMs = (int) (duration_ * 1000);
			// Fractions become screen pixels, so startX 0.125 on a 1080-wide screen gives 135.
			int startPtX = (int) (startX * screen.width);
			int startPtY = (int) (startY * screen.height);
			int endPtX = (int) (endX * screen.width);
			int endPtY = (int) (endY * screen.height);
			try {
				((RemoteWebElement) target).getId();
				driver.swipe((RemoteWebElement) target, startPtX,
						startPtY, endPtX, endPtY, durationMs, screen.width,
						screen.height);
			} catch (Throwable t) {
				try {
					// try from the main screen element if the path didn't work
					driver.swipe(startPtX, startPtY, endPtX, endPtY,
							durationMs, js.getCachedScreenXml());
				} catch (LisaException e) {
					// The fallback's checked exception is rethrown unchecked, since execute
					// declares none.
					throw new RuntimeException(e);
				}
			}
		}
	}

	@Override
	public String getActionVerb() {
		return null;
	}

	@Override
	public String getActionDescription() {
		String descr = "Swipe";
		if (this.targetPath_ != null) {
			// Builds text such as "Swipe <type> '<name>'", using "Element" when no type is found
			// and the raw path when no name is found; with no path the text is "Swipe Screen".
			String targetType = XPathHelper.getType(this.targetPath_);
			if (targetType != null && targetType.length() > 0)
				descr += " " + targetType;
			else
				descr += " Element";
			String targetName = XPathHelper.getName(this.targetPath_);
			if (targetName != null && targetName.length() > 0)
				descr += " '" + targetName + "'";
			else
				descr += " " + this.targetPath_;
		} else {
			descr += " Screen";
		}
		return descr;
	}

	@Override
	public Object execute(MobileSession driver, GestureContext context) {
		String pageSource = context.getPageSource();
		
		// The live page source is used when the context holds none, so the Perfecto route always
		// gets a page source to pass on.
		if (pageSource == null)
			pageSource = driver.getPageSource();
		execute(driver, context.getScreen(), context.getScreenXml().getRootBounds(), pageSource, context.getRecordedPageSource());
		return null;
	}
}
