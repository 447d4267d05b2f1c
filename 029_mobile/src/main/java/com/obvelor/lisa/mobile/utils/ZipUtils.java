package com.obvelor.lisa.mobile.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * <p>Utilities to create, list and extract ZIP archives.</p>
 */
public class ZipUtils {
	
	private static final String ERR_INPUT_NULL;
	private static final String ERR_INPUT_MISSING;
	private static final String ERR_COMPRESSION_LEVEL;
	private static final String ERR_ROOT_CANNOT_COMPRESS;
	private static final String ERR_OUTPUT_NULL;
	private static final String ERR_OUTPUT_EXISTS;
	private static final String ERR_OUTPUT_FOLDER_CANNOT_CREATE;
	private static final String ERR_OUTPUT_FOLDER_READONLY;
	private static final String ERR_OUTPUT_CANNOT_CREATE;
	private static final String ERR_OUTPUT_CANNOT_ZIP;
	private static final String ERR_OUTPUT_CANNOT_CLOSE;
	
	private static final boolean DEBUG = false;
	/**
	 * Valid levels are 0 to 9; 9 gives the smallest output at the highest CPU cost.
	 */
	private static final int DEFAULT_LEVEL = 9; // best compression => slower

	static {
		ERR_INPUT_NULL = Messages.getString("ZipUtils.ErrInputNull"); //$NON-NLS-1$
		ERR_INPUT_MISSING = Messages.getString("ZipUtils.ErrInputMissing"); //$NON-NLS-1$
		ERR_COMPRESSION_LEVEL = Messages.getString("ZipUtils.ErrCompressionLevel"); //$NON-NLS-1$
		ERR_ROOT_CANNOT_COMPRESS = Messages.getString("ZipUtils.ErrRootCannotCompress"); //$NON-NLS-1$
		ERR_OUTPUT_NULL = Messages.getString("ZipUtils.ErrOutputNull"); //$NON-NLS-1$
		ERR_OUTPUT_EXISTS = Messages.getString("ZipUtils.ErrOutputExists"); //$NON-NLS-1$
		ERR_OUTPUT_FOLDER_CANNOT_CREATE = Messages.getString("ZipUtils.ErrOutputFolderCannotCreate"); //$NON-NLS-1$
		ERR_OUTPUT_FOLDER_READONLY = Messages.getString("ZipUtils.ErrOutputFolderReadOnly"); //$NON-NLS-1$
		ERR_OUTPUT_CANNOT_CREATE = Messages.getString("ZipUtils.ErrOutputCannotCreate"); //$NON-NLS-1$
		ERR_OUTPUT_CANNOT_ZIP = Messages.getString("ZipUtils.ErrOutputCannotZip"); //$NON-NLS-1$
		ERR_OUTPUT_CANNOT_CLOSE = Messages.getString("ZipUtils.ErrOutputCannotClose"); //$NON-NLS-1$
	}

	/**
	 * Compress input file/directory to a container with the same name
	 * and a ".zip" extension.
	 * 
	 * @param input
	 *            : The file/folder to be compressed.
	 * @throws FileException
	 */
	public static void compress(final File input) throws FileException {
		compress(input, DEFAULT_LEVEL);
	}
	
	/**
	 * Compress input file/directory to an output target file.
	 * 
	 * @param input
	 *            : The file/folder to be compressed.
	 * @param output
	 *            : The output target file.
	 * @throws FileException
	 */
	public static void compress(final File input, final File output) throws FileException {
		compress(input, DEFAULT_LEVEL, output);
	}
	
	/**
	 * Compress input file/directory to a container with the same name
	 * and a ".zip" extension.
	 * 
	 * @param input
	 *            : The file/folder to be compressed.
	 * @param level
	 *            : A compression level [0..9].
	 * @throws FileException
	 */
	public static void compress(final File input, final int level)
			throws FileException {
		// E.g. /data/app yields /data/app.zip beside the input.
		final File output = new File(input.getAbsolutePath() + ".zip");
		compress(input, level, output);
	}

