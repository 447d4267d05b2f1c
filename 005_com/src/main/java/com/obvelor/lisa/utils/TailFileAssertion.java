package com.obvelor.lisa.utils;

import com.obvelor.lisa.annotations.Assertion;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.test.CheckResult;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.XMLUtils;
import com.obvelor.util.text.RegexUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 * Asserts on what is written to a file while the test runs: each evaluation reads the text
 * appended to the file since the test started (or since the previous evaluation) and checks it
 * against a regular expression. The file position is taken when the test starts
 * ({@link #signalTestStarting(TestExec)}), so content already in the file is ignored.
 */
@Assertion(nameKey="com.obvelor.lisa.utils.TailFileAssertion.name", descriptionKey="com.obvelor.lisa.utils.TailFileAssertion.description", moduleKey="com.obvelor.lisa.core.ModuleCore", category="other", controller="com.obvelor.lisa.editor.DefaultAssertController", editor="com.obvelor.lisa.editor.DefaultAssertEditor")
public class TailFileAssertion extends CheckResult {
	protected static Log cat = LogFactory.getLog("com.obvelor.lisa.utils.TailFileAssertion");

	@NonNls public static final String PARAM_FILE_TO_WATCH = FileWatcherAssertion.PARAM_FILE_TO_WATCH;
	@NonNls public static final String PARAM_FILE_ENCODING = FileWatcherAssertion.PARAM_FILE_ENCODING;
	@NonNls public static final String PARAM_EXPRESSION = FileWatcherAssertion.PARAM_EXPRESSION;

	/** read positions per execution: assertion -> offset in its file */
	private static final Map<TestExec, Map<TailFileAssertion, Long>> positions = new WeakHashMap<TestExec, Map<TailFileAssertion, Long>>();

	private String fileToWatch = "";
	private String fileEncoding = null;
	private String expression = "";

	public String getTypeName() {
		return ModuleLegacy.resources.get("test.tfa.typeNameMsg");
	}

	public String getFileToWatch() {
		return fileToWatch;
	}

	public String getFileEncoding() {
		return fileEncoding;
	}

	public String getExpression() {
		return expression;
	}

	public ParameterList getCustomParameters() {
		ParameterList pl = new ParameterList();
		pl.addParameter(new Parameter(FileWatcherAssertion.PARAM_FILE_TO_WATCH_DESC, PARAM_FILE_TO_WATCH, fileToWatch, InputStream.class, true));
		pl.addParameter(new Parameter(FileWatcherAssertion.PARAM_FILE_ENCODING_DESC, PARAM_FILE_ENCODING, fileEncoding, "lisa.charsetParameterNoAuto"));
		pl.addParameter(new Parameter(FileWatcherAssertion.PARAM_EXPRESSION_DESC, PARAM_EXPRESSION, expression, String.class, true));
		return pl;
	}

	public void initialize(Element rNode) throws TestDefException {
		fileToWatch = XMLUtils.findChildGetItsText(rNode, PARAM_FILE_TO_WATCH);
		fileEncoding = XMLUtils.findChildGetItsText(rNode, PARAM_FILE_ENCODING);
		expression = XMLUtils.findChildGetItsText(rNode, PARAM_EXPRESSION);
		if (fileToWatch == null) {
			fileToWatch = "";
			throw new TestDefException(rNode.getAttribute("name"), ModuleLegacy.resources.get("test.fwa.musthave.file"), null);
		}
		if (expression == null) {
			expression = "";
			throw new TestDefException(rNode.getAttribute("name"), ModuleLegacy.resources.get("test.fwa.musthave.expression"), null);
		}
	}

	@Override
	public boolean supportsDesignTimeExecution() {
		return false;
	}

	@Override
	public boolean supportsDynamicResponseToAssertion() {
		return false;
	}

	protected boolean evaluate(TestExec ts, Object result) {
		String fileName = ts.parseInState(fileToWatch);
		String regex = ts.parseInState(expression);
		try {
			long from = position(ts, this, fileName);
			StringBuilder added = new StringBuilder();
			long to = readFrom(fileName, from, StreamHelp.getCharset(fileEncoding), added);
			setPosition(ts, this, to);
			boolean match = RegexUtil.getPattern(regex, Pattern.MULTILINE).matcher(added).find();
			setValueDetail(added.toString(), regex);
			if (match) {
				setFailDetail(ModuleCore.resources.get("autogen.utils.FileWatcherAssertion.str.6") + regex
						+ ModuleCore.resources.get("autogen.utils.FileWatcherAssertion.str.7") + added);
			}
			return match;
		} catch (Exception e) {
			setFailDetail(e.toString());
			cat.warn("Cannot tail " + fileName, e);
			return false;
		}
	}

	/**
	 * Reads the file from the offset to its end; a file shorter than the offset was truncated and
	 * is read from its start.
	 *
	 * @return the offset after the text read
	 */
	private static long readFrom(String fileName, long from, Charset cs, StringBuilder into) throws IOException {
		File f = new File(fileName);
		if (!f.exists()) {
			return 0;
		}
		RandomAccessFile raf = new RandomAccessFile(f, "r");
		try {
			long len = raf.length();
			if (len < from) {
				from = 0;
			}
			byte[] buf = new byte[(int) (len - from)];
			raf.seek(from);
			raf.readFully(buf);
			into.append(new String(buf, cs == null ? StreamHelp.DEFAULT_CHARSET_IMPL : cs));
			return len;
		} finally {
			raf.close();
		}
	}

	private static long position(TestExec ts, TailFileAssertion a, String fileName) {
		synchronized (positions) {
			Map<TailFileAssertion, Long> m = positions.get(ts);
			Long p = m == null ? null : m.get(a);
			if (p != null) {
				return p.longValue();
			}
		}
		// not seen at test start: only what is written from now on counts
		long len = fileLength(fileName);
		setPosition(ts, a, len);
		return len;
	}

	private static void setPosition(TestExec ts, TailFileAssertion a, long pos) {
		synchronized (positions) {
			Map<TailFileAssertion, Long> m = positions.get(ts);
			if (m == null) {
				m = new HashMap<TailFileAssertion, Long>();
				positions.put(ts, m);
			}
			m.put(a, Long.valueOf(pos));
		}
	}

	private static long fileLength(String fileName) {
		File f = new File(fileName);
		return f.exists() ? f.length() : 0;
	}

	/**
	 * Marks the current end of the file of every tail file assertion of the test, so that only
	 * content written during the test is asserted on.
	 */
	public static void signalTestStarting(TestExec ts) {
		TestCase test = ts.getTestCase();
		if (test == null) {
			return;
		}
		List<com.obvelor.lisa.test.Assertion> all = new ArrayList<com.obvelor.lisa.test.Assertion>(test.getAssertions());
		for (TestNode node : test.getNodesAsList()) {
			all.addAll(node.getAssertions());
		}
		synchronized (positions) {
			positions.remove(ts);
		}
		for (com.obvelor.lisa.test.Assertion a : all) {
			if (a instanceof TailFileAssertion) {
				TailFileAssertion tfa = (TailFileAssertion) a;
				setPosition(ts, tfa, fileLength(ts.parseInState(tfa.fileToWatch)));
			}
		}
	}

	/**
	 * Forgets the read positions of the execution.
	 */
	public static void signalTestEnded(TestExec ts) {
		synchronized (positions) {
			positions.remove(ts);
		}
	}
}
