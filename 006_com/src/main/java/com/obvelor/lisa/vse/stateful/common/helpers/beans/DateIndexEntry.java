/*
 * Holds a start/end pair of ints on top of Pair, with named accessors over its first and second
 * slots; compareTo orders entries by start in descending order, so sorting puts the largest start
 * first.
 */
package com.obvelor.lisa.vse.stateful.common.helpers.beans;

import com.obvelor.util.types.Pair;

public class DateIndexEntry extends Pair<Integer, Integer> implements Comparable<DateIndexEntry> {

	public DateIndexEntry() {
		super();
	}

	public DateIndexEntry(int start, int end) {
		super(start, end);
	}

	public boolean startMatches(int num) {
		return getStart() == num;
	}

	public int getStart() {
		return getOne();
	}

	public void setStart(int start) {
		setOne(start);
	}

	public int getEnd() {
		return getTwo();
	}

	public void setEnd(int end) {
		setTwo(end);
	}

	@Override public int compareTo(DateIndexEntry idx) {
		if (getStart() < idx.getStart()) return 1;
		if (idx.getStart() < getStart() ) return -1;
		return 0;
	}
}
