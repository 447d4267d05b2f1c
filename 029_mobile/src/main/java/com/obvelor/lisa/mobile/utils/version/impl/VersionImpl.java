/*
 * Mutable Version holding a name and a code. equals accepts any Version with the same name and
 * code, and hashCode mixes the name's hash and the code with two values from a
 * PrimeNumberGenerator, so equal objects hash alike.
 */
package com.obvelor.lisa.mobile.utils.version.impl;

import com.obvelor.lisa.mobile.utils.StringUtils;
import com.obvelor.lisa.mobile.utils.math.PrimeNumberGenerator;
import com.obvelor.lisa.mobile.utils.version.Version;

public class VersionImpl implements Version {

	private int code;
	private String name;

	public VersionImpl() {
		this("", 0);
	}

	public VersionImpl(String name, int code) {
		this.name = name;
		this.code = code;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Version)) {
			return false;
		}
		Version that = (Version) obj;

		if (!StringUtils.equal(getName(), that.getName())) {
			return false;
		}
		if (getCode() != that.getCode()) {
			return false;
		}
		return true;
	}

	@Override
	public int getCode() {
		return this.code;
	}

	@Override
	public String getName() {
		// Null is reported as an empty string, so equals and hashCode treat a null name and "" as
		// the same.
		return name == null ? "" : name;
	}

	@Override
	public int hashCode() {
		int hash = 1;
		PrimeNumberGenerator g = new PrimeNumberGenerator(4);
		hash = hash * g.next().value() + getName().hashCode();
		hash = hash * g.next().value() + getCode();
		return hash;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		// Uses the overridden hashCode, so equal versions print the same suffix.
		sb.append(this.getClass().getName() + "@" + Integer.toHexString(hashCode()));
		sb.append(" [");
		String[] params = new String[] { String.format("name: \"%s\"", getName()), String.format("code: %d", getCode()) };
		sb.append(StringUtils.toCommaSeparatedList(params));
		sb.append("]");
		return sb.toString();
	}
}
