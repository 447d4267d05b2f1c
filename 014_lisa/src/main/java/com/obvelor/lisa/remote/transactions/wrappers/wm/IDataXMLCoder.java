package com.obvelor.lisa.remote.transactions.wrappers.wm;

import com.obvelor.lisa.remote.Agent;
import com.obvelor.lisa.remote.transactions.wrappers.Wrapper;
import com.obvelor.lisa.remote.utils.Log;

import java.io.ByteArrayOutputStream;

/**
 * Wraps webMethods com.wm.util.coder.IDataXMLCoder
 */
public class IDataXMLCoder extends Wrapper {
	private static final String IDATA_XML_CODER = "com.wm.util.coder.IDataXMLCoder";

	public IDataXMLCoder(Object src) {
		super(src);
	}

	/** A new coder, wrapping null if the webMethods class cannot be found. */
	public static IDataXMLCoder newInstance() {
		Class c = Agent.getInstance().findClass(IDATA_XML_CODER);
		Object coder = null;
		try {
			if (c != null) coder = c.newInstance();
		} catch (Exception e) {
			Log.getLogger().warn("Creating " + IDATA_XML_CODER + ": " + e.getMessage());
		}
		return new IDataXMLCoder(coder);
	}

	/** The XML of the IData; whatever was written so far if encoding fails. */
	public String encode(IData iData) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream(63);
		invokeAny("encode", new Object[] { baos, iData.getSource() });
		return baos.toString();
	}
}
