package com.obvelor.lisa.utils;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * A step whose response is its text with the properties parsed in; when a property key is set,
 * the result is also stored in that property.
 */
public class ParseTextContentNode extends TestNode {

    public static final String TEXT_PARAM = "text";
    public static final String PROP_KEY_PARAM = "propKey";

    private String text = "";
    private String propKey;

    public String getTypeName() {
        return ModuleCore.resources.get("com.obvelor.lisa.utils.ParseTextContentNode.name");
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getPropKey() {
        return propKey;
    }

    public void setPropKey(String propKey) {
        this.propKey = propKey;
    }

    public void initialize(TestCase test, Element node) throws TestDefException {
        text = XMLUtils.findChildGetItsText(node, TEXT_PARAM);
        if (text == null) {
            text = "";
        }
        propKey = XMLUtils.findChildGetItsText(node, PROP_KEY_PARAM);
    }

    public void writeSubXML(PrintWriter pw) {
        XMLUtils.streamTagAndChild(pw, TEXT_PARAM, text);
        if (propKey != null && propKey.length() > 0) {
            XMLUtils.streamTagAndChild(pw, PROP_KEY_PARAM, propKey);
        }
    }

    protected void execute(TestExec ts) {
        String result = ts.parseInState(text);
        if (propKey != null && propKey.length() > 0) {
            ts.setStateValue(propKey, result);
        }
        ts.setLastResponse(result);
    }
}
