package com.obvelor.lisa.model.mar;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.lisa.test.Project;

/**
 * The projects reached through subprocess steps are collected once each, even when two
 * projects call each other.
 */
class ModelArchiveUtilsTest {

    @Test
    void projectsThatCallEachOtherAreListedOnce(@TempDir File dir) throws Exception {
        Project a = ProjectManager.createNewProject("A", dir.getPath());
        Project b = ProjectManager.createNewProject("B", dir.getPath());
        File aTst = new File(ProjectManager.getTestsPath(a), "a.tst");
        File bTst = new File(ProjectManager.getTestsPath(b), "b.tst");
        Files.writeString(aTst.toPath(), "<TestCase><Node><Subprocess>" + bTst.getAbsolutePath() + "</Subprocess></Node></TestCase>");
        Files.writeString(bTst.toPath(), "<TestCase><Node><Subprocess>" + aTst.getAbsolutePath() + "</Subprocess></Node></TestCase>");

        List<Project> subProjects = new ArrayList<>();
        ModelArchiveUtils.getSubprojectProjectList(a, subProjects);

        List<String> names = new ArrayList<>();
        for (Project p : subProjects)
            names.add(p.getProjectDir().getName());
        assertEquals(List.of("B", "A"), names);
    }
}
