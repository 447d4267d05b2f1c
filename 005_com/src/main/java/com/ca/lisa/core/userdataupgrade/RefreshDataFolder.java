package com.ca.lisa.core.userdataupgrade;

import com.obvelor.lisa.test.Environment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Responsible for refreshing the user's data directory of default LISA content.  This means setting LISA's default
 * Project directories, included (and allowed) example content and all default configuration files that exist
 * in the LISA installation.
 */
public class RefreshDataFolder {

    /**
     * logger
     */
    private static final Logger       LOGGER   = LoggerFactory.getLogger(RefreshDataFolder.class);

    /**
     * The prefix used when a content should be copied and renamed
     */
    public static final String COPIED_USER_CONFIG_CONTENT_PREFIX = "_";

    /**
     * Base name of the examples folder.  Resolve this to LISA_HOME or the app data directory to go to those top level
     * directory .
     */
    public static final String EXAMPLES_NAME = "examples";

    /**
     * Base name of the hotDeploy folder.  Resolve this to LISA_HOME or the app data directory to go to those
     * top level directory.
     */
    public static final String HOTDEPLOY_NAME = "hotDeploy";

    /**
     * base name of the projects folder.  Resolve this to LISA_HOME or the app data directory to go to those top level
     * directories.
     */
    public static final String PROJECTS_NAME = "Projects";

    /**
     * Base name of the lib folder.  Resolve this to the user data directory to go to the user's lib directory.
     */
    public static final String LIB_NAME = "lib";

    /**
     * Created once per instance and shared by every refresh method, which ask it for the project,
     * hotDeploy and configuration content sets.
     */
    private InstallerSpecificContent installerSpecificContent;

    /**
     * Creates a refresh processor, to assist a user's data directory with refreshing the default LISA data content
     * they may need.
     */
    public RefreshDataFolder() {
        this.installerSpecificContent = new InstallerSpecificContent();
    }

    /**
     * Refreshes all the default content to the user's data folder.
     * @see #refreshHotDeployFolder()
     * @see #refreshExamplesFolder()
     * @see #refreshProjectsFolder()
     * @see #refreshDefaultConfigurationFiles()
     * @see #copyAndRenameUserConfigurationFiles()
     * @see #refreshUserLibDirectory()
     * @return The set of paths to files that were refreshed in the user's data folder.  If no files were refreshed
     * the returned set will be empty.
     */
    public Set<Path> refreshAll() {
        // Every refresh step resolves its destination under the data directory, so without one
        // there is nowhere to copy to and nothing is attempted.
        if (Environment.getConfiguredDataDir() == null) {
            LOGGER.error("Can not refresh user's directory - user data directory does not exist!");
            // Each refresh step returns an empty set when skipped, so the combined result stays
            // empty rather than null.
            return Collections.EMPTY_SET;
        }

        // A TreeSet keeps the combined paths sorted and drops duplicates when two steps report the
        // same destination.
        Set<Path> refreshedPaths = new TreeSet<>();

        // Steps run in this order and each failure is logged inside its own step, so one failed
        // step never stops the ones after it.
        refreshedPaths.addAll(refreshProjectsFolder());
        refreshedPaths.addAll(refreshExamplesFolder());
        refreshedPaths.addAll(refreshHotDeployFolder());
        refreshedPaths.addAll(refreshDefaultConfigurationFiles());
        // Runs after the default configuration refresh; the renamed copies use the "_" prefix, so
        // they sit beside the refreshed originals rather than replacing them.
        refreshedPaths.addAll(copyAndRenameUserConfigurationFiles());
        refreshedPaths.addAll(refreshUserLibDirectory());

        return refreshedPaths;
    }

    /**
     * Refreshes the default content for LISA's hotDeploy content within the user's data folder.
     * @see #refreshAll()
     * @return The set of paths to files that were refreshed in the user's data folder.  If no files were refreshed
     * the returned set will be empty.
     */
    public Set<Path> refreshHotDeployFolder() {
        if (Environment.getConfiguredDataDir() == null) {
            LOGGER.error("Can not refresh user's Project directory - user data directory does not exist!");
            return Collections.EMPTY_SET;
        }

        String hotDeployFromInstall = Environment.getLisaHomeFile(HOTDEPLOY_NAME);
        String hotDeployFromUser = Environment.getAppDataDirFile(HOTDEPLOY_NAME);

        LOGGER.info("Refreshing user's default hotDeploy content ...");
        return doRefresh(hotDeployFromInstall, hotDeployFromUser, this.installerSpecificContent.getHotDeployContent());
    }

