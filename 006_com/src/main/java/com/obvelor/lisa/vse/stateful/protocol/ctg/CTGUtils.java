package com.obvelor.lisa.vse.stateful.protocol.ctg;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.model.Response;
import com.obvelor.lisa.vse.stateful.model.TransientResponse;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.versioneddata.ArrayedField;
import com.obvelor.util.versioneddata.DataItem;
import com.obvelor.util.versioneddata.OptionalField;
import com.obvelor.util.versioneddata.OrdinalField;
import com.obvelor.util.versioneddata.Structure;
import com.obvelor.util.versioneddata.SwitchCaseItem;
import com.obvelor.util.versioneddata.Version;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

final class CTGUtils {

	@NonNls
	@SuppressWarnings("unused")
    static public final String copyrightNotice = "Copyright 2013 Example Corp.  All rights reserved";

	private static final Log log = LogFactory.getLog(CTGUtils.class);

	private static final int BYTES_PER_LINE = 16;
	private static final String NL = System.getProperty("line.separator");

	//==============================================================================================================

	static Version getVersion(Structure message) {

		int version = message.getInt("Version");
		// A zero Version field is reported as null rather than 0.0.0, which lets callers and
		// fillMeta treat it as unknown.
		return version == 0 ? null : toVersion(version);
	}

	//==============================================================================================================

	static Structure createControlMessage(int flowType) {

		return createControlMessage(null, flowType);
	}

	static Structure createControlMessage(Version version, int flowType) {

		Structure message = (Structure) CTGConstants.FACTORY.createDataItem("Gateway");
		if (version == null) {
			// With no version given, control messages are stamped 7.2.0.
			version = new Version("7.2.0");
		}

		message.setInt("Version", fromVersion(version));
		message.setInt("FlowType", flowType);
		message.setString("Type", "BASE");

		return message;
	}

	static boolean isHandshake(Structure message) {

		return message.getInt("FlowType") == 5 && "BASE".equals(message.getString("Type"));
	}

	static boolean isPing(Structure message) {

		return message.getInt("FlowType") == 7 && "BASE".equals(message.getString("Type"));
	}

	static boolean isPong(Structure message) {

		return message.getInt("FlowType") == 8 && "BASE".equals(message.getString("Type"));
	}

	static boolean isClose(Structure message) {

		return message.getInt("FlowType") == 10 && "BASE".equals(message.getString("Type"));
	}

	static boolean isCloseReply(Structure message) {

		// A close reply is recognised only by flow type 4 together with this specific return code,
		// not by flow type alone.
		return message.getInt("FlowType") == 4 && "BASE".equals(message.getString("Type"))
				&& message.getInt("ReturnCode") == 61444;
	}

	//==============================================================================================================

	static int fromVersion(Version version) {

		// Packs major, minor and revision one byte each, then shifts left 4, so 7.2.0 becomes
		// ((7<<16)+(2<<8)+0)<<4 = 0x702000. Components above 255 spill into the next field and
		// toVersion will not round-trip them.
		int number = (version.getMajor() << 16) + (version.getMinor() << 8) + version.getRevision();

		return number << 4;
	}

	static Version toVersion(int number) {

		// Reverses fromVersion: drops the low 4 bits, then peels revision, minor and major a byte
		// at a time, so 0x702000 gives 7.2.0.
		number >>= 4;
		int revision = number & 0xFF;
		number >>= 8;
		int minor = number & 0xFF;
		number >>= 8;
		int major = number & 0xFF;
		return new Version(major, minor, revision);
	}

	@NonNls
	static String convertFlowType(int type) {

		return findConstant("FLOW_", type);
	}

	@NonNls
	static String convertCallType(int type) {

		return findConstant("CALL_TYPE_", type);
	}

	@NonNls
	static String convertDataType(int type) {

		return findConstant("DATA_TYPE_", type);
	}

	@NonNls
	static String convertExtendMode(int mode) {

		return findConstant("EXTEND_MODE_", mode);
	}

	@NonNls
	static String convertErrorCode(int error) {

		return findConstant("ERROR_", error);
	}

