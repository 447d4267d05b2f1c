/*
 * An event that tells listeners how request data was edited: the operation changed, or an argument
 * was added, changed, moved or deleted at an index. The constructor overload picks the type and
 * fills the flag that only that type uses.
 */
package com.obvelor.lisa.vse.stateful.sieditor;

import java.util.EventObject;

final class RequestDataChangedEvent extends EventObject {
	enum Type {
		OPERATION_CHANGED, ARGUMENT_ADDED, ARGUMENT_CHANGED, ARGUMENT_MOVED, ARGUMENT_DELETED;
		
	}

	private Type type;
	private int index;
	private boolean magicString;
	private boolean movedUp;

	RequestDataChangedEvent(Object source) {
		this(source, Type.OPERATION_CHANGED, 0);
	}
	
	RequestDataChangedEvent(Object source, int index, boolean magicString) {
		this(source, Type.ARGUMENT_CHANGED, index);
		this.magicString = magicString;
	}
	
	/**
	 * movedUp is true when the argument went to a lower index, while getIndex reports its old
	 * position.
	 */
	RequestDataChangedEvent(Object source, int oldIndex, int newIndex) {
		this(source, Type.ARGUMENT_MOVED, oldIndex);
		movedUp = newIndex < oldIndex;
	}
	
	/**
	 * Both flags start false, so the overloads that call it set only the flag they need.
	 */
	RequestDataChangedEvent(Object source, Type type, int index) {
		super(source);
		this.type = type;
		this.index = index;
		magicString = false;
		movedUp = false;
	}
	
	Type getType() {
		return type;
	}

	int getIndex() {
		return index;
	}
	
	boolean isMovedUp() {
		return movedUp;
	}
	
	boolean isMagicString() {
		return magicString;
	}
}
