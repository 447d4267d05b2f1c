package com.obvelor.lisa.mobile.testgen.ondevice;

/**
 * Constants representing the strings used by the device event stream
 *  
 */
public interface IOSDeviceEventConstants {
	/**
	 * Must stay a compile-time constant, because it is used as a switch case label.
	 */
	String TABLE_CELL = "UITableViewCell";
}
