package com.obvelor.lisa.web;

/**
 * Holds selection info for viewer
 */
public class ViewerSelectInfo {
	private ViewerSupport viewer;
	private int start;
	private int end;
	private String tagName;
	private int count;

	/**
	 * @param viewer the view support
	 * @param start start selection
	 * @param end end selection
	 * @param tagName the tag
	 * @param count the count
	 */
	public ViewerSelectInfo(ViewerSupport viewer, int start, int end, String tagName, int count) {
		// A start or end of -1 means no source position. WebHTMLComparisonEditor ignores such
		// selections.
		this.viewer = viewer;
		this.start = start;
		this.end = end;
		this.tagName = tagName;
		this.count = count;
	}

	/**
	 * @return the viewer
	 */
	public ViewerSupport getViewer() {
		return viewer;
	}

	/**
	 * @return the beginning
	 */
	public int getSourceStart() {
		return start;
	}

	/**
	 * @return the end
	 */
	public int getSourceEnd() {
		return end;
	}

	/**
	 * @return the tag name
	 */
	public String getTagName() {
		return tagName;
	}

	/**
	 * @return the count
	 */
	public int getTagCount() {
		return count;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		// Lists every field, for logging.
		return "SelectInfo start " + start + " end " + end + " for tag " + tagName + " and count " + count;
	}
}
