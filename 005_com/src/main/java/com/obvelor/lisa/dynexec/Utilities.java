package com.obvelor.lisa.dynexec;

/**
 * Helpers for the messages of dynamic execution.
 */
public class Utilities {

	/**
	 * True when the exception, or one of its causes, says that a class could not be found or
	 * linked.
	 */
	public static boolean isClasspathIssue(Throwable tw) {
		for (Throwable t = tw; t != null; t = t.getCause() == t ? null : t.getCause()) {
			if (t instanceof ClassNotFoundException || t instanceof NoClassDefFoundError || t instanceof LinkageError)
				return true;
		}
		return false;
	}

	/**
	 * The name of the class that could not be found, from the first exception in the causes that
	 * names one, else the exception's message.
	 */
	public static String parseForClassString(Throwable tw) {
		for (Throwable t = tw; t != null; t = t.getCause() == t ? null : t.getCause()) {
			if ((t instanceof ClassNotFoundException || t instanceof NoClassDefFoundError) && t.getMessage() != null)
				return t.getMessage().replace('/', '.');
		}
		return tw == null ? "" : String.valueOf(tw.getMessage());
	}
}
