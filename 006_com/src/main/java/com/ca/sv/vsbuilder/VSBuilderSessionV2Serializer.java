/*
 * Maps a builder session to and from a version 2 JSON config. Reading copies optional string
 * fields into the session and refreshes its dates. Writing emits those fields together with a
 * derived status. A name consumer switches reading into creation mode, where the name is required
 * and the creation date is also set.
 */
package com.ca.sv.vsbuilder;

import com.ca.lisa.core.json.JSONSerializer;
import com.ca.lisa.core.json.LisaJSON;

import java.io.IOException;
import java.util.Date;
import java.util.function.Consumer;

class VSBuilderSessionV2Serializer implements JSONSerializer {
	private VSBuilderSession	builderSession;
	private Consumer<String>	nameConsumer;

	VSBuilderSessionV2Serializer(VSBuilderSession builderSession, Consumer<String> nameConsumer) {
		this.builderSession = builderSession;
		this.nameConsumer = nameConsumer;
	}

	VSBuilderSessionV2Serializer(VSBuilderSession builderSession) {
		this(builderSession, null);
	}

	@Override
	public void initFromJSON(LisaJSON config) throws IOException {
		// Creation mode: a missing name raises "Builder session name is required". Once the name
		// is set, both dates are set and the name is handed to the consumer.
		if (nameConsumer != null) {
			LisaJSON.consumeString(config, "name", builderSession::setName,
					() -> new IOException("Builder session name is required"));
			builderSession.setCreateDate(new Date());
			builderSession.setModifyDate(new Date());
			nameConsumer.accept(builderSession.getName());
		} else {
			// Update mode leaves the name and creation date unchanged and only refreshes the
			// modify date.
			builderSession.setModifyDate(new Date());
		}
		LisaJSON.consumeString(config, "displayName", builderSession::setDisplayName);
		LisaJSON.consumeString(config, "description", builderSession::setDescription);
		LisaJSON.consumeString(config, "defaultLeafTolerance",
				builderSession::setDefaultLeafTolerance);
		LisaJSON.consumeString(config, "defaultNonLeafTolerance",
				builderSession::setDefaultNonLeafTolerance);
		LisaJSON.consumeString(config, "bundleId", builderSession::setBundleId);
		// Any session read from this JSON has its migration source reset to NONE, whatever it was
		// before.
		builderSession.setMigrationSource(VSBuilderSession.MigrationSource.NONE);
	}

	@Override
	public LisaJSON getJSONConfig() {
		LisaJSON config = LisaJSON.builder().build()
				.put("name", builderSession.getName())
				.put("description", builderSession.getDescription())
				.put("createDate", builderSession.getCreateDate())
				.put("modifyDate", builderSession.getModifyDate())
				.put("defaultLeafTolerance", builderSession.getDefaultLeafTolerance())
				.put("defaultNonLeafTolerance",
						builderSession.getDefaultNonLeafTolerance())
				.put("bundleId", builderSession.getBundleId());

		// These optional keys are written only when they differ from their defaults: displayName
		// when non-null, migrationSource when not NONE, and supportsRegen only when false.
		if (builderSession.getDisplayName() != null) {
			config.put("displayName", builderSession.getDisplayName());
		}

		if (builderSession.getMigrationSource() != VSBuilderSession.MigrationSource.NONE) {
			config.put("migrationSource", builderSession.getMigrationSource().toString());
		}

		if (!builderSession.isRegenCapable()) {
			config.put("supportsRegen", builderSession.isRegenCapable());
		}

		config.put("version", "2");

		// Later puts overwrite earlier ones, so precedence is ACTIVE, then FINISHED, then READY or
		// DRAFT. For example, 2 transports with no artifacts and no active producer gives READY;
		// adding an active producer gives ACTIVE. 0 transports with artifacts gives DRAFT, which
		// is then replaced by FINISHED.
		if (builderSession.getTransportProtocolCount() == 0)
			config.put("status", VSBuilderSession.Status.DRAFT.getValue());
		if (builderSession.getTransportProtocolCount() > 0 && !builderSession.hasArtifacts())
			config.put("status", VSBuilderSession.Status.READY.getValue());
		if (builderSession.hasActiveProducer())
			config.put("status", VSBuilderSession.Status.ACTIVE.getValue());
		else if (builderSession.hasArtifacts()) {
			config.put("status", VSBuilderSession.Status.FINISHED.getValue());
		}
		return config;
	}

	@Override
	public LisaJSON getJSONSchema() throws IOException {
		// Always throws UnsupportedOperationException, never the declared IOException.
		throw new UnsupportedOperationException();
	}
}
