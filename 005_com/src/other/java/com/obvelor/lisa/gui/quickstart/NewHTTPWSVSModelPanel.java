/*
 * Builds a quick-start panel that collects a listen port and either a service URL or a target
 * host, port and SSL choice, then prepares an HTTP recording session and opens the recording
 * wizard on it. Each edit to the four text fields, and each click on the SSL box, runs
 * crossVerify. crossVerify disables whichever destination group is not in use and refreshes the
 * "from" and "to" preview labels. isEditorValid checks the inputs, creates the session and stores
 * it in recordingSession. createProjectFile reads that field, so it needs isEditorValid to have
 * succeeded beforehand. The host name in the "to" preview is computed once, when the class loads,
 * in a static block.
 */
package com.obvelor.lisa.gui.quickstart;

import com.obvelor.lisa.FeatureMatrix;
import com.obvelor.lisa.acl.standards.permissions.shared.ITKOActivity;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.resources.Strings;
import com.obvelor.lisa.test.LisaSecurityManager;
import com.obvelor.lisa.test.Project;
import com.obvelor.lisa.vse.stateful.protocol.TransportProtocol;
import com.obvelor.lisa.vse.stateful.protocol.http.HttpConnectionPanel;
import com.obvelor.lisa.vse.stateful.protocol.http.HttpProtocolHandler;
import com.obvelor.lisa.vse.stateful.protocol.ws.WSSOAPProtocolHandler;
import com.obvelor.lisa.vse.stateful.recorder.InitializePanel;
import com.obvelor.lisa.vse.stateful.recorder.RecordingSession;
import com.obvelor.lisa.vse.stateful.recorder.RecordingWizard;
import com.obvelor.lisa.vse.stateful.recorder.VSERecorderAction;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.layouts.ExpressionLayout;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.Enumeration;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Panel that lets users create new stateful virtual services
 *
 */
final class NewHTTPWSVSModelPanel extends NewProjectFilePanel implements DocumentListener {
    
	/**
	 * Set once by the static block. It holds the first non-loopback address that resolves to a
	 * name. Failing that, it holds the last unresolved IPv4 address seen, or "localhost" if there
	 * was none. It is "(unknown)" if enumeration throws.
	 */
	private static String LOCAL_HOST_NAME = null;
    private static final String WS_URL_KEY = "vse.http.recorder.HttpConnectionPanel.url";
    private PrefillCombo listenPort;
    private PrefillCombo wsURL;
    private PrefillCombo targetHost;
    private PrefillCombo targetPort;
    private JCheckBox useSSL;
    private ProjectFileField modelFileName;
    private JLabel from;
    private JLabel to;
    /**
     * Built by isEditorValid and consumed by createProjectFile; it stays null until validation
     * gets past every input check.
     */
    private RecordingSession recordingSession;
    
    static {
    	String ipv4 = null;
    	try {
    		// Both loop conditions also test LOCAL_HOST_NAME, so enumeration stops at the first
    		// address that resolves to a name.
    		for (Enumeration<NetworkInterface> eni = NetworkInterface.getNetworkInterfaces(); eni.hasMoreElements() && LOCAL_HOST_NAME == null;) {
    			NetworkInterface ni = eni.nextElement();
    			for (Enumeration<InetAddress> eia = ni.getInetAddresses(); eia.hasMoreElements() && LOCAL_HOST_NAME == null;) {
    				InetAddress ia = eia.nextElement();
    				if (!ia.isLoopbackAddress()) {
    					String canonical = ia.getCanonicalHostName();
    					String ip = ia.getHostAddress();
    					// getCanonicalHostName returns the textual IP when no name can be found,
    					// so equal strings mean the reverse lookup gave nothing.
    					if (canonical.equals(ip)) {
    						// The address did not resolve to a name; remember an IPv4 address.
    						// That will be used if we get to the end without finding anything better.
    						if (ia instanceof Inet4Address) {
    							ipv4 = ip;
    						}
    						continue;
    					}
    					LOCAL_HOST_NAME = canonical;
    				}
    			}
    		}
    	} catch (Throwable th) {
    		// Because the field is now non-null, the IPv4 and "localhost" fallback below is
    		// skipped.
    		LOCAL_HOST_NAME = "(unknown)";
    	}
    	if (LOCAL_HOST_NAME == null) {
    		LOCAL_HOST_NAME = (ipv4 == null) ? "localhost" : ipv4;
    	}
    }
    
