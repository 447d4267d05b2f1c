package com.obvelor.lisa.model.mar.ui;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.IControlPanel;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.ProjectAssetPanel;
import com.obvelor.lisa.model.mar.ModelArchiveInfo;
import com.obvelor.util.Parameter;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;

/**
 * The editor of a model archive info (.mari): its name and deployment parameters.
 */
public class MARInfoEditor extends ProjectAssetPanel {

    private static final long serialVersionUID = 1L;

    private static final String TITLE = ModuleLegacy.resources.get("mar.editor.title");

    private final String fileName;
    private ModelArchiveInfo marInfo;
    private String saved;
    private final JTextField nameTF = new JTextField(30);
    private final DefaultTableModel params = new DefaultTableModel(new Object[] { ModuleLegacy.resources.get("mar.editor.param.name"), ModuleLegacy.resources.get("mar.editor.param.value") }, 0);

    /** @return the open editor of the file, or null */
    public static MARInfoEditor findExistingEditor(String file) {
        if (file == null || LisaFrame.getLisaMainPanel() == null) {
            return null;
        }
        IControlPanel cp = LisaFrame.getLisaMainPanel().getControlPanel();
        for (Component c : cp.getComponents()) {
            if (c instanceof MARInfoEditor && file.equals(((MARInfoEditor) c).fileName)) {
                return (MARInfoEditor) c;
            }
        }
        return null;
    }

    public MARInfoEditor(String fileName) {
        this.fileName = fileName;
        marInfo = ModelArchiveInfo.load(new File(fileName));
        setLayout(new BorderLayout());
        JPanel top = new JPanel(new GridLayout(0, 2, 4, 4));
        top.add(new JLabel(ModuleLegacy.resources.get("mar.editor.name")));
        top.add(nameTF);
        top.add(new JLabel(ModuleLegacy.resources.get("mar.editor.type")));
        top.add(new JLabel(String.valueOf(marInfo.getType())));
        add(top, BorderLayout.NORTH);
        add(new JScrollPane(new JTable(params)), BorderLayout.CENTER);
        nameTF.setText(marInfo.getName());
        for (Parameter p : marInfo.getDeploymentParameters()) {
            params.addRow(new Object[] { p.getKey(), p.getValue() });
        }
        saved = asString();
    }

    public String getMARInfoName() {
        return marInfo.getName() == null ? new File(fileName).getName() : marInfo.getName();
    }

    @Override
    public String getFileName() {
        return fileName;
    }

    private void update() {
        marInfo.setName(nameTF.getText());
        for (int row = 0; row < params.getRowCount(); row++) {
            Object key = params.getValueAt(row, 0);
            Object value = params.getValueAt(row, 1);
            if (key != null) {
                marInfo.setDeploymentParameter(key.toString(), value == null ? null : value.toString());
            }
        }
    }

    private String asString() {
        update();
        StringWriter sw = new StringWriter();
        marInfo.writeXML(new PrintWriter(sw));
        return sw.toString();
    }

    private boolean save() {
        try {
            update();
            marInfo.save(new File(fileName));
            saved = asString();
            return true;
        } catch (RuntimeException e) {
            LisaGuiPanel.errorMsg(this, TITLE, ModuleLegacy.resources.get("mar.editor.save.error", fileName), e);
            return false;
        }
    }

    @Override
    public String getAppName() {
        return TITLE;
    }

    @Override
    public String getContextHelpPage() {
        return null;
    }

    @Override
    protected boolean hasChanged() {
        return !asString().equals(saved);
    }

    @Override
    public boolean closePanel(boolean force) {
        if (!force && hasChanged()) {
            int todo = JOptionPane.showConfirmDialog(this, ModuleLegacy.resources.get("mar.editor.savechanges", getMARInfoName()), TITLE, JOptionPane.YES_NO_CANCEL_OPTION);
            if (todo == JOptionPane.CANCEL_OPTION || todo == JOptionPane.CLOSED_OPTION || (todo == JOptionPane.YES_OPTION && !save())) {
                return false;
            }
        }
        destroy();
        return true;
    }
}
