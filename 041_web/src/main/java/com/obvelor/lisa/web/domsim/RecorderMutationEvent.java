package com.obvelor.lisa.web.domsim;

import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.web.DOMSearchSpecBuilder;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;
import com.obvelor.util.html.HTML_Tag;

import java.io.PrintWriter;
import java.util.LinkedList;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.MutationEvent;

/**
 * Records attribute changes on INPUT elements as target spec plus attribute name and new value.
 */
public class RecorderMutationEvent
	extends DOMEventRecord
{
	// specifier to find and event's target
	private String targetSpec;

	// attribute and new value
	private String attrib;
	private String newvalue;

	// Various tags
	private static final String TARGET_TAG	= "target";
	private static final String ATTRIB_TAG	= "attrib";
	private static final String VALUE_TAG	= "value";

	// can ignore this one?
	protected static boolean canIgnore(MutationEvent me)
	{
		String et = StrUtil.safeString(me.getType());
		Node tar = (Node)me.getTarget();
		// Kept only when the target is an INPUT node (any case) and the type is DOMAttrModified.
		return 	tar==null || 
			!tar.getNodeName().equalsIgnoreCase("INPUT") ||
			!et.equals("DOMAttrModified");
	}

	// read in an event
	protected void readEvent(Document doc, Event event)
	{
		// assume mutation event
		MutationEvent me = (MutationEvent)event;

		// build target spec
		targetSpec = DOMSearchSpecBuilder.buildSpec(doc.getDocumentElement(),(Node)me.getTarget());

		// attribute
		attrib = me.getAttrName();
		newvalue = me.getNewValue();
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
		XMLUtils.streamTagAndChild(pw,ATTRIB_TAG,StrUtil.safeString(attrib));
		XMLUtils.streamTagAndChild(pw,VALUE_TAG, StrUtil.safeString(newvalue));
	}

	// XML support
	protected void readSubXML(Element el)
	{
		targetSpec 	= StrUtil.safeString(XMLUtils.findChildGetItsText(el,TARGET_TAG));
		attrib		= StrUtil.safeString(XMLUtils.findChildGetItsText(el,ATTRIB_TAG));
		newvalue	= StrUtil.safeString(XMLUtils.findChildGetItsText(el,VALUE_TAG));
	}

	// set the target specifier
	public void setTarget(String target)
	{
		targetSpec = target;
	}

	// set the attribute and value
	public void setAction(String action)
	{
		// Expects text like name="value"; anything that does not parse to exactly one attribute
		// leaves the record unchanged.
		Map m = HTML_Tag.makeAttributes(new StringBuffer(action));
		if (m.size()!=1)
			return;
		Map.Entry me = (Map.Entry)m.entrySet().iterator().next();
		attrib = (String)me.getKey();
		newvalue = (String)me.getValue();
	}

	// get the target specifier
	public String getTarget()
	{
		return targetSpec;
	}

	// get the action section
	public String getAction()
	{
		// Nulls are normalised in the fields themselves, so after this call getAttribute never
		// returns null.
		attrib = StrUtil.safeString(attrib);
		newvalue = StrUtil.safeString(newvalue);
		StringBuffer sb = new StringBuffer(128);
		// Example: attrib value and newvalue abc give value="abc", the form setAction parses back.
		sb.append(attrib).append("=\"");
		sb.append(newvalue).append("\"");
		String action = sb.toString();
		return action;
	}

	// the only reason we need this
	private String getAttribute()
	{
		return attrib;
	}

	// smarter event recorder
	public void recordEvent(LinkedList events)
	{
		// can we remove a last event?
		if (events.size()>0)
		{
			DOMEventRecord der = (DOMEventRecord)events.getLast();
			if (der instanceof RecorderMutationEvent)
			{
				RecorderMutationEvent mut = (RecorderMutationEvent)der;
				// Consecutive changes to the same attribute of the same target collapse into the
				// latest one, e.g. typing several characters leaves one record; getTarget on the
				// previous record must not be null.
				if (mut.getTarget().equals(targetSpec) && mut.getAttribute().equals(attrib))
					events.removeLast();
			}
		}

		// add this to the list
		events.addLast(this);
	}
}