	private static String findConstant(String prefix, int value) {

		// Linear scan by reflection on every call. The first field with the prefix and matching
		// value wins, so duplicate values resolve by declaration order, which reflection does not
		// guarantee. Non-int fields that throw are skipped.
		for (Field field : CTGConstants.class.getDeclaredFields()) {
			try {
				if (field.getName().startsWith(prefix) && field.getInt(null) == value) {
					return field.getName();
				}
			} catch (IllegalAccessException e) {
				// Noop
			}
		}

		// An unmatched value comes back as its decimal string, so getConstant can still parse it
		// on the way back.
		return Integer.toString(value);
	}

	static int getConstant(String text, int defaultValue) {

		if (text == null) {
			return defaultValue;
		}

		try {
			Field field = CTGConstants.class.getDeclaredField(text);
			// Only int fields count; a same-named field of another type falls through to numeric
			// parsing.
			if (int.class.equals(field.getType())) {
				return field.getInt(null);
			}
		} catch (NoSuchFieldException | IllegalAccessException e) {
			// Noop
		}

		return StrUtil.safeIntValue(text, defaultValue);
	}

	//==============================================================================================================

	static Request toRequest(Structure message) {

		Version version = getVersion(message);
		Request request = new Request();
		byte[] payload = message.getData("Payload");
		boolean useDefault = true;

		fillMeta(message, request.getMetaData(), false);

		// Payloads of 3 bytes or fewer are never parsed as ECI and are passed through raw.
		if ("ECI".equals(message.getString("Type")) && payload != null && payload.length > 3) {
			// If ECI parsing fails or has no case body, the raw payload and flow type are used as
			// the request instead.
			useDefault = !handleECIRequest(request, payload, version);
		}

		if (useDefault) {
			request.setOperation(request.getMetaData().get("FlowType"));
			request.setBinary(true);
			request.setBody(payload);
		}

		return request;
	}

	private static boolean handleECIRequest(Request request, byte[] payload, Version version) {

		try {
			Structure structure = (Structure) CTGConstants.FACTORY.readDataItem("ECI_Request", version, payload);
			int callType = structure.getInt("CallType");
			request.getMetaData().put("CallType", convertCallType(callType));

			// switch_1 holds the call-type-specific body; a null item means the call type has no
			// defined layout.
			SwitchCaseItem scItem = (SwitchCaseItem) (Object) structure.getItem("switch_1");
			structure = (Structure) scItem.getItem();
			if (structure == null) {
				return false;
			}
			convertECIRequestStructure(request, callType, structure);
			return true;

		} catch (IOException ignore) {
			int payloadLength = 0;	
			if (payload != null) payloadLength = payload.length;
			log.error("***Error occurred in handleECIRequest--payload length=" + payloadLength + " -- " , ignore);
			return false;
		}
	}

	private static void convertECIRequestStructure(Request request, int callType, Structure structure) {

		switch (callType) {
		case 1:
		case 2:
		case 12:
		case 13:
			convertLinkRequest(request, structure);
			break;

		case 9:
			convertListSystemsRequest(request, structure);
			break;

		default:
			break;
		}
	}

	private static void convertLinkRequest(Request request, Structure structure) {

		request.setOperation(structure.getString("CICSProgram"));
		setLinkArguments(structure, request.getArguments());
		setLinkMetaData(structure, request.getMetaData());
		setLinkBody(request, structure);
	}

	private static void setLinkArguments(Structure structure, ParameterList args) {

		OptionalField hasChannel = (OptionalField) (Object) structure.getItem("Channel");
		String region = structure.getString("OldRegion");
		String user = structure.getString("CICSUser");
		String transId = structure.getString("CICSTransID");

		if (region == null) {
			region = structure.getString("CICSRegion");
		}

		args.put("CICSRegion", region);
		if (!StrUtil.isEmpty(user)) {
			args.put("CICSUser", user);
		}
		if (!StrUtil.isEmpty(transId)) {
			args.put("CICSTransID", transId);
		}

		if (hasChannel != null && hasChannel.getBoolean()) {
			Structure channel = (Structure) hasChannel.getItem();
			ArrayedField containers = (ArrayedField) (Object) channel.getItem("Container");

			args.put("Channel", channel.getString("Name"));
			for (int loop = 0; loop < containers.getItemCount(); loop++) {
				Structure container = (Structure) containers.getItem(loop);
				String key = "Container_" + (loop + 1);
				args.put(key, container.getString("Name"));
			}
		}
	}

