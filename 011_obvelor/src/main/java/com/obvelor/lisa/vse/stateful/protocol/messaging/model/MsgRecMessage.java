package com.obvelor.lisa.vse.stateful.protocol.messaging.model;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Entity of the messaging persistence model: the recorded message that a destination narrows down.
 */
@Entity
@Table(name = "MREC_MESSAGES")
public class MsgRecMessage {
	private long id;

	/**
	 * The unique identifier for this message.
	 * 
	 * @return the unique identifier for this message.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	public long getId() {
		return id;
	}

	/**
	 * Set the unique identifier for this message.
	 * 
	 * @param id
	 *            The unique identifier for this message.
	 */
	public void setId(long id) {
		this.id = id;
	}
}
