package com.obvelor.lisa.asset.payload.primitive;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.api.annotations.asset.payload.PayloadClass;
import com.obvelor.lisa.api.annotations.asset.payload.PayloadClassUsage;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.test.LisaException;

/**
 * Payload holding a Short (or null).
 */
@PayloadClass(
	tag = ShortPayload.TAG,
	type = ShortPayload.TYPE,
	usages = { PayloadClassUsage.SELECT_SPECIFIC },
	categoryI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.category.primitive",
	typeI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.type.short",
	classI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.class.short",
	descriptionI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.desc.short"
)
public class ShortPayload extends AbstractTextPrimitivePayload<Short> {

	@NonNls public static final String TAG = "Short";
	@NonNls public static final String TYPE = "java.lang.Short";

	public ShortPayload() {
	}

	public ShortPayload(Short value) {
		super(value);
	}

	public String getType() {
		return TYPE;
	}

	public Payload<Short> deepClone() {
		return new ShortPayload(getValue());
	}

	protected Short parse(String text) throws LisaException {
		try {
			return Short.decode(text);
		} catch (NumberFormatException e) {
			throw parseError(text, e);
		}
	}

	protected Short fromObject(Object object) {
		return object instanceof Number && ((Number) object).longValue() == ((Number) object).shortValue()
				? Short.valueOf(((Number) object).shortValue()) : null;
	}

	protected String getErrorMessage() {
		return error("payload.err.short");
	}
}
