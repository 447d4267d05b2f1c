/*
 * Picks and orders Version objects by their integer code. getVersionByName first looks for an
 * exact name match, then turns the name into a number with getVersionCode and returns the known
 * version with the nearest code; max and min scan varargs arrays.
 */
package com.obvelor.lisa.mobile.utils.version;

import com.obvelor.lisa.mobile.utils.AssertUtils;
import com.obvelor.lisa.mobile.utils.StringUtils;

import java.util.Arrays;
import java.util.Comparator;

public class VersionUtils {
	public static final Comparator<Version> VERSION_COMPARATOR_DECREASING = new Comparator<Version>() {
		@Override
		public int compare(Version o1, Version o2) {
			return o2.getCode() - o1.getCode();
		}
	};
	public static final Comparator<Version> VERSION_COMPARATOR_INCREASING = new Comparator<Version>() {
		@Override
		public int compare(Version o1, Version o2) {
			return o1.getCode() - o2.getCode();
		}
	};

	/**
	 * Returns null when values is null or empty, even if defaultValue is given; an empty name, or
	 * one whose code comes out as 0, yields defaultValue.
	 */
	public static Version getVersionByName(Version[] values, String versionName, int maxSegmentCount, Version defaultValue) {
		if (values == null || values.length == 0) {
			return null;
		}

		if (StringUtils.isEmpty(versionName)) {
			return defaultValue;
		}

		for (Version version : values) {
			if (StringUtils.equal(versionName, version.getName())) {
				return version;
			}
		}

		// Sorting a copy leaves the caller's array in its order; ascending order plus the strict <
		// below means a tie goes to the lower code, e.g. target 150 between codes 100 and 200
		// returns 100.
		Version versions[] = new Version[values.length];
		System.arraycopy(values, 0, versions, 0, values.length);
		Arrays.sort(versions, VersionUtils.VERSION_COMPARATOR_INCREASING);
		int code = getVersionCode(versionName, maxSegmentCount);
		if (code == 0) {
			return defaultValue;
		}
		Version closest = versions[0];
		for (Version version : versions) {
			if (Math.abs(code - version.getCode()) < Math.abs(code - closest.getCode())) {
				closest = version;
			}
		}

		return closest;
	}

	/**
	 * Weights segment i by 10^(maxSegmentCount-1-i): "1.2.3" with 3 gives 123, "2.x.5" stops at
	 * the bad segment and gives 200, and segments past maxSegmentCount are ignored.
	 */
	public static int getVersionCode(String versionCode, int maxSegmentCount) {
		int code = 0;
		if (StringUtils.isEmpty(versionCode) || maxSegmentCount <= 0) {
			return code;
		}
		String segments[] = versionCode.split("\\.");
		for (int i = 0; i < Math.min(maxSegmentCount, segments.length); ++i) {
			try {
				code += Math.pow(10, maxSegmentCount - 1 - i) * Integer.parseInt(segments[i]);
			} catch (NumberFormatException e) {
				break;
			}
		}

		return code;
	}

	public static Version max(Version... versions) {
		AssertUtils.assertArgument(versions != null, "The versions argument cannot be null");
		AssertUtils.assertArgument(versions.length > 0, "Expected at least one version");

		Version max = null;
		for (Version mvc : versions) {
			// Null entries are skipped; an array holding only nulls returns null.
			if (mvc == null) {
				continue;
			} else if (max == null || mvc.getCode() > max.getCode()) {
				max = mvc;
			}
		}
		return max;
	}

	public static Version min(Version... versions) {
		AssertUtils.assertArgument(versions != null, "The versions argument cannot be null");
		AssertUtils.assertArgument(versions.length > 0, "Expected at least one version");

		Version min = null;
		for (Version mvc : versions) {
			if (mvc == null) {
				// Unlike max, any null entry makes the result null.
				return null;
			} else if (min == null || mvc.getCode() < min.getCode()) {
				min = mvc;
			}
		}
		return min;

	}
}
