/*
 * Converts the CICS protocol handler's resource name and its programs to virtualize to JSON and
 * back, on top of a parent serializer that handles the shared configuration. On load, the config
 * is validated, passed to the parent, and then copied into the handler. On save, the parent builds
 * the base JSON and this class adds its own keys to it. Each program is a positional list of name,
 * type, region, group, group type and an optional filter string whose layout depends on the
 * program type. That string is split into separate JSON keys on save and rebuilt from them on
 * load.
 */
package com.obvelor.lisa.vse.stateful.protocol.cics;

import com.ca.lisa.core.json.JSONSerializer;
import com.ca.lisa.core.json.LisaJSON;
import com.github.fge.jackson.JsonLoader;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.remote.mainframe.pdu.ProgramUpdate;
import com.obvelor.util.StrUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles transforming an instance of the {@link CICSProtocolHandler}
 * to and from its JSON representation.
 *
 */
final class CICSProtocolJsonSerializer implements JSONSerializer {

	private static final Logger log = LoggerFactory.getLogger(CICSProtocolJsonSerializer.class);

	// Top level keys
	@NonNls
	static final String RESOURCE_NAME_KEY = "resourceName";

	// Programs
	@NonNls
	static final String PROGRAMS_KEY = "programs";

	/**
	 * Keys of each object in the programs array, one for each of positions 0 to 4 of a program
	 * list.
	 */
	@NonNls
	static final String PROGRAM_NAME_KEY = "programName";

	@NonNls
	static final String PROGRAM_TYPE_KEY = "programType";

	@NonNls
	static final String REGION_KEY = "region";

	@NonNls
	static final String GROUP_KEY = "group";

	@NonNls
	static final String GROUP_TYPE_KEY = "groupType";

	// Filters
	@NonNls
	static final String FILTERS_KEY = "filters";

	/**
	 * Keys inside a program's filters object. LINK programs use linkTransId, linkSysId, eibTransId
	 * and userId, and DTP programs use dtpConnName, dtpConnType, dtpTransId and eibTransId, so
	 * eibTransId is shared by both types.
	 */
	@NonNls
	static final String LINK_TRANS_ID_KEY = "linkTransId";

	@NonNls
	static final String LINK_SYS_ID_KEY = "linkSysId";

	@NonNls
	static final String EIB_TRANS_ID_KEY = "eibTransId";

	@NonNls
	static final String USER_ID_KEY = "userId";

	@NonNls
	static final String DTP_CONN_NAME_KEY = "dtpConnName";

	@NonNls
	static final String DTP_CONN_TYPE_KEY = "dtpConnType";

	@NonNls
	static final String DTP_TRANS_ID_KEY = "dtpTransId";

	/**
	 * Relative path to the JSON Schema File.
	 */
	@NonNls
	private static final String CICS_TRANSPORT_PROTOCOL_JSON_SCHEMA = "CICSTransportProtocolConfigurationSchema.json";

	 /**
	  * Instance of the CICSProtocolHandler containing fields
	  * to serialize into JSON.
	  */
	private CICSProtocolHandler handler;

	/**
	 * Serializer for the shared configuration; its JSON is the base this class extends, and its
	 * schema is combined with the CICS schema.
	 */
	private JSONSerializer parent;

	CICSProtocolJsonSerializer(CICSProtocolHandler handler, JSONSerializer parent) {
		this.handler = handler;
		this.parent = parent;
	}

	@Override
	public void initFromJSON(LisaJSON config) throws IOException {
		// Validation runs first, so a config that fails it throws before the parent or the handler
		// is populated; the parent's fields are loaded before the CICS ones, and any IOException
		// is logged and rethrown unchanged.
		try {
			validateJSON(config);
			parent.initFromJSON(config);
			populateConfigFromJson(config);
		} catch (IOException e) {
			log.error(e.getMessage());
			throw e;
		}
	}

	@Override
	public LisaJSON getJSONConfig() {
		// The parent's JSON object is changed in place with the CICS keys and then returned.
		LisaJSON config = parent.getJSONConfig();
		populateJsonFromConfig(config);
		return config;
	}

	@Override
	public LisaJSON getJSONSchema() throws IOException {
		return parent.getCombinedJSONSchema(getSchema());
	}

	static LisaJSON getSchema() throws IOException {
		// The schema file is resolved relative to this class's package on the classpath, and the
		// reader is closed by try-with-resources after parsing.
		URL resource = CICSProtocolJsonSerializer.class.getResource(CICS_TRANSPORT_PROTOCOL_JSON_SCHEMA);
		try (Reader reader = new BufferedReader(new InputStreamReader(resource.openStream()))) {
			return LisaJSON.builder().fromJSON(JsonLoader.fromReader(reader)).build();
		}
	}