	private static void setLinkMetaData(Structure structure, ParameterList meta) {

		meta.put("ExtendMode", convertExtendMode(structure.getInt("ExtendMode")));
		meta.put("LUWToken", structure.getString("LUWToken"));
		meta.put("MessageQualifier", structure.getString("MessageQualifier"));
		meta.put("UseCallback", structure.getString("UseCallback"));
		meta.put("ECITimeout", structure.getString("ECITimeout"));
		meta.put("AutoMsgQualifier", structure.getString("AutoMsgQualifier"));
	}

	private static void setLinkBody(Request request, Structure structure) {

		OptionalField field = (OptionalField) (Object) structure.getItem("Channel");
		boolean hasChannel = field != null && field.getBoolean();
		ParameterList meta = request.getMetaData();

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Body layout: a 1-byte channel flag, a 4-byte big-endian length that is always 0 here,
		// then either a zero-terminated channel name with name/length/data per container, or a
		// length-prefixed COMMAREA.
		out.write(hasChannel ? 1 : 0);
		writeData(out, null);

		if (hasChannel) {
			Structure channel = (Structure) field.getItem();
			ArrayedField containers = (ArrayedField) (Object) channel.getItem("Container");

			meta.put("lisa.vse.cics.response.is.commarea", "false");
			writeZString(out, channel.getString("Name"));

			for (int loop = 0; loop < containers.getItemCount(); loop++) {
				Structure container = (Structure) containers.getItem(loop);
				String name = container.getString("Name");
				String nameKey = "lisa.vse.cics.container.name." + (loop + 1);
				String offsetKey = "lisa.vse.cics.container.offset." + (loop + 1);

				writeZString(out, name);
				meta.put(nameKey, name);
				// The offset recorded is where the container's 4-byte length prefix starts,
				// measured after its name's terminator. For example, the first container named "A"
				// after channel "C" sits at 1+4+2+2 = 9.
				meta.put(offsetKey, Integer.toString(out.size()));
				writeData(out, container.getData("Data"));
			}

		} else {
			meta.put("lisa.vse.cics.response.is.commarea", "true");
			writeData(out, structure.getData("COMMAREA"));
		}

		request.setBinary(true);
		request.setBody(out.toByteArray());
	}

	private static void writeZString(ByteArrayOutputStream out, String text) {

		if (!StrUtil.isEmpty(text)) {
			try {
				// Names are encoded as EBCDIC (code page 037). An empty or null name writes only
				// the terminating zero byte.
				byte[] bytes = text.getBytes("IBM037");
				out.write(bytes);
			} catch (IOException e) {
				// Noop
			}
		}

		out.write(0);
	}

	private static void writeData(ByteArrayOutputStream out, byte[] array) {

		// Wraps the same stream and flushes so the length lands before the raw bytes written
		// directly to out. A null array is written as length 0.
		DataOutputStream data = new DataOutputStream(out);

		try {
			data.writeInt(array == null ? 0 : array.length);
			data.flush();

			if (array != null) {
				out.write(array);
			}

		} catch (IOException e) {
			// Noop
		}
	}

	private static void convertListSystemsRequest(Request request, Structure structure) {

		int max = structure.getInt("SystemCount");

		request.setOperation("ListSystems");
		request.getArguments().put("SystemCount", Integer.toString(max));
	}

	//==============================================================================================================

	static List<Response> toResponse(Structure message) {

		Version version = getVersion(message);
		List<Response> responses = new ArrayList<Response>();
		byte[] payload = message.getData("Payload");
		// MIN_VALUE means "no call type known", so the default response gets no CallType entry.
		int callType = Integer.MIN_VALUE;
		boolean useDefault = true;

		if ("ECI".equals(message.getString("Type")) && payload != null && payload.length > 3) {
			callType = handleECIReply(responses, payload, version);
			// The default raw response is used only when ECI handling produced no responses at
			// all.
			useDefault = responses.size() == 0;
		}

		if (useDefault) {
			Response response = new Response();
			if (callType >= 0) {
				response.getMetaData().put("CallType", convertCallType(callType));
			}
			response.setBinary(true);
			response.setBody(payload);
			responses.add(response);
		}

		for (Response response : responses) {
			// Gateway metadata is added last so every response, including each container response,
			// carries it.
			fillMeta(message, response.getMetaData(), true);
		}

		return responses;
	}

