/*
 * Wraps a TCP delimiter so it can be written to JSON and rebuilt from it as an identifiable
 * resource. The type id comes from the metadata registered for the delimiter's class, and the only
 * configuration stored is the custom field text of delimiters that support one. getJSONConfig and
 * initFromJSON form a round trip: a length delimiter set to 10 writes {"customField":"10"}, and
 * reading that back calls configure("10").
 */
package com.obvelor.lisa.vse.stateful.protocol.tcp.delimiters;

import com.ca.lisa.core.json.JSONSerializer;
import com.ca.lisa.core.json.LisaJSON;
import com.ca.sv.json.JSONIdentifiableResource;
import com.ca.sv.json.JSONIdentifiableResourceBuilder;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.annotations.vse.processors.persistence.VSEObjectInfo;
import com.obvelor.lisa.vse.extensions.VseExtensionMetaData;

import java.io.IOException;

/**
 * Representation of a delimiter that can be identified and serialized to/from json
 */
public final class IdentifiableTCPDelimiter implements JSONIdentifiableResource, JSONSerializer {
	@NonNls
	private static final String CUSTOM_FIELD_KEY = "customField";

	public static IdentifiableTCPDelimiter getFor(TCPDelimiter delimiter) {
		return new IdentifiableTCPDelimiter(delimiter);
	}

	public static IdentifiableTCPDelimiter getFor(LisaJSON json) throws IOException {
		// The builder creates the object from the JSON; this configurer rejects anything that is
		// not a TCPDelimiter with an IOException, then wraps it and applies the stored config.
		JSONIdentifiableResourceBuilder.ResourceConfigurer<IdentifiableTCPDelimiter> configurer = (object, config) -> {
			if (!TCPDelimiter.class.isInstance(object)) {
				throw new IOException("Attempted to build a TCPDelimiter but found instance of " + object.getClass().getName() + " instead");
			}
			IdentifiableTCPDelimiter idDelim = new IdentifiableTCPDelimiter((TCPDelimiter)object);
			idDelim.initFromJSON(config);
			return idDelim;
		};
		return (IdentifiableTCPDelimiter) JSONIdentifiableResourceBuilder.get(json).customConfigurer(configurer).build();
	}

	TCPDelimiter delimiter;

	private IdentifiableTCPDelimiter(TCPDelimiter delimiter) {
		this.delimiter = delimiter;
	}

	public TCPDelimiter getDelimiter() {
		return delimiter;
	}

	@Override
	public JSONSerializer getJSONSerializer() {
		return this;
	}

	@Override
	public String getTypeId() {
		// A wrapper without a delimiter has no id, while a delimiter class with no registered
		// metadata throws instead.
		if (this.delimiter == null) {
			return null;
		}
		VSEObjectInfo vseObjectInfo = VseExtensionMetaData.findVSEObjectInfoByClass(this.delimiter.getClass());
		if (vseObjectInfo == null) {
			throw new IllegalStateException("Unknown delimiter specified (" + this.delimiter.getClass() + "). Couldn't find ID.");
		} else {
			return vseObjectInfo.getId();
		}
	}

	@Override
	public void initFromJSON(LisaJSON config) throws IOException {
		// Config is applied only when the delimiter supports a custom field and the key is
		// present; otherwise the delimiter keeps its current setting.
		if (this.delimiter instanceof SupportsCustomField && config != null && config.has(CUSTOM_FIELD_KEY)) {
			this.delimiter.configure(config.optString(CUSTOM_FIELD_KEY));
		}
	}

	@Override
	public LisaJSON getJSONConfig() {
		LisaJSON delimiterConfig = LisaJSON.builder().build();
		if (this.delimiter instanceof SupportsCustomField) {
			delimiterConfig.put(CUSTOM_FIELD_KEY, ((SupportsCustomField)this.delimiter).getCustomFieldAsString());
		}
		return delimiterConfig;
	}

	@Override
	public LisaJSON getJSONSchema() throws IOException {
		throw new UnsupportedOperationException();
	}
}
