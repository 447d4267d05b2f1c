package com.obvelor.lisa.repo;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * When a V1 project cannot be moved into the V2 layout, the folders already moved go back,
 * so the project, still read as V1, finds its documents.
 */
class ProjectMigratorTest {

    @Test
    void aFailedMoveLeavesTheV1LayoutWhole(@TempDir File dir) throws Exception {
        File root = new File(dir, "Proj");
        for (String d : new String[] { "StagingDocs", "Suites", "AuditDocs", "VServices" }) {
            new File(root, d).mkdirs();
            Files.write(new File(root, d + "/a.txt").toPath(), "x".getBytes("UTF-8"));
        }
        Files.write(new File(root, ProjectManager.DOT_PROJECT_FILE).toPath(),
                "<Project><Name>Proj</Name></Project>".getBytes("UTF-8"));
        // something that is not a folder already stands where the virtual services should go
        Files.createSymbolicLink(new File(root, "VirtualServices").toPath(), new File(dir, "gone").toPath());

        ProjectManager.loadProject(root);

        assertTrue(new File(root, "StagingDocs/a.txt").isFile());
        assertTrue(new File(root, "Suites/a.txt").isFile());
        assertTrue(new File(root, "AuditDocs/a.txt").isFile());
        assertTrue(new File(root, "VServices/a.txt").isFile());
        assertFalse(new File(root, "Tests/StagingDocs").exists());
    }
}
