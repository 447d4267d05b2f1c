/*
 * Holds one mutable value: get(1) returns it, other indexes go to the superclass.
 */
package com.obvelor.lisa.mobile.utils.tuple;

public class Tuple1<T> extends Tuple {

	public T _1;

	public Tuple1(T _1) {
		this._1 = _1;
	}

	public Object get(int i) {
		switch (i) {
		case 1:
			return _1;
		default:
			return super.get(i);
		}
	}

	public int size() {
		return 1;
	}

}
