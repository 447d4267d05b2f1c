package com.obvelor.util.license;

import java.io.Serializable;
import java.util.Enumeration;

/**
 * A licence granted by the licence server: its terms, each a {@link com.obvelor.util.Parameter}
 * (name and value), as the licence view lists them.
 */
public interface ILicense extends Serializable {

	Enumeration<?> allLicenseTerms();
}
