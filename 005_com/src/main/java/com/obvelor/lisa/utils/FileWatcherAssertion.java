/*
 * Waits for text matching a regular expression to appear in a file and passes or fails the
 * assertion on whether it does. initialize reads the file, expression, charset and three timing
 * values (in seconds) from XML and must run before evaluate. evaluate resolves the file name
 * through the test state and hands everything to evaluateFile, which sleeps for the delay and then
 * polls the file: each pass appends newly written text to a running buffer and matches against it,
 * until a match, the timeout or the test ending. evaluateFile reports progress through a two-slot
 * values list, and evaluate turns that list into the value detail.
 */
package com.obvelor.lisa.utils;

import com.obvelor.lisa.annotations.Assertion;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.test.CheckResult;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.XMLUtils;
import com.obvelor.util.text.RegexUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;
import com.obvelor.lisa.test.TestEvent;

/**
 * The annotation's keys and class names register this check with the assertion framework, which
 * builds its editor from getCustomParameters.
 */
@Assertion(nameKey="com.obvelor.lisa.utils.FileWatcherAssertion.name", descriptionKey="com.obvelor.lisa.utils.FileWatcherAssertion.description", moduleKey="com.obvelor.lisa.core.ModuleCore", category="other", controller="com.obvelor.lisa.editor.DefaultAssertController", editor="com.obvelor.lisa.editor.DefaultAssertEditor")
public class FileWatcherAssertion extends CheckResult {
	protected static Log cat = LogFactory.getLog("com.obvelor.lisa.utils.FileWatcherAssertion");

	@NonNls public static final String PARAM_DELAY_TIME = "delaytime";
	public static final String PARAM_DELAY_TIME_DESC = ModuleLegacy.resources.get("test.fwa.delaytimeparam");
	/**
	 * The timing fields hold text, not numbers, so they can contain test-state properties;
	 * evaluateFile resolves and parses them on every run.
	 */
	private String delayTime = "0";
	@NonNls public static final String PARAM_TIME_BETWEEN_CHECKS = "timebetween";	
	public static final String PARAM_TIME_BETWEEN_DESC = ModuleLegacy.resources.get("test.fwa.timebetweenparam");
	private String timeBetweenChecks = "0";
	@NonNls public static final String PARAM_TIMEOUT = "timeout";	
	public static final String PARAM_TIMEOUT_DESC = ModuleLegacy.resources.get("test.fwa.timeoutparam");
	private String timeout = "0";		
	@NonNls public static final String PARAM_FILE_TO_WATCH = "filetowatch";	
	public static final String PARAM_FILE_TO_WATCH_DESC = ModuleLegacy.resources.get("test.fwa.filetowatch");
	private String fileToWatch = "";	
	@NonNls public static final String PARAM_FILE_ENCODING = "fileencoding";
	public static final String PARAM_FILE_ENCODING_DESC = ModuleLegacy.resources.get("test.fwa.fileencoding");
	/**
	 * When this is null, evaluateFile falls back to StreamHelp.DEFAULT_CHARSET_IMPL.
	 */
	private String fileEncoding = null;
	@NonNls public static final String PARAM_EXPRESSION = "expression";
	public static final String PARAM_EXPRESSION_DESC = ModuleLegacy.resources.get("test.fwa.expression");
	private String expression = "";
	
	public String getTypeName() {
		return ModuleLegacy.resources.get("test.fwa.typeNameMsg");
	}

	public String getDelayTime() {
		return delayTime;
	}

	public String getTimeBetweenChecks() {
		return timeBetweenChecks;
	}

	public String getFileToWatch() {
		return fileToWatch;
	}	
	
	public String getFileEncoding() {
		return this.fileEncoding;
	}
	
	public String getExpression() {
		return expression;
	}

	public String getTimeout() {
		return timeout;
	}

