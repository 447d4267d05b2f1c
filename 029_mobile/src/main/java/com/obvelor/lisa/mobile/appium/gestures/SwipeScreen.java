/*
 * Records a swipe between two screen points with a duration in seconds, and replays it on a
 * session. fromActionString reads the "begin=(x,y),end=(x,y),duration=d,screen=(w,h)" form that
 * getActionString writes. execute maps the recorded points onto the current screen, then sends a
 * touch sequence, a Perfecto swipe or a driver swipe.
 */
package com.obvelor.lisa.mobile.appium.gestures;

import com.obvelor.lisa.mobile.appium.ScreenHelper;
import com.obvelor.lisa.mobile.appium.assets.MobileSession;
import com.obvelor.lisa.mobile.appium.process.MobileWebDriver;
import com.obvelor.lisa.mobile.perfecto.PerfectoMobileSession;
import com.obvelor.lisa.test.LisaException;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.Locale;

import org.openqa.selenium.WebDriver;
import org.openqa.selenium.interactions.touch.TouchActions;

public class SwipeScreen extends ExecutableGesture {
	Point start_ = null;
	Point finish_ = null;
	double duration_ = 4.0;

	public SwipeScreen(Point start, Point finish, Point midpoint, double duration) {
		super(midpoint);
		this.start_ = start;
		this.finish_ = finish;
		this.duration_ = duration;
	}

	@Override
	public String getActionDescription() {
		return "Swipe Screen";
	}

	public static SwipeScreen fromActionString(String action) {
		Point start;
		Point finish;
		double duration;
		Point midway;
		try {
			// Tokens sit at fixed indices, so
			// "begin=(10,20),end=(30,40),duration=4.0,screen=(1080,1920)" gives start (10,20),
			// finish (30,40), duration 4.0 and midpoint (540,960), which is half the screen size;
			// any parse error returns null.
			String[] swipeBits = action.split("=|,|\\(|\\)");
			start = new Point(Integer.valueOf(swipeBits[2]), Integer.valueOf(swipeBits[3]));
			finish = new Point(Integer.valueOf(swipeBits[7]), Integer.valueOf(swipeBits[8]));
			duration = Double.valueOf(swipeBits[11]);
			midway = new Point(Integer.valueOf(swipeBits[14])/2, Integer.valueOf(swipeBits[15])/2);
		} catch (Exception ex) {
			return null;
		}
		return new SwipeScreen(start, finish, midway, duration);
	}

	@Override
	public String getActionString() {
		Rectangle screenRect = this.getScreen();
		return String.format(Locale.ROOT, "begin=(%d,%d),end=(%d,%d),duration=%f,screen=(%d,%d)",
				(int) start_.getX(), (int) start_.getY(),
				(int) finish_.getX(), (int) finish_.getY(),
				duration_,
				screenRect.width, screenRect.height);
	}

	@Override
	public Object execute(MobileSession session, GestureContext context) {
		Rectangle screenBounds = ScreenHelper.windowsSize(context.getPageSource());
		
		Point start = null;
		Point finish = null;
		
		// Target-based scaling is tried only when the session does not augment XPaths; if either
		// point comes back null, both points are mapped with the current window bounds instead.
		if (!session.augmentXPaths()) {
			start = scalePointUsingTarget(start_, context);
			finish = scalePointUsingTarget(finish_, context);
		}
		
		if (start == null || finish == null) {
			start = toScreen(start_, screenBounds);
			finish = toScreen(finish_, screenBounds);
		}
		
		int durationMs = (int) (duration_ * 1000);

		WebDriver driver = session.getInnerWebDriver();
		TouchActions down;
		TouchActions up;
		TouchActions move;
		// The three actions are performed separately as down, move, up; the up action is built
		// before move but runs last to finish the swipe.
		if (session.isMixedMode()) {
			down = new TouchActions(driver).down(
					start.x, start.y);
			up = new TouchActions(driver).up(
					finish.x, finish.y);
			move = new TouchActions(driver).move(
					finish.x, finish.y);
			down.perform();
			move.perform();
			up.perform();
		} else if (session.isPerfecto()) {
			((PerfectoMobileSession) session).swipeScreen(null, start.x,
					start.y, finish.x, finish.y, context.getPageSource(), context.getRecordedPageSource());
		} else {
			// Only this route receives the millisecond duration; the LisaException from swipe is
			// rethrown unchecked.
			try {
				((MobileWebDriver) driver).swipe((int) start.getX(),
						(int) start.getY(), (int) finish.getX(), (int) finish
								.getY(), durationMs, session.getCachedScreenXml());
			} catch (LisaException e) {
				throw new RuntimeException(e);
			}
		}
		return null;
	}

	@Override
	public String getActionVerb() {
		return null;
	}

}
