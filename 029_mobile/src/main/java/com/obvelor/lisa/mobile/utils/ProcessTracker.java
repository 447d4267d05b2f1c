package com.obvelor.lisa.mobile.utils;

import com.obvelor.lisa.test.Environment;

import java.io.File;
import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * ProcessTracker uses files in a temporary directory to keep track of the pids of the processes
 * that currently exist. Call track() whenever a process is opened and destroy() when it is
 * finished. All tracked processes that are still open can be terminated by a call to
 * killOpenPids().
 */
public class ProcessTracker {

	private static final Log LOGGER = LogFactory.getLog(ProcessTracker.class);
	private static final String PID_FILE_PREFIX = "process_";

	/**
	 * The file's existence is the only record that the PID is open; it has no content.
	 */
	private static void createPidFile(long pid) throws IOException {
		File pidFile = getPidFile(pid);
		ensurePidFileDirExists();
		boolean success = pidFile.createNewFile();
		if(!success) {
		}
	}

	private static void deletePidFile(long pid) {
		File pidFile = getPidFile(pid);
		boolean success = pidFile.delete();
		if(!success) {
		}
	}

	/**
	 * The PID is read before destroy so the tracking file can still be located; with a PID of -1
	 * no file was created, so none is deleted.
	 */
	public static void destroy(Process process) {
		long pid = getPid(process);
		process.destroy();
		if(pid != -1) {
			deletePidFile(pid);
		}
	}

	private static void ensurePidFileDirExists() {
		if(!getPidFileDir().isDirectory()) {
			if(!getPidFileDir().mkdirs()) {
				LOGGER.info("Failed to create " + getPidFileDir());
			}
		}
	}

	/**
	 * attempts to find the pid for the running process
	 * will return -1 if the pid cannot be retrieved
	 */
	public static long getPid(Process process) {
		// -1 is the sentinel for an unknown PID, and callers check for it.
		long pid = -1;

		try {
			pid = SubprocessUtils.getPid(process);
		} catch (IllegalAccessException iae) {
			LOGGER.error("Failed to get pid for " + process, iae);
		}

		return pid;
	}

	private static File getPidFile(long pid) {
		return new File(getPidFileDir(), PID_FILE_PREFIX + pid);
	}

	private static File getPidFileDir() {
		File pidDir = new File(Environment.getTempDir().getAbsolutePath());
		pidDir = new File(pidDir, "mobile");
		pidDir = new File(pidDir, "process");
		return pidDir;
	}

	public static int killOpenPids() {
		int killCount = 0;
		// The directory is created first so listFiles returns an array rather than null when
		// nothing has been tracked yet.
		ensurePidFileDirExists();
		File[] pidFiles = getPidFileDir().listFiles();

		for(File pidFile : pidFiles) {
			try {
				if(pidFile.getName().startsWith(PID_FILE_PREFIX)) {
					// Counted before parsing, so the count includes files whose kill attempt
					// failed.
					killCount++;
					long pid = Long.parseLong(pidFile.getName().substring(PID_FILE_PREFIX.length()));
					if(pid > 0) {
						SubprocessUtils.killProcess(pid);
					}
				}
			} catch (Throwable t) {
			} finally {
				// Every file in the directory is deleted, matching or not, so stale entries cannot
				// trigger a later kill.
				boolean success = pidFile.delete();
				if(!success) {
				}
			}
		}

		return killCount;
	}

	public static void track(Process process) {
		long pid = getPid(process);
		try {
			// An unknown PID (-1, or 0 when the pid field cannot be read) creates no file, so
			// killOpenPids never kills a process group.
			if(pid > 0) {
				createPidFile(pid);
			}
		} catch (IOException ioe) {
			LOGGER.error("error creating pid file for " + pid, ioe);
		}
	}
}
