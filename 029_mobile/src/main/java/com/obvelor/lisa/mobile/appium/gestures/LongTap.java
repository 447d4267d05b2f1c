/*
 * Long-press gesture built on Tap that adds a hold duration in seconds and, for text-entry
 * targets, an explicit tap point. The action string carries these as ",duration=..." and
 * ",tap=(x,y)" suffixes. fromActionString parses either a target-path form or a coordinate form
 * starting with "tap". execute picks an approach by session type: element-based presses for Appium
 * with a target path, coordinate taps for Appium without one, or Perfecto's own longtap, all
 * inside a profiler.
 */
package com.obvelor.lisa.mobile.appium.gestures;

import com.obvelor.lisa.mobile.appium.UITarget;
import com.obvelor.lisa.mobile.appium.UITargetUtils;
import com.obvelor.lisa.mobile.appium.XPathHelper;
import com.obvelor.lisa.mobile.appium.assets.MobileSession;
import com.obvelor.lisa.mobile.appium.process.MobileWebDriver;
import com.obvelor.lisa.mobile.perfecto.PerfectoMobileSession;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.utils.Profiler;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.HashMap;
import java.util.Locale;

import org.apache.commons.lang.NotImplementedException;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.interactions.touch.TouchActions;
import org.openqa.selenium.remote.RemoteWebElement;

public class LongTap extends Tap {
	/**
	 * Hold time in seconds; it is converted to milliseconds for Android and Selendroid.
	 */
	private double duration_ = DEFAULT_LONGTAP_DURATION;
	/**
	 * When true, the tap point is appended to the action string; it is set from the UI target's
	 * text-entry ability or by the path parser.
	 */
	private boolean isEditable = false;

	public LongTap(Point tapPoint, Point midpoint, double duration) {
		super(tapPoint, midpoint);
		duration_ = duration;
	}

	/**
	 * Used only by the path-form parser, which fills in the tap point afterwards when one is
	 * present.
	 */
	private LongTap(String targetpath, double duration){
		super(targetpath);
		duration_ = duration;
	}

	public LongTap(UITarget uiTarget, Point point, Point screenMidpoint, double duration) {
		super(point, uiTarget, screenMidpoint);
		duration_ = duration;
		isEditable = uiTarget.canEnterText();
	}

	@Override
	public String getActionString() {
		String tapAction = super.getActionString();
		tapAction = removeDurationString(tapAction); //this way we get rid of the "duration=XX" on existing steps that get re-saved
		// Locale.ROOT keeps "." as the decimal separator so Double.valueOf can read the value
		// back; %f writes six decimals, so 0.8 becomes "duration=0.800000".
		tapAction = String.format(Locale.ROOT, "%s,duration=%f", tapAction, duration_ );
		if(isEditable) {
			// The tap point must follow the duration, because fromActionString cuts the duration
			// off at "tap=".
			tapAction = String.format("%s,tap=(%d,%d)", tapAction, (int)tapPoint_.getX(), (int)tapPoint_.getY());
		}
		return tapAction;
	}

	/**
	 * Truncates at the first ",duration=", dropping everything after it, including any ",tap="
	 * suffix, which getActionString then writes again.
	 */
	private String removeDurationString(String tapAction) {
		int index = tapAction.indexOf(",duration=");
		if(index >= 0)
		{
			tapAction = tapAction.substring(0, index);
		}
		return tapAction;
	}

	/**
	 * A string without a leading "tap" must contain ",duration", or null is returned; a coordinate
	 * string is split into tokens read at fixed indexes. An unparsable duration returns null.
	 */
	public static LongTap fromActionString(String action) {
		if (!action.startsWith("tap")) {
			//find filepath
			if(action.contains(",duration")) {
				Point tapPt = null;
				//find path
				String tap=action.substring(0, action.indexOf(",duration"));
				// The path is the text after the first "=" in the part before ",duration"; for
				// "p=//a,duration=0.8" it is "//a", with duration 0.8.
				String targetpath=tap.substring(tap.indexOf('=') + 1);
				String strduration=action.substring(action.indexOf("duration=")+9);
				String strTapPt = null;
				int tapIdx=action.indexOf("tap=");
				if(tapIdx >= 0) {
					// With a tap suffix, the duration ends one character before "tap=", which
					// drops the separating comma; "duration=0.8,tap=(3,4)" yields "0.8" and point
					// (3,4).
					strduration=action.substring(action.indexOf("duration=")+9,tapIdx-1);
					strTapPt = action.substring(tapIdx+4);
					String[] swipeBits = strTapPt.split(",|\\(|\\)");
					tapPt = new Point(Integer.valueOf(swipeBits[1]),Integer.valueOf(swipeBits[2]));
				}
				double duration=DEFAULT_LONGTAP_DURATION;
				try {
					duration = Double.valueOf(strduration);
				} catch (Exception x) {
					return null;
				}
				LongTap lt = new LongTap(targetpath, duration);
				if(tapPt != null) {
					lt.tapPoint_ = tapPt; 
					lt.isEditable = true;
				}
				return lt;
			}
			else{
				return null;
			}
		} else {
			try {
				// After splitting on "=", "," and parentheses, the code reads the tap x and y at
				// tokens 2 and 3, the screen width and height at 7 and 8 (halved to get the
				// midpoint), and the duration at 11.
				String[] swipeBits = action.split("=|,|\\(|\\)");
				Point tapPoint = new Point(Integer.valueOf(swipeBits[2]), Integer.valueOf(swipeBits[3]));
				Point midway = new Point(Integer.valueOf(swipeBits[7]) / 2, Integer.valueOf(swipeBits[8]) / 2);
				double duration = Double.valueOf(swipeBits[11]);
				return new LongTap(tapPoint, midway, duration);
			} catch (Exception ex) {
				return null;
			}
		}		
	}
	
