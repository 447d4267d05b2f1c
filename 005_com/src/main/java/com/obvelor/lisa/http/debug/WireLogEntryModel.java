package com.obvelor.lisa.http.debug;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

/**
 * All the wire log entries, from every source, in the order they were logged. Used on the event
 * dispatch thread.
 */
public class WireLogEntryModel {

  private final List<WireLogEntry> entries = new ArrayList<WireLogEntry>();
  private final EventListenerList listeners = new EventListenerList();

  public List<WireLogEntry> getEntries() {
    return entries;
  }

  public void addEntry(WireLogEntry entry) {
    entries.add(entry);
    fireChanged();
  }

  public void clear() {
    entries.clear();
    fireChanged();
  }

  public void addChangeListener(ChangeListener listener) {
    listeners.add(ChangeListener.class, listener);
  }

  private void fireChanged() {
    ChangeEvent event = new ChangeEvent(this);
    for (ChangeListener listener : listeners.getListeners(ChangeListener.class)) {
      listener.stateChanged(event);
    }
  }
}
