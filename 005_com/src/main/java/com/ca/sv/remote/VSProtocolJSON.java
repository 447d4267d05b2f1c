/*
 * Serializable holder pairing a protocol id with its LisaJSON; both are set once in the
 * constructor and read only through getters.
 */
package com.ca.sv.remote;

import com.ca.lisa.core.json.LisaJSON;

import java.io.Serializable;

public final class VSProtocolJSON implements Serializable {

    private static final long serialVersionUID = -2999709503684331127L;
    private String protocolId;
	private LisaJSON jsonWrapper;
	
	public VSProtocolJSON(String id, LisaJSON json) {
		protocolId = id;
		jsonWrapper = json;
	}
	
	public String getProtocolId() {
		return protocolId;
	}
	
	public LisaJSON getJSON() {
		return jsonWrapper;
	}

}
