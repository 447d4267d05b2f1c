package com.obvelor.lisa.web.domsim;

import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;

/**
 * Listens on one event target and collects filtered event records for a single page session.
 */
public class DOMRecorder
	implements EventListener
{
	// Shortcut to logger
	protected static Logger log = LoggerFactory.getLogger(DOMRecorder.class);

	// currently processing document
	private Document doc;

	// currently processing element
	private EventTarget et;
	
	// list of events processed/processing
	private LinkedList events = new LinkedList();

	// attach listeners
	public void startRecording(Document doc, EventTarget et)
	{
		this.doc = doc;
		this.et = et;
		// A null type is passed as the event type; with useCapture false the listener sees events
		// during target and bubble phases.
		et.addEventListener(null,this,false);
	}

	// get events in this session
	public List getEventList()
	{
		return events;
	}

	// stop recording
	public List stopRecording()
	{
		// The listener is removed first so no event lands in the list after it is returned.
		forgetAboutThisPage();
		return getEventList();
	}

	// handle an event
	public void handleEvent(Event event)
	{
		DOMEventRecord der = DOMEventRecord.factory(doc,event);
		if (der==null)
			return;
		der.recordEvent(events);
	}

	private void forgetAboutThisPage()
	{
		et.removeEventListener(null,this,false);
		// The target is kept but the document released; startRecording must be called again before
		// new events are handled.
		doc = null;
	}
}
