/*
 * An assertion that checks a text result against an ordered list of fragments, which must be found
 * in sequence. The fragments are held as a String array, read from repeated "param" child
 * elements. Editors see them as one encoded string, converted by getParamsStr and
 * getParamsArray(String). evaluate raises two node-message events, one with the expected fragments
 * and one with the actual text. It then calls the static test, which consumes the result as each
 * fragment matches. A failing fragment is reported as fail detail on the assertion, or as a
 * check-result event when no assertion is passed.
 */
package com.obvelor.lisa.test;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;

@com.obvelor.lisa.annotations.Assertion(moduleKey = "com.obvelor.lisa.core.ModuleCore", nameKey = "com.obvelor.lisa.test.AssertDiffEngine.name", descriptionKey = "com.obvelor.lisa.test.AssertDiffEngine.description", category = {
        "other", "xml" }, controller = "com.obvelor.lisa.editor.AssertTextDiffController", editor = "com.obvelor.lisa.editor.AssertTextDiffEditor")
public class AssertDiffEngine extends CheckResult {

    @com.obvelor.lisa.annotations.NonNls
    public static final String PARAM = "param";

    public static final String PARAM_DESC = ModuleLegacy.resources.get("test.simex.contparam");

    // Empty by default, and an empty list makes test pass at once.
    private String[] params = new String[0];

    public AssertDiffEngine() {
        super();
    }

    public String getTypeName() {
        return ModuleLegacy.resources.get("test.simex.typeNameMsg");
    }

    public void setParam(String[] s) {
        params = s;
    }

    public String[] getParams() {
        return params;
    }

    public ParameterList getCustomParameters() {
        ParameterList pl = new ParameterList();
        String s = getParamsStr(params);
        pl.addParameter(new Parameter(PARAM_DESC, PARAM, s, String.class));
        return pl;
    }

    protected boolean evaluate(TestExec ts, Object res) {
        try {
            // A null result fails without setting any fail detail.
            if (res == null) {
                return false;
            }
            // for cutter upper desc
            ts.raiseEvent(TestEvent.EVENT_NODEMSG, ModuleCore.resources.get(
                    "autogen.test.AssertDiffEngine.str.0.suffix", new String[] { getName() }), getParamsStr(params),
                    false);
            ts.raiseEvent(TestEvent.EVENT_NODEMSG, ModuleCore.resources.get(
                    "autogen.test.AssertDiffEngine.str.1.suffix", new String[] { getName() }), res.toString(), false);
            // Passing this sends a mismatch into this assertion's fail detail instead of a
            // check-result event.
            boolean hit = test(ts, getName(), params, res.toString(), this);
            return hit;
        } catch (Throwable t) {
            // Any throwable fails the assertion, with its text as the detail.
            setFailDetail(t.toString());
        }
        return false;
    }

    // Used by callers without an Assertion, so a mismatch is raised as an EVENT_CHECKRESULT event.
    public static boolean test(TestExec ts, String assertName, String[] expression, String result) {
        return test(ts, assertName, expression, result, null);
    }

