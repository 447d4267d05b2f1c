package com.obvelor.util.swing;

import java.io.Serializable;
import java.util.List;

/**
 * One entry of a {@link PrefillCombo}'s list: a name, the value put in the field, and the time it
 * was last used (-1 for a default entry, which is never saved with the user's entries nor dropped as
 * the oldest).
 */
public class PrefillEntry implements Serializable {

	private static final long serialVersionUID = 1L;

	public String name;
	public String value;
	public long timestamp;

	public PrefillEntry(String name, String value, long timestamp) {
		this.name = name;
		this.value = value;
		this.timestamp = timestamp;
	}

	/**
	 * The entry of the list whose value is the given one, null if none.
	 */
	public static PrefillEntry find(List<?> entries, String value) {
		if (entries == null || value == null) {
			return null;
		}
		for (Object o : entries) {
			if (o instanceof PrefillEntry && value.equals(((PrefillEntry) o).value)) {
				return (PrefillEntry) o;
			}
		}
		return null;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof PrefillEntry)) {
			return false;
		}
		PrefillEntry other = (PrefillEntry) o;
		return value == null ? other.value == null : value.equals(other.value);
	}

	@Override
	public int hashCode() {
		return value == null ? 0 : value.hashCode();
	}

	@Override
	public String toString() {
		return value;
	}
}
