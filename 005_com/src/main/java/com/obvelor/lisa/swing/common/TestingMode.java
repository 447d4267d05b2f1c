package com.obvelor.lisa.swing.common;

import java.io.Serializable;

/**
 * Represents the various modes the agent process can be in.  Used to control 
 * if we are in recording or playback mode.  
 */
public class TestingMode implements Serializable {
	/** Agent is currently recording */
	public static final TestingMode RECORDING = new TestingMode("RECORDING");
	
	/** Agent is currently in playback mode */
	public static final TestingMode PLAYBACK = new TestingMode("PLAYBACK");
	
	private static final long serialVersionUID = -2457629252590586460L;

	/* Used to implement members as enumerators */
	private static final TestingMode[] PRIVATE_VALUES = {RECORDING, PLAYBACK};
	/**
	 * Ordinals are handed out in declaration order, so RECORDING gets 0 and PLAYBACK gets 1,
	 * matching positions in PRIVATE_VALUES.
	 */
	private static int nextOrdinal = 0;

	private int version = 2;
	
	/** Name of the testing mode */
	private final String  name;
	/**
	 * Serialized with the instance; readResolve uses it to map back to the shared constant.
	 */
	private final int	  ordinal = nextOrdinal++;
	
	/**
	 * Create an instance
	 */
	private TestingMode(String aName) {
		name = aName;
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		return name;
	}

	/**
	 * Return the constant when we are serialized otherwise we would create a new constant
	 * This is used to make sure when we are deserialized, we always get the same instance back.
	 */
	private Object readResolve() {
		// Reordering or inserting constants changes ordinals and would resolve old streams to the
		// wrong mode.
		return PRIVATE_VALUES[ordinal];
	}

	/**
	 * @return Returns the version.
	 */
	public int getVersion() {
		return version;
	}
	
	/**
	 * Determines if two test modes instances are equal.  A type of mode instance 
	 * is equal if it's name is the same.
	 */
	public boolean equals(Object obj)
	{
		if (obj instanceof TestingMode) {
			TestingMode another = (TestingMode) obj;

			// Compares by name so even a separate instance with the same name counts as equal.
			return another.name.equals(name);
		}
		
		return false;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode() {
		return name.hashCode();
	}
}
