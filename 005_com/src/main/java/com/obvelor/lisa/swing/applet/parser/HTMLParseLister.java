/*
 * Receives callbacks from the Swing HTML parser and builds one AppletInfo for each APPLET element.
 * A start tag creates the current AppletInfo and fills it from the tag's attributes. PARAM tags
 * seen inside the applet add name/value pairs to it, and the end tag appends it to the list that
 * getAppletInfos returns. The startApplet flag and the appletInfo field carry state from one
 * callback to the next, so the callbacks must come in document order from a single parse.
 */
package com.obvelor.lisa.swing.applet.parser;

import java.util.ArrayList;
import java.util.List;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;

class HTMLParseLister extends HTMLEditorKit.ParserCallback {
	/**
	 * True between an APPLET start tag and its end tag; PARAM tags outside that span are ignored.
	 */
	boolean startApplet = false;
	private List appletInfos = new ArrayList();
	private AppletInfo appletInfo = null;

	public void handleStartTag(HTML.Tag t, MutableAttributeSet a, int pos) {
		if (t.equals(HTML.Tag.APPLET)) {
			startApplet = true;
			appletInfo = new AppletInfo();
			appletInfo.setCode((String) a.getAttribute(HTML.Attribute.CODE));
			appletInfo
					.setCodebase((String) a.getAttribute(HTML.Attribute.CODEBASE));
			appletInfo.setAlign((String) a.getAttribute(HTML.Attribute.ALIGN));
			// A missing or non-numeric HEIGHT falls back to 100, because Integer.parseInt(null)
			// also throws NumberFormatException. WIDTH does the same below, while VSPACE and
			// HSPACE fall back to 0.
			try {
				appletInfo.setHeight(Integer.parseInt((String) a
						.getAttribute(HTML.Attribute.HEIGHT)));
			} catch (NumberFormatException nex) {
				appletInfo.setHeight(100);
			}
			try {
				appletInfo.setWidth(Integer.parseInt((String) a
						.getAttribute(HTML.Attribute.WIDTH)));
			} catch (NumberFormatException nex) {
				appletInfo.setWidth(100);
			}
			try {
				appletInfo.setVspace(Integer.parseInt((String) a
						.getAttribute(HTML.Attribute.VSPACE)));
			} catch (NumberFormatException nex) {
				appletInfo.setVspace(0);
			}
			try {
				appletInfo.setHspace(Integer.parseInt((String) a
						.getAttribute(HTML.Attribute.HSPACE)));
			} catch (NumberFormatException nex) {
				appletInfo.setHspace(0);
			}

		}
	}

	public void handleSimpleTag(HTML.Tag t, MutableAttributeSet a, int pos) {
		String key, value;
		// PARAM is an empty element, so the parser reports it here rather than in handleStartTag.
		// A parameter that lacks either NAME or VALUE is dropped.
		if (t.equals(HTML.Tag.PARAM) && startApplet) {
			key = (String) a.getAttribute(HTML.Attribute.NAME);
			value = (String) a.getAttribute(HTML.Attribute.VALUE);
			if (null != key && null != value)
				appletInfo.addParam(key, value);
		}
	}

	public void handleEndTag(HTML.Tag t, int pos) {
		// The end tag adds the current AppletInfo and then clears it, so a second stray end tag
		// adds nothing.
		if (t.equals(HTML.Tag.APPLET)) {
			startApplet = false;
			if (null != appletInfo)
				appletInfos.add(appletInfo);
			appletInfo = null;
		}
	}

	public List getAppletInfos() {
		return appletInfos;
	}
}
