/*
 * Holds what is known about one Android emulator, either a standard virtual device or a Genymotion
 * device, and offers static lookups over lists of them. Marking a device as Genymotion also sets
 * its architecture to x86, and for such devices the device name carries the network address and
 * port. Call setGenymotion before setDeviceName, since the address is parsed only when the flag is
 * already set.
 */
package com.obvelor.lisa.mobile.appium;

import com.obvelor.util.StrUtil;

import java.util.ArrayList;
import java.util.List;

public class AndroidEmulator
{
	private String name;
	private String uid;
	private String deviceName;
	private int port;
	private String ipNumber;
	private String version;
	private String arch;
	private boolean genymotion;
	private boolean offline;

	public AndroidEmulator()
	{
		this(false, null, null);
	}

	public AndroidEmulator(String name)
	{
		this(false, name, null);
	}

	/**
	 * Routes the flag through the setter so the Genymotion architecture default is applied at
	 * construction too.
	 */
	public AndroidEmulator(boolean genymotion, String name, String uid)
	{
		this.name = name;
		this.uid = uid;
		setGenymotion(genymotion);
	}

	public boolean isGenymotion() {
		return this.genymotion;
	}

	public void setGenymotion(boolean genymotion) {
		this.genymotion = genymotion;
		if (genymotion)
			setArch("x86");
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUid() {
		return this.uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getDeviceName()
	{
		return this.deviceName;
	}

	/**
	 * The name must not be null, because trim is called on it. For a Genymotion device,
	 * "host:5555" gives ipNumber "host" and port 5555; parts after a second colon are ignored, and
	 * a non-numeric port throws NumberFormatException.
	 */
	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName.trim();
		if (this.genymotion) {
			// Genymotion devices are named "<ip>:<port>"
			String[] p = this.deviceName.split(":");
			if (p.length > 1) {
				this.ipNumber = p[0];
				this.port = Integer.parseInt(p[1]);
			}
		}
	}

	public int getPort()
	{
		return this.port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getIpNumber() {
		return this.ipNumber;
	}

	public void setIpNumber(String ipNumber) {
		this.ipNumber = ipNumber;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getVersion() {
		return this.version;
	}

	public String getArch() {
		return this.arch;
	}

	public void setArch(String arch) {
		this.arch = arch;
	}

	public boolean isOffline() {
		return this.offline;
	}

	public void setOffline(boolean offline) {
		this.offline = offline;
	}

	/**
	 * Produces "name", "name => uid" for Genymotion devices, and appends " *offline*" when
	 * flagged; an empty name or uid prints as "<no name>" or "<uid>".
	 */
	public String toString()
	{
		String line_sep = System.getProperty("line.separator");
		StringBuilder sb = new StringBuilder();
		if (sb.length() > 0)
			sb.append(line_sep);
		if (StrUtil.isNotEmpty(this.name))
			sb.append(this.name);
		else {
			sb.append("<no name>");
		}
		if (this.genymotion) {
			sb.append(" => ");
			if (StrUtil.isNotEmpty(this.uid))
				sb.append(this.uid);
			else {
				sb.append("<uid>");
			}
		}
		if (this.offline)
			sb.append(" *offline*");
		return sb.toString();
	}

	/**
	 * Matches by name or by a non-empty uid; an emulator with a null name matches by uid only.
	 */
	public static boolean hasAvd(List<AndroidEmulator> ems, String avdName)
	{
		if (avdName == null) {
			return false;
		}

		return findEmulator(ems, avdName) != null;
	}

	/**
	 * Returns the first match in list order, or null for a null list or no match; names are
	 * compared exactly, case included.
	 */
	public static AndroidEmulator findEmulator(List<AndroidEmulator> ems, String avdName)
	{
		AndroidEmulator emulator = null;
		if (ems == null) {
			return null;
		}

		for (AndroidEmulator em : ems) {
			if ((em.getName() != null && em.getName().equals(avdName)) || 
					((StrUtil.isNotEmpty(em.getUid())) && (em.getUid().equals(avdName)))) {
				emulator = em;
				break;
			}

		}

		return emulator;
	}

	/**
	 * An empty uid or a null list gives null, as does a match whose name is null.
	 */
	public static String getNameFromUid(ArrayList<AndroidEmulator> ems, String uidName)
	{
		String avdName = null;
		if ((!StrUtil.isNotEmpty(uidName)) || (ems == null)) return null;
		for (AndroidEmulator em : ems) {
			if ((StrUtil.isNotEmpty(em.getUid())) && (em.getUid().equals(uidName))) {
				avdName = em.getName();
				break;
			}
		}
		return avdName;
	}
}
