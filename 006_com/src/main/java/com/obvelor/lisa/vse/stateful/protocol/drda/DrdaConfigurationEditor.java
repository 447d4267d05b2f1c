/*
 * Provides a Swing form for the DRDA connection settings: listen port, target host and port, DB2
 * addresses, LISA address and the stored-procedure parameter delimiter. Each field is a
 * PrefillCombo tied to a preference key, and its label comes from resource strings. display copies
 * a protocol's unparsed strings into the combos. save first runs isEditorValid. Only when that
 * returns a blank message does save write the combo text back into the protocol; otherwise it
 * shows an error dialog and returns false.
 */
package com.obvelor.lisa.vse.stateful.protocol.drda;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.vse.stateful.recorder.VSERecorderAction;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.controls.ComboUtils;
import com.obvelor.util.swing.controls.LisaLabel;
import com.obvelor.util.swing.layouts.ExpressionLayout;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DrdaConfigurationEditor extends JPanel {

    private static final Log log = LogFactory.getLog(DrdaConfigurationEditor.class);

    private PrefillCombo listenPort;
    private PrefillCombo targetHost;
    private PrefillCombo targetPort;
    private PrefillCombo db2IpAddress;
    private PrefillCombo lisaIpAddress;
    private PrefillCombo storedProcParamDelimiter;
    /**
     * Widest preferred label width seen so far, raised by each addLabel call and read through
     * getMaxLabelWidth.
     */
    private int maxLabelWidth;

    /**
     * Preference keys handed to the PrefillCombo constructors below, one per field.
     */
    public static final String LISTEN_PORT_KEY = "vse.drda.config.DrdaProtocolConfigurationEditor.listen";
    public static final String TARGET_HOST_KEY = "vse.drda.config.DrdaProtocolConfigurationEditor.host";
    public static final String TARGET_PORT_KEY = "vse.drda.config.DrdaProtocolConfigurationEditor.port";
    public static final String DB2_IP_KEY = "vse.drda.config.DrdaProtocolConfigurationEditor.db2Ip";
    public static final String LISA_IP_KEY = "vse.drda.config.DrdaProtocolConfigurationEditor.lisaIp";
    public static final String STORED_PROC_PARAM_DELIMITER_KEY = "vse.drda.config.DrdaProtocolConfigurationEditor.delimiter";

    public DrdaConfigurationEditor() {
        try {
            maxLabelWidth = 0;
            // Each add(name, component) call below passes its string to this layout as the
            // component's constraint, so the names used must match what the layout expects.
            setLayout(new ExpressionLayout("DrdaProtocolConfiguration"));
     
            // Tell the preference system about our combos. It will save/restore data from them.
            listenPort = new PrefillCombo(LISTEN_PORT_KEY, null, LisaPrefs.getLisaPrefsObj(), true, null);
            ComboUtils.setupCombo(listenPort.getCombo());
    
            targetHost = new PrefillCombo(TARGET_HOST_KEY, null, LisaPrefs.getLisaPrefsObj(), true, null);
            ComboUtils.setupCombo(targetHost.getCombo());
    
            targetPort = new PrefillCombo(TARGET_PORT_KEY, null, LisaPrefs.getLisaPrefsObj(), true, null);
            ComboUtils.setupCombo(targetPort.getCombo());
    
            db2IpAddress = new PrefillCombo(DB2_IP_KEY, null, LisaPrefs.getLisaPrefsObj(), true, null);
            ComboUtils.setupCombo(db2IpAddress.getCombo());
    
            lisaIpAddress = new PrefillCombo(LISA_IP_KEY, null, LisaPrefs.getLisaPrefsObj(), true, null);
            ComboUtils.setupCombo(lisaIpAddress.getCombo());
    
            storedProcParamDelimiter = new PrefillCombo(STORED_PROC_PARAM_DELIMITER_KEY, null, LisaPrefs.getLisaPrefsObj(), true, null);
            ComboUtils.setupCombo(storedProcParamDelimiter.getCombo());
    
            // Labels go through addLabel rather than add so that maxLabelWidth includes every
            // label.
            addLabel("listenPortLabel", ModuleLegacy.resources.get("vse.recorder.tcp.connection.listen.port"));
            add("listenPort", listenPort.getComponent());
    
            addLabel("targetHostLabel", ModuleLegacy.resources.get("vse.recorder.tcp.connection.target.host"));
            add("targetHost", targetHost.getComponent());
    
            addLabel("targetPortLabel", ModuleLegacy.resources.get("vse.recorder.tcp.connection.target.port"));
            add("targetPort", targetPort.getComponent());
    
            addLabel("db2IpLabel", ModuleLegacy.resources.get("vse.drda.config.editor.db2.ip.address.label"));
            add("db2Ip", db2IpAddress.getComponent());
    
            addLabel("lisaIpLabel", ModuleLegacy.resources.get("vse.drda.config.editor.lisa.ip.address.label"));
            add("lisaIp", lisaIpAddress.getComponent());
    
            addLabel("storedProcParamDelimiterLabel", ModuleLegacy.resources.get("vse.drda.config.editor.stored.proc.param.delim.label"));
            add("storedProcParamDelimiter", storedProcParamDelimiter.getComponent());
    
            // Pads the panel by 4 pixels on the left and right only.
            setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * Adds a label under the given layout name and keeps the running maximum of label widths; for
     * example, labels 80, 120 and 95 pixels wide leave maxLabelWidth at 120.
     */
    private void addLabel(String name, String text) {
         LisaLabel label = new LisaLabel(text);
         add(name, label);
         maxLabelWidth = Math.max(maxLabelWidth, label.getPreferredSize().width);
    }

    int getMaxLabelWidth() {
        return(maxLabelWidth);
    }

    /**
     * Returns null when the fields pass, otherwise a user-facing message; save treats any blank
     * result as valid.
     */
    public String isEditorValid() {
        String message = null;

        String listenPortValue = listenPort.getText();
        String targetHostValue = targetHost.getText();
        String targetPortValue = targetPort.getText();
        String db2IpAddressValue = db2IpAddress.getText();
        String lisaIpAddressValue = lisaIpAddress.getText();

        // The delimiter field is deliberately left out of this check, so it may be empty.
        if (StringUtils.isBlank(listenPortValue) || StringUtils.isBlank(targetHostValue) || StringUtils.isBlank(targetPortValue) || StringUtils.isBlank(db2IpAddressValue) || StringUtils.isBlank(lisaIpAddressValue)) {
            message = ModuleLegacy.resources.get("vse.drda.missing.config.field");
        }

        // The range check runs only when neither port text contains a state property. If either
        // one does, both are left for later resolution. If this check also fails, its message
        // replaces the missing-field message above.
        if (!TestExec.hasState(listenPortValue) && !TestExec.hasState(targetPortValue)) {
            // -1 is given as the fallback value, and it lies outside the accepted 1..65535 range;
            // for example, a listen port of 70000 or one that parses to the fallback yields the
            // bad-port message.
            int listenPortParsed = StrUtil.safeIntValue(listenPortValue, -1);
            int targetPortParsed = StrUtil.safeIntValue(targetPortValue, -1);

            if (listenPortParsed < 1 || listenPortParsed > 65535 || targetPortParsed < 1 || targetPortParsed > 65535) {
                message = ModuleLegacy.resources.get("vse.recorder.tcp.connection.bad.port");
            }
        }

        return message;
    }

    /**
     * Loads the protocol's unparsed values into the combos. Nothing is validated here, so
     * state-property text appears exactly as stored.
     */
    public void display(DrdaTransportProtocol protocol) {
        String listenPortUnparsed = protocol.getListenPortUnparsed();
        String targetHostUnparsed = protocol.getTargetHostUnparsed();
        String targetPortUnparsed = protocol.getTargetPortUnparsed();
        String db2IpAddressUnparsed = protocol.getDb2IpAddressesUnparsed();
        String lisaIpAddressUnparsed = protocol.getLisaIpAddressUnparsed();
        String storedProcParamDelimiterUnparsed = protocol.getStoredProcParamDelimiterUnparsed();

        String db2IpAddresses = db2IpAddressUnparsed;
        
        // Strips literal string tags from the DB2 address text; for example,
        // "<string>host1</string>" becomes "host1". Blank or null text is passed through
        // unchanged.
        if (StringUtils.isNotBlank(db2IpAddressUnparsed)) {
            db2IpAddresses = db2IpAddressUnparsed.replace("<string>", "").replace("</string>", "");
        }

        listenPort.setText(listenPortUnparsed);
        targetHost.setText(targetHostUnparsed);
        targetPort.setText(targetPortUnparsed);
        db2IpAddress.setText(db2IpAddresses);
        lisaIpAddress.setText(lisaIpAddressUnparsed);
        storedProcParamDelimiter.setText(storedProcParamDelimiterUnparsed);
    }

    /**
     * Returns true after writing every field into the protocol. Returns false, after showing the
     * validation message in a dialog titled with VSERecorderAction.TITLE, when isEditorValid
     * reports a problem.
     */
    public boolean save(DrdaTransportProtocol protocol) {
        String validationMessage = isEditorValid();
           
        if (StringUtils.isBlank(validationMessage)) {
            try {
                String listenPortUnparsed = listenPort.getText();
                String targetHostUnparsed = targetHost.getText();
                String targetPortUnparsed = targetPort.getText();
                String db2IpAddressesUnparsed = db2IpAddress.getText();
                String lisaIpAddressUnparsed = lisaIpAddress.getText();
                String storedProcParamDelimiterUnparsed = storedProcParamDelimiter.getText();

                protocol.setListenPortUnparsed(listenPortUnparsed);
                protocol.setTargetHostUnparsed(targetHostUnparsed);
                protocol.setTargetPortUnparsed(targetPortUnparsed);
                protocol.setDb2IpAddressesUnparsed(db2IpAddressesUnparsed);
                protocol.setLisaIpAddressUnparsed(lisaIpAddressUnparsed);
                protocol.setStoredProcParamDelimiterUnparsed(storedProcParamDelimiterUnparsed);

                // Ports holding a state property are kept only as unparsed text and resolved
                // later; numeric ports are set only when validation range-checked them.
                if (!TestExec.hasState(listenPortUnparsed) && !TestExec.hasState(targetPortUnparsed)) {
                    // The values are trimmed before parsing, so " 8080 " becomes 8080. This relies
                    // on isEditorValid having already range-checked both ports under the same
                    // condition.
                    protocol.setListenPort(Integer.valueOf(listenPortUnparsed.trim()));
                    protocol.setTargetPort(Integer.valueOf(targetPortUnparsed.trim()));
                }
                // The target host is set as-is whether or not it contains a state property.
                protocol.setTargetHost(targetHostUnparsed);

                return(true);
                
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                throw new RuntimeException(e.getMessage(), e);
            }
        }

        LisaGuiPanel.errorMsg(this, VSERecorderAction.TITLE, validationMessage);

        return(false);
    }

    public PrefillCombo getListenPort() {
        return(listenPort);
    }

    /**
     * The setters only replace the field; the component already added to the panel stays where it
     * is.
     */
    void setListenPort(PrefillCombo listenPort) {
        this.listenPort = listenPort;
    }

    public PrefillCombo getTargetHost() {
        return(targetHost);
    }

    void setTargetHost(PrefillCombo targetHost) {
        this.targetHost = targetHost;
    }

    public PrefillCombo getTargetPort() {
        return(targetPort);
    }

    void setTargetPort(PrefillCombo targetPort) {
        this.targetPort = targetPort;
    }

    public PrefillCombo getDb2IpAddress() {
        return(db2IpAddress);
    }

    void setDb2IpAddress(PrefillCombo db2IpAddress) {
        this.db2IpAddress = db2IpAddress;
    }

    public PrefillCombo getLisaIpAddress() {
        return(lisaIpAddress);
    }

    void setLisaIpAddress(PrefillCombo lisaIpAddress) {
        this.lisaIpAddress = lisaIpAddress;
    }

    public PrefillCombo getStoredProcParamDelimiter() {
        return(storedProcParamDelimiter);
    }

    void setStoredProcParamDelimiter(PrefillCombo storedProcParamDelimiter) {
        this.storedProcParamDelimiter = storedProcParamDelimiter;
    }
   
}
