package com.obvelor.lisa.asset.ui.rules;

/**
 * What is put between two parameters in an editor grid: nothing, a line, or a title bar, which may
 * carry its own title.
 */
public final class GridSeparator {

	/** Nothing. */
	public static final GridSeparator NONE = new GridSeparator("NONE", null);
	/** A line. */
	public static final GridSeparator LINE = new GridSeparator("LINE", null);
	/** A title bar (a line, with the separator name when there is one). */
	public static final GridSeparator TITLE_BAR = new GridSeparator("TITLE_BAR", null);
	/** Nothing, and no rule after this one may put anything either. */
	public static final GridSeparator HIDE = new GridSeparator("HIDE", null);

	private final String kind;

	private final String title;

	private GridSeparator(String kind, String title) {
		this.kind = kind;
		this.title = title;
	}

	/**
	 * @return a title bar showing the title.
	 */
	public static GridSeparator titleBar(String title) {
		return new GridSeparator(TITLE_BAR.kind, title);
	}

	/**
	 * @return whether this is a title bar (with or without own title).
	 */
	public boolean isTitleBar() {
		return TITLE_BAR.kind.equals(kind);
	}

	/**
	 * @return whether anything is shown.
	 */
	public boolean isVisible() {
		return this != NONE && this != HIDE;
	}

	/**
	 * @return the own title of a title bar, or null.
	 */
	public String getTitle() {
		return title;
	}

	public String toString() {
		return title == null ? kind : kind + "(" + title + ")";
	}
}
