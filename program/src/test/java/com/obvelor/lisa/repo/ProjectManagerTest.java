package com.obvelor.lisa.repo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The virtual scenarios and virtual suites folders, which lie inside the virtual services
 * folder, are told apart from it.
 */
class ProjectManagerTest {

    @Test
    void theFoldersInsideTheVirtualServicesFolderKeepTheirOwnType(@TempDir File root) {
        ProjectManager.setCurrentProjectVersion(ProjectVersion.V2);
        ProjectManager pm = ProjectManager.getInstance();
        File scenarios = new File(root, pm.getVSVRSDir());
        File suites = new File(root, pm.getVSSuitesDir());
        scenarios.mkdirs();
        suites.mkdirs();

        assertEquals(pm.getVSVRSDir(), ProjectManager.isStandardProjectDirectoryType(scenarios, root));
        assertEquals(pm.getVSSuitesDir(), ProjectManager.isStandardProjectDirectoryType(suites, root));
        assertEquals(pm.getVSModelDir(), ProjectManager.isStandardProjectDirectoryType(new File(root, pm.getVSModelDir()), root));
    }
}
