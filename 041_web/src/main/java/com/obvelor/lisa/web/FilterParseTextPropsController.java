/*
 * Editor controller for a filter whose "param" parameter holds expression text; it reports the
 * property keys that text sets and writes the text as XML, both through
 * FilterParseOutByExpression.
 */
package com.obvelor.lisa.web;

import com.obvelor.lisa.editor.FilterController;
import com.obvelor.lisa.test.FilterParseOutByExpression;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;

import java.io.PrintWriter;
import java.util.Collection;

public class FilterParseTextPropsController extends FilterController {

	@Override
	public Collection getPropertiesReferenced() {
		Collection c = super.getPropertiesReferenced();
		return c;
	}

	@Override
	public Collection getPropertiesSet() {
		Collection c = super.getPropertiesSet();

		ParameterList pl = getParameters();
		String re = pl.getParameterValue("param");
		// An empty parameter or no parsed strings returns the superclass's collection unchanged.
		if (StrUtil.isEmpty(re))
			return c;
		// Keys need to be found within strings items like: 12${html/head/meta[equiv=content-type].charset}34
		String[] strings = FilterParseOutByExpression.readParamsStr(re);
		if (strings == null || strings.length == 0)
			return c;

		for (int i = 0; i < strings.length; i++) {
			String s = strings[i];
			// Every parsed string is passed with the same collection c, so keys from all strings
			// end up in the one result.
			TestExec.getKeysFromString(c, s);
		}
		return c;
	}

	public void writeSubXML(PrintWriter ps) {
		ParameterList pl = getParameters();
		String re = pl.getParameterValue("param");
		FilterParseOutByExpression.writeXML(ps, re);
	}

}
