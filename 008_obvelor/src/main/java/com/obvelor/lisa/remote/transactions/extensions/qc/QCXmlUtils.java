package com.obvelor.lisa.remote.transactions.extensions.qc;

public class QCXmlUtils {
	/**
	 * Gets the data of a single field
	 * @param fieldChunk is a simple string representing a part of the full "Data" obtained from the server.
	 * The caller is responsible for extracting the specific chunk containing the whole structure for the
	 * desired field.
	 * @param tokenStart is a String representing the first patch to find in the fieldChunk
	 * @param tokenEnd is a String representing the terminator String to the previous one located
	 * in the fieldChunk
	 * @return the contents found between tokenStart and tokenEnd. TokenStart and TokenEnd
	 * are discarded.
	 * */
	public static String extractFieldValue(String fieldChunk, String tokenStart, String tokenEnd) {
		//rule interceptor: if token is missing, return literally an empty string "".
		int labelStart = fieldChunk.indexOf(tokenStart);
		if (labelStart < 0) return "";
		labelStart += tokenStart.length();
		if (labelStart >= fieldChunk.length()) return "";
		
		int labelEnd = fieldChunk.indexOf(tokenEnd, labelStart);
		if (labelEnd < 0) return "";
		
		return fieldChunk.substring(labelStart, labelEnd);
	}
}
