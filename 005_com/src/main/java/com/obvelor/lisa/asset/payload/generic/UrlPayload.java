/*
 * Holds a URL as plain text and turns it into a java.net.URL only when createInstance is called,
 * so malformed text is accepted and stored until then. Text comes in from a String or URL object,
 * from XML or from SimpleUrlPlugin, and evaluate can rewrite it through the test state beforehand.
 * Persistence writes the text unchanged under a UrlString element, and an absent element reads
 * back as empty. equals and hashCode compare the stored text, not parsed URL objects.
 */
package com.obvelor.lisa.asset.payload.generic;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.api.annotations.asset.payload.PayloadClass;
import com.obvelor.lisa.api.annotations.asset.payload.PayloadClassUsage;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.ConversionCanceledException;
import com.obvelor.lisa.asset.Convertible;
import com.obvelor.lisa.asset.ModuleAsset;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.payload.AbstractConvertiblePayload;
import com.obvelor.lisa.asset.payload.EmptyPayload;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.asset.payload.editor.PayloadEditorPlugin;
import com.obvelor.lisa.asset.payload.editor.PayloadViewerPlugin;
import com.obvelor.lisa.asset.payload.editor.SimpleUrlPlugin;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;

import org.w3c.dom.Element;

@PayloadClass(
	tag = UrlPayload.TAG,
	type = UrlPayload.TYPE,
	usages = { PayloadClassUsage.SELECT_SPECIFIC },
	categoryI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.category.general",
	typeI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.type.url",
	classI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.class.url",
	descriptionI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.desc.url"
)
public class UrlPayload extends AbstractConvertiblePayload<URL> implements EmptyPayload {

	@NonNls public static final String TAG = "URL";
	@NonNls public static final String TYPE = "java.net.URL";
	@NonNls public static final String CLASSNAME = "com.obvelor.lisa.asset.payload.generic.UrlPayload";
	@NonNls private static final String TAG_URLSTRING = "UrlString";

	// Sole state of the payload; null means empty, in which case createInstance returns null and
	// nothing is written to XML.
	private String _urlString;

	public UrlPayload() {}

	public UrlPayload(URL url) {
		// The URL's external form is stored, which new URL accepts again in createInstance.
		this(url.toExternalForm());
	}

	public UrlPayload(String url) {
		_urlString = url;
	}

	public String getUrlString() {
		return _urlString;
	}

	public void setUrlString(String urlString) {
		_urlString = urlString;
	}

	@Override
	public boolean isEmpty() {
		return _urlString == null;
	}

	@Override
	public void evaluate(AssetContext ac, TestExec exec, ProgressCallback cb) throws LisaException {
		// Replaced by the result of exec.parseInState, so createInstance parses the evaluated text
		// only when this has run first.
		_urlString = exec.parseInState(_urlString);
	}

	@Override
	public Payload<URL> deepClone() {
		return new UrlPayload(_urlString);
	}

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public String readFromObject(AssetContext ac, Object object) {
		if (object == null) {
			// A null source is refused with a localized message rather than clearing the payload.
			return ModuleAsset.resources.get("autogen.asset.payload.generic.UrlPayload.str.0");
		}
		// Strings are stored without validation; a bad value is reported only by createInstance.
		if (object instanceof String) {
			_urlString = (String) object;
			return null;
		}
		if (object instanceof URL) {
			_urlString = ((URL) object).toExternalForm();
			return null;
		}
		// Any type other than String or URL is refused, and a non-null return is the error
		// message.
		return ModuleAsset.resources.get("autogen.asset.payload.generic.UrlPayload.str.1");
	}

	@Override
	public Object writeToObject(AssetContext ac, String type, Convertible.ConvertibleCallback cb)
		throws ConversionCanceledException {
		// Conversion to String returns the stored text directly, skipping URL parsing; other
		// target types go to the superclass.
		if (String.class.getName().equals(type)) {
			return _urlString;
		}
		return super.writeToObject(ac, type, cb);
	}

	@Override
	public URL createInstance(AssetContext ac, ProgressCallback cb) throws LisaException {
		if (_urlString == null) return null;

		try {
			// Text without a protocol, such as a bare host name, throws MalformedURLException,
			// which is rethrown as a LisaException carrying the parser's message.
			return new URL(_urlString);
		}
		catch (MalformedURLException e) {
			throw new LisaException(ModuleAsset.resources.get("autogen.asset.payload.generic.UrlPayload.str.2", e.getMessage()), e);
		}
	}

	@Override
	public void readFromXml(AssetContext ac, Element pel) throws LisaException {
		Element pel2 = XMLUtils.findChildElement(pel, TAG_URLSTRING);
		// A missing UrlString element resets the payload to empty instead of keeping the previous
		// text.
		_urlString = pel2 != null ? XMLUtils.getChildText(pel2) : null;
	}

	@Override
	public void writeToXml(AssetContext ac, PrintWriter ps) {
		// Empty payloads write nothing, so reading the result back gives null again.
		if (_urlString == null) return;
		XMLUtils.streamTagAndChild(ps, TAG_URLSTRING, _urlString);
	}

	@Override
	public PayloadEditorPlugin getEditorPlugin(AssetContext p_context) {
		// The editor and the viewer both use a SimpleUrlPlugin built on this payload.
		return new SimpleUrlPlugin(p_context, null, this);
	}

	@Override
	public PayloadViewerPlugin getViewerPlugin(AssetContext p_context) {
		return new SimpleUrlPlugin(p_context, null, this);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		UrlPayload that = (UrlPayload) o;

		// Plain text comparison, so two texts naming the same resource but differing in letter
		// case or in an encoded character are unequal.
		if (_urlString != null ? !_urlString.equals(that._urlString) : that._urlString != null) return false;

		return true;
	}

	@Override
	public int hashCode() {
		// Consistent with equals: hashes only the stored text, with 0 for null.
		return _urlString != null ? _urlString.hashCode() : 0;
	}
}
