package com.obvelor.lisa.remote.vse.jca;

import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.Interaction;
import javax.resource.cci.InteractionSpec;
import javax.resource.cci.Record;
import javax.resource.cci.ResourceWarning;

/**
 * The execute method takes a Record instance. A Record instance could be any instance of a class that implements
 * MappedRecord, IndexedRecord or ResultSet.ResultSet extends Record.
 */
public class VSEInteraction implements Interaction {
	/**
	 * Every method here is a no-op that returns null or false, so it never produces a record or
	 * warning by itself.
	 */
	public void close() throws ResourceException {
	}

	/**
	 * Returns the connection.
	 * 
	 * @return The connection.
	 */
	public Connection getConnection() {
		return null;
	}

	public boolean execute(InteractionSpec interactionSpec, Record record, Record record1) throws ResourceException {
		return false;
	}

	public Record execute(InteractionSpec interactionSpec, Record record) throws ResourceException {
		return null;
	}

	public ResourceWarning getWarnings() throws ResourceException {
		return null;
	}

	public void clearWarnings() throws ResourceException {

	}
}
