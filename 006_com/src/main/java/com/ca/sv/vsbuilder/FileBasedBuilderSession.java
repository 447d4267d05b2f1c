package com.ca.sv.vsbuilder;

import com.ca.lisa.core.json.LisaJSON;
import com.google.common.base.Preconditions;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.model.mar.ModelArchive;
import com.obvelor.lisa.model.mar.ModelArchiveUtils;
import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.lisa.repo.ProjectUtils;
import com.obvelor.lisa.test.Configuration;
import com.obvelor.lisa.test.Project;
import com.obvelor.lisa.vse.stateful.protocol.UnsupportedProtocolException;
import com.obvelor.util.StrUtil;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.List;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;

/**
 * This interface is part of the mechanism by which we store VSBuilder Sessions, persisting them to disk
 * in a per-session directory under a catalog directory.
 */
interface FileBasedBuilderSession<T extends FileBasedBuilderSession> extends DestroyableSession {

  /**
   * Session files are named after the project with this extension; findExistingSessionFileOnDisk
   * looks for exactly that name.
   */
  @NonNls
  String BUILDER_SESSION_EXT = ".vr2";

  /**
   * Both arguments are required; the session directory is catalogDir resolved against sessionId.
   */
  static FileBasedBuilderSessionBuilder builder(final String sessionId, final Path catalogDir) {
    Preconditions.checkNotNull(sessionId);
    Preconditions.checkNotNull(catalogDir);

    return new FileBasedBuilderSessionBuilder(sessionId, catalogDir);
  }

