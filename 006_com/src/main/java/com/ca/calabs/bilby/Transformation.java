/*
 * Turns a selected interaction's responses into responses for the given request.
 */
package com.ca.calabs.bilby;

import java.util.List;

public interface Transformation {

	List<Message> translate(Interaction trans, Message aRequest);
}
