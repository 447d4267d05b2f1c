package com.ca.lisa.core.config.util;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.repo.ConfigEditSession;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.TestDefException;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ConfigUtils {

	private static final Log log = LogFactory.getLog(ConfigUtils.class);

	/**
	 * auto parse the URL
	 * 
	 * @param val
	 *            the url
	 * @return the property reference
	 * @throws TestDefException
	 */
	public static String autoPropURL(String val, TestCaseInfo tci) throws TestDefException {
		return autoPropURL(val, tci, true);
	}

	/**
	 * auto parse the URL
	 * 
	 * @param val
	 *            the url
	 * @param save
	 *            true to save in properties, false otherwise
	 * @return the property reference
	 * @throws TestDefException
	 */
	@NonNls
	public static String autoPropURL(String val, TestCaseInfo tci, boolean save) throws TestDefException {
		// Only values starting with "http" are rewritten; any other value, including one starting
		// with "file", is returned unchanged.
		if (val.startsWith("http")) {
			// The session is closed when the block ends; save decides whether the new properties
			// are kept.
			try (ConfigEditSession s = new ConfigEditSession(tci, save);) {
				val = s.toUrlWithProperties(val, "WSSERVER", "WSPORT");
			}
		} else if (val.startsWith("file")) {
		}
		return val;
	}

	/**
	 * auto parse the String
	 * 
	 * @param val
	 *            the url
	 * @return the property reference
	 * @throws TestDefException
	 */
	public static String autoPropString(String val, TestCaseInfo tci) throws TestDefException {
		return autoPropString(val, tci, true);
	}

	/**
	 * autoparse a string
	 * 
	 * @param val
	 *            the string to parse
	 * @param save
	 *            true to save in properties, false otherwise
	 * @return the modified string
	 * @throws TestDefException
	 */
	@NonNls
	public static String autoPropString(String val, TestCaseInfo tci, boolean save) throws TestDefException {
		try (ConfigEditSession s = new ConfigEditSession(tci, save);) {
			// An existing property reference for this value is reused before a new ENDPOINT
			// property is created.
			String pv = s.getPropertyReference(val);
			if (pv != null) {
				return pv;
			}
			return s.toProperty("ENDPOINT", val);
		}
	}

	/**
	 * Returns repl unchanged when it is null, not a valid URL, or when rewriting throws.
	 */
	public static String makeAutoPropsEndpoint(String repl, boolean save, TestCaseInfo tci) {
		if (repl != null) {
			try {
				// Built only to check the URL syntax; the object is discarded.
				new URL(repl);
				try {
					// The property defaults to "true", so the whole string becomes one property
					// unless set otherwise; false splits host and port into WSSERVER and WSPORT.
					if (Boolean.valueOf(Environment.lisaProps.getProperty("lisa.ws.endpoint.fullautoprop", "true"))) {
						repl = ConfigUtils.autoPropString(repl, tci, save);
					} else {
						repl = ConfigUtils.autoPropURL(repl, tci, save);
					}
				} catch (Exception acc) {
					log.info("Could not autoparse for configuration: " + acc.getMessage(), acc);
				}
			} catch (MalformedURLException mux) {
				// ignore mux - just use the original replacement text
			}
		}
		return repl;
	}
}
