/*
 * Collects an optional source JSON object and an escape-nulls flag, then build() wraps them in a
 * private LisaJSON implementation backed by an org.json JSONObject. JSONObject and JsonNode inputs
 * are turned into text and parsed again, so the builder holds its own parsed object. The
 * implementation hands most reads and writes to that JSONObject. On writes it swaps null for
 * JSONObject.NULL when escaping is on and stores nested LisaJSON values as their getJSONObject()
 * result. It also resolves dot-separated paths by walking nested objects, and it serializes its
 * content as JSON text because the field is transient.
 */
package com.ca.lisa.core.json;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.Iterators;
import com.google.common.primitives.Doubles;
import com.google.common.primitives.Ints;
import com.google.common.primitives.Longs;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Writer;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * LisaJSONBuilder builds implementations of LisaJSON.
 *
 */
public class LisaJSONBuilder {

  /**
   * Get a <code>LisaJSONBuilder</code> instance
   * @return a <code>LisaJSONBuilder</code> instance
   */
  static LisaJSONBuilder get() {
    // Each call gives a fresh builder with no source object and null escaping switched on.
    return new LisaJSONBuilder();
  }

  /**
   * Parsed source object; when it stays null, the built instance starts from an empty JSONObject.
   */
  private JSONObject fromJson = null;
  /**
   * Defaults to true, so build() escapes nulls unless doNotEscapeNulls() was called.
   */
  private boolean escapeNulls = true;

  /**
   * Constructor of type <code>LisaJSONBuilder</code>
   */
  private LisaJSONBuilder() {

  }

  /**
   * Create a <code>LisaJSON</code> from a <code>JSONObject</code>
   * @param json <code>JSONObject</code> to use for initialization
   * @return this <code>LisaJSONBuilder</code> instance
   */
  @SuppressWarnings({"WeakerAccess", "unused"})
  public LisaJSONBuilder fromJSON(JSONObject json) {
    // Serializing and parsing again gives the builder a separate JSONObject from the argument; a
    // null argument clears any earlier source.
    return fromJSON(json != null ? json.toString(): null);
  }

  /**
   * Create a <code>LisaJSON</code> from a <code>JsonNode</code>
   * @param json <code>JsonNode</code> to use for initialization
   * @return this <code>LisaJSONBuilder</code> instance
   */
  @SuppressWarnings("unused")
  public LisaJSONBuilder fromJSON(JsonNode json) {
    // Jackson's text form is parsed by org.json, so a node that is not a JSON object (an array,
    // for example) makes the JSONObject constructor throw JSONException.
    return fromJSON(json != null ? json.toString(): null);
  }

  /**
   * Create a <code>LisaJSON</code> from a JSON string '{k:v1,...,kN:vN}'
   * @param json string to use for initialization.
   * @return this <code>LisaJSONBuilder</code> instance
   */
  @SuppressWarnings("WeakerAccess")
  public LisaJSONBuilder fromJSON(String json) {
    // Malformed text throws JSONException here rather than at build(); a later call replaces the
    // earlier source.
    this.fromJson = json != null ? new JSONObject(json) : null;
    return this;
  }

  /**
   * Escape nulls in the underlying <code>JSONObject</code> (and any nested
   * structures).
   *
   * @return this <code>LisaJSONBuilder</code> instance
   */
  @SuppressWarnings("WeakerAccess")
  public LisaJSONBuilder escapeNulls() {
    this.escapeNulls = true;
    return this;
  }

  /**
   * Don't escape nulls in the underlying <code>JSONObject</code> (and any nested
   * structures).
   *
   * @return this <code>LisaJSONBuilder</code> instance
   */
  @SuppressWarnings({"unused", "WeakerAccess"})
  public LisaJSONBuilder doNotEscapeNulls() {
    this.escapeNulls = false;
    return this;
  }

  /**
   * Build a <code>LisaJSON</code> instance
   * @return a <code>LisaJSON</code> instance
   */
  public LisaJSON build() {
    // Every instance built from this builder wraps the same fromJson object, so a write through
    // one is visible in the others.
    return new LisaJSONImpl(fromJson, escapeNulls);
  }

  private static class LisaJSONImpl implements LisaJSON {
    /**
     * Kept out of default serialization; writeObject and readObject carry it as JSON text instead.
     */
    private transient JSONObject json = null;
    private boolean escapeNulls = false;

    private LisaJSONImpl(JSONObject json, boolean escapeNulls) {
      // Substituting an empty object lets every method use json without a null check.
      this.json = json != null ? json : new JSONObject();
      this.escapeNulls = escapeNulls;
    }