	private void populateJsonFromConfig(LisaJSON json) {
		json.put(RESOURCE_NAME_KEY, handler.getResourceName());
		// getProgramsFromConfig returns null rather than an empty array when the handler has no
		// programs.
		json.put(PROGRAMS_KEY, getProgramsFromConfig());
	}

	/**
	 * Builds one JSON object per program in list order; an empty list gives null, not an empty
	 * array.
	 */
	private JSONArray getProgramsFromConfig() {
		ArrayList<ArrayList<Object>> programsToVirtualize = handler.getProgramsToVirtualize();
		if (programsToVirtualize.size() > 0) {
			JSONArray programs = new JSONArray();
			for (ArrayList<Object> programToVirtualize : programsToVirtualize) {
				programs.put(getProgramFromConfig(programToVirtualize));
			}
			return programs;
		}
		return null;
	}

	/**
	 * Reads the positional layout that setProgramFromJson writes, so index 1 must hold the type as
	 * a String. A filters key is added only if a sixth element exists and is not blank: a
	 * five-element list, or one whose element 5 is "   ", gets no filters.
	 */
	private JSONObject getProgramFromConfig(ArrayList<Object> programToVirtualize) {
		JSONObject program = new JSONObject();
		program.put(PROGRAM_NAME_KEY, programToVirtualize.get(0));
		program.put(PROGRAM_TYPE_KEY, programToVirtualize.get(1));
		program.put(REGION_KEY, programToVirtualize.get(2));
		program.put(GROUP_KEY, programToVirtualize.get(3));
		program.put(GROUP_TYPE_KEY, programToVirtualize.get(4));
		ProgramUpdate.Programs.ProgramType pgmType = ProgramUpdate.Programs.ProgramType.getType((String)programToVirtualize.get(1));
		if(programToVirtualize.size() > 5 && !programToVirtualize.get(5).toString().trim().isEmpty()) {
			program.put(FILTERS_KEY, getFilterFromConfig(programToVirtualize, pgmType));
		}
		return program;
	}

	/**
	 * Decodes the formatted filter string with the filter class for the program type and writes
	 * only the non-blank fields, trimmed. A type that is neither LINK nor DTP gives an empty
	 * object. The DTP connection type is written as its enum text only when it is not NONE.
	 */
	private JSONObject getFilterFromConfig(ArrayList<Object> programToVirtualize, ProgramUpdate.Programs.ProgramType pgmType) {
		JSONObject filter = new JSONObject();
		if(pgmType.equals(ProgramUpdate.Programs.ProgramType.LINK)) {
			ProgramUpdate.Programs.LinkProgramFilters filters = new ProgramUpdate.Programs.LinkProgramFilters((String)programToVirtualize.get(5));
			if(!filters.getLnkTransID().trim().isEmpty()) {
				filter.put(LINK_TRANS_ID_KEY, filters.getLnkTransID().trim());
			}
			if(!filters.getLnkSysID().trim().isEmpty()) {
				filter.put(LINK_SYS_ID_KEY, filters.getLnkSysID().trim());
			}
			if(!filters.getEIBTransID().trim().isEmpty()) {
				filter.put(EIB_TRANS_ID_KEY, filters.getEIBTransID().trim());
			}
			if(!filters.getUserID().trim().isEmpty()) {
				filter.put(USER_ID_KEY, filters.getUserID().trim());
			}
		} else if(pgmType.equals(ProgramUpdate.Programs.ProgramType.DTP)) {
			ProgramUpdate.Programs.DTPProgramFilters filters = new ProgramUpdate.Programs.DTPProgramFilters((String)programToVirtualize.get(5));
			if(!filters.getConnName().trim().isEmpty()) {
				filter.put(DTP_CONN_NAME_KEY, filters.getConnName().trim());
			}
			if(!filters.getConnType().equals(ProgramUpdate.Programs.DTPProgramFilters.ConnectionType.NONE)) {
				filter.put(DTP_CONN_TYPE_KEY, filters.getConnType().toString());
			}
			if(!filters.getTransID().trim().isEmpty()) {
				filter.put(DTP_TRANS_ID_KEY, filters.getTransID().trim());
			}
			if(!filters.getEIBTransID().trim().isEmpty()) {
				filter.put(EIB_TRANS_ID_KEY, filters.getEIBTransID().trim());
			}
		}
		return filter;
	}

