package com.obvelor.util;

import com.obvelor.util.text.RegexUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.swing.table.TableModel;

import org.apache.commons.httpclient.util.EncodingUtil;
import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * A lot of stream related helper functions.
 * 
 */
public class StreamHelp {
	private static final Logger cat = Logger.getLogger("com.obvelor.util.StreamHelp");
	static {
		// The level is fixed to INFO here, so debug output from this class appears only if it is
		// changed at runtime.
		cat.setLevel(Level.INFO);
	}

	/** Value for Browse. */
	public static final int BROWSE = 0;
	/** Value for FILE_SYSTEM. */
	public static final int FILE_SYSTEM = 1;
	/** Value for CLASSPATH. */
	public static final int CLASSPATH = 2;
	/** Value for URLSTREAM. */
	public static final int URLSTREAM = 3;

	/** List containing all 4 types. */
	public static final String[] TYPE_LIST = { "Browse", "File System", "Class path", "URL" };
	/** List containing 3 types, Browse, FileSystem, and CLASSPATH. */
	public static final String[] TYPE_LIST_BFC = { "Browse", "File System", "Class path" };
	/** List containing 3 types, Browse, FileSystem, and URL. */
	public static final String[] TYPE_LIST_BFU = { "Browse", "File System", "URL" };
	/** List containing 2 types, Browse, FileSystem. */
	public static final String[] TYPE_LIST_BF = { "Browse", "File System" };
	private static final char quote = '\"';
	private static final String BADFILECHARS = "<>|'\"/\\:*?,"; // characters not allowed in a file name
	public static final String separator = ",";

	/** Takes one of the values from TYPE_LIST and returns the appropriate value. */
	public static int convertStringToType(String typ) {
		// This is a prefix match against the display names, so "File System (local)" maps to
		// FILE_SYSTEM. Unknown strings fall back to BROWSE. A null typ throws
		// NullPointerException.
		for (int i = 0; i < TYPE_LIST.length; i++) {
			String s = TYPE_LIST[i];
			if (typ.startsWith(s)) { return i; }
		}
		return BROWSE;
	}

	/**
	 * Helper class that has a PrintWriter with an in memory ByteArrayOutputStream to write a String.
	 */
	public static class BufferWriter {
		private String encoding;
		private java.io.ByteArrayOutputStream baos;
		private java.io.OutputStreamWriter osw;
		private java.io.PrintWriter pw;

		/** Init with size and default UTF-8 encoding. */
		public BufferWriter(int initSize) {
			this(initSize, "UTF-8");
		}

		/** Init with size and encoding. */
		public BufferWriter(int initSize, String ec) {
			// Sizes below 10 are replaced by 1024, so 0 or a negative size never reaches
			// ByteArrayOutputStream.
			initSize = initSize < 10 ? 1024 : initSize;
			encoding = ec == null ? "UTF-8" : ec;
			baos = new ByteArrayOutputStream(initSize);
			try {
				// An unknown encoding name is turned into an Error rather than a checked
				// exception.
				osw = new OutputStreamWriter(baos, encoding);
			} catch (UnsupportedEncodingException e) {
				throw new Error(e.getMessage());
			}
			// Autoflush is on, so println pushes text through to the byte buffer immediately.
			pw = new PrintWriter(osw, true);
		}

		/** Returns the PrintWriter. */
		public PrintWriter getPW() {
			return pw;
		}

		/** Closes the Writer and returns contents as a String. */
		public String close() {
			try {
				pw.flush();
				osw.flush();
				baos.flush();
				// The bytes are decoded with the same encoding the writer used, so the text
				// round-trips.
				String s = baos.toString(encoding);
				pw.close();
				osw.close();
				baos.close();
				return s;
			} catch (IOException io) {
				throw new Error(io.getMessage());
			}
		}
	};

	/**
	 * Helper class that has a PrintWriter with a file output stream. Caller should close it when they are done.
	 */
	public static class FileWriter {
		private String encoding;
		private FileOutputStream os;
		private java.io.OutputStreamWriter osw;
		private java.io.PrintWriter pw;

		/** Just takes the file name. It uses the default encoding UTF-8. */
		public FileWriter(String fname) throws IOException {
			this(fname, false, null);
		}

		/** Provide file and whether to append. File may use URL convention of starting with file:///. */
		public FileWriter(File f, boolean append, String ec) throws IOException {
			this(f.getPath(), append, ec);
		}

		/** Provide file name, whether to append, and encoding. File may use URL convention of starting with file:///. */
		public FileWriter(String fname, boolean append, String ec) throws IOException {
			encoding = ec == null ? "UTF-8" : ec;
			//handle URL at file level
			if (fname.startsWith("file:")) {
				fname = fname.substring(5);
			}
			os = new FileOutputStream(fname, append);
			try {
				osw = new OutputStreamWriter(os, encoding);
			} catch (UnsupportedEncodingException e) {
				StreamHelp.close(os);
				throw e;
			}
			pw = new PrintWriter(osw, true);
		}

