/*
 * Keeps a password as a string payload whose text is stored encrypted in XML and in VSE carrier
 * metadata, using AssetUtils to encrypt on write and decrypt on read. It reuses StringPayload's
 * storage through getString and setString and overrides only cloning, conversion, persistence and
 * UI hooks. Failures to encrypt or decrypt are logged rather than thrown, and each path then
 * either keeps the current value or falls back to the superclass. The viewer shows a fixed mask
 * instead of the value, and editing goes through PasswordPlugin.
 */
package com.obvelor.lisa.asset.payload.generic;

import com.obvelor.lisa.api.annotations.asset.payload.PayloadClass;
import com.obvelor.lisa.api.annotations.asset.payload.PayloadClassUsage;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AssetUtils;
import com.obvelor.lisa.asset.ModuleAsset;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.asset.payload.editor.PasswordPlugin;
import com.obvelor.lisa.asset.payload.editor.PayloadEditorPlugin;
import com.obvelor.lisa.asset.payload.editor.PayloadViewerPlugin;
import com.obvelor.lisa.asset.ui.SimpleViewerPlugin;
import com.obvelor.lisa.asset.vse.IBodyCarrier;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.ParameterList;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

@PayloadClass(
	tag = "Password",
	type = "java.lang.String",
	searchThisAfter = "com.obvelor.lisa.asset.payload.generic.StringPayload",
	usages = { PayloadClassUsage.SELECT_SPECIFIC },
	categoryI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.category.general",
	typeI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.type.string",
	classI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.class.string.password",
	descriptionI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.desc.string.password"
)
public class PasswordStringPayload extends StringPayload {

	// Receives the encryption and decryption failures that the methods below catch and log instead
	// of rethrowing.
	private static final Log logger = LogFactory.getLog(PasswordStringPayload.class);
	private static final String TAG_CONTENT = "Content";

	public PasswordStringPayload() {
		super();
	}

	public PasswordStringPayload(String string) {
		super(string);
	}

	@Override
	public Payload<String> deepClone() {
		// copyTo is handed a new PasswordStringPayload, so the clone keeps this subclass's
		// encrypted persistence rather than becoming a plain StringPayload.
		return copyTo(new PasswordStringPayload());
	}

	@Override
	public String readFromObject(AssetContext ac, Object object) {
		// Another password payload is unwrapped to its text first; if that text is null the object
		// is no longer a String, so the error branch is taken.
		if (object instanceof PasswordStringPayload) {
			object = ((PasswordStringPayload) object).getString();
		}
		if (object instanceof String) {
			setString((String) object);
			return null;
		}
		// Any other type, including null, yields a localized error message, while the null returns
		// above signal success.
		return ModuleAsset.resources.get("payload.err.string.password");
	}

	@Override
	public void writeToXml(AssetContext ac, PrintWriter ps) {
		String content = getString();
		// A null password writes no Content element, and readFromXml then leaves the value as it
		// was.
		if (content == null) return;

		AssetUtils.streamTagAndEncryptedChild(ps, TAG_CONTENT, content);
	}

	@Override
	public void readFromXml(AssetContext ac, Element pel) throws LisaException {
		Element contentElement = XMLUtils.findChildElement(pel, TAG_CONTENT);
		String content = contentElement != null ? XMLUtils.getChildText(contentElement) : null;
		// When Content is missing or decryption fails, the current string is kept rather than
		// cleared; a failure is only logged.
		if (content != null) {
			try {
				setString(AssetUtils.decrypt(content));
			}
			catch (Exception e) {
				logger.error("Unable to decrypt password value: " + e.getMessage(), e);
			}
		}
	}

	@Override
	public PayloadEditorPlugin getEditorPlugin(AssetContext p_context) {
		return new PasswordPlugin(p_context, this);
	}

	@Override
	public PayloadViewerPlugin getViewerPlugin(AssetContext p_context) {
		return new SimpleViewerPlugin("********");
	}

	@Override
	public void writeToVseCarrier(AssetContext context, IBodyCarrier carrier, ParameterList config) throws LisaException {
		String originalString = getString();
		String vseMetaDataPrefix = AssetUtils.getVseMetaDataPrefix();
		// A null password puts nothing on the carrier, so a later read falls through to the
		// superclass.
		if (originalString != null) {
			try {
				carrier.getMetaData().setParameterValue(vseMetaDataPrefix + ".enc", AssetUtils.encrypt(originalString));
			}
			catch (Exception e) {
				logger.error("Unable to encrypt value for " + vseMetaDataPrefix + ".enc: " + e.getMessage(), e);
				// Falling back to the superclass write means no ".enc" entry exists, and
				// readFromVseCarrier will take its superclass path for this carrier as well.
				super.writeToVseCarrier(context, carrier, config);
			}
		}
	}

	@Override
	public boolean readFromVseCarrier(AssetContext context, IBodyCarrier carrier, TestExec exec) {
		String vseMetaDataPrefix = AssetUtils.getVseMetaDataPrefix();
		String encString = carrier.getMetaData().get(vseMetaDataPrefix + ".enc");
		if (encString != null) {
			try {
				setString(AssetUtils.decrypt(encString));
				return true;
			}
			catch (Exception e) {
				logger.error("Unable to decrypt value for " + vseMetaDataPrefix + ".enc: " + e.getMessage(), e);
			}
		}
		// Reached when there is no ".enc" entry or it could not be decrypted, leaving the carrier
		// to StringPayload's own handling.
		return super.readFromVseCarrier(context, carrier, exec);
	}
}
