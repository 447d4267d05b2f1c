package com.obvelor.lisa.mobile.query;

import org.openqa.selenium.By;

/**
 * 
 * Encapsulates an element search query. A query consists of a {@link #getQuery() query value} and
 * a search type ({@link MobileSearchType}), coupled with a textual representation of this query.
 * Note that the representation includes the query type, as well as a query value. The format is {@code type:query}, e.g. {@code Id:someval}.
 */
public class MobileQuery {

	private static final String SEPARATOR = ":";
	
	private MobileSearchType queryType = MobileSearchType.Id;
	private String query = "";

	/**
	 * Constructs a query of type {@link MobileSearchType#Id} with an empty query value.
	 */
	public MobileQuery() {
	}
	
	/**
	 * Constructs a query from a compatible textual representation. The string value should be in a {@code type:query} format which is compatible
	 * with the {@link #toString()} representation.
	 * 
	 * @param encodedQuery the string-encoded query
	 * @throws NullPointerException if {@code encodedQuery} is {@code null}
	 * @throws IllegalArgumentException if {@code encodedQuery} does not contain a valid query representation
	 */
	public MobileQuery(String encodedQuery) {
		fromString(encodedQuery);
	}
	
	/**
	 * Constructs a mobile element search query of the specified type and query value.
	 * 
	 * @param searchType the type of search to perform
	 * @param query the query (value) for the element search
	 */
	public MobileQuery(MobileSearchType searchType, String query) {
		queryType = searchType;
		this.query = query;
	}
	
	/**
	 * Gets the query type.
	 * @return the query type
	 */
	public MobileSearchType getQueryType() {
		return queryType;
	}
	
	/**
	 * Gets the query value.
	 * @return the query value
	 */
	public String getQuery() {
		return query;
	}
	
	/**
	 * Creates an instance of the {@link By} selector which is compatible with this search query.
	 * @return a by selector instance 
	 */
	public By by() {
		// Id is the fallback for any type not listed, so a new MobileSearchType constant silently
		// becomes an id lookup until a case is added here.
		switch (queryType) {
		case Name: return By.name(query);
		case PartialText: return By.partialLinkText(query);
		case Text: return By.linkText(query);
		case XPath: return By.xpath(query);
		default: return By.id(query);
		}
	}
	
	/**
	 * Gets the query as a string in the (typical) {@code type:query} format. This matches the format
	 * specifed as the parameter to {@link #fromString(String)}.
	 */
	@Override
	public String toString() {
		// Output parses back through fromString only while the type is non-null; a null type from
		// the two-argument constructor throws here.
		return queryType.name() + SEPARATOR + query;
	}
	
	/**
	 * Reads a {@code type:query} (see {@link #toString()}) and assigns the query type and value.
	 * 
	 * @param value the lookup query in the form of {@code type:query}
	 * @throws NullPointerException if {@code value} is {@code null}
	 * @throws IllegalArgumentException if {@code value} is not in the {@code type:query} format
	 * 
	 */
	public void fromString(String value) {
		int index = value.indexOf(SEPARATOR);
		// An index of 0 (empty type) and -1 (no separator) are both rejected; an empty value after
		// the separator, as in "Id:", is accepted.
		if (index > 0) {
			String type = value.substring(0, index);
			// The type name must match the enum constant exactly, including case; valueOf throws
			// IllegalArgumentException otherwise, after which query keeps its previous value.
			queryType = MobileSearchType.valueOf(type);
			query = value.substring(index + 1);
		}  else {
			throw new IllegalArgumentException(value);
		}
	}
}