  /**
   * Updates the current session's project files to reflect those given by the mar bytes, requiring that the name
   * and protocol handlers match those already in the given session object.
   *
   * @param marBytes   The bytes of the MAR file to use.
   */
  default void updateSessionFromMar(final byte[] marBytes) throws IOException {
    final Path projRoot = getProject().getProjectDirPath();
    // The MAR is unpacked into a sibling "mar-update" session under the same catalog directory, so
    // it never touches this session's own directory until files are copied over.
    final T session = builder("mar-update", projRoot.getParent()).loadFromMar(marBytes).build(getTypeInit());
    try {
      if (!session.getName().equals(getName())) {
        throw new IOException("VS name from MAR doesn't match the Builder Session name.");
      }

      final List<VSTrafficHandler> incomingHandlers = session.getTrafficHandlers();
      final List<VSTrafficHandler> existingHandlers = getTrafficHandlers();
      // Handlers must match one-to-one by position and exact class, not by subtype; a size
      // mismatch fails without comparing classes.
      boolean match = (incomingHandlers.size() == existingHandlers.size());
      if (match) {
        for (int i = 0; i < existingHandlers.size(); ++i) {
          if (existingHandlers.get(i).getClass() != incomingHandlers.get(i).getClass()) {
            match = false;
            break;
          }

          // Resources are released only for pairs whose classes matched; after a mismatch the loop
          // stops and the remaining pairs are left untouched.
          existingHandlers.get(i).cleanupResources();
          incomingHandlers.get(i).cleanupResources();
        }
      }
      if (!match) {
        throw new IOException("Protocols used in MAR don't match those the Builder Session.");
      }

      final Path incomingProjRoot = session.getProject().getProjectDirPath();
      // Existing files not present in the MAR are kept; only files the MAR supplies are
      // overwritten.
      Files.walkFileTree(incomingProjRoot, new SimpleFileVisitor<Path>() {
        @Override
        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
          // Copy every file except lisa.project into the existing project, overwriting what is there.
          if (!file.getFileName().toString().equals("lisa.project")) {
            final Path rel = incomingProjRoot.relativize(file);
            final Path newPath = projRoot.resolve(rel);
            Files.createDirectories(newPath.getParent());
            Files.copy(file, newPath, StandardCopyOption.REPLACE_EXISTING);
          }
          return FileVisitResult.CONTINUE;
        }
      });

      // Check for valid regeneration conditions
      for (int i = 0; i < existingHandlers.size(); ++i) {
        // Any transport with zero raw transactions clears regeneration capability; this never sets
        // it back to true.
        if (getRawTransactionCount(i) == 0) {
          setRegenCapable(false);
        }
      }
    }
    finally {
      // The temporary "mar-update" session is destroyed even when validation or copying throws.
      session.destroy();
    }
  }

  /**
   * Collects where a session comes from; the last load method called decides, and with none called
   * the session is loaded from disk and a missing one fails.
   */
  static class FileBasedBuilderSessionBuilder {
    private boolean nullForMissing = false;
    private String sessionId;
    private Path catalogDir;
    private LisaJSON initialConfig;
    private byte[] marBytes;

    private FileBasedBuilderSessionBuilder(final String sessionId, final Path catalogDir) {
      this.sessionId = sessionId;
      this.catalogDir = catalogDir;
    }

    /**
     * For the builder.  Load the session from an existing file on disk, but return null if the session can't be found.
     *
     * @return The builder with the loading mechanism set.
     */
    FileBasedBuilderSessionBuilder loadFromDiskOrNull() {
      // Resets config and MAR first, then turns on the null-for-missing mode; the order matters
      // because loadFromDiskOrFail clears that flag.
      loadFromDiskOrFail();
      nullForMissing = true;
      return this;
    }

    /**
     * For the builder.  Load the session from an existing file on disk and throw an exception if the session can't be found.
     *
     * @return The builder with the loading mechanism set.
     */
    FileBasedBuilderSessionBuilder loadFromDiskOrFail() {
      initialConfig = null;
      marBytes = null;
      nullForMissing = false;
      return this;
    }


    /**
     * For the builder.  Load the builder session from an initial configuration.  If it exists on disk loading from a MAR, it'll be ignored.
     *
     * @param initialConfig The configuration to use.
     * @return The builder with the loading mechanism set.
     */
    FileBasedBuilderSessionBuilder loadFromConfig(final LisaJSON initialConfig) {
      // nullForMissing is left as it was; it only matters when loading from disk.
      this.initialConfig = initialConfig;
      marBytes = null;
      return this;
    }

    /**
     * For the builder.  Load the builder session from a MAR.  If the artifact exists on disk, it'll be used instead of the MAR.
     *
     * @param marBytes The bytes of the MAR file to use.
     * @return The builder with the loading mechanism set.
     */
    FileBasedBuilderSessionBuilder loadFromMar(final byte[] marBytes) {
      this.initialConfig = null;
      this.marBytes = marBytes;
      return this;
    }

    /**
     * Precedence is initial config, then MAR, then disk. Returns null only in disk mode with
     * nullForMissing set and no project found.
     */
    public <T extends FileBasedBuilderSession> T build(final BuilderSessionInit<T> creator) throws IOException {
      DestroyableSession session = null;
      Path sessionFile = null;

      Project proj = null;
      if (initialConfig != null) {      // We were given an initial config.  Create the session from that.
        session = buildFromConfig();
      }
      else if (marBytes != null) {      // We were given a MAR.  Create the session from that.
        proj = extractAndPrepMar();
        // A session file already in the unpacked project wins over converting the MAR, leaving
        // session null and passing only the file on.
        sessionFile = findExistingSessionFileOnDisk(proj);
        if (sessionFile == null) {
          session = buildSessionFromMarProject(proj);
        }
      }
      else {
        // We were instructed to load from disk.  If we need to throw, we will.
        proj = locateProject();
        if (proj == null) {
          return null;
        }

        sessionFile = loadFileFromDisk(proj);
      }

      // On the MAR path, conversion either succeeds or throws, so this mainly guards a future path
      // leaving both unset.
      if (session == null && sessionFile == null) {
        throw new IOException("Couldn't find an existing session for session ID " + sessionId + " and no initial config was given to create one");
      }
      T newSession = creator.makeSession(session, sessionFile, proj);

      // If we created with a MAR and any transport protocol has no raw transactions, then we're not regen capable
      for (int i = 0; i < newSession.getTransportProtocolCount(); ++i) {
        // marBytes stays set after build, so this check applies to every session created from a
        // MAR.
        if (marBytes != null && newSession.getRawTransactionCount(i) == 0) {
          newSession.setRegenCapable(false);
        }
      }

      return newSession;
    }

    private DestroyableSession buildFromConfig() throws IOException  {
      final Path builderSessionDir = getBuilderSessionDir();
      Files.createDirectories(builderSessionDir);

      // The project directory is created lazily, named by the session once it knows its name.
      return new VSBuilderSessionImpl(initialConfig, name -> {
        final Path projectDir = builderSessionDir.resolve(name);
        return ProjectManager.createNewProjectFromDir(projectDir.toString(), false);
      });
    }

    private DestroyableSession buildSessionFromMarProject(final Project proj) throws IOException {
      DestroyableSession session = null;
      try {
        session = VSBuilderSessionConverter.getInstance(proj, proj.getName()).createBuilderSession(ProjectUtils.createTestExec(proj));
      }
      catch (UnsupportedProtocolException e) {
        // Something in the MAR cannot be handled.  Wipe the file system.
        FileUtils.deleteDirectory(getBuilderSessionDir().toFile());
      }
      if (session == null) {
        throw new IOException("Tried to load BuilderSession from MAR, but couldn't find any valid artifacts to build from");
      }

      return session;
    }

    private Project extractAndPrepMar() throws IOException {
      final Path builderSessionDir = getBuilderSessionDir();
      Files.createDirectories(builderSessionDir);
      ModelArchive mar = extractModelArchive(builderSessionDir);
      String vsFileName = getVsNameFromMar(mar);
      return getConfiguredProjectFromMar(builderSessionDir, mar, vsFileName);
    }

    private ModelArchive extractModelArchive(Path builderSessionDir) throws IOException {
      // Both a null and a zero-length array are rejected, as is an archive with no entries.
      if (marBytes == null || marBytes.length == 0) {
        throw new IOException("Invalid MAR file");
      }
      ModelArchive mar = new ModelArchive(marBytes);

      String[] marEntries = mar.getEntryNames();
      if (marEntries == null || marEntries.length == 0) {
        throw new IOException("Invalid MAR file");
      }

      mar.extractTo(builderSessionDir.toFile());
      return mar;
    }

    private String getVsNameFromMar(ModelArchive mar) throws IOException {
      // No vs asset name?
      String vsFile = mar.getMARInfo().getPrimaryAsset();
      if (StrUtil.isEmpty(vsFile)) {
        throw new IOException("Invalid MAR file. No VS found");
      }
      // If the primary asset is not a VSM file, then we have an invalid mar
      if (!vsFile.endsWith(".vsm")) {
        throw new IOException("Invalid MAR file. Not for VS primary asset");
      }
      final Path vsPath = Paths.get(vsFile);
      final String vsFileName = vsPath.getFileName().toString();
      // Strips the directory and the extension, e.g. "Project/VServices/myvs.vsm" becomes "myvs".
      return vsFileName.substring(0, vsFileName.lastIndexOf('.'));
    }

    private Project getConfiguredProjectFromMar(Path builderSessionDir, ModelArchive mar, String desiredName) throws IOException {
      // Try to load and configure the project after unzipping
      final Path projDir = builderSessionDir.resolve(mar.getMARInfo().getProjectRoot());
      final Path sessionRoot = builderSessionDir.toAbsolutePath().normalize();
      // Rejects a project root from the MAR that escapes the session directory, for example
      // through "..", before any project is loaded from it.
      if (!projDir.toAbsolutePath().normalize().startsWith(sessionRoot)) {
        throw new IOException("Invalid MAR file.  Project root is outside the session directory.");
      }
      Project project = ProjectManager.loadProject(projDir.toFile());
      if (project == null) {
        throw new IOException("Invalid MAR file.  Could not load project.");
      }
      setActiveConfigFromMar(project, mar);
      if (!project.getName().equals(desiredName)) {
        // The project is renamed to the VS name so that the session file lookup, which uses the
        // project name, finds "<vsname>.vr2".
        ProjectManager.renameProject(project, desiredName);
      }
      return project;
    }

    private static void setActiveConfigFromMar(Project vsProject, ModelArchive mar) {
      String config = mar.getMARInfo().getDeploymentParameter("Configuration");
      // With no "Configuration" deployment parameter the project keeps its default active config.
      if (!StrUtil.isEmpty(config)) {
        config = ModelArchiveUtils.asFileName(vsProject.getProjectDir().getPath(), config);
        vsProject.setActiveConfig(Configuration.loadConfig(vsProject.getProjectDir().getPath(), config, null));
      }
    }

    private Project locateProject() throws IOException {
      final Path builderSessionDir = getBuilderSessionDir();

      final String failureMsg;
      if (Files.isDirectory(builderSessionDir)) {
        final Path projDir = findExistingProjDir(builderSessionDir);

        if (projDir != null) {
          return ProjectManager.loadProject(projDir.toFile());
        }
        failureMsg = "no project was found in session directory";
      }
      else {
        failureMsg = "couldn't find expected directory";
      }

      // Both failure reasons, a missing directory or no project inside it, give null in this mode.
      if (nullForMissing) {
        return null;
      }

      throw new IOException("Tried to load existing BuilderSession from disk, but " + failureMsg + ": " + builderSessionDir);
    }

    private Path loadFileFromDisk(final Project proj) throws IOException {
      final Path sessionFile = findExistingSessionFileOnDisk(proj);
      if (sessionFile != null) {
        return sessionFile;
      }

      throw new IOException("Tried to load existing BuilderSession from disk, but " +
          "could not find valid session file in: " + proj.getAbsoluteProjectPath());
    }

    private Path findExistingProjDir(final Path builderSessionDir) throws IOException {
      // Depth 1 covers the session directory itself and its direct children; the first match in
      // directory order wins.
      try (Stream<Path> dir = Files.find(builderSessionDir, 1,
              (path, attrs) -> Files.isDirectory(path) && ProjectManager.isAProject(path.toFile()) != null)) {
        return dir.findFirst().orElse(null);
      }
    }

    private Path findExistingSessionFileOnDisk(final Project project) throws IOException {
      final String[] builderSessionFiles = ProjectManager.findFiles(project, project.getName() + BUILDER_SESSION_EXT);
      // If several files match, the first one returned is used.
      if (builderSessionFiles.length > 0) {
        return Paths.get(builderSessionFiles[0]);
      }
      return null;
    }

    private Path getBuilderSessionDir() {
      return catalogDir.resolve(sessionId);
    }
  }

  @FunctionalInterface
  interface BuilderSessionInit<T extends FileBasedBuilderSession> {
    T makeSession(DestroyableSession srcSession, Path sessionFile, Project project) throws IOException;
  }

  BuilderSessionInit<T> getTypeInit();
}
