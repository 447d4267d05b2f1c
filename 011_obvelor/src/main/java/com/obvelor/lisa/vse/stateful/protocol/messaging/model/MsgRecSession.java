package com.obvelor.lisa.vse.stateful.protocol.messaging.model;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Entity of the messaging persistence model: the recording session that messages and destinations are recorded in.
 */
@Entity
@Table(name = "MREC_SESSIONS")
public class MsgRecSession {
	private long id;

	/**
	 * The unique identifier for this session.
	 * 
	 * @return the unique identifier for this session.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	public long getId() {
		return id;
	}

	/**
	 * Set the unique identifier for this session.
	 * 
	 * @param id
	 *            The unique identifier for this session.
	 */
	public void setId(long id) {
		this.id = id;
	}
}
