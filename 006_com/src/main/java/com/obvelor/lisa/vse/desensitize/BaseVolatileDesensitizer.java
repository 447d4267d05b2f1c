package com.obvelor.lisa.vse.desensitize;

import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.model.BodyCarrier;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.model.Response;
import com.obvelor.lisa.vse.stateful.model.Transaction;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 * The base class for DevOps Virtualize Server Virtual Assets's actual desensitizers to hook into.
 * <br/>
 * Based on the capabilities it advertises it should go through and search any of the different areas
 * of the messages and do a find on real values found and replace the respective value.
 * <br/>
 * There should always be a mapping of real values found to actual values used.
 * <br/>
 * This class allows for just the newValue(String) to be implemented to derive that mapping.
 * <br/>
 * {@link #volatileSubstitution(String)} is implemented by subclasses, while {@link #volatileSubstitution(Parameter)} is usually left alone.
 */
public abstract class BaseVolatileDesensitizer implements VolatileDesensitizerStrategy {

	private static final Log logger = LogFactory.getLog(BaseVolatileDesensitizer.class);

	//These are bit values for the caps advertized by subclasses.
	protected final int BODY_TEXT = 0x01;
	protected final int ARGUMENTS = 0x02;
	protected final int ATTRIBUTES = 0x04;
	protected final int META_DATA = 0x08;

	private String name;
	private String replacement;

	// what sorts of values we'll test for 
	private int capabilities;

	// mapping from a matching real values to the first (and from here on out all instances) de-identified replacement value
	private Map<String, String> realStringToDesensitizedString = new HashMap<String, String>();

	/**
	 * By default only BODY_TEXT and ARGUMENTS are enabled.
	 *
	 * @return the capabilities to enable by default
	 */
	protected int getDefaultCapabilities() {
		return BODY_TEXT | ARGUMENTS;
	}

	/**
	 * @param cap a capability bit, one of BODY_TEXT, ARGUMENTS, ATTRIBUTES or META_DATA
	 * @return true if this desensitizer should scan for this capability
	 */
	private boolean canDo(int cap) {
		// Every bit of cap must be set, so a combined mask such as BODY_TEXT | ARGUMENTS is true
		// only when both are enabled.
		return (capabilities & cap) == cap;
	}

	@Override
	public void initialize(Element elem) {
		// if nothing defined, fall back to the default capabilities
		String caps = XMLUtils.getAttributeOrChildText(elem, "caps");
		name = XMLUtils.getAttributeOrChildText(elem, "name");
		replacement = XMLUtils.findChildGetItsText(elem, "replacement");

		// Reset before parsing so a second call to initialize does not keep bits from an earlier
		// configuration.
		capabilities = 0;

		if (!StrUtil.isEmpty(caps)) {
			// Entries are trimmed and compared ignoring case, so "args, ATTRS" sets ARGUMENTS and
			// ATTRIBUTES; unknown names are skipped without error.
			for (String cap : StrUtil.makeArrayFromCommas(caps)) {
				cap = cap.trim();
				if ("body".equalsIgnoreCase(cap)) {
					capabilities |= BODY_TEXT;
				} else if ("args".equalsIgnoreCase(cap)) {
					capabilities |= ARGUMENTS;
				} else if ("attrs".equalsIgnoreCase(cap)) {
					capabilities |= ATTRIBUTES;
				} else if ("md".equalsIgnoreCase(cap)) {
					capabilities |= META_DATA;
				}
			}
		}

		// An empty, missing or wholly unrecognized caps value leaves zero, which falls back to the
		// subclass default rather than scanning nothing.
		if (capabilities == 0) {
			capabilities = getDefaultCapabilities();
		}
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getReplacementText() {
		return replacement;
	}

	@Override
	public boolean volatileSubstitution(Transaction transaction) {
		if (logger.isDebugEnabled()) {
			logger.debug("de-identifying");
		}

		boolean didReplace = volatileSubstitution(transaction.getRequest());

		// Uses |= rather than || so every response is still processed after an earlier change has
		// already made the result true.
		for (Response resp : transaction.getResponses()) {
			didReplace |= volatileSubstitution(resp);
		}

		if (logger.isDebugEnabled()) {
			logger.debug(didReplace ? ModuleVSE.resources.get("autogen.vse.desensitize.BaseVolatileDesensitizer.str.4",
					new String[]{}) : ModuleVSE.resources.get("autogen.vse.desensitize.BaseVolatileDesensitizer.str.5", new String[]{}));
		}
		return didReplace;
	}

	@Override
	public boolean volatileSubstitution(Request req) {
		// Body and meta data are handled first, then arguments and attributes, each only when its
		// capability bit is enabled.
		boolean ret = doSubstitution(req);

		if (canDo(ARGUMENTS)) {
			ParameterList args = req.getArguments();
			if (volatileSubstitution(args)) {
				// The modified list is set back on the request so a carrier that hands out copies
				// still receives the new values.
				req.setArguments(args);
				ret = true;
			}
		}

		if (canDo(ATTRIBUTES)) {
			ParameterList attrs = req.getAttributes();
			if (volatileSubstitution(attrs)) {
				req.setAttributes(attrs);
				ret = true;
			}
		}

		return ret;
	}

	@Override
	public boolean volatileSubstitution(Response resp) {
		return doSubstitution(resp);
	}

	/**
	 * See if the BODY_TEXT or META_DATA caps are enabled and then do the necessary conversion as defined by its subclass.
	 *
	 * @param bodyCarrier the request or response to update
	 * @return true if this changed the body or meta data in any way
	 */
	private boolean doSubstitution(BodyCarrier bodyCarrier) {
		boolean ret = false;

		// Binary bodies are never passed to the text substitution, and a null body is left as it
		// is.
		if (canDo(BODY_TEXT) && bodyCarrier != null && !bodyCarrier.isBinary()) {
			String body = bodyCarrier.getBodyText();
			if (body != null) {
				String bodyBefore = body;
				body = volatileSubstitution(body);
				// A change is reported only when the text actually differs, so a replacement that
				// maps a value to itself counts as no change.
				if (!bodyBefore.equals(body)) {
					bodyCarrier.setBodyText(body);
					ret = true;
				}
			}
		}

		// Unlike the body branch, this branch has no null check on bodyCarrier.
		if (canDo(META_DATA)) {
			ParameterList metaData = bodyCarrier.getMetaData();
			if (volatileSubstitution(metaData)) {
				bodyCarrier.setMetaData(metaData);
				ret = true;
			}
		}

		return ret;
	}

	@Override
	public boolean volatileSubstitution(ParameterList params) {
		boolean ret = false;
		for (Parameter pm : params) {
			ret |= volatileSubstitution(pm);
		}
		return ret;
	}

	@Override
	public boolean volatileSubstitution(Parameter param) {
		if (param != null) {
			String value = param.getValue();
			if (value != null) {
				String valueBefore = value;
				value = volatileSubstitution(value);
				if (!valueBefore.equals(value)) {
					param.setValue(value);
					return true;
				}
			}
		}

		return false;
	}
	
	/**
	 * Get the value that should be used to replace hit
	 *
	 * @param hit the real values that should be replaced with a pre-specified (or random) string used for de-identification
	 * @return the replacement value for hit
	 */
	protected final String getReplacementFor(String hit) {
		// Caching keeps the mapping stable: the same real value always gets the same replacement
		// for the life of this instance, even if newValue is random.
		String ret = realStringToDesensitizedString.get(hit);

		// if we haven't see this one, then generate a new one and remember it
		if (ret == null) {
			ret = newValue(hit);
			realStringToDesensitizedString.put(hit, ret);
		}

		return ret;
	}

	/**
	 * @param hit the text to find
	 * @return the value that hit should be replaced with for de-identification
	 */
	protected abstract String newValue(String hit);
}