	/**
	 * Each parameter is keyed by its PARAM_ constant, which is also the XML child name that
	 * initialize reads back.
	 */
	public ParameterList getCustomParameters() {
		ParameterList pl = new ParameterList();
		pl.addParameter(new Parameter(PARAM_DELAY_TIME_DESC, PARAM_DELAY_TIME, ""+this.delayTime, String.class));
		pl.addParameter(new Parameter(PARAM_TIME_BETWEEN_DESC, PARAM_TIME_BETWEEN_CHECKS, ""+this.timeBetweenChecks, String.class));
		pl.addParameter(new Parameter(PARAM_TIMEOUT_DESC, PARAM_TIMEOUT, ""+ this.timeout, String.class));
		pl.addParameter(new Parameter(PARAM_FILE_TO_WATCH_DESC, PARAM_FILE_TO_WATCH, this.fileToWatch, InputStream.class, true));
		pl.addParameter(new Parameter(PARAM_FILE_ENCODING_DESC, PARAM_FILE_ENCODING, this.fileEncoding, "lisa.charsetParameterNoAuto"));
		pl.addParameter(new Parameter(PARAM_EXPRESSION_DESC, PARAM_EXPRESSION, this.expression, String.class, true));
		return pl;
	}

	/**
	 * Returns true only when evaluateFile finds a match; a null response fails at once with a
	 * null-response fail detail.
	 */
	protected boolean evaluate(TestExec ts, Object oresult) {
		String fileName = (ts == null) ? this.fileToWatch : ts.parseInState(this.fileToWatch);
		
		if (oresult == null) {
			setFailDetail(ModuleCore.resources.get("autogen.test.CheckResultRegEx.str.0"));
			setValueDetail("<<null>>", fileName);
			return false;
		}

		StringBuffer failDe = new StringBuffer();
		List<String> values = new ArrayList<String>();
		
		try {
			try {
				Charset fileCharset = StreamHelp.getCharset(this.fileEncoding);
				// The raw fileToWatch is passed because evaluateFile parses it through the test
				// state itself; ignoreExistingContent is false, so the whole file is scanned from
				// its start.
				boolean res = evaluateFile(ts, this.fileToWatch, fileCharset, this.expression, this.delayTime, this.timeout, this.timeBetweenChecks, failDe, values, false);
				if (res) {
					// On success failDe holds the expression plus the text from the read that
					// matched, and that becomes the recorded detail.
					setFailDetail(failDe.toString());
				}
				return res;
			} catch (Exception e) {
				// Any failure, such as the file not existing when first opened, aborts the test
				// and routes it to the abort node.
				setFailDetail(ModuleCore.resources.get("autogen.dynexec.CheckInvocationEx.str.6", new String[] {e.toString()}));
				ts.raiseEvent(TestEvent.EVENT_ABORT, 
						ModuleCore.resources.get("autogen.utils.FileWatcherAssertion.str.4"), 
						ModuleCore.resources.get("autogen.utils.FileWatcherAssertion.str.5", new String[] {this.fileToWatch}), e);
				ts.setNextNode("abort");                  
				return false;
			}
		} finally {
			// Two entries exist only once evaluateFile got past its delay and test-ending check;
			// otherwise, as after an early exception, the response and file name are shown.
			if (values.size() == 2) {
				setValueDetail(values.get(0), values.get(1));
			} else {
				setValueDetail((oresult == null) ? "<<null>>" : oresult.toString(), fileName);
			}
		}
	}

	/**
	 * Missing child elements come back as null; only the file and expression are required. A null
	 * timing value later fails to parse and triggers the warning path in evaluateFile.
	 */
	public void initialize(Element rNode) throws TestDefException {
		this.delayTime = XMLUtils.findChildGetItsText(rNode, "" + PARAM_DELAY_TIME);
		this.timeBetweenChecks = XMLUtils.findChildGetItsText(rNode, ""+PARAM_TIME_BETWEEN_CHECKS);
		this.timeout = XMLUtils.findChildGetItsText(rNode, ""+PARAM_TIMEOUT);
		this.fileToWatch = XMLUtils.findChildGetItsText(rNode, ""+PARAM_FILE_TO_WATCH);
		this.fileEncoding = XMLUtils.findChildGetItsText(rNode, ""+PARAM_FILE_ENCODING);
		this.expression = XMLUtils.findChildGetItsText(rNode, ""+PARAM_EXPRESSION);

		// The field is reset to an empty string before throwing so the getter never returns null
		// afterwards.
		if (fileToWatch == null) {
			cat.error(ModuleLegacy.resources.get("test.fwa.musthave.file"));
			fileToWatch = "";
			throw new TestDefException(rNode.getAttribute("name"), ModuleLegacy.resources.get("test.fwa.musthave.file"), null);
		}
		if (expression == null) {
			cat.error(ModuleLegacy.resources.get("test.fwa.musthave.expression"));
			expression = "";            	
			throw new TestDefException(rNode.getAttribute("name"), ModuleLegacy.resources.get("test.fwa.musthave.expression"), null);
		}
	}

