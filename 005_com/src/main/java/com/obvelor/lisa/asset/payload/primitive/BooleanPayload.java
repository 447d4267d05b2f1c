package com.obvelor.lisa.asset.payload.primitive;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.api.annotations.asset.payload.PayloadClass;
import com.obvelor.lisa.api.annotations.asset.payload.PayloadClassUsage;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.test.LisaException;

/**
 * Payload holding a Boolean (or null).
 */
@PayloadClass(
	tag = BooleanPayload.TAG,
	type = BooleanPayload.TYPE,
	usages = { PayloadClassUsage.SELECT_SPECIFIC },
	categoryI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.category.primitive",
	typeI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.type.boolean",
	classI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.class.boolean",
	descriptionI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.desc.boolean"
)
public class BooleanPayload extends AbstractTextPrimitivePayload<Boolean> {

	@NonNls public static final String TAG = "Boolean";
	@NonNls public static final String TYPE = "java.lang.Boolean";

	public BooleanPayload() {
	}

	public BooleanPayload(Boolean value) {
		super(value);
	}

	public String getType() {
		return TYPE;
	}

	public Payload<Boolean> deepClone() {
		return new BooleanPayload(getValue());
	}

	protected Boolean parse(String text) throws LisaException {
		if ("true".equalsIgnoreCase(text)) {
			return Boolean.TRUE;
		}
		if ("false".equalsIgnoreCase(text)) {
			return Boolean.FALSE;
		}
		throw parseError(text, null);
	}

	protected Boolean fromObject(Object object) {
		return object instanceof Boolean ? (Boolean) object : null;
	}

	protected String getErrorMessage() {
		return error("payload.err.boolean");
	}
}