    /**
     * Makes the panel
     */
    NewHTTPWSVSModelPanel() {
        super("VServices/Images", ".vsi");
    }
    
    protected final JPanel createContentPanel() {
        JPanel content = createPanel(new ExpressionLayout("NewHTTPWSVSModelPanel"), false);
        
        // All four combos share the Lisa preferences object and each has its own key. All of them
        // except the URL combo get their defaults from HttpConnectionPanel.
        listenPort = new PrefillCombo("vse.http.recorder.HttpConnectionPanel.listen", null, HttpConnectionPanel.DEF_LISTEN_PORTS, LisaPrefs.getLisaPrefsObj(), false, null);
        wsURL = new PrefillCombo(WS_URL_KEY, null, null, LisaPrefs.getLisaPrefsObj(), false, null);
        targetHost = new PrefillCombo("vse.http.recorder.HttpConnectionPanel.host", null, HttpConnectionPanel.DEF_TARGET_HOSTS, LisaPrefs.getLisaPrefsObj(), false, null);
        targetPort = new PrefillCombo("vse.http.recorder.HttpConnectionPanel.port", null, HttpConnectionPanel.DEF_TARGET_PORTS, LisaPrefs.getLisaPrefsObj(), false, null);
        useSSL = new JCheckBox(Strings.get("qsp.vs.capture.use.ssl"));
        
        modelFileName = new ProjectFileField("VServices", ".vsm", false);
        
        from = new JLabel("http://[server[:port]]/...");
        // Initial text only; crossVerify rewrites both preview labels before the panel is
        // returned.
        to = new JLabel("http://" + LOCAL_HOST_NAME + "/...");
        
        useSSL.setMargin(new Insets(0, 0, 0, 0));
        useSSL.setOpaque(false);
        
        clearOpacity(listenPort.getComponent());
        clearOpacity(wsURL.getComponent());
        clearOpacity(targetHost.getComponent());
        clearOpacity(targetPort.getComponent());
        
        content.add("lpLabel", new JLabel(Strings.get("qsp.vs.capture.listen.port"), SwingConstants.RIGHT));
        content.add("listenPort", listenPort.getComponent());
        content.add("wsURLLabel", new JLabel(Strings.get("qsp.vs.capture.url"), SwingConstants.RIGHT));
        content.add("wsURL", wsURL.getComponent());
        content.add("orLabel", new JLabel(Strings.get("qsp.vs.capture.or"), SwingConstants.CENTER));
        content.add("thLabel", new JLabel(Strings.get("qsp.vs.capture.target.host"), SwingConstants.RIGHT));
        content.add("targetHost", targetHost.getComponent());
        content.add("tpLabel", new JLabel(Strings.get("qsp.vs.capture.target.port"), SwingConstants.RIGHT));
        content.add("targetPort", targetPort.getComponent());
        content.add("useSSL", useSSL);
        content.add("mnLabel", new JLabel(Strings.get("qsp.vs.capture.name"), SwingConstants.RIGHT));
        content.add("mn", modelFileName);
        
        content.add("note", new JLabel(Strings.get("qsp.vs.capture.note")));
        content.add("fromLabel", new JLabel(Strings.get("qsp.vs.capture.from"), SwingConstants.RIGHT));
        content.add("from", from);
        content.add("toLabel", new JLabel(Strings.get("qsp.vs.capture.to"), SwingConstants.RIGHT));
        content.add("to", to);
        
        // Runs once before any listener is attached, so the enabled states and previews match
        // whatever text the combos start with.
        crossVerify();
        findTextField(listenPort.getComponent()).getDocument().addDocumentListener(this);
        findTextField(wsURL.getComponent()).getDocument().addDocumentListener(this);
        findTextField(targetHost.getComponent()).getDocument().addDocumentListener(this);
        findTextField(targetPort.getComponent()).getDocument().addDocumentListener(this);
        // Clicks arrive in actionPerformed, which routes this source to crossVerify.
        useSSL.addActionListener(this);
        
        return content;
    }
    
