package com.obvelor.lisa.web.domsim;

import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.web.DOMSearchSpecBuilder;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.MouseEvent;

/**
 * Records only click events, storing a search spec that locates the clicked node from the document
 * root.
 */
public class RecorderMouseEvent
	extends DOMEventRecord
{
	// specifier to find and event's target
	private String targetSpec;

	// Various tags
	private static final String TARGET_TAG	= "target";

	// can ignore this one?
	protected static boolean canIgnore(MouseEvent me)
	{
		String et = me.getType();
		// Everything but "click" is dropped; getType must not be null here.
		return !et.equals("click");
	}

	// read in an event
	protected void readEvent(Document doc, Event event)
	{
		// assume mouse event
		MouseEvent me = (MouseEvent)event;

		// target node
		Node t = (Node)me.getRelatedTarget();
		// The related target is preferred when present; the event target is the fallback.
		if (t==null)
			t = (Node)me.getTarget();
		if (t==null)
		{
			// halt and catch fire.  No target
			log.info("We have to target to associate.  Go figure");
			// Without any target an empty spec is stored, so the record still serialises.
			targetSpec = "";
			return;
		}

		// build target spec
		targetSpec = DOMSearchSpecBuilder.buildSpec(doc.getDocumentElement(),t);
	}

	// replays this event
	public void replayEvent(Document doc)
		throws LisaException
	{
		// TODO: implement
	}

	// XML support
	protected void writeSubXML(PrintWriter pw)
	{
		XMLUtils.streamTagAndChild(pw,TARGET_TAG,StrUtil.safeString(targetSpec));
	}

	// XML support
	protected void readSubXML(Element el)
	{
		targetSpec = StrUtil.safeString(XMLUtils.findChildGetItsText(el,TARGET_TAG));
	}

	// set target and action
	public void setTarget(String target)
	{
		targetSpec = target;
	}

	// set target and action
	public void setAction(String action)
	{
		// no action to set
	}

	// get the target specifier
	public String getTarget()
	{
		return targetSpec;
	}

	// get the action section
	public String getAction()
	{
		// The action is fixed, so setAction has nothing to keep.
		return "click";
	}
	
}
