package com.obvelor.lisa.repo;

import com.obvelor.lisa.test.Project;
import com.obvelor.util.StreamHelp;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Moves a project of the V1 layout into the V2 layout and rewrites the project relative paths
 * in its documents.
 */
public class ProjectMigrator {

    private static final Logger log = LoggerFactory.getLogger(ProjectMigrator.class);

    private static final Pattern DOC_PATH = Pattern.compile(
        "(\\{\\{LISA_(?:RELATIVE_)?PROJ_ROOT\\}\\}[/\\\\])(" + ProjectManager.STAGING_DOCS + "|" + ProjectManager.SUITES_DIR
            + "|" + ProjectManager.AUDIT_DOCS + "|" + "VServices)(?=[/\\\\])");

    private static final String[] TEXT_EXTENSIONS = { ProjectManager.TEST_FILE_EXTENSION, ProjectManager.SUITE_FILE_EXTENSION,
        ProjectManager.STAGING_DOC_FILE_EXTENSION, ProjectManager.MARI_FILE_EXTENSION, ProjectManager.CONFIG_FILE_EXTENSION,
        ProjectManager.VSM_FILE_EXTENSION };

    public static void migrate(Project project) {
        File root = project.getProjectDir();
        ProjectManager from = ProjectVersion.V1.getProjectManager();
        ProjectManager to = ProjectVersion.V2.getProjectManager();
        String[][] dirs = { { from.getStagingDocDir(), to.getStagingDocDir() }, { from.getSuiteDir(), to.getSuiteDir() },
            { from.getAuditDocDir(), to.getAuditDocDir() }, { from.getVSModelDir(), to.getVSModelDir() } };
        boolean[] renamed = new boolean[dirs.length];
        boolean moved = true;
        for (int i = 0; i < dirs.length && moved; i++) {
            renamed[i] = needsMove(new File(root, dirs[i][0]), new File(root, dirs[i][1]));
            moved = move(root, dirs[i][0], dirs[i][1]);
        }
        if (!moved) {
            for (int i = dirs.length - 1; i >= 0; i--) {
                if (renamed[i] && !move(root, dirs[i][1], dirs[i][0])) {
                    log.warn("Could not move " + dirs[i][1] + " back to " + dirs[i][0] + " in " + root);
                }
            }
            log.warn("Project " + root + " could not be moved to the layout " + ProjectVersion.V2 + ", it stays at "
                + ProjectVersion.V1);
            return;
        }
        rewritePaths(root);
        project.setVersion(ProjectVersion.V2);
        ProjectManager.setCurrentProjectVersion(ProjectVersion.V2);
        project.saveProject();
    }

    private static boolean move(File root, String fromDir, String toDir) {
        File src = new File(root, fromDir);
        File dest = new File(root, toDir);
        if (!needsMove(src, dest)) {
            return true;
        }
        dest.getParentFile().mkdirs();
        return src.renameTo(dest);
    }

    private static boolean needsMove(File src, File dest) {
        return src.isDirectory() && !dest.exists();
    }

    private static void rewritePaths(File dir) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File f : children) {
            if (f.isDirectory()) {
                rewritePaths(f);
                continue;
            }
            for (String ext : TEXT_EXTENSIONS) {
                if (f.getName().endsWith(ext)) {
                    rewriteFile(f);
                    break;
                }
            }
        }
    }

    private static void rewriteFile(File f) {
        try {
            String text = StreamHelp.readFileIntoString(f.getPath());
            Matcher m = DOC_PATH.matcher(text);
            StringBuffer sb = new StringBuffer();
            while (m.find()) {
                String name = m.group(2);
                String newDir = "VServices".equals(name) ? ProjectVersion.V2.getProjectManager().getVSModelDir()
                    : ProjectManager.TEST_DIR + "/" + name;
                m.appendReplacement(sb, Matcher.quoteReplacement(m.group(1) + newDir));
            }
            m.appendTail(sb);
            String result = sb.toString();
            if (!result.equals(text)) {
                StreamHelp.writeFileOfString(f.getPath(), result);
            }
        } catch (IOException e) {
            log.warn("Could not update the paths in " + f, e);
        }
    }
}
