/*
 * Pairs one request message with its list of responses and a numeric id, with helpers that join
 * response data into one string or char array. Ids default to UNSET_ID until a library assigns one
 * through the copying constructor. Equality and hash code compare all fields by reflection, id
 * included.
 */
package com.ca.calabs.bilby;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class Interaction implements Serializable {

	private static final long serialVersionUID = 5980868094252072578L;
	/**
	 * Marks an interaction that a library has not yet given an id.
	 */
	public static final long UNSET_ID = -1;

	private final Message aRequest;
	private final List<Message> responses;
	private final long id;

	public Interaction(Message rq, List<Message> rsps, long id) {
		this.aRequest = rq;
		this.responses = rsps;
		this.id = id;
	}

	public Interaction(Message rq, List<Message> rsps) {
		this(rq, rsps, UNSET_ID);
	}

	public Interaction(Message rq, Message rsp) {
		this.aRequest = rq;
		this.responses = new ArrayList<Message>(1);
		this.responses.add(rsp);
		this.id = UNSET_ID;
	}

	/**
	 * Shares, not copies, the other interaction's request and response list, changing only the id.
	 */
	public Interaction(Interaction tran, long id) {
		this.aRequest = tran.aRequest;
		this.responses = tran.responses;
		this.id = id;
	}

	public Message getRequest() {
		return aRequest;
	}

	public List<Message> getResponses() {
		return responses;
	}

	public long getId() {
		return id;
	}

	public static final char [] concatRsps(List<Message> rsps) {
		return concatRspsAsString(rsps).toCharArray();
	}

	public static final String concatRspsAsString(List<Message> rsps) {
		StringBuffer sb = new StringBuffer();
		// A null list yields an empty string.
		if (rsps != null) {
			for (Message rp : rsps) {
				sb.append(rp.getDataAsString());
			}
		}
		String response = sb.toString();
		return response;
	}

	@Override
	public int hashCode() {
		return HashCodeBuilder.reflectionHashCode(this, new String[]{ });
	}

	@Override
	public boolean equals(Object other) {
		return EqualsBuilder.reflectionEquals(this, other, new String[]{ });
	}
}
