package com.obvelor.lisa.mobile;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

/**
 * A mobile device or emulator/simulator found on a machine. It travels between the simulator,
 * coordinator and workstation, so implementations are serializable.
 */
public interface MobileDeviceInfo extends Serializable {

	/**
	 * The id by which the device is addressed (udid, serial or AVD name).
	 */
	String getId();

	/**
	 * The display name of the device.
	 */
	String getName();

	/**
	 * True for an emulator or simulator, false for a real device.
	 */
	boolean isSimulator();

	/**
	 * The tags (platform, architecture, version, device kind) that describe the device.
	 */
	Set<String> getTags();

	/**
	 * Further properties of the device, such as "version".
	 */
	Map<String, String> getProperties();

	/**
	 * Scores how closely this device matches the given requirement tags; higher is better.
	 */
	int scoreRequirements(Set<String> filter);

	/**
	 * The device as XML.
	 */
	String toXML();
}
