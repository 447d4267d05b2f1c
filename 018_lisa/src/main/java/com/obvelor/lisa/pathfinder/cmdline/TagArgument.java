/*
 * Command-line argument named "tag" whose text is split into a name and a value at the first '='
 * by the nested Pair type.
 */
package com.obvelor.lisa.pathfinder.cmdline;

import com.obvelor.lisa.pathfinder.ModulePathfinder;
import com.obvelor.util.CmdLineArgument;

public final class TagArgument extends CmdLineArgument<TagArgument.Pair> {
	
	public static final class Pair {
		
		private String name;
		private String value;

		Pair(final String text) {
			super();
			// Splits at the first '=' only, so "a=b=c" gives name "a" and value "b=c", text
			// without '=' gives the whole text as name and a null value, and "=x" gives an empty
			// name.
			final int idx = text.indexOf('=');
			this.name = (idx < 0 ? text : text.substring(0, idx));
			this.value = (idx < 0 ? null : text.substring(idx + 1));
		}

		public String getName() {
			return name;
		}

		public String getValue() {
			return value;
		}
		
	}

	public TagArgument() {
		super(' ', "tag", ModulePathfinder.resources.get("pathfinder.command.line.tag.word"), ModulePathfinder.resources
				.get("pathfinder.command.line.tag"));
	}

	@Override
	public Pair asObject(final String txt) {
		return new Pair(txt);
	}
}
