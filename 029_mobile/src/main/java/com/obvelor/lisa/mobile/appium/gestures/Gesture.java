/*
 * Base for recorded mobile gestures: each keeps one anchor point, describes itself as an action
 * string and verb, and can be rebuilt from a verb and action string through fromVerbAction. During
 * playback, scalePointUsingTarget maps a recorded point onto the live screen. It finds the deepest
 * element enclosing the point in the recorded screen XML, locates the same element in the live XML
 * by its best XPath, and rescales the point relative to that element's bounds. translateToPerfecto
 * rewrites the target path for Perfecto playback and stores it through setTargetPath, which
 * gestures without a path leave unsupported.
 */
package com.obvelor.lisa.mobile.appium.gestures;

import com.obvelor.lisa.mobile.appium.ScreenXml;
import com.obvelor.lisa.mobile.appium.Verb;
import com.obvelor.lisa.mobile.appium.pagesource.ITargetPredicate;
import com.obvelor.lisa.mobile.perfecto.PerfectoMobileSession;
import com.obvelor.lisa.mobile.perfecto.PerfectoTranslator;
import com.obvelor.lisa.mobile.utils.NotSupportedException;
import com.obvelor.lisa.mobile.utils.xml.DOMTraversal;

import java.awt.Point;
import java.awt.Rectangle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

public abstract class Gesture {

	protected static final Log LOGGER = LogFactory.getLog(Gesture.class);
	/**
	 * Durations are in seconds; LongTap multiplies its duration by 1000 where a millisecond
	 * argument is needed.
	 */
	public static final double DEFAULT_LONGTAP_DURATION = 0.8;
	public static final double DEFAULT_SWIPE_DURATION = 4.0;

	/**
	 * Anchor point, treated by getScreen as the screen centre; HideKeyboard passes null.
	 */
	protected Point pt_;

	public Gesture(Point pt) {
		pt_ = pt;
	}

	/**
	 * Returns the screen with width and height twice the gesture point.
	 */
	public Rectangle getScreen() {
		return new Rectangle(2 * pt_.x, 2 * pt_.y);
	}

	/**
	 * Rescales a point from this gesture's implied screen to newscreen by proportion on each axis.
	 * For example, with pt_ at (100,200) the implied screen is 200x400, so point (50,100) on a
	 * 400x800 newscreen becomes (100,200). The point is returned unchanged when newscreen is null
	 * or equal, or when the implied screen has a zero side, which avoids division by zero.
	 */
	protected Point toScreen(Point pt, Rectangle newscreen) {
		Rectangle myscreen = getScreen();
		if (newscreen == null || newscreen.equals(myscreen))
			return pt;
		if (myscreen.width == 0 || myscreen.height == 0)
			return pt;
		// Multiplying before dividing keeps integer precision; the result truncates toward zero.
		return new Point(pt.x * newscreen.width / myscreen.width, pt.y * newscreen.height / myscreen.height);
	}

	public abstract String getActionString();

	public abstract String getActionVerb();
	
	/**
	 * Subclasses override this to skip execution; LongTap.execute returns without acting when it
	 * is false.
	 */
	protected boolean isValidTarget() {
		return true;
	}
	
	public String getActionDescription() {
		return "Mobile Step";
	}
	
	/**
	 * Maps a recorded verb to the parser for its action string; all four tap verbs share Tap's
	 * parser, and any verb not listed yields null.
	 */
	public static Gesture fromVerbAction(Verb verb, String action) {
		switch (verb) {
			case TapElement:
			case PreciseTap:
			case LongTapElement:
			case LongTapScreen:
				return Tap.fromActionString(action);
			case SwipeScreen:
				return SwipeScreen.fromActionString(action);
			case SwipeElement:
				return SwipeElement.fromActionString(action);
			case PinchClose:
				return PinchClose.fromActionString(action);
			case PinchOpen:
				return PinchOpen.fromActionString(action);
			case Rotate:
				return Rotate.fromActionString(action);
			case Shake:
				return Shake.fromActionString(action);
			case ScrollTo:
				return ScrollTo.fromActionString(action);
			case SetValue:
				return SetValue.fromActionString(action);
			case SendKeys:
				return SendKeys.fromActionString(action);
			default: 
				return null;
		}		
	}
	
	/**
	 * By default there is no target path, so translateToPerfecto returns null without calling
	 * setTargetPath.
	 */
	public String getTargetPath() {
		return null;
	}
	
	public void setTargetPath(String targetPath) {
		// Gestures that store a path, like LongTap, override both accessors.
		throw new NotSupportedException();
	}

