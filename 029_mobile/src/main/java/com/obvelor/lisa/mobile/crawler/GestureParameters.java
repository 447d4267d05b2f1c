/*
 * Holds the inputs a gesture template is evaluated against on one screen: an xpath resolved to its
 * target element, an optional text value and an optional point. Screen width and height are taken
 * from the ScreenXml root bounds once, at construction. Target bounds and slider position are read
 * from ScreenXml on every call, so setXPath must run before any target getter is used. Coordinates
 * are rendered as whole pixels when above 1 and as four-decimal fractions otherwise.
 */
package com.obvelor.lisa.mobile.crawler;

import com.obvelor.lisa.mobile.appium.ScreenXml;
import com.obvelor.lisa.mobile.utils.StringUtils;

import java.awt.Rectangle;
import java.util.Locale;

import org.w3c.dom.Element;

public class GestureParameters {

	final ScreenXml screenXml;
	Element target;
	String xpath, bestXPath, value;

	// -1 is undefined
	double x = -1, y = -1;

	int screenWidth, screenHeight;


	public GestureParameters(ScreenXml screenXml) {

		this.screenXml	= screenXml;

		Rectangle screenBounds = screenXml.getRootBounds();
		this.screenWidth 	= screenBounds.width;
		this.screenHeight 	= screenBounds.height;
	}


	public void setXPath(String xpath) {

		// An empty xpath leaves xpath, target and bestXPath unset, so a template's xpath
		// expression then evaluates to null.
		if (StringUtils.isEmpty(xpath)) return;

		this.xpath = xpath;

		// resolve the target element and its preferred XPath
		this.target = screenXml.findElementByXPath(xpath);
		this.bestXPath = screenXml.getBestXPath(target);
	}


	public void setValue(String value) {

		this.value = value;
	}


	public void setLocation(double x, double y) {

		this.x = x;
		this.y = y;
	}


	public String getXPath() {

		return xpath;
	}


	public String getBestXPath() {

		return bestXPath;
	}


	public String getValue() {

		return value;
	}


	public double getX() {

		return x;
	}


	public double getY() {

		return y;
	}


	public String getTargetX() {

		return String.valueOf(screenXml.getTargetBounds(this.target).x);
	}


	public String getTargetY() {

		return String.valueOf(screenXml.getTargetBounds(this.target).y);
	}


	public String getTargetWidth() {

		return String.valueOf(screenXml.getTargetBounds(this.target).width);
	}


	public String getTargetHeight() {

		return String.valueOf(screenXml.getTargetBounds(this.target).height);
	}


	public String getScreenWidth() {

		return String.valueOf(this.screenWidth);
	}


	public String getScreenHeight() {

		return String.valueOf(this.screenHeight);
	}


	public String getSliderPosition() {

		return String.valueOf(screenXml.getSliderPosition(this.target));
	}


	public void setLocation(String location) {

		// convert from comma-delimited
		if (!StringUtils.isEmpty(location)) {
			String[] coords = location.split(",");
			// Expects the "x,y" form written by getLocationString; for example "120,340" sets
			// x=120 and y=340. Fewer than two parts, or non-numeric text, throws.
			this.x = Double.parseDouble(coords[0]);
			this.y = Double.parseDouble(coords[1]);
		}
	}


	public String getLocationString() {

		// Zero or negative coordinates, including the -1 default, count as unset, so a point with
		// either coordinate at 0 yields null.
		if (!(this.x > 0 && this.y > 0)) 
			return null;

		return getXString() + "," + getYString();
	}


	public String getXString() {

		return getString(this.x);
	}


	public String getYString() {

		return getString(this.y);
	}


	/**
	 * @return String representation of these parameters
	 */
	@Override
	public String toString() {

		String location =  getLocationString();
		// Each part that is present starts with a space, and the result is an empty string when
		// nothing is set; CrawlerAction equality is built on this text.
		String result = (xpath 	== null ? "" : " xpath:" + xpath) +
				(value 	== null ? "" : " value:" + value) +
				(location 	== null ? "" : " point:" + location);
		return result;
	}


	private String getString(double val) {

		// For example 240.9 gives "240", 1.0 gives "1.0000" and 0.25 gives "0.2500"; values at or
		// below 0 give null.
		if (val > 0) {
			if (val > 1) 
				return String.format("%d", (int)val);
			else
				return String.format(Locale.ROOT, "%.4f",  val);
		}

		return null;
	}
}
