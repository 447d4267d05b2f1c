package com.obvelor.lisa.remote.transactions.wrappers.mq;

import java.io.Serializable;

/**
 * The queue an MQ message went through, as the source of its transaction frame.
 */
public class MQQueue implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String name;

	public MQQueue(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String toString() {
		return name;
	}
}