    public static boolean test(TestExec ts, String assertName, String[] expression, String result, Assertion as) {
        // A null or empty fragment list counts as a match.
        if ((expression == null) || (expression.length == 0)) {
            return true;
        }
        final int first = 0;
        final int last = expression.length - 1;
        // The result and each token are both newline-normalized, so differing line endings do not
        // cause a mismatch.
        result = StrUtil.normalizeNewLines(result);
        boolean wasPropExpression = false;
        // Each non-empty fragment is expanded from state and matched against what is left of the
        // result; the match and everything before it are then cut off. Example: fragments {"<a>",
        // "x", "</a>"} against "<a>yx</a>". "<a>" must be a prefix, leaving "yx</a>". "x" is a
        // middle literal found at index 1, leaving "</a>". "</a>" is last and only has to end the
        // remainder, so it passes.
        for (int i = 0; i < expression.length; i++) {
            if (!StrUtil.isEmpty(expression[i])) {
                int tokIndex = -1;
                String token = ts.parseInState(expression[i]);
                // A fragment counts as a property expression when parseInState changed it. Its
                // value is anchored at the current position, and so is the fragment after it.
                boolean propIsExpression = !token.equals(expression[i]);
                token = StrUtil.normalizeNewLines(token);
                // handle start and end
                if (i == last) {
                    boolean found = false;
                    // A sole fragment, or a last fragment that follows an expression, must equal
                    // the whole remainder.
                    if (i == first || wasPropExpression) {
                        // the rest must match exactly
                        found = result.equals(token);
                    } else {
                        found = result.endsWith(token);
                    }
                    tokIndex = found ? 0 : -1;
                } else if ((i == first) || propIsExpression || wasPropExpression) {
                    // the rest must start with the token
                    boolean found = result.startsWith(token);
                    tokIndex = found ? 0 : -1;
                } else {
                    // A middle literal may appear anywhere; its first occurrence is taken, and
                    // later fragments are searched after it.
                    tokIndex = result.indexOf(token);
                }
                if (tokIndex == -1) {
                    reportRegionThatBusted(ts, assertName, token, as);
                    return false;
                }
                // The remainder restarts just after the matched token.
                result = result.substring(tokIndex + token.length());
                wasPropExpression = propIsExpression;
            }
        }
        return true;
    }

    private static void reportRegionThatBusted(TestExec ts, String assertName, String token, Assertion as) {
        if (as == null) {
            // Only the first 80 characters of the token go into the event message.
            token = (token.length() > 80) ? token.substring(0, 80) : token; // at
                                                                             // this
                                                                             // point
                                                                             // it
                                                                             // probably
                                                                             // is
                                                                             // large
                                                                             // and
                                                                             // garbage
            String nn = ts.getCurrentNode() == null ? ModuleCore.resources.get("autogen.util.license.License.str.31")
                    : ts.getCurrentNode().getName();
            String msg = ModuleLegacy.resources.get("test.simex.badcomp", new String[] { assertName, token });
            ts.raiseEvent(TestEvent.EVENT_CHECKRESULT, nn + " [" + assertName + "] ", msg);
        } else {
            String msg = ModuleLegacy.resources.get("test.simex.badcomp", new String[] { assertName, token });
            as.setFailDetail(msg);
        }

    }

    public void initialize(Element rNode) throws TestDefException {
        params = getParamsArray(rNode);
    }

    // Builds one entry per "param" child, in document order, with safeString applied to each
    // child's text.
    public static String[] getParamsArray(Element parent) {
        List nodes = XMLUtils.getChildNodeList(parent, PARAM);
        String[] params = new String[nodes.size()];
        int x = 0;
        for (Iterator i = nodes.iterator(); i.hasNext();) {
            Element e = (Element) i.next();
            params[x++] = StrUtil.safeString(XMLUtils.getChildText(e));
        }
        return params;
    }

    public void writeSubXML(PrintWriter pw) {
        // Writes from the encoded parameter value, so the output matches what getCustomParameters
        // exposes.
        String re = StrUtil.safeString(getCustomParameters().getParameterValue(PARAM));
        writeSubXML(pw, re);
    }

    public static void writeSubXML(PrintWriter pw, String regEx) {
        // Decodes the encoded string back into fragments and streams each one as a "param"
        // element.
        String[] params = getParamsArray(regEx);
        for (int i = 0; i < params.length; i++) {
            XMLUtils.streamTagAndChild(pw, PARAM, params[i]);
        }
    }

    // A null array is treated as empty; if encoding throws IOException, "" is returned.
    public static String getParamsStr(String[] params) {
        if (params == null) {
            params = new String[0];
        }
        String s = "";
        try {
            s = StrUtil.serializeToEncodedString(params);
        } catch (IOException ioe2) {
            // not going to happen
        }
        return s;
    }

    // An empty string, or any exception while decoding, gives an empty array; this includes a
    // decoded object that is not a String[], whose ClassCastException is also caught.
    public static String[] getParamsArray(String s) {
        String[] params = new String[0];
        if (!StrUtil.isEmpty(s)) {
            try {
                params = (String[]) StrUtil.decodeStringToObject(s);
            } catch (Exception e2) {
                // nothing, will not happen
            }
        }
        return params;
    }

}