	@Override
	public boolean supportsDesignTimeExecution() { return false; } // only at runtime
	
	// Turn off dynamic update of the response for this assertion
	public boolean supportsDynamicResponseToAssertion() {
		return false;
	}

	/**
	 * A null charset makes evaluateFile use the default charset implementation.
	 */
	public static boolean evaluateFile(TestExec ts, String fileToWatch, String expression, String delayTime, String timeout, String timeBetweenChecks, StringBuffer failDet, List<String> values, boolean ignoreExistingContent) throws IOException {
		return evaluateFile(ts, fileToWatch, null, expression, delayTime, timeout, timeBetweenChecks, failDet, values, ignoreExistingContent);
	}
	
	private static boolean evaluateFile(TestExec ts, String fileToWatch, Charset fileCharset, String expression, String delayTime, String timeout, String timeBetweenChecks, StringBuffer failDet, List<String> values, boolean ignoreExistingContent) throws IOException {
		RandomAccessFile file = null;
		try {
			// Defaults in seconds: a 120 second timeout, 10 seconds between checks and a 10 second
			// initial delay.
			int to = 120;
			int tbc = 10;
			int dt = 10;
			if (ts != null) {
				try {
					// Values are parsed in order, so a failure keeps those already parsed: timeout
					// "30" with timeBetweenChecks "x" gives to=30, tbc=10, dt=10.
					to = Integer.parseInt(ts.parseInState(timeout));
					tbc = Integer.parseInt(ts.parseInState(timeBetweenChecks));
					dt = Integer.parseInt(ts.parseInState(delayTime));
				} catch (Exception e) {
					FileWatcherAssertion.cat.warn("Failed to set timeouts for FileWatcher Assertion or TailFile Companion.  Make sure you are using number values. We'll use defaults and continue to run.");                                
				} 
			}

			if (fileCharset == null || fileCharset == StreamHelp.DEFAULT_CHARSET) {
				fileCharset = StreamHelp.DEFAULT_CHARSET_IMPL;
				if (FileWatcherAssertion.cat.isDebugEnabled()) {
					FileWatcherAssertion.cat.debug("Using default charset for file watcher: " + fileCharset);
				}
			}
			
			// Checked before the delay so an ending test does not wait dt seconds for nothing.
			if (ts != null && ts.isTestEnding()) {
				return false;
			}

			if (dt > 0) // only sleep if dt > 0
			{
				try {
					// An interrupt is swallowed and just ends the sleep early.
					Thread.sleep(dt*1000);
				} catch (InterruptedException ie) {
				}
			}

			String checkForThis = null;
			if (ts != null) {
				checkForThis = ts.parseInState(expression);
			} else {
				checkForThis = expression;
			}

			String fileName = (ts == null) ? fileToWatch : ts.parseInState(fileToWatch);
			if (values != null) {
				// Slot 0 is rewritten with all text read on each pass and slot 1 describes the
				// search; callers may read the list while polling, hence the lock.
				synchronized(values) {
					values.add("");
					values.add(ModuleCore.resources.get("autogen.utils.FileWatcherAssertion.str.8", new String[] {checkForThis, fileName}));
				}
			}            

			long startTime = System.currentTimeMillis();
			boolean matchFound = false;

			// MULTILINE makes ^ and $ match at each line boundary inside the accumulated text.
			Pattern pattern = RegexUtil.getPattern(checkForThis, Pattern.MULTILINE);
			// Create/open the file for reading and position the file pointer at the
			// start.
			long filePointer = 0;
			// Throws an IOException if the file does not exist yet; the error reaches the caller
			// instead of being polled for.
			file = new RandomAccessFile(fileName, "r");

			// If configured to ignore existing content, then position the file
			// pointer at the end of current content.
			if (ignoreExistingContent) {
				File f = new File(fileName);
				if (f.exists()) {
					filePointer = file.length();
				}	    		
			}

			// Remember line(s) to check against regex expression
			StringBuffer fileContents = new StringBuffer();
			// Grows for the whole run and is never cleared, even after a truncation, so earlier
			// text stays searchable.
			StringBuffer allFileContents = new StringBuffer();

			// Keep checking the file periodically until:
			// - we find a match - bail (happy to break exit out)
			// - we timeout and break out with no match
			do {
				if (ts != null && ts.isTestEnding()) {
					return false;
				}

				// A file shorter than the position already read was truncated or replaced, so it
				// is reopened and read again from offset 0.
				long fileLength = file.length();
				// Check for file truncation
				if (fileLength < filePointer) {
					// Reopen the file and reset the file pointer to the start
					StreamHelp.close(file);
					file = new RandomAccessFile(fileName, "r");
					filePointer = 0;
				}
				// fileContents holds only the text added since the previous read; matching runs on
				// all text read so far, so a match split across two reads is still found.
				fileContents.setLength(0);
				// If reading is lagging behind file growth, a read of the file is required and
				// run the regex on the 'read' section
				if (fileLength > filePointer) {
					// Seek to the file pointer offset and read all the data from that point
					file.seek(filePointer);

					// The stream shares the file's descriptor, so reading through it advances the
					// RandomAccessFile position; that is why the pointer is taken from
					// file.getFilePointer() afterwards.
					FileDescriptor fileDescriptor = file.getFD();
					FileInputStream fileInputStream = new FileInputStream(fileDescriptor);
					InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream, fileCharset);
					BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
					char[] buf = new char[8192];
					int n;
					// Reads to end of file, so one pass takes in everything written since the last
					// pass.
					while((n = bufferedReader.read(buf)) != -1) {
						// Text is kept as read, line terminators included, so MULTILINE anchors
						// see each line.
						fileContents.append(buf, 0, n);
						allFileContents.append(buf, 0, n);
					}

					filePointer = file.getFilePointer();

					// Dump the data if debug is enabled
					if (FileWatcherAssertion.cat.isDebugEnabled()) {
						FileWatcherAssertion.cat.debug("(evaluateFile) looking at file contents " + fileContents);
					}

					// Apply the regex to the input and output results
					Matcher match = pattern.matcher(allFileContents);
					// find() searches the whole accumulated text, not just the new part, so a
					// match spanning two reads is still found.
					matchFound = match.find();
					if (matchFound && failDet != null) {
						failDet.append(ModuleCore.resources.get("autogen.utils.FileWatcherAssertion.str.6")).append(checkForThis)
						.append(ModuleCore.resources.get("autogen.utils.FileWatcherAssertion.str.7")).append(fileContents);
					}
				}

				if (values != null) {
					synchronized(values) {
						values.set(0, allFileContents.toString());
					}
				}
				// With to=30 and tbc=10, checks happen at about 0, 10, 20 and 30 seconds, and the
				// 30 second check breaks out. When tbc is 0 the loop polls without pausing, still
				// bounded by the while condition.
				if ( (tbc > 0) && (!matchFound)) {
					if ((to != 0) && (System.currentTimeMillis()-startTime >= to*1000))
						break;

					try {
						Thread.sleep(tbc*1000);
					} catch (InterruptedException ie) {
					}
				}
			} while ( (!matchFound) && ((to == 0) || (System.currentTimeMillis()-startTime < to*1000)));

			return matchFound;
		} finally {
			// Also closes a handle reopened after truncation, since file always refers to the
			// latest one.
			StreamHelp.close(file);
		}
	}

}
