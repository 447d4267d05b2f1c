package com.obvelor.lisa.cloud.support;

/**
 * An enumeration of lab providers that LISA natively supports through its cloud module.
 *
 */
public enum LabProviders {
	/**
	 * Constant names may be matched by name elsewhere, so renaming or reordering can affect stored
	 * values.
	 */
	VMLOGIX, VMWARELABMAN, VMWAREVDIR, HYPERV, SERVICEMESH, CLOUDBURST
}