	/**
	 * Compress input file/directory to an output target file using a specific
	 * compression level.
	 * 
	 * @param input
	 *            : The file/folder to be compressed.
	 * @param level
	 *            : A compression level [0..9].
	 * @param output
	 *            : The output target file.
	 * @throws FileException
	 */
	public static void compress(final File input, final int level,
			final File output) throws FileException {

		AssertUtils.assertFile(input, input != null, ERR_INPUT_NULL);
		// The null check above cannot prevent the NullPointerException here, because
		// input.exists() is evaluated before assertFile runs.
		AssertUtils.assertFile(input, input.exists(), ERR_INPUT_MISSING);
		// Entry names are made relative to the input's parent, so a filesystem root, which has no
		// parent, is rejected.
		AssertUtils.assertFile(input, input.getParentFile() != null,
				ERR_ROOT_CANNOT_COMPRESS);

		AssertUtils.assertArgument(level >= 0 && level <= 9,
				ERR_COMPRESSION_LEVEL);

		AssertUtils.assertFile(output, output != null, ERR_OUTPUT_NULL);
		AssertUtils.assertFile(output, output.getParentFile() != null,
				ERR_ROOT_CANNOT_COMPRESS);
		// An existing archive is never overwritten; the caller must delete it first.
		AssertUtils.assertFile(output, !output.exists(),
				MessageFormat.format(ERR_OUTPUT_EXISTS,
						output.getAbsolutePath()));

		if (!output.getParentFile().exists() && !(output.getParentFile().mkdirs())) {
			throw new FileException(output, ERR_OUTPUT_FOLDER_CANNOT_CREATE);
			
		}
		
		AssertUtils.assertFile(output, output.getParentFile().canWrite(),ERR_OUTPUT_FOLDER_READONLY);
		
		final FileOutputStream fos;
		final ZipOutputStream zos;
		
		try {
			fos = new FileOutputStream(output);
		} catch (FileNotFoundException e) {
			throw new FileException(output, ERR_OUTPUT_CANNOT_CREATE);			
		}
		
		zos = new ZipOutputStream(fos);
		zos.setLevel(level);
		
		// Stripping the parent path keeps the input's own name as the top-level entry, e.g.
		// /data/app/a.txt is stored as app/a.txt.
		final String baseFolderName = input.getParentFile().getAbsolutePath();
		
		FileException failure = null;
		try {
			compress(zos, input, baseFolderName);
		} catch (IOException e) {
			failure = new FileException(output, ERR_OUTPUT_CANNOT_ZIP, e);
			throw failure;
		} finally {
			try {
				// Closing zos writes the central directory and also closes fos; an exception from
				// close is attached to an earlier compression failure as suppressed.
				zos.close();
				fos.close();
			} catch (IOException e) {
				if (failure == null) {
					throw new FileException(output, ERR_OUTPUT_CANNOT_CLOSE, e);
				}
				failure.addSuppressed(e);
			}
		}

		
	}
	
	private static void compress (final ZipOutputStream zos, final File input, final String baseFolderName) throws IOException {
		final String path = input.getAbsolutePath();		

		if (!input.exists()) {
			log("File or directory not found " + path);
			return;
		}

		if ( input.isDirectory()) {
			// The base folder itself gets no entry; the comparison ignores case, matching
			// case-insensitive file systems.
			if (!path.equalsIgnoreCase(baseFolderName)) {
				// The +1 drops the separator after the base path, and the trailing '/' marks the
				// entry as a directory in ZIP format.
				final String entryName = path.substring(baseFolderName.length()+1, path.length())+'/';
				log("Folder:\t" + entryName);
				final ZipEntry ze = new ZipEntry(entryName);
				zos.putNextEntry(ze);
			} 
			// listFiles returns null when the directory cannot be read, which is reported as an
			// IOException.
			final File[] children = input.listFiles();
			if (children == null) {
				throw new IOException("Cannot list directory " + path); //$NON-NLS-1$
			}
			for (int i = 0; i< children.length ; i++) {
				compress(zos, children[i], baseFolderName);
			}
			
			
			return;
		}

		// Entry names keep the platform separator, so on Windows they contain backslashes.
		final String entryName = path.substring(baseFolderName.length()+1, path.length());
		log("File:\t" + entryName);
		final ZipEntry ze = new ZipEntry(entryName);
		zos.putNextEntry(ze);
		final FileInputStream in =
			new FileInputStream(path);
		try {
			final byte[] buffer = new byte[1024];
			int len;
			while ((len = in.read(buffer)) > 0) {
				zos.write(buffer, 0, len);
			}
		} finally {
			// The input stream is closed even if a read or write throws.
			in.close();
		}
		zos.closeEntry();
		
	}
	
