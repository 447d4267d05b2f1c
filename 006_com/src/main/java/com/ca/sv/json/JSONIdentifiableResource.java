package com.ca.sv.json;

import com.ca.lisa.core.json.JSONSerializerProvider;
import com.ca.lisa.core.json.LisaJSON;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.annotations.vse.processors.persistence.VSEObjectInfo;
import com.obvelor.lisa.vse.extensions.VseExtensionMetaData;

/**
 * A VSE object (transport or data protocol, delimiter, ...) that can be written to JSON together
 * with the id of its type, and rebuilt from that JSON by {@link JSONIdentifiableResourceBuilder}.
 */
public interface JSONIdentifiableResource extends JSONSerializerProvider {

	/**
	 * Key of the type id in the identifiable JSON; the configuration keys sit beside it.
	 */
	@NonNls
	String TYPE_ID_KEY = "typeId";

	/**
	 * The id under which this object's type is registered (its TPH, DPH or delimiter id), or null
	 * when its class is not registered.
	 */
	default String getTypeId() {
		VSEObjectInfo info = VseExtensionMetaData.findVSEObjectInfoByClass(getClass());
		return info == null ? null : info.getId();
	}

	/**
	 * The object's JSON configuration with its type id added under {@link #TYPE_ID_KEY}.
	 */
	default LisaJSON getIdentifiableJSON() {
		LisaJSON config = getJSONSerializer().getJSONConfig();
		LisaJSON json = LisaJSON.builder().fromJSON(config == null ? null : config.toString()).build();
		json.put(TYPE_ID_KEY, getTypeId());
		return json;
	}
}
