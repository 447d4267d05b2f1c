/*
 * Collects files into (base directory, relative name) pairs and writes them into a jar with a
 * manifest. Roots given to the constructors are stored as canonical paths; getAllFiles walks each
 * directory recursively, naming files relative to their root, while a root that is a plain file
 * becomes its own name with its parent as base. jar then opens each pair's joined path and copies
 * its bytes under the relative name. main prints the .java files found under the paths given as
 * arguments.
 */
package com.obvelor.util;

import com.obvelor.util.text.RegexUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JarMaker {
	private static final Log log = LogFactory.getLog("com.obvelor.util.JarMaker");

	private List<String> baseDirs = new ArrayList<String>();

	/**
	 * The relative name becomes the jar entry name, and base + "/" + name is the path read from
	 * disk.
	 */
	public static class FileToJar {
		private String baseDir;

		private String filename;

		public FileToJar(String baseDir, String filename) {
			this.baseDir = baseDir;
			this.filename = filename;
		}

		public String getBaseDir() {
			return baseDir;
		}

		public String getFilename() {
			return filename;
		}
	}

	public JarMaker(String baseDir) throws IOException {
		File f = new File(baseDir);
		baseDirs.add(f.getCanonicalPath());
	}

	public JarMaker(String[] files) throws IOException {
		for (String file : files) {
			File f = new File(file);
			baseDirs.add(f.getCanonicalPath());
		}
	}

	public List<FileToJar> getAllFiles() throws FileNotFoundException,
			IOException {
		return getAllFiles(baseDirs, null);
	}

	public static List<FileToJar> getAllFiles(List<String> files,
			String includeFilter) throws FileNotFoundException, IOException {
		List<FileToJar> all = new ArrayList<FileToJar>();

		for (String file : files) {
			File workDir = new File(file);
			addDir(workDir, all, workDir.getCanonicalPath(), includeFilter);
		}

		return all;
	}

	private static void addDir(File d, List<FileToJar> all, String base,
			String includeFilter) throws FileNotFoundException, IOException {
		if (d.isDirectory()) {
			File[] entries = d.listFiles();
			for (File entry : entries) {
				String rname = entry.getCanonicalPath();
				// Backslashes become '/', and the root plus one separator is cut off, e.g. root
				// "/src" and "/src/a/B.java" give "a/B.java"; the one-for-one replace keeps
				// lengths matching the root.
				rname = rname.replace('\\', '/');
				rname = rname.substring(base.length() + 1);
				if (entry.isDirectory()) {
					addDir(entry, all, base, includeFilter);
				} else {
					// A null filter includes every file; otherwise the relative name is passed to
					// RegexUtil.isMatch with the filter.
					if (includeFilter == null
							|| RegexUtil.isMatch(includeFilter, rname)) {
						all.add(new FileToJar(base, rname));
					}
				}
			}
		} else {
			// A plain file is stored under its canonical parent, given a trailing "/", with just
			// its own name as the entry.
			String dir = d.getCanonicalFile().getParent();
			dir = dir.replace('\\', '/');
			if (!dir.endsWith("/")) {
				dir = dir + "/";
			}
			all
					.add(new FileToJar(dir, d.getName()));
		}
	}

	/**
	 * Changes dotted class names in place into class file paths, e.g. "com.x.A" to
	 * "com/x/A.class", so the list must support set.
	 */
	public void translateClasspathList(List<String> files) {
		for (int i = 0; i < files.size(); i++) {
			String bfile = files.get(i);
			bfile = bfile.replace('.', '/');
			files.set(i, bfile + ".class");
		}
	}

	public void jar(OutputStream os) throws FileNotFoundException, IOException {
		List<FileToJar> files = getAllFiles();
		jar(files, os);
		os.flush();
	}

	public void jarToFile(List<FileToJar> files, String fileName)
			throws FileNotFoundException, IOException {
		FileOutputStream f = new FileOutputStream(fileName, false);
		jar(files, f);
		f.close();
	}

	public void jarToFile(String fileName) throws FileNotFoundException,
			IOException {
		FileOutputStream f = new FileOutputStream(fileName, false);
		jar(f);
		f.close();
	}

	public static final int BUFFER_INIT_SIZE = 16384;

	public static void jar(List<FileToJar> files, OutputStream os)
			throws IOException {
		// JarOutputStream writes this manifest as the archive's first entry.
		Manifest m = new Manifest();
		m.getMainAttributes().putValue("Manifest-Version", "1.0");

		JarOutputStream zOut = new JarOutputStream(os, m);

		try {
			for (FileToJar ftj : files) {
				String bfile = ftj.getFilename();
				String file = ftj.getBaseDir() + "/" + ftj.getFilename();

				log.debug("Jarring   " + file);

				// An entry is added for every pair, but only a regular file gets content, so other
				// paths yield empty entries.
				ZipEntry ze = new ZipEntry(bfile);
				zOut.putNextEntry(ze);

				if (new File(file).isFile()) {
					FileInputStream fin = new FileInputStream(file);
					try {
						byte[] buffer = new byte[8192];
						int count = 0;
						// The first pass has count 0 and writes nothing; later passes write each
						// chunk read, and -1 ends the copy.
						do {
							if (count != 0) {
								zOut.write(buffer, 0, count);
							}

							count = fin.read(buffer, 0, buffer.length);
						} while (count != -1);
					} finally {
						fin.close();
					}
				}
			}
		} finally {
			// Closing finishes the archive and also closes the caller's stream.
			zOut.close();
		}
	}

	public static void main(String[] args) {
		try {
			List<String> files = Arrays.asList(args);
			List<FileToJar> files2 = JarMaker.getAllFiles(files, ".*\\.java");
			for (FileToJar s : files2) {
				System.out.println(s.getBaseDir() + " == " + s.getFilename());
			}
		} catch (IOException e) {
			log.error("", e);
		}
	}
}
