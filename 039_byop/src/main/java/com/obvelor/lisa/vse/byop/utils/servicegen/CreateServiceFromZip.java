/*
 * Turns a recording-session zip into a RecordingSessionConfig, using a sibling ".lock" file so
 * that only one caller works on a given zip. The zip is opened as a file system and three things
 * are looked up in it: serviceProperties.xml at the root, the first directory RRPairUtils accepts
 * as an RR-pair directory, and a top-level *.vrs file. These are handed to
 * RecordingSessionConfigBuilder, and the built config goes to a ServiceImageCreator. The blocking
 * create() methods clean up themselves. The Task path, call(), leaves cleanup to the completer
 * returned by getCompleter().
 */
package com.obvelor.lisa.vse.byop.utils.servicegen;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.concurrent.Task;
import com.obvelor.lisa.concurrent.TaskCompleter;
import com.obvelor.lisa.coordinator.VirtualServiceEnvironment;
import com.obvelor.lisa.vse.stateful.protocol.rrpairs.RRPairUtils;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * A common task implementation used for generating a Service from a zip file
 * 
 */
public class CreateServiceFromZip extends Task<Path> {

	private final static Logger log = LoggerFactory.getLogger(CreateServiceFromZip.class);
	private final Path zip;
	/**
	 * Stays null unless the two-argument constructor is used; it is passed to the config builder
	 * as its VSE either way.
	 */
	private VirtualServiceEnvironment optionalVSE;

	/**
	 * @param zip the path to the recording session zip file to turn into a
	 *            service
	 */
	public CreateServiceFromZip(Path zip) {
		this.zip = zip;
	}

	public CreateServiceFromZip(Path zip, VirtualServiceEnvironment vse) {
		this(zip);
		this.optionalVSE = vse;
	}

	/**
	 * Blocking call that creates the service without deleting the zip.
	 * 
	 * @return the newly created config, or null if the zip was already processed
	 * @throws Exception
	 */
	public RecordingSessionConfig create() throws Exception {
		return create(false);
	}

	/**
	 * Returns null when the zip is gone or another caller holds its lock. Otherwise the lock taken
	 * inside zipAlreadyProcessed is released on both outcomes. On failure the zip is kept so a
	 * later attempt can retry, and the exception is rethrown. On success the zip is deleted only
	 * when deleteZipOnCompletion is true.
	 */
	public RecordingSessionConfig create(boolean deleteZipOnCompletion) throws Exception {
		log.trace("Attempting to create service from {}", zip);
		if (zipAlreadyProcessed()) {
			return null;
		} else {
			log.debug("Creating service from {}", zip);
			RecordingSessionConfig config;
			try {
				config = createServiceFromZip();
			} catch (Exception e) {
				cleanup(false);
				throw e;
			}
			log.trace("Service created.  Cleaning up.");
			cleanup(deleteZipOnCompletion);
			log.trace("Done.");
			return config;
		}
	}

	/**
	 * @return a completer that will clean up after the result of this task is used.
	 */
	public TaskCompleter<? extends Task<Path>, Path> getCompleter() {
		// The completer receives the zip path that call() returned, but cleanup acts on this
		// instance's own zip and deletes both the zip and its lock. handleFailure only logs and
		// does not call cleanup.
		return new TaskCompleter<Task<Path>, Path>(this) {

			@Override
			protected void complete(Path path) {
				log.trace("Cleanup up after creating the service for {}", path);
				CreateServiceFromZip.this.cleanup(true);
				log.trace("Done.");
			}

			protected void handleFailure(Throwable throwable) {
				log.error(throwable.getMessage(), throwable);
			}
		};
	}

	/**
	 * Zip deletion and lock deletion share one try, so an IOException while deleting the zip skips
	 * the lock deletion and leaves only a debug log.
	 */
	private void cleanup(boolean deleteZip) {
		log.trace("Cleaning up. Delete zip? {}", deleteZip);
		try {
			if (deleteZip) {
				log.trace("Deleting zip {}.", zip);
			}
			if (deleteZip) {
				Files.deleteIfExists(zip);
			}
			log.trace("Deleting lock file.");
			Files.deleteIfExists(getLockFile(zip));
			log.trace("Done cleaning.");
		} catch (IOException ignore) {
			// Couldn't delete, yet. Shrug.
			log.debug(ignore.getMessage(), ignore);
		}
	}

	/**
	 * Unlike create(), this leaves the lock file in place on both success and exception. Success
	 * returns the zip path as the task result, and a null result means the zip was missing or
	 * already locked.
	 */
	@Override
	public Path call() throws Exception {
		log.trace("Create from zip task ({}) called for {}", this, zip);
		// do the check here
		if (zipAlreadyProcessed()) {
			// bail
			return null;
		} else {
			log.debug("Creating service from zip: {}", zip);
			createServiceFromZip();
			log.trace("Service created.");
			return zip;
		}
	}

