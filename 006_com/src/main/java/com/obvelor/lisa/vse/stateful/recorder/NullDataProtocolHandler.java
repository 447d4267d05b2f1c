/*
 * Declares a data protocol handler that carries no configuration: it ignores incoming JSON,
 * reports an empty config and an empty schema, and compares equal only to itself. The annotation
 * registers it for requests, responses and transient responses, with an HTML content detector.
 */
package com.obvelor.lisa.vse.stateful.recorder;

import com.ca.lisa.core.json.JSONSerializer;
import com.ca.lisa.core.json.LisaJSON;
import com.ca.sv.vsbuilder.VSBuilderDataProtocol;
import com.obvelor.lisa.annotations.vse.DPH;
import com.obvelor.lisa.annotations.vse.DPHDetector;
import com.obvelor.lisa.vse.stateful.protocol.DataProtocol;

import java.io.IOException;

@DPH(moduleKey = "com.obvelor.lisa.vse.ModuleVSE", 
		nameKey = "NullDataProtocol.name", 
		descriptionKey  = "NullDataProtocol.description",
		id = "NULLDPH",
		forRequests = true, forResponses = true, forTransientResponses = true,
		detectors = {@DPHDetector(value = "com.obvelor.lisa.vse.stateful.detection.detectors.xml.HTMLContentDetector")})
public class NullDataProtocolHandler extends DataProtocol implements VSBuilderDataProtocol {

	// Shared instance; since equality is by identity, any separately constructed handler never
	// equals it.
	public static final NullDataProtocolHandler INSTANCE = new NullDataProtocolHandler();

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		return false;
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}

	@Override
	public void initFromJSON(LisaJSON config) throws IOException {
		// NOOP
	}

	@Override
	public LisaJSON getJSONConfig() {
		// A new empty config is built on each call.
		return LisaJSON.builder().build();
	}

	@Override
	public LisaJSON getJSONSchema() throws IOException {
		return JSONSerializer.getEmptySchema();
	}
	
}