    /**
     * A non-empty URL takes precedence: the target fields are cleared and disabled. Otherwise, any
     * target input clears and disables the URL. Controls are re-enabled only once every field is
     * empty and SSL is unticked.
     */
    private void crossVerify() {
        String oldHost = null;
        int oldPort = 0;
        // A blank or non-numeric listen port becomes -1, and format then leaves the port out of
        // the "to" preview.
        int newPort = Strings.safeIntValue(Strings.safeString(listenPort.getText()).trim(), -1);
        String protocol = "http";
        boolean hasURL = !StrUtil.isEmpty(wsURL.getText());
        // The SSL box counts as target input here, so ticking it alone is enough to lock out the
        // URL field.
        boolean hasTarget = !StrUtil.isEmpty(targetHost.getText()) || !StrUtil.isEmpty(targetPort.getText()) || useSSL.isSelected();
        
        if (hasURL) {
            targetHost.setEnabled(false);
            targetPort.setEnabled(false);
            useSSL.setEnabled(false);
            targetHost.setText("");
            targetPort.setText("");
            useSSL.setSelected(false);
            URL url = getWSURL();
            if (url != null) {
                protocol = url.getProtocol();
                oldHost = url.getHost();
                // URL.getPort gives -1 when the URL has no explicit port, so the preview then
                // shows the host alone.
                oldPort = url.getPort();
            }
        } else if (hasTarget) {
            wsURL.setEnabled(false);
            wsURL.setText("");
            oldHost = targetHost.getText();
            oldPort = Strings.safeIntValue(Strings.safeString(targetPort.getText()).trim(), -1);
            protocol = useSSL.isSelected() ? "https" : "http";
        } else {
            // With neither a URL nor any target input, both groups become editable again and the
            // previews fall back to plain http.
            wsURL.setEnabled(true);
            targetHost.setEnabled(true);
            targetPort.setEnabled(true);
            useSSL.setEnabled(true);
        }        
        from.setText(format(protocol, oldHost, oldPort, "[server[:port]]"));
        to.setText(format(protocol, LOCAL_HOST_NAME, newPort, null));
    }
    
    /**
     * Gets the URL
     * 
     * @return the URL or null if unset or invalid
     */
    private URL getWSURL() {
        if (StrUtil.isEmpty(wsURL.getText())) {
            return null;
        }
        
        try {
            return new URL(wsURL.getText().trim());
        } catch (MalformedURLException mue) {
            // retry with an http prefix below
        }
        
        try {
            return new URL("http://" + wsURL.getText().trim());
        } catch (MalformedURLException mue) {
            return null;
        }
    }
    
    private String format(String protocol, String host, int port, String defaultText) {
        if (StrUtil.isEmpty(host)) {
            host = defaultText;
        } else if (port > 0 && !(port == 80 && "http".equals(protocol)) && !(port == 443 && "https".equals(protocol))) {
            host += ":" + port;
        }
        return protocol + "://" + host + "/...";
    }
    
