package com.obvelor.lisa.vse.stateful.protocol;

/**
 * Describes the location that a dynamic token is in the protocol.
 */
public final class TokenLocation {

	/**
	 * Response index to use when the token is in the HTTP response body.
	 */
	public static final int RESPONSE_BODY = -1;

	private int responseIndex;
	private int metaIndex;
	private int tokenStart;
	private int tokenEnd;

	/**
	 * Constructs a {@link TokenLocation} with the given parameters.
	 * 
	 * @param responseIndex
	 *            the response index. If the token is in the HTTP response body,
	 *            the index is {@link #RESPONSE_BODY}.
	 * @param metaIndex
	 *            the meta-data index in the response header. Only used when the
	 *            token is not in the HTTP response body.
	 * @param tokenStart
	 *            the first character position that the token is in the data.
	 * @param tokenEnd
	 *            the last character position that the token is in the data.
	 */
	TokenLocation(int responseIndex, int metaIndex, int tokenStart, int tokenEnd) {
		this.responseIndex = responseIndex;
		this.metaIndex = metaIndex;
		this.tokenStart = tokenStart;
		this.tokenEnd = tokenEnd;
	}

	public int getResponseIndex() {
		return responseIndex;
	}

	public int getMetaIndex() {
		return metaIndex;
	}

	public int getTokenStart() {
		return tokenStart;
	}

	public int getTokenEnd() {
		return tokenEnd;
	}
}
