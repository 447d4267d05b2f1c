package com.obvelor.lisa.testing;

import com.obvelor.lisa.LisaDocument;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.IControlPanel;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.ProjectAssetPanel;
import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.lisa.test.Project;
import com.obvelor.lisa.utils.LisaBrowseForStreamButton;
import com.obvelor.util.SimpleFileFilter;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.AbstractTableModel;

/**
 * The editor of a suite document (.ste): its defaults and its entries.
 */
public class SuiteEditor extends ProjectAssetPanel {

    private static final long serialVersionUID = 1L;

    public static final SimpleFileFilter fileFilter = new SimpleFileFilter(new String[] { "ste" }, ModuleLegacy.resources.get("suite.editor.filter"));

    private static final String TITLE = ModuleLegacy.resources.get("suite.editor.title");
    private static final String[] TYPES = { SuiteEntry.TYPE_TEST, SuiteEntry.TYPE_SUITE, SuiteEntry.TYPE_MAR,
        SuiteEntry.TYPE_MARI, SuiteEntry.TYPE_DIR, SuiteEntry.TYPE_DIRTREE };

    private SuiteInfo si;
    private String fileName = "";
    private String origFile = "";

    private final JTextField nameTF = new JTextField(30);
    private final JTextField stagingTF = new JTextField(30);
    private final JTextField auditTF = new JTextField(30);
    private final JTextField csTF = new JTextField(30);
    private final JTextField configTF = new JTextField(30);
    private final JComboBox<String> runType = new JComboBox<String>(new String[] { "serial", "concurrent" });
    private final JCheckBox allowDups = new JCheckBox(ModuleLegacy.resources.get("suite.editor.allowdups"));
    private final EntriesModel entries = new EntriesModel();

    /** Loads the classes the editor needs ahead of its first use. */
    public static void preflight() {
        writeToString(new SuiteInfo());
    }

    public static String writeToString(SuiteInfo si) {
        StreamHelp.BufferWriter bw = new StreamHelp.BufferWriter(1024);
        si.writeXML(bw.getPW());
        return bw.close();
    }

    public static String fileOpen(int type) {
        return LisaBrowseForStreamButton.doBrowserDialog(type, true, ModuleLegacy.resources.get("suite.editor.open"), "", fileFilter,
            LisaFrame.getMe(), "");
    }

    /** @return the open editor of the file, or null */
    public static SuiteEditor findExistingSuiteEditor(String file) {
        if (file == null || LisaFrame.getLisaMainPanel() == null) {
            return null;
        }
        IControlPanel cp = LisaFrame.getLisaMainPanel().getControlPanel();
        for (Component c : cp.getComponents()) {
            if (c instanceof SuiteEditor && file.equals(((SuiteEditor) c).fileName)) {
                return (SuiteEditor) c;
            }
        }
        return null;
    }

    public SuiteEditor(String stFile, File dir) {
        if (!ensureProperProject(stFile)) {
            closePanel(true);
            return;
        }
        setup();
        if (stFile == null || !load(stFile)) {
            if (stFile != null && findExistingSuiteEditor(stFile) != null) {
                return;
            }
            si = new SuiteInfo();
            Project project = LisaFrame.getLisaMainPanel().getCurrentProject();
            if (project != null) {
                ProjectManager.setSuiteDefaults(project, si, "Suite");
                if (stFile == null) {
                    File d = dir == null ? new File(ProjectManager.getSuitesPath(project)) : dir;
                    String name = LisaGuiPanel.getTextField(LisaFrame.getInstance(), TITLE, ModuleLegacy.resources.get("suite.editor.newname"), "Suite");
                    if (name == null) {
                        closePanel(true);
                        return;
                    }
                    si.setName(name);
                    fileName = new File(d, name + ProjectManager.SUITE_FILE_EXTENSION).getPath();
                }
            }
            display();
            origFile = writeToString(si);
        }
    }

    private void setup() {
        setLayout(new BorderLayout());
        JPanel fields = new JPanel(new GridLayout(0, 2, 4, 4));
        addField(fields, ModuleLegacy.resources.get("suite.editor.name"), nameTF);
        addField(fields, ModuleLegacy.resources.get("suite.editor.stagingdoc"), stagingTF);
        addField(fields, ModuleLegacy.resources.get("suite.editor.auditdoc"), auditTF);
        addField(fields, ModuleLegacy.resources.get("suite.editor.coordinator"), csTF);
        addField(fields, ModuleLegacy.resources.get("suite.editor.config"), configTF);
        addField(fields, ModuleLegacy.resources.get("suite.editor.runtype"), runType);
        fields.add(new JLabel());
        fields.add(allowDups);
        add(fields, BorderLayout.NORTH);
        JTable table = new JTable(entries);
        table.getColumnModel().getColumn(0).setCellEditor(new DefaultCellEditor(new JComboBox<String>(TYPES)));
        add(new JScrollPane(table), BorderLayout.CENTER);
    }

    private static void addField(JPanel p, String label, Component c) {
        p.add(new JLabel(label));
        p.add(c);
    }

    public void display() {
        nameTF.setText(si.getName());
        stagingTF.setText(si.getDefStaging());
        auditTF.setText(si.getDefAudit());
        csTF.setText(si.getDefCS());
        configTF.setText(si.getDefConfig());
        runType.setSelectedItem(si.getRunType());
        allowDups.setSelected(si.isAllowDuplicates());
        entries.setEntries(si.getEntries());
        if (master != null) {
            master.setTabTitle(si.getName(), fileName, this);
        }
    }

