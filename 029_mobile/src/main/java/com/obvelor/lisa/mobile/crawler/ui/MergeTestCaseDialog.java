/*
 * Dialog that offers the project's mobile test files for merging into a page graph file. A
 * background SwingWorker walks the project tree for ".tst" files the mobile helper accepts, then
 * on the event thread fills a sorted combo of paths relative to the project root. Choosing an
 * entry sets the selected file. On OK the graph file is loaded and written back through a
 * temporary file, and the dialog closes only if that succeeds.
 */
package com.obvelor.lisa.mobile.crawler.ui;

import com.obvelor.lisa.mobile.crawler.UIPageGraph;
import com.obvelor.lisa.mobile.helpers.MobileHelperImpl;
import com.obvelor.lisa.mobile.ui.Messages;
import com.obvelor.lisa.mobile.ui.dialogs.AbstractSelectionDialog;
import com.obvelor.util.swing.MutableGridPanel;
import com.obvelor.util.swing.SwingMisc;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingWorker;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MergeTestCaseDialog extends AbstractSelectionDialog<File> {

    private static final Log logger = LogFactory.getLog(MergeTestCaseDialog.class);
    private static final Messages I18N = Messages.forClass(MergeTestCaseDialog.class);
    /**
     * One helper shared by all dialogs and called from the background loader thread.
     */
    private static final MobileHelperImpl MOBILE_HELPER = new MobileHelperImpl();

    private static final long serialVersionUID = -7841662439813750026L;

    private File projectRoot = null;

    private File graphFile = null;

    /**
     * Null until an entry is chosen, so getSelection may return null.
     */
    private File testFile = null;

    // Test case select combo
    private JComboBox<String> testCombo;
    /**
     * The combo's model wraps this Vector directly, so refreshTestData changes its entries in
     * place and then revalidates and repaints, since no model events fire.
     */
    private final Vector<String> testComboData = new Vector<String>();

    public MergeTestCaseDialog(JFrame owner, File projectRoot, File graphFile) {
        super(owner);
        this.projectRoot = projectRoot;
        this.graphFile = graphFile;
        setTitle(I18N.format("mergeInto", graphFile.getName()));
        create();
        getOkButton().setText(I18N.get("merge"));
        // Starts loading in the background; pack runs now on the empty combo and again once the
        // data arrives.
        populate();
        pack();
        SwingMisc.centerIn(this.getOwner(), this);
    }

    /**
     * The graph file is read and then rewritten; an IO failure is logged and the dialog stays
     * open.
     */
    @Override
    public void doOk() {
        File tmp = null;
        try {
            UIPageGraph graph = new UIPageGraph();
            try (FileInputStream in = new FileInputStream(this.graphFile)) {
                graph.loadPageGraph(in);
            }
            // The graph is written to a temporary file that then replaces the graph file, so a
            // failed write leaves the original intact.
            tmp = File.createTempFile("graph", ".tmp", this.graphFile.getAbsoluteFile().getParentFile());
            try (PrintWriter pw = new PrintWriter(tmp)) {
                graph.writeXML(pw);
                // PrintWriter swallows write errors, so they are checked here and turned into an
                // IOException.
                if (pw.checkError()) {
                    throw new IOException("Error writing " + tmp);
                }
            }
            Files.move(tmp.toPath(), this.graphFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
            if (tmp != null) {
                tmp.delete();
            }
            return;
        }
        // Reached only after the graph file has been replaced.
        super.doOk();
    }

    /*
     * @see com.obvelor.lisa.mobile.ui.dialogs.AbstractSelectionDialog#getSelection()
     */
    @Override
    public File getSelection() {
        return testFile;
    }

    @Override
    protected JPanel createContentPane() {
        MutableGridPanel panel = new MutableGridPanel();

        panel.add(I18N.get("testCase"), testCombo = new JComboBox<String>(testComboData));
        // Gives the empty combo a fixed width until data arrives; refreshTestData clears it so the
        // combo sizes to real entries.
        testCombo.setPrototypeDisplayValue("XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX");
        testCombo.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                String relPath = (String) testCombo.getSelectedItem();
                // The relative combo entry is resolved back against the project root.
                testFile = new File(projectRoot, relPath);
            }
        });

        return panel.getPanel();
    }

    private void populate() {
        new TestFileLoader().execute();
    }

    private class TestFileLoader extends SwingWorker<List<File>, Object> {

        @Override
        protected List<File> doInBackground() throws Exception {
            List<File> testFiles = new ArrayList<File>();
            findTestFiles(projectRoot, testFiles);
            return testFiles;
        }

        private void findTestFiles(File from, List<File> testFiles) {
            File[] files = from.listFiles(new FileFilter() {

                @Override
                public boolean accept(File f) {
                    // Directories pass so the walk can descend; files are narrowed to ".tst"
                    // before the helper's own check.
                    return f.isDirectory() || f.getName().endsWith(".tst");
                }
            });
            // listFiles returns null when the path is not a readable directory, ending this
            // branch.
            if (files == null) {
                return;
            }
            for (File f : files) {
                if (f.isDirectory()) {
                    findTestFiles(f, testFiles);
                } else if (MOBILE_HELPER.isMobileTestFile(f)) {
                    testFiles.add(f);
                }
            }
        }

        @Override
        protected void done() {
            try {
                // done runs on the event thread, where the combo can be updated; any failure from
                // get is ignored and the combo stays empty.
                MergeTestCaseDialog.this.refreshTestData(get());
            } catch (Exception ignore) {

            }
        }
    }

    @Override
    public boolean setSelection(Object selection) {
        return false;
    }

    private void refreshTestData(List<File> appFiles) {
        synchronized (testComboData) {
            testComboData.clear();
            for (File f : appFiles) {
                testComboData.add(getRelPath(f));
            }
            Collections.sort(testComboData);
        }
        testCombo.setPrototypeDisplayValue(null);
        // Reselects an earlier choice, matched by its relative path.
        if (testFile != null) {
            testCombo.getModel().setSelectedItem(getRelPath(testFile));
        }
        testCombo.revalidate();
        testCombo.repaint();
        pack();
    }

    private String getRelPath(File f) {
        String path = f.getAbsolutePath();
        // Assumes f lies under projectRoot: with root /p and file /p/Tests/a.tst, the root plus
        // one separator is cut, leaving Tests/a.tst.
        path = path.substring(projectRoot.getAbsolutePath().length() + 1);
        return path;
    }

}
