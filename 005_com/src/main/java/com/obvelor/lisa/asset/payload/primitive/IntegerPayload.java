package com.obvelor.lisa.asset.payload.primitive;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.api.annotations.asset.payload.PayloadClass;
import com.obvelor.lisa.api.annotations.asset.payload.PayloadClassUsage;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.test.LisaException;

/**
 * Payload holding a Integer (or null).
 */
@PayloadClass(
	tag = IntegerPayload.TAG,
	type = IntegerPayload.TYPE,
	usages = { PayloadClassUsage.SELECT_SPECIFIC },
	categoryI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.category.primitive",
	typeI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.type.integer",
	classI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.class.integer",
	descriptionI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.desc.integer"
)
public class IntegerPayload extends AbstractTextPrimitivePayload<Integer> {

	@NonNls public static final String TAG = "Integer";
	@NonNls public static final String TYPE = "java.lang.Integer";

	public IntegerPayload() {
	}

	public IntegerPayload(Integer value) {
		super(value);
	}

	public String getType() {
		return TYPE;
	}

	public Payload<Integer> deepClone() {
		return new IntegerPayload(getValue());
	}

	protected Integer parse(String text) throws LisaException {
		try {
			return Integer.decode(text);
		} catch (NumberFormatException e) {
			throw parseError(text, e);
		}
	}

	protected Integer fromObject(Object object) {
		return object instanceof Number && ((Number) object).longValue() == ((Number) object).intValue()
				? Integer.valueOf(((Number) object).intValue()) : null;
	}

	protected String getErrorMessage() {
		return error("payload.err.integer");
	}

	/**
	 * @return the value.
	 */
	public Integer getNumber() {
		return getValue();
	}
}
