package com.obvelor.lisa.remote.utils;

import com.obvelor.lisa.remote.Agent;
import com.obvelor.lisa.remote.AgentInfo2;
import com.obvelor.lisa.remote.IAgentInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.MessageFormat;

/**
 * Ability to 'bounce' (relaunch) the LISA Agent.
 * 
 * 
 */
public class Bouncer {
	private static final String BOUNCER_JAR = "Bouncer.jar";

	/**
	 * @param jarUpdate
	 *            updated agentjar in bytes
	 * @param commandLine
	 *            the command line to use (can be empty/null)
	 * @throws Exception
	 *             on anything
	 */
	public static void bounce(byte[] jarUpdate, String commandLine) throws Exception {
		// decide how to run this agent (try and figure out classpath, options
		// for relaunch)
		// write to <agentdir>/LisaAgent.tmp.jar
		// write Bouncer.jar to the agent dir
		// execute "java -jar Bouncer.jar -bounce <commandLine>"
		// exit 0
		String dir = Agent.getInstance().getAgentDir();
		if (jarUpdate != null && jarUpdate.length > 0) {
			// write jar file
			FileOutputStream fos = new FileOutputStream(dir + File.separator + "LisaAgent.tmp.jar");
			fos.write(jarUpdate);
			fos.flush();
			fos.close();
		}
		// write bouncer.jar
		InputStream is = ClassLoader.getSystemClassLoader().getResourceAsStream(BOUNCER_JAR);
		if (is != null) {
			FileOutputStream bos = new FileOutputStream(dir + File.separator + BOUNCER_JAR);
			int i = is.read();
			while (i != -1) {
				bos.write(i);
				i = is.read();
			}
			bos.flush();
			bos.close();
		}
		if (commandLine == null || "".equals(commandLine)) {
			// try and figure it out
			IAgentInfo info = new AgentInfo2();
			if (info.getMainClass() == null) {
				Log.getLogger().warn("Unable to bounce: could not obtain main class of VM process...");
				return;
			}
			if (VersionUtils.getMinorVersion() > 4) {
				commandLine = ThreadUtils.getCommandLine(true);
			} else {
				StringBuffer sysProps = new StringBuffer();
				StringBuffer args = new StringBuffer();
				try {
					String opts = System.getenv("JAVA_OPTS");
					if (opts != null) {
						sysProps.append(opts);
					}
				} catch (Throwable t) {
					// doesn't matter
				}
				for (int i = 0; i < ThreadUtils.getArgs().length; i++) {
					args.append(ThreadUtils.getArgs()[i]).append(i < ThreadUtils.getArgs().length - 1 ? " " : "");
				}

				commandLine = MessageFormat.format("java -Xmx{0}M {1} -Djava.library.path=\"{2}\" -classpath \"{3}\" {4} {5}", String.valueOf(Runtime.getRuntime().maxMemory() / 1000000), nospace(sysProps.toString()), info.getLibpath().replaceAll(" ", "%20"), info.getClasspath().replaceAll(" ", "%20"), info.getMainClass(), args);
			}
		}

		try {
			Log.getLogger().info("Executing Bounce with command line: java -jar \"" + dir + File.separator + BOUNCER_JAR + "\" -bounce " + commandLine);
			Runtime.getRuntime().exec("java -jar \"" + dir + File.separator + BOUNCER_JAR + "\" -bounce " + commandLine);
			System.exit(0);
		} catch (Exception e) {
			Log.getLogger().error("Unable to launch bouncer", e);
		}
	}

	/**
	 * Replace spaces inside double quotes with %20
	 * 
	 * @param input
	 *            string to convert
	 * @return the string
	 */
	private static String nospace(String input) {
		char[] asChars = input.toCharArray();
		boolean inQuotes = false;
		StringBuffer output = new StringBuffer();
		for (int i = 0; i < asChars.length; i++) {
			if (asChars[i] == '"') {
				inQuotes = !inQuotes;
			}
			if (asChars[i] == ' ' && inQuotes) {
				output.append("%20");
			} else {
				output.append(asChars[i]);
			}
		}
		return output.toString();
	}
}
