package com.obvelor.lisa.editor;

/**
 * One type offered in a chooser: its class name, shown name and explanation.
 */
public class FullTypeExplain {

	private final String type;
	private final String name;
	private final String explain;

	public FullTypeExplain(String type, String name, String explain) {
		this.type = type;
		this.name = name;
		this.explain = explain;
	}

	/** Class name of the type. */
	public String getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public String getExplain() {
		return explain;
	}

	public String toString() {
		return name;
	}
}