		/** Return writer. */
		public PrintWriter getPW() {
			return pw;
		}

		/** Set things closed nicely and flushed. */
		public void close() throws IOException {
			pw.flush();
			osw.flush();
			os.flush();
			pw.close();
			osw.close();
			os.close();
		}
	};

	/**
	 * Helper class that has a PrintWriter with an out stream. Be sure to close it when the caller is done.
	 */
	public static class StreamWriter {
		private String encoding;
		private java.io.OutputStream os;
		private java.io.OutputStreamWriter osw;
		private java.io.PrintWriter pw;

		/** New one with stream and encoding (can be null). */
		public StreamWriter(OutputStream os, String ec) throws IOException {
			encoding = ec == null ? "UTF-8" : ec;
			this.os = os;
			osw = new OutputStreamWriter(os, encoding);
			pw = new PrintWriter(osw, true);
		}

		/** Return writer. */
		public PrintWriter getPW() {
			return pw;
		}

		/** Set things closed nicely and flushed. */
		public void close() throws IOException {
			pw.flush();
			osw.flush();
			os.flush();
			// The caller's OutputStream is flushed but not closed, so its owner closes it. The
			// writer chain is flushed rather than closed, since closing osw would close it too.
		}
	};

	/**
	 * Information about a file, the type, and the stream.
	 */
	public static class Info {
		private int type = -1;
		private InputStream is;

		/** Creates the info with type and stream. */
		public Info(int type, InputStream is) {
			this.type = type;
			this.is = is;
		}

		/** Get the type. */
		public int getType() {
			return type;
		}

		/** Get the Stream. */
		public InputStream getStream() {
			return is;
		}
	};

	/** Utility class, no instances. */
	private StreamHelp() {
		super();
	}

	/**
	 * <p>
	 * Takes the input fullPath value and returns the name of the file. If extension is given and fullPath ends with it, it is cut off first.
	 * If it looks like a URL it returns the file piece of the URL (without a leading slash).
	 * If it looks like a FILE it takes everything after the last separator, so /something/x.yml returns x.yml (with extension .foo)
	 * but /something/x.abc2 with extension .abc2 returns x.
	 * If it looks like a classpath resource then it takes anything after the last dot,
	 * so a.aaa.b.c with extension .c returns b.
	 * </p>
	 * @param fullPath a full URL or a classpath resource OR a relative path from some known dir
	 * @param extension must be a full extension ie: .xml if you want to cut it off when it matches ie: fred-suite.xml
	 * @return just the name of the file
	 * */
	public static String stripNameAway(String fullPath, String extension) {
		String work = fullPath;
		if (!StrUtil.isEmpty(extension) && work.endsWith(extension)) {
			work = work.substring(0, work.length() - extension.length());
		}

		// 1st determine what kind of document it is.
		switch (figureOutTypeOfFileSpec(work)) {
		case FILE_SYSTEM:
			// strip path away.
			File f = new File(work);
			String bf = f.getName();
			return bf;
		case URLSTREAM:
			// just want the file part of the URL without host/ etc
			YouRL url = new YouRL(work);
			String b = url.getFile();
			// the file part starts with a slash
			if (b.startsWith("/")) {
				b = b.substring(1, b.length());
			}
			return b;
		default:
		// is a classpath resource
		}

		// we must be in class or jar file at this point, maybe!
		if (work.lastIndexOf('.') == -1 || work.lastIndexOf('.') >= work.length()) { return work; }
		return work.substring(work.lastIndexOf('.') + 1);
	}

	/**
	 * <p>
	 * Counterpart of stripNameAway(). For a classpath resource it removes the extension (if given and matching) and then whatever is after the last dot,
	 * so fred.asdf.asdf returns fred.asdf.
	 * </p>
	 *<p>
	 * If it's a URL, it strips away the last leaf. If it's a file, it returns the parent path.
	 * </p>
	 * @param fullPath a full URL or a classpath resource OR a relative path from some known dir
	 * @param extension must be a full extension ie: .xml if you want to cut it off when it matches ie: fred-suite.xml
	 * @return the path to the file less the file name, or fullPath itself if it is null or empty
	 * */
	public static String stripPathAway(String fullPath, String extension) {
		if (StrUtil.isEmpty(fullPath)) { return fullPath; }

		// figure out what kind of document it is.
		switch (figureOutTypeOfFileSpec(fullPath)) {
		case FILE_SYSTEM:
			// strip name away.
			File f = new File(fullPath);
			return StrUtil.safeString(f.getParent());
		case URLSTREAM:
			// just want the URL without its last leaf
			String url = fullPath.substring(0, fullPath.lastIndexOf('/'));
			return url;
		default:
		// is a classpath resource
		}

		// we must be in class or jar file at this point, maybe!
		String work = fullPath;
		if (!StrUtil.isEmpty(extension) && work.endsWith(extension)) {
			work = work.substring(0, work.length() - extension.length());
		}

		if (work.lastIndexOf('.') != -1) {
			work = work.substring(0, work.lastIndexOf('.'));
		}

		return work;
	}

