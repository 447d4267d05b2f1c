/*
 * Contract with two queries on a character sequence: one returns a string, the other a yes-or-no
 * check.
 */
package com.obvelor.lisa.test.api;

public interface ModelExecStateParser {

	public String parseInState(CharSequence contentDetailText); 
	public boolean hasState(CharSequence contentDetailText);

}
