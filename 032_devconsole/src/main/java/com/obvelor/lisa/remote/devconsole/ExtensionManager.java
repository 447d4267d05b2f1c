package com.obvelor.lisa.remote.devconsole;

import com.obvelor.lisa.remote.utils.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Responsible for managing sources of the extensions (jars and zips)
 */
public class ExtensionManager
{
	/**
	 * Keyed by the entry path inside the archive, such as "com/foo/Bar.java". Entries are never
	 * removed, so a reload only adds or overwrites.
	 */
	private static final Map<String, String> s_sourceMap = new HashMap<String, String>();

	/**
	 * Reinitialize the source map. Useful if any of the zips or jars change
	 * 
	 * @throws IOException if a source archive cannot be read
	 */
	public static void reloadSources() throws IOException
	{
		for (File source : findSources())
		{
			// The stream is closed when the try block ends, even if reading an archive throws.
			try (ZipInputStream zis = new ZipInputStream(new FileInputStream(source)))
			{
			
			for (ZipEntry entry = zis.getNextEntry(); entry != null; entry = zis.getNextEntry())
			{
				// Only Java sources are kept. Directories and class files are skipped.
				if (entry.getName().endsWith(".java"))
				{
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					byte[] buffer = new byte[1024];
					int size;
					// read() on a ZipInputStream returns -1 at the end of the current entry, not
					// the archive, so this copies exactly one entry.
					while ((size = zis.read(buffer, 0, buffer.length)) != -1)
					{
						baos.write(buffer, 0, size);
					}
					String entryData = baos.toString("UTF-8");
					// When two archives hold the same path, the one listed later wins.
					s_sourceMap.put(entry.getName(), entryData);
				}
			}
			}
		}
	}

	/**
	 * Get all of the file names that are available.
	 * 
	 * @return the sorted names of all loaded source files
	 */
	public static Set<String> getFileNames()
	{
		return new TreeSet<String>(s_sourceMap.keySet());
	}

	/**
	 * Get the source by the file name.
	 * 
	 * @param fileName
	 *            the name of the source file
	 * @return the source file contents or null if the file was not found
	 */
	public static String getSource(String fileName)
	{
		// Inner class names are cut back to the outer class, so "a.B$C" looks up the file of
		// "a.B".
		if (fileName.contains("$")) {
			fileName = fileName.substring(0, fileName.indexOf("$"));
		}
		
		if (fileName.contains(".") && !fileName.endsWith(".java")) {
			// This turns a class name into a path, so "a.B" becomes "a/B.java". A name that
			// already ends in ".java" is left as it is.
			fileName = fileName.replaceAll("\\.", "/");
		}
		
		if (!fileName.endsWith(".java")) {
			fileName = fileName + ".java";
		}
		
		return s_sourceMap.get(fileName);
	}
	
	/**
	 * Updates a source file. While this writes the file to the zip, it will not
	 * be compiled or published so the source file will be out of synch with the
	 * compiled version unless it is recompiled and repackaged.
	 * 
	 * @param fileName the full name of the file
	 * @param data the data for the file
	 * @throws IOException if the archive cannot be read or written
	 */
	public static void setSource(String fileName, String data) throws IOException
	{
		File zip = null;
		// Only the first archive that holds the entry is updated. Scanning stops as soon as it is
		// found.
		for (File source : findSources())
		{
			try (ZipInputStream zis = new ZipInputStream(new FileInputStream(source)))
			{
			for (ZipEntry entry = zis.getNextEntry(); entry != null; entry = zis.getNextEntry())
			{
				if (entry.getName().equals(fileName))
				{
					zip = source;
					break;
				}
			}
			}

			if (zip != null)
			{
				break;
			}
		}

		if (zip != null)
		{
			Path zipPath = Paths.get(zip.getAbsolutePath());
			// The zip file system provider writes the archive back when it is closed. If the copy
			// throws, fs is still closed but the change is not written.
			try (FileSystem fs = FileSystems.newFileSystem(zipPath, (ClassLoader) null))
			{
				Path fileInsideZipPath = fs.getPath(fileName);
				byte[] raw = data.getBytes("UTF-8");
				Files.copy(new ByteArrayInputStream(raw), fileInsideZipPath,
						StandardCopyOption.REPLACE_EXISTING);
			}
			// The map is updated only after a successful write. A name found in no archive leaves
			// both untouched.
			s_sourceMap.put(fileName, data);
		}
	}

	/**
	 * Find all of the sources by looking in zips and jars which describe the
	 * agent as an extension.
	 * 
	 * @return the list of sources
	 */
	private static File[] findSources()
	{
		File consoleDir = new File(FileUtils.getAgentDir());
		// This returns null if the agent directory is missing or unreadable, and the callers'
		// loops then throw a NullPointerException.
		return consoleDir.listFiles(new FileFilter()
		{
			@Override
			public boolean accept(File file)
			{
				// Every zip is accepted. A jar is accepted only if its manifest names it an
				// extension.
				if (file.getName().endsWith(".zip"))
				{
					return true;
				}

				if (file.getName().endsWith(".jar"))
				{
					try (JarFile jar = new JarFile(file))
					{
						String key = null;
						if (jar.getManifest() != null)
						{
							key = jar.getManifest().getMainAttributes().getValue("Agent-Extension");
							if (key == null)
							{
								key = jar.getManifest().getMainAttributes().getValue("Broker-Extension");
							}
							if (key != null)
							{
								return true;
							}
						}
						return false;
					}
					catch (IOException ioe)
					{
						// A jar that cannot be opened is silently skipped.
						return false;
					}
				}

				return false;
			}
		});
	}
}
