package com.obvelor.lisa.vse.stateful.protocol.messaging.model;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * This class defines a key entity in the messaging persistence model. This
 * entity is used to narrow down the specific destination for a message
 * persisted as a match rule. For VSE, this is expected to be a step result
 * destination, but could really be any destination.
 */
@Entity
@Table(name = "MREC_DESTINATIONS")
public class MsgRecDestination {
	/**
	 * Zero until the persistence provider assigns a generated key, so an unsaved instance cannot
	 * be told apart by id.
	 */
	private long id;

	/**
	 * Links this destination to its recording session; nothing here checks that it agrees with the
	 * session of the recorded message.
	 */
	private MsgRecSession recSession;

	private MsgRecMessage recMessage;

	/**
	 * Free-form designator with no format check here; for VSE it holds a step result key.
	 */
	private String destination;

	/**
	 * The unique identifier for this destination.
	 * 
	 * @return the unique identifier for this destination.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	public long getId() {
		return id;
	}

	/**
	 * Set the unique identifier for this destination.
	 * 
	 * @param id
	 *            The unique identifier for this destination.
	 */
	public void setId(long id) {
		this.id = id;
	}
	
	/**
	 * Reference to the Recording Session
	 * 
	 * @return Reference to the Recording Session.
	 */
	public MsgRecSession getRecSession() {
		return recSession;
	}

	/**
	 * Set the Reference to the Recording Session
	 * 
	 * @param recSession Reference to the Recording Session.
	 */
	public void setRecSession(MsgRecSession recSession) {
		this.recSession = recSession;
	}

	/**
	 * Reference to the Recorded message
	 * 
	 * @return Reference to the Recorded message
	 */
	public MsgRecMessage getRecMessage() {
		return recMessage;
	}

	/**
	 * Set the Reference to the Recorded message
	 * 
	 * @param recMessage Reference to the Recorded message
	 */
	public void setRecMessage(MsgRecMessage recMessage) {
		this.recMessage = recMessage;
	}

	/**
	 * Will be a specific destination designator. In particular, for VSE this
	 * is in the form of a step result key.
	 * 
	 * @return the destination designator
	 */
	public String getDestination() {
		return destination;
	}

	/**
	 * Will be a specific destination designator. In particular, for VSE this
	 * is in the form of a step result key.
	 * 
	 * @param destination The destination designator
	 */
	public void setDestination(String destination) {
		this.destination = destination;
	}

}
