package com.obvelor.lisa.gui;

import com.obvelor.lisa.web.ViewerSelectInfo;

/**
 * The viewer of an HTML response (a web page view); the web module makes it
 * (HttpWebHelper.createViewHTMLResults).
 */
public abstract class ViewHTMLResults extends ViewResultsPanel {

	public ViewHTMLResults(ViewResultMasterPanel mp) {
		super(mp);
	}

	/** the HTML shown */
	public abstract String getContent();

	/** Something was selected in the page shown. */
	public abstract void handleSelectChange(ViewerSelectInfo event);

	/** The page is loaded anew into the web view the next time it is displayed. */
	public abstract void forceWebViewReset();
}
