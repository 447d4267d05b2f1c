/*
 * Unpacks every entry of a jar stream into a base directory. Each entry name is first resolved to
 * a canonical path and checked to lie under the base before anything is created. Directory entries
 * are made with mkdirs; file entries get their parent directories created and their bytes copied
 * until the stream reports the end of that entry.
 */
package com.obvelor.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

import org.apache.log4j.Logger;

public class JarBreaker
{
	private static Logger logger = Logger.getLogger(JarBreaker.class);

	public static void extractEntries(JarInputStream jarInputStream,
												   String outputBaseDirName) throws IOException
	{
		if (jarInputStream == null)
			throw new NullPointerException("jarInputStream");
		if (outputBaseDirName == null)
			throw new NullPointerException("outputBaseDirPath");


		// A trailing separator lets the base be joined to entry names by plain concatenation.
		if (!outputBaseDirName.endsWith(File.separator))
			outputBaseDirName += File.separator;


		File parentDir;
		JarEntry jarEntry;

		logger.debug("Extracting files from jar to directory '" + outputBaseDirName + "'.");

		while (null != (jarEntry = jarInputStream.getNextJarEntry()))
		{
			if (jarEntry.isDirectory())
			{
				File directory = resolveInsideBase(outputBaseDirName, jarEntry.getName());

				// mkdirs returns false when the directory already exists, so only a directory that
				// is still missing afterwards fails here.
				if (!directory.mkdirs() && !directory.isDirectory())
					throw new IOException("Can't create dir " + directory);
			}
			else
			{
				String entryName = jarEntry.getName();
				// The result is discarded; the call is made only so an entry outside the base
				// throws before any file is written.
				resolveInsideBase(outputBaseDirName, entryName);
				String fileName = entryName;
				String parentDirName = "";

				// Jar names always use '/', e.g. "com/x/A.class" splits into parent "com/x" and
				// file "A.class"; a name without '/' leaves parent "" so the file lands in the
				// base itself.
				int index = entryName.lastIndexOf("/");

				if (index > -1)
				{
					fileName = entryName.substring(index + 1);
					parentDirName = entryName.substring(0, index);
				}

				parentDir = new File(outputBaseDirName + parentDirName);

				if (!parentDir.exists())
				{
					if (!parentDir.mkdirs())
						throw new IOException("Could not create dir " + parentDir);
				}
				else
				{
					if (!parentDir.isDirectory())
						throw new IOException(parentDir + "exists already and isn't a directory");
				}

				File outputFile = new File(parentDir, fileName);

				FileOutputStream fileOutputStream = new FileOutputStream(outputFile);
				BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
				// Reads end at -1 when the current entry is exhausted, so the next getNextJarEntry
				// call moves on; the wrapper is not closed because that would close the jar
				// stream.
				BufferedInputStream bufferedInputStream = new BufferedInputStream(jarInputStream);
				int b;

				while(-1 != (b = bufferedInputStream.read()))
				{
					bufferedOutputStream.write(b);
				}
				// Closing flushes the buffered bytes and closes the output file.
				bufferedOutputStream.close();
			}
		}
	}

	/**
	 * Canonical paths resolve "..", so with base "/out" the entry "../etc/x" becomes "/etc/x" and
	 * throws; the prefix gets a separator so "/outside" does not count as under "/out".
	 */
	private static File resolveInsideBase(String baseDirName, String entryName) throws IOException
	{
		String basePath = new File(baseDirName).getCanonicalPath();
		File target = new File(baseDirName + entryName);
		String targetPath = target.getCanonicalPath();
		String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;

		if (!targetPath.equals(basePath) && !targetPath.startsWith(basePrefix))
			throw new IOException("Entry " + entryName + " is outside of dir " + baseDirName);

		return target;
	}
}
