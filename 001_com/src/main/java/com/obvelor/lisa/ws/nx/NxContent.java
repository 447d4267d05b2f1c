package com.obvelor.lisa.ws.nx;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.lisa.ws.ModuleWS;
import com.obvelor.lisa.ws.nx.NxWSStep.AttachmentType;
import com.obvelor.lisa.ws.nx.NxWSStep.LisaURLDataSource;
import com.obvelor.lisa.ws.nx.NxWSStep.TextDataSource;
import com.obvelor.util.CloneImplemented;

import java.net.MalformedURLException;

import javax.activation.DataHandler;

import org.apache.axiom.attachments.ByteArrayDataSource;
import org.apache.axiom.attachments.ConfigurableDataHandler;
import org.apache.axis.encoding.Base64;
import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * An attachment
 */
	public class NxContent implements CloneImplemented {
		/**
		 * The Copyright notice
		 */
		@NonNls
		public static final String copyrightNotice = "Copyright 2013 Example Vendor, Ltd.  All rights reserved"; //$NON-NLS-1$

	private static final Log log = LogFactory.getLog(NxContent.class);

	protected AttachmentType type = AttachmentType.TEXT;
	protected String data;
	protected String contentType;

	private transient DataHandler dh;

	/**
	 * default constructor
	 */
	public NxContent() {
	}

	/**
	 * Constructor
	 * @param type the type
	 * @param data the data
	 * @param contentType the content type
	 */
	public NxContent(AttachmentType type, String data, String contentType) {
		this.type = type;
		this.data = data;
		this.contentType = contentType;
	}

	/**
	 * Get the type
	 * @return type
	 */
	public AttachmentType getType() {
		return type;
	}

	/**
	 * Set the type
	 * @param type the type
	 */
	public void setType(AttachmentType type) {
		this.type = type;
	}

	/**
	 * get the data
	 * @return data
	 */
	public String getData() {
		return data;
	}

	/**
	 * set the data
	 * @param data the data
	 */
	public void setData(String data) {
		this.data = data;
	}

	/**
	 * get the content type
	 * @return the content type
	 */
	public String getContentType() {
		return contentType;
	}

	/**
	 * set the content type
	 * @param contentType the content type
	 */
	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	/**
	 * Get the data handler...
	 * @param ts the test exec
	 * @return the datahandler
	 * @throws MalformedURLException if the exec context contains malformed URLs
	 * @throws TestRunException if the properties do not have the right type
	 */
	public DataHandler getDataHandler(TestExec ts) throws MalformedURLException, TestRunException {
		// Each call rebuilds the handler from the current state, so property references in data
		// and contentType are resolved at call time. An unmatched type leaves the handler from the
		// previous call in place, or null on the first call.
		if (AttachmentType.URL_BIN == type) {
			// URL types pass contentType as it stands, with no parseInState and no default, unlike
			// the text and binary branches below.
			dh = new ConfigurableDataHandler(new LisaURLDataSource(ts.parseInState(data), contentType));
		} else if (AttachmentType.URL_TEXT == type) {
			dh = new ConfigurableDataHandler(new LisaURLDataSource(ts.parseInState(data), contentType));
		} else if (AttachmentType.URL_XML == type) {
			dh = new ConfigurableDataHandler(new LisaURLDataSource(ts.parseInState(data), contentType));
		} else if (AttachmentType.TEXT == type) {
			// An empty or null content type falls back to text/plain; a non-empty one is itself
			// parsed in state before use.
			dh = new ConfigurableDataHandler(new TextDataSource(ModuleWS.resources.get("autogen.ws.nx.NxWSStep.NxAttachment.str.0",//$NON-NLS-1$
					new String[] {
							}), ts.parseInState(data), (contentType == null || contentType.length() == 0 ? "text/plain" : ts.parseInState(contentType)))); //$NON-NLS-1$ //$NON-NLS-2$
		} else if (AttachmentType.BASE64 == type) {
			// Base64 input is decoded after state substitution, so data may hold a property
			// reference that expands to the encoded text.
			dh = new ConfigurableDataHandler(new ByteArrayDataSource(Base64.decode(ts.parseInState(data)),	(contentType == null || contentType.length() == 0 ? "application/octet-stream" : ts.parseInState(contentType)))); //$NON-NLS-1$
		} else if (AttachmentType.HEX == type) {
			try {
				dh = new ConfigurableDataHandler(new ByteArrayDataSource(Hex.decodeHex(ts.parseInState(data).toCharArray()),
												(contentType == null || contentType.length() == 0 ? "application/octet-stream" : ts.parseInState(contentType)))); //$NON-NLS-1$
			} catch (DecoderException e) {
				// A hex string that fails to decode, such as one of odd length, is sent as plain
				// text instead of failing the step.
				log.error("Unable to decode hex string into binary, reverting to text - " + data, e); //$NON-NLS-1$
				dh = new ConfigurableDataHandler(new TextDataSource(ModuleWS.resources.get("autogen.ws.nx.NxWSStep.NxAttachment.str.0",//$NON-NLS-1$
					new String[] {
				}), ts.parseInState(data), (contentType == null || contentType.length() == 0 ? "text/plain" : ts.parseInState(contentType)))); //$NON-NLS-1$ //$NON-NLS-2$
			}
		} else if (AttachmentType.XML == type) {
			dh = new ConfigurableDataHandler(new TextDataSource(ModuleWS.resources.get("autogen.ws.nx.NxWSStep.NxAttachment.str.1",//$NON-NLS-1$
							new String[] {
								}), ts.parseInState(data), (contentType == null || contentType.length() == 0 ? "text/xml" : ts.parseInState(contentType)))); //$NON-NLS-1$ //$NON-NLS-2$
		} else if (AttachmentType.PROP == type) {
			// For PROP, data names a state property (after substitution) whose value supplies the
			// payload; a missing property fails the step.
			Object o = ts.getStateObject(ts.parseInState(data));
			if (o == null) {
				throw new TestRunException(ModuleWS.resources.get("autogen.ws.nx.NxWSStep.NxAttachment.str.2", new String[] { data //$NON-NLS-1$
				}), new Exception(ModuleWS.resources.get("autogen.ws.nx.NxWSStep.NxAttachment.str.2", new String[] { data //$NON-NLS-1$
				}))); //$NON-NLS-1$
			}
			// A String value is parsed in state again, so property references inside the stored
			// value are also expanded.
			if (o instanceof String) {
				String s = (String) o;
				dh = new ConfigurableDataHandler(new TextDataSource(ModuleWS.resources.get("autogen.ws.nx.NxWSStep.NxAttachment.str.0",//$NON-NLS-1$
										new String[] {
											}), ts.parseInState(s), (contentType == null || contentType.length() == 0 ? "text/plain" : ts.parseInState(contentType)))); //$NON-NLS-1$ //$NON-NLS-2$
			} else if (o instanceof byte[]) {
				byte[] bytes = (byte[]) o;
				dh = new ConfigurableDataHandler(new ByteArrayDataSource(bytes, (contentType == null || contentType.length() == 0 ? "application/octet-stream" : ts.parseInState(contentType)))); //$NON-NLS-1$
			} else {
				// Any other object type falls back to a handler built from the value found.
				dh = new ConfigurableDataHandler(o,	ts.parseInState(contentType));
			}
		} else if (AttachmentType.PROPURL == type) {
			Object o = ts.getStateObject(ts.parseInState(data));
			if (o == null) {
				throw new TestRunException(ModuleWS.resources.get("autogen.ws.nx.NxWSStep.NxAttachment.str.2", new String[] { data //$NON-NLS-1$
				}), new Exception(ModuleWS.resources.get("autogen.ws.nx.NxWSStep.NxAttachment.str.2", new String[] { data //$NON-NLS-1$
				}))); //$NON-NLS-1$
			}
			// PROPURL requires the property value to be a String holding the URL; any other type
			// fails the step.
			if (!(o instanceof String)) {
				log.error("Expected value of property " + data + " to be a URL to load the attachment data"); //$NON-NLS-1$ //$NON-NLS-2$
				throw new TestRunException(ModuleWS.resources.get("autogen.ws.nx.NxWSStep.NxAttachment.str.3", new String[] { data //$NON-NLS-1$
				}), new Exception(ModuleWS.resources.get("autogen.ws.nx.NxWSStep.NxAttachment.str.3", new String[] { data //$NON-NLS-1$
				}))); //$NON-NLS-1$
			}
			String s = (String)o;
			dh = new ConfigurableDataHandler(new LisaURLDataSource(ts.parseInState(s), contentType));
		}
		return dh;
	}

	/**
	 * Get the content type
	 * @param ts the text exec
	 * @return a string
	 * @throws MalformedURLException
	 * @throws TestRunException
	 */
	public String getContentType(TestExec ts) throws MalformedURLException, TestRunException {
		// An explicit content type is returned parsed in state; only when it is empty does this build a
		// data handler to get the default for the type.
		if (contentType != null && contentType.length() > 0) {
			return ts.parseInState(contentType);
		}
		// This overwrites the cached handler and may throw for PROP or PROPURL when the property
		// is missing.
		return getDataHandler(ts).getDataSource().getContentType();
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

}
