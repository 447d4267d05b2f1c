/*
 * Holds what a gesture needs at execution time: the screen rectangle, the live page source and
 * XML, their recorded counterparts, and the last targeted element. Parsed ScreenXml views are
 * built lazily from the XML strings on first request and cached for later calls.
 */
package com.obvelor.lisa.mobile.appium.gestures;

import com.obvelor.lisa.mobile.appium.ScreenXml;

import java.awt.Rectangle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.openqa.selenium.WebElement;
import org.xml.sax.SAXException;

public class GestureContext {
	private static final Log logger = LogFactory.getLog(GestureContext.class);
	private WebElement lastTarget;
	private Rectangle screen;
	private String pageSource;
	private String xmlPageSource;
	private String recordedPageSource;
	private String recordedXmlPageSource;
	private ScreenXml screenXml;
	private ScreenXml recordedScreenXml;
	
    public GestureContext(Rectangle screen, String pageSource, String xmlPageSource) {
       // Reuses the live sources as the recorded ones, so isPlayback is true whenever either live
       // source is non-null.
       this(screen, pageSource, xmlPageSource, pageSource, xmlPageSource);
    }

  	public GestureContext(Rectangle screen, String pageSource, String xmlPageSource, String recordedPageSource, String recordedXmlPageSource) {
    	this(screen, pageSource, xmlPageSource, recordedPageSource, recordedXmlPageSource, null);
    }

   	public GestureContext(Rectangle screen, String pageSource, String xmlPageSource, String recordedPageSource, String recordedXmlPageSource, WebElement lastTarget) {
		this.screen = screen;
		this.pageSource = pageSource;
		this.xmlPageSource = xmlPageSource;
		this.recordedPageSource = recordedPageSource;
		this.recordedXmlPageSource = recordedXmlPageSource;
		this.lastTarget = lastTarget;
    }

	public Rectangle getScreen() {
		return screen;
	}

	public String getPageSource() {
		return pageSource;
	}

	public String getXmlPageSource() {
		return xmlPageSource;
	}

	public String getRecordedPageSource() {
		return recordedPageSource;
	}

	public String getRecordedXmlPageSource() {
		return recordedXmlPageSource;
	}

	/**
	 * Playback is inferred from the presence of any recorded source, not from a separate flag.
	 */
	public boolean isPlayback() {
		return recordedPageSource != null || recordedXmlPageSource != null;
	}

	public WebElement getLastTarget() {
		return lastTarget;
	}

	public ScreenXml getScreenXml() {
		// A missing or failed parse leaves the cache null, so each later call tries the parse
		// again.
		if (screenXml == null) {
			screenXml = makeScreenXml(this.getXmlPageSource());
		}
		return screenXml;
	}
	
	public ScreenXml getRecordedScreenXml() {
		if (recordedScreenXml == null) {
			recordedScreenXml = makeScreenXml(this.getRecordedXmlPageSource());
		}
		return recordedScreenXml;
	}
	
	/**
	 * Returns null for null XML, or when parsing throws SAXException, which is logged rather than
	 * propagated.
	 */
	private ScreenXml makeScreenXml(String xml) {
		ScreenXml result = null;
		if (xml != null) {
			try {
				result = new ScreenXml(xml);
			} catch (SAXException e) {
				logger.error(e.getMessage(), e);
			}
		}
		return result;
	}

}