	private static int handleECIReply(List<Response> responses, byte[] payload, Version version) {

		try {
			Structure structure = (Structure) CTGConstants.FACTORY.readDataItem("ECI_Reply", version, payload);
			int callType = structure.getInt("CallType");
			SwitchCaseItem scItem = (SwitchCaseItem) (Object) structure.getItem("switch_1");

			structure = (Structure) scItem.getItem();
			if (structure == null) {
				// Returning the call type lets toResponse tag the raw fallback response. The paths
				// that produce responses return MIN_VALUE instead.
				return callType;
			}

			convertECIReplyStructure(responses, callType, structure);

			OrdinalField rc = (OrdinalField) structure.getItem("CICSRC");
			String abendCode = structure.getString("ABENDCode");
			// Records whether the abend code contained spaces so copyStringField can space-pad it
			// when the reply is rebuilt.
			boolean abendCodePad = abendCode != null && abendCode.indexOf(' ') >= 0;
			for (Response response : responses) {
				response.getMetaData().put("CallType", convertCallType(callType));
				if (rc != null) {
					response.getMetaData().put("CICSRC", Integer.toString(rc.getInt()));
				}

				if (abendCode != null && abendCode.length() > 0) {
					response.getMetaData().put("ABENDCode", abendCode);
					if (abendCodePad) response.getMetaData().put("lisa.vse.ctg.pad.ABENDCode", Boolean.TRUE.toString());	
				}
			}

			return Integer.MIN_VALUE;

		} catch (IOException ignore) {
			int payloadLength = 0;	
			if (payload != null) payloadLength = payload.length;
			log.error("***Error occurred in handleECIReply--payload length=" + payloadLength + " -- ", ignore);
			return Integer.MIN_VALUE;
		}
	}

	private static void convertECIReplyStructure(List<Response> responses, int callType, Structure structure) {

		switch (callType) {
		case 1:
		case 2:
		case 12:
		case 13:
			convertLinkReply(responses, structure);
			break;

		case 9:
			convertListSystemsReply(responses, structure);
			break;

		default:
			break;
		}
	}

	@NonNls
	private static void convertLinkReply(List<Response> responses, Structure structure) {

		OptionalField hasChannel = (OptionalField) (Object) structure.getItem("Channel");

		if (hasChannel != null && hasChannel.getBoolean()) {
			Structure channel = (Structure) hasChannel.getItem();
			// The channel name is wrapped in a template expression that resolves to
			// request_Channel, with the recorded name kept inside a comment.
			String channelName = "{{=request_Channel;/*" + channel.getString("Name") + "*/}}";
			String channelCCSID = channel.getString("CCSID");
			ArrayedField containers = (ArrayedField) (Object) channel.getItem("Container");

			for (int loop = 0; loop < containers.getItemCount(); loop++) {
				Structure container = (Structure) containers.getItem(loop);
				String name = container.getString("Name");
				byte dataType = container.getByte("DataType");
				byte[] data = container.getData("Data");
				Response response = new Response();

				response.getMetaData().put("lisa.vse.cics.response.is.commarea", "false");
				response.getMetaData().put("lisa.vse.cics.channel.name", channelName);
				response.getMetaData().put("lisa.vse.cics.container.name", name);
				response.getMetaData().put("ReadOnly", container.getString("ReadOnly"));
				response.getMetaData().put("ChannelCCSID", channelCCSID);
				response.getMetaData().put("ContainerCCSID", container.getString("CCSID"));
				response.getMetaData().put("DataType", convertDataType(dataType));

				// data type 2 is character data, anything else is kept binary
				if (dataType == 2) {
					response.setBinary(false);
					// Character data is decoded with the platform default charset, not the
					// container CCSID.
					response.setBody(new String(data));
				} else {
					response.setBinary(true);
					response.setBody(data);
				}

				responses.add(response);
			}

		} else {
			Response response = new Response();

			response.getMetaData().put("lisa.vse.cics.response.is.commarea", "true");
			response.setBinary(true);
			response.setBody(structure.getData("COMMAREA"));
			responses.add(response);
		}

		// Copy common fields to each response object
		for (Response response : responses) {
			response.getMetaData().put("LUWToken", structure.getString("LUWToken"));
			response.getMetaData().put("MessageQualifier", structure.getString("MessageQualifier"));
		}
	}

