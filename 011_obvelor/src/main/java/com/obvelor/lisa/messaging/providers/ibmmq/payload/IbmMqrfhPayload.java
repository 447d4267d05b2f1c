/*
 * Models an RFH2 message header as an editable byte-array payload made of a map of fixed header
 * fields, a byte-align flag and an ordered list of folders, each held as its own string payload.
 * readExtraHeaders walks the length-prefixed folder blocks up to StructLength, decoding them in
 * the NameValueCcsid codepage, and passes each string to addFolder. addFolder chooses a folder
 * payload by the fragment's XML root tag, then falls back to a custom XML folder and finally to
 * plain text. writeExtraHeaders writes each folder with a placeholder length, pads it to four
 * bytes when byteAlign is set, and then back-patches the real length. The static specs act as
 * templates, and every instance works on its own clones of them.
 */
package com.obvelor.lisa.messaging.providers.ibmmq.payload;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.api.annotations.asset.payload.PayloadClass;
import com.obvelor.lisa.api.annotations.asset.payload.PayloadClassUsage;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.DefaultAssetContextFactory;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.ProgressUtils;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.asset.payload.PayloadClassEntry;
import com.obvelor.lisa.asset.payload.editor.PayloadEditorPlugin;
import com.obvelor.lisa.asset.payload.generic.StringPayload;
import com.obvelor.lisa.asset.spec.Spec;
import com.obvelor.lisa.asset.spec.SpecEnumPayload;
import com.obvelor.lisa.asset.spec.SpecParameter;
import com.obvelor.lisa.asset.spec.SpecParameterContainer;
import com.obvelor.lisa.asset.spec.SpecPayload;
import com.obvelor.lisa.asset.spec.SpecPayloadList;
import com.obvelor.lisa.asset.spec.SpecSimplePayload;
import com.obvelor.lisa.asset.spec.SpecStringPayload;
import com.obvelor.lisa.asset.ui.SpecPayloadEditorPluginImpl;
import com.obvelor.lisa.asset.ui.rules.GridDisplayMode;
import com.obvelor.lisa.asset.ui.rules.GridDisplayRule;
import com.obvelor.lisa.asset.util.FieldValueSpecImpl;
import com.obvelor.lisa.asset.util.ReflectionFieldValueSpec;
import com.obvelor.lisa.messaging.providers.ibmmq.IbmMqAssetConstants;
import com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq;
import com.obvelor.lisa.messaging.providers.ibmmq.payload.rfh2.AbstractRfh2FolderPayload;
import com.obvelor.lisa.messaging.providers.ibmmq.payload.rfh2.Rfh2CustomUsrFolderPayload;
import com.obvelor.lisa.messaging.providers.ibmmq.payload.rfh2.Rfh2IbmFolderPayload;
import com.obvelor.lisa.messaging.providers.ibmmq.payload.rfh2.Rfh2JmsFolderPayload;
import com.obvelor.lisa.messaging.providers.ibmmq.payload.rfh2.Rfh2McdFolderPayload;
import com.obvelor.lisa.messaging.providers.ibmmq.payload.rfh2.Rfh2MqFolderPayload;
import com.obvelor.lisa.messaging.providers.ibmmq.payload.rfh2.Rfh2MqSvcFolderPayload;
import com.obvelor.lisa.messaging.providers.ibmmq.payload.rfh2.Rfh2MqUsrFolderPayload;
import com.obvelor.lisa.messaging.providers.ibmmq.payload.rfh2.Rfh2MqemaFolderPayload;
import com.obvelor.lisa.messaging.providers.ibmmq.payload.rfh2.Rfh2MqextFolderPayload;
import com.obvelor.lisa.messaging.providers.ibmmq.payload.rfh2.Rfh2MqpsFolderPayload;
import com.obvelor.lisa.messaging.providers.ibmmq.payload.rfh2.Rfh2MqttFolderPayload;
import com.obvelor.lisa.messaging.providers.ibmmq.payload.rfh2.Rfh2SibContextFolderPayload;
import com.obvelor.lisa.messaging.providers.ibmmq.payload.rfh2.Rfh2SibFolderPayload;
import com.obvelor.lisa.messaging.providers.ibmmq.payload.rfh2.Rfh2SibUsrFolderPayload;
import com.obvelor.lisa.messaging.providers.ibmmq.payload.rfh2.Rfh2UsrFolderPayload;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.util.text.RegexUtil;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.MatchResult;

