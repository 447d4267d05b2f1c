/*
 * Store of interactions that can be added to, listed, counted and described.
 */
package com.ca.calabs.bilby;

import java.util.List;

public interface InteractionLibrary {

	void add(Interaction aNewInteraction);

	List<Interaction> getInteractions();

	int size();

	String getDesc();
}
