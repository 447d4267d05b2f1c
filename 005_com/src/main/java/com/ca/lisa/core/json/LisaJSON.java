package com.ca.lisa.core.json;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.Serializable;
import java.io.Writer;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON object wrapper mirroring the org.json JSONObject API plus qualified-key and consume
 * helpers.
 */
public interface LisaJSON extends Serializable {
	static LisaJSONBuilder builder() {
		return LisaJSONBuilder.get();
	}

	/**
	 * Return the underlying JSONObject backing this class.
	 * 
	 * @return the JSONObject which will either have the settings or be the
	 *         basis for the remainder of the configuration
	 */
	JSONObject getJSONObject();

	LisaJSON accumulate(String key, Object value) throws JSONException;

	LisaJSON append(String key, Object value) throws JSONException;

	Object get(String key) throws JSONException;

	boolean getBoolean(String key) throws JSONException;

	double getDouble(String key) throws JSONException;

	int getInt(String key) throws JSONException;

	long getLong(String key) throws JSONException;

	String getString(String key) throws JSONException;

	JSONArray getJSONArray(String key) throws JSONException;

	JSONObject getJSONObject(String key) throws JSONException;

	LisaJSON getLisaJSON(String key) throws JSONException;

	boolean has(String key);

	LisaJSON increment(String key) throws JSONException;

	boolean isNull(String key);

	Iterator<String> keys();

	Set<String> keySet();

	int length();

	JSONArray names();

	Object opt(String key);

	boolean optBoolean(String key);

	boolean optBoolean(String key, boolean defaultValue);

	double optDouble(String key);

	double optDouble(String key, double defaultValue);

	int optInt(String key);

	int optInt(String key, int defaultValue);

	JSONArray optJSONArray(String key);

	JSONObject optJSONObject(String key);

	long optLong(String key);

	long optLong(String key, long defaultValue);

	String optString(String key);

	String optString(String key, String defaultValue);

	/**
	 * Return the optJSON object for this key as a new LisaJSON object
	 * 
	 * @param key the key to retrieve
	 * @return the non-null LisaJSON object for the key (may be empty)
	 */
	LisaJSON optLisaJSON(String key);

	/**
	 * 
	 * @param key the (previously qualified) key 
	 * @return the associated string or null if the associated object is not a string
	 */
	String optQualifiedString(String key);

	/**
	 * 
	 * @param key the (previously qualified) key 
	 * @return the associated boolean value
	 */
	boolean optQualifiedBoolean(String key);

	/**
	 * 
	 * @param key the (previously qualified) key 
	 * @return the associated JSONArray, or null if it is not set or if it is not a JSONArray
	 */
	JSONArray optQualifiedJSONArray(String key);

	/**
	 * 
	 * @param key the (previously qualified) key 
	 * @return the associated JSONObject or null if it is not set or is not a JSONObject
	 */
	JSONObject optQualifiedJSONObject(String key);

	/**
	 * Return the optJSON object at the variable plan of qualified keys (for example a.b.c) as a new LisaJSON object
	 * 
	 * @param key the key to retrieve
	 * @return the non-null LisaJSON object for the key (may be empty)
	 */
	LisaJSON optQualifiedLisaJSON(String key);

	/**
	 * 
	 * @param key the (previously qualified) key 
	 * @return returns the associated int field
	 */
	int optQualifiedInt(String key);

	/**
	 * 
	 * @param key the (previously qualified) key 
	 * @return returns the associated long field
	 */
	long optQualifiedLong(String key);

	/**
	 * 
	 * @param key the (previously qualified) key 
	 * @return returns the associated double field
	 */
	double optQualifiedDouble(String key);

	boolean isBoolean(String key);

	boolean isNumber(String key);

	boolean isInt(String key);

	boolean isLong(String key);

	boolean isDouble(String key);

	boolean isJSONArray(String key);

	boolean isJSONObject(String key);

	boolean isString(String key);

	LisaJSON put(String key, boolean value) throws JSONException;

	LisaJSON put(String key, Collection value) throws JSONException;

	LisaJSON put(String key, double value) throws JSONException;

	LisaJSON put(String key, int value) throws JSONException;

	LisaJSON put(String key, long value) throws JSONException;

	LisaJSON put(String key, Map value) throws JSONException;

	LisaJSON put(String key, Object value) throws JSONException;

	LisaJSON putOnce(String key, Object value) throws JSONException;

