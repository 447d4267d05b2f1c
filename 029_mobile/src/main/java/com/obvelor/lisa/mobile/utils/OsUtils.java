/*
 * Detects the host OS from the os.name system property and wraps platform command-line tools.
 * getPids lists the ids of processes with a given name through tasklist or pgrep. killAll
 * force-kills processes by name through taskkill or killall. Both methods build an argument list
 * and pass it to ProcessUtils.run with a one-minute limit. They log failures instead of passing
 * them to the caller, except that killAll's argument checks run outside its try. isLinux simply
 * means neither Windows nor Mac.
 */
package com.obvelor.lisa.mobile.utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OsUtils {
	private static final Log LOGGER = LogFactory.getLog(OsUtils.class);

	// -----------------------------------------------------------------------------------------------------------------
	// METHODS
	// -----------------------------------------------------------------------------------------------------------------

	public static long[] getPids(String name) {
		// PIDs collect here from whichever branch runs; whatever has been gathered is returned
		// even when a later step fails, so errors give the caller an empty or partial array rather
		// than an exception.
		List<Long> pids = new ArrayList<Long>();

		try {
			AssertUtils.assertArgument(!StringUtils.isEmpty(name), "The name parameter cannot be null");

			// Initialize the command here
			List<String> command = new ArrayList<String>();

			if (isWindows()) {
				command.add("tasklist");
				command.add("/fo");
				command.add("csv");

				// tasklist with /fo csv prints one quoted CSV row per process, image name first
				// and PID second, so the output is split on newlines and parsed with double quotes
				// as the enclosing marks.
				ProcessUtils.Result processResult = ProcessUtils.run(1, TimeUnit.MINUTES, command.toArray(new String[0]));

				if (processResult.getExitCode() == 0 && StringUtils.isEmpty(processResult.getErr())) {
					String[][] table = StringUtils.parseCsv(processResult.getOut().split("\\n"), "\\,", "\"", "\"");
					for (String[] row : table) {
						if (row.length >= 2) {
							if (!StringUtils.isEmpty(row[0]) && !StringUtils.isEmpty(row[1])) {
								// Only rows whose image-name column equals name count, so name
								// must be spelled as tasklist prints it, for example "notepad.exe"
								// rather than "notepad".
								if (StringUtils.equal(row[0], name)) {
									try {
										pids.add(Long.parseLong(row[1]));
									}
									catch (NumberFormatException e) {
										// A PID cell that is not a number skips only that row; the
										// loop carries on.
										LOGGER.warn(String.format("getPid: Cannot convert %s to a number", row[1]));
									}
								}
							}
						}
					}
				}
				else {
					throw new RuntimeException(String.format("An error occurred while running '%s'", StringUtils.toString(command, "")));
				}
			}
			else {
				// pgrep matches name as a pattern against process names and prints one PID per
				// line.
				command.add("pgrep");
				command.add(name);

				ProcessUtils.Result processResult = ProcessUtils.run(1, TimeUnit.MINUTES, command.toArray(new String[0]));

				// A non-zero exit or any stderr text throws; the catch below logs it and the
				// method returns the PIDs gathered so far, none here. pgrep exits non-zero when
				// nothing matches, so that case also ends up here.
				if (processResult.getExitCode() == 0 && StringUtils.isEmpty(processResult.getErr())) {
					for (String line : processResult.getOut().split("\\n")) {
						try {
							pids.add(Long.parseLong(line));
						}
						catch (NumberFormatException e) {
							LOGGER.warn(String.format("getPid: Cannot convert %s to a number", line));
						}
					}
				}
				else {
					throw new RuntimeException(String.format("An error occurred while running '%s'", StringUtils.toString(command, "")));
				}
			}
		}
		catch (InterruptedException e) {
			// restore the interrupt flag so the caller can see it
			Thread.currentThread().interrupt();
		}
		catch (IOException | RuntimeException e) {
			LOGGER.error(String.format("An error occurred while retrieving the PIDs for running processes named %s", name), e);
		}

		// Copies into a primitive array, unboxing each Long in list order.
		long[] result = new long[pids.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = pids.get(i);
		}

		return result;
	}

	public static boolean isLinux() {
		// Any OS not detected as Windows or Mac counts as Linux.
		return !isWindows() && !isMac();
	}

	public static boolean isMac() {
		String osName = System.getProperty("os.name");

		// A missing os.name becomes "", so the test below returns false instead of failing on
		// null.
		if ( StringUtils.isEmpty(osName) ) {
			osName = "";
			LOGGER.error("isWindows: Cannot determine OS name");
		}

		return osName.toLowerCase().indexOf("mac") >= 0;
	}

	public static boolean isRunningAsGuest() {
		boolean result = false;

		// Only Windows has a guest check; every other OS reports false.
		if (isWindows()) {
			result = WindowsUtils.isRunningAsGuest();
		}

		return result;
	}

	public static boolean isWindows() {
		String osName = System.getProperty("os.name");

		if ( StringUtils.isEmpty(osName) ) {
			osName = "";
			LOGGER.error("isWindows: Cannot determine OS name");
		}

		// Case-insensitive substring test, so any os.name containing "win", such as "Windows
		// Server", counts.
		return osName.toLowerCase().indexOf("win") >= 0;
	}

	public static void killAll(List<String> names) {
		// These checks sit outside the try, so whatever they throw reaches the caller.
		AssertUtils.assertArgument(names != null, "The names parameter cannot be null");
		AssertUtils.assertArgument(names.size() > 0, "The names parameter cannot be empty");

		// Initialize the command here
		List<String> command = new ArrayList<String>();

		if (isWindows()) {
			// taskkill /F /IM force-ends processes by image name; on other systems killall -9
			// sends SIGKILL to processes with the given names.
			command.add("taskkill");
			command.add("/F");
			command.add("/IM");
		}
		else {
			command.add("killall");
			command.add("-9");
		}

		// Names follow the flags, e.g. ["a", "b"] on Linux gives "killall -9 a b".
		for (String name : names) {
			command.add(name);
		}

		try {
			// The Result is discarded, so a non-zero exit, for example when no process matched,
			// goes unreported.
			ProcessUtils.run(1, TimeUnit.MINUTES, command.toArray(new String[0]));
		}
		catch (IOException e) {
			LOGGER.error(String.format("An error occurred while killing all processes (%s)", StringUtils.toCommaSeparatedList(names)), e);
		}
		catch (InterruptedException e) {
			// restore the interrupt flag so the caller can see it
			Thread.currentThread().interrupt();
		}
	}

	public static void killAll(String... names) {
		AssertUtils.assertArgument(names != null, "The names parameter cannot be null");
		AssertUtils.assertArgument(names.length > 0, "The names parameter cannot be empty");

		// Delegates to the List overload after rejecting null or empty varargs.
		killAll(ArrayUtils.toList(names));
	}
}
