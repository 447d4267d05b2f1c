package com.obvelor.lisa.gui.quickstart;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.GuiMenuBar;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.model.IWriteXML;
import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.lisa.test.Project;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.util.StrUtil;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

/**
 * An activity that creates a file in a directory of the open project: a name field and a create
 * button under the activity's own content.
 */
abstract class NewProjectFilePanel extends OptionsPanel {

    private static final long serialVersionUID = 1L;

    private String directory;
    private final String extension;
    private final JTextField nameField = new JTextField(20);

    NewProjectFilePanel(String directory, String extension) {
        this.directory = directory;
        this.extension = extension;
    }

    @Override
    JComponent createBottomPanel() {
        JPanel bar = createPanel(new BorderLayout(), false);
        JComponent left = getBottomLeftComponent();
        if (left != null) {
            bar.add(left, BorderLayout.WEST);
        }
        JPanel right = createPanel(new FlowLayout(FlowLayout.RIGHT), false);
        right.add(new JLabel(ModuleLegacy.resources.get("qsp.newfile.name")));
        right.add(nameField);
        JButton create = new JButton(ModuleLegacy.resources.get("qsp.newfile.create"));
        create.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                create();
            }
        });
        right.add(create);
        bar.add(right, BorderLayout.EAST);
        return bar;
    }

    private void create() {
        String title = getName();
        Project project = LisaFrame.getLisaMainPanel() == null ? null : LisaFrame.getLisaMainPanel().getCurrentProject();
        if (project == null) {
            LisaGuiPanel.errorMsg(this, title, ModuleLegacy.resources.get("qsp.newfile.noproject"));
            return;
        }
        String msg = StrUtil.isEmpty(getSpecifiedFileName()) ? ModuleLegacy.resources.get("qsp.newfile.noname") : isEditorValid();
        if (msg != null) {
            LisaGuiPanel.errorMsg(this, title, msg);
            return;
        }
        File file = getSpecifiedFile();
        if (file.exists() && !LisaGuiPanel.askYesNo(this, title, ModuleLegacy.resources.get("qsp.newfile.replace", file.getName()))) {
            return;
        }
        file.getParentFile().mkdirs();
        if (createProjectFile(project, getSpecifiedFileName(), file)) {
            LisaFrame.getLisaMainPanel().refreshProjectPanel();
            reset();
        }
    }

    /**
     * Writes the document of createProjectDocument into the file and opens a test in its editor.
     */
    protected boolean createProjectFile(Project project, String name, File file) {
        IWriteXML doc = createProjectDocument(project, name);
        if (doc == null || !write(doc, file)) {
            return false;
        }
        if (file.getName().endsWith(ProjectManager.TEST_FILE_EXTENSION)) {
            GuiMenuBar.loadTestCaseIntoEditor(file.getAbsolutePath());
        }
        return true;
    }

    /** The document the activity creates; none by default. */
    protected IWriteXML createProjectDocument(Project project, String name) {
        return null;
    }

    protected boolean writeFile(TestCase testCase, File file) {
        return write(testCase, file);
    }

    private boolean write(IWriteXML doc, File file) {
        try (PrintWriter pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8))) {
            doc.writeXML(pw);
            return true;
        } catch (IOException e) {
            LisaGuiPanel.errorMsg(this, getName(), ModuleLegacy.resources.get("qsp.newfile.write.error", file), e);
            return false;
        }
    }

    protected JScrollPane createScrollPane(JPanel content) {
        JScrollPane sp = new JScrollPane(content);
        sp.setOpaque(false);
        sp.getViewport().setOpaque(false);
        sp.setBorder(null);
        return sp;
    }

    protected void setDirectory(String directory) {
        this.directory = directory;
    }

    protected void setSpecifiedFileName(String name) {
        nameField.setText(name);
    }

    /** @return the name entered, without the extension */
    protected String getSpecifiedFileName() {
        String name = nameField.getText().trim();
        return name.endsWith(extension) ? name.substring(0, name.length() - extension.length()) : name;
    }

    /** @return the file to create in the open project, or null without a project or a name */
    protected File getSpecifiedFile() {
        Project project = LisaFrame.getLisaMainPanel() == null ? null : LisaFrame.getLisaMainPanel().getCurrentProject();
        if (project == null || StrUtil.isEmpty(getSpecifiedFileName())) {
            return null;
        }
        return new File(new File(project.getProjectDir(), directory), getSpecifiedFileName() + extension);
    }

    @Override
    protected void reset() {
        nameField.setText("");
    }
}
