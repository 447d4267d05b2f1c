package com.obvelor.lisa.asset.payload;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AssetUtils;
import com.obvelor.lisa.asset.ConversionCanceledException;
import com.obvelor.lisa.asset.Convertible;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.vse.IBodyCarrier;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.util.ParameterList;

/**
 * Base class of payloads that convert between their value and objects of other types. The
 * default conversions go through the live object: another payload is read from the object this
 * payload creates, and an object is taken as it is by {@link #readFromObject(AssetContext, Object)}.
 *
 * @param <C> the type of the live object.
 */
public abstract class AbstractConvertiblePayload<C> extends AbstractPayload<C> implements ConvertiblePayload<C> {

	/**
	 * A payload is taken as its live object; the object is then read by
	 * {@link #readFromObject(AssetContext, Object)}. A refusal is handed to the callback, which may
	 * cancel the conversion.
	 */
	public String readFromObject(AssetContext context, Object object, Convertible.ConvertibleCallback callback)
			throws ConversionCanceledException {
		if (object instanceof Payload<?>) {
			try {
				object = ((Payload<?>) object).createInstance(context, null);
			} catch (LisaException e) {
				return cancelOrReturn(context, callback, e.getMessage());
			}
		}
		String message = readFromObject(context, object);
		if (message != null) {
			return cancelOrReturn(context, callback, message);
		}
		return null;
	}

	/**
	 * Gives the live object when it is of the wanted type (or the type is this payload's type),
	 * its text when a String is wanted, and null otherwise.
	 */
	public Object writeToObject(AssetContext context, String type, Convertible.ConvertibleCallback callback)
			throws ConversionCanceledException {
		C instance;
		try {
			instance = createInstance(context, (ProgressCallback) null);
		} catch (LisaException e) {
			if (callback != null && callback.shouldCancel(context, this, e.getMessage())) {
				throw new ConversionCanceledException(e.getMessage());
			}
			return null;
		}
		if (instance == null) {
			return null;
		}
		if (type == null || type.equals(getType()) || isInstanceOf(instance.getClass(), type)) {
			return instance;
		}
		if (String.class.getName().equals(type)) {
			return instance.toString();
		}
		return null;
	}

	/**
	 * Copies this payload's value into the target by way of the object the target's type asks for.
	 */
	public String copyParametersTo(AssetContext context, Payload<?> newPayload, Convertible.ConvertibleCallback callback)
			throws ConversionCanceledException {
		Object value = writeToObject(context, newPayload.getType(), callback);
		if (value == null) {
			return Convertible.CONVERSION_NOT_SUPPORTED;
		}
		if (newPayload instanceof ConvertiblePayload<?>) {
			return ((ConvertiblePayload<?>) newPayload).readFromObject(context, value, callback);
		}
		return newPayload.readFromObject(context, value);
	}

	/**
	 * Takes the value of the original payload by way of the object of this payload's type.
	 */
	public String copyParametersFrom(AssetContext context, Payload<?> originalPayload, Convertible.ConvertibleCallback callback)
			throws ConversionCanceledException {
		Object value;
		if (originalPayload instanceof ConvertiblePayload<?>) {
			value = ((ConvertiblePayload<?>) originalPayload).writeToObject(context, getType(), callback);
		} else {
			try {
				value = originalPayload.createInstance(context, null);
			} catch (LisaException e) {
				return cancelOrReturn(context, callback, e.getMessage());
			}
		}
		if (value == null) {
			return Convertible.CONVERSION_NOT_SUPPORTED;
		}
		return readFromObject(context, value, callback);
	}

	/**
	 * Under a meta data prefix the value is one meta data value (as text); otherwise it is the body,
	 * as bytes when the payload gives bytes, else as text.
	 */
	public void writeToVseCarrier(AssetContext context, IBodyCarrier carrier, ParameterList config) throws LisaException {
		String key = AssetUtils.getVseMetaDataPrefix();
		try {
			if (key != null && !AssetUtils.isBodyVseMetaDataPrefix(key)) {
				Object text = writeToObject(context, String.class.getName(), Convertible.DEFAULT_CALLBACK);
				if (text != null) {
					carrier.getMetaData().setParameterValue(key, text.toString());
				}
				return;
			}
			Object bytes = writeToObject(context, byte[].class.getName(), Convertible.DEFAULT_CALLBACK);
			if (bytes instanceof byte[]) {
				carrier.setBinary(true);
				carrier.setBody((byte[]) bytes);
				return;
			}
			Object text = writeToObject(context, String.class.getName(), Convertible.DEFAULT_CALLBACK);
			if (text != null) {
				carrier.setBinary(false);
				carrier.setBody(text.toString());
			}
		} catch (ConversionCanceledException e) {
			throw new LisaException(e.getMessage(), e);
		}
	}

	/**
	 * Reads the value from the meta data value under the prefix, or from the body.
	 *
	 * @return true when a value was read.
	 */
	public boolean readFromVseCarrier(AssetContext context, IBodyCarrier carrier, TestExec testExec) {
		String key = AssetUtils.getVseMetaDataPrefix();
		Object value;
		if (key != null && !AssetUtils.isBodyVseMetaDataPrefix(key)) {
			value = carrier.getMetaData().get(key);
		} else {
			value = carrier.isBinary() ? carrier.getBodyAsByteArray() : carrier.getBodyAsString();
		}
		if (value == null) {
			return false;
		}
		try {
			return readFromObject(context, value, Convertible.DEFAULT_CALLBACK) == null;
		} catch (ConversionCanceledException e) {
			return false;
		}
	}

	/**
	 * Payloads are not written into test steps by default.
	 */
	public void writeToTestNode(AssetContext context, String prefix, TestNode testNode, ParameterList config,
			ParameterList dataset) throws LisaException {
		throw new LisaException("Unsupported", null);
	}

	/**
	 * Payloads are not read from test steps by default.
	 */
	public boolean readFromTestNode(AssetContext context, TestNode testNode, TestExec testExec) {
		return false;
	}

	private String cancelOrReturn(AssetContext context, Convertible.ConvertibleCallback callback, String message)
			throws ConversionCanceledException {
		if (callback != null && callback.shouldCancel(context, this, message)) {
			throw new ConversionCanceledException(message);
		}
		return message;
	}

	private static boolean isInstanceOf(Class<?> cls, String type) {
		for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
			if (c.getName().equals(type)) {
				return true;
			}
			for (Class<?> i : c.getInterfaces()) {
				if (isInstanceOf(i, type)) {
					return true;
				}
			}
		}
		return false;
	}
}