	/**
	 *<p>
	 * If it's a URL, it strips away the last leaf and its trailing slash from the URL and returns the bare stem (including any port# if present).
	 * </p>
	 * <p>
	 * If it's a file, it gets the parent file. If no parent, it blindly converts the raw path to a URL. If that yields something without a slash, returns "file:"
	 * and if there is a slash, then it returns path up to but EXCLUDING the trailing slash.
	 * </p>
	 * <p>Else (it's a classpath resource):
	 * First it tries to get the resource by the name as given. If found it returns its URL up to but EXCLUDING the last slash. Exceptions are logged but are not really interesting unless debugging.
	 * Else, it replaces all dots but the last one with slashes (so Cat1.Cat2.Cat3 becomes Cat1/Cat2.Cat3) and retries.
	 * If that finds something, then it returns up to but excluding the last slash.
	 * Else it :<br>
	 * If a filename extension was specified and the fullpath ends with that extension, it's chopped off.
	 * Finds the last dot in the string and chops off everything from that dot on, including the dot.
	 * Finally returns the result.
	 *</p>
	 * @param fullPath a full URL or a classpath resource OR a dotted property pointing to a classpath resource OR a relative path
	 * @param extension must be a full extension ie: .xml if you want to cut it off when it matches ie: fred-suite.xml
	 * @return the path to the file less the file name - IF AVAILABLE - and keeping from the URL the protocol, and maybe hostname and port #
	 * */
	public static String stripPathAwayReturnURL(String fullPath, String extension) {
		if (StrUtil.isEmpty(fullPath)) { return fullPath; }

		// figure out what kind of document it is.
		switch (figureOutTypeOfFileSpec(fullPath)) {
		case FILE_SYSTEM:
			// strip name away.
			File f = new File(fullPath);
			try {
				File parentFile = f.getParentFile();
				if (parentFile != null) {
					// A directory URI ends with a slash, so cutting at the last slash yields the
					// parent path without a trailing slash.
					String parentURL = parentFile.toURI().toURL().toString();
					if (parentURL.contains("/")) {
						return parentURL.substring(0, parentURL.lastIndexOf('/'));
					}
					return parentURL;
				}
				// With no parent, the file's own URL is cut at its last slash. For a bare "x.txt",
				// File.toURI resolves it against the working directory first.
				String fileUrl = f.toURI().toURL().toString();
				if (!fileUrl.contains("/")) {
					return "file:";
				}
				return fileUrl.substring(0, fileUrl.lastIndexOf('/'));
			} catch (MalformedURLException e) {
				cat.error("Unable to return proper stripped URL for " + fullPath, e);
				return StrUtil.safeString(f.getParent());
			}
		case URLSTREAM:
			// just want the URL without its last leaf
			return fullPath.substring(0, fullPath.lastIndexOf('/'));
		default:
		// is a classpath resource
		}

		URL url = null;
		// First try the "new naming scheme"
		try {
			url = Dependencies.getClassLoader().getResource(fullPath);
			if (url != null) {
				fullPath = url.toString();
				// The returned stem drops the last slash. For "jar:file:/x.jar!/a/b.xml" this
				// gives "jar:file:/x.jar!/a".
				return fullPath.substring(0, fullPath.lastIndexOf('/'));
			}
		} catch (Exception e) {
			if (cat.isDebugEnabled()) {
				cat.debug("Nope, it's not a resource using the new naming scheme.", e);
			}
		}
		// Then try the "old naming scheme"
		String urlFn = fullPath.replace('.', '/');
		StringBuffer sb = new StringBuffer(urlFn);
		if (urlFn.lastIndexOf('/') != -1) {
			sb.setCharAt(urlFn.lastIndexOf('/'), '.');
		}
		String fSpec = sb.toString();
		if (cat.isDebugEnabled()) {
			cat.debug("Trying CLASSPATH for " + fSpec);
		}
		url = Dependencies.getClassLoader().getResource(fSpec);
		if (url != null) {
			fullPath = url.toString();
			return fullPath.substring(0, fullPath.lastIndexOf('/'));
		}

		// we must be in class or jar file at this point, maybe!
		String work = url != null ? url.toString() : fullPath;
		if (!StrUtil.isEmpty(extension) && work.endsWith(extension)) {
			work = work.substring(0, work.length() - extension.length());
		}
		if (work.lastIndexOf('.') != -1) {
			work = work.substring(0, work.lastIndexOf('.'));
		}
		return work;
	}

