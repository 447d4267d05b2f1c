/*
 * Feeds query row maps into EventLog objects: it either loads each row into the single EventLog
 * given at construction, as EventLog's filter constructors do, or makes a new EventLog per row for
 * an EventLogObjectReceiver.
 */
package com.obvelor.lisa.dradis.object;

import com.obvelor.lisa.dradis.db.QueryReceiver;

import java.util.Map;

class EventLogReceiver implements QueryReceiver {

	private EventLog eventLog;
	private EventLogObjectReceiver receiver;
	
	public EventLogReceiver(EventLog eventLog) {
		super();
		this.eventLog = eventLog;
		this.receiver = null;
	}

	public EventLogReceiver(EventLogObjectReceiver receiver) {
		super();
		this.eventLog = null;
		this.receiver = receiver;
	}

	@Override
	public boolean receive(Map<String, Object> props) {
		// Single-instance mode always answers false.
		if (receiver == null) {
			eventLog.fromMap(props);
			return false;
		} else {
			EventLog inst = EventLogReceiver.this.fromMap(props);
			return receiver.receive(inst);
		}
	}
	
	private EventLog fromMap(Map<String, Object> props) {
		EventLog log = new EventLog();
		log.fromMap(props);
		return log;
	}

}
