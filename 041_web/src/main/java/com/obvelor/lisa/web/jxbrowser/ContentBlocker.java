package com.obvelor.lisa.web.jxbrowser;

import com.teamdev.jxbrowser.events.NavigationAdapter;
import com.teamdev.jxbrowser.events.NavigationEvent;
import com.teamdev.jxbrowser.events.NavigationFinishedEvent;

/**
 * A navigation listener that stops any navigation started after a page has finished loading.
 */
public class ContentBlocker extends NavigationAdapter{
	/**
	 * Set once a page finishes loading, and cleared by reset.
	 */
	private boolean enabled;
	
	@Override
	public void navigationFinished(NavigationFinishedEvent event) {
		enabled = true;
	}
	@Override
	public void navigationStarted(NavigationEvent event){
		// After the first page has loaded, any later navigation is stopped, which keeps the
		// rendered content fixed.
		if (enabled)
			event.getBrowser().stop();
	}
	public void reset(){
		enabled = false;
	}
}
