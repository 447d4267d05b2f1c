package com.obvelor.lisa.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.lisa.test.Project;

/**
 * The project tree model shows every file of a folder, also after the folder changes.
 */
class FileSystemModelTest {

    @TempDir
    File dir;

    private Project project;
    private File data;

    @BeforeEach
    void createProject() throws Exception {
        project = ProjectManager.createNewProject("P", dir.getPath());
        data = new File(ProjectManager.getDataPath(project));
    }

    @Test
    void showsNamesDifferingOnlyInCase() throws Exception {
        assertTrue(new File(data, "a.txt").createNewFile());
        assertTrue(new File(data, "A.txt").createNewFile());
        assertTrue(new File(data, "b").mkdir());
        assertTrue(new File(data, "B").mkdir());

        FileSystemModel model = new FileSystemModel(project, null);
        assertEquals(4, model.getChildCount(data));
    }

    @Test
    void showsAFileAddedAfterTheFolderWasListed() throws Exception {
        assertTrue(new File(data, "a.txt").createNewFile());
        data.setLastModified(System.currentTimeMillis() - 60000);

        FileSystemModel model = new FileSystemModel(project, null);
        assertEquals(1, model.getChildCount(data));
        assertTrue(new File(data, "b.txt").createNewFile());
        assertEquals(2, model.getChildCount(data));
    }

    @Test
    void renameReportsTheNewNamesIndex() throws Exception {
        File old = new File(data, "a.txt");
        assertTrue(old.createNewFile());

        FileSystemModel model = new FileSystemModel(project, null);
        assertEquals(1, model.getChildCount(data));
        List<TreeModelEvent> events = new ArrayList<TreeModelEvent>();
        model.addTreeModelListener(new TreeModelListener() {
            public void treeNodesChanged(TreeModelEvent e) { events.add(e); }
            public void treeNodesInserted(TreeModelEvent e) { }
            public void treeNodesRemoved(TreeModelEvent e) { }
            public void treeStructureChanged(TreeModelEvent e) { }
        });
        model.valueForPathChanged(new TreePath(new Object[] { data, old }), "b.txt");

        assertEquals(0, events.get(0).getChildIndices()[0]);
    }
}
