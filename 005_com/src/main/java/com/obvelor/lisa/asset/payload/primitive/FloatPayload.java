package com.obvelor.lisa.asset.payload.primitive;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.api.annotations.asset.payload.PayloadClass;
import com.obvelor.lisa.api.annotations.asset.payload.PayloadClassUsage;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.test.LisaException;

/**
 * Payload holding a Float (or null).
 */
@PayloadClass(
	tag = FloatPayload.TAG,
	type = FloatPayload.TYPE,
	usages = { PayloadClassUsage.SELECT_SPECIFIC },
	categoryI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.category.primitive",
	typeI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.type.float",
	classI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.class.float",
	descriptionI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.desc.float"
)
public class FloatPayload extends AbstractTextPrimitivePayload<Float> {

	@NonNls public static final String TAG = "Float";
	@NonNls public static final String TYPE = "java.lang.Float";

	public FloatPayload() {
	}

	public FloatPayload(Float value) {
		super(value);
	}

	public String getType() {
		return TYPE;
	}

	public Payload<Float> deepClone() {
		return new FloatPayload(getValue());
	}

	protected Float parse(String text) throws LisaException {
		try {
			return Float.valueOf(text);
		} catch (NumberFormatException e) {
			throw parseError(text, e);
		}
	}

	protected Float fromObject(Object object) {
		return object instanceof Number ? Float.valueOf(((Number) object).floatValue()) : null;
	}

	protected String getErrorMessage() {
		return error("payload.err.float");
	}
}