	/**
	 * Has a side effect: when it returns false, tryLock has just created the lock file, so the
	 * caller now owns it and must call cleanup. If the zip does not exist, no lock is attempted.
	 */
	private boolean zipAlreadyProcessed() {
		log.trace("Checking to see if this zip has already been processed.");
		boolean exists = Files.exists(zip);
		log.trace("Zip exists? {}", exists);
		boolean locked = exists && !tryLock();
		log.trace("Locked? {}", locked);
		// either it no longer exists, so someone processed it
		// or someone has locked it, so they're doing the work
		return !exists || locked;
	}

	/**
	 * Files.createFile fails atomically when the file already exists, which makes lock creation a
	 * test-and-set between callers. Any IOException is treated as the lock being held.
	 */
	private boolean tryLock() {
		try {
			log.trace("Attempting to lock.");
			Files.createFile(getLockFile(zip));
			log.trace("Locked.");
			return true;
		} catch (IOException e) {
			// resource exists, assume locked.
			log.trace("Couldn't lock.", e);
			return false;
		}
	}

	@NonNls
	private Path getLockFile(Path zip) {
		// For example, /in/rec1.zip gives /in/rec1.zip.lock in the same directory.
		return zip.resolveSibling(zip.getFileName() + ".lock");
	}

	private RecordingSessionConfig createServiceFromZip() throws Exception {
		log.trace("Building ServiceImageCreator.");
		ServiceImageCreator creator = buildServiceImageCreator();
		log.trace("Do the creation.");
		return creator.createService();
	}

	@NonNls
	private ServiceImageCreator buildServiceImageCreator() throws IOException, SAXException {
		log.trace("Attempting to open the zip");
		// The builder's build runs inside this try, so the session and VRS files are read while
		// the zip file system is still open.
		try (FileSystem zfs = FileSystems.newFileSystem(zip, (ClassLoader) null)) {
			log.trace("Fetching session file if any.");
			final Path sessionFile = getSessionFile(zfs);
			log.trace("Session file: {}", sessionFile);
			log.trace("Finding RR dir.");
			final Path rrDir = findRRDir(zfs.getPath("/"));
			log.trace("RR dir found: {}", rrDir);
			final Path vrsFile = findVRSfile(zfs);
			log.trace("VRS file : {}", vrsFile);
			return buildServiceImageCreatorFromFile(sessionFile, rrDir, vrsFile);
		}
	}

	private ServiceImageCreator buildServiceImageCreatorFromFile(final Path sessionFile, final Path rrDir,
	        final Path vrsFile) throws IOException, SAXException {
		log.trace("Building ServiceImageCreator using config builder. VSE: {}", this.optionalVSE);
		final RecordingSessionConfigBuilder builder = RecordingSessionConfigBuilder.newBuilder(rrDir).vse(optionalVSE)
		        .sessionFile(sessionFile).vrs(vrsFile);
		return new ServiceImageCreator(builder.build());
	}

	@NonNls
	private Path getSessionFile(FileSystem zfs) throws IOException {
		Path sessionFile = zfs.getPath("/serviceProperties.xml");
		return (Files.isReadable(sessionFile)) ? sessionFile : null;
	}

	private Path findVRSfile(FileSystem zfs) throws IOException {
		Path folder = zfs.getPath("/");
		// The glob is applied only to entries directly under the zip root and does not search
		// subdirectories.
		Path vrsFile = findFirstMatchingFileFolder(folder, "*.vrs");
		return (vrsFile != null && Files.isReadable(vrsFile)) ? vrsFile : null;
	}

	private Path findFirstMatchingFileFolder(Path tempDir, String globPattern) throws IOException {
		try (DirectoryStream<Path> vrsFiles = Files.newDirectoryStream(tempDir, globPattern);) {
			Iterator<Path> vrsIt = vrsFiles.iterator();
			if (!vrsIt.hasNext()) {
				return null;
			}
			return vrsIt.next();
		}
	}

	/**
	 * The zip root is tested first. Otherwise a depth-first walk returns the first directory that
	 * qualifies, or null if none does.
	 */
	private Path findRRDir(Path root) throws IOException {
		if (RRPairUtils.isValidRRPairDir(root)) {
			return root;
		} else {
			FirstRRDirFinder finder = new FirstRRDirFinder();
			Files.walkFileTree(root, finder);
			return finder.found();
		}
	}

	/**
	 * Stops the walk with TERMINATE at the first qualifying directory, so found holds that
	 * directory or stays null.
	 */
	private static class FirstRRDirFinder extends SimpleFileVisitor<Path> {
		private Path found;

		Path found() {
			return found;
		}

		@Override
		public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
			if (RRPairUtils.isValidRRPairDir(dir)) {
				found = dir;
				return FileVisitResult.TERMINATE;
			} else {
				return super.preVisitDirectory(dir, attrs);
			}
		}
	}

	public Path getZip() {
		return zip;
	}

}