	/**
	 * 
	 * @param zipFile
	 *            : container.
	 * @param query
	 *            : search pattern.
	 * @return byte[] contained by the first matching entry.
	 * @throws FileException
	 * 
	 */
	public static byte[] extractToByteArray(final File zipFile, final String query)
			throws FileException {

		AssertUtils.assertFile(zipFile, zipFile != null, "The file cannot be null."); //$NON-NLS-1$
		AssertUtils.assertFile(zipFile, zipFile.exists(), "The file does not exist."); //$NON-NLS-1$
		AssertUtils.assertFile(zipFile, !zipFile.isDirectory(), "The file is a directory."); //$NON-NLS-1$

		try {
			try (final FileInputStream fis = new FileInputStream(zipFile)) {
				try (final ZipInputStream zis = new ZipInputStream(fis)) {
					ZipEntry entry = null;

					while ( (entry=zis.getNextEntry()) != null )
					{
						// Only the first matching entry is returned; later matches are never read.
						if(!pathMatches(toZipPath(query), toZipPath(entry.getName()))) {
							continue;
						}
						
						final ByteArrayOutputStream bos = new ByteArrayOutputStream();
						
						int size;
						final byte[] buffer = new byte[1024];
						// ZipInputStream.read returns -1 at the end of the current entry, not the
						// whole archive, so only this entry is copied.
						while ( (size=zis.read( buffer, 0, buffer.length ))> -1 )
						{
							bos.write( buffer, 0, size );
						}
						
						final byte[] result = bos.toByteArray();
						
						bos.close();
						
						return result;
					}					
				}
			}
		} catch (FileNotFoundException e) {
			throw new FileException(zipFile, e);
		} catch (IOException e) {
			throw new FileException(zipFile, e);
		}

		// if we reach this code, the entry couldn't be found.
		throw new FileException(zipFile, String.format("The entry %s cannot be found.", query)); //$NON-NLS-1$
	}

	/**
	 * List all zip entries.
	 * 
	 * @param zipFile
	 * @return All entries as a set of paths.
	 * @throws FileException
	 */
	public static List<String> listEntries(final File zipFile) throws FileException {

		AssertUtils.assertFile(zipFile, zipFile != null, "The file cannot be null."); //$NON-NLS-1$
		AssertUtils.assertFile(zipFile, zipFile.exists(), "The file does not exist."); //$NON-NLS-1$
		AssertUtils.assertFile(zipFile, !zipFile.isDirectory(), "The file is a directory."); //$NON-NLS-1$

		final List<String> result = new ArrayList<String>();

		try {
			try (final FileInputStream fis = new FileInputStream(zipFile)) {
				try (final ZipInputStream zis = new ZipInputStream(fis)) {
					ZipEntry entry = null;

					while ( (entry=zis.getNextEntry()) != null ) {
						// Names are normalized like queries, so listed paths can be passed
						// straight to extractToByteArray.
						result.add(toZipPath(entry.getName()));
					}	
				}				
			}
		} catch (FileNotFoundException e) {
			throw new FileException(zipFile, e);
		} catch (IOException e) {
			throw new FileException(zipFile, e);
		}

		return result;
	}

	/**
	 * Print a debug message on standard output.
	 * 
	 * @param message
	 */
	private static void log(final String message) {
		if (DEBUG) {
			System.out.println("[ZipUtils::log]" + message); //$NON-NLS-1$
		}
	}

	/**
	 * Check if a zip file entry matches a query.
	 * 
	 * @param query
	 * @param path
	 * @return
	 */
	private static boolean pathMatches(final String query, final String path) {

		final String[] sQuery = query.split(FILE_SEPARATOR_STRING);
		final String[] sPath = path.split(FILE_SEPARATOR_STRING);

		// String.split drops trailing empty strings, so a directory entry "app/" splits to the
		// same segments as "app".
		if (sQuery.length != sPath.length) {
			return false;
		}

		for (int i = 0; i < sQuery.length; i++) {
			final String q = sQuery[i];
			final String p = sPath[i];

			if (q.equals(PATH_WILDCARD_STRING)) {
				continue;
			}

			if (!q.equals(p)) {
				return false;
			}
		}

		return true;

	}

	/**
	 * Translate a platform specific file path to a generic ZIP path.
	 * 
	 * @param path
	 * @return
	 */
	protected static String toZipPath(final String path) {
		return FileUtils.toPlatformNeutral(path);
	}	

	/** Path wildcard string. */
	private static final String PATH_WILDCARD_STRING = "*"; //$NON-NLS-1$	

	/** The file separator character */
	public final static char FILE_SEPARATOR_CHAR = '/';

	/** The file separator string */
	public final static String FILE_SEPARATOR_STRING = "/"; //$NON-NLS-1$
}