	/**
	 * True if it could be relative, False if it's sure it's not (i.e. C:/ or UNC).
	 * 
	 * @return true if null or empty. True for linux if it does not start with forward slash. For windows, if it does not have a colon ":"
	 */
	public static boolean isRelativeOnFileSystem(String doc) {
		if (StrUtil.isEmpty(doc)) { return true; }
		if (Utilities.isWindows()) {
			return doc.indexOf(":") == -1; //colon indicates a : on drive letter
		} else {
			return !doc.startsWith("/"); //on linux just need to see if it starts with slash
		}
	}

	/**
	 * <p>
	 * Takes a generic file, walking up the chain of parents, and validates parent names. If an invalid character exists in a parent name, false is returned.
	 * </p>
	 * <p>
	 * If a name has a space as its first character, then it's invalid.
	 * </p>
	 * <p>Possible valid characters (<code>isValidFileName</code>), do not contain: <pre>
	 * < > | ' " / \ : * ? ,
	 * </pre></p>
	 * @param file potentially invalid file to check for invalid characters as you walk up the parents
	 * @return true if all parents and file name contain valid characters
	 */
	public static boolean containsValidCharacters(File file) {
		// Recursion stops at the root, whose own name is never checked, so a drive like "C:" does
		// not fail on its colon.
		File parent = file.getParentFile();
		if (parent == null) { return true; }
		return (isValidFileName(file.getName()) && containsValidCharacters(parent));
	}

	/**
	 * <P>
	 * <b>TO DO: handle trailing spaces?</b>
	 * </P>
	 * Will return true as long as it doesn't contain any of the bogus characters and doesn't start with a space, mainly tailored to windows.
	 * <P>
	 * Possible valid characters not contain: <br> < > | ' " / \ : * ? ,</br>
	 * </P>
	 */
	public static boolean isValidFileName(String fn) {
		// Empty or null names are invalid. Only a leading space is rejected; inner and trailing
		// spaces pass.
		if (StrUtil.isEmpty(fn)) { return false; }
		for (int i = 0; i < fn.length(); i++) {
			char ch = fn.charAt(i);
			// a leading space is rejected
			if (i == 0 && ch == ' ') { return false; }
			if (BADFILECHARS.indexOf(ch) >= 0) { return false; }
		}
		return true;
	}

	/**
	 * Simple wrapper for <code>fileOpenerWithInfo</code>. Attempts to first open stream with file name passed. Will attempt to open stream from classpath, URL, or file system. If it fails,
	 * will attempt again with basePath prepended to the name. It is up to the client to close the stream.
	 * 
	 * @param fn - full or relative name of file to open or URL.
	 * @param basePath - path to attempt to open file if all else fails.
	 * @return opened input stream
	 * @throws FileNotFoundException
	 *             - unable to find stream after attempting various methods of locating stream using name and path.
	 */
	public static InputStream fileOpener(String fn, String basePath) throws FileNotFoundException, IOException {
		Throwable firstError = null;
		Throwable secondError = null;
		Info info = null;
		try {
			info = fileOpenerWithInfo(fn);
		} catch (Exception e) {
			firstError = e;
			if (basePath != null) {
				try {
					fn = basePath + fn;
					info = fileOpenerWithInfo(fn);
				} catch (Exception e2) {
					secondError = e2;
				}
			}
		}
		// The base path is tried only when the plain name fails. Failure is reported with the
		// first error's message, because the plain name is what the caller asked for.
		if ((firstError != null) && (secondError != null || info == null)) { throw new FileNotFoundException(firstError.getMessage()); }
		// Reached only when one of the two attempts produced an Info, so info is non-null here.
		return info.is;
	}

	/**
	 * Simple wrapper for <code>fileOpenerWithInfo</code>. Attempts to first open stream with file name passed. Will attempt to open stream from classpath, URL, or file system. Resulting input
	 * stream is returned. It is up to the client to close the stream.
	 * 
	 * @param fn - full or relative name of file to open or URL.
	 * @return opened input stream
	 * @throws FileNotFoundException
	 *             - attempt to find stream after finding nothing using name and path handed in.
	 * @throws IOException 
	 */
	public static InputStream fileOpener(String fn) throws FileNotFoundException, IOException {
		Info i = fileOpenerWithInfo(fn);
		return i.is;
	}

