package com.obvelor.lisa.web;

import com.obvelor.lisa.annotations.Assertion;
import com.obvelor.lisa.test.CheckResultMultiPropRegEx;
import com.obvelor.lisa.test.FilterLisaProps;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisaint.Integrator;
import com.obvelor.lisaint.LisaIntFilterBase;
import com.obvelor.lisaint.LisaProp;
import com.obvelor.lisaint.PathfinderSupport;
import com.obvelor.lisaint.TransInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;

/**
 * Check a page's output for properties (regex based)
 *
 */
@Assertion(
    moduleKey = ModuleHTTPWeb.KEY
    , nameKey = "com.obvelor.lisa.web.PagePropAssertion.name"
    , descriptionKey = "com.obvelor.lisa.web.PagePropAssertion.description"
    , category = "html"
    , controller = "com.obvelor.lisa.web.AssertPagePropsController"
    , editor = "com.obvelor.lisa.web.AssertPagePropsEditor"
)
public class PagePropAssertion extends CheckResultMultiPropRegEx {
    /**
     * Localized display name of this assertion type
     * 
     * @see com.obvelor.lisa.test.CheckResult#getTypeName()
     */
    public String getTypeName() {
        return ModuleHTTPWeb.resources.get("autogen.web.PagePropAssertion.str.0");
    }

    /**
     * Make a properties map as would be expected
     * 
     * @param doc
     *            the main doc parsed as props
     * @param ts
     *            the test
     * @return map of AssertPagePropEntry
     */
    public static Map buildPagePropMap(Document doc, TestExec ts) {
        Map m = new HashMap();
        // Page properties are added first, so integrator properties with the same name replace
        // them.
        buildHTMLProps(m, doc);
        buildFromLisaIntegrator(m, ts);
        return m;
    }

    /**
     * Build for current test exec trans
     * 
     * @param doc
     *            the main doc parsed as props
     * @param ts
     *            the test
     * @return list of AssertPagePropEntry
     */
    public static List buildPagePropList(Document doc, TestExec ts) {
        Map m = buildPagePropMap(doc, ts);
        List l = new ArrayList();
        // Values only, one entry per property name; HashMap order is not defined.
        l.addAll(m.values());
        return l;
    }

    private static void buildFromLisaIntegrator(Map map, TestExec ts) {
        // Does nothing when no agent integrator or current transaction is available.
        Integrator si = PathfinderSupport.getLastAgentIntegrator(ts, ts.getCurrentNode());
        if (si == null)
            return;
        TransInfo ti = si.getCurTrans();
        if (ti == null)
            return;
        Collection props = new ArrayList();
        LisaIntFilterBase.processPropSets(props, ti);
        Iterator i = props.iterator();
        while (i.hasNext()) {
            LisaProp lp = (LisaProp) i.next();
            // Key and value are converted with toString, so a null key or value throws here.
            AssertPagePropEntry ae = new AssertPagePropEntry(lp.getKey().toString(), lp.getVal().toString(), "");
            map.put(ae.getProp(), ae);
        }
    }

    private static void buildHTMLProps(Map map, Document doc) {
        if (doc == null)
            return;
        // Parsed properties are expected to be String to String; the casts below fail otherwise.
        HashMap props = FilterLisaProps.parseForProps(doc);
        if (props.size() > 0) {
            Iterator i = props.entrySet().iterator();
            while (i.hasNext()) {
                Map.Entry me = (Map.Entry) i.next();
                AssertPagePropEntry ae = new AssertPagePropEntry((String) me.getKey(), (String) me.getValue(), "");
                map.put(ae.getProp(), ae);
            }
        }
    }

    /**
     * @return always false
     */
    public boolean supportsDynamicResponseToAssertion() {
        // So editors hide the base filter or assertion controls for this type.
        return false;
    }
}