    @Override
    public JSONObject getJSONObject() {
      // Round-tripping through text returns a copy, so changes to the result never reach this
      // instance.
      return new JSONObject(this.json.toString());
    }
    @Override
    public LisaJSON accumulate(String key, Object value) throws JSONException {
      if (value instanceof LisaJSON) {
        // Stores the nested value's getJSONObject() result; for this implementation that is a
        // copy, so later changes to the nested LisaJSON are not seen here.
        this.json.accumulate(key, ((LisaJSON) value).getJSONObject());
      } else {
        this.json.accumulate(key, esc(value));
      }
      return this;
    }
    @Override
    public LisaJSON append(String key, Object value) throws JSONException {
      if (value instanceof LisaJSON) {
        // Same handling as accumulate: nested LisaJSON values are stored through getJSONObject()
        // and other values pass through esc().
        this.json.append(key, ((LisaJSON) value).getJSONObject());
      } else {
        this.json.append(key, esc(value));
      }
      return this;
    }
    @Override
    public Object get(String key) throws JSONException {
      return this.json.get(key);
    }
    @Override
    public boolean getBoolean(String key) throws JSONException {
      return this.json.getBoolean(key);
    }
    @Override
    public double getDouble(String key) throws JSONException {
      return this.json.getDouble(key);
    }
    @Override
    public int getInt(String key) throws JSONException {
      return this.json.getInt(key);
    }
    @Override
    public JSONArray getJSONArray(String key) throws JSONException {
      return this.json.getJSONArray(key);
    }
    @Override
    public JSONObject getJSONObject(String key) throws JSONException {
      return this.json.getJSONObject(key);
    }
    @Override
    public LisaJSON getLisaJSON(String key) throws JSONException {
      JSONObject jo = this.json.getJSONObject(key);
      // Wraps the nested object itself rather than a copy, so writes through the returned LisaJSON
      // change this object; the escaping setting is inherited.
      return new LisaJSONImpl(jo, this.escapeNulls);
    }
    @Override
    public long getLong(String key) throws JSONException {
      return this.json.getLong(key);
    }
    @Override
    public String getString(String key) throws JSONException {
      return this.json.getString(key);
    }
    @Override
    public boolean has(String key) {
      return this.json.has(key);
    }
    @Override
    public LisaJSON increment(String key) throws JSONException {
      this.json.increment(key);
      return this;
    }
    @Override
    public boolean isNull(String key) {
      return this.json.isNull(key);
    }
    @Override
    public Iterator<String> keys() {
      // Filtering by String.class turns the raw key iterator into a typed Iterator<String>.
      return Iterators.filter(this.json.keys(), String.class);
    }
    @Override
    public Set<String> keySet() {
      // Returns an unmodifiable snapshot, so keys added or removed later are not reflected in it.
      return (Set) json.keySet().stream().map(o -> o).collect(Collectors.collectingAndThen(Collectors.toSet(), Collections::unmodifiableSet));
    }
    @Override
    public int length() {
      return this.json.length();
    }
    @Override
    public JSONArray names() {
      return this.json.names();
    }
    @Override
    public Object opt(String key) {
      return this.json.opt(key);
    }
    @Override
    public boolean optBoolean(String key) {
      return this.json.optBoolean(key);
    }
    @Override
    public boolean optBoolean(String key, boolean defaultValue) {
      return this.json.optBoolean(key, defaultValue);
    }
    @Override
    public double optDouble(String key) {
      return this.json.optDouble(key);
    }
    @Override
    public double optDouble(String key, double defaultValue) {
      return this.json.optDouble(key, defaultValue);
    }
    @Override
    public int optInt(String key) {
      return this.json.optInt(key);
    }
    @Override
    public int optInt(String key, int defaultValue) {
      return this.json.optInt(key, defaultValue);
    }
    @Override
    public JSONArray optJSONArray(String key) {
      return this.json.optJSONArray(key);
    }
    @Override
    public JSONObject optJSONObject(String key) {
      return this.json.optJSONObject(key);
    }
    @Override
    public LisaJSON optLisaJSON(String key) {
      JSONObject jo = this.json.optJSONObject(key);
      // Null when the key is missing or its value is not a JSON object.
      return jo == null ? null : new LisaJSONImpl(jo, this.escapeNulls);
    }
    @Override
    public long optLong(String key) {
      return this.json.optLong(key);
    }
    @Override
    public long optLong(String key, long defaultValue) {
      return this.json.optLong(key, defaultValue);
    }
    @Override
    public String optString(String key) {
      return this.json.optString(key);
    }
    @Override
    public String optString(String key, String defaultValue) {
      return this.json.optString(key, defaultValue);
    }
    @Override
    public String optQualifiedString(String key) {
      LisaJSON cont = optQualifiedLisaJSON(key);
      // The container is found from the whole key, and lastKey is the text after the final dot.
      // For "a.b.c", where a and b are objects and c is a scalar, the walk stops at c, and
      // optString("c") is then read inside a.b. A key with no dot gives lastIndexOf -1, so lastKey
      // is the whole key.
      String lastKey = key.substring(key.lastIndexOf('.') + 1, key.length());
      return cont.optString(lastKey);
    }
    @Override
    public boolean optQualifiedBoolean(String key) {
      LisaJSON cont = optQualifiedLisaJSON(key);
      String lastKey = key.substring(key.lastIndexOf('.') + 1, key.length());

      return cont.optBoolean(lastKey);
    }
    @Override
    public JSONArray optQualifiedJSONArray(String key) {
      LisaJSON cont = optQualifiedLisaJSON(key);
      String lastKey = key.substring(key.lastIndexOf('.') + 1, key.length());
      return cont.optJSONArray(lastKey);
    }
    @Override
    public JSONObject optQualifiedJSONObject(String key) {
      int lastDot = key.lastIndexOf('.');
      // Only the prefix is resolved here, because walking the whole key would step into the target
      // object itself. For "a.b", the container is a, and optJSONObject("b") is then read from a.
      LisaJSON cont = lastDot < 0 ? this : optQualifiedLisaJSON(key.substring(0, lastDot));
      String lastKey = key.substring(lastDot + 1);
      return cont.optJSONObject(lastKey);
    }
    @Override
    public LisaJSON optQualifiedLisaJSON(String key) {
      LisaJSON current = this;
      // Descend through the dot-separated path as long as each segment names a nested object.
      for (String k : key.split("\\.")) {
        // The walk stops at the first segment that is missing or not an object and returns the
        // deepest level reached, which is this object at worst. For "x.c" with no x, callers
        // therefore look up "c" at the top level.
        if (current != null && current.has(k) && current.isJSONObject(k)) {
          current = current.optLisaJSON(k);
        } else {
          break;
        }
      }
      return current;
    }
    @Override
    public int optQualifiedInt(String key) {
      LisaJSON cont = optQualifiedLisaJSON(key);
      String lastKey = key.substring(key.lastIndexOf('.') + 1, key.length());
      return cont.optInt(lastKey);
    }
    @Override
    public long optQualifiedLong(String key) {
      LisaJSON cont = optQualifiedLisaJSON(key);
      String lastKey = key.substring(key.lastIndexOf('.') + 1, key.length());
      return cont.optLong(lastKey);
    }
    @Override
    public double optQualifiedDouble(String key) {
      LisaJSON cont = optQualifiedLisaJSON(key);
      String lastKey = key.substring(key.lastIndexOf('.') + 1, key.length());
      return cont.optDouble(lastKey);
    }
    @Override
    public boolean isBoolean(String key) {
      Object obj = this.json.opt(key);
      if (obj == null) {
        return false;
      }
      // True for Boolean values and for strings equal to "true" or "false" in any case. For
      // example, "TRUE" gives true, while "yes" or a missing key gives false.
      if (obj.equals(Boolean.FALSE) || (obj instanceof String && ((String)obj).equalsIgnoreCase("false"))) {
        return true;
      } else if (obj.equals(Boolean.TRUE) || (obj instanceof String && ((String)obj).equalsIgnoreCase("true"))) {
        return true;
      } else {
        return false;
      }
    }
    @Override
    public boolean isNumber(String key) {
      Object obj = this.json.opt(key);
      // Only stored Number instances count, so the string "12" gives false here, unlike in isInt.
      if (obj instanceof Number) {
        return true;
      } else {
        return false;
      }
    }
    @Override
    public boolean isInt(String key) {
      Object obj = this.json.opt(key);
      // True for an Integer value or a string that Ints.tryParse accepts. "12" gives true, "12.0"
      // gives false, and a value held as a Long gives false.
      if (obj instanceof Integer || (obj instanceof String && Ints.tryParse((String)obj) != null)) {
        return true;
      } else {
        return false;
      }
    }
    @Override
    public boolean isLong(String key) {
      Object obj = this.json.opt(key);
      // Only a Long instance or a long-parsable string counts, so a small number stored as an
      // Integer gives false.
      if (obj instanceof Long || (obj instanceof String && Longs.tryParse((String)obj) != null)) {
        return true;
      } else {
        return false;
      }
    }
    @Override
    public boolean isDouble(String key) {
      Object obj = this.json.opt(key);
      // An Integer value gives false; a string such as "1e3" gives true because Doubles.tryParse
      // accepts it.
      if ((obj instanceof Double) || (obj instanceof String && Doubles.tryParse((String)obj) != null)) {
        return true;
      } else {
        return false;
      }
    }
    @Override
    public boolean isJSONArray(String key) {
      return this.json.opt(key) instanceof JSONArray;
    }
    @Override
    public boolean isJSONObject(String key) {
      return this.json.opt(key) instanceof JSONObject;
    }
    @Override
    public boolean isString(String key) {
      return this.json.opt(key) instanceof String;
    }
    @Override
    public LisaJSON put(String key, boolean value) throws JSONException {
      this.json.put(key, value);
      return this;
    }
    @Override
    public LisaJSON put(String key, Collection value) throws JSONException {
      // esc() only replaces null. A null collection therefore goes to put(String, Object), where
      // escaping stores JSON null; without escaping, org.json's put with null removes the key.
      Object escVal = esc(value);
      if (escVal instanceof Collection) {
        this.json.put(key, (Collection)escVal);
      } else {
        this.json.put(key, escVal);
      }
      return this;
    }
    @Override
    public LisaJSON put(String key, double value) throws JSONException {
      this.json.put(key, value);
      return this;
    }
    @Override
    public LisaJSON put(String key, int value) throws JSONException {
      this.json.put(key, value);
      return this;
    }
    @Override
    public LisaJSON put(String key, long value) throws JSONException {
      this.json.put(key, value);
      return this;
    }
    @Override
    public LisaJSON put(String key, Map value) throws JSONException {
      // Same null handling as the Collection overload: escaping stores JSON null, otherwise the
      // key is removed.
      Object escVal = esc(value);
      if (escVal instanceof Map) {
        this.json.put(key, (Map)escVal);
      } else {
        this.json.put(key, escVal);
      }
      return this;
    }
    @Override
    public LisaJSON put(String key, Object value) throws JSONException {
      if (value instanceof LisaJSON) {
        this.json.put(key, ((LisaJSON) value).getJSONObject());
      } else {
        // A null value becomes JSONObject.NULL when escaping is on; otherwise org.json removes the
        // key.
        this.json.put(key, esc(value));
      }
      return this;
    }
    @Override
    public LisaJSON putOnce(String key, Object value) throws JSONException {
      if (value instanceof LisaJSON) {
        this.json.putOnce(key, ((LisaJSON) value).getJSONObject());
      } else {
        // org.json's putOnce throws JSONException if the key already exists.
        this.json.putOnce(key, esc(value));
      }
      return this;
    }
    @Override
    public LisaJSON putOpt(String key, Object value) throws JSONException {
      if (value instanceof LisaJSON) {
        this.json.putOpt(key, ((LisaJSON) value).getJSONObject());
      } else {
        // The value is not passed through esc(), and org.json's putOpt ignores null, so a null
        // here never stores anything whatever the escaping setting.
        this.json.putOpt(key, value);
      }
      return this;
    }
    @Override
    public Object remove(String key) {
      return this.json.remove(key);
    }
    @Override
    public JSONArray toJSONArray(JSONArray names) throws JSONException {
      return this.json.toJSONArray(names);
    }
    @Override
    public String toString() {
      return this.json.toString();
    }
    @Override
    public String toString(int indentFactor) throws JSONException {
      return this.json.toString(indentFactor);
    }
    @Override
    public Writer write(Writer writer) throws JSONException {
      return this.json.write(writer);
    }

    private Object esc(Object val) {
      // Only a top-level null is replaced; nulls inside a Collection or Map pass through
      // unchanged.
      if (this.escapeNulls && val == null) {
        return JSONObject.NULL;
      } else {
        return val;
      }
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
      in.defaultReadObject();
      // The read order must mirror writeObject: default fields (escapeNulls) first, then the JSON
      // text that rebuilds json.
      this.json = new JSONObject((String)in.readObject());
    }
    private void writeObject(ObjectOutputStream oos) throws IOException {
      oos.defaultWriteObject();
      // The JSON is written as a String after the default fields; readObject expects exactly this
      // order.
      oos.writeObject(this.json.toString());
    }
  }
}