	/**
	 * Will attempt to open stream from classpath, URL, or file system. It is up to the client to close the stream.
	 * 
	 * @param fn - full or relative name of file to open or URL.
	 * @return information about the type of file, and the InputStream.
	 * @throws FileNotFoundException
	 *             - unable to find stream after attempting various methods of locating stream using name and path.
	 * @throws IOException 
	 */
	public static Info fileOpenerWithInfo(String fn) throws FileNotFoundException, IOException {
		if (fn == null) {
			NullPointerException ex = new NullPointerException("Empty file/URL sent to fileOpener()");
			cat.warn("Empty file/URL sent to fileOpener()", ex);
			throw ex;
		}
		if (cat.isDebugEnabled()) {
			cat.debug("(fileOpenerWithInfo): fn=" + fn);
		}
		//Try to get it for resource:
		try {
			URL url = null;
			// First try the "new naming scheme"
			try {
				// A classpath hit wins over URL and file lookups, so a resource with the same name
				// as a local file shadows that file.
				url = Dependencies.getClassLoader().getResource(fn);
				if (url != null) {
					if (cat.isDebugEnabled()) {
						cat.debug("Opened " + fn + " as a resource from CLASSPATH.");
					}
					return new Info(CLASSPATH, url.openStream());
				}
			} catch (Exception e) {
				if (cat.isDebugEnabled()) {
					cat.debug("Nope, it's not a resource using the new naming scheme.", e);
				}
			}
			// Then try the "old naming scheme"
			String urlFn = fn.replace('.', '/');
			StringBuffer sb = new StringBuffer(urlFn);
			// If fn has no dot, lastIndexOf returns -1 and setCharAt throws; the enclosing catch
			// absorbs that, so such names go straight on to the URL attempt.
			sb.setCharAt(urlFn.lastIndexOf('/'), '.');
			String fSpec = sb.toString();
			if (cat.isDebugEnabled()) {
				cat.debug("Trying CLASSPATH for " + fSpec);
			}
			url = Dependencies.getClassLoader().getResource(fSpec);
			if (url != null) {
				if (cat.isDebugEnabled()) {
					cat.debug("Opened " + fn + " as a resource from CLASSPATH.");
				}
				return new Info(CLASSPATH, url.openStream());
			}
		} catch (Exception e) {
			if (cat.isDebugEnabled()) {
				cat.debug("Nope, it's not a resource.", e);
			}
		}

		//Try to get it for a URL:
		try {
			String encFn = fn;
			// Only names starting with "http" get spaces encoded as %20; other URL schemes are
			// passed to new URL unchanged.
			if (fn.startsWith("http")) {
				encFn = RegexUtil.replaceAll(" ", "%20", fn);
			}
			URL url = new URL(encFn);
			if (cat.isDebugEnabled()) {
				cat.debug("Opened " + fn + " as a URL.");
			}
			return new Info(URLSTREAM, url.openStream());
		} catch (Exception e2) {
			if (cat.isDebugEnabled()) {
				cat.debug("Nope, it's not a URL.", e2);
			}
			// fall back to the file system.
			if (cat.isDebugEnabled()) {
				cat.debug("Opening " + fn + " as a file.");
			}
			fn = stripStartingDotSlash(fn);
			// only construct the file if not null
			File f = fn != null ? new File(fn) : null;
			if (f != null) {
				try {
					// The absolute path is normalized, so "a/../b" segments resolve before
					// opening; the pre-normalized names are kept for the error message.
					String fpath = FilenameUtils.normalize(f.getAbsolutePath());
					FileInputStream fs = new FileInputStream(fpath);
					return new Info(FILE_SYSTEM, fs);
				} catch (FileNotFoundException e) {
					String cpath = "indeterminant";
					try {
						cpath = f.getCanonicalPath();
					} catch (IOException ignore) {
						if (cat.isDebugEnabled()) {
							cat.debug(ignore.toString(), ignore);
						}
					}
					String msg = "Unable to load file: name=" + fn + " path:[" + f.getPath() + "] absolutePath:[" + f.getAbsolutePath() + "] canonicalPath:[" + cpath + "]";
					cat.debug(msg);
					FileNotFoundException fnfe = new FileNotFoundException(msg);
					fnfe.initCause(e);
					throw fnfe;
				}
			} else {
				throw new FileNotFoundException("Unable to load file: name=null");
			}
		}
	}

	/** Removes the starting ./ if it exists and there is something after it. */
	public static String stripStartingDotSlash(String fn) {
		// A bare "./" is returned unchanged, because stripping it would leave an empty name.
		if (fn.startsWith("./") || fn.startsWith(".\\")) {
			if (fn.length() > 2) {
				fn = fn.substring(2);
			}
		}
		return fn;
	}

	/**
	 * Returns what type of document it is.
	 * <ol>
	 * <li><font color=#0000ff>URLSTREAM</font> = any string containing ://
	 * <li><font color=#0000ff>FILE_SYSTEM</font> = any other string containing / or \. no check if it could be a classpath split
	 * <li><font color=#0000ff>CLASSPATH</font> = right now this is the fall through.
	 * </ol>
	 * 
	 * @param fileSpec
	 *            full path to narrow down; null is treated as empty
	 * @return one of the FILE_SYSTEM, URLSTREAM or CLASSPATH values.
	 * */
	public static int figureOutTypeOfFileSpec(String fileSpec) {
		// Null becomes an empty string, which classifies as CLASSPATH.
		fileSpec = StrUtil.safeString(fileSpec);
		// "://" is checked first, because every URL also contains a slash and would otherwise be
		// classed as FILE_SYSTEM.
		if (fileSpec.indexOf("://") > -1) {
			return URLSTREAM;
		} else if (((fileSpec.indexOf('/')) > -1) || ((fileSpec.indexOf('\\')) > -1)) { return FILE_SYSTEM;
		}
		return CLASSPATH;
	}

