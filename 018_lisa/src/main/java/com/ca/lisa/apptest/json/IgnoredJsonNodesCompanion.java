package com.ca.lisa.apptest.json;

import com.obvelor.lisa.pathfinder.ModulePathfinder;
import com.obvelor.lisa.test.CompanionInterface;
import com.obvelor.lisa.test.SimpleCompanion;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Companion naming the JSON nodes that the JSON assertions of the test ignore. A name is a JSON
 * path whose array indexes are dots, such as "$.items..id" for the id of every item.
 */
public class IgnoredJsonNodesCompanion extends SimpleCompanion {

	private static final long serialVersionUID = 1L;

	private static final String IGNORED_NAMES = "ignoredNamesList";

	public void setIgnoredNamesList(String[] names) {
		String value = names == null ? "" : String.join("\n", names);
		Parameter p = getParameters().getParameter(IGNORED_NAMES);
		if (p == null) {
			getParameters().addParameter(new Parameter(IGNORED_NAMES, IGNORED_NAMES, value));
		} else {
			p.setValue(value);
		}
	}

	public String[] getIgnoredNamesList() {
		Parameter p = getParameters().getParameter(IGNORED_NAMES);
		if (p == null || StrUtil.isEmpty(p.getValue())) {
			return new String[0];
		}
		return p.getValue().split("\n");
	}

	/**
	 * @return the names ignored by the companions of the running test
	 */
	static List<String> getIgnoredNames(TestExec ts) {
		List<String> names = new ArrayList<String>();
		if (ts != null && ts.getTestCase() != null) {
			for (CompanionInterface c : ts.getTestCase().getCompanions()) {
				if (c instanceof IgnoredJsonNodesCompanion) {
					for (String name : ((IgnoredJsonNodesCompanion) c).getIgnoredNamesList()) {
						names.add(name.trim());
					}
				}
			}
		}
		return names;
	}

	@Override
	public String getTypeName() {
		return ModulePathfinder.resources.get("com.ca.lisa.apptest.json.IgnoredJsonNodesCompanion.name");
	}

	@Override
	protected void testStarting(ParameterList params, TestExec ts) {
	}

	@Override
	protected void testEnded(ParameterList params, TestExec ts) {
	}
}