	@NonNls
	private static void convertListSystemsReply(List<Response> responses, Structure structure) {

		Response response = new Response();
		StringBuilder builder = new StringBuilder();
		ArrayedField array = (ArrayedField) (Object) structure.getItem("Entries");

		for (int loop = 0; loop < array.getItemCount(); loop++) {
			Structure entry = (Structure) array.getItem(loop);

			if (builder.length() > 0) {
				builder.append("\n");
			}

			builder.append(entry.getString("Name"));
			builder.append(": ");
			builder.append(entry.getString("Description"));
		}

		response.setBinary(false);
		response.setBody(builder.toString());
		responses.add(response);
	}

	//==============================================================================================================

	@NonNls
	private static void fillMeta(Structure message, ParameterList meta, boolean forResponse) {

		Version version = getVersion(message);
		meta.put("Version", version == null ? "(unknown)" : version.toString());
		meta.put("FlowType", convertFlowType(message.getInt("FlowType")));
		meta.put("MessageId", Integer.toString(message.getInt("MessageId")));

		if (forResponse) {
			int error = message.getInt("ReturnCode");
			meta.put("ReturnCode", error == 0 ? "OK" : convertErrorCode(error));
		}

		meta.put("Type", message.getString("Type"));

		if (message.getBoolean("HasSecurity")) {
			meta.put("HasSecurity", "true");
		}
	}

	//==============================================================================================================

	static Structure fromResponse(Structure message, List<TransientResponse> responses) {

		// Only the first response supplies version, gateway fields and call type. Additional
		// responses are used only as channel containers.
		TransientResponse response = responses.get(0);
		Version version = determineTargetVersion(message, response.getMetaData());
		Structure result = (Structure) CTGConstants.FACTORY.createDataItem("Gateway", version);
		boolean useDefault = true;

		copyGatewayFields(message, response.getMetaData(), result, version);

		// Flow type 2 is excluded from ECI reply building and gets the raw body as payload.
		if ("ECI".equals(result.getString("Type")) && result.getInt("FlowType") != 2) {
			useDefault = !buildECIReply(responses, result, version);
		}

		if (useDefault) {
			result.setData("Payload", response.getBodyAsByteArray());
		}

		return result;
	}

	private static boolean buildECIReply(List<TransientResponse> responses, Structure message, Version version) {

		TransientResponse response = responses.get(0);
		int callType = getCallType(response);
		Structure eciReply = (Structure) CTGConstants.FACTORY.createDataItem("ECI_Reply", version);

		eciReply.setInt("CallType", callType);
		SwitchCaseItem scItem = (SwitchCaseItem) (Object) eciReply.getItem("switch_1");
		Structure eciMessage = (Structure) scItem.getItem();
		if (eciMessage == null) {
			return false;
		}

		copyIntField("CICSRC", null, response.getMetaData(), eciMessage);
		copyStringField("ABENDCode", null, response.getMetaData(), eciMessage);

		switch (callType) {
		case 1:
		case 2:
		case 12:
		case 13:
			buildLinkReply(responses, eciMessage);
			break;

		case 9:
			buildListSystemsReply(response, eciMessage);
			break;

		default:
			break;
		}

		message.setData("Payload", CTGConstants.FACTORY.toByteArray(new DataItem[] {eciReply}));

		return true;
	}