	/**
	 * The programs list is rebuilt from scratch, and a new list is handed to the handler.
	 */
	private void populateConfigFromJson(LisaJSON json) throws IOException {
		LisaJSON.consumeString(json, RESOURCE_NAME_KEY, value -> handler.setResourceName(value));

		LisaJSON.consumeJSONArray(json, PROGRAMS_KEY, given -> {
			JSONArray programsJson = given;
			ArrayList<ArrayList<Object>> programs = new ArrayList<>();
			// A null array gives an empty program list rather than an error.
			if(programsJson != null) {
				for(int i = 0; i < programsJson.length(); i++) {
					JSONObject programJson = programsJson.getJSONObject(i);
					programs.add(setProgramFromJson(programJson));
				}
			}
			handler.setProgramsToVirtualize(programs);
		});
	}

	/**
	 * Builds the six-position list that getProgramFromConfig reads. Any missing key becomes "",
	 * and position 5 always holds a filter string, which may be "".
	 */
	private ArrayList<Object> setProgramFromJson(JSONObject programJson) {
		ArrayList<Object> program = new ArrayList<>();
		program.add(0, programJson.has(PROGRAM_NAME_KEY) ? programJson.optString(PROGRAM_NAME_KEY) : "");
		String type = programJson.has(PROGRAM_TYPE_KEY) ? programJson.optString(PROGRAM_TYPE_KEY) : "";
		program.add(1, type);
		program.add(2, programJson.has(REGION_KEY) ? programJson.optString(REGION_KEY) : "");
		program.add(3, programJson.has(GROUP_KEY) ? programJson.optString(GROUP_KEY) : "");
		program.add(4, programJson.has(GROUP_TYPE_KEY) ? programJson.optString(GROUP_TYPE_KEY) : "");
		program.add(5, setFilterFromJson(type, programJson));
		return program;
	}

	/**
	 * Rebuilds the formatted filter string from the separate filter keys, turning missing keys
	 * into "" first. It returns "" when there is no filters key or the type is neither LINK nor
	 * DTP, so filters on another type are dropped. The DTP connection type text is mapped back to
	 * its enum through ConnectionType.getType.
	 */
	private String setFilterFromJson(String type, JSONObject programJson) {
		ProgramUpdate.Programs.ProgramType pgmType = ProgramUpdate.Programs.ProgramType.getType(type);
		if(programJson.has(FILTERS_KEY)) {
			JSONObject filterJson = programJson.getJSONObject(FILTERS_KEY);
			if(pgmType.equals(ProgramUpdate.Programs.ProgramType.LINK)) {
				String linkTransId = StrUtil.safeString(filterJson.has(LINK_TRANS_ID_KEY) ? filterJson.optString(LINK_TRANS_ID_KEY) : "");
				String linkSysId = StrUtil.safeString(filterJson.has(LINK_SYS_ID_KEY) ? filterJson.optString(LINK_SYS_ID_KEY) : "");
				String eibTransId = StrUtil.safeString(filterJson.has(EIB_TRANS_ID_KEY) ? filterJson.optString(EIB_TRANS_ID_KEY) : "");
				String userId = StrUtil.safeString(filterJson.has(USER_ID_KEY) ? filterJson.optString(USER_ID_KEY) : "");
				ProgramUpdate.Programs.LinkProgramFilters filters = new ProgramUpdate.Programs.LinkProgramFilters(linkTransId, linkSysId,
					eibTransId, userId);
				return filters.toFormatString();
			} else if(pgmType.equals(ProgramUpdate.Programs.ProgramType.DTP)) {
				String dtpConnName = StrUtil.safeString(filterJson.has(DTP_CONN_NAME_KEY) ? filterJson.optString(DTP_CONN_NAME_KEY) : "");
				String dtpType = StrUtil.safeString(filterJson.has(DTP_CONN_TYPE_KEY) ? filterJson.optString(DTP_CONN_TYPE_KEY) : "");
				ProgramUpdate.Programs.DTPProgramFilters.ConnectionType dtpConnType = ProgramUpdate.Programs.DTPProgramFilters.ConnectionType.getType(dtpType);
				String dtpTransId = StrUtil.safeString(filterJson.has(DTP_TRANS_ID_KEY) ? filterJson.optString(DTP_TRANS_ID_KEY) : "");
				String eibTransId = StrUtil.safeString(filterJson.has(EIB_TRANS_ID_KEY) ? filterJson.optString(EIB_TRANS_ID_KEY) : "");
				ProgramUpdate.Programs.DTPProgramFilters filters = new ProgramUpdate.Programs.DTPProgramFilters(dtpConnName, dtpConnType,
					dtpTransId, eibTransId);
				return filters.toFormatString();
			}
		}
		return "";
	}
}