    /**
     * Refreshes the examples content to its default content within the user's data folder.
     * @see #refreshAll()
     * @return The set of paths to files that were refreshed in the user's data folder.  If no files were refreshed
     * the returned set will be empty.
     */
    public Set<Path> refreshExamplesFolder() {
        if (Environment.getConfiguredDataDir() == null) {
            LOGGER.error("Can not refresh user's examples directory - user data directory does not exist!");
            return Collections.EMPTY_SET;
        }

        String examplesFromInstall = Environment.getLisaHomeFile(EXAMPLES_NAME);
        String examplesFromUser = Environment.getAppDataDirFile(EXAMPLES_NAME);

        // Examples are copied as one whole tree: the only content entry is the install examples
        // directory itself, which lands directly on the user's examples directory.
        Set<Path> examplesContent =  Stream.of(Paths.get(examplesFromInstall)).collect(Collectors.toSet());

        LOGGER.info("Refreshing user's default examples content ...");
        return doRefresh(examplesFromInstall, examplesFromUser, examplesContent);
    }

    /**
     * Refresh all Projects directories to the user's data folder.
     * @see #refreshAll()
     * @return The set of paths to files that were refreshed in the user's data folder.  If no files were refreshed
     * the returned set will be empty.
     */
    public Set<Path> refreshProjectsFolder() {
        if (Environment.getConfiguredDataDir() == null) {
            LOGGER.error("Can not refresh user's Projects directory - user data directory does not exist!");
            return Collections.EMPTY_SET;
        }

        String projectsFromInstall = Environment.getLisaHomeFile(PROJECTS_NAME);
        String projectsFromUser = Environment.getAppDataDirFile(PROJECTS_NAME);

        LOGGER.info("Refreshing user's default projects ...");
        return doRefresh(projectsFromInstall, projectsFromUser, this.installerSpecificContent.getProjectFolderContent());
    }

    /**
     * Refresh all default configuration files from the installer to the user's configuration content.
     * @see #refreshAll()
     * @return The set of paths to files that were refreshed in the user's data folder.  If no files were refreshed
     * the returned set will be empty.
     */
    public Set<Path> refreshDefaultConfigurationFiles() {
        if (Environment.getConfiguredDataDir() == null) {
            LOGGER.error("Can not refresh user's configuration files - user data directory does not exist!");
            return Collections.EMPTY_SET;
        }

        // An empty name yields the base install directory, so configuration paths keep their
        // layout relative to the top of the installation.
        String lisaHome = Environment.getLisaHomeFile("");
        String userDataDir = Environment.getAppDataDirFile("");

        LOGGER.info("Refreshing user's default configuration content ...");
        return doRefresh(lisaHome, userDataDir, this.installerSpecificContent.getInstalledConfigurationContent());
    }

    /**
     * Copies and renames all user configuration files from the install's configuration files to the data directory.
     * @return The set of paths to the renamed copies in the user's data folder.  If nothing was copied the returned
     * set will be empty.
     */
    public Set<Path> copyAndRenameUserConfigurationFiles() {
        if (Environment.getConfiguredDataDir() == null) {
            LOGGER.error("Can not copy and rename user's configuration files from install directory - user data directory " +
                "does not exist!");
            return Collections.EMPTY_SET;
        }

        String lisaHome = Environment.getLisaHomeFile("");
        String userDataDir = Environment.getAppDataDirFile("");

        LOGGER.info("Refreshing user's default configuration content ...");
        // Same source, destination and copy as the default configuration refresh, except each
        // destination file name gets the "_" prefix, e.g. conf/a.xml becomes conf/_a.xml.
        return doRefresh(lisaHome,
                         userDataDir,
                         this.installerSpecificContent.getConfigContentToCopyAndRename(),
                         RefreshDataFolder::transformConfigContentDestPath);
    }