import javax.annotation.Nullable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Registers the class as a byte-array ("[B") payload tagged RFH that is offered for autodetection
 * and top-level selection; searchThisBefore names the generic bytes payload, which this class is
 * meant to be checked ahead of.
 */
@PayloadClass(tag = "RFH", type = "[B", usages = {PayloadClassUsage.AUTODETECT, PayloadClassUsage.SELECT_TOP}, categoryI18N = "com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq#payload.category.ibmmq", typeI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.type.bytes", classI18N = "com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq#payload.class.ibmmqrfh2", descriptionI18N = "com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq#payload.desc.ibmmqrfh2", searchThisBefore = "com.obvelor.lisa.asset.payload.generic.BytesPayload")
public class IbmMqrfhPayload extends AbstractIbmMqHeaderPayload<byte[]> {

	private static final Log logger = LogFactory.getLog(IbmMqrfhPayload.class);

	// Tags used as keys into the field map and the parameter list; getNameValueCcsid, getFlags and
	// the editor display rule look values up by these exact strings.
	@NonNls public static final String TAG = "RFH";
	@NonNls public static final String TAG_RFH_PROPERTIES = "RFH";
	@NonNls public static final String TAG_FLAGS = "Flags";
	@NonNls public static final String TAG_NAME_VALUE_CCSID = "NameValueCcsid";
	@NonNls public static final String TAG_PLAIN_TEXT = "text";
	@NonNls public static final String TAG_BYTE_ALIGN = "ByteAlign";
	@NonNls public static final String TAG_FOLDERS = "Folders";

	// Identifiers returned to the superclass through getStructId, getFormatId and
	// getVseMetaDataPrefix.
	@NonNls private static final String STRUCT_ID = "RFH";
	@NonNls private static final String FORMAT = "MQHRF2";
	@NonNls private static final String VSE_METADATA_PREFIX = "mqrfh";

	// Folders are encoded in NameValueCcsid, not header CCSID
	public static final int DEFAULT_NAME_VALUE_CCSID = 1208;
	// Reuses the metadata of the header CCSID spec but gives it its own tag, name, description and
	// default, so the folder codepage is edited separately from the header CCSID.
	private static final SpecPayload<Integer> SPEC_NAME_VALUE_CCSID = SPEC_CCSID.cloneMetaData();
	static {
		SPEC_NAME_VALUE_CCSID.setTag(TAG_NAME_VALUE_CCSID);
		SPEC_NAME_VALUE_CCSID.setName(ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.IbmMqrfhPayload.str.0"));
		SPEC_NAME_VALUE_CCSID.setDescription(ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.IbmMqrfhPayload.str.1"));
		// The default value is DEFAULT_NAME_VALUE_CCSID, so a new payload decodes and encodes
		// folders in that codepage until the user sets another.
		SPEC_NAME_VALUE_CCSID.setDefaultFieldValue(new FieldValueSpecImpl(ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.def.str.10"), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.def.str.10"), Integer.valueOf(DEFAULT_NAME_VALUE_CCSID)));
	}

	// Shared template for the fixed header fields; the constructor hands each instance a clone, so
	// this static map is never filled with the values of one message.
	private static final HeaderFieldMap SPEC_HEADER_MAP = new HeaderFieldMap(TAG_RFH_PROPERTIES, ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.IbmMqrfhPayload.str.18"), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.IbmMqrfhPayload.str.2"),
			Spec.CATEGORY_ADVANCED);
	static {
		// Version is an enum spec offering two choices, 2 and 1, each resolved by reflection
		// against the MQC constants class under the names shown.
		SPEC_HEADER_MAP.addTemplate(new HeaderFieldMap.IntField(new SpecEnumPayload.IntSpec("Version"
				, ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.5"), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.6")
				, Spec.CATEGORY_ADVANCED
				, Arrays.asList(new ReflectionFieldValueSpec(
						IbmMqAssetConstants.CLASS_SPEC_MQC, "MQRFH_VERSION_2", ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.IbmMqrfhPayload.str.3"), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.IbmMqrfhPayload.str.4"), Spec.CATEGORY_ADVANCED, Integer.valueOf(2))
				, new ReflectionFieldValueSpec(
						IbmMqAssetConstants.CLASS_SPEC_MQC, "MQRFH_VERSION_1", ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.IbmMqrfhPayload.str.5"), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.IbmMqrfhPayload.str.6"), Spec.CATEGORY_ADVANCED, Integer.valueOf(1))))));
		// The remaining templates are added in the order StructLength, Encoding, CCSID, an
		// 8-character Format, Flags and NameValueCcsid; the getters below fetch StructLength,
		// Flags and NameValueCcsid from the map by tag.
		SPEC_HEADER_MAP.addTemplate(new HeaderFieldMap.IntField(SPEC_STRUCT_LENGTH));
		SPEC_HEADER_MAP.addTemplate(new HeaderFieldMap.IntField(SPEC_ENCODING));
		SPEC_HEADER_MAP.addTemplate(new HeaderFieldMap.IntField(SPEC_CCSID));
		SPEC_HEADER_MAP.addTemplate(new HeaderFieldMap.StringField(SPEC_FORMAT, 8));
		// Flags is a plain integer spec whose default comes from the MQRFH_NO_FLAGS constant.
		SPEC_HEADER_MAP.addTemplate(new HeaderFieldMap.IntField(new SpecSimplePayload.IntSpec(TAG_FLAGS, TAG_FLAGS
				, ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.IbmMqrfhPayload.str.7")
				, Spec.CATEGORY_ADVANCED
				, new ReflectionFieldValueSpec(
						IbmMqAssetConstants.CLASS_SPEC_MQC, "MQRFH_NO_FLAGS", ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.def.str.10"), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.def.str.10"), Spec.CATEGORY_ADVANCED, Integer.valueOf(0)))));
		SPEC_HEADER_MAP.addTemplate(new HeaderFieldMap.IntField(SPEC_NAME_VALUE_CCSID));
	}

	// Folder list templates keyed by XML root tag; addFolder uses these tags to pick which payload
	// class parses an incoming folder string.
	private static final SpecPayloadList<String> SPEC_FOLDER_LIST = new SpecPayloadList<String>(TAG_FOLDERS, ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.IbmMqrfhPayload.str.8"), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.IbmMqrfhPayload.str.9")
			, Spec.CATEGORY_BASIC);
	static {
		// Each folder template binds a root tag to a payload class, so a fragment starting with
		// "<usr>" is parsed by the usr folder payload and one starting with "<jms>" by the jms
		// one.
		SPEC_FOLDER_LIST.addTemplate(new SpecStringPayload("usr", ModuleIbmMq.resources.get("payload.class.ibmmqrfh2.usr"), ModuleIbmMq.resources.get("payload.desc.ibmmqrfh2.usr"), Spec.CATEGORY_BASIC, true, Rfh2UsrFolderPayload.class, null, SpecStringPayload.DisplayType.DEFAULT));
		SPEC_FOLDER_LIST.addTemplate(new SpecStringPayload("custom", ModuleIbmMq.resources.get("payload.class.ibmmqrfh2.custom"), ModuleIbmMq.resources.get("payload.desc.ibmmqrfh2.custom"), Spec.CATEGORY_ADVANCED, true, Rfh2CustomUsrFolderPayload.class, null, SpecStringPayload.DisplayType.DEFAULT));
		SPEC_FOLDER_LIST.addTemplate(new SpecStringPayload("jms", ModuleIbmMq.resources.get("payload.class.ibmmqrfh2.jms"), ModuleIbmMq.resources.get("payload.desc.ibmmqrfh2.jms"), Spec.CATEGORY_ADVANCED, true, Rfh2JmsFolderPayload.class, null, SpecStringPayload.DisplayType.DEFAULT));
		SPEC_FOLDER_LIST.addTemplate(new SpecStringPayload("mcd", ModuleIbmMq.resources.get("payload.class.ibmmqrfh2.mcd"), ModuleIbmMq.resources.get("payload.desc.ibmmqrfh2.mcd"), Spec.CATEGORY_ADVANCED, true, Rfh2McdFolderPayload.class, null, SpecStringPayload.DisplayType.DEFAULT));
		SPEC_FOLDER_LIST.addTemplate(new SpecStringPayload("mq_usr", ModuleIbmMq.resources.get("payload.class.ibmmqrfh2.mqusr"), ModuleIbmMq.resources.get("payload.desc.ibmmqrfh2.mqusr"), Spec.CATEGORY_ADVANCED, true, Rfh2MqUsrFolderPayload.class, null, SpecStringPayload.DisplayType.DEFAULT));
		SPEC_FOLDER_LIST.addTemplate(new SpecStringPayload("sib", ModuleIbmMq.resources.get("payload.class.ibmmqrfh2.sib"), ModuleIbmMq.resources.get("payload.desc.ibmmqrfh2.sib"), Spec.CATEGORY_ADVANCED, true, Rfh2SibFolderPayload.class, null, SpecStringPayload.DisplayType.DEFAULT));
		SPEC_FOLDER_LIST.addTemplate(new SpecStringPayload("sib_context", ModuleIbmMq.resources.get("payload.class.ibmmqrfh2.sibcontext"), ModuleIbmMq.resources.get("payload.desc.ibmmqrfh2.sibcontext"), Spec.CATEGORY_ADVANCED, true, Rfh2SibContextFolderPayload.class, null, SpecStringPayload.DisplayType.DEFAULT));
		SPEC_FOLDER_LIST.addTemplate(new SpecStringPayload("sib_usr", ModuleIbmMq.resources.get("payload.class.ibmmqrfh2.sibusr"), ModuleIbmMq.resources.get("payload.desc.ibmmqrfh2.sibusr"), Spec.CATEGORY_ADVANCED, true, Rfh2SibUsrFolderPayload.class, null, SpecStringPayload.DisplayType.DEFAULT));
		SPEC_FOLDER_LIST.addTemplate(new SpecStringPayload("ibm", ModuleIbmMq.resources.get("payload.class.ibmmqrfh2.ibm"), ModuleIbmMq.resources.get("payload.desc.ibmmqrfh2.ibm"), Spec.CATEGORY_ADVANCED, true, Rfh2IbmFolderPayload.class, null, SpecStringPayload.DisplayType.DEFAULT));
		SPEC_FOLDER_LIST.addTemplate(new SpecStringPayload("mq", ModuleIbmMq.resources.get("payload.class.ibmmqrfh2.mq"), ModuleIbmMq.resources.get("payload.desc.ibmmqrfh2.mq"), Spec.CATEGORY_ADVANCED, true, Rfh2MqFolderPayload.class, null, SpecStringPayload.DisplayType.DEFAULT));
		SPEC_FOLDER_LIST.addTemplate(new SpecStringPayload("mqema", ModuleIbmMq.resources.get("payload.class.ibmmqrfh2.mqema"), ModuleIbmMq.resources.get("payload.desc.ibmmqrfh2.mqema"), Spec.CATEGORY_ADVANCED, true, Rfh2MqemaFolderPayload.class, null, SpecStringPayload.DisplayType.DEFAULT));
		SPEC_FOLDER_LIST.addTemplate(new SpecStringPayload("mqext", ModuleIbmMq.resources.get("payload.class.ibmmqrfh2.mqext"), ModuleIbmMq.resources.get("payload.desc.ibmmqrfh2.mqext"), Spec.CATEGORY_ADVANCED, true, Rfh2MqextFolderPayload.class, null, SpecStringPayload.DisplayType.DEFAULT));
		SPEC_FOLDER_LIST.addTemplate(new SpecStringPayload("mqps", ModuleIbmMq.resources.get("payload.class.ibmmqrfh2.mqps"), ModuleIbmMq.resources.get("payload.desc.ibmmqrfh2.mqps"), Spec.CATEGORY_ADVANCED, true, Rfh2MqpsFolderPayload.class, null, SpecStringPayload.DisplayType.DEFAULT));
		SPEC_FOLDER_LIST.addTemplate(new SpecStringPayload("mq_svc", ModuleIbmMq.resources.get("payload.class.ibmmqrfh2.mqsvc"), ModuleIbmMq.resources.get("payload.desc.ibmmqrfh2.mqsvc"), Spec.CATEGORY_ADVANCED, true, Rfh2MqSvcFolderPayload.class, null, SpecStringPayload.DisplayType.DEFAULT));
		SPEC_FOLDER_LIST.addTemplate(new SpecStringPayload("mqtt", ModuleIbmMq.resources.get("payload.class.ibmmqrfh2.mqtt"), ModuleIbmMq.resources.get("payload.desc.ibmmqrfh2.mqtt"), Spec.CATEGORY_ADVANCED, true, Rfh2MqttFolderPayload.class, null, SpecStringPayload.DisplayType.DEFAULT));
		// The text template has no payload class of its own; addFolder stores raw, unparsed folder
		// strings under this tag as a last resort.
		SPEC_FOLDER_LIST.addTemplate(new SpecStringPayload(TAG_PLAIN_TEXT, ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.IbmMqrfhPayload.str.10"), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.IbmMqrfhPayload.str.11")
				, Spec.CATEGORY_ADVANCED, SpecStringPayload.DisplayType.AREA));
	}
	// Boolean choice spec with two labelled values, true and false; readExtraHeaders sets it from
	// StructLength, and writeExtraHeaders uses it to decide on padding.
	protected static final SpecPayload<Boolean> SPEC_BYTE_ALIGN = new SpecEnumPayload.BooleanSpec(TAG_BYTE_ALIGN, ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.IbmMqrfhPayload.str.12"), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.IbmMqrfhPayload.str.13")
			, Spec.CATEGORY_ADVANCED
			, Arrays.asList(
					new FieldValueSpecImpl(ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.IbmMqrfhPayload.str.14"), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.IbmMqrfhPayload.str.15"), Boolean.valueOf(true))
					, new FieldValueSpecImpl(ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.IbmMqrfhPayload.str.16"), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.IbmMqrfhPayload.str.17"), Boolean.valueOf(false))));

	// Per-instance clones of the static templates, so folder lists and the align flag belong to a
	// single payload.
	private final SpecPayloadList<String> folders = SPEC_FOLDER_LIST.cloneMetaData();
	private final SpecPayload<Boolean> byteAlign = SPEC_BYTE_ALIGN.cloneMetaData();

	// Passes a fresh clone of the header field map to the superclass, which exposes it as
	// fieldMap.
	public IbmMqrfhPayload() {
		super(SPEC_HEADER_MAP.cloneMetaData());
	}

	@Override
	protected String getStructId() {
		return STRUCT_ID;
	}

	@Override
	protected String getFormatId() {
		return FORMAT;
	}

	@Override
	protected String getVseMetaDataPrefix() {
		return VSE_METADATA_PREFIX;
	}

	@Override
	protected List<? extends SpecParameter<?, ?>> createSpecParameterList() {
		// The order of this list is the order the parameters are exposed: fixed fields,
		// endianness, alignment, folders, then the body; fieldMap, littleEndian and body are
		// inherited.
		List<SpecParameter<?, ?>> list = new ArrayList<SpecParameter<?, ?>>();
		list.add(fieldMap);

		list.add(littleEndian);
		list.add(byteAlign);
		list.add(folders);

		list.add(body);

		return (list);
	}

	/**
	 * Sets whether folders are padded to 4 byte alignment.
	 * 
	 * @param byteAlign
	 */
	public void setByteAlign(boolean byteAlign) {
		// Stores the flag as a Boolean in the cloned spec; isByteAlign reads it back.
		this.byteAlign.setValueInstance(byteAlign);
	}

	public boolean isByteAlign() {
		// An unset value counts as false, so a payload that has never been read or configured
		// writes folders without padding.
		Boolean b = byteAlign.getValueInstance();
		return (b != null && b.booleanValue() == true);
	}

	@Override
	public byte[] createInstance(AssetContext context, @Nullable ProgressCallback progressCallback) throws LisaException {
		// The byte array is built by the inherited writeToBytes, which gets the current field
		// values, folders and body.
		return writeToBytes(context, progressCallback);
	}

	@Override
	public String getType() {
		return "[B";
	}

	@Override
	public Payload<byte[]> deepClone() {
		// Copies this payload's state into a new, independently cloned instance.
		return copyTo(new IbmMqrfhPayload());
	}

	public int getNameValueCcsid() {
		// Returns 0 when the field is unset or not numeric; readExtraHeaders treats 0 as a header
		// with no folders.
		Object o = fieldMap.getValueInstance(TAG_NAME_VALUE_CCSID);
		return (o instanceof Number) ? ((Number) o).intValue() : 0;
	}

	public void setNameValueCcsid(int nameValueCcsid) {
		fieldMap.setValueInstance(TAG_NAME_VALUE_CCSID, nameValueCcsid);
	}

	public int getFlags() {
		// Same fallback to 0 as the other integer getters.
		Object o = fieldMap.getValueInstance(TAG_FLAGS);
		return (o instanceof Number) ? ((Number) o).intValue() : 0;
	}

	public void setFlags(int flags) {
		fieldMap.setValueInstance(TAG_FLAGS, flags);
	}

	public int getStructLength() {
		// Looked up by the literal tag "StructLength", the tag under which readExtraHeaders
		// expects the total header length.
		Object o = fieldMap.getValueInstance("StructLength");
		return (o instanceof Number) ? ((Number) o).intValue() : 0;
	}

	public void setStructlength(int structLength) {
		fieldMap.setValueInstance("StructLength", structLength);
	}

	// Convenience overload that uses the root asset context and logs a LisaException instead of
	// passing it on, so a failed add is silent to the caller.
	public void addFolder(String folder) {
		try {
			addFolder(DefaultAssetContextFactory.getInstance().getRootAssetContext(), folder);
		} catch (LisaException le) {
			logger.error(le.getMessage(), le);
		}
	}

	public void addFolder(AssetContext context, String folder) throws LisaException {
		// Demux string into the correct folder payload class
		MatchResult match = RegexUtil.findMatchResult("^<(\\w+)[> ]", folder);
		if (match != null) {
			String tag = match.group(1);
			// Use the folder template registered for this root tag, if any
			SpecPayload<String> specEntry = folders.getTemplate(tag);
			// A null template means no folder class is registered for this tag, so parsing goes
			// straight to the custom XML path.
			if (specEntry != null) {
				try {
					@SuppressWarnings("unchecked")
					Payload<? extends String> payload = ((Payload<? extends String>) specEntry.getDefaultPayloadClass().newInstance());
					if (payload.readFromObject(context, folder) == null) {
						folders.addValue(tag, payload);
						return;
					}
				} catch (Exception ex) {
					// eat it
				}
			}

			// no registered RFH2 folder matched this data. Parse as XML fragment
			Rfh2CustomUsrFolderPayload payload = new Rfh2CustomUsrFolderPayload();
			// The custom folder keeps the detected root tag, so the same root element name is
			// available when it is written back.
			payload.setRootTag(tag);
			if (payload.readFromObject(context, folder) == null) {
				try {
					// Stored under the "custom" template; if that store throws, the string ends up
					// as text below.
					folders.addValueInstance(context, "custom", payload);
					return;
				} catch (LisaException e) {
					// fall through to "text"
				}
			}
		}

		// Default to unmarshaled text blob
		StringPayload payload = new StringPayload(folder);
		folders.addValueInstance(context, "text", payload);
	}

	@Override
	protected String readExtraHeaders(AssetContext context, ByteBuffer bb, @Nullable ProgressCallback progressCallback) throws LisaException {
		// Clears folders left from an earlier read first, so reading the same payload twice does
		// not duplicate folders.
		folders.clear();

		int nameValueCcsid = getNameValueCcsid();
		// A NameValueCcsid of 0 (also the result when the field is unset) ends the read with an
		// empty folder list.
		if (nameValueCcsid == 0) {
			return (null);
		}

		int structLength = getStructLength();
		int alignedLength = structLength;
		// A StructLength that is a multiple of four switches alignment on, so rewriting the header
		// pads folders again; for example 52 gives true and 50 gives false.
		if ((structLength & 0x3) == 0) {
			setByteAlign(true);
		} else {
			setByteAlign(false);
		}

		// Folders are read in the NameValueCcsid codepage
		IbmMqHeaderUtils.pushThreadCcsid(nameValueCcsid);
		try {
			// Each folder needs at least a 4-byte length before StructLength; for example with
			// StructLength 52 and position 36, a length of 12 moves the position to 52, and 52 <=
			// 48 fails, so the loop ends.
			while (bb.position() <= alignedLength - 4) {
				int folderLength = IbmMqHeaderUtils.readInt(bb);
				// A negative length, or one running past the buffer, logs a warning and stops
				// reading; folders already added stay in the list.
				if (folderLength < 0 || folderLength > bb.remaining()) {
					logger.warn("Invalid RFH2 folder length " + folderLength + " at position " + (bb.position() - 4));
					break;
				}
				String text = IbmMqHeaderUtils.readString(bb, folderLength, true);
				// Folders are added with the context passed in, and failures are thrown to the
				// caller.
				addFolder(context, text);
			}
		} finally {
			IbmMqHeaderUtils.popThreadCcsid();
		}
		return (null);
	}

	@Override
	protected ByteBuffer writeExtraHeaders(AssetContext context, ByteBuffer bb, @Nullable ProgressCallback progressCallback) throws LisaException {
		// With no folders, the buffer comes back unchanged and nothing is written after the fixed
		// fields.
		if (folders.isEmpty()) {
			return (bb);
		}

		// Write RFH2 library folders
		int start = bb.position();
		int fragmentLength;
		int fragmentStart;

		String fragment;

		boolean byteAlign = isByteAlign();

		// Wraps the callback in a counter sized to the folder count and steps it once per folder.
		progressCallback = ProgressUtils.wrapCounter(progressCallback, folders.size());
		int fragmentNumber = 0;
		for (Payload<? extends String> folder : folders.getValue()) {
			fragmentNumber += 1;
			ProgressUtils.nextCounter(progressCallback);

			// Each folder payload renders its own string in the given context before it is
			// written.
			fragment = folder.createInstance(context, progressCallback);
			fragmentStart = bb.position();
			// A zero placeholder reserves the 4-byte length, since the encoded size of the
			// fragment is only known after writing it; the returned buffer is kept, because the
			// write helpers return the buffer they wrote to.
			bb = IbmMqHeaderUtils.writeInt(bb, 0); // dummy length
			bb = IbmMqHeaderUtils.writeString(bb, fragment);
			fragmentLength = bb.position();

			// Pad the fragment to 4 byte alignment
			if (byteAlign && ((fragmentLength - start) & 0x3) != 0) {
				int padding = (4 - (bb.position() % 4));
				bb = IbmMqHeaderUtils.writeString(bb, "", padding);
				fragmentLength = bb.position();
			}

			// Goes back to the placeholder and writes the length without its own 4 bytes, which is
			// 52 - 36 - 4 = 12 in the example above.
			bb.position(fragmentStart);
			IbmMqHeaderUtils.writeInt(bb, fragmentLength - fragmentStart - 4); // set final length

			// Moves back to the end of the fragment so the next folder is appended after it.
			bb.position(fragmentLength);
		}

		return (bb);
	}

	@Override
	protected PayloadEditorPlugin getEditorPlugin(AssetContext context, boolean readOnly) {
		// The cast assumes the superclass editor is a spec-based editor; the rule is appended to
		// that editor's existing rule set.
		SpecPayloadEditorPluginImpl editor = (SpecPayloadEditorPluginImpl) super.getEditorPlugin(context, readOnly);
		editor.getRuleSet().appendDisplayRule(new GridDisplayRule() {
			@Override
			public GridDisplayMode getDisplayMode(SpecParameter parameter, SpecParameterContainer container, @Nullable GridDisplayMode previousResult) {
				// Shows the Folders list embedded in the grid; every other parameter keeps
				// whatever mode the earlier rules chose.
				if (TAG_FOLDERS.equals(parameter.getTag())) {
					return GridDisplayMode.EMBEDDED;
				}
				return previousResult;
			}
		});
		return editor;
	}

	@Override
	public boolean equals(Object obj) {
		// Equality and hash code are delegated unchanged to the superclass.
		return super.equals(obj);
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}

	private static AbstractRfh2FolderPayload getRegisteredFolderForTag(String rootTag) {
		// Builds the tag map on first use, then looks the tag up case-insensitively and returns a
		// new instance for each call.
		initRegisteredFolderMaps();
		PayloadClassEntry entry = tagToFolderPayloadEntry.get(rootTag);
		try {
			// Returns null when no entry exists or when instantiation fails; the failure is logged
			// without its stack trace.
			return entry == null ? null : (AbstractRfh2FolderPayload) entry.newInstance();
		} catch (LisaException e) {
			logger.error(e.getMessage());
		}
		return null;
	}

	// Lazily built map from folder root tag to registry entry, ordered case-insensitively, so
	// "USR" and "usr" find the same entry.
	private static Map<String, PayloadClassEntry> tagToFolderPayloadEntry;

	// Synchronized and guarded by the null check, so the registry scan runs once and concurrent
	// first calls wait for it.
	private static synchronized void initRegisteredFolderMaps() {
		if (tagToFolderPayloadEntry != null) {
			return;
		}
		// The map is assigned before it is filled; readers reach it only through
		// getRegisteredFolderForTag, which first enters this synchronized method.
		tagToFolderPayloadEntry = new TreeMap<String, PayloadClassEntry>(String.CASE_INSENSITIVE_ORDER);

		AssetContext context = DefaultAssetContextFactory.getInstance().getRootAssetContext();

		// Scans string-typed payload classes and keeps only folder payloads, creating one instance
		// of each to learn its root tag; if two classes report the same tag, the later one
		// replaces the earlier.
		for (PayloadClassEntry entry : context.getPayloadClassRegistry().getRegisteredEntriesForType("java.lang.String")) {
			if (AbstractRfh2FolderPayload.class.isAssignableFrom(entry.getTypeModelClass())) {
				try {
					AbstractRfh2FolderPayload payload = (AbstractRfh2FolderPayload) entry.newInstance();
					String tag = payload.getRootTag();
					// Folder classes that report no root tag are left out of the map.
					if (tag != null) {
						tagToFolderPayloadEntry.put(tag, entry);
					}
				} catch (LisaException e) {
					logger.error(e.getMessage());
				}
			}
		}
	}
}
