package com.obvelor.lisa.asset.payload.primitive;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.api.annotations.asset.payload.PayloadClass;
import com.obvelor.lisa.api.annotations.asset.payload.PayloadClassUsage;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.test.LisaException;

/**
 * Payload holding a Long (or null).
 */
@PayloadClass(
	tag = LongPayload.TAG,
	type = LongPayload.TYPE,
	usages = { PayloadClassUsage.SELECT_SPECIFIC },
	categoryI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.category.primitive",
	typeI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.type.long",
	classI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.class.long",
	descriptionI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.desc.long"
)
public class LongPayload extends AbstractTextPrimitivePayload<Long> {

	@NonNls public static final String TAG = "Long";
	@NonNls public static final String TYPE = "java.lang.Long";

	public LongPayload() {
	}

	public LongPayload(Long value) {
		super(value);
	}

	public String getType() {
		return TYPE;
	}

	public Payload<Long> deepClone() {
		return new LongPayload(getValue());
	}

	protected Long parse(String text) throws LisaException {
		try {
			return Long.decode(text);
		} catch (NumberFormatException e) {
			throw parseError(text, e);
		}
	}

	protected Long fromObject(Object object) {
		return object instanceof Number ? Long.valueOf(((Number) object).longValue()) : null;
	}

	protected String getErrorMessage() {
		return error("payload.err.long");
	}
}
