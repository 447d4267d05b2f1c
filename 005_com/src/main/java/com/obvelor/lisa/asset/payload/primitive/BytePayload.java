package com.obvelor.lisa.asset.payload.primitive;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.api.annotations.asset.payload.PayloadClass;
import com.obvelor.lisa.api.annotations.asset.payload.PayloadClassUsage;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.test.LisaException;

/**
 * Payload holding a Byte (or null).
 */
@PayloadClass(
	tag = BytePayload.TAG,
	type = BytePayload.TYPE,
	usages = { PayloadClassUsage.SELECT_SPECIFIC },
	categoryI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.category.primitive",
	typeI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.type.byte",
	classI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.class.byte",
	descriptionI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.desc.byte"
)
public class BytePayload extends AbstractTextPrimitivePayload<Byte> {

	@NonNls public static final String TAG = "Byte";
	@NonNls public static final String TYPE = "java.lang.Byte";

	public BytePayload() {
	}

	public BytePayload(Byte value) {
		super(value);
	}

	public String getType() {
		return TYPE;
	}

	public Payload<Byte> deepClone() {
		return new BytePayload(getValue());
	}

	protected Byte parse(String text) throws LisaException {
		try {
			return Byte.decode(text);
		} catch (NumberFormatException e) {
			throw parseError(text, e);
		}
	}

	protected Byte fromObject(Object object) {
		return object instanceof Number && ((Number) object).longValue() == ((Number) object).byteValue()
				? Byte.valueOf(((Number) object).byteValue()) : null;
	}

	protected String getErrorMessage() {
		return error("payload.err.byte");
	}
}
