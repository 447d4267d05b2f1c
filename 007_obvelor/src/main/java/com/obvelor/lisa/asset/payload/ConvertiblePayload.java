package com.obvelor.lisa.asset.payload;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.ConversionCanceledException;
import com.obvelor.lisa.asset.Convertible;

/**
 * A payload whose value can be converted from and to objects of other types.
 *
 * @param <C> the type of the live object.
 */
public interface ConvertiblePayload<C> extends Payload<C>, Convertible<Payload<?>> {

	/**
	 * Takes the value from an object, converting it where needed.
	 *
	 * @return null on success, else a message.
	 */
	String readFromObject(AssetContext context, Object object, Convertible.ConvertibleCallback callback)
			throws ConversionCanceledException;

	/**
	 * @param type the class name wanted.
	 * @return the value as an object of the given type, or null when it cannot be given.
	 */
	Object writeToObject(AssetContext context, String type, Convertible.ConvertibleCallback callback)
			throws ConversionCanceledException;
}
