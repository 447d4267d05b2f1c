package com.obvelor.lisa.editor;

import com.obvelor.lisa.LisaDocument;
import com.obvelor.lisa.coordinator.RunInfo;
import com.obvelor.lisa.coordinator.runpatterns.DistributionPattern;
import com.obvelor.lisa.coordinator.runpatterns.LoadPattern;
import com.obvelor.lisa.coordinator.runpatterns.RunNTimesPattern;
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

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

/**
 * The editor of a staging document (.stg): the run name, how many users run the test how often,
 * where they run and how long they think.
 */
public class RunDocEditor extends ProjectAssetPanel {

    private static final long serialVersionUID = 1L;

    public static final SimpleFileFilter fileFilter = new SimpleFileFilter(new String[] { "stg" }, ModuleLegacy.resources.get("rundoc.editor.filter"));

    private static final String TITLE = ModuleLegacy.resources.get("rundoc.editor.title");

    private RunInfo ri;
    private String fileName = "";
    private String origFile = "";

    private final JTextField nameTF = new JTextField(30);
    private final JSpinner instances = new JSpinner(new SpinnerNumberModel(1, 1, Integer.MAX_VALUE, 1));
    private final JSpinner cycles = new JSpinner(new SpinnerNumberModel(1, 0, Integer.MAX_VALUE, 1));
    private final JTextField simulatorTF = new JTextField(30);
    private final JSpinner thinking = new JSpinner(new SpinnerNumberModel(100, 0, 10000, 10));
    private final JTextArea docTA = new JTextArea(5, 30);

    /** Loads the classes the editor needs ahead of its first use. */
    public static void preflight() {
        writeToString(new RunInfo());
    }

    public static String writeToString(RunInfo ri) {
        StreamHelp.BufferWriter bw = new StreamHelp.BufferWriter(1024);
        ri.writeXML(bw.getPW());
        return bw.close();
    }

    public static String fileOpen(int type) {
        return LisaBrowseForStreamButton.doBrowserDialog(type, true, ModuleLegacy.resources.get("rundoc.editor.open"), "", fileFilter,
            LisaFrame.getMe(), "");
    }

    /** @return the open editor of the file, or null */
    public static RunDocEditor findExistingRunDocEditor(String file) {
        if (file == null || LisaFrame.getLisaMainPanel() == null) {
            return null;
        }
        IControlPanel cp = LisaFrame.getLisaMainPanel().getControlPanel();
        for (Component c : cp.getComponents()) {
            if (c instanceof RunDocEditor && file.equals(((RunDocEditor) c).fileName)) {
                return (RunDocEditor) c;
            }
        }
        return null;
    }

    public RunDocEditor(String rdFile, File dir) {
        if (!ensureProperProject(rdFile)) {
            closePanel(true);
            return;
        }
        setup();
        if (rdFile == null || !load(rdFile)) {
            if (rdFile != null && findExistingRunDocEditor(rdFile) != null) {
                return;
            }
            ri = new RunInfo();
            Project project = LisaFrame.getLisaMainPanel().getCurrentProject();
            if (project != null) {
                ri.setProjectRoot(project.getProjectDir().getPath());
                if (rdFile == null) {
                    File d = dir == null ? new File(ProjectManager.getStagingDocsPath(project)) : dir;
                    String name = LisaGuiPanel.getTextField(LisaFrame.getInstance(), TITLE, ModuleLegacy.resources.get("rundoc.editor.newname"), "Run");
                    if (name == null) {
                        closePanel(true);
                        return;
                    }
                    ri.setRunName(name);
                    fileName = new File(d, name + RunInfo.RUN_FILE_EXTENSION).getPath();
                }
            }
            display();
            origFile = writeToString(ri);
        }
    }

    private void setup() {
        setLayout(new BorderLayout());
        JPanel fields = new JPanel(new GridLayout(0, 2, 4, 4));
        addField(fields, ModuleLegacy.resources.get("rundoc.editor.runname"), nameTF);
        addField(fields, ModuleLegacy.resources.get("rundoc.editor.instances"), instances);
        addField(fields, ModuleLegacy.resources.get("rundoc.editor.cycles"), cycles);
        addField(fields, ModuleLegacy.resources.get("rundoc.editor.simulator"), simulatorTF);
        addField(fields, ModuleLegacy.resources.get("rundoc.editor.thinktime"), thinking);
        add(fields, BorderLayout.NORTH);
        docTA.setLineWrap(true);
        add(new JScrollPane(docTA), BorderLayout.CENTER);
    }

