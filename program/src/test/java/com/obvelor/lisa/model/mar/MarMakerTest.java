package com.obvelor.lisa.model.mar;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.obvelor.lisa.coordinator.TestRunnerConfiguration;
import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.lisa.test.Project;
import com.obvelor.lisa.test.TestEvent;

/**
 * MarMaker builds a model archive from a project's .mari and shows what the archive holds.
 */
class MarMakerTest {

    @Test
    void createsAnArchiveAndShowsIt(@TempDir File dir) throws Exception {
        Project project = ProjectManager.createNewProject("P", dir.getPath());
        File tests = new File(ProjectManager.getTestsPath(project));
        File tst = new File(tests, "run-sample.tst");
        Files.copy(new File(TestEvent.class.getResource("run-sample.tst").toURI()).toPath(), tst.toPath());
        File mari = new File(tests, "run-sample.mari");
        TestMariBuilder.newBuilder().testCase(tst.getPath()).configFile(project.getDefaultConfigFile())
                .stagingDoc(TestRunnerConfiguration.DEFAULT_STAGING_DOCUMENT).build().save(mari);
        File mar = new File(dir, "run-sample.mar");

        MarMaker.setDoNotSystemExit(true);
        MarMaker.main(new String[] { "--create", "--marinfo=" + mari, "--archive=" + mar });
        assertTrue(mar.length() > 0);

        ByteArrayOutputStream shown = new ByteArrayOutputStream();
        PrintStream out = System.out;
        System.setOut(new PrintStream(shown, true, "UTF-8"));
        try {
            MarMaker.setDoNotSystemExit(true);
            MarMaker.main(new String[] { "--show=" + mar });
        } finally {
            System.setOut(out);
        }
        String info = shown.toString("UTF-8");
        assertTrue(info.contains("<PrimaryAsset>Tests/run-sample.tst</PrimaryAsset>"), info);
        assertTrue(info.contains("<LISA_SOURCE_PROJ_ROOT>"), info);
    }

    @Test
    void createsArchivesFromTheShortSourceDirOption(@TempDir File dir) throws Exception {
        Project project = ProjectManager.createNewProject("P", dir.getPath());
        File tests = new File(ProjectManager.getTestsPath(project));
        File tst = new File(tests, "run-sample.tst");
        Files.copy(new File(TestEvent.class.getResource("run-sample.tst").toURI()).toPath(), tst.toPath());
        TestMariBuilder.newBuilder().testCase(tst.getPath()).configFile(project.getDefaultConfigFile())
                .stagingDoc(TestRunnerConfiguration.DEFAULT_STAGING_DOCUMENT).build().save(new File(tests, "run-sample.mari"));
        File out = new File(dir, "out");
        out.mkdir();

        MarMaker.setDoNotSystemExit(true);
        MarMaker.main(new String[] { "-c", "-s", tests.getPath(), "-t", out.getPath() });
        assertTrue(new File(out, "run-sample.mar").length() > 0);
    }
}
