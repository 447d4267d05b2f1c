package com.obvelor.lisa.asset.spec;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.asset.payload.PortablePayload;
import com.obvelor.lisa.asset.vse.IBodyCarrier;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.ParameterList;

import javax.annotation.Nullable;

/**
 * A parameter whose value may be a payload of any class whose type is the parameter's type or one
 * of the additional types. The value is stored as a payload element, so it reads back as the same
 * payload class. A portable value can be written to and read from a VSE request or response.
 *
 * @param <T> the type of the live value.
 */
public class SpecVariablePayload<T> extends SpecPayload<T> {

	/**
	 * Used by reflection.
	 */
	public SpecVariablePayload() {
	}

	public SpecVariablePayload(SpecVariablePayload<T> template) {
		super(template);
	}

	public SpecVariablePayload(@NonNls String tag, @NonNls String type, String name, String description, String category,
			Class<? extends Payload<? extends T>> defaultPayloadClass, @Nullable FieldValueSpec<? extends T> defaultValue,
			@NonNls String... additionalTypes) {
		super(tag, type, name, description, category, false, defaultPayloadClass, defaultValue);
		addTypes(additionalTypes);
	}

	/**
	 * Writes a portable value into the carrier; other values are not written.
	 */
	public void writeToVseCarrier(AssetContext context, IBodyCarrier carrier, ParameterList config) throws LisaException {
		Payload<? extends T> payload = getValue();
		if (payload instanceof PortablePayload<?>) {
			((PortablePayload<?>) payload).writeToVseCarrier(context, carrier, config);
		}
	}

	/**
	 * Reads the value from the carrier: with a portable payload of the default class when that can
	 * read it, else with the payload class the registry finds for the type.
	 *
	 * @return true when a value was read.
	 */
	@SuppressWarnings("unchecked")
	public boolean readFromVseCarrier(AssetContext context, IBodyCarrier carrier, TestExec testExec) {
		Payload<? extends T> payload;
		try {
			payload = createDefaultPayload();
		} catch (LisaException e) {
			payload = null;
		}
		if (payload instanceof PortablePayload<?> && ((PortablePayload<?>) payload).readFromVseCarrier(context, carrier, testExec)) {
			setValue(payload);
			return true;
		}
		PortablePayload<?> read = context.getPayloadClassRegistry().readPayloadFromVseCarrier(context, carrier, testExec, getType());
		if (read == null) {
			return false;
		}
		setValue((Payload<? extends T>) (Payload<?>) read);
		return true;
	}
}
