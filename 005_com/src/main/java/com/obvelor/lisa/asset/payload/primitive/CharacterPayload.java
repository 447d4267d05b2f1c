package com.obvelor.lisa.asset.payload.primitive;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.api.annotations.asset.payload.PayloadClass;
import com.obvelor.lisa.api.annotations.asset.payload.PayloadClassUsage;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.test.LisaException;

/**
 * Payload holding a Character (or null).
 */
@PayloadClass(
	tag = CharacterPayload.TAG,
	type = CharacterPayload.TYPE,
	usages = { PayloadClassUsage.SELECT_SPECIFIC },
	categoryI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.category.primitive",
	typeI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.type.char",
	classI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.class.char",
	descriptionI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.desc.char"
)
public class CharacterPayload extends AbstractTextPrimitivePayload<Character> {

	@NonNls public static final String TAG = "Char";
	@NonNls public static final String TYPE = "java.lang.Character";

	public CharacterPayload() {
	}

	public CharacterPayload(Character value) {
		super(value);
	}

	public String getType() {
		return TYPE;
	}

	public Payload<Character> deepClone() {
		return new CharacterPayload(getValue());
	}

	protected Character parse(String text) throws LisaException {
		if (text.length() != 1) {
			throw parseError(text, null);
		}
		return Character.valueOf(text.charAt(0));
	}

	protected Character fromObject(Object object) {
		return object instanceof Character ? (Character) object : null;
	}

	protected String getErrorMessage() {
		return error("payload.err.char");
	}
}
