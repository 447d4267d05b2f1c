/*
 * Runs external commands and captures their output. run starts the command with ProcessBuilder,
 * drains stdout and stderr into separate buffers on two pool threads, and waits for exit. An
 * optional timeout is enforced by waitFor's watchdog thread. The exit code and trimmed text are
 * packed into a Result. runRepeatedlyUntil reruns a command once a second until a Result
 * predicate, such as those from testOutputEqualToOneOf and testOutputStartsWith, returns true or
 * the time limit passes.
 */
package com.obvelor.lisa.mobile.utils;

import com.ibm.icu.util.Calendar;
import com.obvelor.lisa.mobile.utils.function.Function;
import com.obvelor.lisa.mobile.utils.function.FunctionException;
import com.obvelor.lisa.mobile.utils.function.impl.FunctionImpl;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ProcessUtils {
	private static class DefOutputEqualToOneOf extends FunctionImpl<Result, Boolean> {
		private String[] values;

		public DefOutputEqualToOneOf(String... values) {
			this.values = values;
		}

		@Override
		public Boolean apply(Result result) {
			// A null Result or null value list yields false rather than an exception.
			if (result != null && values != null) {
				return StringUtils.equalToOneOf(result.getOut(), values);
			}

			return false;
		}
	}

	private static class DefOutputStartsWithOneOf extends FunctionImpl<Result, Boolean> {
		private String[] values;

		public DefOutputStartsWithOneOf(String... values) {
			this.values = values;
		}

		@Override
		public Boolean apply(Result result) {
			if (result != null && values != null) {
				return StringUtils.startsWithOneOf(result.getOut(), values);
			}

			return false;
		}
	}

	/**
	 * Copies one stream of a process into a buffer, joining lines with "\n" and adding no trailing
	 * newline. The separator is added only once the buffer is non-empty, so leading blank lines
	 * vanish: lines "", "a" give "a".
	 */
	public static class OutputRunnable implements Runnable {
		public enum Source {
			ERR,
			OUT
		}

		private Process process;
		private StringBuffer sb;
		private Source source;

		public OutputRunnable(Process process, Source source, StringBuffer sb) {
			this.process = process;
			this.source = source;
			this.sb = sb;
		}

		@Override
		public void run() {
			// The stream is chosen by source, and try-with-resources closes it once readLine
			// reaches end of stream, which happens after the process exits or is destroyed.
			try (InputStream inputStream = (source == Source.OUT) ? process.getInputStream() : process.getErrorStream();
					InputStreamReader reader = new InputStreamReader(inputStream);
					BufferedReader br = new BufferedReader(reader)) {
				String line;
				while ((line = br.readLine()) != null) {
					if (sb.length() > 0) {
						sb.append("\n");
					}

					sb.append(line);
				}
			}
			catch (IOException e) {
				// On a read error the text read so far stays in the buffer.
				LOGGER.error("An error occurred while extracting the output from a process", e);
			}
		}
	}

	public static class Result {
		private String[] command;
		private String err;
		private int exitCode;
		private String out;

		public Result(String[] command, int exitCode, String out, String err) {
			this.command = command;
			this.out = out;
			this.err = err;
			this.exitCode = exitCode;
		}

		public String[] getCommand() {
			return command;
		}

		/**
		 * Joins the command's arguments with spaces and trims the result.
		 */
		public String getCommandAsString() {
			return StringUtils.toString(command, " ").trim();
		}

		public String getErr() {
			return err;
		}

		public int getExitCode() {
			return exitCode;
		}

		public String getOut() {
			return out;
		}
	}

	// -----------------------------------------------------------------------------------------------------------------
	// FIELDS
	// -----------------------------------------------------------------------------------------------------------------

	private static final Log LOGGER = LogFactory.getLog(ProcessUtils.class);

	// -----------------------------------------------------------------------------------------------------------------
	// METHODS
	// -----------------------------------------------------------------------------------------------------------------

	public static String getCommandAsString(Result result) {
		return (result == null) ? "" : result.getCommandAsString();
	}

	public static Result run(File workingDir, long timeoutValue, TimeUnit timeoutUnit, String... command) throws IOException, InterruptedException {
		Process process;
		ProcessBuilder builder = new ProcessBuilder(command);
		if (workingDir != null) {
			builder.directory(workingDir);
		}
		process = builder.start();
		// Two threads drain both pipes at once; reading only one could leave the child blocked on
		// a full pipe for the other.
		ExecutorService threadPool = Executors.newFixedThreadPool(2);

		StringBuffer stdout = new StringBuffer();
		StringBuffer stderr = new StringBuffer();

		threadPool.execute(new OutputRunnable(process, OutputRunnable.Source.OUT, stdout));
		threadPool.execute(new OutputRunnable(process, OutputRunnable.Source.ERR, stderr));
		// shutdown still lets the two queued readers finish, which awaitTermination below relies
		// on.
		threadPool.shutdown();

		// Wait to get the exit code
		int exitCode = -1;

		// A timeout applies only with a positive value and a unit; otherwise the call waits for
		// exit with no limit.
		if( timeoutValue > 0 && timeoutUnit != null ) {
			if( ! ProcessUtils.waitFor(process, timeoutValue, timeoutUnit) ) {
				// By now the watchdog has destroyed the process; this exception skips
				// awaitTermination, so the readers finish in the background.
				throw new IOException("A timeout occurred");
			}

			exitCode = process.exitValue();
		}
		else {
			exitCode = process.waitFor();
		}

		// Waits at most one minute for both readers to reach end of stream before their buffers
		// are read.
		threadPool.awaitTermination(1, TimeUnit.MINUTES);

		String out = stdout.toString().trim();
		String err = stderr.toString().trim();

		return new Result(command, exitCode, out, err);
	}

	public static Result run(long timeoutValue, TimeUnit timeoutUnit, String... command) throws IOException, InterruptedException {
		return run(null, timeoutValue, timeoutUnit, command);
	}

	public static Result run(String... command) throws IOException, InterruptedException {
		// A zero timeout selects the unlimited wait in run.
		return run(0, TimeUnit.MILLISECONDS, command);
	}

	/**
	 * The same timeout bounds each single run and the whole loop. With 10 seconds, each run may
	 * take up to 10 seconds, and the loop stops at the first check after 10 seconds. A
	 * FunctionException from the predicate ends the loop with false; an IOException from run
	 * propagates.
	 */
	public static boolean runRepeatedlyUntil(Function<Result, Boolean> defDone, long timeoutValue, TimeUnit timeoutUnit, String... command) throws IOException, InterruptedException {
		boolean done = false;
		long startTime = Calendar.getInstance().getTimeInMillis();

		while (true) {
			Result result = run(timeoutValue, timeoutUnit, command);

			try {
				if (defDone.apply(result)) {
					done = true;
					break;
				}
			}
			catch (FunctionException fe) {
				break;
			}

			// Converts the limit to milliseconds, e.g. 2 minutes gives 120000.
			if (Calendar.getInstance().getTimeInMillis() - startTime > TimeUnit.MILLISECONDS.convert(timeoutValue, timeoutUnit)) {
				done = false;
				break;
			}

			// Pauses one second between attempts; an interrupt surfaces as InterruptedException to
			// the caller.
			Thread.sleep(1000);
		}

		return done;
	}

	public static Function<Result, Boolean> testOutputEqualToOneOf(String... values) {
		return new DefOutputEqualToOneOf(values);
	}

	public static Function<Result, Boolean> testOutputStartsWith(String... values) {
		return new DefOutputStartsWithOneOf(values);
	}

	/**
	 * Returns true if the process exits within the time limit and false if the watchdog had to
	 * destroy it; a null process returns false.
	 */
	public static boolean waitFor(final Process process, final long timeoutValue, final TimeUnit timeoutUnit) throws InterruptedException {
		if (process == null) {
			return false;
		}
		else {
			// Starts true; only the watchdog sets it to false.
			final AtomicBoolean result = new AtomicBoolean(true);

			// Destroys the process once the timeout has elapsed
			Thread waitFor = new Thread("waitFor") {
				@Override
				public void run() {
					try {
						// Sleeps for the whole limit; waking from this sleep means the process
						// outlived it.
						Thread.sleep(TimeUnit.MILLISECONDS.convert(timeoutValue, timeoutUnit));

						result.set(false);
						process.destroy();
					}
					catch (InterruptedException e) {
					}
				}
			};

			waitFor.start();
			process.waitFor();
			// Interrupting ends the watchdog's sleep in its empty catch, so it neither flags nor
			// destroys a process that already exited.
			waitFor.interrupt();

			return result.get();
		}
	}
}
