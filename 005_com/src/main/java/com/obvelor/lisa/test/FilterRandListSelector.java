package com.obvelor.lisa.test;

import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Picks one element at random from a list in the page: the inner tags inside the n-th outer tag
 * (counted in the document), optionally only those whose filter attribute has the filter value,
 * and stores an attribute of it (its text when no attribute is named) in the property.
 */
public class FilterRandListSelector extends FilterBaseImpl {

	private String outerTag;
	private int outerTagN = 1;
	private String innerTag;
	private String filterAttrib;
	private String filterValue;
	private String attrib;
	private String prop;

	public String getTypeName() {
		return getClass().getSimpleName();
	}

	public ParameterList getParameters() {
		ParameterList pl = new ParameterList();
		pl.addParameter(new Parameter(TAG_PARAM_DESC, "outertag", outerTag, String.class));
		pl.addParameter(new Parameter(TAGN_PARAM_DESC, "outtertagn", String.valueOf(outerTagN), String.class));
		pl.addParameter(new Parameter(TAG_PARAM_DESC, "innertag", innerTag, String.class));
		pl.addParameter(new Parameter(ATTRIB_PARAM_DESC, "filterattrib", filterAttrib, String.class));
		pl.addParameter(new Parameter(DEFAULT_PARAM_DESC, "filtervalue", filterValue, String.class));
		pl.addParameter(new Parameter(ATTRIB_PARAM_DESC, "attrib", attrib, String.class));
		pl.addParameter(new Parameter(PROP_PARAM_DESC, PROP_PARAM, prop, TestExec.PROPERTY_PARAM_TYPE));
		return pl;
	}

	public void initialize(ParameterList pl) {
		outerTag = pl.getParameterValue("outertag");
		outerTagN = StrUtil.safeIntValue(pl.getParameterValue("outtertagn"), 1);
		innerTag = pl.getParameterValue("innertag");
		filterAttrib = pl.getParameterValue("filterattrib");
		filterValue = pl.getParameterValue("filtervalue");
		attrib = pl.getParameterValue("attrib");
		prop = pl.getParameterValue(PROP_PARAM);
	}

	public void initialize(Element e) throws TestDefException {
		initialize(new ParameterList(e));
		if (StrUtil.isEmpty(outerTag) || StrUtil.isEmpty(innerTag) || StrUtil.isEmpty(prop))
			throw new TestDefException(getClass().getSimpleName() + ": outertag, innertag and prop are needed", null);
	}

	public boolean subPreFilter(TestExec ts) throws TestRunException {
		return false;
	}

	public boolean subPostFilter(TestExec ts) throws TestRunException {
		if (getValueToFilter(ts) == null)
			return false;
		Document doc = getLastResponseAsDocument(ts);
		List<Element> outers = XMLUtils.getChildNodeList(doc.getDocumentElement(), outerTag, false);
		if (outerTagN < 1 || outerTagN > outers.size()) {
			ts.setStateValue(prop, "");
			return false;
		}
		List<Element> hits = new ArrayList<Element>();
		for (Element e : XMLUtils.getChildNodeList(outers.get(outerTagN - 1), innerTag, false)) {
			if (StrUtil.isEmpty(filterAttrib) || StrUtil.safeString(filterValue).equals(e.getAttribute(filterAttrib)))
				hits.add(e);
		}
		if (hits.isEmpty()) {
			ts.setStateValue(prop, "");
			return false;
		}
		Element pick = hits.get(ThreadLocalRandom.current().nextInt(hits.size()));
		ts.setStateValue(prop, StrUtil.isEmpty(attrib) ? XMLUtils.getChildText(pick) : pick.getAttribute(attrib));
		return false;
	}
}
