package com.obvelor.lisa.acl.standards.permissions.shared;

import java.io.Serializable;

/** An interface used to describe a single license type */
public interface ILicenseType extends Serializable {
	
	/** Get the identifier of the license.  For example, ITKOLicenseType.PF_POWER_USER
	 * has an identifier of PF_POWER_USER. */
	public String name();
	
}