	/**
	 * This trims the input string and removes all BADFILECHARS from it. It returns the value without them. If you need to check if a filename is
	 * valid, use <code>isValidFileName</code>.
	 **/
	public static String stripBadFileChars(String f) {
		f = StrUtil.trimBoth(f);
		StringBuffer sb = new StringBuffer(f.length());
		for (int i = 0; i < f.length(); i++) {
			char ch = f.charAt(i);
			if (BADFILECHARS.indexOf(ch) < 0) {
				sb.append(ch);
			}
		}
		return sb.toString();
	}

	/** Test if a file exists. */
	public static boolean checkFileStreamExists(String fileName) {
		InputStream inputStream = null;
		boolean exists = false;
		try {
			inputStream = StreamHelp.fileOpener(fileName);
			// available() can be 0 for an empty or not-yet-ready stream, so a readable file on
			// disk is accepted as a second test.
			boolean availableBytes = inputStream.available() > 0;
			if (availableBytes) {
				exists = true;
			} else {
				File file = new File(fileName);
				exists = file.exists() && file.canRead();
			}
		} catch (RuntimeException ignore) {
			// treated as not existing
		} catch (IOException ignore) { // treated as not existing
		} finally {
			close(inputStream);
		}
		return exists;
	}

	/**
	 * Slurp up the file into a String. You may want the <code>fileOpener</code> to get a handle from a JAR or a URL path. This just takes any old file. Warning: it decodes the data as UTF-8.
	 */
	public static String readFileIntoString(String fn) throws FileNotFoundException, IOException {
		InputStream fi = fileOpener(fn);
		String s = StreamHelp.readFileIntoString(fi);
		fi.close();
		return s;
	}

	/**
	 * Slurp up the file into a String. Close the stream yourself afterwards.<br>
	 * Forces UTF-8 encoding; a leading UTF-8 byte order mark (0xEFBBBF) is dropped.
	 */
	public static String readFileIntoString(InputStream fi) throws FileNotFoundException, IOException {
		// The content is always decoded as UTF-8, whatever the source declares.
		Reader reader = new BufferedReader(new InputStreamReader(fi, "UTF-8"), 10 * 1024);

		StringWriter sw = new StringWriter(10 * 1024);

		// Grab the first character of the file: the UTF-8 Byte Order Mark 0xEFBBBF, which the UTF-8
		// reader decodes to the one character \uFEFF, is skipped; anything else is kept.
		int b = reader.read();
		if (b != -1 && b != '\uFEFF') {
			sw.write(b);
		}

		// Now for the rest of the file, just blindly transfer the characters to the string.
		char[] buf = new char[10 * 1024];
		while (true) {
			int count = reader.read(buf);
			if (count == -1) {
				break;
			}
			sw.write(buf, 0, count);
		}
		reader.close();
		sw.close();
		return sw.toString();
	}

	/**
	 * Slurp up the file into a byte array. You may want the <code>fileOpener</code> to get a handle from a JAR or a URL path. This just takes any old file.
	 */
	public static byte[] readFileAsBytes(String fn) throws FileNotFoundException, IOException {
		InputStream fi = null;
		try {
			fi = fileOpener(fn);
			byte[] b = StreamHelp.readFileAsBytes(fi);
			// Logged at debug level without a guard, so the message string is built on every call.
			cat.debug("Read file " + fn + " with " + b.length + " bytes");
			fi.close();
			return b;
		} catch (OutOfMemoryError e) {
			// try to help user
			cat.error("Problem loading file - file is too large ", e);
			throw new IOException("File is too large to open");
		} finally {
			close(fi);
		}
	}

	/** Slurp up the InputStream. Lame memory hog, fine for small file. Close the stream yourself afterwards. */
	public static byte[] readFileAsBytes(InputStream fi) throws FileNotFoundException, IOException {
		ByteArrayOutputStream o = new ByteArrayOutputStream(50 * 1024);
		BufferedOutputStream bos = new BufferedOutputStream(o, 50 * 1024);
		BufferedInputStream bis = new BufferedInputStream(fi, 50 * 1024);

		while (true) {
			// Reads one byte at a time; the BufferedInputStream keeps this from becoming one read
			// on the underlying stream per byte.
			int b = bis.read();
			if (b == -1) { break; }
			bos.write(b);
		}
		// Closing bos flushes its buffer into o; toByteArray before that would miss the tail.
		bos.close();
		bis.close();
		return o.toByteArray();
	}