	private static void buildLinkReply(List<TransientResponse> responses, Structure structure) {

		TransientResponse first = responses.get(0);
		boolean isCOMMAREA = StrUtil.safeBooleanValue(first.getMetaData().get("lisa.vse.cics.response.is.commarea"), true);

		copyIntField("LUWToken", null, first.getMetaData(), structure);
		// LUWToken and MessageQualifier are copied as ints, although the reply parse stored them
		// as strings.
		copyIntField("MessageQualifier", null, first.getMetaData(), structure);

		if (isCOMMAREA) {
			structure.setData("COMMAREA", first.getBodyAsByteArray());

		} else {
			OptionalField hasChannel = (OptionalField) (Object) structure.getItem("Channel");

			// With no Channel item in the layout, nothing is written for a non-COMMAREA reply.
			if (hasChannel != null) {
				Structure channel = (Structure) hasChannel.getItem();
				ArrayedField containers = (ArrayedField) (Object) channel.getItem("Container");
				int ccsId = StrUtil.safeIntValue(first.getMetaData().get("ChannelCCSID"), 0);

				hasChannel.setValue(true);
				channel.setString("Name", first.getMetaData().getParameterValue("lisa.vse.cics.channel.name"));
				channel.setInt("CCSID", ccsId);

				for (TransientResponse response : responses) {
					Structure container = (Structure) containers.addItem();
					// 1 = binary data, 2 = character data
					byte dataType = (byte) (response.isBinary() ? 1 : 2);

					ccsId = StrUtil.safeIntValue(response.getMetaData().get("ContainerCCSID"), 0);
					container.setString("Name", response.getMetaData().getParameterValue("lisa.vse.cics.container.name"));
					container.setByte("Reserved_1", (byte) 1);
					container.setBoolean("ReadOnly", StrUtil.safeBooleanValue(response.getMetaData().get("ReadOnly"), false));
					container.setByte("DataType", dataType);
					container.setInt("CCSID", ccsId);
					container.setData("Data", response.getBodyAsByteArray());
				}
			}
		}
	}

	@NonNls
	private static void buildListSystemsReply(TransientResponse response, Structure structure) {

		String text = response.getBodyAsString();
		int count = 0;

		if (!StrUtil.isEmpty(text)) {
			// Each line is "name: description". A line without a colon becomes a name with a null
			// description and is not trimmed.
			String[] lines = text.split("\n");
			ArrayedField array = (ArrayedField) (Object) structure.getItem("Entries");

			for (String line : lines) {
				int p = line.indexOf(":");
				String name = p < 0 ? line : line.substring(0, p).trim();
				String description = p < 0 ? null : line.substring(p + 1).trim();
				Structure entry = (Structure) array.addItem();

				entry.setString("Name", name);
				entry.setString("Description", description);
				count++;
			}

			// The array is updated after the entries are added and before SystemCount is set.
			array.update();
		}

		structure.setInt("SystemCount", count);
	}

	//==============================================================================================================

	private static int getCallType(TransientResponse response) {

		String text = response.getMetaData().get("CallType");
		int callType = 0;

		if (!StrUtil.isEmpty(text)) {
			// Upper-casing lets the metadata use lower-case constant names.
			callType = getConstant(text.toUpperCase(), callType);
		}

		// An unknown or missing call type falls back to 1 so a link-style reply is still built;
		// the failure is logged.
		if (callType == 0) {
			callType = 1;
			log.error("Could not determine ECI call type: " + text);
		}

		return callType;
	}

	//==============================================================================================================

	private static Version determineTargetVersion(Structure source, ParameterList meta) {

		String versionText = meta.get("Version");

		// "(unknown)" is the placeholder written by fillMeta, so it is skipped rather than parsed.
		// Any parse failure falls back to the source message version.
		if (versionText != null && !"(unknown)".equals(versionText)) {
			try {
				return new Version(versionText);
			} catch (Throwable e) {
				// Noop
			}
		}

		return toVersion(source.getInt("Version"));
	}

	private static void copyGatewayFields(Structure source, ParameterList meta, Structure target, Version version) {

		target.setInt("Version", fromVersion(version));
		copyIntField("FlowType", source, meta, target);
		copyIntField("MessageId", source, meta, target);
		copyIntField("ReturnCode", source, meta, target);
		copyStringField("Type", source, meta, target);
		copyBooleanField("HasSecurity", source, meta, target);
	}

