package com.obvelor.lisa.asset.payload.primitive;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.api.annotations.asset.payload.PayloadClass;
import com.obvelor.lisa.api.annotations.asset.payload.PayloadClassUsage;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.test.LisaException;

/**
 * Payload holding a Double (or null).
 */
@PayloadClass(
	tag = DoublePayload.TAG,
	type = DoublePayload.TYPE,
	usages = { PayloadClassUsage.SELECT_SPECIFIC },
	categoryI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.category.primitive",
	typeI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.type.double",
	classI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.class.double",
	descriptionI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.desc.double"
)
public class DoublePayload extends AbstractTextPrimitivePayload<Double> {

	@NonNls public static final String TAG = "Double";
	@NonNls public static final String TYPE = "java.lang.Double";

	public DoublePayload() {
	}

	public DoublePayload(Double value) {
		super(value);
	}

	public String getType() {
		return TYPE;
	}

	public Payload<Double> deepClone() {
		return new DoublePayload(getValue());
	}

	protected Double parse(String text) throws LisaException {
		try {
			return Double.valueOf(text);
		} catch (NumberFormatException e) {
			throw parseError(text, e);
		}
	}

	protected Double fromObject(Object object) {
		return object instanceof Number ? Double.valueOf(((Number) object).doubleValue()) : null;
	}

	protected String getErrorMessage() {
		return error("payload.err.double");
	}
}