	LisaJSON putOpt(String key, Object value) throws JSONException;

	Object remove(String key);

	JSONArray toJSONArray(JSONArray names) throws JSONException;

	String toString(int indentFactor) throws JSONException;

	Writer write(Writer writer) throws JSONException;

	/**
	 * If the JSON mapping has a mapping for key, then consume it.
	 * 
	 * @param key
	 *            the key try
	 * @param valConsumer
	 *            the consumer for the key's value
	 * @throws IOException
	 *             if something goes wrong
	 */
	static void consumeString(LisaJSON json, String key, ValueConsumer<String> valConsumer) throws IOException {
		// With no noMappingConsumer, a missing key or null json does nothing.
		consumeString(json, key, valConsumer, null);
	}

	/**
	 * If the JSON mapping has a mapping for key, then consume it, otherwise,
	 * consume the noMappingConsumer
	 * 
	 * @param key
	 *            the key try
	 * @param valConsumer
	 *            the consumer for the key's value
	 * @param noMappingConsumer
	 *            the consumer for null, may be null
	 * @throws IOException
	 *             if something goes wrong
	 */
	static void consumeString(LisaJSON json, String key, ValueConsumer<String> valConsumer, NoMappingConsumer noMappingConsumer) throws IOException {
		// Fails before looking up the key, so a null valConsumer throws even when the key is
		// absent.
		Preconditions.checkNotNull(valConsumer);
		// A null json is treated like a missing key.
		if (json == null || !json.has(key)) {
			if (noMappingConsumer != null) {
				noMappingConsumer.consume();
			}
		} else {
			// Called when the key exists; the value is null if the stored value is JSON null.
			valConsumer.consume(json.optString(key, null));
		}
	}

	/**
	 * Passes a null noMappingConsumer, so an absent key is silently ignored.
	 */
	static void consumeLisaJSON(LisaJSON json, String key, ValueConsumer<LisaJSON> valConsumer) throws IOException {
		consumeLisaJSON(json, key, valConsumer, null);
	}

	/**
	 * If the JSON mapping has a mapping for key, then consume it, otherwise
	 * invoke the noMappingConsumer
	 * 
	 * @param key
	 *            the key try
	 * @param valConsumer
	 *            the consumer for the key's value
	 * @throws IOException
	 *             if something goes wrong
	 */
	static void consumeLisaJSON(LisaJSON json, String key, ValueConsumer<LisaJSON> valConsumer, NoMappingConsumer noMappingConsumer) throws IOException {
		Preconditions.checkNotNull(valConsumer);
		if (json == null || !json.has(key)) {
			if (noMappingConsumer != null) {
				noMappingConsumer.consume();
			}
		} else {
			// optLisaJSON is documented as non-null, so the consumer gets an empty object when the
			// value is not an object.
			valConsumer.consume(json.optLisaJSON(key));
		}
	}

	/**
	 * Passes a null noMappingConsumer, so an absent key is silently ignored.
	 */
	static void consumeJSONArray(LisaJSON json, String key, ValueConsumer<JSONArray> valConsumer) throws IOException {
		consumeJSONArray(json, key, valConsumer, null);
	}

	/**
	 * If the JSON mapping has a mapping for key, then consume it, otherwise
	 * consume the noMappingConsumer
	 * 
	 * @param key
	 *            the key try
	 * @param valConsumer
	 *            the consumer for the key's value
	 * @param noMappingConsumer
	 *            the consumer for null, may be null
	 * @throws IOException
	 *             if something goes wrong
	 */
	static void consumeJSONArray(LisaJSON json, String key, ValueConsumer<JSONArray> valConsumer, NoMappingConsumer noMappingConsumer) throws IOException {
		Preconditions.checkNotNull(valConsumer);
		if (json == null || !json.has(key)) {
			if (noMappingConsumer != null) {
				noMappingConsumer.consume();
			}
		} else {
			// The consumer receives null when the key maps to something other than a JSON array.
			valConsumer.consume(json.optJSONArray(key));
		}
	}

	/**
	 * Receives the value for a present key; may throw IOException, which the consume helpers pass
	 * on.
	 */
	@FunctionalInterface
	public interface ValueConsumer<T> {
		void consume(T value) throws IOException;
	}

	/**
	 * Called when the key or the whole JSON object is absent; cannot throw checked exceptions.
	 */
	@FunctionalInterface
	public interface NoMappingConsumer {
		void consume();
	}
}
