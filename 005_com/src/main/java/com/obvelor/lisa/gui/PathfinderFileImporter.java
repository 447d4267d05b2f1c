package com.obvelor.lisa.gui;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks a Pathfinder file (.pfi, a zip of project assets) into a project directory.
 */
public class PathfinderFileImporter {

	private File projectDir;
	private byte[] pfi;

	public PathfinderFileImporter(File projectDir, byte[] pfi) {
		this.projectDir = projectDir;
		this.pfi = pfi;
	}

	/**
	 * Writes every entry of the file below the project directory; an entry that would land outside
	 * it stops the import.
	 * 
	 * @throws IOException on a read or write error
	 */
	public void doImport() throws IOException {
		File base = projectDir.getCanonicalFile();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(pfi))) {
			ZipEntry entry;
			while ((entry = in.getNextEntry()) != null) {
				File target = new File(base, entry.getName()).getCanonicalFile();
				if (!target.toPath().startsWith(base.toPath())) {
					throw new IOException("Archive entry is outside the project directory: " + entry.getName());
				}
				if (entry.isDirectory()) {
					Files.createDirectories(target.toPath());
				} else {
					Files.createDirectories(target.getParentFile().toPath());
					Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}
}
