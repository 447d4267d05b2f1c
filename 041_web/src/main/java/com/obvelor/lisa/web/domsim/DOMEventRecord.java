package com.obvelor.lisa.web.domsim;

import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.web.ModuleHTTPWeb;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.MouseEvent;
import org.w3c.dom.events.MutationEvent;

/**
 * Base for one recorded DOM event; subclasses capture it, persist it as XML and expose target and
 * action strings for editing.
 */
public abstract class DOMEventRecord
{
	// logging shortcut for all
	protected static Logger log = LoggerFactory.getLogger(DOMEventRecord.class);

	
	// XML tags for persistence
	private static final String DOMEVENTS_TAG = "DOMEvents";
	private static final String DOMEVENT_TAG  = "DOMEvent";
	private static final String EVTYPE_TAG    = "type";


	// static factory method to create a record for a DOM event
	public static DOMEventRecord factory(Document doc, Event event)
	{
		// instance
		DOMEventRecord er = null;

		// let's do it
		if (event instanceof MouseEvent)
		{
			// mouse event
			if (RecorderMouseEvent.canIgnore((MouseEvent)event))
				return null;
			er = new RecorderMouseEvent();
		}
		else if (event instanceof MutationEvent)
		{
			// mutation event
			if (RecorderMutationEvent.canIgnore((MutationEvent)event))
				return null;
			er = new RecorderMutationEvent();
		}
		else
		{
			// unknown... ignore
			if (log.isDebugEnabled())
			log.debug("Unknown event type, ignoring: {}",event.toString());
			// Only mouse and mutation events are recorded; anything else yields null, which
			// callers must treat as "skip".
			return null;
		}

		// get the record from the event
		er.readEvent(doc,event);

		// done
		return er;
	}


	// default record behavior.  most subclasses will want to override this to be smart
	public void recordEvent(LinkedList events)
	{
		// Appends in arrival order, so the list replays as a time sequence; subclasses may merge
		// with the last entry instead.
		events.addLast(this);
	}

	// interface to read an event instance
	protected abstract void readEvent(Document doc, Event event);

	// interface to replay an event
	public abstract void replayEvent(Document doc)
		throws LisaException;

	// interface to write specific XML instructions
	protected abstract void writeSubXML(PrintWriter pw);

	// interface to read specific XML instructions
	protected abstract void readSubXML(Element el);

	// set the target specifier
	public abstract void setTarget(String target);

	// set the action section
	public abstract void setAction(String action);

	// get the target specifier
	public abstract String getTarget();

	// get the action section
	public abstract String getAction();


	// write out a list of events as XML
	public static void writeXML(PrintWriter pw, List events)
	{
		XMLUtils.streamOpenTag(pw,DOMEVENTS_TAG);
		for(Iterator i=events.iterator();i.hasNext();)
		{
			DOMEventRecord der = (DOMEventRecord)i.next();
			XMLUtils.streamOpenTag(pw,DOMEVENT_TAG);
			// The concrete class name is stored so readXML can recreate the same subclass;
			// renaming or moving a subclass breaks saved files.
			XMLUtils.streamTagAndChild(pw,EVTYPE_TAG,der.getClass().getName());
			// Subclass content goes inside the DOMEvent element, after the type child.
			der.writeSubXML(pw);
			XMLUtils.streamCloseTag(pw,DOMEVENT_TAG);
		}
		XMLUtils.streamCloseTag(pw,DOMEVENTS_TAG);
	}

	// read in a list of events as XML
	public static List readXML(Element parent)
		throws TestDefException
	{
		try
		{
			LinkedList ll = new LinkedList();
			// A parent without a DOMEvents element gives an empty list, not an error.
			Element doep = XMLUtils.findChildElement(parent,DOMEVENTS_TAG);
			if (doep==null)
				return ll;
			List nodes = XMLUtils.getChildNodeList(doep,DOMEVENT_TAG);
			for(Iterator i=nodes.iterator();i.hasNext();)
			{
				Element e = (Element)i.next();
				String typ = XMLUtils.findChildGetItsText(e,EVTYPE_TAG);
				// Loaded through the environment class loader so the stored class name resolves
				// there; the class needs a public no-argument constructor for newInstance.
				Class cls = Class.forName(typ, true, Environment.getClassLoader());
				DOMEventRecord der = (DOMEventRecord)cls.newInstance();
				der.readSubXML(e);
				ll.add(der);
			}
			return ll;
		}
		catch(Exception ex)
		{
			// Any failure, including an unknown class name or a cast to a non-record type, is
			// wrapped as a TestDefException carrying the cause message.
			throw new TestDefException(ModuleHTTPWeb.resources.get("autogen.web.domsim.DOMEventRecord.str.0",new String[]{ex.getMessage()}),ex);
		}
	}

}
