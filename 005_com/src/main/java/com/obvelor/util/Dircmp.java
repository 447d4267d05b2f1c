/*
 * Checks whether a jar stream and a directory tree hold the same entries with byte-identical
 * contents. readJar loads every entry into a map keyed by entry name, and the recursive walk then
 * removes each directory and file it matches from that map, so the map is mutable state shared
 * across the recursion. The result is true only when every file under the directory, except its
 * manifest, matched and no jar entry is left over afterwards. File paths are turned into jar-style
 * relative names by getRelativeName for the lookups.
 */
package com.obvelor.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

import org.apache.log4j.Logger;

public class Dircmp
{
	private static final Logger logger = Logger.getLogger(Dircmp.class);

	/**
	 * The size check runs after the walk, so jar entries with no counterpart in the directory make
	 * the result false; the jar stream is read to its end but not closed here.
	 */
	public static boolean equals(JarInputStream jarInputStream, File dir) throws IOException
	{
		Map nameToFileMap = readJar(jarInputStream);

		return equals(nameToFileMap, dir, dir) && nameToFileMap.size() == 0;
	}

	private static Map readJar(JarInputStream jarInputStream) throws IOException
	{
		Map nameToFileMap = new HashMap();
		JarEntry jarEntry;
		// Each inner read loop stops at -1 at the end of the current entry, so each buffer
		// collects exactly one entry's bytes.
		while (null != (jarEntry = jarInputStream.getNextJarEntry()))
		{
			// The wrapper is left open, since closing it would also close the jar stream.
			BufferedInputStream bufferedInputStream = new BufferedInputStream(jarInputStream);
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			int b;
			while (-1 != (b = bufferedInputStream.read()))
			{
				byteArrayOutputStream.write(b);
			}

			FileInJar fileInJar = new FileInJar(
				jarEntry.isDirectory(),
				jarEntry.getName(),
				byteArrayOutputStream.toByteArray()
			);
			nameToFileMap.put(fileInJar.getName(), fileInJar);
		}

		return nameToFileMap;
	}

	/**
	 * Returns false when listFiles gives null, meaning dir is not a readable directory. A
	 * directory only removes its own jar entry, so an empty directory with no jar entry still
	 * passes, while any failure in the recursion makes the whole result false.
	 */
	private static boolean equals(Map nameToFileMap, File dir, File rootDir) throws IOException
	{
		File[] dirFiles = dir.listFiles();
		if (dirFiles == null)
		{
			return false;
		}
		List dirFilesList = Arrays.asList(dirFiles);

		Iterator iter = dirFilesList.iterator();
		while (iter.hasNext())
		{
			File file = (File)iter.next();
			if (file.isDirectory())
			{
				String relativeDirName = getRelativeName(file, rootDir);
				// directory entries in the jar are keyed with a trailing slash
				nameToFileMap.remove(relativeDirName + "/");
				if (!equals(nameToFileMap, file, rootDir))
				{
					return false;
				}
			}
			else
			{
				// The manifest is skipped in any letter case; JarInputStream reads a leading
				// manifest itself instead of returning it as an entry, so it would have no key in
				// the map.
				if (!"meta-inf/manifest.mf".equals(getRelativeName(file, rootDir).toLowerCase()))
				{
					FileInJar fileInJar = findFile(nameToFileMap, file, rootDir);
					if (fileInJar == null)
					{
						return false;
					}
					// The entry is removed before its content is checked; on a mismatch the walk
					// stops at once, leaving the map partly consumed.
					nameToFileMap.remove(fileInJar.getName());
					if (!equals(file, fileInJar))
					{
						return false;
					}
				}
			}
		}
		return true;
	}

	private static boolean equals(File file, FileInJar fileInJar) throws IOException
	{
		// Comparing lengths first avoids reading a file that cannot match.
		if (file.length() != fileInJar.getData().length)
		{
			logger.debug("File lengths are different, file=" + file.getAbsolutePath() + ", fileInJar=" + fileInJar.getName());
			return false;
		}

		FileInputStream fileInputStream = null;
		BufferedInputStream bufferedInputStream = null;
		ByteArrayOutputStream byteArrayOutputStream = null;
		try
		{
			fileInputStream = new FileInputStream(file);
			bufferedInputStream = new BufferedInputStream(fileInputStream);
			byteArrayOutputStream = new ByteArrayOutputStream();
			int b;
			while (-1 != (b = bufferedInputStream.read()))
			{
				byteArrayOutputStream.write(b);
			}

			if (equals(byteArrayOutputStream.toByteArray(), fileInJar.getData()))
			{
				return true;
			}
			else
			{
				logger.debug("File contents are different, file=" + file.getAbsolutePath() + ", fileInJar=" + fileInJar.getName());
				return false;
			}
		}
		finally
		{
			StreamHelp.close(fileInputStream);
			StreamHelp.close(bufferedInputStream);
			StreamHelp.close(byteArrayOutputStream);
		}
	}

	private static boolean equals(byte[] byteArray1, byte[] byteArray2)
	{
		// Two nulls count as equal and a single null as different; otherwise the arrays must match
		// in length and in every byte.
		if (byteArray1 == null && byteArray2 == null)
		{
			return true;
		}
		else if (byteArray1 == null || byteArray2 == null)
		{
			return false;
		}

		if (byteArray1.length != byteArray2.length)
		{
			return false;
		}

		for (int i = 0; i < byteArray1.length; i++)
		{
			if (byteArray1[i] != byteArray2[i])
			{
				return false;
			}
		}

		return true;
	}

	private static FileInJar findFile(Map nameToFileMap, File file, File rootDir)
	{
		String fileRelativeName = getRelativeName(file, rootDir);
		return (FileInJar)nameToFileMap.get(fileRelativeName);
	}

	/**
	 * rootDir must be an ancestor of file, because the root path plus a separator is cut off the
	 * front. Example: root /tmp/x and file /tmp/x/a/b.txt give a/b.txt.
	 */
	private static String getRelativeName(File file, File rootDir)
	{
		String rootDir1Path = rootDir.getAbsolutePath() + File.separator;
		String file1Path = file.getAbsolutePath();
		// Jar entry names always use "/", so Windows separators are converted for the lookups.
		return file1Path.substring(rootDir1Path.length()).replace('\\', '/');
	}

	private static class FileInJar
	{
		private boolean	isDirectory;
		private String	name;
		private byte[]	data;

		public FileInJar(boolean isDirectory, String name, byte[] data)
		{
			this.isDirectory = isDirectory;
			this.name = name;
			this.data = data;
		}

		public boolean isDirectory()
		{
			return isDirectory;
		}

		public String getName()
		{
			return name;
		}

		public byte[] getData()
		{
			return data;
		}
	}

	/**
	 * Prints whether a fixed local jar matches a fixed local directory.
	 */
	public static void main(String[] args) throws Exception
	{
		File file1 = new File("C:\\Documents and Settings\\jdoe\\Desktop\\test.jar");
		JarInputStream jar1 = new JarInputStream(new FileInputStream(file1));
		File dir2 = new File("C:\\Temp\\com\\itko\\lisa\\autogen");

		System.out.println(equals(jar1, dir2));
	}
}
