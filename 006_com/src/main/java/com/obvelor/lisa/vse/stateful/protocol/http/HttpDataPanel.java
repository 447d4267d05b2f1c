/*
 * Wizard page for an HTTP protocol handler's base path, separate-bind flag and apply-structure
 * flag. activate copies the handler's config into the three controls. save writes them back as
 * unparsed strings and always returns true. The apply-structure box is hidden when the handler
 * treats every transaction as stateless, and a hidden box always saves as false.
 */
package com.obvelor.lisa.vse.stateful.protocol.http;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.gui.WizardStep;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.TextMessage;
import com.obvelor.util.swing.layouts.ExpressionLayout;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class HttpDataPanel
    extends WizardStep {

    private static final Logger log = LoggerFactory.getLogger(HttpDataPanel.class);

    @NonNls private static final TextMessage header = new TextMessage(ModuleVSE.resources.get("HttpDataPanel.Header"), true);


    private HttpProtocolHandler protocolHandler;
    private TestExec testExec;
    private PrefillCombo basePath;
    private JCheckBox needSeparateBind;
    private JCheckBox doApplyStructure;

    HttpDataPanel(HttpProtocolHandler protocolHandler, TestExec testExec) {
        this.protocolHandler = protocolHandler;
        this.testExec = testExec;
        setup();
    }


    private void setup() {
        setLayout(new ExpressionLayout());
        basePath = new PrefillCombo("lisa.vse.http.base.path", System.getProperties(),
			null, LisaPrefs.getLisaPrefsObj(), true, null);
        needSeparateBind = new JCheckBox(ModuleVSE.resources.get("HttpDataPanel.Label.Separate.Bind"));
        doApplyStructure = new JCheckBox(ModuleVSE.resources.get("HttpDataPanel.Label.Apply.Structure"));

        // ExpressionLayout places each control relative to the one above it. The label's height
        // follows the combo's height, and the combo stretches to the parent's right edge.
        add(new JLabel(ModuleVSE.resources.get("HttpDataPanel.Label.Base.Path"), SwingConstants.RIGHT), "name = 'basePathLabel'; h = max(h, basePath.h)");
        add(basePath.getComponent(), "name = 'basePath'; x = basePathLabel.rx + 4; h = basePathLabel.h; place: rx = parent.rx");
        add(needSeparateBind, "name = 'separateBind'; x = basePath.x; y = basePath.by + 2");
        add(doApplyStructure, "name = 'applyStruct'; x = basePath.x; y = separateBind.by + 2");

        setBorder(BorderFactory.createEmptyBorder(0, 4, 4, 4));
    }

    public Component getHeaderComponent() {
        return header.getComponent();
    }

    public void activate() {
        // The base path shows the unparsed text, while the separate-bind flag is evaluated through
        // testExec.
        basePath.setText(protocolHandler.getConfig().getBasePathUnparsed());
        needSeparateBind.setSelected(protocolHandler.getConfig().isNeedSeparateBindParsed(testExec));
        // Stateless handlers never use structure, so the box is hidden and its selection is
        // ignored by save.
        if (protocolHandler.isTreatAllAsStateless()) {
            doApplyStructure.setVisible(false);
        }
        else {
            // leave apply structure unchecked when data protocols already exist, otherwise take it from the config
            if (protocolHandler.getDataProtocols(true).size() > 0) {
                doApplyStructure.setSelected(false);
            }
            else {
                doApplyStructure.setSelected(protocolHandler.getConfig().isDoApplyStructureParsed(testExec));
            }
            doApplyStructure.setVisible(true);
        }
    }

    public boolean save() {
        String path = basePath.getText();
        // An empty base path is stored as "/" rather than as an empty string.
        if (StrUtil.isEmpty(path)) {
            path = "/"; //$NON-NLS-1$
        }
        protocolHandler.getConfig().setBasePathUnparsed(path);
        protocolHandler.getConfig().setNeedSeparateBindUnparsed(String.valueOf(needSeparateBind.isSelected()));
        // Stores false whenever the box is hidden, even if it was left selected earlier.
        protocolHandler.getConfig().setDoApplyStructureUnparsed(String.valueOf(doApplyStructure.isVisible() && doApplyStructure.isSelected()));
        return true;
    }

}
