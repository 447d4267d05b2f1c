package com.ca.lisa.core.json;

import com.fasterxml.jackson.databind.JsonNode;
import com.github.fge.jackson.JsonLoader;
import com.github.fge.jsonschema.core.exceptions.ProcessingException;
import com.github.fge.jsonschema.core.report.LogLevel;
import com.github.fge.jsonschema.core.report.ProcessingReport;
import com.github.fge.jsonschema.main.JsonSchemaFactory;
import com.github.fge.jsonschema.main.JsonValidator;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterators;
import com.obvelor.lisa.annotations.NonNls;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;

/**
 * Objects configured from JSON and validated against their own JSON schema.
 */
public interface JSONSerializer {
	void initFromJSON(LisaJSON config) throws IOException;

	LisaJSON getJSONConfig();

	LisaJSON getJSONSchema() throws IOException;

	/**
	 * Combine this implementations JSON schema with the JSON schema from the
	 * argument.
	 * 
	 * @param schema
	 *            the argument for the method.
	 * @return the combined schemas
	 * @throws IOException
	 *             if the JSON schema cannot be retrieved
	 */
	@NonNls
	default LisaJSON getCombinedJSONSchema(LisaJSON schema) throws IOException {
		// If either schema is null the other is returned as is; otherwise this implementation's
		// schema is modified in place and returned.
		LisaJSON jsonSchema = this.getJSONSchema();
		if (jsonSchema == null) {
			return schema;
		}
		if (schema == null) {
			return jsonSchema;
		}
		LisaJSON.consumeLisaJSON(schema, "properties", (argProperties) -> {
			if (argProperties == null) {
				return;
			}
			LisaJSON.consumeLisaJSON(jsonSchema, "properties", (thisProperties) -> {
				if (thisProperties == null) {
					jsonSchema.put("properties", argProperties);
				} else {
					// Properties from the argument overwrite same-named properties already present
					// in this schema.
					for (String key : argProperties.keySet()) {
						thisProperties.put(key, argProperties.get(key));
					}
				}
			}, () -> {
				jsonSchema.put("properties", argProperties);
			});
		});

		LisaJSON.consumeJSONArray(schema, "required", (argRequired) -> {
			if (argRequired == null) {
				return;
			}
			LisaJSON.consumeJSONArray(jsonSchema, "required", (thisRequired) -> {
				if (thisRequired == null) {
					jsonSchema.put("required", argRequired);
				} else {
					// Required entries are appended without removing duplicates, so a name
					// required by both schemas appears twice.
					for (int ii = 0; ii < argRequired.length(); ++ii) {
						thisRequired.put(argRequired.get(ii));
					}
				}
			}, () -> {
				jsonSchema.put("required", argRequired);
			});
		});
		return jsonSchema;
	}

	default void validateJSON(LisaJSON json) throws IOException {
		ValidationResult validationReport = validateJsonConfig(json, getJSONSchema());
		if (!validationReport.isSuccess()) {
			throw new IOException(validationReport.toString());
		}
	}

	/**
	 * Validate a JSON configuration using a JSON schema. Generate a
	 * ValidationResult detailing the results of the validation.
	 * 
	 * @param config
	 *            the configuration JSON
	 * @param schema
	 *            the configuration schema
	 * @return the ValidationReport object containing error messages
	 * @throws IOException
	 *             if there is an issue loading the configuration/schema JSON
	 */
	static ValidationResult validateJsonConfig(LisaJSON config, LisaJSON schema) throws IOException {
		// Only config is checked; a null schema fails on schema.toString().
		Preconditions.checkNotNull(config, "Config JSON must not be null");
		JsonNode schemaJson, configJson;
		try {
			schemaJson = JsonLoader.fromString(schema.toString());
		} catch (IOException e) {
			// Schema load failures become an unchecked JSONException, while config load failures
			// propagate as IOException.
			throw new JSONException(new IOException("Failed while attempting to load schema.", e));
		}
		configJson = JsonLoader.fromString(config.toString());

		final JsonSchemaFactory factory = JsonSchemaFactory.byDefault();
		JsonValidator validator = factory.getValidator();

		ProcessingReport report;
		try {
			report = validator.validate(schemaJson, configJson);
		} catch (ProcessingException e) {
			throw new JSONException(e);
		}

		if (report == null) {
			throw new JSONException("Schema validation didn't fail, but also didn't generate a report.  Something went wrong.");
		}
		List<String> messages = new ArrayList<>();
		report.forEach((m) -> {
			// Only ERROR and FATAL messages count; warnings and info never make validation fail.
			if (m.getLogLevel().compareTo(LogLevel.ERROR) >= 0) {
				messages.add(m.toString());
			}
		});
		return new ValidationResult(messages);
	}

	/**
	 * Load a L2W Config/BDocumentation Schema shim containing no properties or required params.
	 * 
	 * @return an empty schema in a LisaJSON object
	 * @throws IOException
	 *             if there is an issue acquiring or parsing the schema file
	 */
	@NonNls
	static LisaJSON getEmptySchema() throws IOException {
		// Resolved relative to this interface's package; url is null if the resource is absent.
		URL url = JSONSerializer.class.getResource("EmptySchema.json");
		try (Reader reader = new BufferedReader(new InputStreamReader(url.openStream()))) {
			return LisaJSON.builder().fromJSON(JsonLoader.fromReader(reader)).build();
		}
	}

	/**
	 * Summary of the status of a JSON schema validation operation.
	 */
	final class ValidationResult implements Iterable<String> {
		/**
		 * Copied from the constructor's list so later changes to that list do not affect the
		 * result.
		 */
		private List<String> messages = new ArrayList<>();

		/**
		 * Creates a result holding the given validation error messages.
		 */
		private ValidationResult(List<String> messages) {
			this.messages.addAll(messages);
		}

		/**
		 * Is the validation successful?
		 * 
		 * @return true if the validation succeeded
		 */
		public boolean isSuccess() {
			// Success means no ERROR-level messages were collected.
			return messages.size() == 0;
		}

		@Override
		public Iterator<String> iterator() {
			return Iterators.unmodifiableIterator(messages.iterator());
		}

		@Override
		public String toString() {
			// Messages are joined with no separator.
			return Joiner.on("").join(messages);
		}
	}
}