    private static void addField(JPanel p, String label, Component c) {
        p.add(new JLabel(label));
        p.add(c);
    }

    public void display() {
        nameTF.setText(ri.getRunName());
        LoadPattern lp = ri.getLoadPattern();
        if (lp instanceof RunNTimesPattern) {
            instances.setValue(Integer.valueOf(Math.max(1, ((RunNTimesPattern) lp).getInstances())));
            cycles.setValue(Integer.valueOf(((RunNTimesPattern) lp).getCycles()));
        }
        DistributionPattern dp = ri.getDistributionPattern();
        simulatorTF.setText(dp == null ? DistributionPattern.AUTO : dp.getSimulatorName());
        thinking.setValue(Integer.valueOf(ri.getThinking()));
        docTA.setText(ri.getDocumentation());
        if (master != null) {
            master.setTabTitle(ri.getRunName(), fileName, this);
        }
    }

    private void save() {
        ri.setRunName(nameTF.getText().trim());
        if (ri.getLoadPattern() == null || ri.getLoadPattern() instanceof RunNTimesPattern) {
            ri.setLoadPattern(new RunNTimesPattern(((Number) instances.getValue()).intValue(), ((Number) cycles.getValue()).intValue()));
        }
        ri.setDistributionPattern(DistributionPattern.makeSimpleDistPattern(simulatorTF.getText().trim()));
        ri.setThinking(((Number) thinking.getValue()).intValue());
        ri.setDocumentation(StrUtil.isEmpty(docTA.getText()) ? null : docTA.getText());
    }

    public boolean load(String fn) {
        RunDocEditor open = findExistingRunDocEditor(fn);
        if (open != null && open != this) {
            closePanel(true);
            master.setSelectedAppTab(open);
            return false;
        }
        try {
            ri = new RunInfo(new LisaDocument(fn, RunInfo.RUN_FILE_EXTENSION));
            fileName = fn;
            display();
            origFile = writeToString(ri);
            return true;
        } catch (Exception e) {
            cat.error("Cannot load the staging document " + fn, e);
            return false;
        }
    }

    public boolean save2XML(boolean as) {
        if (StrUtil.isEmpty(nameTF.getText())) {
            LisaGuiPanel.errorMsg(this, TITLE, ModuleLegacy.resources.get("rundoc.editor.noname"));
            return false;
        }
        save();
        if (StrUtil.isEmpty(fileName) || as) {
            String f = LisaBrowseForStreamButton.doBrowserDialog(1, false, ModuleLegacy.resources.get("rundoc.editor.save"), "", fileFilter,
                LisaFrame.getMe(), ri.getRunName());
            if (f == null) {
                return false;
            }
            fileName = f;
        }
        try {
            String s = writeToString(ri);
            StreamHelp.writeFileOfString(fileName, s);
            origFile = s;
            display();
            LisaFrame.getLisaMainPanel().refreshProjectPanel();
            return true;
        } catch (Exception e) {
            if (!nicerWriteErrorMsg(e)) {
                LisaGuiPanel.errorMsg(this, TITLE, ModuleLegacy.resources.get("rundoc.editor.save.error", fileName, e));
            }
            return false;
        }
    }

    public RunInfo getRi() {
        return ri;
    }

    public RunInfo getRunInfo() {
        return ri;
    }

    @Override
    public String getFileName() {
        return fileName;
    }

    public boolean isClosed() {
        return ri == null;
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
        if (ri == null) {
            return false;
        }
        save();
        return !writeToString(ri).equals(origFile);
    }

    @Override
    public boolean closePanel(boolean mustClose) {
        if (!mustClose && hasChanged()) {
            int todo = JOptionPane.showConfirmDialog(this, ModuleLegacy.resources.get("rundoc.editor.savechanges", ri.getRunName()), TITLE,
                JOptionPane.YES_NO_CANCEL_OPTION);
            if (todo == JOptionPane.CANCEL_OPTION || todo == JOptionPane.CLOSED_OPTION || (todo == JOptionPane.YES_OPTION && !save2XML(false))) {
                return false;
            }
        }
        ri = null;
        destroy();
        return true;
    }
}
