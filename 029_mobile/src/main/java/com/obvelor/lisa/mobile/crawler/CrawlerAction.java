/*
 * Represents one crawler step: a gesture template bound to a page, an optional view-source element
 * and concrete parameters. The template turns the parameters into a parameter string, which is
 * used for display and to build a Gesture. Equality is computed from toString. Actions built
 * separately, such as those ActionContext checks against a page's outbound links and local
 * actions, therefore match when their verb, template and parameters print the same. writeXML and
 * loadAction form a round trip through the attributes of an action element.
 */
package com.obvelor.lisa.mobile.crawler;

import com.obvelor.lisa.mobile.appium.Verb;
import com.obvelor.lisa.mobile.appium.gestures.Gesture;
import com.obvelor.lisa.mobile.utils.XmlWriter;
import com.obvelor.lisa.mobile.utils.xml.DOMTraversal;

import java.io.PrintWriter;

import org.w3c.dom.Element;

public class CrawlerAction {

	final GestureTemplate	gestureTemplate;
	final GestureParameters	parameters;
	final UIPage			page;
	final Element			viewSource;

	static final String ROOT_TAG 		= "action";
	public static final String VERB_ATTR 		= "verb";
	public static final String TEMPLATE_ATTR 	= "template";
	public static final String PATH_ATTR 		= "path";
	public static final String VALUE_ATTR 		= "value";
	public static final String POINT_ATTR 		= "point";


	public CrawlerAction(GestureTemplate template,
			UIPage page, Element viewSource, GestureParameters params) {

		this.gestureTemplate = template;
		this.page		= page;
		this.viewSource 	= viewSource;
		this.parameters 	= params;
	}

	public Element getViewSource() {

		return viewSource;
	}


	public String getVerb() {

		return gestureTemplate.getVerb().toString();
	}


	public String getTemplateVerb() {

		return gestureTemplate.getName();
	}


	public Verb getVerbEnum() {

		return gestureTemplate.getVerb();
	}


	public String getPath() {

		return parameters == null ? null : parameters.getXPath();
	}


	public boolean hasParams() {

		return gestureTemplate.hasParams();
	}


	public String getParams() {

		return gestureTemplate.getParams(parameters);
	}


	public Gesture getGesture() {

		Verb verb = gestureTemplate.getVerb();
		// getParams returns null when a template expression evaluates to null, and that null is
		// passed on to Gesture.fromVerbAction.
		Gesture gesture = Gesture.fromVerbAction(verb, getParams());
		return gesture;
	}


	/**
	 * @return String representation of the crawler's Action object
	 */
	public String getActionString() {

		if (!hasParams()) 
			return getVerb();

		return getVerb() + " " + getParams();
	}


	@Override
	public int hashCode() {

		// Hashes the same string that equals compares, keeping hashCode consistent with equals.
		return toString().hashCode();
	}


	@Override
	public boolean equals(Object o) {

		return o != null 
				&& o instanceof CrawlerAction 
				&& o.toString().equals(this.toString());
	}


	@Override
	public String toString() {

		// Without '!' expressions only the verb identifies the action, so parameters such as a
		// target xpath do not tell two such actions apart.
		if (!hasParams()) 
			return getVerb();

		// Uses the raw template text rather than the evaluated parameters; page and viewSource
		// play no part in equality.
		return gestureTemplate + " " + parameters;
	}


	public void writeXML(PrintWriter pw) {

		writeXML(new XmlWriter(pw));
	}


	public void writeXML(XmlWriter xml) {

		// The verb attribute holds the template name, which may be a custom name rather than the
		// verb, so loadAction can find the same template again.
		xml.leafTag(ROOT_TAG,
				VERB_ATTR,		getTemplateVerb(),
				TEMPLATE_ATTR,	gestureTemplate.getTemplate(),
				PATH_ATTR,		getPath(),
				VALUE_ATTR,		parameters.getValue(),
				POINT_ATTR,		parameters.getLocationString());
	}


	static CrawlerAction loadAction(UIPage source, Element xml) {

		String verb				= DOMTraversal.getAttributeOrNull(xml, VERB_ATTR);
		String paramTemplate	= DOMTraversal.getAttributeOrNull(xml, TEMPLATE_ATTR);
		String path = DOMTraversal.getAttributeOrNull(xml, PATH_ATTR);
		String value = DOMTraversal.getAttributeOrNull(xml, VALUE_ATTR);
		String point = DOMTraversal.getAttributeOrNull(xml, POINT_ATTR);

		GestureTemplate template = GestureTemplateMap.getInstance().find(verb, paramTemplate);

		GestureParameters parameters = new GestureParameters(source.getScreenXml());
		parameters.setXPath(path);
		parameters.setValue(value);
		parameters.setLocation(point);

		// The view-source element is not stored in the XML, so a loaded action always carries a
		// null view source.
		return new CrawlerAction(template, source, null, parameters);
	}
}