    /**
     * Returns null when there is no target path or the translation yields none; only a non-null
     * translation replaces the stored path.
     */
    public String translateToPerfecto(PerfectoMobileSession session, String liveJson, String recordedJson){
        String targetPath = getTargetPath();
        if(targetPath == null){
            return null;
        }
        targetPath = PerfectoTranslator.translateToPerfectoPlayback(targetPath, session, liveJson, recordedJson);
        if(targetPath != null){
            setTargetPath(targetPath);
        }
        return targetPath;
    }
    
	/**
	 * Returns null when either screen XML is unavailable, no recorded element encloses the point,
	 * or that element has no counterpart on the live screen, so callers need a fallback.
	 */
	protected Point scalePointUsingTarget(Point p, GestureContext context) {
		Point result = null;
	    if (context.getRecordedScreenXml() != null && context.getScreenXml() != null)
	    {
	        ScreenXml recordedScreenXml = context.getRecordedScreenXml();
	        Element recTarget = Gesture.getEnclosingTarget(recordedScreenXml, p);
	        ScreenXml screenXml = context.getScreenXml();
	        Element target = Gesture.getMatchingTarget(recTarget, recordedScreenXml, screenXml);
	        if (target != null)
	        {
	            Rectangle recBounds = recordedScreenXml.getTargetBounds(recTarget);
	            Rectangle playBounds = screenXml.getTargetBounds(target);
	            result = Gesture.scaleToTargetBounds(p, recBounds, playBounds);
	        }
	    }
	    
	    return result;
	}


	/**
	 * Overload with no predicate, so every element with bounds is a candidate.
	 */
	public static Element getEnclosingTarget(ScreenXml screenXml, Point ... points) {
	    return Gesture.getEnclosingTarget(screenXml, null, points);
	}
	
	/**
	 * Scans every element and keeps the deepest one whose bounds hold all the given points, that
	 * is, the innermost enclosing element. On equal depth the first one found wins, because the
	 * comparison is strict. Elements without bounds or rejected by the predicate are skipped, and
	 * null is returned if none match.
	 */
	public static Element getEnclosingTarget(ScreenXml screenXml, ITargetPredicate predicate, Point ... points) {
	    Element result = null;
	    Iterable<Element> elements = DOMTraversal.allElements(screenXml.getXmlDoc());
	    for (Element e : elements) {
	        if (predicate != null && !predicate.accept(screenXml, e)) continue;
	        
	        Rectangle bounds = screenXml.getTargetBounds(e);
	        if (bounds != null &&
	        		Gesture.containsPoints(bounds, points) &&
	        		(result == null || DOMTraversal.getDepth(e) > DOMTraversal.getDepth(result))) {
	            result = e;
	        }
		}
	    return result;
	}

	/**
	 * Finds the counterpart of a recorded element by computing its best XPath in the recorded
	 * screen and evaluating it on the new one; a null target gives null.
	 */
	protected static Element getMatchingTarget(Element target, ScreenXml prevScreen, ScreenXml newScreen) {
	    Element result = null;
	    if (target != null) {
	        String xpath = prevScreen.getBestXPath(target);
	        result = newScreen.findElementByXPath(xpath);
	    }
	    return result;
	}

	/**
	 * Makes p relative to prevBounds' origin, scales both axes by the width ratio (or the height
	 * ratio when the new width is 0), then adds the new origin. For example, p (110,220) with prev
	 * (100,200,50,50) and new (300,400,100,100) becomes relative (10,20), then (20,40) at scale 2,
	 * and finally (320,440). When the new bounds have a zero side, the old origin is added back
	 * instead.
	 */
	protected static Point scaleToTargetBounds(Point p, Rectangle prevBounds, Rectangle newBounds) {
	    Point result = new Point(p);
	    result.x -= prevBounds.x;
	    result.y -= prevBounds.y;
	    double scale = 1.0;
	    if (newBounds.getWidth() > 0) {
	        scale = newBounds.getWidth() / prevBounds.getWidth();
	    } else {
	        scale = newBounds.getHeight() / prevBounds.getHeight();
	    }
	    result.x = (int) (result.x * scale);
	    result.y = (int) (result.y * scale);
	    if (newBounds.getWidth() > 0 && newBounds.getHeight() > 0) {
	        result.x += newBounds.x;
	        result.y += newBounds.y;
	    } else {
	        result.x += prevBounds.x;
	        result.y += prevBounds.y;
	    }
	    return result;
	
	}

	/**
	 * True only when every point lies inside bounds; the loop stops at the first miss, and an
	 * empty point list gives false.
	 */
	private static boolean containsPoints(Rectangle bounds, Point... points) {
		boolean result = false;
		for (Point p : points) {
			if (!(result = bounds.contains(p))) break;
		}
		return result;
	}


}
