package com.obvelor.lisa.kiosk.components;

/**
 * General screen class for user interactions. The screen does a very poor man's version of layout. Generally, what I
 * do is define the LINES array, which defines the layout for the screen. activated() should be where actions you as a
 * screen developer would like done at activation are done. Also create helper classes for base classes that contain a
 * good amount of screen info.
 */
class Screen {

	public static final int SCREEN_WIDTH = 40;

	/**
	 * Two 20-character fields fill the 40-character width; longer text is not cut, so the line
	 * grows.
	 */
	private static final String FORMAT_TWOCOLUMN = "%-20s%20s";
	/**
	 * Padding to the screen width is already done by center, so this only pads null or short
	 * results.
	 */
	private static final String FORMAT_CENTER = "%40s";
	private static final String FORMAT_LEFT = "%-40s";
	private static final String FORMAT_RIGHT = "%40s";

	/**
	 * Formats a string as a two column set of lines. Takes up the entire 40 char field.
	 * 
	 * @param first
	 *            the first column.
	 * @param second
	 *            the second column.
	 * @return the created string.
	 */
	protected static String formatTwoColumns(String first, String second) {
		return String.format(FORMAT_TWOCOLUMN, first, second);
	}

	/**
	 * Formats the single content to center itself.
	 * 
	 * @param toCenter
	 *            the string to center.
	 * @return the formatted string.
	 */
	protected static String formatCenter(String toCenter) {
		return String.format(FORMAT_CENTER, center(toCenter, SCREEN_WIDTH, " "));
	}

	// pads the string on both sides to the given size; returns it unchanged if null or already long enough
	private static String center(String s, int size, String pad) {
		// Text at least as wide as the width is returned as is, with no cutting.
		if (s == null || size <= s.length())
			return s;

		StringBuilder sb = new StringBuilder();
		// The odd space goes on the right: "abc" at width 40 gets 18 spaces before and 19 after.
		for (int i = 0; i < (size - s.length()) / 2; i++) {
			sb.append(pad);
		}
		sb.append(s);
		while (sb.length() < size) {
			sb.append(pad);
		}
		return sb.toString();
	}

	/**
	 * Formats the single column to start at the left of the field.
	 * 
	 * @param toLeft
	 *            the string to left justify.
	 * @return the formatted string.
	 */
	protected static String formatLeftColumn(String toLeft) {
		return String.format(FORMAT_LEFT, toLeft);
	}

	/**
	 * Formats for the string to justify at the right of the field.
	 * 
	 * @param toRight
	 *            the string to right justify.
	 * @return the formatted string.
	 */
	protected static String formatRightColumn(String toRight) {
		return String.format(FORMAT_RIGHT, toRight);
	}

	/**
	 * Creates the empty array of strings, representing a screen.
	 * 
	 * @return the empty lines to display.
	 */
	protected static String[] createEmptyLines() {
		// Sixteen slots map to console lines 1 to 16.
		return new String[16];
	}

	protected ATM atm;
	private String[] lines;

	Screen() {
		this(createEmptyLines());
	}

	protected Screen(String[] lines) {
		this.lines = lines;
	}

	void activate(ATM atm, Console console) {
		this.atm = atm;
		// Console lines are numbered from 1, so slot i is shown on line i+1.
		for (int loop = 0; loop < lines.length; loop++) {
			String line = lines[loop];
			int index = loop + 1;
			// Only non-null lines are centered, but every line is set, so a null slot blanks its
			// console line.
			if (line != null) {
				console.centerJustify(index);
			}
			console.setText(line, index);
		}
		// activated runs after the static lines are drawn, so it can overwrite them.
		activated();
	}

	/**
	 * To be implemented by subclasses to do on activation actions.
	 */
	protected void activated() {
		// default no-op
	}

	/**
	 * To be implemented by subclasses to do left button 1 specific actions. Default is no-op.
	 */
	void handleLeftButton1() {
		// default no-op
	}

	/**
	 * To be implemented by subclasses to do left button 2 specific actions. Default is no-op.
	 */
	void handleLeftButton2() {
		// default no-op
	}

	/**
	 * To be implemented by subclasses to do left button 3specific actions. Default is no-op.
	 */
	void handleLeftButton3() {
		// default no-op
	}

	/**
	 * To be implemented by subclasses to do left button 4specific actions. Default is no-op.
	 */
	void handleLeftButton4() {
		// default no-op
	}

	/**
	 * To be implemented by subclasses to do right button 1 specific actions. Default is no-op.
	 */
	void handleRightButton1() {
		// default no-op
	}

	/**
	 * To be implemented by subclasses to do right button 2 specific actions. Default is no-op.
	 */
	void handleRightButton2() {
		// default no-op
	}

	/**
	 * To be implemented by subclasses to do right button 3 specific actions. Default is no-op.
	 */
	void handleRightButton3() {
		// default no-op
	}

	/**
	 * To be implemented by subclasses to do right button 4 specific actions. Default is no-op.
	 */
	void handleRightButton4() {
		// default no-op
	}
}
