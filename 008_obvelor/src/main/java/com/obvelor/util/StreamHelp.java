package com.obvelor.util;

import com.ibm.icu.text.CharsetDetector;
import com.ibm.icu.text.CharsetMatch;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.util.module.ModuleITKOUtils;
import com.obvelor.util.text.RegexUtil;

import java.io.BufferedInputStream;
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
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.file.CopyOption;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileSystemLoopException;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.zip.ZipFile;

import javax.swing.table.TableModel;

import org.apache.commons.io.ByteOrderMark;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.input.BOMInputStream;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class StreamHelp {

	@NonNls
	public static final String copyrightNotice = "Copyright 2013 Example Vendor Ltd. All rights reserved";

	private static final Logger cat = Logger.getLogger("com.obvelor.util.StreamHelp");

	public static final int BROWSE = 0;
	public static final int FILE_SYSTEM = 1;
	public static final int CLASSPATH = 2;
	public static final int URLSTREAM = 3;

	/**
	 * Indexes into this array must equal BROWSE, FILE_SYSTEM, CLASSPATH and URLSTREAM, because
	 * convertStringToType returns the index as the type.
	 */
	public static final String[] TYPE_LIST = { ModuleITKOUtils.resources.get("autogen.util.StreamHelp.str.0"), ModuleITKOUtils.resources.get("autogen.util.StreamHelp.str.1"), ModuleITKOUtils.resources.get("autogen.util.StreamHelp.str.2"), ModuleITKOUtils.resources.get("autogen.util.StreamHelp.str.3") }; // must be in order of the list above

	public static final String[] TYPE_LIST_BFC = { ModuleITKOUtils.resources.get("autogen.util.StreamHelp.str.0"), ModuleITKOUtils.resources.get("autogen.util.StreamHelp.str.1"), ModuleITKOUtils.resources.get("autogen.util.StreamHelp.str.2") }; // must be in order of the list above

	public static final String[] TYPE_LIST_BFU = { ModuleITKOUtils.resources.get("autogen.util.StreamHelp.str.0"), ModuleITKOUtils.resources.get("autogen.util.StreamHelp.str.1"), ModuleITKOUtils.resources.get("autogen.util.StreamHelp.str.3") }; // must be in order of the list above

	public static final String[] TYPE_LIST_BF = { ModuleITKOUtils.resources.get("autogen.util.StreamHelp.str.0"), ModuleITKOUtils.resources.get("autogen.util.StreamHelp.str.1"), };

	@NonNls
	public static final String DEFAULT_READ_ENCODING = System.getProperty("file.encoding", "UTF-8");

	public static final String[] PREFERRED_INVERSE = { "BIG5", "GBK", "EUC-JP", "Shift_JIS", "UTF-16BE", "UTF-16LE", "UTF-16", "UTF-8" };

	@NonNls
	private static final ByteOrderMark[] SUPPORTED_BOMS = { ByteOrderMark.UTF_8, ByteOrderMark.UTF_16BE, ByteOrderMark.UTF_16LE, ByteOrderMark.UTF_32BE, ByteOrderMark.UTF_32LE };

	public static final String[] PREFERRED_INVERSE_BOMS;
	static {
		// Each BOM charset is inserted at the front, so after this loop the list is UTF-32LE,
		// UTF-32BE, UTF-16LE, UTF-16BE, UTF-8.
		List<String> list = new LinkedList<String>();
		for (ByteOrderMark supportedBom : SUPPORTED_BOMS) {
			list.add(0, supportedBom.getCharsetName());
		}

		// Walking PREFERRED_INVERSE backwards and prepending keeps its order and skips names
		// already present. The result is BIG5, GBK, EUC-JP, Shift_JIS, UTF-16, UTF-32LE, UTF-32BE,
		// UTF-16LE, UTF-16BE, UTF-8.
		for (int i = PREFERRED_INVERSE.length - 1; i >= 0; i--) {
			String s = PREFERRED_INVERSE[i];
			if (!list.contains(s)) {
				list.add(0, s);
			}
		}

		PREFERRED_INVERSE_BOMS = list.toArray(new String[list.size()]);
	}

	private static final char quote = '\"';

	public static final Charset DEFAULT_CHARSET_IMPL;
	static {
		Charset charset;
		// file.encoding may name a charset this JVM cannot load; in that case UTF-8 is used.
		try {
			charset = Charset.forName(DEFAULT_READ_ENCODING);
		} catch (Exception e) {
			charset = Charset.forName("UTF-8"); //$NON-NLS-1$
		}

		DEFAULT_CHARSET_IMPL = charset;
	}

	/**
	 * Detect the character encoding
	 */
	public static final Charset AUTO_CHARSET = new Charset("AUTO", new String[] {}) {
		@Override
		public boolean contains(Charset cs) {
			return false;
		}

		@Override
		public CharsetDecoder newDecoder() {
			return null;
		}

		@Override
		public CharsetEncoder newEncoder() {
			return null;
		}

		@Override
		public String displayName(Locale locale) {
			return ModuleITKOUtils.resources.get("autogen.util.StreamHelp.str.24");
		}

		@Override
		public String displayName() {
			return displayName(Locale.getDefault());
		}
	};
	/**
	 * Marker charset, compared by identity. It selects BOM detection with DEFAULT_READ_ENCODING as
	 * the fallback and no guessing. Like AUTO_CHARSET, it cannot decode or encode by itself.
	 */
	public static final Charset DEFAULT_CHARSET = new Charset("DEFAULT", new String[] {}) {
		@Override
		public boolean contains(Charset cs) {
			return false;
		}

		@Override
		public CharsetDecoder newDecoder() {
			return null;
		}

		@Override
		public CharsetEncoder newEncoder() {
			return null;
		}

		@Override
		public String displayName(Locale locale) {
			return ModuleITKOUtils.resources.get("autogen.util.StreamHelp.str.25", DEFAULT_CHARSET_IMPL.name()); //$NON-NLS-1$ 
		}

		@Override
		public String displayName() {
			return displayName(Locale.getDefault());
		}
	};

	static {
		cat.setLevel(Level.INFO);
	}

	/**
	 * Get the specified charset, or the default, if the name cannot be found.
	 */
	/**
	 * @return the text without a leading byte order mark character (U+FEFF), as decoding a file that
	 *         starts with a BOM leaves it; null for null
	 */
	public static String skipBOM(String text) {
		return (text != null && text.startsWith("\uFEFF")) ? text.substring(1) : text;
	}

	public static Charset getCharset(String value) {
		// A null, blank or "DEFAULT" name returns the DEFAULT_CHARSET marker, not a real charset.
		// An unknown name logs a warning and falls back to the same marker, so this method never
		// throws for a bad name.
		if (value == null || value.trim().length() == 0 || DEFAULT_CHARSET.name().equals(value)) {
			return DEFAULT_CHARSET;
		} else if (AUTO_CHARSET.name().equals(value)) {
			return AUTO_CHARSET;
		} else {
			try {
				return Charset.forName(value);
			} catch (Exception e) {
				cat.warn("Unable to find match for Charset " + value + " falling back to use default " + DEFAULT_CHARSET);
				return DEFAULT_CHARSET;
			}
		}
	}

	/**
	 * Used to handle writing the contents of a buffer.
	 */
	public static class BufferWriter {
		private String encoding;
		private ByteArrayOutputStream baos;
		private OutputStreamWriter osw;
		private PrintWriter pw;

		/**
		 * create this PW with default encoding
		 * 
		 * @param initSize
		 */
		public BufferWriter(int initSize) {
			this(initSize, "UTF-8"); //$NON-NLS-1$
		}

		public BufferWriter(int initSize, String encoding) {
			// Any size below 10, including zero or negative, is replaced by 1024.
			initSize = (initSize < 10) ? (1024) : initSize;
			this.encoding = (encoding == null) ? ("UTF-8") : encoding; //$NON-NLS-1$
			baos = new ByteArrayOutputStream(initSize);
			try {
				osw = new OutputStreamWriter(baos, this.encoding);
			} catch (UnsupportedEncodingException e) {
				throw new Error(e.getMessage());
			}
			pw = new PrintWriter(osw, true);
		}

		/**
		 * get the pw
		 * 
		 * @return pw
		 */
		public PrintWriter getPW() {
			return pw;
		}

		/**
		 * close the file and all streams cleanly
		 * 
		 * @return the string
		 */
		public String close() {
			// Everything is flushed down to the byte buffer before it is decoded. Reading the
			// bytes first could miss characters still held in the writer.
			try {
				pw.flush();
				osw.flush();
				baos.flush();
				String s = baos.toString(encoding);
				pw.close();
				osw.close();
				baos.close();
				return s;
			} catch (IOException io) {
				throw new Error(io.getMessage());
			}
		}
	}

	/**
	 * Used to handle writing to files.
	 */
	public static class FileWriter {
		private String encoding;
		private FileOutputStream os;
		private OutputStreamWriter osw;
		private PrintWriter pw;

		public FileWriter(String fname) throws IOException {
			this(fname, false, null);
		}

		public FileWriter(File f, boolean append, String encoding) throws IOException {
			this(f.getPath(), append, encoding);
		}

		public FileWriter(String name, boolean append, String encoding) throws IOException {
			this.encoding = (encoding == null) ? ("UTF-8") : encoding; //$NON-NLS-1$
			// A "file:" prefix (5 characters) is dropped so that FileOutputStream receives a plain
			// path. For example, "file:/tmp/a.txt" becomes "/tmp/a.txt".
			if (name.startsWith("file:")) {
				name = name.substring(5);
			}
			os = new FileOutputStream(name, append);
			try {
				osw = new OutputStreamWriter(os, this.encoding);
			} catch (UnsupportedEncodingException e) {
				StreamHelp.close(os);
				throw e;
			}
			pw = new PrintWriter(osw, true);
		}

		public PrintWriter getPW() {
			return pw;
		}

		public void close() throws IOException {
			pw.flush();
			osw.flush();
			os.flush();
			pw.close();
			osw.close();
			os.close();
		}
	}

	/**
	 * Used to handle writing to an existing stream.
	 */
	public static class StreamWriter {
		private String encoding;
		private OutputStream os;
		private OutputStreamWriter osw;
		private PrintWriter pw;

		public StreamWriter(OutputStream os, String encoding) throws IOException {
			this.encoding = (encoding == null) ? ("UTF-8") : encoding; //$NON-NLS-1$
			this.os = os;
			osw = new OutputStreamWriter(os, this.encoding);
			pw = new PrintWriter(osw, true);
		}

		public PrintWriter getPW() {
			return pw;
		}

		public void close() throws IOException {
			// The caller's OutputStream is flushed but not closed, so its owner closes it.
			pw.flush();
			osw.flush();
			os.flush();
		}
	}

	/**
	 * Holds info on the stream type.
	 */
	public static class Info {
		private int type = -1;
		private InputStream is;

		public Info(int type, InputStream is) {
			this.type = type;
			this.is = is;
		}

		/**
		 * Get the type of stream.
		 * 
		 * @return type of stream
		 */
		public int getType() {
			return type;
		}

		/**
		 * Gets the stream.
		 * 
		 * @return the stream
		 */
		public InputStream getStream() {
			return is;
		}
	}

	/**
	 * Returns the index of the first label that typ starts with, so a label that is a prefix of a
	 * later one wins. Unmatched text gives BROWSE. A null typ throws NullPointerException.
	 */
	public static int convertStringToType(String typ) {
		for (int i = 0; i < TYPE_LIST.length; i++) {
			String s = TYPE_LIST[i];
			if (typ.startsWith(s)) {
				return i;
			}
		}
		return BROWSE;
	}

	private StreamHelp() {
	}

	/**
	 * strip away all the crap, file on the back, the stuff in front, and the '.' anywhere in the string example (extension .tstl): /tmp/wsdltemp/Service.tstl ==> Service
	 * 
	 * @param fullPath
	 *            the string to work on
	 * @param extension
	 *            the extension to remove
	 * @return the stripped string
	 */
	public static String stripNameAway(String fullPath, String extension) {
		String work = fullPath;
		if (!StrUtil.isEmpty(extension) && work.endsWith(extension)) {
			work = work.substring(0, work.length() - extension.length());
		}

		switch (figureOutTypeOfFileSpec(work)) {
		case FILE_SYSTEM:
			return new File(work).getName();
		case URLSTREAM:
			YouRL url = new YouRL(work);
			String b = url.getFile();
			if (b.startsWith("/")) {
				b = b.substring(1, b.length());
			}
			return b;
		}

		// if there's no separator, there's a good chance its a classname, so remove everything up the final point
		if ((work.lastIndexOf('.') != -1) && (work.lastIndexOf('.') < work.length())) {
			work = work.substring(work.lastIndexOf('.') + 1);
		}
		return work;
	}

	/**
	 * strip away the file on the back; for classpath-style names, the extension and the last '.' segment. example: /tmp/wsdltemp/Service.tstl ==> /tmp/wsdltemp
	 * 
	 * @param fullPath
	 *            the string to work on
	 * @param extension
	 *            the extension to remove
	 * @return the stripped string
	 */
	public static String stripPathAway(String fullPath, String extension) {
		if (StrUtil.isEmpty(fullPath)) {
			return fullPath;
		}

		switch (figureOutTypeOfFileSpec(fullPath)) {
		case FILE_SYSTEM:
			File f = new File(fullPath);
			return StrUtil.safeString(f.getParent());
		case URLSTREAM:
			return fullPath.substring(0, fullPath.lastIndexOf('/'));
		}

		// if there's no separator, there's a good chance its a classname, so remove everything up the last point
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
	 * Strips the file part from a resource locator and returns the parent location as a URL string.
	 * 
	 * @param fullPath
	 *            the resource locator string to work on
	 * @param extension
	 *            the extension to remove
	 * @return the stripped string
	 */
	public static String stripPathAwayReturnURL(String fullPath, String extension) {
		if (StrUtil.isEmpty(fullPath)) {
			return fullPath;
		}

		switch (figureOutTypeOfFileSpec(fullPath)) {
		case FILE_SYSTEM:
			File f = new File(fullPath);
			try {
				File parentFile = f.getParentFile();
				if (parentFile != null) {
					// The parent's URL is cut at its last '/'. This removes the trailing slash
					// that File.toURI adds for an existing directory, so the result has no
					// trailing separator.
					String parentURL = parentFile.toURI().toURL().toString();
					if (parentURL.contains("/")) {
						return parentURL.substring(0, parentURL.lastIndexOf('/'));
					} else {
						return parentURL;
					}
				} else {
					String fileUrl = f.toURI().toURL().toString();
					// A URL without any '/' has no parent part to keep, so the bare scheme is
					// returned.
					if (!fileUrl.contains("/")) {
						return "file:";
					} else {
						return fileUrl.substring(0, fileUrl.lastIndexOf('/'));
					}
				}
			} catch (MalformedURLException e) {
				cat.error("Unable to return proper stripped URL for " + fullPath, e);
				return StrUtil.safeString(f.getParent());
			}
		case URLSTREAM:
			return fullPath.substring(0, fullPath.lastIndexOf('/'));
		}

		try {
			URL url = Dependencies.getClassLoader().getResource(fullPath);
			if (url != null) {
				fullPath = url.toString();
				return fullPath.substring(0, fullPath.lastIndexOf('/'));
			}
		} catch (Exception e) {
			if (cat.isDebugEnabled()) {
				cat.debug("Nope, it's not a resource using the new naming scheme.", e);
			}
		}

		// Dotted names are tried as classpath paths with only the last '.' kept as the extension
		// dot. For example, "com.x.Service.tstl" becomes "com/x/Service.tstl".
		String urlFn = fullPath.replace('.', '/');
		// a name without any '.' has no dotted classpath form to try
		if (urlFn.lastIndexOf('/') != -1) {
			StringBuilder sb = new StringBuilder(urlFn);
			sb.setCharAt(urlFn.lastIndexOf('/'), '.');
			String fSpec = sb.toString();
			if (cat.isDebugEnabled()) {
				cat.debug("Trying CLASSPATH for " + fSpec);
			}
			URL url = Dependencies.getClassLoader().getResource(fSpec);
			if (url != null) {
				fullPath = url.toString();
				return fullPath.substring(0, fullPath.lastIndexOf('/'));
			}
		}

		// if there's no separator, there's a good chance its a classname, so remove everything up the last point
		String work = fullPath;
		if (!StrUtil.isEmpty(extension) && work.endsWith(extension)) {
			work = work.substring(0, work.length() - extension.length());
		}
		if (work.lastIndexOf('.') != -1) {
			work = work.substring(0, work.lastIndexOf('.'));
		}
		return work;
	}

	public static boolean isRelativeOnFileSystem(String doc) {
		if (StrUtil.isEmpty(doc)) {
			return true;
		}
		// On Windows any ':' (a drive letter) marks a path as absolute. Elsewhere only a leading
		// '/' does. An empty or null path counts as relative.
		if (Utilities.isWindows()) {
			return !doc.contains(":");
		}
		return !doc.startsWith("/");
	}

	public static boolean containsValidCharacters(File file) {
		File parent = file.getParentFile();
		// walk up the path; the root itself is not validated
		return parent == null || isValidFileName(file.getName()) && containsValidCharacters(parent);
	}

	@NonNls
	private static final String BADFILECHARS = "<>|''\"/:*?,"; //$NON-NLS-1$

	@NonNls
	public static final String separator = ",";

	public static boolean isValidFileName(String fn) {
		if (StrUtil.isEmpty(fn)) {
			return false;
		}
		for (int i = 0; i < fn.length(); i++) {
			char ch = fn.charAt(i);
			// A leading space is rejected, but trailing or inner spaces are allowed.
			if (i == 0 && ch == ' ') {
				return false;
			}
			if (BADFILECHARS.indexOf(ch) >= 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Tries fn as given, then basePath + fn with no separator inserted, so basePath must end with
	 * one. If basePath is null and the first try fails, null is returned instead of an exception.
	 */
	public static InputStream fileOpener(String fn, String basePath) throws IOException {
		Throwable firstError = null;
		Throwable secondError = null;
		InputStream fi = null;
		Info info = null;

		// try 1
		try {
			info = fileOpenerWithInfo(fn);
			return info.is;
		} catch (Exception e) {
			firstError = e;
		}

		// try 2
		if (basePath != null) {
			try {
				fn = basePath + fn;
				info = fileOpenerWithInfo(fn);
				return info.is;
			} catch (Exception e) {
				secondError = e;
			}
		}

		if (firstError != null && secondError != null) {
			throw new FileNotFoundException(firstError.getMessage());
		}
		return fi;
	}

	public static InputStream fileOpener(String fn) throws IOException {
		Info info = fileOpenerWithInfo(fn);
		return info.is;
	}

	public static Info fileOpenerWithInfo(String fn) throws IOException {
		if (fn == null) {
			NullPointerException ex = new NullPointerException(ModuleITKOUtils.resources.get("autogen.util.StreamHelp.str.5"));
			cat.warn("Empty file/URL sent to fileOpener()", ex);
			throw ex;
		}
	
		if (cat.isDebugEnabled()) {
			cat.debug("(fileOpenerWithInfo): fn=" + fn);
		}
	
		// try 1 CLASSPATH
		try {
			try {
				URL url = Dependencies.getClassLoader().getResource(fn);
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

			// For example, "com.x.Service.tstl" is tried as "com/x/Service.tstl". A name with no
			// '.' makes setCharAt throw, which the outer catch turns into "not a resource" so that
			// the URL attempt follows.
			String urlFn = fn.replace('.', '/');
			StringBuilder sb = new StringBuilder(urlFn);
			sb.setCharAt(urlFn.lastIndexOf('/'), '.');
			String fSpec = sb.toString();
			if (cat.isDebugEnabled()) {
				cat.debug("Trying CLASSPATH for " + fSpec);
			}
			URL url = Dependencies.getClassLoader().getResource(fSpec);
			if (url != null) {
				if (cat.isDebugEnabled()) {
					cat.debug("Opened " + fn + " as a resource from CLASSPATH.");
				}
				return new Info(CLASSPATH, url.openStream());
			}
		} catch (Exception e1) {
			if (cat.isDebugEnabled()) {
				cat.debug("Nope, it's not a resource.", e1);
			}
		}

		// try 2 URL (http, file, https)
		try {
			// Only http(s) specs have spaces encoded as %20. Other schemes are passed to URL
			// unchanged.
			String encFn = (fn.startsWith("http")) ? (RegexUtil.replaceAll(" ", "%20", fn)) : (fn);
			URL url = new URL(encFn);
			if (cat.isDebugEnabled()) {
				cat.debug("Opened " + fn + " as a URL.");
			}
			return new Info(URLSTREAM, url.openStream());
		} catch (Exception e2) {
			if (cat.isDebugEnabled()) {
				cat.debug("Nope, it's not a URL.", e2);
			}
		}
	
		// try 3 file
		if (cat.isDebugEnabled())
			cat.debug("Opening " + fn + " as a file.");
	
		fn = stripStartingDotSlash(fn);
	
		File f = null;
		if (fn != null) {
			f = new File(fn);
		}
	
		if (f != null) {
			try {
				// Relative names resolve against the working directory. The result is normalized
				// so that "a/../b" segments collapse before opening.
				String fpath = FilenameUtils.normalize(f.getAbsolutePath());
				FileInputStream fs = new FileInputStream(fpath);
				return new Info(FILE_SYSTEM, fs);
			} catch (FileNotFoundException e) {
				String cpath = ModuleITKOUtils.resources.get("autogen.util.StreamHelp.str.7");
				try {
					cpath = f.getCanonicalPath();
				} catch (IOException ignore) {
					if (cat.isDebugEnabled()) {
						cat.debug(ignore.toString(), ignore);
					}
				}
				// The message carries the name as given, the path, and the absolute and canonical
				// forms, so a failed lookup shows exactly where it was resolved.
				String msg = ModuleITKOUtils.resources.get("autogen.util.StreamHelp.str.8", fn, f.getPath(), f.getAbsolutePath(), cpath);
				cat.debug(msg);
				FileNotFoundException notFound = new FileNotFoundException(msg);
				notFound.initCause(e);
				throw notFound;
			}
		}
	
		throw new FileNotFoundException(ModuleITKOUtils.resources.get("autogen.util.StreamHelp.str.9"));
	}

	/**
	 * Strips any leading syntax that indicated the current directory
	 */
	public static String stripStartingDotSlash(String fn) {
		// A bare "./" or ".\" is returned unchanged, because at least one character must remain
		// after the prefix.
		if (fn.startsWith("./") || fn.startsWith(".\\")) {
			if (fn.length() > 2) {
				fn = fn.substring(2);
			}
		}
	
		return fn;
	}

	/**
	 * figure out what type of resource this is
	 * 
	 * @param fileSpec
	 *            the spec to look at
	 * @return the type, URLSTREAM or CLASSPATH or FILE_SYSTEM
	 */
	public static int figureOutTypeOfFileSpec(String fileSpec) {
		// Null is treated as "". Anything with "://" is a URL, anything with no '/' or '\' is
		// CLASSPATH, and everything else is FILE_SYSTEM. For example, "C:\x.txt" is FILE_SYSTEM
		// and "a.b.c" is CLASSPATH.
		fileSpec = StrUtil.safeString(fileSpec);
		if (fileSpec.contains("://")) {
			return URLSTREAM;
		}
		if (fileSpec.indexOf('/') == -1 && fileSpec.indexOf('\\') == -1) {
			return CLASSPATH;
		}
		return FILE_SYSTEM;
	}

	/**
	 * Strip out the string of bad characters.
	 * 
	 * @param f
	 *            the string to examine
	 * @return the cleaned string
	 */
	public static String stripBadFileChars(String f) {
		// Characters in BADFILECHARS are removed, not replaced. For example, "a:b*c" becomes
		// "abc".
		f = StrUtil.trimBoth(f);
		StringBuilder sb = new StringBuilder(f.length());
		for (int i = 0; i < f.length(); i++) {
			char ch = f.charAt(i);
			if (BADFILECHARS.indexOf(ch) < 0) {
				sb.append(ch);
			}
		}
		return sb.toString();
	}

	/**
	 * Check to see if the file name given exists as a location. The name can refer to a location on the filesystem or a resource on the CLASSPATH.
	 * 
	 * @param fileName
	 */
	public static boolean checkFileStreamExists(String fileName) {
		// Any stream from fileOpener counts, so a classpath resource or a reachable URL also
		// returns true. The extra File check exists only for empty local files, because
		// available() is 0 for them.
		try (InputStream inputStream = fileOpener(fileName)) {
			// this doesn't actually check the file's existence
			// if the file exists, this will work without exception
			if (inputStream.available() > 0) {
				return true;
			}

			// but if we get here, we might want to check if it's an existing but empty file
			File file = new File(fileName);
			return file.exists() && file.canRead();

		} catch (RuntimeException | IOException ex) {
			// catches NullPointer for null string
			// catches FileNotFound
			// catches IOException(s) from stream handling
		}
		return false;
	}

	public static String readFileIntoString(String name) throws IOException {
		StringWriter out = new StringWriter(10240);
		try (Reader reader = toSafeReader(name, DEFAULT_READ_ENCODING)) {
			int count;
			char[] buffer = new char[10240];
			// read returns -1 only at end of stream; a zero count is skipped rather than ending
			// the loop.
			while ((count = reader.read(buffer)) >= 0) {
				if (count > 0) {
					out.write(buffer, 0, count);
				}
			}
		} finally {
			close(out);
		}

		return out.toString();
	}

	public static String readFileIntoString(String name, Charset charset) throws IOException {
		StringWriter out = new StringWriter(10240);
		try (Reader reader = toReader(name, charset)) {
			int count;
			char[] buffer = new char[10240];
			while ((count = reader.read(buffer)) >= 0) {
				if (count > 0) {
					out.write(buffer, 0, count);
				}
			}
		} finally {
			close(out);
		}

		return out.toString();
	}

	public static Reader toReader(String filename, Charset charset) throws IOException {
		if (charset == null) {
			charset = getCharset(null);
		}

		// The marker charsets are routed to BOM detection. AUTO also guesses the encoding and
		// DEFAULT does not. A real charset is applied after any supported BOM is stripped.
		return (charset == AUTO_CHARSET || charset == DEFAULT_CHARSET) ? toSafeReader(filename, DEFAULT_READ_ENCODING, charset == AUTO_CHARSET) :
				new BufferedReader(new InputStreamReader(new BOMInputStream(fileOpener(filename), SUPPORTED_BOMS), charset));
	}

	public static String readFileIntoString(InputStream in) throws IOException {
		StringWriter out = new StringWriter(10240);
		try (Reader reader = toSafeReader(in, DEFAULT_READ_ENCODING)) {
			int count;
			char[] buffer = new char[10240];
			while ((count = reader.read(buffer)) >= 0) {
				if (count > 0) {
					out.write(buffer, 0, count);
				}
			}
		} finally {
			close(in);
			close(out);
		}

		return out.toString();
	}

	public static String readFileIntoString(Reader in) throws IOException {
		StringWriter out = new StringWriter(10240);
		try (Reader reader = in) {
			int count;
			char[] buffer = new char[10240];
			while ((count = reader.read(buffer)) >= 0) {
				if (count > 0) {
					out.write(buffer, 0, count);
				}
			}
		} finally {
			close(in);
			close(out);
		}

		return out.toString();
	}

	public static String readFileIntoString(InputStream in, Charset charset) throws IOException {
		if (charset == null) {
			charset = getCharset(null);
		}
		StringWriter out = new StringWriter(10240);
		// Unlike toReader, AUTO_CHARSET here does not guess. Both markers only use BOM detection
		// with DEFAULT_READ_ENCODING.
		try (Reader reader = (charset == AUTO_CHARSET || charset == DEFAULT_CHARSET) ? toSafeReader(in, DEFAULT_READ_ENCODING) : new BufferedReader(new InputStreamReader(in, charset))) {
			int count;
			char[] buffer = new char[10240];
			while ((count = reader.read(buffer)) >= 0) {
				if (count > 0) {
					out.write(buffer, 0, count);
				}
			}
		} finally {
			close(in);
			close(out);
		}

		return out.toString();
	}

	/**
	 * Returns a Reader that wraps the specified input stream, automatically detecting any Byte Order Mark. If there is no BOM, defaultEncoding is used as the encoding name. The returned Reader will
	 * ignore the BOM character.
	 * 
	 * @param in
	 *            a byte stream possibly containing Unicode characters.
	 * @param defaultEncoding
	 *            an encoding to use if no BOM is detected.
	 * @return a Reader with optional BOM removal.
	 * @throws IOException
	 *             if an I/O error occurs.
	 */
	public static Reader toSafeReader(InputStream in, String defaultEncoding) throws IOException {
		String encoding = null;
		try {
			BOMInputStream bomIS = new BOMInputStream(in, SUPPORTED_BOMS);
			// A BOM overrides defaultEncoding. BOMInputStream consumes the BOM bytes, so the
			// reader never sees them.
			encoding = bomIS.hasBOM() ? bomIS.getBOMCharsetName() : defaultEncoding;
			return new BufferedReader(new InputStreamReader(bomIS, encoding), 10240);
		} catch (IOException ioe) {
			throw new IOException(ModuleITKOUtils.resources.get("autogen.util.StreamHelp.str.23", encoding), ioe); //$NON-NLS-1$ 
		}
	}

	public static Reader toSafeReader(String filename, String defaultEncoding) throws IOException {
		return toSafeReader(filename, defaultEncoding, true);
	}

	public static Reader toSafeReader(String filename, String defaultEncoding, boolean guess) throws IOException {
		InputStream in = fileOpener(filename);
		// reset() is made a no-op, so a reader or detector that marks and resets this stream
		// cannot rewind it past what was already consumed.
		BOMInputStream bomIS = new BOMInputStream(in, SUPPORTED_BOMS) {

			@Override
			public synchronized void reset() throws IOException {
				// resetting is disabled
			}
		};
		// A BOM decides the encoding outright, and no guessing happens.
		if (bomIS.hasBOM()) {
			return new BufferedReader(new InputStreamReader(bomIS, bomIS.getBOMCharsetName()), 10240);
		}
		String encoding = null;
		InputStream is = bomIS;
		if (guess) {
			// guessing closes the stream, so the file is opened again
			encoding = guessEncodingNoBOM(is);
			is = fileOpener(filename);
		}
		// This happens when guessing is off or when detection was not confident enough.
		if (encoding == null) {
			encoding = defaultEncoding;
		}

		return new BufferedReader(new InputStreamReader(is, encoding), 10240);
	}

	/**
	 * Returns the estimated character encoding of this input stream, including any BOM. If the confidence of the estimate is too low, returns null.
	 */

	public static String guessEncoding(InputStream in) throws IOException {

		String encoding;
		try (BOMInputStream bomIS = new BOMInputStream(in, SUPPORTED_BOMS) {
			@Override
			public synchronized void reset() throws IOException {
				// resetting is disabled
			}
		}) {

			if (bomIS.hasBOM()) {
				encoding = bomIS.getBOMCharsetName();
			} else {
				encoding = guessEncodingNoBOM(bomIS);
			}
		}

		return encoding;
	}

	/**
	 * The stream is always closed on return. A guess is accepted only when the best match has more
	 * than 50% confidence; otherwise null is returned. A detector index failure yields
	 * DEFAULT_READ_ENCODING instead of null.
	 */
	private static String guessEncodingNoBOM(InputStream fis) throws IOException {
		try {
			String encoding = null;
			CharsetDetector detector = new CharsetDetector();
			detector.setText(fis);

			CharsetMatch[] matches = null;
			try {
				matches = detector.detectAll();
			} catch (ArrayIndexOutOfBoundsException e) {
				cat.warn("Error guessing character encoding, returning default " + DEFAULT_READ_ENCODING);
				return DEFAULT_READ_ENCODING;
			}
			if (matches.length > 0) {
				if (cat.isDebugEnabled()) {
					cat.debug("Detector matched:");
					for (CharsetMatch match : matches) {
						cat.debug("    " + match.getName() + " " + match.getConfidence() + "% confidence ... ");
					}
				}

				// This is a really crude way of choosing an encoding
				if (matches[0].getConfidence() > 50) {
					encoding = matches[0].getName();
				}
			}
			return encoding;
		} finally {
			fis.close();
		}
	}

	/**
	 * An OutOfMemoryError while reading a large file is turned into an IOException so that callers
	 * handle it as an I/O failure.
	 */
	public static byte[] readFileAsBytes(String fn) throws IOException {
		try {
			InputStream fi = fileOpener(fn);
			byte[] bytes = readFileAsBytes(fi);
			cat.debug("Read file " + fn + " with " + bytes.length + " bytes");
			return bytes;
		} catch (OutOfMemoryError e) {
			cat.error("Problem loading file - file is too large ", e);
			throw new IOException(ModuleITKOUtils.resources.get("autogen.util.StreamHelp.str.13"));
		}
	}

	/**
	 * The input stream is closed by copy when reading finishes or fails.
	 */
	public static byte[] readFileAsBytes(InputStream fi) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream(51200);
		BufferedInputStream bis = new BufferedInputStream(fi, 51200);
		StreamHelp.copy(bis, bos);
		return bos.toByteArray();
	}

	/**
	 * @param charset
	 *            to check
	 * @return true if the charset is one for which we have a BOM marker
	 */
	public static boolean hasKnownBOM(String charset) {
		for (ByteOrderMark mark : SUPPORTED_BOMS) {
			if (mark.getCharsetName().equals(charset)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Writes the BOM bytes only for the five supported charsets, then flushes. The return value
	 * reports whether a BOM was written.
	 */
	public static boolean writeBOM(String charset, OutputStream out) throws IOException {

		for (ByteOrderMark mark : SUPPORTED_BOMS) {
			if (mark.getCharsetName().equals(charset)) {
				out.write(mark.getBytes());
				out.flush();
				return true;
			}
		}

		return false;
	}

	public static void writeFileOfString(String fname, String buffer) throws IOException {
		writeFileOfString(fname, buffer, false);
	}

	public static void writeFileOfString(String fname, String buffer, String charset) throws IOException {
		writeFileOfString(fname, buffer, charset, false);
	}

	public static void writeFileOfSteamContents(String fname, final byte[] buffer) throws IOException {
		writeFileOfStream(fname, new ByteArrayInputStream(buffer), false);
	}

	public static void writeFileOfStreamContents(String fname, byte[] buffer) throws IOException {
		writeFileOfStream(fname, new ByteArrayInputStream(buffer), false);
	}

	public static void writeFileOfString(String fname, String buffer, boolean append) throws IOException {
		// This overload encodes with the JVM file.encoding, while FileWriter alone defaults to
		// UTF-8 when the charset is null.
		writeFileOfString(fname, buffer, System.getProperty("file.encoding", "UTF-8"), append);
	}

	public static void writeFileOfString(String fname, String buffer, String charset, boolean append) throws IOException {
		FileWriter fw = new FileWriter(fname, append, charset);
		fw.getPW().write(buffer);
		fw.close();
	}

	public static void writeFileOfStream(String fname, InputStream is) throws IOException {
		writeFileOfStream(fname, is, false);
	}

	/**
	 * The file stream is closed by copy, and so is the source stream is.
	 */
	public static void writeFileOfStream(String fname, InputStream is, boolean append) throws IOException {
		FileOutputStream os = new FileOutputStream(fname, append);
		StreamHelp.copy(is, os);
	}

	public static Map readPropertiesFile(String fname) throws IOException {
		try (InputStream is = fileOpener(fname)) {
			Properties props = new Properties();
			props.load(is);

			return props;
		}
	}


	/**
	 * Both the header and each row are separated by the separator character and escaped. A null
	 * cell is written as an empty field. The caller's stream is flushed but stays with the caller.
	 */
	public static void writeCSVOfTableModel(OutputStream os, TableModel model) throws IOException {
		StreamWriter sw = new StreamWriter(os, null);
		PrintWriter ps = sw.getPW();

		// labels
		boolean first = true;
		for (int i = 0; i < model.getColumnCount(); i++) {
			if (!first) {
				ps.print(StreamHelp.separator);
			}
			String s = model.getColumnName(i);
			ps.print(getEscapedToken(s, separator));
			first = false;
		}
		ps.println();

		// rows
		for (int row = 0; row < model.getRowCount(); row++) {
			first = true;
			for (int col = 0; col < model.getColumnCount(); col++) {
				if (!first) {
					ps.print(StreamHelp.separator);
				}
				Object v = model.getValueAt(row, col);
				if (v == null) {
					v = "";
				}
				String s = getEscapedToken(v.toString(), separator);
				ps.print(s);
				first = false;
			}
			ps.println();
		}

		sw.close();
	}

	/**
	 * Returns a quoted token if it contains spaces or quotes
	 */
	public static String getEscapedToken(String token, String delim) {
		// Example: "a b" becomes "\"a b\"", "x,y" becomes "\"x,y\"", and say "hi" becomes "\"say
		// \"\"hi\"\"\"". Surrounding whitespace is trimmed first. A null token gives "".
		if (token == null) {
			return "";
		}

		if (delim == null) {
			delim = StreamHelp.separator;
		}
		token = token.trim();

		StringBuilder newToken = new StringBuilder("");
		if (token.indexOf(quote) < 0) {
			if (token.indexOf(' ') < 0 && !token.contains(delim) && token.indexOf('\n') < 0 && token.indexOf('\r') < 0) {
				newToken.append(token);
			} else {
				newToken.append(quote);
				newToken.append(token);
				newToken.append(quote);
			}
		} else {
			newToken.append(quote);
			for (int i = 0; i < token.length(); i++) {
				char c = token.charAt(i);
				if (c == quote) {
					newToken.append(quote);
					newToken.append(quote);
				} else {
					newToken.append(c);
				}
			}
			newToken.append(quote);
		}
		String s = newToken.toString();
		return s;
	}

	/**
	 * Deletes a directory, including its contents.
	 */

	public static void removeDirectory(String dir) {
		if (cat.isDebugEnabled()) {
			cat.debug("Removing directory and all contents: " + dir);
		}
		File tmpDir = new File(dir);
		if (!tmpDir.isDirectory())
			throw new IllegalArgumentException(ModuleITKOUtils.resources.get("autogen.util.StreamHelp.str.14", tmpDir));

		if (!delete(tmpDir)) {
			throw new RuntimeException(ModuleITKOUtils.resources.get("autogen.util.StreamHelp.str.15", tmpDir));
		}
	}

	/** deletes the file and all files in the directory. */
	public static boolean delete(File... files) {
		// Children are deleted before their directory, which must be empty to go. A failure does
		// not stop the loop; it only makes the result false.
		boolean result = true;

		for (File file : files) {
			if (file.isDirectory()) {
				result &= delete(file.listFiles());
			}
			result &= file.delete();
		}

		return result;
	}

	/**
	 * Copies a file to another file.
	 */
	public static void copy(String in_name, String out_name) throws IOException {
		if ((in_name == null) || (out_name == null))
			throw new IOException(ModuleITKOUtils.resources.get("autogen.util.StreamHelp.str.16"));

		copy(new File(in_name), new File(out_name));
	}

	public static void copy(File source, File target) throws IOException {
		java.io.InputStream in = new java.io.BufferedInputStream(new java.io.FileInputStream(source));
		java.io.OutputStream out;
		try {
			out = new java.io.BufferedOutputStream(new java.io.FileOutputStream(target));
		} catch (IOException e) {
			close(in);
			throw e;
		}

		copy(in, out);
	}

	public static Path copy(Path src, Path target) throws IOException {
		// Create tree copier
		TreeCopier tc = new TreeCopier(src, target, true);
		// Attributes are copied (preserve is true). Files that already exist at the target fail to
		// copy and are only logged.
		return Files.walkFileTree(src, tc);
	}


	/**
	 * Both streams are always closed, including on failure, so callers must not use either one
	 * afterwards.
	 */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) >= 0) {
				if (count > 0) {
					out.write(buffer, 0, count);
				}
			}
		} finally {
			close(in);
			close(out);
		}
	}


	public static class TreeCopier implements FileVisitor<Path> {
		private final Path source;
		private final Path target;
		private final boolean preserve;

		TreeCopier(Path source, Path target, boolean preserve) {
			this.source = source;
			this.target = target;
			this.preserve = preserve;
		}

		// before visiting entries in a directory we copy the directory
		// (okay if directory already exists).
		@Override
		public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
			CopyOption[] options = (preserve) ? new CopyOption[] { StandardCopyOption.COPY_ATTRIBUTES } : new CopyOption[] {};

			Path newdir = target.resolve(source.relativize(dir));
			try {
				// This creates an empty directory; the entries are copied by later visits.
				Files.copy(dir, newdir, options);
			} catch (FileAlreadyExistsException x) {
				// ignore
			} catch (IOException x) {
				cat.error(String.format("Unable to create: %s: %s%n", newdir, x));
				return FileVisitResult.SKIP_SUBTREE;
			}
			return FileVisitResult.CONTINUE;
		}

		// copy fle to target
		@Override
		public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
			Path resolve = target.resolve(source.relativize(file));
			try {
				// No REPLACE_EXISTING option is given, so an existing target file is left as is
				// and an error is logged.
				Files.copy(file, resolve);
			} catch (IOException e) {
				cat.error("Unable to copy file " + file + " to " + resolve, e);
			}

			return FileVisitResult.CONTINUE;
		}

		// fix up modification time of directory when done
		@Override
		public FileVisitResult postVisitDirectory(Path dir, IOException exc) {
			// Times are set only after all children are copied, because copying into the directory
			// would otherwise change its modification time again.
			if (exc == null && preserve) {
				Path newdir = target.resolve(source.relativize(dir));
				try {
					FileTime time = Files.getLastModifiedTime(dir);
					Files.setLastModifiedTime(newdir, time);
				} catch (IOException x) {
					cat.error(String.format("Unable to copy all attributes to: %s: %s%n", newdir, x));
				}
			}
			return FileVisitResult.CONTINUE;
		}

		@Override
		public FileVisitResult visitFileFailed(Path file, IOException exc) {
			if (exc instanceof FileSystemLoopException) {
				cat.error("cycle detected: " + file);
			} else {
				cat.error(String.format("Unable to copy: %s: %s%n", file, exc));
			}
			// Failures are logged and the walk continues, so the copy can finish partially without
			// an exception.
			return FileVisitResult.CONTINUE;
		}
	}

	/**
	 * Closes the given stream, logging any error instead of throwing it.
	 * 
	 * @param closeable
	 *            what to close if its opened
	 */
	public static void close(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				cat.warn("IOException closing " + closeable + " " + e.getMessage(), e);
				return;
			} catch (NullPointerException e) {
				cat.warn("NullPointerException closing " + closeable + " has a containing stream already been closed?");
			}
		}
	}

	public static void close(ZipFile zfile) {
		if (zfile != null) {
			try {
				zfile.close();
			} catch (IOException e) {
				cat.warn("IOException closing " + zfile + " " + e.getMessage(), e);
				return;
			}
		}
	}

	/**
	 * This is slightly more forgiving than File.rename, it verifies the orig exists and is a file, that the new name is a file that can be overwritten, and it falls back on a very slow copy if it fails
	 * otherwise. It doesn't actually delete the orig unless the rename fails (doing it in this order insures the number of files on disk can never go below 1). It also checks that each step succeeds.
	 * 
	 * @param originalFileName
	 * @param targetFilename
	 */
	public static void portableRename(String originalFileName, String targetFilename) throws IOException {
		File orig = new File(originalFileName);
		if (!orig.exists()) {
			throw new IOException(ModuleITKOUtils.resources.get("autogen.util.StreamHelp.str.17", orig));
		}
		if (!orig.isFile()) {
			throw new IOException(ModuleITKOUtils.resources.get("autogen.util.StreamHelp.str.18", orig));
		}

		File target = new File(targetFilename);
		// An existing target is deleted before the rename. If both the rename and the copy then
		// fail, only the original remains.
		if (target.exists()) {
			if (!target.delete()) {
				throw new IOException(ModuleITKOUtils.resources.get("autogen.util.StreamHelp.str.19", target));
			}
		}

		if (!orig.renameTo(target)) {
			// The copy fallback opens the files by name. A failure to delete the original
			// afterwards is only logged.
			copy(originalFileName, targetFilename);
			if (!orig.delete()) {
				cat.warn("Couldn't delete original file " + orig);
			}
		}
	}

	/**
	 * Recursively traverse a directory and add all entries having the extension given to the set.
	 * 
	 */
	public static void loadDirectory(Set<File> set, File dir, String extension) throws IOException {
		if (!dir.exists()) {
			throw new IOException(ModuleITKOUtils.resources.get("autogen.util.StreamHelp.str.20", dir.getAbsolutePath()));
		}
		if (!dir.isDirectory()) {
			throw new IOException(ModuleITKOUtils.resources.get("autogen.util.StreamHelp.str.21", dir.getAbsolutePath()));
		}
		if (!dir.canRead()) {
			throw new IOException(ModuleITKOUtils.resources.get("autogen.util.StreamHelp.str.22", dir.getAbsolutePath()));
		}

		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				// Directories whose names end with the extension are added too, and they are still
				// recursed into.
				if (f.getName().endsWith(extension)) {
					set.add(f);
				}
				// Each subdirectory is checked again for existence and readability, so an
				// unreadable one aborts the whole scan with an IOException.
				if (f.isDirectory()) {
					loadDirectory(set, f, extension);
				}
			}
		}
	}

}
