package com.obvelor.lisa.vse.stateful.protocol.ims.connect;

import com.obvelor.lisa.annotations.NonNls;

/**
 * Character sets for IMS Connect traffic; NOT_SET and OTHER carry no real code page, only "N/A".
 */
public enum IMSCharacterSet {
	
    ASCII("ASCII", // Name
    		"CP1252"), // Code Page
    EBCDIC("EBCDIC", // Name
    		 "CP037"),// Code Page
    // localization of NOT_SET and OTHER not required
    NOT_SET("NOT SET", // Name
          "N/A"), // Code Page
    OTHER("OTHER", // Name
          "N/A"); // Code Page
	

	@NonNls
	public static final String copyrightNotice = "Copyright 2013 Example Corp.  All rights reserved";

	private final String name;
	private final String codePage;

	private IMSCharacterSet(String name, String codePage) {
		this.name = name;
		this.codePage = codePage;
	}

	public String getName() {
		return name;
	}

	public String getCodePage() {
		return codePage;
	}

	// For easy display of type and checking
	@Override
	public String toString() {
		// Example: EBCDIC prints as "EBCDIC - CP037".
		return name + " - " + codePage;
	}

	/**
	 * Static method to retrieve the IMSCharacterSet with the given name
	 * (case-insensitive), or NOT_SET if none matches.
	 **/

	public static IMSCharacterSet getCharacterSet(String name) {
		// Matching is by display name, so "NOT SET" with the space is needed to find NOT_SET
		// explicitly.
		IMSCharacterSet allCharacterSetTypes[] = IMSCharacterSet.values();

		for (int i = 0; i < allCharacterSetTypes.length; i++) {
			if (allCharacterSetTypes[i].getName().equalsIgnoreCase(name))
				return allCharacterSetTypes[i];
		}
		// A null or unknown name returns NOT_SET instead of null, so callers never get null back.
		return NOT_SET;
	}

}
