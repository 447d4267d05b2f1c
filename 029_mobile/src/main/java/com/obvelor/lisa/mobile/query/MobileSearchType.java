package com.obvelor.lisa.mobile.query;

/**
 * Denotes the type of search query. The values of this enum roughly correspond to those of Selenium's {@code By} methods for creating selectors.
 */
public enum MobileSearchType {

	/**
	 * Look up the web element by Xpath <p>
	 * Sample query: /html/body/div/div/div[3]/div[1]/div[1]/div[2]/div[6]/div/fieldset/button/i
	 */
	XPath,
	
	/**
	 * Look up by name <p>
	 * Sample query: My name
	 */
	Name,
	
	/**
	 * Look up by ID <p>
	 * Sample query: submitButton
	 */
	Id,
	
	/**
	 * Look up by link text <p>
	 * Sample query: Logout
	 */
	Text,
	
	/**
	 * Look up by partial link text <p>
	 * Sample query: teLo
	 */
	PartialText;
	
}
