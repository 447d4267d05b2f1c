package com.obvelor.lisa.asset.payload.generic;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.api.annotations.asset.payload.PayloadClass;
import com.obvelor.lisa.api.annotations.asset.payload.PayloadClassUsage;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AssetUtils;
import com.obvelor.lisa.asset.ModuleAsset;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.payload.AbstractConvertiblePayload;
import com.obvelor.lisa.asset.payload.EmptyPayload;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.asset.payload.PortablePayload;
import com.obvelor.lisa.asset.payload.editor.MediumStringPlugin;
import com.obvelor.lisa.asset.payload.editor.PayloadEditorPlugin;
import com.obvelor.lisa.asset.payload.editor.PayloadViewerPlugin;
import com.obvelor.lisa.asset.payload.editor.StringPlugin;
import com.obvelor.lisa.asset.ui.SimpleViewerPlugin;
import com.obvelor.lisa.asset.vse.IBodyCarrier;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.util.ParameterList;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * Payload holding a String. Property references in the text are resolved on evaluation.
 */
@PayloadClass(
	tag = StringPayload.TAG,
	type = StringPayload.TYPE,
	usages = { PayloadClassUsage.SELECT_TOP, PayloadClassUsage.SELECT_VSI },
	categoryI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.category.general",
	typeI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.type.string",
	classI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.class.string",
	descriptionI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.desc.string"
)
public class StringPayload extends AbstractConvertiblePayload<String> implements PortablePayload<String>, EmptyPayload {

	@NonNls public static final String TAG = "String";
	@NonNls public static final String TYPE = "java.lang.String";

	/** Texts longer than this are edited in a text area instead of a field. */
	public static final int MAX_TEXT_LENGTH_SMALL = 80;

	/** Texts longer than this are not shown in full in a viewer. */
	public static final int MAX_TEXT_LENGTH_MEDIUM = 4096;

	@NonNls private static final String TAG_CONTENT = "Content";

	/**
	 * @return the size limit set by the system property, or the default when the property is
	 *         missing or no number.
	 */
	protected static long getMaxSizePropertyValue(@NonNls String property, long defaultValue) {
		String value = System.getProperty(property);
		if (value != null) {
			try {
				return Long.parseLong(value.trim());
			} catch (NumberFormatException e) {
				// the default applies
			}
		}
		return defaultValue;
	}

	private String string;

	public StringPayload() {
	}

	public StringPayload(String string) {
		this.string = string;
	}

	public String getString() {
		return string;
	}

	public void setString(String string) {
		this.string = string;
	}

	public boolean isEmpty() {
		return string == null;
	}

	public String getType() {
		return TYPE;
	}

	/**
	 * Resolves the property references in the text, replacing the stored text.
	 */
	public void evaluate(AssetContext context, TestExec testExec, ProgressCallback progress) throws LisaException {
		if (string != null && testExec != null) {
			string = testExec.parseInState(string);
		}
	}

	public Payload<String> deepClone() {
		return copyTo(new StringPayload());
	}

	/**
	 * Copies the text into the given payload.
	 *
	 * @return the given payload.
	 */
	protected <P extends StringPayload> P copyTo(P copy) {
		copy.setString(string);
		return copy;
	}

	public String createInstance(AssetContext context, ProgressCallback progress) throws LisaException {
		return string;
	}

	/**
	 * Takes a String or another string payload's text; null clears the text.
	 */
	public String readFromObject(AssetContext context, Object object) {
		if (object instanceof StringPayload) {
			object = ((StringPayload) object).getString();
		}
		if (object == null || object instanceof String) {
			string = (String) object;
			return null;
		}
		return ModuleAsset.resources.get("payload.err.string");
	}

	public void readFromXml(AssetContext context, Element element) throws LisaException {
		Element content = XMLUtils.findChildElement(element, TAG_CONTENT);
		string = content != null ? XMLUtils.getChildText(content) : null;
	}

	/**
	 * A null text writes nothing, so reading back gives null again.
	 */
	public void writeToXml(AssetContext context, PrintWriter ps) {
		if (string == null) {
			return;
		}
		XMLUtils.streamCDATA(ps, TAG_CONTENT, string);
	}

	public PayloadEditorPlugin getEditorPlugin(AssetContext context) {
		if (string != null && (string.length() > MAX_TEXT_LENGTH_SMALL || string.indexOf('\n') >= 0)) {
			return new MediumStringPlugin(context, this);
		}
		return new StringPlugin(context, this);
	}

	public PayloadViewerPlugin getViewerPlugin(AssetContext context) {
		return new SimpleViewerPlugin(string);
	}

	public void writeToTestNode(AssetContext context, String prefix, TestNode testNode, ParameterList config,
			ParameterList dataset) throws LisaException {
		throw new LisaException("Unsupported", null);
	}

	public boolean readFromTestNode(AssetContext context, TestNode testNode, TestExec testExec) {
		return false;
	}

	/**
	 * Under a meta data prefix the text is one meta data value; otherwise it is the body.
	 */
	public void writeToVseCarrier(AssetContext context, IBodyCarrier carrier, ParameterList config) throws LisaException {
		String key = AssetUtils.getVseMetaDataPrefix();
		if (string == null) {
			return;
		}
		if (key != null && !AssetUtils.isBodyVseMetaDataPrefix(key)) {
			carrier.getMetaData().setParameterValue(key, string);
		} else {
			carrier.setBinary(false);
			carrier.setBody(string);
		}
	}

	public boolean readFromVseCarrier(AssetContext context, IBodyCarrier carrier, TestExec testExec) {
		String key = AssetUtils.getVseMetaDataPrefix();
		String value;
		if (key != null && !AssetUtils.isBodyVseMetaDataPrefix(key)) {
			value = carrier.getMetaData().get(key);
		} else {
			value = carrier.getBodyAsString();
		}
		if (value == null) {
			return false;
		}
		string = value;
		return true;
	}

	public String toString() {
		return string == null ? "" : string;
	}

	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		StringPayload that = (StringPayload) o;
		return string != null ? string.equals(that.string) : that.string == null;
	}

	public int hashCode() {
		return string != null ? string.hashCode() : 0;
	}
}