    /**
     * Refreshes the user's lib directory to the expected empty folder that is needed for the post-cp content.
     * @see #refreshAll()
     * @return The set of paths to files that were refreshed in the user's data folder.  If no files were refreshed
     * the returned set will be empty.
     */
    public Set<Path> refreshUserLibDirectory() {
        // Unlike the other steps this reads the configured data directory directly and builds the
        // lib path from it, not from the app data directory.
        String userDataDir = Environment.getConfiguredDataDir();

        if (userDataDir == null) {
            LOGGER.error("Can not check if the user's lib directory exists - user data directory does not exist!");
            return Collections.EMPTY_SET;
        }

        Path userLibPath = Paths.get(userDataDir, LIB_NAME);
        Set<Path> userLibPathSet = new TreeSet<>();
        File userLibAsFile = userLibPath.toFile();
        // An existing lib directory is left untouched and is not reported as refreshed; only a
        // newly created one appears in the result.
        if (!userLibAsFile.exists()) {
            LOGGER.info("Creating user's lib directory for post-classpath content ...");
            if (!userLibAsFile.mkdirs()) {
                LOGGER.error("Could not create the user's lib directory for post-classpath content.  Make sure its " +
                    "parent directory is writable");
            }
            else {
                userLibPathSet.add(userLibPath);
            }
        }
        return userLibPathSet;
    }

    private Set<Path> doRefresh(String installDir, String userDir, Set<Path> installedContent) {
        return doRefresh(installDir, userDir, installedContent, null);
    }

    /**
     * Refresh the installer's contents to the user's data directory.
     * @param installDir The location of the installed contents, typically a base directory such as LISA_HOME.  This must
     *  not be null or an exception will be thrown.
     * @param userDir The location of the user's data directory to find their files and refresh the appropriate files with.  This
     *  may be a full path according to the user's configuration.  This must not be null or an exception will be thrown.
     * @param installedContent The set of paths identifying the content within the installer's content to
     * copy to the user's data directory.
     * @param destPathTransformFn Optional function applied to each destination path before copying; may be null.
     * @return the set of paths to all the content that was refreshed.  If the refresh is skipped or fails, an empty
     * set is returned.
     */
    private Set<Path> doRefresh(String installDir, String userDir, Set<Path> installedContent, Function<Path, Path> destPathTransformFn) {
        Objects.requireNonNull(installDir, "Skipping a content refresh - the install directory was not specified");
        // This message carries a format placeholder that is never filled, so it appears literally
        // if the check fails.
        Objects.requireNonNull(userDir, "Skipping '%1$s' directory refresh - the user directory was not specified");

        // Stays empty whenever the copy is skipped or throws, so callers can always add the result
        // to a set without checking for null.
        Set<Path> refreshedPaths = Collections.EMPTY_SET;

        // Both paths are normalized before comparing, so "a/./b" and "a/b" count as the same
        // location.
        Path installPath = Paths.get(installDir).normalize();
        Path userPath = Paths.get(userDir).normalize();

        if (!Files.exists(installPath)) {
            LOGGER.error(String.format("Skipping a content refresh - the install directory '%s' does not exist", installPath));
        }
        else if (installPath.equals(userPath)) {
            LOGGER.error(String.format("Skipping a content refresh - the install and user directories are the same location '%s'", installPath));
        }
        else {
            try {
                // An IOException part way through discards the paths already copied; the result is
                // empty even if some files did land.
                refreshedPaths = UpgradeFileUtils.copyContent(installPath, installedContent, userPath, destPathTransformFn);
            } catch (IOException e) {
                LOGGER.error(String.format("Problem while attempting to refresh user's directory '%s' with filtered content from '%s'", userPath, installPath), e);
            }
        }

        return refreshedPaths;
    }

    /**
     * Transform the given path to its new destination path.  Config content will copy its contents, prefix a string to the
     * copied content, and paste it in the destination location, meaning that the content's file name must be prefixed
     * with a string value of _.
     * @param path The path to transform
     * @return The path to the renamed file.
     */
    public static Path transformConfigContentDestPath(Path path) {
        Path result = path;

        // A null path passes through unchanged; a path without a parent would fail on resolve.
        if (path != null) {
            String fileName = path.getFileName().toString();
            Path parent = path.getParent();
            result = parent.resolve(String.format("%s%s", COPIED_USER_CONFIG_CONTENT_PREFIX, fileName));
        }

        return result;
    }
}
