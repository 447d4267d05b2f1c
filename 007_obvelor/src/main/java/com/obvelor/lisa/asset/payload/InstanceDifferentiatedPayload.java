package com.obvelor.lisa.asset.payload;

/**
 * A payload whose equality with another payload also depends on the live instance it stands for.
 *
 * @param <C> the type of the live object.
 */
public interface InstanceDifferentiatedPayload<C> extends Payload<C> {

	/**
	 * @return true when the other payload stands for the same live instance.
	 */
	boolean equalsInstance(Payload<?> payload);
}