	/** Write the output. If existing, overwrite. */
	public static void writeFileOfString(String fname, String buffer) throws IOException {
		writeFileOfString(fname, buffer, false);
	}

	/** Write the output. If existing, overwrite. */
	public static void writeFileOfSteamContents(String fname, byte[] buffer) throws IOException {
		writeFileOfStream(fname, new ByteArrayInputStream(buffer), false);
	}

	/** Write the output. If existing, overwrite. */
	public static void writeFileOfStreamContents(String fname, byte[] buffer) throws IOException {
		writeFileOfStream(fname, new ByteArrayInputStream(buffer), false);
	}

	/** Write the output. If existing, either overwrite or append. */
	public static void writeFileOfString(String fname, String buffer, boolean append) throws IOException {
		// Text is written in the platform file.encoding, unlike readFileIntoString, which always
		// decodes UTF-8.
		FileWriter fw = new FileWriter(fname, append, System.getProperty("file.encoding", "UTF-8"));
		fw.getPW().write(buffer);
		fw.close();
	}

	/** Write the output. If existing, overwrite. */
	public static void writeFileOfStream(String fname, InputStream is) throws IOException {
		writeFileOfStream(fname, is, false);
	}

	/** Write the output. If existing, overwrite or append. Closes both the incoming stream and the file stream. */
	public static void writeFileOfStream(String fname, InputStream is, boolean append) throws IOException {
		FileOutputStream os = null;
		try {
			os = new FileOutputStream(fname, append);
			byte buffer[] = new byte[8192];
			int count = 0;
			while ((count = is.read(buffer, 0, buffer.length)) != -1) {
				os.write(buffer, 0, count);
			}
			// Streams are closed after a clean copy. An exception while reading or writing closes
			// both in the finally block.
			is.close();
			os.close();
		} finally {
			close(is);
			close(os);
		}
	}

	/**
	 * Read in a properties file as a <code>Map</code> object.
	 * 
	 * @throws IOException
	 */
	public static java.util.Map readPropertiesFile(String fname) throws IOException {
		InputStream is = StreamHelp.fileOpener(fname);
		Properties props = new Properties();
		props.load(is);
		is.close();
		return props;
	}

	/**
	 * Take a TableModel and write the contents out using the CSV scheme.
	 * 
	 * @throws <code>IOException</code>
	 */
	public static void writeCSVOfTableModel(OutputStream os, TableModel model) throws IOException {
		// A null encoding makes the CSV UTF-8. The caller's stream is flushed but stays with the
		// caller.
		StreamWriter sw = new StreamWriter(os, null);
		PrintWriter ps = sw.getPW();

		boolean first = true;
		String v;
		// The header row uses the same escaping and separator as the data rows.
		for (int i = 0; i < model.getColumnCount(); i++) {
			if (!first) {
				ps.print(separator);
			}
			v = model.getColumnName(i);
			ps.print(getEscapedToken(v, separator));
			first = false;
		}
		ps.println();

		for (int row = 0; row < model.getRowCount(); row++) {
			first = true;
			for (int col = 0; col < model.getColumnCount(); col++) {
				if (!first) {
					ps.print(separator);
				}
				Object vv = model.getValueAt(row, col);
				// empty string if no value
				if (vv == null) {
					vv = "";
				}
				v = getEscapedToken(vv.toString(), separator);
				ps.print(v);
				first = false;
			}
			ps.println();
		}
		sw.close();
	}

	/* returns an escaped token that follows the CSV rules (quotes, etc).
	 */
	public static String getEscapedToken(String token, String delim) {
		// this is "".  if null just return
		if (token == null) { return ""; }
		//if delim not provided, assume default
		if (delim == null) {
			delim = separator;
		}
		// trim off leading and trailing blanks
		token = token.trim();

		StringBuffer newToken = new StringBuffer("");
		// now the big decision on what format to convert to
		// basically containing a quote
		if (token.indexOf(quote) >= 0) {
			// need to escape this puppy
			newToken.append(quote);
			char c;
			for (int i = 0; i < token.length(); i++) {
				c = token.charAt(i);
				if (c == quote) {
					// need to escape that sucker
					newToken.append(quote);
					newToken.append(quote);
				} else {
					newToken.append(c);
				}
			}
			newToken.append(quote);
		}
		//token contains blanks, line breaks or delimiter chars and must be escaped
		else if (token.indexOf(' ') >= 0 || token.indexOf(delim) >= 0 || token.indexOf('\n') >= 0 || token.indexOf('\r') >= 0) {
			// need to put in quotes, it'll be ok
			newToken.append(quote);
			newToken.append(token);
			newToken.append(quote);
		}
		// otherwise, just append the same value
		else {
			newToken.append(token);
		}
		return newToken.toString();
	}

