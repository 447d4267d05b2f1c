/*
 * Declares a function that converts any object to a T.
 */
package com.obvelor.lisa.vse.stateful.sieditor;

interface Transformer<T> {

	T transform(Object o);
	
}