    boolean shouldBeIncluded() {
        // Requires both the VSE feature bundle and the current user's permission for the NEW_VSM
        // activity.
        return FeatureMatrix.hasVseBundle() && LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.NEW_VSM, false);
    }
    
    public void activate() {
        listenPort.requestFocus();
    }
    
    /**
     * Attribute changes do not alter the text, so no recheck is needed.
     */
    public void changedUpdate(DocumentEvent event) {
        // unused
    }
    
    public void insertUpdate(DocumentEvent event) {
        crossVerify();
    }
    
    public void removeUpdate(DocumentEvent event) {
        crossVerify();
    }
    
    public void actionPerformed(ActionEvent event) {
        Object source = event.getSource();
        // Only the SSL box is handled here; every other source goes to the superclass handler.
        if (source == useSSL) {
            crossVerify();
        } else {
            super.actionPerformed(event);
        }
    }
    
    /**
     * Returns a localized message for the first failed check, or null on success. The checks run
     * in this order: model name, listen port in the range 1 to 65535, then either the URL or the
     * target host and port. Only on success are the session created and the entries saved.
     */
    protected String isEditorValid() {
        int listenOn = Strings.safeIntValue(Strings.safeString(listenPort.getText()).trim(), -1);
        boolean hasURL = !StrUtil.isEmpty(wsURL.getText());
        // Unlike in crossVerify, SSL alone is not a destination here, so a form with only SSL
        // ticked gets the missing-destination message.
        boolean hasTarget = !StrUtil.isEmpty(targetHost.getText()) || !StrUtil.isEmpty(targetPort.getText());
        String host = null;
        int port = -1;
        boolean ssl = false;
        
        // should have a model name
        if (getSpecifiedFile() == null) {
            return Strings.get("qsp.vs.capture.missing.name");
        }
        
        // need listen port from 1 to 65535
        if (listenOn < 1 || listenOn > 65535) {
            return Strings.get("qsp.vs.capture.bad.listen.port");
        }
        
        if (hasURL) {
            // need valid URL
            URL url = getWSURL();
            if (url == null) {
                return Strings.get("qsp.vs.capture.bad.url");
            }
            host = url.getHost();
            port = url.getPort();
            ssl = "https".equalsIgnoreCase(url.getProtocol());
        } else {
            // need host, port below 65536
            if (!hasTarget) {
                return Strings.get("qsp.vs.capture.missing.dest");
            }
            
            host = Strings.safeString(targetHost.getText());
            port = Strings.safeIntValue(Strings.safeString(targetPort.getText()).trim(), -1);
            if (StrUtil.isEmpty(host)) {
                return Strings.get("qsp.vs.capture.missing.host");
            }
            if (port < 1 || port > 65535) {
                return Strings.get("qsp.vs.capture.bad.target.port");
            }
            ssl = useSSL.isSelected();
        }
        
        // check for error during creation
        try {
            // Any IllegalArgumentException from this block is reported to the user as the listen
            // port being in use.
            recordingSession = HttpProtocolHandler.createRecordingSession(getSpecifiedFileName(), listenOn, host, port, true, ssl, new WSSOAPProtocolHandler());
            recordingSession.setServiceImageFileName(getSpecifiedFile().getAbsolutePath());
            // take the unknown responses from the transport protocol
            TransportProtocol transportProtocol = recordingSession.getTransportProtocol();
            // The service image's replies to unmatched conversational and stateless requests are
            // taken from the session's transport protocol.
            recordingSession.getServiceImage().setUnknownConversationalRequestResponse(transportProtocol.getUnknownConversationalResponse());
            recordingSession.getServiceImage().setUnknownStatelessRequestResponse(transportProtocol.getUnknownStatelessResponse());
        } catch (IllegalArgumentException iae) {
            return Strings.get("qsp.vs.capture.port.in.use");
        }
        
        // save some fields
        listenPort.saveCurrentEntry();
        wsURL.saveCurrentEntry();
        targetHost.saveCurrentEntry();
        targetPort.saveCurrentEntry();
        
        return null;
    }
    
    /**
     * Starts the recording wizard for the prepared recording session
     * 
     * @param project
     *            the project being created in
     * @param name
     *            the name of the file being created
     * @param file
     *            the file being created
     * @return true
     */
    protected boolean createProjectFile(Project project, String name, File file) {
        // Uses the session that isEditorValid stored; the wizard runs against it rather than
        // against the name and file passed in.
        RecordingWizard wizard = new RecordingWizard(recordingSession);
        File modelFile = modelFileName.getSpecifiedFile();
        // The model path comes from the separate ".vsm" field, while the service image path was
        // already set during validation.
        recordingSession.setModelFileName(modelFile.getAbsolutePath());
        wizard.createFirstPanels(new InitializePanel.Fields[0]);
        wizard.showRecordingWizard(VSERecorderAction.TITLE, 2);
        return true;
    }
}