	/**
	 * Simple directory removal. This attempts to delete files given a filesystem path. When it determines that the given path cannot be deleted, it throws a RuntimeException.
	 * 
	 * @param dir
	 *            The path to the directory to be delete.
	 * @throws RuntimeException
	 *             if the directory or one of its contents cannot be deleted.
	 * @throws NullPointerException
	 *             if dir is null.
	 * @throws IllegalArgumentException
	 *             if dir is not a directory.
	 */
	public static void removeDirectory(String dir) {
		if (cat.isDebugEnabled()) {
			cat.debug("Removing directory and all contents: " + dir);
		}
		File tmpDir = new File(dir);
		if (!tmpDir.isDirectory()) { throw new IllegalArgumentException(dir + " is not a directory!"); }
		// Subdirectories are emptied depth-first before their parent is deleted, since File.delete
		// fails on a non-empty directory.
		File[] contents = tmpDir.listFiles();
		for (int i = 0; i < contents.length; i++) {
			File f = contents[i];
			if (f.isDirectory()) {
				removeDirectory(f.getAbsolutePath());
			} else {
				// The first undeletable entry aborts the walk, leaving the rest of the tree in
				// place.
				if (!f.delete()) { throw new RuntimeException("Could not delete " + f); }
			}
		}
		if (!tmpDir.delete()) { throw new RuntimeException("Could not delete " + tmpDir); }
	}

	/** 
		   Basic file copy with direct filenames. Doesn't bother with path handling.
		 */
	public static void copy(String in_name, String out_name) throws IOException {
		BufferedInputStream in = null;
		BufferedOutputStream out = null;
		int len;

		if (in_name == null || out_name == null) { throw new IOException("Both to and from file names must be provided.  One or both were null."); }

		try {
			in = new BufferedInputStream(new FileInputStream(in_name));
			out = new BufferedOutputStream(new FileOutputStream(out_name));

			byte[] buf = new byte[2048];

			while (true) {
				len = in.read(buf);
				// read returns -1 at end of stream; treating any value below 1 as the end also
				// stops on a zero-length read.
				if (len < 1) {
					break;
				}
				out.write(buf, 0, len);
			}

		} finally {
			close(in);
			close(out);
		}
	}

	/** 
		   A rename method that attempts to deal with cross-platform issues.  An existing target is deleted
		   first.  If File.renameTo(other) then fails, the file is copied and the original deleted.

		   Throws an IOException if the original is missing or not a file, or the target cannot be deleted.
		 */
	public static void portableRename(String originalFileName, String targetFilename) throws IOException {
		File orig = new File(originalFileName);

		if (!orig.exists()) { throw new IOException("Original file " + orig + " doesn't exist!"); }

		if (!orig.isFile()) { throw new IOException("Original file " + orig + " isn't a file!"); }

		File target = new File(targetFilename);

		// The target is deleted first because renameTo fails on an existing target on some
		// platforms.
		if (target.exists()) {
			if (!target.delete()) { throw new IOException("Couldn't delete " + target); }
		}

		// renameTo can fail across file systems. A copy followed by deleting the original gives
		// the same end state, and a failed delete only warns.
		if (!orig.renameTo(target)) {
			copy(originalFileName, targetFilename);
			if (!orig.delete()) {
				cat.warn("Couldn't delete original file " + orig);
			}
		}
	}

	/** Close wrapper without having to catch all the exceptions. Null is ignored; an IOException or
	 * NullPointerException while closing is logged and not rethrown.
	 * */
	public static void close(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				cat.warn("IOException closing " + closeable + " " + e.getMessage(), e);
			} catch (NullPointerException e) {
				// Some wrapped streams throw NullPointerException when closed twice; this is
				// logged as a warning, not rethrown.
				cat.warn("NullPointerException closing " + closeable + " has a containing stream already been closed?");
			}
		}
	}

	/**
	 * recursively check a directory for files that have the name of the extension
	 * e.g. extension .xml
	 * @param list - go add files to this set if matching extension
	 * @param dir - go walk the tree under this dir
	 * @param extension - extension to filter on
	 * @throws IOException exception if a problem 
	 */
	public static void loadDirectory(Set<File> list, File dir, String extension) throws IOException {
		if (!dir.exists()) { throw new IOException("Directory not found " + dir.getAbsolutePath()); }
		if (!dir.isDirectory()) { throw new IOException("Not a directory! " + dir.getAbsolutePath()); }
		if (!dir.canRead()) { throw new IOException("Cannot read " + dir.getAbsolutePath() + " permission denied ??"); }
		// listFiles returns null on an IO error even after the checks above.
		File[] files = dir.listFiles();
		for (File f : files) {
			// Matching is on the name suffix, so a directory named like "x.xml" is added and also
			// walked.
			if (f.getName().endsWith(extension)) {
				list.add(f);
			}
			if (f.isDirectory()) {
				loadDirectory(list, f, extension);
			}
		}
	}
}
