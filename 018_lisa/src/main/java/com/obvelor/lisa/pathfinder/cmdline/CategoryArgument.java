/*
 * Command-line argument named "category" whose text becomes an integer category via
 * PathfinderHelper.toCategory, which both validate and asObject call on the same text.
 */
package com.obvelor.lisa.pathfinder.cmdline;

import com.obvelor.lisa.pathfinder.ModulePathfinder;
import com.obvelor.lisa.pathfinder.PathfinderHelper;
import com.obvelor.util.CmdLineArgument;

public class CategoryArgument extends CmdLineArgument<Integer> {
	public CategoryArgument() {
		super(' ', "category", ModulePathfinder.resources.get("pathfinder.command.line.category.word"), ModulePathfinder.resources
				.get("pathfinder.command.line.category"));
	}

	/* (non-Javadoc)
	 * @see com.obvelor.util.CmdLineArgument#validate(java.lang.String)
	 */
	public String validate(String value) {
		int res = PathfinderHelper.toCategory(value);
		// Zero or a negative result counts as invalid and returns the localized error message,
		// while null signals that the value is accepted.
		return (res > 0 ? null : ModulePathfinder.resources.get("pathfinder.CategoryArgument.error"));
	}

	/* (non-Javadoc)
	 * @see com.obvelor.util.CmdLineArgument#asObject(java.lang.String)
	 */
	@Override
	public Integer asObject(String txt) {
		return new Integer(PathfinderHelper.toCategory(txt));
	}
}
