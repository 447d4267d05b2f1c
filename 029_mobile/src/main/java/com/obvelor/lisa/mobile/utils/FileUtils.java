/*
 * Static file helpers for the mobile code: recursive copy and delete of files and directory trees,
 * reading app info from Android and iOS packages chosen by file extension, OS-dependent cleaning
 * of file names, and building and normalising paths. copy and delete call themselves for each
 * directory child, and both report failures as FileException carrying the file and a message
 * formatted from the ERR_ constants. No state is kept between calls; the only shared object is the
 * EMPTY_INFO map.
 */
package com.obvelor.lisa.mobile.utils;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.mobile.android.apk.ApkInfoSource;
import com.obvelor.lisa.mobile.ios.IosConstants;
import com.obvelor.lisa.mobile.ios.app.AppDirInfoSource;
import com.obvelor.lisa.mobile.ios.app.AppZipInfoSource;
import com.obvelor.lisa.mobile.ios.ipa.IpaInfoSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class FileUtils implements IosConstants {

	/**
	 * Entries with these exact names are skipped at every level of a directory copy; the match is
	 * case-sensitive.
	 */
	private static final String[] DO_NOT_COPY = {"$RECYCLE.BIN", ".DS_Store"};
	private static final char[] ILLEGAL_CHARS_LINUX = {'/'};
	private static final char[] ILLEGAL_CHARS_OSX = {'/'};
	/**
	 * Each of these characters is replaced by ILLEGAL_SUBSTITUTION in getSafeFileName when running
	 * on Windows.
	 */
	private static final char[] ILLEGAL_CHARS_WINDOWS = {'/', '?', '<', '>', '\\', ':', '*', '|', '"'};
	private static final char ILLEGAL_SUBSTITUTION = '_';
	/**
	 * Shared result for unrecognised extensions; put and putAll throw, so a caller cannot add
	 * entries to the one map handed to every such caller.
	 */
	private static final Map<String, Object> EMPTY_INFO = new HashMap<String, Object>() {

		private static final long serialVersionUID = 2394550065318873568L;

		@Override
		public String put(String key, Object value) {
			throw new RuntimeException();
		}

		@Override
		public void putAll(Map<? extends String, ? extends Object> m) {
			throw new RuntimeException();
		}
	};

	// error messages

	@NonNls
	public static final String ERR_ARG_NULL_DESTINATION = Messages.getString("FileUtils.ErrArgNullDestination");
	@NonNls
	public static final String ERR_ARG_NULL_FILE = Messages.getString("FileUtils.ErrArgNullFile");
	@NonNls
	public static final String ERR_ARG_NULL_SOURCE = Messages.getString("FileUtils.ErrArgNullSource");
	@NonNls
	public static final String ERR_CANNOT_CREATE = Messages.getString("FileUtils.ErrCannotCreate");
	@NonNls
	public static final String ERR_CANNOT_DELETE = Messages.getString("FileUtils.ErrCannotDelete");
	@NonNls
	public static final String ERR_COPY = Messages.getString("FileUtils.ErrCopy");
	@NonNls
	public static final String ERR_DESTINATION_EXISTS = Messages.getString("FileUtils.ErrDestinationExists");
	@NonNls
	public static final String ERR_FILE_DOES_NOT_EXIST = Messages.getString("FileUtils.ErrFileDoesNotExist");
	@NonNls
	public static final String ERR_SOURCE_DOES_NOT_EXIST = Messages.getString("FileUtils.ErrSourceDoesNotExist");

	// file extension

	@NonNls
	public static final String EXT_APK = ".apk";
	@NonNls
	public static final String EXT_APP = ".app";
	@NonNls
	public static final String EXT_IPA = ".ipa";
	@NonNls
	public static final String EXT_MOBILEPROVISION = ".mobileprovision";
	@NonNls
	public static final String EXT_ZIP = ".zip";

	// file separator (platform neutral)

	@NonNls
	public static final String SEPARATOR = "/";
	public static final char SEPARATOR_CHAR = '/';

	public static void copy(File source, File target) throws FileException {
		AssertUtils.assertArgument(source != null, ERR_ARG_NULL_SOURCE);
		AssertUtils.assertArgument(target != null, ERR_ARG_NULL_DESTINATION);

		// An equal source and target return without error instead of reaching the
		// destination-exists check.
		if (source.equals(target)) {
			return;
		}

		// Fails before the target is touched.
		AssertUtils.assertFile(source, source.exists(), MessageFormat.format(ERR_SOURCE_DOES_NOT_EXIST, source.getAbsolutePath()));

		try {
			if (source.isFile()) {
				if (!target.exists()) {
					// createNewFile returns false if the file appeared between the exists check
					// and this call.
					if (!target.createNewFile()) {
						throw new FileException(target, MessageFormat.format(ERR_CANNOT_CREATE, target.getAbsoluteFile()));
					}

					try (FileInputStream sourceStream = new FileInputStream(source);
							 FileOutputStream targetStream = new FileOutputStream(target);
							 FileChannel sourceChannel = sourceStream.getChannel();
							 FileChannel targetChannel = targetStream.getChannel()) {
						// transferTo may move fewer bytes than requested, so it is repeated until all bytes are moved.
						long size = sourceChannel.size();
						long position = 0;
						while (position < size) {
							long moved = sourceChannel.transferTo(position, size - position, targetChannel);
							// Stops rather than looping when a transfer makes no progress.
							if (moved <= 0) {
								break;
							}
							position += moved;
						}
					} catch (Exception ex) {
						// Any failure, including runtime ones from the channels, becomes an
						// IOException so the outer catch turns it into a FileException.
						throw new IOException(ex);
					}

					// Permission flags and modification time come from the source; the boolean
					// results are ignored, so a failure here does not fail the copy.
					target.setExecutable(source.canExecute());
					target.setWritable(source.canWrite());
					target.setReadable(source.canRead());
					target.setLastModified(source.lastModified());
				} else if (target.isFile()) {
					throw new FileException(target, MessageFormat.format(ERR_DESTINATION_EXISTS, target.getAbsolutePath()));
				} else if (target.isDirectory()) {
					// An existing directory target means copy into it: copying a.txt to out gives
					// out/a.txt, and the recursive call takes the new-file branch.
					File nestedTarget = new File(target, source.getName());

					if (nestedTarget.exists()) {
						throw new FileException(target, MessageFormat.format(ERR_DESTINATION_EXISTS, target.getAbsoluteFile()));
					}

					copy(source, nestedTarget);
				}
			} else if (source.isDirectory()) {
				// A directory cannot be copied onto an existing file.
				if (target.isFile()) {
					throw new FileException(target, MessageFormat.format(ERR_CANNOT_CREATE, target.getAbsoluteFile()));
				} else if (!target.exists() && !target.mkdirs()) {
					throw new FileException(target, MessageFormat.format(ERR_CANNOT_CREATE, target.getAbsoluteFile()));
				} else if (target.isDirectory()) {
					// Children are copied one at a time, so a later clash aborts with earlier
					// children already copied.
					for (File child : source.listFiles()) {
						boolean ignore = false;

						for (String doNotCopy : DO_NOT_COPY) {
							if (doNotCopy.equals(child.getName())) {
								ignore = true;
								break;
							}
						}

						if (ignore) {
							continue;
						}

						File targetChild = new File(target, child.getName());

						if (targetChild.exists()) {
							throw new FileException(target, MessageFormat.format(ERR_DESTINATION_EXISTS, targetChild.getAbsoluteFile()));
						}

						// Child directories are created up front, so the recursive call finds an
						// existing directory and goes straight to copying its contents.
						if (child.isDirectory() && !targetChild.mkdirs()) {
							throw new FileException(targetChild, MessageFormat.format(ERR_CANNOT_CREATE, targetChild.getAbsoluteFile()));
						}

						copy(child, targetChild);
					}
				}
			}
		} catch (IOException ex) {
			throw new FileException(source, MessageFormat.format(ERR_COPY, source.getAbsolutePath(), target.getAbsolutePath()), ex);
		}
	}

	/**
	 * A missing file is a no-op, so deleting twice succeeds.
	 */
	public static void delete(File file) throws FileException {
		AssertUtils.assertArgument(file != null, ERR_ARG_NULL_FILE);

		if (!file.exists()) {
			return;
		}

		//
		// if it is a directory then delete recursively
		//

		if (file.isDirectory()) {
			// Children go first because File.delete only removes an empty directory.
			for (File f : file.listFiles()) {
				delete(f);
			}
		}

		if (!file.delete()) {
			throw new FileException(file, MessageFormat.format(ERR_CANNOT_DELETE, file.getAbsolutePath()));
		}
	}

	/**
	 * Extract info from an iOS or an Android application.
	 *
	 * @param file The application.
	 * @return The application info or an empty map.
	 */
	public static Map<String, Object> getApplicationInfo(File file) throws FileException {
		AssertUtils.assertArgument(file != null, ERR_ARG_NULL_FILE);
		AssertUtils.assertFile(file, file.exists(), MessageFormat.format(ERR_FILE_DOES_NOT_EXIST, file.getAbsolutePath()));

		// Returned unchanged when no extension matches.
		Map<String, Object> info = EMPTY_INFO;

		// Matching is a case-sensitive name suffix, so "App.APK" matches nothing and yields
		// EMPTY_INFO.
		if (file.getName().endsWith(EXT_APK)) {
			info = ApkInfoSource.INSTANCE.extract(file);
		} else if (file.getName().endsWith(EXT_ZIP)) {
			info = AppZipInfoSource.INSTANCE.extract(file);
		} else if (file.getName().endsWith(EXT_IPA)) {
			info = IpaInfoSource.INSTANCE.extract(file);
		} else if (file.getName().endsWith(EXT_APP)) {
			info = AppDirInfoSource.INSTANCE.extract(file);
		}

		return info;
	}

	/**
	 * Makes a name usable as a file name on the current OS by replacing its illegal characters
	 * with '_', then renaming "." and ".." and, on Windows, a trailing dot.
	 */
	public static String getSafeFileName(String name) {
		char[] illegal = null;

		if (OsUtils.isWindows()) {
			illegal = ILLEGAL_CHARS_WINDOWS;
		} else if (OsUtils.isMac()) {
			illegal = ILLEGAL_CHARS_OSX;
		} else if (OsUtils.isLinux()) {
			illegal = ILLEGAL_CHARS_LINUX;
		} else {
			// On an unrecognised OS no characters are replaced; only the dot rules below apply.
			illegal = new char[] {};
		}

		// Example on Windows: "a:b?." becomes "a_b_." here and then "a_b__" through the
		// trailing-dot rule.
		for (char c : illegal) {
			name = name.replace(c, ILLEGAL_SUBSTITUTION);
		}

		//
		// replaces "." by "_"
		//

		if (name.equals(".")) {
			name = "_";
		}

		//
		// replaces ".." by "__"
		//

		if (name.equals("..")) {
			name = "__";
		}

		//
		// on Windows a name cannot end with '.'
		//

		if (OsUtils.isWindows() && name.endsWith(".")) {
			// Example: "notes." becomes "notes_".
			name = name.substring(0, name.length() - 1) + '_';
		}

		return name;
	}

	/**
	 * True when a readable zip contains an entry ending in ".app/", such as "Payload/My.app/"; a
	 * null, missing, non-file or unreadable zip gives false.
	 */
	public static boolean isZippedIosApp(File zipFile) {
		if ((zipFile == null) || !zipFile.exists() || !zipFile.isFile()) {
			return false;
		}

		boolean result = false;

		try {
			for (String entry : ZipUtils.listEntries(zipFile)) {
				if (entry.endsWith(EXT_APP + "/")) {
					result = true;
					break;
				}
			}
		} catch (FileException ex) {
			//
			// return false if we cannot read the file
			//
		}

		return result;
	}

	/**
	 * Appends each element as a child in turn: newFile(dir, "a", "b") equals new File(new
	 * File(dir, "a"), "b"); with no elements the parent itself is returned.
	 */
	public static File newFile(File parent, String... path) {
		if (path == null || path.length == 0) {
			return parent;
		}

		return newFile(new File(parent, path[0]), Arrays.copyOfRange(path, 1, path.length));
	}

	/**
	 * At least one element is required; it becomes the root that the remaining elements are
	 * appended to.
	 */
	public static File newFile(String... path) {
		if (path == null || path.length == 0) {
			throw new IllegalArgumentException();
		}

		return newFile(new File(path[0]), Arrays.copyOfRange(path, 1, path.length));
	}

	/**
	 * Reads the length through the channel of an open stream, so a file that cannot be opened
	 * throws IOException.
	 */
	public static long size(File file) throws IOException {
		try (FileInputStream stream = new FileInputStream(file)) {
			return stream.getChannel().size();
		}
	}

	public static String toPlatformNeutral(String path) {
		AssertUtils.assertArgument(!StringUtils.isEmpty(path), "The path parameter cannot be empty");

		// Both the platform separator and '\\' become '/', so "a\\b" gives "a/b" on any OS.
		path = path.replace(File.separatorChar, SEPARATOR_CHAR);
		path = path.replace('\\', SEPARATOR_CHAR);
		path = path.replace('/', SEPARATOR_CHAR);
		return path;
	}

}
