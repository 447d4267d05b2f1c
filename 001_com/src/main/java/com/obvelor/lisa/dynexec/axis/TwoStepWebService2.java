/*
 * Second wizard step for building a web-service call. It lets the user pick a port, binding and
 * operation from a WebServiceNavigator over the WSDL loaded by TwoStepWebService1, whose results
 * it reads from the shared wizard state map. activate rebuilds the navigator only when the earlier
 * step marks the WSDL as changed. save turns the current selection into a ComplexObj and an
 * endpoint address and writes both back into that map for later steps. A left double-click on the
 * tree presses the wizard's Finish button when an operation is selected and Finish is enabled.
 */
package com.obvelor.lisa.dynexec.axis;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.dynexec.ComplexObj;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.ViewXMLResults;
import com.obvelor.lisa.gui.WizardPanel;
import com.obvelor.lisa.gui.WizardStep;
import com.obvelor.lisa.test.LisaURL;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.ws.ModuleWS;
import com.obvelor.util.HtmlUtils;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.TextMessage;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.wsdl.Definition;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Lets you choose a port+binding+operation
 */
public class TwoStepWebService2 extends WizardStep {
    protected static Log cat = LogFactory.getLog(
            "com.obvelor.lisa.dynexec.axis.TwoStepWebService2");
    private static final String title = ModuleLegacy.resources.get("axis.twostep2.title");
    // keys to various parts of our state
    final static String WSOBJECT_KEY = "wsdl.obj";
    private WizardPanel wp;
    private Definition def;    // the WSDL Definition
    private ViewXMLResults viewSource; // update selector with this XML if loaded
    /**
     * Created anew by setup on each WSDL change; save reads the user's current selection from it.
     */
    private WebServiceNavigator wsn;
    private TestNodeInfo ni;

    public ComplexObj getObject() {
        return (ComplexObj) (wp.getState()).get(WSOBJECT_KEY);
    }

    public String getSOAPAddrName() {
        return (String) (wp.getState()).get("SOAPBindAddr");
    }

    public TwoStepWebService2(TestNodeInfo ni, WizardPanel pan, ViewXMLResults aviewSource) {
        this.ni = ni;
        wp = pan;
        viewSource = aviewSource;
    }

    private static TextMessage hdr =
            new TextMessage(ModuleLegacy.resources.get("axis.twostep2.hdr1") + " " +
                    ModuleLegacy.resources.get("axis.twostep2.hdr2"), true);

    public Component getHeaderComponent() {
        return hdr.getComponent();
    }

    public Component getTitleComponent() {
        return ClientUtils.getTitlePanel(title);
    }

    /**
     * When the WSDL has not changed, this returns early so the existing navigator and the user's
     * selection survive going back and forth between steps.
     */
    public void activate() {
        if (! TwoStepWebService1.getWSDLChanged(wp.getState())) {
            return;
        }
        def = TwoStepWebService1.getWSDLDefinition(wp.getState());
        if (viewSource != null) {
            viewSource.setResult(TwoStepWebService1.getWSDLBuffer(wp.getState()));
        }
        setup();
        SwingMisc.repaintContainer(this);
    }

    /**
     * WSUtilities fills accessPointHolder with the endpoint address as a side effect. That address
     * is then rewritten by makePropVersionOf and stored under "SOAPBindAddr" next to the object.
     */
    public boolean save() {
        try {
            Map map = wp.getState();
            String pkg = TwoStepWebService1.getPackageName(map);
            HashMap namespaces = processParamListToMap(TwoStepWebService1.getNamespaces(map));

            StringBuffer accessPointHolder = new StringBuffer();
            ComplexObj d = WSUtilities.makeFullObjectOfWS(
                    pkg, wsn, accessPointHolder, namespaces, TwoStepWebService1.getJarName(map));
            if (d == null) {
                throw new Exception(ModuleWS.resources.get("autogen.dynexec.axis.TwoStepWebService2.str.0"));
            }
            map.put(WSOBJECT_KEY, d);

            String props = makePropVersionOf(accessPointHolder.toString());

            map.put("SOAPBindAddr", props);

            return true;
        } catch (Throwable ex) {
            Map map = wp.getState();
            map.remove(WSOBJECT_KEY);
            LisaGuiPanel.errorMsg(this,
                    title, ModuleLegacy.resources.get("axis.twostep2.badbuildMsg"), ex);
            return false;
        }
    }

    private String makePropVersionOf(String url) {
        String wsdlsurl = StrUtil.safeString(TwoStepWebService1.getWSDL(wp.getState()));
        TestExec ts = ni.getTestCaseInfo().getTestExec();
        return makePropVersionOf(url, wsdlsurl, ts);
    }

    public static String makePropVersionOf(String url, String wsdlsurl, TestExec ts) {
        LisaURL lurl = new LisaURL(url, false);
        String protocol = StrUtil.safeString(lurl.getProtocol());
        if (! protocol.startsWith("http")) {
            return url;
        }
        LisaURL wsdlurl = new LisaURL(wsdlsurl);
        String host = ts.parseInState(wsdlurl.getHost());
        String port = ts.parseInState(wsdlurl.getPort());
        if (lurl.getHost().equals(host)) {
            lurl.setHost(wsdlurl.getHost());
        }
        // An endpoint without an explicit port is compared using its protocol's default port.
        String oldport = lurl.getPort();
        if (oldport == null) {
            oldport = LisaURL.getDefaultPort(lurl.getProtocol());
        }
        if (port != null && oldport.equals(port)) {
            lurl.setPort(wsdlurl.getPort());
        }
        return lurl.toString();
    }

    /**
     * Returns null, not an empty map, for a null or empty list. Each key and value passes through
     * HtmlUtils.encodeDecodeString with mode 0. When a key repeats, the later pair wins.
     */
    public static HashMap processParamListToMap(ParameterList namespaces) {
        HashMap namespaceMap = null;
        if (namespaces != null && namespaces.size() > 0) {
            if (namespaceMap == null) {
                namespaceMap = new HashMap();
            }
            String[] ns = namespaces.getKeyArray();
            String[] pkg = namespaces.getValueArray();

            for (int i = 0; i < ns.length; i++) {
                namespaceMap.put(HtmlUtils.encodeDecodeString(ns[i], 0),
                        HtmlUtils.encodeDecodeString(pkg[i], 0));
            }
        }
        return namespaceMap;
    }

    private void setup() {
        // Clears the previous navigator before adding a new one, so only one is ever shown.
        removeAll();
        setLayout(new BorderLayout());
        String wsdlURL = TwoStepWebService1.getWSDL(wp.getState());
        // The WSDL URL may contain test-state references, so it is resolved against the test's
        // state before the navigator loads it.
        wsdlURL = ni.getTestCaseInfo().getTestExec().parseInState(wsdlURL);
        wsn = new WebServiceNavigator(wsdlURL,
                def, TwoStepWebService1.getWSDLBuffer(wp.getState()));
        add(wsn, BorderLayout.CENTER);
        wsn.addTreeMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                // Only a left-button double-click with an operation selected counts. Finish is
                // clicked only when enabled, so the wizard's own rules still decide whether the
                // step can finish.
                if (e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1) {
                    if (wsn.getOperation() != null) {
                        JButton finish = wp.getFinish();
                        if (finish.isEnabled()) {
                            finish.doClick();
                        }
                    }
                }
            }
        });
    }
}
