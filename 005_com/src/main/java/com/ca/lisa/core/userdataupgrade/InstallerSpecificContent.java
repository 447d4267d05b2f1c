package com.ca.lisa.core.userdataupgrade;

import com.obvelor.lisa.test.Environment;

import java.io.File;
import java.io.FileFilter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OBJECTIVES:
 * - To be a single place for defining all DevTest Installer specific content
 * - To provide methods for accessing this "Installer specific content" under the LISA home directory
 */

public class InstallerSpecificContent {
    private static final Logger LOGGER = LoggerFactory.getLogger(InstallerSpecificContent.class);

    //
    // Content placed by the installer under the LISA home directory
    //
    //  INSTALLED_CONFIG_CONTENT           - installed configuration files
    //  USER_EDITABLE_CONFIG_CONTENT       - configuration files the user may customise
    //  INSTALLED_PROJECTS                 - example projects in the Projects directory
    //


    public static final List<String> INSTALLED_CONFIG_CONTENT_NAMES = Arrays.asList("_local.properties");
    public static final List<String> USER_EDITABLE_CONFIG_CONTENT_NAMES = Arrays.asList("de-identify.xml", "logging.properties");
    public static final List<String> INSTALLED_PROJECTS_NAMES =
            Arrays.asList("Bank v5", "Bank v6", "Bank v8", "Cars v9");

    /**
     * Patterns matching the hot deploy content provided by the installer
     */
    private final List<FileSelectFilter> hotDeployPatterns =
            Arrays.asList(new FileSelectFilter("EncryptedCalculatorService.jar", FileSelectFilter.FileType.FILE),
                    new FileSelectFilter("itko-ejb3-examples-(.+)\\.jar", FileSelectFilter.FileType.FILE, true),
                    new FileSelectFilter("itko-example-dev-server-(.+)\\.ear", FileSelectFilter.FileType.FILE, true),
                    new FileSelectFilter("jbossall-client.jar", FileSelectFilter.FileType.FILE),
                    new FileSelectFilter("multitier.jar", FileSelectFilter.FileType.FILE),
                    new FileSelectFilter("readme.txt", FileSelectFilter.FileType.FILE),
                    new FileSelectFilter("SignedCalculatorService.jar", FileSelectFilter.FileType.FILE));

    /**
     * A file counts as installer hot deploy content if any one pattern matches its name.
     */
    private final FileFilter installedHotDeployContentFilter = (final File pathname) ->
            hotDeployPatterns.stream()
                    .anyMatch(item -> item.matches(pathname.toPath()));

    public InstallerSpecificContent() {
        // These fields are initialized before the constructor body runs, even though they are
        // declared further down. The paths come from the home directory, so each new instance
        // re-reads the Environment.
        INSTALLED_CONFIG_CONTENT_NAMES.forEach(content -> installedConfigContent.add(Paths.get(Environment.getLisaHomeFile(content))));
        USER_EDITABLE_CONFIG_CONTENT_NAMES.forEach(content -> configContentToCopyAndRename.add(Paths.get(Environment.getLisaHomeFile(content))));
        Path installedProjectsDir = Paths.get(Environment.getLisaHomeFile("Projects"));
        INSTALLED_PROJECTS_NAMES.forEach(projName -> installedProjects.add(installedProjectsDir.resolve(projName)));
    }

    /**
     * Answers the question "Based on the version of the Installer we are running, What items do we expect were
     * installed into App_Home at the time of the Installation?"
     *
     * @return installed hot deploy content files,
     * returns an empty set if no hotDeploy directory can be found
     */
    public Set<Path> getHotDeployContent() {

        // An immutable empty set is returned when there is no hotDeploy directory, so callers must
        // not add to the result.
        Set<Path> installedHotDeployContent = Collections.emptySet();
        final String hotDeployFromInstall = Environment.getLisaHomeFile("hotDeploy");
        final Path hdInstallPath = hotDeployFromInstall != null ? Paths.get(hotDeployFromInstall) : null;

        if (hdInstallPath != null && Files.exists(hdInstallPath) && Files.isDirectory(hdInstallPath)) {
            // The filter passed in here is the same one used by isHotDeployContent, so both agree
            // on what counts as installer content.
            installedHotDeployContent = UpgradeFileUtils.findContent(hdInstallPath, installedHotDeployContentFilter);
        } else {
            LOGGER.error("Can not determine installed hotDeploy directory contents - there is no LISA_HOME/hotDeploy directory");
        }
        return installedHotDeployContent;
    }

    /**
     * Tests if the given File is in the set of expected installed hot deploy content
     *
     * @param path file to test
     * @return True if the given file is installed hot deploy container
     */
    public boolean isHotDeployContent(final File path) {
        return installedHotDeployContentFilter.accept(path);
    }

    /**
     * The TreeSet keeps paths in sorted order, but the getters collect into a plain set, so that
     * order is not kept.
     */
    private final Set<Path> installedConfigContent = new TreeSet<>();
    /**
     * Answers the question "What configuration content do we expect the install to place into App_Home?"
     *
     * @return the existing configuration content expected to be provided by the installer
     */
    public Set<Path> getInstalledConfigurationContent() {
        // Missing entries are logged and left out on every call. Nothing is cached, so the check
        // runs against the file system each time.
        return installedConfigContent.stream()
            .filter(content -> {
                if (!Files.exists(content)) {
                    LOGGER.error(String.format("Couldn't find installed configuration content - %s", content.normalize()));
                    return false;
                }
                return true;
            })
            .collect(Collectors.toSet());
    }

    private final Set<Path> configContentToCopyAndRename = new TreeSet<>();
    /**
     * Answers the question "What configuration content do we expect the user to have in App_Home at the time of the
     * install, which the installer is going to copy into the user's data directory with the user's customised
     * content added to it?
     *
     * @return the existing configuration content to copy and rename
     */
    public Set<Path> getConfigContentToCopyAndRename() {
        return configContentToCopyAndRename.stream()
            .filter(content -> {
                if (!Files.exists(content)) {
                    LOGGER.error(String.format("Couldn't find configuration content to copy and rename - %s", content.normalize()));
                    return false;
                }
                return true;
            })
            .collect(Collectors.toSet());
    }

    private final Set<Path> installedProjects = new TreeSet<>();

    /**
     * Answers the question "Based on the version of the Installer we are running, What project folders do we expect
     * to be installed to App_Home/Projects at the time of the installation?"
     *
     * @return installed project content, returns an empty set if no project directory can be found
     */
    public Set<Path> getProjectFolderContent() {
        // An installed project that is missing, or is not a directory, is left out. Such projects
        // are therefore not excluded by findProjectFolders.
        return installedProjects.stream()
            .filter(project -> {
                if (!Files.exists(project)) {
                    LOGGER.error(String.format("Couldn't find installed project - %s", project.normalize()));
                    return false;
                }
                if (!Files.isDirectory(project)) {
                    LOGGER.error(String.format("Expected installed project is not a directory - %s", project.normalize()));
                    return false;
                }
                return true;
            })
            .collect(Collectors.toSet());
    }
}
