/*
 * Keeps named stores of key/value settings that outlive the program. getInstance returns one
 * shared Memory per category name. put serializes a value with Java serialization into a user
 * Preferences node named by the category, and also keeps it in an in-memory map. get always
 * decodes from the preferences, not from that map. commit writes the map's current value again, so
 * changes made to an object after put can be saved. Any failure is rethrown as AgentException.
 */
package com.obvelor.lisa.remote.devconsole;

import com.obvelor.lisa.remote.AgentException;
import com.obvelor.lisa.remote.utils.ReferenceMap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.prefs.Preferences;

/**
 * Simple memory registry for console usage, persisted in user preferences.
 */
public class Memory {
  /**
   * Lazily filled by getInstance; an entry, once created, is never removed.
   */
  public final static Map<String, Memory> s_memories = new HashMap<String, Memory>();

  /**
   * Get a named memory instance
   */
  public static Memory getInstance(final String category) {
    Memory m = s_memories.get(category);
    if (m == null)
      s_memories.put(category, m = new Memory(category));
    return m;
  }

  private final String m_category;
  /**
   * Holds the most recent value put or read for each key; commit is the only place that reads it.
   */
  private final Map<String, Object> m_keyValues = new ReferenceMap(0, 1);

  private Memory(final String category) {
    m_category = category;
  }

  /**
   * Set a value for a key
   */
  public void put(final String key, final Object value) {
    // The value must be Serializable or writeObject fails. The byte array must also fit
    // Preferences.MAX_VALUE_LENGTH once encoded, or putByteArray throws; both errors surface as
    // AgentException.
    try {
      Preferences prefs = Preferences.userRoot().node(m_category);
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      ObjectOutputStream oos = new ObjectOutputStream(baos);
      oos.writeObject(value);
      prefs.putByteArray(key, baos.toByteArray());
      // flush pushes the change to the backing store before the map is updated, so a failed write
      // leaves the map unchanged.
      prefs.flush();
      m_keyValues.put(key, value);
    }
    catch (Exception e) {
      throw new AgentException(e);
    }
  }

  /**
   * Get a value for a key
   */
  public Object get(final String key) {
    try {
      Preferences prefs = Preferences.userRoot().node(m_category);
      // A key never stored gives null, and get returns null without touching the map.
      byte[] raw = prefs.getByteArray(key, null);
      if (raw == null)
        return null;
      ByteArrayInputStream bais = new ByteArrayInputStream(raw);
      ObjectInputStream ois = new ObjectInputStream(bais);
      // Deserializes a new object on every call, so a caller never gets back the instance it
      // passed to put.
      Object ret = ois.readObject();
      m_keyValues.put(key, ret);
      return ret;
    }
    catch (Exception e) {
      throw new AgentException(e);
    }
  }

  /**
   * Remove a key
   */
  public void remove(final String key) {
    try {
      Preferences prefs = Preferences.userRoot().node(m_category);
      prefs.remove(key);
      prefs.flush();
      m_keyValues.remove(key);
    }
    catch (Exception e) {
      throw new AgentException(e);
    }
  }

  /**
   * Commit the memory item for a particular key
   */
  public void commit(final String key) {
    try {
      // Saves the current state of the object held for this key. If no value is held, nothing is
      // written.
      Object value = m_keyValues.get(key);
      if (value != null)
        put(key, value);
    }
    catch (Exception e) {
      throw new AgentException(e);
    }
  }

  /**
   * Demonstrates snapshot behaviour: the list is serialized while it holds only "abc", so adding
   * "123" afterwards is not saved and get prints [abc].
   */
  public static void main(String[] args) throws Exception {
    List l = new ArrayList();
    l.add("abc");
    getInstance("bob").put("hello", l);
    l.add("123");
    System.out.println(getInstance("bob").get("hello"));
  }
}