    private void save() {
        si.setName(nameTF.getText().trim());
        si.setDefStaging(emptyToNull(stagingTF.getText()));
        si.setDefAudit(emptyToNull(auditTF.getText()));
        si.setDefCS(emptyToNull(csTF.getText()));
        si.setDefConfig(emptyToNull(configTF.getText()));
        si.setRunType((String) runType.getSelectedItem());
        si.setAllowDuplicates(allowDups.isSelected());
    }

    private static String emptyToNull(String s) {
        return StrUtil.isEmpty(s) ? null : s.trim();
    }

    public boolean load(String fn) {
        SuiteEditor open = findExistingSuiteEditor(fn);
        if (open != null && open != this) {
            closePanel(true);
            master.setSelectedAppTab(open);
            return false;
        }
        try {
            si = new SuiteInfo(new LisaDocument(fn, ProjectManager.SUITE_FILE_EXTENSION));
            si.setSuiteDocPath(fn);
            fileName = fn;
            display();
            origFile = writeToString(si);
            return true;
        } catch (Exception e) {
            cat.error("Cannot load the suite document " + fn, e);
            return false;
        }
    }

    public boolean save2XML(boolean as) {
        if (StrUtil.isEmpty(nameTF.getText())) {
            LisaGuiPanel.errorMsg(this, TITLE, ModuleLegacy.resources.get("suite.editor.noname"));
            return false;
        }
        save();
        if (StrUtil.isEmpty(fileName) || as) {
            String f = LisaBrowseForStreamButton.doBrowserDialog(1, false, ModuleLegacy.resources.get("suite.editor.save"), "", fileFilter,
                LisaFrame.getMe(), si.getName());
            if (f == null) {
                return false;
            }
            fileName = f;
        }
        try {
            String s = writeToString(si);
            StreamHelp.writeFileOfString(fileName, s);
            origFile = s;
            display();
            LisaFrame.getLisaMainPanel().refreshProjectPanel();
            return true;
        } catch (Exception e) {
            if (!nicerWriteErrorMsg(e)) {
                LisaGuiPanel.errorMsg(this, TITLE, ModuleLegacy.resources.get("suite.editor.save.error", fileName, e));
            }
            return false;
        }
    }

    public SuiteInfo getSuiteInfo() {
        return si;
    }

    @Override
    public String getFileName() {
        return fileName;
    }

    public boolean isClosed() {
        return si == null;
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
        if (si == null) {
            return false;
        }
        save();
        return !writeToString(si).equals(origFile);
    }

    @Override
    public boolean closePanel(boolean mustClose) {
        if (!mustClose && hasChanged()) {
            int todo = JOptionPane.showConfirmDialog(this, ModuleLegacy.resources.get("suite.editor.savechanges", si.getName()), TITLE,
                JOptionPane.YES_NO_CANCEL_OPTION);
            if (todo == JOptionPane.CANCEL_OPTION || todo == JOptionPane.CLOSED_OPTION || (todo == JOptionPane.YES_OPTION && !save2XML(false))) {
                return false;
            }
        }
        si = null;
        destroy();
        return true;
    }

    /** The entries of the suite: type, file and whether they run. */
    private static class EntriesModel extends AbstractTableModel {

        private static final long serialVersionUID = 1L;

        private List<SuiteEntry> list = new ArrayList<SuiteEntry>();

        void setEntries(List<SuiteEntry> list) {
            this.list = list;
            fireTableDataChanged();
        }

        public int getRowCount() {
            return list.size() + 1;
        }

        public int getColumnCount() {
            return 4;
        }

        @Override
        public String getColumnName(int col) {
            return new String[] { ModuleLegacy.resources.get("suite.editor.col.type"), ModuleLegacy.resources.get("suite.editor.col.file"), ModuleLegacy.resources.get("suite.editor.col.stagingdoc"), ModuleLegacy.resources.get("suite.editor.col.active") }[col];
        }

        @Override
        public Class<?> getColumnClass(int col) {
            return col == 3 ? Boolean.class : String.class;
        }

        @Override
        public boolean isCellEditable(int row, int col) {
            return true;
        }

        public Object getValueAt(int row, int col) {
            if (row >= list.size()) {
                return col == 3 ? Boolean.FALSE : null;
            }
            SuiteEntry e = list.get(row);
            switch (col) {
                case 0: return e.getType();
                case 1: return e.getSpec();
                case 2: return e.getStagingDoc();
                default: return Boolean.valueOf(e.isActive());
            }
        }

        @Override
        public void setValueAt(Object value, int row, int col) {
            if (row >= list.size()) {
                list.add(new SuiteEntry());
                fireTableRowsInserted(row + 1, row + 1);
            }
            SuiteEntry e = list.get(row);
            String s = value == null ? null : value.toString();
            switch (col) {
                case 0: e.setType(s); break;
                case 1: e.setSpec(s); break;
                case 2: e.setStagingDoc(StrUtil.isEmpty(s) ? null : s); break;
                default: e.setActive(Boolean.TRUE.equals(value));
            }
            fireTableRowsUpdated(row, row);
        }
    }
}
