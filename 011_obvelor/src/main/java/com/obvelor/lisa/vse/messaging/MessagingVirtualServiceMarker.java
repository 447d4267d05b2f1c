/*
 * A silent test step that does nothing when run and reports, as its resource name, a summary of
 * the messaging destinations used by the JMS steps in its test case. getVSResourceName computes
 * that summary lazily through getResourcesFromTestCase and caches it in resourceInfo.
 * getResourcesFromTestCase resolves each target against the test's launch state, so property
 * references in destination names come out as values. When nothing can be found, a localized
 * default text is returned instead, and that default is not cached.
 */
package com.obvelor.lisa.vse.messaging;

import com.obvelor.lisa.annotations.Step;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.esb.ModuleESB;
import com.obvelor.lisa.jms.JMSEngine;
import com.obvelor.lisa.jms.JMSNode;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.test.VSNode;
import com.obvelor.util.StrUtil;

import java.io.PrintWriter;
import java.util.Map;

import org.w3c.dom.Element;

@Step(nameKey = "com.obvelor.lisa.vse.messaging.MessagingVirtualServiceMarker.name",
        descriptionKey = "com.obvelor.lisa.vse.messaging.MessagingVirtualServiceMarker.description",
        moduleKey = "com.obvelor.lisa.vse.ModuleVSE", category = "virtServEnvNodes",
        controller = "com.obvelor.lisa.editor.EndNodeController",
        editor = "com.obvelor.lisa.editor.EndNodeEditor",
        iconSmall = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.msgmarker",
        iconLarge = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.msgmarker.lg")
public class MessagingVirtualServiceMarker extends VSNode {

    /**
     * Cached destination summary. It stays null, and is recomputed on each call, for as long as
     * the computation yields nothing.
     */
    String resourceInfo = null;

    public boolean isQuietTheDefault() {
        return true;
    }

    public String getTypeName() {
        return ModuleLegacy.resources.get("jms.vsemarker.typeNameMsg");
    }

    /**
     * Stores an empty string as the last response, so running this step produces no content.
     */
    public void execute(TestExec ts) {
        ts.setLastResponse(new String());
    }

    public void initialize(TestCase test, org.w3c.dom.Element e) throws TestDefException {
    }

    /**
     * Computes only when nothing is cached and a test case is given. A null test with an empty
     * cache falls through to the localized default. A null result from the computation is stored,
     * so the next call with a test case tries again.
     */
    public String getVSResourceName(TestCase test) throws LisaException {
        if (StrUtil.isEmpty(resourceInfo) && test != null) {
            resourceInfo = getResourcesFromTestCase(test);
        }
        if (StrUtil.isEmpty(resourceInfo)) {
            return ModuleLegacy.resources.get("jms.vsemarker.defaultResourceInfo");
        }
        return resourceInfo;
    }

    public void writeSubXML(PrintWriter pw) {
    }

    /**
     * Example: node X publishes to Q1 and subscribes to Q2, and node Y publishes to Q3. Then
     * pubDests is "Q1, Q3", subDests is "Q2", and the result is the prefix followed by "Q2, Q1,
     * Q3". Non-JMS nodes are skipped, and the method returns null when no target is found.
     */
    private String getResourcesFromTestCase(TestCase test) throws LisaException {
        StringBuilder pubDests = new StringBuilder(77);
        StringBuilder subDests = new StringBuilder(77);
        Map<String, TestNode> steps = test.getNodes();
        for (TestNode tn : steps.values()) {
            if (tn instanceof JMSNode) {
                JMSNode n = (JMSNode)tn;
                // A fresh execution context for each JMS node, seeded with the test's launch
                // state, so that parseInState below can substitute state references in the target
                // descriptions.
                TestExec ts = TestExec.makeSimpleTestExec();
                ts.setStateValues(test.getLaunchState(), false);
                if (n.isPublishEnabled()) {
                    JMSEngine tempEngine = JMSEngine.makeJMSEngine(n, ts, JMSNode.PUBLISHER_ENGINE);
                    String pub = ts.parseInState(tempEngine.describeTarget());
                    if (!StrUtil.isEmpty(pub)) {
                        if (pubDests.length() > 0) {
                            pubDests.append(", ");
                        }
                        pubDests.append(pub);
                    }
                }
                if (n.isSubscribeEnabled()) {
                    JMSEngine tempEngine = JMSEngine.makeJMSEngine(n, ts, JMSNode.SUBSCRIBER_ENGINE);
                    String sub = ts.parseInState(tempEngine.describeTarget());
                    if (!StrUtil.isEmpty(sub)) {
                        if (subDests.length() > 0) {
                            subDests.append(", ");
                        }
                        subDests.append(sub);
                    }
                }
            }
        }
        // The localized prefix is only emitted when at least one publish or subscribe target was
        // collected.
        if (pubDests.length() > 0 || subDests.length() > 0) {
            StringBuilder out = new StringBuilder(133);
            out.append(ModuleESB.resources.get("autogen.vse.messaging.MessagingVirtualServiceMarker.str.0"));
            if (subDests.length() > 0) {
                out.append(subDests.toString());
            }
            if (pubDests.length() > 0) {
                // The separator is added only when subscribe targets precede the publish targets.
                if (subDests.length() > 0) {
                    out.append(", ");
                }
                out.append(pubDests.toString());
            }
            return out.toString();
        }
        return null;
    }

}
