package com.ca.sv.protocol.jcoidoc;

/**
 * Factory class for obtaining and altering the {@link IdocIdentifier} 
 * to be used for identifying conversations. 
 */
public class IdocIdentifierFactory {

	/**
	 * Shared by every caller in the JVM; changing it affects all later lookups.
	 */
	private static IdocIdentifier idocIdentifier = new DefaultIdentifier();

	/**
	 * @return The {@link IdocIdentifier} currently in use.
	 */
	public static IdocIdentifier getIdocIdentifier() {
		// Not synchronized, unlike the setter, so a reader racing a set may still see the previous
		// identifier.
		return idocIdentifier;
	}
	
	/**
	 * Modifies the {@link IdocIdentifier} which will subsequently be used.<br>
	 * It affects subsequent requests (if any) which use the factory for obtaining the {@link #getIdocIdentifier() idoc identifier}. 
	 *
	 * @param idocIdentifier The new idoc identifier.
	 * @see #getIdocIdentifier().
	 */
	public static synchronized void setIdocIdentifier(IdocIdentifier idocIdentifier) {
		// A null argument is stored as is and later callers then get null.
		IdocIdentifierFactory.idocIdentifier = idocIdentifier;
	}
	
}
