package com.obvelor.lisa.gui;

import java.awt.Desktop;
import java.net.URI;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Opens a page in the system's default browser (run on its own thread, since starting the browser
 * may take a while).
 */
class LaunchBrowserThread implements Runnable {

	private static final Log cat = LogFactory.getLog(LaunchBrowserThread.class);

	private final String pageURL;

	LaunchBrowserThread(String pageURL) {
		this.pageURL = pageURL;
	}

	public void run() {
		try {
			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
				Desktop.getDesktop().browse(new URI(pageURL));
			} else {
				cat.error("No default browser to open " + pageURL);
			}
		} catch (Exception e) {
			cat.error("Could not open " + pageURL + " in the default browser", e);
		}
	}
}
