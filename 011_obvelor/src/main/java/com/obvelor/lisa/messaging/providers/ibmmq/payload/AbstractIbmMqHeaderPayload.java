package com.obvelor.lisa.messaging.providers.ibmmq.payload;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.ConversionCanceledException;
import com.obvelor.lisa.asset.Convertible;
import com.obvelor.lisa.asset.DefaultAssetContextFactory;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.ProgressUtils;
import com.obvelor.lisa.asset.payload.AbstractSpecPayload;
import com.obvelor.lisa.asset.payload.ConvertiblePayload;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.asset.payload.PayloadClassEntry;
import com.obvelor.lisa.asset.payload.PortablePayload;
import com.obvelor.lisa.asset.payload.editor.PayloadEditorPlugin;
import com.obvelor.lisa.asset.payload.generic.StringPayload;
import com.obvelor.lisa.asset.spec.FieldValueSpec;
import com.obvelor.lisa.asset.spec.Spec;
import com.obvelor.lisa.asset.spec.SpecEnumPayload;
import com.obvelor.lisa.asset.spec.SpecIntMaskPayload;
import com.obvelor.lisa.asset.spec.SpecParameter;
import com.obvelor.lisa.asset.spec.SpecParameterContainer;
import com.obvelor.lisa.asset.spec.SpecPayload;
import com.obvelor.lisa.asset.spec.SpecSimplePayload;
import com.obvelor.lisa.asset.spec.SpecStringPayload;
import com.obvelor.lisa.asset.spec.SpecVariablePayload;
import com.obvelor.lisa.asset.ui.SpecPayloadEditorPluginImpl;
import com.obvelor.lisa.asset.ui.rules.GridDisplayMode;
import com.obvelor.lisa.asset.ui.rules.GridDisplayRule;
import com.obvelor.lisa.asset.util.FieldValueSpecImpl;
import com.obvelor.lisa.asset.util.ReflectionFieldValueSpec;
import com.obvelor.lisa.asset.vse.IBodyCarrier;
import com.obvelor.lisa.messaging.providers.ibmmq.IbmMqAssetConstants;
import com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.vse.jdbc.driver.StrUtil;
import com.obvelor.util.XMLUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.annotation.Nullable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractIbmMqHeaderPayload<C>
	extends AbstractSpecPayload<C>
	implements ConvertiblePayload<C>, PortablePayload<C> {

	private static final Log logger = LogFactory.getLog(AbstractIbmMqHeaderPayload.class);

	public static final String TYPE_BYTES = "[B";
	public static final String TYPE_STRING = "java.lang.String";

	@NonNls public static final String TAG_CCSID = "CharacterSet";
	@NonNls public static final String TAG_ENCODING = "Encoding";
	@NonNls public static final String TAG_VERSION = "Version";
	@NonNls public static final String TAG_FORMAT = "Format";
	@NonNls public static final String TAG_STRUCT_LENGTH = "StructLength";
	@NonNls public static final String TAG_LITTLE_ENDIAN = "LittleEndian";

	private static final SpecVariablePayload<?> SPEC_BODY = new SpecVariablePayload(
	    "Payload",
	    TYPE_STRING,
	    ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqHeaderPayload.str.0"),
	    ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqHeaderPayload.str.1"),
	    Spec.CATEGORY_BASIC,
	    StringPayload.class,
	    null,
	    new String[] {TYPE_BYTES});

	public static final SpecPayload<Integer> SPEC_CCSID = (SpecPayload<Integer>)new SpecSimplePayload.IntSpec(
	    TAG_CCSID,
	    ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqHeaderPayload.str.2"),
	    ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqHeaderPayload.str.3"),
	    Spec.CATEGORY_ADVANCED,
	    new FieldValueSpecImpl<Integer>(
	        ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.def.str.10"),
	        ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.def.str.10"),
	        819));

	public static final SpecPayload<String> SPEC_FORMAT = (SpecPayload<String>)new SpecStringPayload(
	    TAG_FORMAT,
	    ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqHeaderPayload.str.4"),
	    ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqHeaderPayload.str.5"),
	    Spec.CATEGORY_ADVANCED);

	public static final SpecPayload<Integer> SPEC_ENCODING = (SpecPayload<Integer>)new SpecIntMaskPayload(
	    TAG_ENCODING,
	    ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.73"),
	    ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.74"),
	    Spec.CATEGORY_ADVANCED,
	    false,
	    new ReflectionFieldValueSpec<Integer>(IbmMqAssetConstants.CLASS_SPEC_MQC, "MQENC_NATIVE", //$NON-NLS-1$
    		ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.def.str.10"),
    		ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.def.str.10"),
    		Spec.CATEGORY_ADVANCED,
    		0x111),
	    new SpecPayload[] {
			new SpecEnumPayload.IntSpec(
			    "MQENC_INTEGER", //$NON-NLS-1$
			    ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.75"),
			    ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.76"),
			    Spec.CATEGORY_ADVANCED,
			    Arrays.asList(new ReflectionFieldValueSpec[] {
					new ReflectionFieldValueSpec<Integer>(IbmMqAssetConstants.CLASS_SPEC_MQC, "MQENC_INTEGER_NORMAL", //$NON-NLS-1$
					    ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.77"),
					    ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.78"),
					    Spec.CATEGORY_ADVANCED,
						1),
					new ReflectionFieldValueSpec<Integer>(IbmMqAssetConstants.CLASS_SPEC_MQC, "MQENC_INTEGER_REVERSED", //$NON-NLS-1$
						ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.79"),
						ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.80"),
						Spec.CATEGORY_ADVANCED,
						2),
					new ReflectionFieldValueSpec<Integer>(IbmMqAssetConstants.CLASS_SPEC_MQC, "MQENC_INTEGER_UNDEFINED", //$NON-NLS-1$
						ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.81"),
						ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.82"),
						Spec.CATEGORY_ADVANCED,
						0)})
		),
		new SpecEnumPayload.IntSpec(
		    "MQENC_DECIMAL", //$NON-NLS-1$
		    ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.83"),
		    ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.84"),
		    Spec.CATEGORY_ADVANCED,
		    Arrays.asList(new ReflectionFieldValueSpec[] {
				new ReflectionFieldValueSpec<Integer>(IbmMqAssetConstants.CLASS_SPEC_MQC, "MQENC_DECIMAL_NORMAL", //$NON-NLS-1$
				    ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.77"),
				    ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.78"),
				    Spec.CATEGORY_ADVANCED,
				    16),
				new ReflectionFieldValueSpec<Integer>(IbmMqAssetConstants.CLASS_SPEC_MQC, "MQENC_DECIMAL_REVERSED", //$NON-NLS-1$
				    ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.79"),
				    ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.80"),
				    Spec.CATEGORY_ADVANCED,
				    32),
				new ReflectionFieldValueSpec<Integer>(IbmMqAssetConstants.CLASS_SPEC_MQC, "MQENC_DECIMAL_UNDEFINED", //$NON-NLS-1$
					ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.81"),
					ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.85"),
					Spec.CATEGORY_ADVANCED,
					0)})
		),
		new SpecEnumPayload.IntSpec(
			"MQENC_FLOAT", //$NON-NLS-1$
			ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.86"),
			ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.87"),
			Spec.CATEGORY_ADVANCED,
			Arrays.asList(new ReflectionFieldValueSpec[] {
				new ReflectionFieldValueSpec<Integer>(IbmMqAssetConstants.CLASS_SPEC_MQC, "MQENC_FLOAT_IEEE_NORMAL", //$NON-NLS-1$
				    ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.77"),
				    ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.78"),
				    Spec.CATEGORY_ADVANCED,
				    256),
				new ReflectionFieldValueSpec<Integer>(IbmMqAssetConstants.CLASS_SPEC_MQC, "MQENC_FLOAT_IEEE_REVERSED", //$NON-NLS-1$
				    ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.79"),
				    ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.80"),
				    Spec.CATEGORY_ADVANCED,
				    512),
				new ReflectionFieldValueSpec<Integer>(IbmMqAssetConstants.CLASS_SPEC_MQC, "MQENC_FLOAT_S390", //$NON-NLS-1$
					ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.88"),
					ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.89"),
					Spec.CATEGORY_ADVANCED,
					768),
				new ReflectionFieldValueSpec<Integer>(IbmMqAssetConstants.CLASS_SPEC_MQC, "MQENC_FLOAT_UNDEFINED", //$NON-NLS-1$
				    ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.81"),
				    ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.90"),
					Spec.CATEGORY_ADVANCED,
					0)})
			)
		}
	);

	// this field sets whether the payload is in little endian or not
	// this is usually handled automatically, but it is possible to override
	protected static final SpecPayload<Boolean> SPEC_LITTLE_ENDIAN = (SpecPayload<Boolean>)new SpecEnumPayload.BooleanSpec(
	    TAG_LITTLE_ENDIAN,
	    ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqHeaderPayload.str.6"),
	    ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqHeaderPayload.str.7"),
	    Spec.CATEGORY_ADVANCED,
	    Arrays.asList(
	        new FieldValueSpecImpl[] {
			    new FieldValueSpecImpl<Boolean>(
			        ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqHeaderPayload.str.8"),
			        ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqHeaderPayload.str.9"),
			        false),
			    new FieldValueSpecImpl<Boolean>(
			        ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqHeaderPayload.str.10"),
			        ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqHeaderPayload.str.11"),
			        true)})
	);

	protected static final SpecPayload<Integer> SPEC_STRUCT_LENGTH = (SpecPayload<Integer>)new SpecSimplePayload.IntSpec(
	    TAG_STRUCT_LENGTH,
	    "Struct Length", //$NON-NLS-1$
	    "Specifies the length of the header in bytes. When sending data this is determined automatically.", //$NON-NLS-1$
	    Spec.CATEGORY_ADVANCED);

	public static final int STRUCTID_LENGTH = 4;

	private static final String ERROR_INVALID_VERSION_NUMBER =
			ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqHeaderPayload.str.13");

	// =======================================================================================================================
	// ========================= INSTANCE META DATA ==========================================================================
	// =======================================================================================================================
	
	protected final HeaderFieldMap fieldMap;

	protected final SpecVariablePayload body;
	protected final SpecPayload<Boolean> littleEndian;

	protected AbstractIbmMqHeaderPayload(HeaderFieldMap fieldMap) {

		// Each instance clones the static specs so that body and endianness values stay
		// per-instance rather than being shared through the static templates.
		this.body = (SpecVariablePayload)SPEC_BODY.cloneMetaData();
		this.littleEndian = SPEC_LITTLE_ENDIAN.cloneMetaData();

		this.fieldMap = fieldMap;
	}

	/**
	 * The structure Id is 4 bytes.
	 */
	protected abstract String getStructId();

	/**
	 * The format Id identifies this header when it is the payload of another header.
	 */
	protected abstract String getFormatId();

	protected abstract String getVseMetaDataPrefix();

	/**
	 * Subclasses return true for their native header type so that readFromObject can accept it.
	 * The default accepts only byte arrays.
	 */
	protected boolean isHeaderObject(Object obj) {
		return false;
	}

	/**
	 * The order here is the order of the parameters: the header fields, then the endianness
	 * setting, then the body.
	 */
	protected List<? extends SpecParameter<?, ?>> createSpecParameterList() {
		List<SpecParameter<?, ?>> list = new ArrayList<SpecParameter<?, ?>>();
		list.add(fieldMap);
		list.add(littleEndian);
		list.add(body);
		return list;
	}
	
	/**
	 * set whether a payload is in little Endian or not
	 */
	public void setLittleEndian(boolean littleEndian) {
		this.littleEndian.setValueInstance(littleEndian);
	}
	
	/**
	 * return whether a payload is in little Endian or not
	 */
	public boolean isLittleEndian() {
		return this.littleEndian.getValueInstance();
	}

	public HeaderFieldMap getFieldMap() {
		return fieldMap;
	}

	// =======================================================================================================================
	// ========================= IO ==========================================================================================
	// =======================================================================================================================

	/**
	 * When a byte array is requested, the header fields and body are written as binary data.
	 */
	@Override
	public Object writeToObject(
			AssetContext assetContext,
			String targetType,
			Convertible.ConvertibleCallback callback)
	throws ConversionCanceledException
	{
		if (TYPE_BYTES.equals(targetType)) {
			try {
				// A LisaException is passed to the callback. If the callback does not cancel, the
				// conversion yields null instead of failing.
				return writeToBytes(assetContext, null);
			} catch (LisaException ex) {
				if (callback.shouldCancel(assetContext, this, ex.getMessage())) {
					throw new ConversionCanceledException(ex.getMessage(), ex);
				}
				return null;
			}
		}

		return super.writeToObject(assetContext, targetType, callback);
	}

	/**
	 * Initialize this header field map and body from the byte array.
	 * @param assetContext                    all asset construction should be done on the passed asset context so that correct
	 *                                    module jars are loaded
	 */
	@Override
	public String readFromObject(AssetContext assetContext, Object srcObject) {
		try {
			// Only byte arrays and objects accepted by isHeaderObject are read. Any other source
			// returns the message below without reading anything.
			if (srcObject instanceof byte[]) {
				byte[] bytes = (byte[])srcObject;
				ByteBuffer buf = ByteBuffer.wrap(bytes);
				return readFromBytes(assetContext, buf, null);
			} else if (isHeaderObject(srcObject)) {
				@SuppressWarnings("unchecked")
				C headerObj = (C)srcObject;
				readFromHeaderObject(assetContext, headerObj, null);
				return null;
			}

			return ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqHeaderPayload.str.12");
		} catch (LisaException ex) {
			// Errors come back as the message text. Error strings returned by readFromBytes are
			// passed through the same way.
			return ex.getMessage();
		}
	}

	protected String readFromBytes(AssetContext assetContext, ByteBuffer buf, @Nullable ProgressCallback progressMonitor)
	    throws LisaException
	{
		// At least STRUCTID_LENGTH (4) bytes must remain, otherwise the struct ID cannot be
		// checked. Errors are returned as strings, and null means success.
		if (buf.limit() - buf.position() < STRUCTID_LENGTH) {
			return "Not enough data for MQ header";
		}

		// check the structure Id
		String structID = IbmMqHeaderUtils.readString(buf, STRUCTID_LENGTH, true);
		// A null struct ID skips the check and reading continues. A non-null ID is compared after
		// trimming, so padding in the 4 bytes does not count.
		if (structID != null && !getStructId().equals(structID.trim())) {
			return "Incorrect structure ID";
		}

		boolean isLittleEndian = isLittleEndian();

		IbmMqHeaderUtils.pushThreadLittleEndian(isLittleEndian);
		int initialPos = buf.position();
		try {
			String err = readFromBytesInternal(assetContext, buf, progressMonitor);

			// if we get an invalid version number, then perhaps the wrong bit endianness
			// was used to read the data.  we'll retry with the reverse endianness and
			// see if we can get more success that way
			if (!ERROR_INVALID_VERSION_NUMBER.equals(err)) {
				return err;
			}
			// The pop here pairs with the first push. The finally block then pops the second push,
			// so the thread endianness stack stays balanced on every path.
			IbmMqHeaderUtils.popThreadLittleEndian();
			IbmMqHeaderUtils.pushThreadLittleEndian(!isLittleEndian);

			// reset the buffer
			buf.position(initialPos);

			// try again
			String err2 = readFromBytesInternal(assetContext, buf, progressMonitor);

			// if we succeed in reading a header with the reverse bit endianness, then we'll
			// update our bit endianness to match
			if (err2 == null) {
				// The flipped endianness is kept only when the retry succeeds completely. If both
				// attempts fail, the first error is returned and the setting is left unchanged.
				setLittleEndian(!isLittleEndian);
				return null;
			}

			return err;
		} finally {
			IbmMqHeaderUtils.popThreadLittleEndian();
		}
	}

	private String readFromBytesInternal(AssetContext assetContext, ByteBuffer buf, @Nullable ProgressCallback progressMonitor)
	    throws LisaException
	{

		// get the default ccsid for the current thread
		int defaultCcsid = IbmMqHeaderUtils.getThreadCcsid();
		int newCcsid = 0;
		String format = null;

		int structLength = 0;

		// get all the values at once
		ProgressCallback pc = ProgressUtils.wrapCounter(
			ProgressUtils.wrap(progressMonitor, 0.0, 0.4),
			fieldMap.getTemplates().size());
		for (Map.Entry<String, HeaderFieldMap.HeaderFieldTemplateEntry> header : fieldMap.getTemplates().entrySet()) {

			// Stops reading fields once the next one no longer fits. The limit is the end of the
			// header (StructLength, counted from the current position) once a field has supplied
			// it, and otherwise the end of the buffer. A short buffer therefore leaves the later
			// fields unset instead of raising an underflow.
			if (header.getValue().getByteLength() > ((structLength > 0) ? structLength : buf.limit()) - buf.position()) {
				break;
			}

			pc = ProgressUtils.nextCounter(pc);
			String headerTag = ((SpecPayload)header.getValue().getTemplateParameter()).getTag();
			Object val = header.getValue().readFrom(assetContext, null, buf);

			// normalize the value read from the header
			val = IbmMqHeaderUtils.normalizeFieldValue(val);

			if (val != null) {

				if (TAG_VERSION.equals(headerTag)) {
					// check the version number; this will determine if we have the wrong bit endianness
					if (val instanceof Integer) {
						int version = (Integer)val;
						// A valid version lies in 1..255. Zero, or any bit set above the low byte,
						// is taken as a sign that the bytes were read with the wrong endianness.
						// For example, version 1 read in the other byte order comes out as
						// 0x01000000, which fails this test.
						if (version == 0 || (version & ~0xff) != 0) {
							return ERROR_INVALID_VERSION_NUMBER;
						}
					}
				} else if (TAG_CCSID.equals(headerTag)) {
					// fall back to the thread default when the value is not an integer
					newCcsid = (val instanceof Integer) ? (Integer)val : defaultCcsid;
				} else if (TAG_FORMAT.equals(headerTag)) {
					format = (val instanceof String) ? ((String)val).trim() : format;
				} else if (TAG_STRUCT_LENGTH.equals(headerTag)) {
					structLength = (val instanceof Number) ? ((Number)val).intValue() : structLength;
				}

				fieldMap.setValueInstance(header.getKey(), val);
			}
		}

		String err;
		// Subclasses can consume extra bytes after the fixed fields. A non-null result aborts the
		// read before the body is touched.
		if ((err = readExtraHeaders(assetContext, buf, ProgressUtils.wrap(progressMonitor, 0.4, 0.5))) != null) {
			return err;
		}

		// if we define a message code then we set it for the current thread
		if (newCcsid != 0) {
			IbmMqHeaderUtils.pushThreadCcsid(newCcsid);
		}
		// we read in the body
		ByteBuffer st = buf.slice();
		try {
			Payload<?> bodyPayload = null;
			boolean triedToReadString = false;

			if (progressMonitor != null) {
				progressMonitor.setDeterminate(0.5);
			}
			// format or struct ID determines the correct deserialization method
			if (!StrUtil.isEmpty(format)) {
				if (progressMonitor != null) {
					progressMonitor.setStatus(ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqHeaderPayload.str.14", format));
				}
				if ("MQSTR".equals(format)) {
					// some programs don't set the format to MQFMT_STRING, or set it incorrectly, so we should have a
					// fallback mechanism
					triedToReadString = true;
					bodyPayload = readStringPayload(assetContext, st);
					st.position(0);
				} else {
					AbstractIbmMqHeaderPayload<?> header = getRegisteredHeaderPayloadForFormatId(format);
					if (header != null && header.readFromBytes(
						assetContext, st, ProgressUtils.wrapIndeterminate(progressMonitor)) == null)
					{
						bodyPayload = header;
					}
					// reset the buffer before we attempt other methods
					st.position(0);
				}
			}

			// Falls back to the struct ID only when the format gave nothing and at least 4 body
			// bytes remain for an ID.
			if (bodyPayload == null && st.limit() >= STRUCTID_LENGTH) {
				// if the format doesn't match, then we try to deserialize the rest using the struct ID
				String structId = IbmMqHeaderUtils.readString(buf, STRUCTID_LENGTH, false);
				st.position(0);
				if (structId != null) {
					structId = structId.trim();
					AbstractIbmMqHeaderPayload<?> header = getRegisteredHeaderPayloadForStructId(structId);
					if (header != null && header.readFromBytes(
						assetContext, st, ProgressUtils.wrapIndeterminate(progressMonitor)) == null)
					{
						bodyPayload = header;
					}
					// reset the buffer before we attempt other methods
					st.position(0);
				}
			}

			if (bodyPayload == null) {

				// The string attempt is skipped when the MQSTR branch has already tried and
				// failed. Otherwise the body is tried as a string before the raw bytes are handed
				// to the generic registry.
				if (!triedToReadString) {
					st.position(0);
					bodyPayload = readStringPayload(assetContext, st);
				}

				if (bodyPayload == null) {

					st.position(0);

					// read raw input
					byte[] bodybytes = new byte[st.limit() - st.position()];
					st.get(bodybytes);

					// use generic reading mechanisms
					bodyPayload = assetContext.getPayloadClassRegistry().readPayloadFromObject(assetContext, bodybytes);
				}
			}

			if (bodyPayload != null) {
				body.setValue(bodyPayload);
			}
		} finally {
			// return to the previous thread ccsid
			if (newCcsid != 0) {
				IbmMqHeaderUtils.popThreadCcsid();
			}
		}

		return null;
	}

	private Payload<?> readStringPayload(AssetContext assetContext, ByteBuffer st) {
		String strBody = IbmMqHeaderUtils.readString(st, st.limit(), false);
		st.position(0);
		return XMLUtils.isAllSafeXMLBytes(strBody) ?
				assetContext.getPayloadClassRegistry().readPayloadFromObject(assetContext, strBody) :
				null;
	}

	protected String readExtraHeaders(AssetContext assetContext, ByteBuffer buf, @Nullable ProgressCallback progressMonitor) throws LisaException {
		return null;
	}

	/**
	 * Write the header fields and body of this instance to a byte buffer
	 */
	protected byte[] writeToBytes(AssetContext assetContext, ProgressCallback progressMonitor) throws LisaException {
		// The buffer is sized by fieldMap.getByteLength(). The body is written into the same
		// buffer, so its size depends on what IbmMqHeaderUtils.writeBytes/writeString do when
		// space runs out. The result is trimmed to the bytes actually written.
		ByteBuffer byteBuf = ByteBuffer.allocate(fieldMap.getByteLength());
		byteBuf = writeToBytes(assetContext, byteBuf, progressMonitor);
		int len = byteBuf.position();
		byteBuf.position(0);
		byte[] ret = new byte[len];
		byteBuf.get(ret);
		return ret;
	}

	/**
	 * Write the header fields and body of this instance to an existing byte buffer
	 */
	protected ByteBuffer writeToBytes(AssetContext assetContext, ByteBuffer buf, @Nullable ProgressCallback progressMonitor) throws LisaException
	{
		// -2 marks "no CCSID set on this header" and is distinct from any value read. When the
		// CCSID field is null, the thread CCSID is written into the header, but newCcsid stays -2
		// and nothing is pushed for the body.
		int newCcsid = -2;
		HeaderFieldMap.HeaderFieldTemplateEntry structLenField = null;

		// write all the values at once
		ProgressCallback pc = ProgressUtils.wrapCounter(
			ProgressUtils.wrap(progressMonitor, 0.0, 0.4),
			fieldMap.getTemplates().size());

		// we remember the initial position, since we may overwrite the struct length later
		int bufOffset = buf.position();

		// write the struct ID
		buf = IbmMqHeaderUtils.writeString(buf, getStructId(), STRUCTID_LENGTH);

		// the overriding endianness gets set for the current thread
		IbmMqHeaderUtils.pushThreadLittleEndian(isLittleEndian());
		try {

			for (Map.Entry<String, HeaderFieldMap.HeaderFieldTemplateEntry> header : fieldMap.getTemplates().entrySet()) {

				pc = ProgressUtils.nextCounter(pc);
				Object val = fieldMap.getValueInstance(assetContext, header.getKey());
				String headerTag = ((SpecPayload)header.getValue().getTemplateParameter()).getTag();

				// A CCSID value that is not an Integer is still written as it stands. It just does
				// not change the CCSID used to encode the body.
				if (TAG_CCSID.equals(headerTag)) {
					if (val != null) {
						newCcsid = (val instanceof Integer) ? (Integer)val : newCcsid;
					} else {
						// make sure we override the default value with the current thread value
						val = IbmMqHeaderUtils.getThreadCcsid();
					}
				} else if (TAG_STRUCT_LENGTH.equals(headerTag)) {
					structLenField = header.getValue();
				} else if (TAG_FORMAT.equals(headerTag)) {
					// attempt to guess the format id from the payload
					if (val == null) {
						val = guessFormatId();
					}
				} else {
					// fall back to the default value when none is set
					if (val == null) {
						FieldValueSpec<?> defaultVal = ((SpecPayload)header.getValue().getTemplateParameter()).getDefaultFieldValue();
						if (defaultVal != null) {
							val = defaultVal.getValue();
						}
					}
				}
				buf = header.getValue().writeTo(assetContext, pc, buf, val);
			}

			buf = writeExtraHeaders(assetContext, buf, ProgressUtils.wrap(progressMonitor, 0.4, 0.5));

			// if we define a length then we set it at this point
			if (structLenField != null) {
				// buf.position() is the end of the of the struct
				int structLength = buf.position() - bufOffset;
				// move the buffer to the length index
				buf.position(bufOffset + structLenField.getPosition());
				structLenField.writeTo(assetContext, null, buf, structLength);
				// return the buffer back to the end of the of the struct
				buf.position(bufOffset + structLength);
			}

			// write the payload
			Payload<?> bodyPayload = body.getValue();
			if (bodyPayload != null) {
				// if we define a message code then we set it for the current thread
				if (newCcsid != -2) {
					IbmMqHeaderUtils.pushThreadCcsid(newCcsid);
				}
				try {

					// A nested header is written straight into the same buffer, so the whole chain
					// ends up in one contiguous byte array.
					if (bodyPayload instanceof AbstractIbmMqHeaderPayload) {
						buf = ((AbstractIbmMqHeaderPayload<?>)bodyPayload)
							.writeToBytes(assetContext, buf, ProgressUtils.wrap(progressMonitor, 0.5, 1.0));
					} else {
						Object body = bodyPayload.createInstance(assetContext, ProgressUtils.wrap(progressMonitor, 0.5, 1.0));
						if (body instanceof byte[]) {
							buf = IbmMqHeaderUtils.writeBytes(buf, (byte[])body);
						} else if (body instanceof String) {
							buf = IbmMqHeaderUtils.writeString(buf, (String)body);
						} else if (body != null) {
							throw new LisaException(ModuleIbmMq.resources.get(
								"autogen.messaging.providers.ibmmq.payload.AbstractIbmMqHeaderPayload.str.15", body.getClass()), null);
						}
					}

				} finally {
					// return to the previous ccsid for this thread
					if (newCcsid != -2) {
						IbmMqHeaderUtils.popThreadCcsid();
					}
				}
			}

		} finally {
			// restore the default little endianess for the current thread
			IbmMqHeaderUtils.popThreadLittleEndian();
		}

		return buf;
	}

	protected ByteBuffer writeExtraHeaders(AssetContext assetContext, ByteBuffer buf, @Nullable ProgressCallback progressMonitor)
			throws LisaException
	{
		return buf;
	}


	/**
	 * Initialize this header field map and body from a header object.
	 * @param assetContext                    all asset construction should be done on the passed asset context so that correct
	 *                                    module jars are loaded
	 */
	protected void readFromHeaderObject(AssetContext assetContext, C headerObj, @Nullable ProgressCallback progressMonitor)
		throws LisaException
	{
		// get the default ccsid for the current thread
		int defaultCcsid = IbmMqHeaderUtils.getThreadCcsid();
		int newCcsid = 0;
		String format = null;

		// get all the values at once
		ProgressCallback pc = ProgressUtils.wrapCounter(
			ProgressUtils.wrap(progressMonitor, 0.0, 0.5),
			fieldMap.getTemplates().size());
		for (Map.Entry<String, HeaderFieldMap.HeaderFieldTemplateEntry> header : fieldMap.getTemplates().entrySet()) {

			pc = ProgressUtils.nextCounter(pc);
			String headerTag = ((SpecPayload)header.getValue().getTemplateParameter()).getTag();
			Object val = header.getValue().getFromObject(headerObj);

			// normalize the value read from the header object
			val = IbmMqHeaderUtils.normalizeFieldValue(val);

			if (val != null) {

				if (TAG_CCSID.equals(headerTag)) {
					// fall back to the thread default when the value is not an integer
					newCcsid = (val instanceof Integer) ? (Integer)val : defaultCcsid;
				} else if (TAG_FORMAT.equals(headerTag)) {
					format = (val instanceof String) ? ((String)val).trim() : format;
				}

				fieldMap.setValueInstance(assetContext, headerTag, val);
			}
		}

		// if we define a message code then we set it for the current thread
		if (newCcsid != 0) {
			IbmMqHeaderUtils.pushThreadCcsid(newCcsid);
		}
		// we read in the body
		try {
			if (progressMonitor != null) {
				progressMonitor.setDeterminate(0.5);
			}

			Payload<?> bodyPayload = null;
			byte[] bodybytes = null;
			boolean triedToReadString = false;

			// format determines the correct deserialization method
			if (!StrUtil.isEmpty(format)) {
				if (progressMonitor != null) {
					progressMonitor.setStatus(ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqHeaderPayload.str.14", format));
				}
				if ("MQSTR".equals(format)) {
					triedToReadString = true;
					// some programs don't set the format to MQFMT_STRING, or set it incorrectly, so we should have a
					// fallback mechanism
					bodyPayload = readStringPayload(assetContext, headerObj, newCcsid);
				} else {
					bodybytes = readBytesBodyFromHeaderObject(assetContext, headerObj, newCcsid);
					if (bodybytes != null) {
						for (PayloadClassEntry payloadClassEntry :
						     assetContext.getPayloadClassRegistry().getRegisteredEntriesForType(TYPE_BYTES))
						{
							Class<?> payloadClass = payloadClassEntry.getTypeModelClass();
							if (AbstractIbmMqHeaderPayload.class.isAssignableFrom(payloadClass)) {
								@SuppressWarnings("unchecked")
								AbstractIbmMqHeaderPayload<byte[]> headerPayload = (AbstractIbmMqHeaderPayload<byte[]>)payloadClassEntry.newInstance();
								// The format comparison trims only the candidate's format ID.
								// format has already been trimmed when it was read. The first
								// matching entry ends the search, whether or not its read
								// succeeds.
								if (format.equals(headerPayload.getFormatId().trim())) {
									ByteBuffer buf = ByteBuffer.wrap(bodybytes);
									if (headerPayload.readFromBytes(
										assetContext, buf, ProgressUtils.wrapIndeterminate(progressMonitor)) == null)
									{
										bodyPayload = headerPayload;
									}
									break;
								}
							}
						}
					}
				}
			}

			if (bodyPayload == null) {

				if (!triedToReadString) {
					bodyPayload = readStringPayload(assetContext, headerObj, newCcsid);
				}

				if (bodyPayload == null) {

					// bodybytes is fetched only if the format branch did not already fetch it, so
					// the bytes are read from the header object at most once.
					if (bodybytes == null) {
						bodybytes = readBytesBodyFromHeaderObject(assetContext, headerObj, newCcsid);
					}

					// use generic reading mechanisms
					if (bodybytes != null) {
						bodyPayload = assetContext.getPayloadClassRegistry().readPayloadFromObject(assetContext, bodybytes);
					}
				}
			}

			if (bodyPayload != null) {
				body.setValue(bodyPayload);
			}
		} finally {
			// return to the previous thread ccsid
			if (newCcsid != 0) {
				IbmMqHeaderUtils.popThreadCcsid();
			}
		}
	}

	private Payload<?> readStringPayload(AssetContext assetContext, C headerObj, int newCcsid)
		throws LisaException
	{
		String strBody = readStringBodyFromHeaderObject(assetContext, headerObj, newCcsid);
		return (strBody != null && XMLUtils.isAllSafeXMLBytes(strBody)) ?
				assetContext.getPayloadClassRegistry().readPayloadFromObject(assetContext, strBody) :
				null;
	}

	protected String readStringBodyFromHeaderObject(AssetContext assetContext, C headerObj, int newCcsid)
		throws LisaException
	{
		return null;
	}

	protected byte[] readBytesBodyFromHeaderObject(AssetContext assetContext, C headerObj, int newCcsid)
		throws LisaException
	{
		return null;
	}

	/**
	 * Write the header fields and body of this instance to a header object.
	 */
	protected void writeToHeaderObject(AssetContext assetContext, C headerObj, @Nullable ProgressCallback progressMonitor)
		throws LisaException
	{
		// get the default ccsid for the current thread
		int defaultCcsid = IbmMqHeaderUtils.getThreadCcsid();
		int newCcsid = 0;

		// write all the values at once
		ProgressCallback pc = ProgressUtils.wrapCounter(
			ProgressUtils.wrap(progressMonitor, 0.0, 0.5),
			fieldMap.getTemplates().size());
		for (Map.Entry<String, HeaderFieldMap.HeaderFieldTemplateEntry> header : fieldMap.getTemplates().entrySet()) {

			pc = ProgressUtils.nextCounter(pc);
			Object val = fieldMap.getValueInstance(assetContext, header.getKey());
			String headerTag = ((SpecPayload)header.getValue().getTemplateParameter()).getTag();

			if (TAG_CCSID.equals(headerTag)) {
				// Here a non-Integer or null CCSID falls back to the thread default. As long as
				// that default is non-zero, a CCSID is always pushed around the body write.
				newCcsid = (val instanceof Integer) ? (Integer)val : defaultCcsid;
			} else if (TAG_FORMAT.equals(headerTag)) {
				// attempt to guess the format id from the payload
				if (val == null) {
					val = guessFormatId();
				}
			}
			
			// Null values are not set, so existing values on headerObj stay in place for unset
			// fields.
			if (val != null) {
				header.getValue().setOnObject(headerObj, val);
			}
		}

		//if we define a message code then we set it for the current thread
		if (newCcsid != 0) {
			IbmMqHeaderUtils.pushThreadCcsid(newCcsid);
		}

		try {
			// write the payload
			writeBodyToHeaderObject(
					assetContext,
					headerObj,
					(Payload<?>)body.getValue(),
					ProgressUtils.wrap(progressMonitor, 0.5, 1.0));
		} finally {
			// return to the previous thread ccsid
			if (newCcsid != 0) {
				IbmMqHeaderUtils.popThreadCcsid();
			}
		}
	}

	protected void writeBodyToHeaderObject(AssetContext assetContext, C headerObj, Payload<?> bodyPayload, @Nullable ProgressCallback progressMonitor)
		throws LisaException
	{
	}

	// =======================================================================================================================
	// ========================= UTILITIES ===================================================================================
	// =======================================================================================================================

	/**
	 * Reads a vse payload from a carrier.  Overridden to quickly return false if
	 * there is no body data
	 */
	@Override
	public boolean readFromVseCarrier(AssetContext assetContext, IBodyCarrier carrier, TestExec tExec)
	{
		byte[] bodyBytes = carrier.getBodyAsByteArray();
		// With no body bytes, false is returned without trying the superclass reader.
		if (bodyBytes == null || bodyBytes.length == 0) {
			return false;
		}
		return super.readFromVseCarrier(assetContext, carrier, tExec);
	}

	/**
	 * Returns null when the body is empty or of an unrecognised type. The caller then writes null
	 * for the format field.
	 */
	protected String guessFormatId() {
		Payload<?> b = body.getValue();
		if (b == null) {
			return null;
		} else if (b instanceof AbstractIbmMqHeaderPayload) {
			return ((AbstractIbmMqHeaderPayload<?>)b).getFormatId();
		} else if (TYPE_STRING.equals(b.getType())) {
			return "MQSTR";
		}
		return null;
	}

	/**
	 * Allow the payload to be expanded directly in the table.
	 */
	@Override
	protected PayloadEditorPlugin getEditorPlugin(AssetContext assetContext, boolean readOnly) {
		SpecPayloadEditorPluginImpl payloadEditorPlugin = (SpecPayloadEditorPluginImpl)(super.getEditorPlugin(assetContext, readOnly));

		// always expand payloads unless they are hidden
		payloadEditorPlugin.getRuleSet().appendDisplayRule(new GridDisplayRule() {

			@Override
			public GridDisplayMode getDisplayMode(
					SpecParameter param,
					SpecParameterContainer paramContainer,
					@Nullable GridDisplayMode modeIn)
			{
				// NONE is kept so hidden parameters stay hidden. Only the body parameter, tagged
				// "Payload" like SPEC_BODY, is forced to be embedded.
				if (modeIn == GridDisplayMode.NONE) {
					return modeIn;
				}
				if ("Payload".equals(param.getTag())) {
					return GridDisplayMode.EMBEDDED;
				}
				return modeIn;
			}

		});

		return payloadEditorPlugin;
	}

	private static Map<String, PayloadClassEntry> formatIdToHeaderPayloadEntry;
	private static Map<String, PayloadClassEntry> structIdToHeaderPayloadEntry;

	/**
	 * Returns a fresh instance each time, so nested reads never share state. Returns null when no
	 * header class is registered for the ID.
	 */
	private static AbstractIbmMqHeaderPayload<?> getRegisteredHeaderPayloadForStructId(String structId)
	    throws LisaException
	{
		initRegisteredHeaderMaps();

		PayloadClassEntry payloadClassEntry = structIdToHeaderPayloadEntry.get(structId);
		return (payloadClassEntry == null) ? null : (AbstractIbmMqHeaderPayload<?>)payloadClassEntry.newInstance();
	}

	private static AbstractIbmMqHeaderPayload<?> getRegisteredHeaderPayloadForFormatId(String formatId)
		throws LisaException
	{
		initRegisteredHeaderMaps();

		PayloadClassEntry payloadClassEntry = formatIdToHeaderPayloadEntry.get(formatId);
		return (payloadClassEntry == null) ? null : (AbstractIbmMqHeaderPayload<?>)payloadClassEntry.newInstance();
	}

	/**
	 * Filled once, lazily, from the root asset context. It is synchronized so concurrent first
	 * callers do not build the maps twice. Lookups are case-insensitive, and when two header
	 * classes share an ID, the one registered later wins.
	 */
	private static synchronized void initRegisteredHeaderMaps() {
		if (formatIdToHeaderPayloadEntry == null) {
			formatIdToHeaderPayloadEntry = new TreeMap<String, PayloadClassEntry>(String.CASE_INSENSITIVE_ORDER);
			structIdToHeaderPayloadEntry = new TreeMap<String, PayloadClassEntry>(String.CASE_INSENSITIVE_ORDER);

			AssetContext assetContext = DefaultAssetContextFactory.getInstance().getRootAssetContext();
			for (PayloadClassEntry payloadClassEntry :
				 assetContext.getPayloadClassRegistry().getRegisteredEntriesForType(TYPE_BYTES))
			{
				Class<?> payloadClass = payloadClassEntry.getTypeModelClass();
				if (AbstractIbmMqHeaderPayload.class.isAssignableFrom(payloadClass)) {
					try {
						AbstractIbmMqHeaderPayload<?> header = (AbstractIbmMqHeaderPayload<?>)payloadClassEntry.newInstance();
						formatIdToHeaderPayloadEntry.put(header.getFormatId(), payloadClassEntry);
						structIdToHeaderPayloadEntry.put(header.getStructId(), payloadClassEntry);
					} catch (LisaException ex) {
						logger.error(ex.getMessage());
					}
				}
			}
		}
	}
}
