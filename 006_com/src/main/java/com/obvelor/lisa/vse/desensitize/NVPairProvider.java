package com.obvelor.lisa.vse.desensitize;

import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.Parameter;
import com.obvelor.util.XMLUtils;

import org.w3c.dom.Element;

/**
 * This class is going to replace any attribute, argument or meta data value whose key matches the key name specified in 
 * this filter, replacing the value with some replacement based on the value found.
 * <br/><br/>
 * The replacement comes from the de-identify.xml element "replacement" which can be a static value or some
 * TestExec.parseInState() expression.
 * <br/><br/>
 * It is recommended that this filter only be used at scenario startup.
 * Otherwise any end-points tied to a replacement value in a request could be lost.
 *
 * <strong>Note: this filter should have two elements, key and replacement
 * and the element 'provider' will be this java class</strong>
 * <pre>
 * &lt;filter type="value" caps="args, attrs" name="TokenPairer" provider="com.obvelor.lisa.vse.desensitize.NVPairProvider"&gt;
 *     &lt;key&gt;server&lt;/key&gt;
 *     &lt;replacement&gt;${token}&lt;/replacement&gt;
 * &lt;/filter&gt;
 * </pre>
 * For example if the caller tried to use server=localhost the value would be replaced with whatever ${token} evaluates to,
 * and the same replacement is reused whenever the same value is found again.
 */
public class NVPairProvider extends BaseVolatileDesensitizer {

	private TestExec testExec = new TestExec(new TestCase(), "", null, 0, 0); // reused for every replacement
	private String key;

	@Override
	protected int getDefaultCapabilities() {
		// Body text is left out by default, because this filter matches on parameter keys, which a
		// body does not have.
		return ARGUMENTS | ATTRIBUTES | META_DATA;
	}

	@Override
	public void initialize(Element elem) {
		super.initialize(elem);
		key = XMLUtils.findChildGetItsText(elem, "key");
	}

	@Override
	public boolean volatileSubstitution(Parameter param) {
		// The key comparison ignores case, so a key of "server" also matches "Server". A null key
		// in the configuration matches nothing.
		if (param != null && param.getKey().equalsIgnoreCase(key)) {
			String ret = param.getValue();
			if (ret != null) {
				// The value is set and reported as changed even when the cached replacement equals
				// the original value.
				ret = getReplacementFor(ret);
				param.setValue(ret);
				return true;
			}
		}
		return false;
	}

	@Override
	public String volatileSubstitution(String hit) {
		// Leaving text unchanged means body scanning never alters anything here, even when
		// BODY_TEXT is enabled.
		return hit; // not much to do, the value itself isn't under our control due the fact it is paired with a key 
	}

	@Override
	protected String newValue(String hit) {
		return testExec.parseInState(getReplacementText());
	}
}
