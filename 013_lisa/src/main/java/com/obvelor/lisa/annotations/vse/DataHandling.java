package com.obvelor.lisa.annotations.vse;

/**
 * How a transport protocol handles the payload data: NONE leaves it to the data protocols (a pure
 * transport), EXCLUSIVE handles it alone (a standalone protocol), INCLUSIVE handles it and still
 * takes data protocols (a hybrid).
 */
public enum DataHandling {
	NONE,
	INCLUSIVE,
	EXCLUSIVE
}
