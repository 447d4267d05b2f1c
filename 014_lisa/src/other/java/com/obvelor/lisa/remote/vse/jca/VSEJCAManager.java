package com.obvelor.lisa.remote.vse.jca;

import com.obvelor.lisa.remote.instrument.Rules;
import com.obvelor.lisa.remote.vse.VSEFrame;
import com.obvelor.lisa.remote.vse.VSEProtocolManager;

import java.util.Map;

/**
 * Manages JCA protocol virtualization.
 */
public class VSEJCAManager extends VSEProtocolManager {
	/**
	 * Returns the name of this VSE protocol manager.
	 * 
	 * @return The name of this VSE protocol manager.
	 */
	public String getName() {
		return "JCA";
	}

	/**
	 * Virtualizes the passed input.
	 * 
	 * @param src
	 *            The method source object.
	 * @param clazz
	 *            The class name.
	 * @param method
	 *            The method name.
	 * @param signature
	 *            The method signature.
	 * @param args
	 *            The method arguments.
	 * @param ret
	 *            The method return value.
	 * @return Object The virtualized input.
	 */
	public Object onPreRecord(Object src, String clazz, String method, String signature, Object[] args, Object ret) {
		return Rules.NO_HIJACK;
	}

	/**
	 * Virtualizes the passed output.
	 * 
	 * @param frame
	 *            The VSE frame.
	 * @param src
	 *            The method source object.
	 * @param clazz
	 *            The class name.
	 * @param method
	 *            The method name.
	 * @param signature
	 *            The method signature.
	 * @param args
	 *            The method arguments.
	 * @param ret
	 *            The method return value.
	 * @return Object The virtualized object.
	 */
	public Object onPostRecord(VSEFrame frame, Object src, String clazz, String method, String signature, Object[] args, Object ret) {
		// Only the two-argument execute, which returns a Record, is passed through; the
		// three-argument form returning boolean is left alone.
		if (!"javax.resource.cci.Interaction".equals(clazz) || !"execute".equals(method) || args.length != 2) {
			return Rules.NO_HIJACK; // pick up only two-argument Interaction.execute calls
		}

		// Returning the real result instead of NO_HIJACK marks the call as recorded.
		return ret; // always hijack
	}

	/**
	 * Generates data for the passed output.
	 * 
	 * @param frame
	 *            The VSE frame.
	 * @param src
	 *            The method source object.
	 * @param clazz
	 *            The class name.
	 * @param method
	 *            The method name.
	 * @param signature
	 *            The method signature.
	 * @param args
	 *            The method arguments.
	 * @return Object The virtualized object.
	 */
	public Object onHijack(VSEFrame frame, Object src, String clazz, String method, String signature, Object[] args) {
		return Rules.NO_HIJACK;
	}

	/**
	 * A JCA-specific function that causes our class to be virtualized.
	 * 
	 * @param properties
	 *            VSE Server Properties.
	 */
	public void virtualize(Map properties) {
		// Only the Interaction interface is registered, so record creation is not virtualized by
		// this call.
		Rules.addVirtualize("javax.resource.cci.Interaction");
	}

	/**
	 * Does not remove any class virtualizations.
	 */
	public void unvirtualize() {
		// this is a no-op in JCA case
	}
}