	@Override
	public String getTargetPath() {
		return targetPath_;
	}
	
	@Override
	public void setTargetPath(String path) {
		targetPath_ = path;
	}
	
	@Override
	public void execute(TestExec ts, MobileSession session, Rectangle screen, String jsonScreenDescriptor, String capturedScreenJson) throws IllegalArgumentException {
		Profiler profiler = Profiler.start(this, "Tap.execute");
		try {
			if (!isValidTarget()) {
				return;
			}
			
			// With a target path on Appium, the code waits for the element and presses it by its
			// id; when the id is empty, a plain click is used, which has no hold.
			if (targetPath_ != null && session.isAppium()) {
				WebElement target = MobileWebDriver.getWaitWebElement(session.getInnerWebDriver(), targetPath_);
				if (target == null) {
					throw new IllegalArgumentException("Cannot find target element for longtap " + this);
				}
				boolean isEditable = false;
				// Editability here comes from the captured screen JSON for this path, not from the
				// field set at construction.
				UITarget uiTarget = UITargetUtils.locateUITargetFromPath(targetPath_, capturedScreenJson);
				if(uiTarget != null) {
					isEditable = uiTarget.canEnterText();
				}

				String id = ((RemoteWebElement)target).getId();
				if (id != null && !id.isEmpty()) {
					if (session.isAndroid()) {
						HashMap<String, Object> args = new HashMap<String, Object>();
						// Android takes milliseconds as an int, so 0.8 s becomes 800; a stored tap
						// point takes the place of the element id.
						args.put("duration", (int) (duration_ * 1000));
						if(tapPoint_ != null){
							args.put("x", tapPoint_.getX());
							args.put("y", tapPoint_.getY());
						}
						else{
							args.put("element", id);
						}
						session.executeScript("mobile: longClick", args);
					} else if (session.isSelendroid()) {
						// press, hold for the duration, then release
						MobileWebDriver mwd = ((MobileWebDriver) session.getInnerWebDriver());
						org.openqa.selenium.Point location = target.getLocation();
						// Pressing 5 pixels in from the element's top-left corner places the touch
						// inside the element rather than on its edge.
						TouchActions down = new TouchActions(mwd).down(location.x+5,location.y+5);
						TouchActions up = new TouchActions(mwd).up(location.x+5, location.y+5);
						down.perform();
						try{
							long delay = (long) (this.duration_ * 1000);
							Thread.sleep(delay); 
						} catch(InterruptedException ix) { }
						up.perform();
					} else if ((session.isIOS() && session.isPhonegap()) || isEditable) {
						sendAsPreciseTap(session,capturedScreenJson,duration_);
					} else {
						// Other Appium platforms get "mobile: tap" with the element id and the
						// duration as a string in seconds.
						HashMap<String, String> args = new HashMap<String, String>();
						args.put("element"	, id);
						args.put("duration"	, String.valueOf(duration_));
						session.executeScript("mobile: tap", args);
					}
				} else {
					target.click();
				}
				// Stores the pressed element in the test state for later steps; this is skipped
				// when ts is null.
				if (ts != null) {
					ts.setStateObject("lisa.hidden.mobile.target", target);
				}
			} else if (session.isAppium()) {
				HashMap<String, Double> args = new HashMap<String, Double>();
				// Rescales the recorded point to the live screen through toScreen before tapping.
				Point click = toScreen(tapPoint_, screen);
				args.put("x", click.getX());
				args.put("y", click.getY());
				args.put("duration", duration_);
				session.executeScript("mobile: tap", args);
			} else if (session.isPerfecto()) {
			    PerfectoMobileSession perfectoSession = (PerfectoMobileSession) session;
			    perfectoSession.longtap(targetPath_, tapPoint_, duration_, jsonScreenDescriptor, capturedScreenJson);
			}
		} finally {
			// Finishing in finally records the timing even when an exception is thrown.
			if (profiler != null) profiler.finish(null);
		}
	}
	
	@Override
	public String getActionVerb() {
		throw new NotImplementedException();
	}
	
	@Override
	public String getActionDescription() {
		// Appends the path's type and quoted name when they are non-empty; without a path the text
		// is "Long Tap Screen".
		String descr = "Long Tap";

		if (targetPath_ != null) {
			String targetType = XPathHelper.getType(targetPath_);
			if (targetType != null && targetType.length() > 0)
				descr += " " + targetType;

			String targetName = XPathHelper.getName(targetPath_);
			if (targetName != null && targetName.length() > 0)
				descr += " '" + targetName + "'";
		} else {
			descr = "Long Tap Screen";
		}
		

		return descr;
	}

	public Double getTapDuration() {
		return duration_;
	}
}