	private static void copyBooleanField(String field, Structure source, ParameterList meta, Structure target) {

		String text = meta.get(field);
		boolean defaultValue = source != null && source.getBoolean(field);

		target.setBoolean(field, StrUtil.safeBooleanValue(text, defaultValue));
	}

	private static void copyIntField(String field, Structure source, ParameterList meta, Structure target) {

		String text = meta.get(field);
		// FlowType always defaults to 3 when meta has no usable value. Other fields fall back to
		// the source message, except that a meta value of "OK" (as written by fillMeta for a zero
		// ReturnCode) forces 0, since "OK" is not a constant name or a number.
		int defaultValue = "FlowType".equals(field) ? 3 : source != null && !"OK".equals(text)
				? source.getInt(field) : 0;

		// Accepts a constant name from CTGConstants, a plain number, or else uses the default; a
		// null text goes straight to the default.
		target.setInt(field, getConstant(text, defaultValue));
	}

	private static void copyStringField(String field, Structure source, ParameterList meta, Structure target) {

		String text = meta.get(field);
		boolean pad = "ABENDCode".equals(field) && StrUtil.safeBooleanValue(meta.get("lisa.vse.ctg.pad.ABENDCode"), false);

		// An empty meta value keeps the source message's field. With no source, the null or empty
		// text is written as is.
		if (StrUtil.isEmpty(text) && source != null) {
			text = source.getString(field);
		}

		if (pad) {
			target.setString(field, text, ' ');
		} else {
			target.setString(field, text);
		}
	}

	//==============================================================================================================

	static String toHexDump(byte[] array, int count) {

		StringBuilder builder = new StringBuilder(80);
		StringBuilder line = new StringBuilder(80);
		int offset = 0;

		builder.append(NL).append("-----+-------------------------------------+------------------+");
		builder.append(NL).append("     | 0 1 2 3  4 5 6 7  8 9 A B  C D E F  | 0123456789ABCDEF |");

		// Only the first count bytes are dumped. Each full 16-byte row is flushed when the next
		// row begins and the final partial row after the loop, with offset tracking where the row
		// started.
		for (int loop = 0; loop < count; loop++) {
			if (loop > 0 && loop % BYTES_PER_LINE == 0) {
				builder.append(NL).append(finishLine(line, array, offset, count));
				offset = loop;
			}

			if (line.length() == 0) {
				line.append(pad(loop, 4)).append(" |");
			}
			if (loop % 4 == 0) {
				line.append(' ');
			}

			line.append(pad(array[loop] & 0xFF, 2));
		}

		if (line.length() > 0) {
			builder.append(NL).append(finishLine(line, array, offset, count));
		}

		builder.append(NL).append("-----+-------------------------------------+------------------+");

		return builder.toString();
	}

	private static String finishLine(StringBuilder builder, byte[] array, int offset, int count) {

		int columns = BYTES_PER_LINE / 4;
		// Pads the hex area to a fixed column: 16*2 hex digits + 4 group spaces + 7 for the offset
		// and bar = 43 characters, then the text area runs to 43+16+2 = 61.
		int width = BYTES_PER_LINE * 2 + columns + 7;
		int width2 = width + BYTES_PER_LINE + 2;
		int max = StrictMath.min(offset + BYTES_PER_LINE, count);

		while (builder.length() < width) {
			builder.append(' ');
		}

		builder.append("| ");

		for (int loop = offset; loop < max; loop++) {
			char ch = (char) (array[loop] & 0xFF);

			// Control bytes and bytes above 127 print as dots so the dump stays single-line ASCII.
			if (ch < ' ' || ch > 127) {
				builder.append('.');
			} else {
				builder.append(ch);
			}
		}

		while (builder.length() < width2) {
			builder.append(' ');
		}

		builder.append(" |");

		String line = builder.toString();

		// Clears the shared line buffer so toHexDump starts the next row fresh.
		builder.setLength(0);

		return line;
	}

	private static String pad(int number, int digits) {

		StringBuilder builder = new StringBuilder(digits);

		builder.append(Integer.toHexString(number).toUpperCase());
		while (builder.length() < digits) {
			// Left-pads with zeros to the digit count; longer values are not truncated.
			builder.insert(0, '0');
		}

		return builder.toString();
	}

	//==============================================================================================================

}
