package com.obvelor.lisa.stats;

import com.obvelor.lisa.report.model.Metric;
import com.obvelor.lisa.resources.Strings;
import com.obvelor.lisa.stats.unix.model.UnixMetricModel;
import com.obvelor.lisa.stats.unix.model.UnixMetricSetModel;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;
import com.trilead.ssh2.Connection;
import com.trilead.ssh2.ConnectionInfo;
import com.trilead.ssh2.Session;
import com.trilead.ssh2.StreamGobbler;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

public class UnixMetricCollector extends MetricCollector implements
		Serializable {

	/** commons logging log */
	private static Log log = LogFactory
			.getLog("com.obvelor.lisa.stats.UnixMetricCollector");

	/** serial version UID */
	private static final long serialVersionUID = 7526472295622776147L;

	/** tag for name */
	public static final String NAME_ATTR = "name";

	/** tag for command */
	public static final String COMMAND_ATTR = "command";

	/** tag for description */
	public static final String DESCRIPTION_ATTR = "description";

	/** tag for line of output to igonore */
	public static final String IGNORE_LINE_COUNT_ATTR = "ignorelinecount";

	/** tag for tokens to be ignored */
	public static final String IGNORE_TOKEN_LIST_ATTR = "ignoretokenlist";

	/** tag for metric to be collected */
	public static final String METRIC_NAME_ATTR = "metric";

	/** tag for start offset */
	public static final String METRIC_TO_OFFSET_ATTR = "start";

	/** tag for end offset */
	public static final String METRIC_END_OFFSET_ATTR = "end";

	/** tag for gauge */
	public static final String METRIC_GAUGE_ATTR = "gauge";

	/** tag for decimal places */
	public static final String DECIMAL_PLACES_ATTR = "decimalplaces";

	/** tag for host */
	public static final String HOST_ATTR = "host";

	/** tag for user */
	public static final String HOST_USER = "user";

	/** tag for password */
	public static final String HOST_PASSWORD = "password";

	/** tag for tokenization */
	public static final String TOKENIZE = "useTokens";

	/** tag for tokenizer delimiters */
	public static final String TOKEN_DELIM = "tokenDelimeters";

	/** tag for tokenizer index */
	public static final String TOKEN_INDEX = "tokenIndex";

	/** tag for continous collection */
	public static final String CONTINOUS = "continous";

	/** lines of output to ignore (header lines, blines lines) */
	public static final int DEFAULT_IGNORE_LINE_COUNT = 3;

	/** ID counter */
	private static final AtomicInteger COLLECTOR_ID = new AtomicInteger(0);

	/** name of the metric */
	private String m_name;

	/** command being run */
	private String m_command;

	/** name of the metric */
	private String m_metric;

	/** host to run unix command on */
	private String m_host;

	/** user to run command as */
	private String m_user;

	/** host pasword to run command on */
	private String m_password;

	/** number of lines to ignroe from collected "new lines" buffer */
	private int m_ignoreLineCount;

	/** tokens to ignore */
	private String[] m_ignoreTokens;

	/** where to start reading in line */
	private int m_startOffset;

	/** where to stop reading in line */
	private int m_endOffset;

	/** number of decimanl places to get this number */
	private int m_decimalPlaces;

	/** is this a gauge? if not, it is a counter */
	private boolean m_gauge;

	/** description for metric */
	private String m_description;

	/** latest value parsed */
	private volatile Number latestValueParsed = 0;

	/** use string tokenizer to parse long line to get number value */
	private boolean m_useTokens;

	/** whitespace delimiters are used when empty */
	private String m_tokenSeparator;

	/** index of the token holding the value */
	private int m_tokenIndex;

	/** if true, continous data acquisition tacking value from snapshot */
	private boolean m_continous = false;

	/** finish flag */
	private volatile boolean m_finish = false;

	/** collector thread */
	private transient Thread collectorThread = null;

	private transient Connection conn = null;

	/**
	 * constructor
	 */
	public UnixMetricCollector() {
	}

	/**
	 * 
	 * @param setModel
	 * @param model
	 */
	public UnixMetricCollector(UnixMetricSetModel setModel,
			UnixMetricModel model) {
		if (log.isDebugEnabled()) {
			log.debug("setModel->" + setModel);
			log.debug("model->" + model);
		}
		init(model.getCmdName(), model.getCommandLine(), setModel.getHost(),
				setModel.getUname(), setModel.getPassword(),
				model.getIgnoreLineCount(), model.getIgnoreTokenList(),
				model.getName(), model.getStartOffset(), model.getEndOffset(),
				model.isGauge(), model.getDecimalPlaces(),
				model.getDescription(), model.isUseTokenizer(),
				model.getTokenDelimeter(), model.getTokenIndex(),
				model.isContinous());
	}

	/**
	 * constructor
	 * 
	 * @param metric
	 */
	public UnixMetricCollector(String metric) {
		// Only the metric name is set; every other field stays at its Java default until
		// initializeCollector runs.
		this.m_metric = safeGet(metric);
	}

	/**
	 * getValueType
	 * 
	 * @return int
	 */
    @Override
	public int getValueType() {
		return super.getValueType();
	}

	/**
	 * createReportMetric
	 * 
	 * @param sampleRate
	 *            int
	 * @param intervalSize
	 *            int
	 * @return Metric
	 */
    @Override
	public Metric createReportMetric(int sampleRate, int intervalSize) {
		return new UnixMetric(this, sampleRate, intervalSize, m_host,
				m_password, m_user, m_command, m_metric);
	}

	/**
	 * initializeCollector
	 * 
	 * @param e
	 *            Element
	 * @throws TestDefException
	 */
    @Override
	public void initializeCollector(Element e) throws TestDefException {
		String host = XMLUtils.findChildGetItsText(e, HOST_ATTR);
		if ((host == null) || (host.length() == 0)) {
			log.warn("The metrics are missing the required field: "
					+ Strings.get("stats.unix.host"));
		}
		String user = XMLUtils.findChildGetItsText(e, HOST_USER);
		if ((user == null) || (user.length() == 0)) {
			log.warn("The metrics are missing the required field: "
					+ Strings.get("stats.unix.user"));
		}
		String password = XMLUtils.findChildGetItsText(e, HOST_PASSWORD);
		if ((password == null) || (password.length() == 0)) {
			log.warn("The metrics are missing the required field: "
					+ Strings.get("stats.unix.password"));
		}
		// Header lines skipped by default number 3, which suits commands that print a title, a
		// blank line and column headers.
		int ignoreLineCount = StrUtil.safeIntValue(XMLUtils.findChildGetItsText(
				e, IGNORE_LINE_COUNT_ATTR), DEFAULT_IGNORE_LINE_COUNT);
		String ignoreTokens = XMLUtils.findChildGetItsText(e,
				IGNORE_TOKEN_LIST_ATTR);
		String[] ignoreTokenList = StrUtil.makeArrayFromCommas(ignoreTokens);
		String metric = XMLUtils.findChildGetItsText(e, METRIC_NAME_ATTR);
		if ((metric == null) || (metric.length() == 0)) {
			log.info(Strings.get("stats.unix.metric.not.selected"));
		}
		// Offsets are character positions in the output line, start inclusive and end exclusive;
		// the end is clamped to the line length when parsing.
		int startOffset = StrUtil.safeIntValue(XMLUtils.findChildGetItsText(
				e, METRIC_TO_OFFSET_ATTR), 0);
		int endOffset = StrUtil.safeIntValue(XMLUtils.findChildGetItsText(e,
				METRIC_END_OFFSET_ATTR), 0);
		// With the default of 2 a missing gauge element gives false, meaning a counter; only the
		// value 1 makes a gauge.
		boolean gauge = StrUtil.safeIntValue(XMLUtils.findChildGetItsText(e,
				METRIC_GAUGE_ATTR), 2) == 1;
		String command = XMLUtils.findChildGetItsText(e, COMMAND_ATTR);
		String name = XMLUtils.findChildGetItsText(e, NAME_ATTR);
		int decimalPlaces = StrUtil.safeIntValue(XMLUtils.findChildGetItsText(
				e, DECIMAL_PLACES_ATTR), 0);
		String description = XMLUtils
				.findChildGetItsText(e, DESCRIPTION_ATTR);
		boolean tokenize = StrUtil.safeIntValue(XMLUtils.findChildGetItsText(e,
				TOKENIZE, "0"), 0) == 1;
		String tokenSep = XMLUtils.findChildGetItsText(e, TOKEN_DELIM, "");
		int tokenIdx = StrUtil.safeIntValue(XMLUtils.findChildGetItsText(e,
				TOKEN_INDEX, "0"), 0);
		boolean continous = StrUtil.safeIntValue(XMLUtils.findChildGetItsText(
				e, CONTINOUS, "0"), 0) == 1;

		init(name, command, host, user, password, ignoreLineCount,
				ignoreTokenList, metric, startOffset, endOffset, gauge,
				decimalPlaces, description, tokenize, tokenSep, tokenIdx,
				continous);
	}

	/**
	 * 
	 * @return Connection
	 * @throws IOException
	 */
	private Connection getConnection() throws IOException {
		return conn;
	}

	/**
	 * subInitializeCollector
	 * 
	 * @return boolean
	 */
    @Override
	protected boolean subInitializeCollector() {
		boolean success = false;
		try {
			// conn must be set before any collection, since getConnection just returns this field
			// and openSession would fail on null.
			this.conn = new Connection(m_host);
			if (log.isDebugEnabled()) {
				log.debug("connecting to host: " + m_host);
			}
			ConnectionInfo status = this.conn.connect();
			if (log.isDebugEnabled()) {
				log.debug("connection status: " + status.toString());
			}

			success = this.conn.authenticateWithPassword(m_user, m_password);
			if (log.isDebugEnabled()) {
				log.debug("authenticate success: " + success
						+ " with credentials: [" + m_user + "/******]");
			}
			if (!success) {
				if (this.conn != null) {
					this.conn.close();
					this.conn = null;
				}

				// Thrown only so the shared catch logs it and reports false; the connection is
				// already closed and cleared.
				throw new IOException("unable to authenticate connection");
			}
			success = true;
		}

		catch (IOException ioe) {
			log.error("Unable to initialize metric collector", ioe);
			success = false;
		}

		return success;
	}

	/**
	 * 
	 * @return Thread
	 */
	private synchronized Thread getCollectorThread() {
		// The thread is created once per collector; later calls only return it, and
		// fetchMetricValue relies on that so each poll does not start another command.
		if (this.collectorThread == null) {
			this.collectorThread = new Thread() {
				@Override
				public void run() {
					Session s = null;
					InputStream in = null;
					try {
						// s is always null here because it was just declared; the session is
						// opened once and its command output is read for the thread's whole life.
						if (s == null) {
							s = getConnection().openSession();
						}

						s.execCommand(UnixMetricCollector.this.m_command);
						in = new StreamGobbler(s.getStdout());

						// ignore N number of lines to skipping header info, etc.
						for (int i = 0; i < m_ignoreLineCount; i++) {
							String line = readLine(in);
							if (log.isDebugEnabled()) {
								log.debug(" skipping line: " + line);
							}
						}

						// m_finish is set from stopCollecting on another thread and is
						// volatile, so this loop sees the change.
						while (m_finish == false) {
							String line = null;
							// Keeps reading until a line survives lineToIgnore; blank lines and
							// lines holding any ignore token never reach the parser.
							while (line == null) {
								line = readLine(in);
								if (lineToIgnore(line) == true) {
									line = null;
								}
							}
							if (log.isDebugEnabled()) {
								log.debug("  got good line: " + line);
							}
							String token = null;

							// get the value for token in line
							if (m_useTokens) {
								token = tokenizeLine(line, m_tokenSeparator, m_tokenIndex);
							}
							// parse the line to get the value
							else {
								token = parseLine(line, m_metric, m_startOffset, m_endOffset);
							}
							// format number correctly
							setLatestValueParsed(formatNumber(token,
									m_decimalPlaces));
						}

					}

					// somthing happened, like we cannot run the command
					catch (Throwable t) {
						log.error("Command execution problem " + t.getMessage(),
								t);
						// A null value marks a failed collection; the thread ends after this and,
						// since collectorThread stays set, is not restarted by later polls.
						setLatestValueParsed(null);
					}

					finally {
						if (s != null)
							s.close();
					}
				}
			};

			int id = COLLECTOR_ID.incrementAndGet();
			this.collectorThread.setName("UnixMetricCollector(" + id + "): "
					+ m_command);
			// Daemon so a command that never ends does not keep the JVM alive.
			this.collectorThread.setDaemon(true);
			this.collectorThread.start();
		}

		return this.collectorThread;
	}

	/**
	 * collectOneMetricValue
	 */
	private void collectOneMetricValue() {
		Session s = null;
		InputStream in = null;
		try {
			s = getConnection().openSession();
			s.execCommand(m_command);

			in = new StreamGobbler(s.getStdout());

			// ignore N number of lines to skipping header info, etc.
			for (int i = 0; i < m_ignoreLineCount; i++) {
				String line = readLine(in);
				if (log.isDebugEnabled()) {
					log.debug(" skipping line: " + line);
				}
			}

			String line = null;
			while (line == null) {
				line = readLine(in);
				if (lineToIgnore(line) == true) {
					line = null;
				}
			}
			if (log.isDebugEnabled()) {
				log.debug("  got good line: " + line);
			}
			String token = null;

			// get the value for token in line
			if (m_useTokens) {
				token = tokenizeLine(line, m_tokenSeparator, m_tokenIndex);
			}
			// parse the line to get the value
			else {
				token = parseLine(line, m_metric, m_startOffset, m_endOffset);
			}
			// format number correctly
			setLatestValueParsed(formatNumber(token, m_decimalPlaces));
		}

		// somthing happened, like we cannot run the command
		catch (Throwable t) {
			log.error("Command execution problem " + t.getMessage(), t);
			// Null rather than 0 lets callers tell a failed read from a real zero reading.
			setLatestValueParsed(null);
		}

		finally {
			if (s != null)
				s.close();
		}
	}

	/**
	 * fetchMetricValue
	 * 
	 * @return Object
	 */
    @Override
	protected Object fetchMetricValue() {
		// Continuous mode reads from one long-running command and returns whatever value was last
		// parsed, which is 0 until the first good line arrives.
		if (m_continous) {
			getCollectorThread();
		} else {
			// Each poll runs the command again in a fresh session and parses the first good line
			// after the skipped header lines.
			collectOneMetricValue();
		}
		return getLatestValueParsed();
	}

	/**
	 * 
	 * @return String
	 */
    @Override
	public String getMetricHelpString() {
		return m_metric + " metric on host: " + m_host + ": for the command "
				+ m_command;
	}

	/**
	 * stopCollecting
	 */
    @Override
	public void stopCollecting() {
		m_finish = true;
		Connection c = this.conn;
		if (c != null) {
			c.close();
		}
		if (log.isDebugEnabled()) {
			log.debug("STOP COLLECTING METRIC");
		}
	}

	/**
	 * 
	 * @param s
	 * @return String
	 */
	private String safeGet(String s) {
		return (s == null ? "" : s);
	}

	/**
	 * 
	 * @param name
	 * @param command
	 * @param host
	 * @param user
	 * @param password
	 * @param ignoreLineCount
	 * @param ignoreTokenList
	 * @param metric
	 * @param startOffset
	 * @param endOffset
	 * @param gauge
	 * @param decimalPlaces
	 * @param description
	 * @param tokenize
	 * @param tokenSep
	 * @param tokenIdx
	 * @param continous
	 */
	private void init(String name, String command, String host, String user,
			String password, int ignoreLineCount, String[] ignoreTokenList,
			String metric, int startOffset, int endOffset, boolean gauge,
			int decimalPlaces, String description, boolean tokenize,
			String tokenSep, int tokenIdx, boolean continous) {
		m_name = safeGet(name);
		m_command = safeGet(command);
		m_host = safeGet(host);
		// metric is stored as given, unlike the other strings, so it may be null; getShortName and
		// the help string then show "null".
		m_metric = metric;
		m_password = safeGet(password);
		m_user = safeGet(user);
		m_ignoreLineCount = ignoreLineCount;
		m_ignoreTokens = ignoreTokenList;
		m_startOffset = startOffset;
		m_endOffset = endOffset;
		m_decimalPlaces = decimalPlaces;
		m_gauge = gauge;
		m_description = description;
		m_useTokens = tokenize;
		m_tokenSeparator = tokenSep;
		m_tokenIndex = tokenIdx;
		m_continous = continous;
		// Clearing the thread reference makes the next continuous fetch start a new command with
		// the new settings; a thread already running keeps going.
		this.collectorThread = null;
	}

	/**
	 * 
	 * @param in
	 * @return String
	 * @throws IOException
	 */
	private String readLine(InputStream in) throws IOException {
		StringBuffer sb = new StringBuffer(128);
		while (true) {
			char ch = (char) in.read();
			// A CRLF pair ends one line and then yields an empty line; callers drop empty lines
			// through lineToIgnore, but the skip loop counts them toward m_ignoreLineCount.
			if ((ch == '\r') || (ch == '\n') || (ch == '\0')) {
				break;
			}

			sb.append(ch);
			if ((sb.length() > 512) && (ch == '\uffff')) { // if > 512 chars and we have EOF, this is not a text line
				throw new IOException(
						"Error reading line, result is not text. Got buffer: ["
								+ sb.toString() + "]");
			}
		}

		return sb.toString();
	}

	/**
	 * 
	 * @param line
	 * @return boolean
	 */
	private boolean lineToIgnore(String line) {
		// any blank lines ignore
		if ((line == null) || (line.trim().length() == 0)) {
			return true;
		}

		// check to see if tokens are in the line, if so ignore
		if ((m_ignoreTokens == null) || (m_ignoreTokens.length == 0)) {
			return false;
		}

		for (String ignore : m_ignoreTokens) {
			if (ignore == null) {
				continue;
			}
			if (log.isDebugEnabled()) {
				log.debug(" checking for ignore token: " + ignore);
			}
			if (line.indexOf(ignore.trim()) >= 0) {
				if (log.isDebugEnabled()) {
					log.debug(" found token: " + ignore
							+ " ignoring line: " + line);
				}
				return true;
			}
		}

		return false;
	}

	/**
	 * 
	 * @param line
	 * @param tokenDelimeter
	 * @param idx
	 * @return String
	 * @throws ParseException
	 */
	private static String tokenizeLine(String line, String tokenDelimeter,
			int idx) throws ParseException {
		StringTokenizer st = null;
		// trim() never returns null, so only a null line returns early here.
		if ((line == null) || (line.trim() == null)) {
			return null;
		}

		if ((tokenDelimeter != null) && (tokenDelimeter.length() > 0)) {
			st = new StringTokenizer(line, tokenDelimeter);
		} else {
			// Without delimiters StringTokenizer splits on whitespace, matching an empty
			// tokenDelimeters setting.
			st = new StringTokenizer(line);
		}

		String token = null;
		boolean found = false;

		int i = 0;
		// idx is 0-based; for "a b c" with idx 1 the loop stops on "b". A negative idx or one past
		// the last token throws ParseException.
		while ((st.hasMoreTokens()) && (found == false)) {
			token = st.nextToken();
			if (i == idx) {
				found = true;
			}
			i++;
		}

		if (found == false) {
			ParseException pe = new ParseException(
					"unable to find token at index: " + idx, idx);
			throw pe;
		}

		return token;
	}

	/**
	 * 
	 * @param line
	 * @param metric
	 * @param start
	 * @param end
	 * @return String
	 * @throws ParseException
	 */
	private static String parseLine(String line, String metric, int start,
			int end) throws ParseException {
		// start equal to the line length is allowed and yields an empty string, which formatNumber
		// then fails to parse.
		if ((line == null) || (line.length() < start)) {
			ParseException ioe = new ParseException(
					"Could not parse value for " + metric
							+ " because the line doesn't have the byte range",
					start);
			throw ioe;
		}

		String token = null;

		try {
			// end is clamped to the line length so a short last column still parses; end below
			// start throws and is turned into a ParseException.
			token = line.substring(start, (end >= line.length() ? line.length() : end));

			if (log.isDebugEnabled()) {
				log.debug(" substring: [" + token + "]");
			}
		} catch (IndexOutOfBoundsException ioobe) {
			throw new ParseException("unable"
					+ " to parse substring from: " + start + " to: " + end,
					start);
		}

		return token;
	}

	/**
	 * 
	 * @param s
	 * @param decimals
	 * @return Number
	 * @throws ParseException
	 */
	private static Number formatNumber(String s, int decimals)
			throws ParseException {
		if (s == null) {
			if (log.isDebugEnabled()) {
				log.debug("number to format is null -- returning 0");
			}
			// A null token gives 0, not an error.
			return 0;
		}

		NumberFormat nf = NumberFormat.getNumberInstance();
		nf.setMaximumFractionDigits(decimals);
		// Parsing uses the default locale, so the decimal and grouping separators depend on the
		// JVM's locale. Maximum fraction digits affects formatting, not parsing, so the parsed
		// value keeps all its digits. Text after the number is ignored; a line with no leading
		// number throws ParseException.
		Number n = nf.parse(s.trim());
		if (log.isDebugEnabled()) {
			log.debug("  parsed value: " + n);
		}

		return n;
	}

	/**
	 * 
	 * @param ps
	 */
    @Override
	public void subWriteXML(PrintWriter ps) {
		StringBuffer tokens = new StringBuffer();
		// m_ignoreTokens must be set before writing, which initializeCollector or the model
		// constructor ensures; the tokens are joined with commas to match makeArrayFromCommas on
		// read-back.
		for (int i = 0; i < m_ignoreTokens.length; i++) {
			tokens.append(m_ignoreTokens[i]);
			if (i < (m_ignoreTokens.length - 1)) {
				tokens.append(",");
			}
		}

		XMLUtils.streamTagAndChild(ps, NAME_ATTR, StrUtil.safeString(m_name));
		XMLUtils.streamTagAndChild(ps, COMMAND_ATTR, StrUtil
				.safeString(m_command));
		XMLUtils.streamTagAndChild(ps, DESCRIPTION_ATTR, StrUtil
				.safeString(m_description));
		XMLUtils.streamTagAndChild(ps, IGNORE_LINE_COUNT_ATTR, String
				.valueOf(this.m_ignoreLineCount));
		XMLUtils.streamTagAndChild(ps, METRIC_NAME_ATTR, StrUtil
				.safeString(m_metric));
		XMLUtils.streamTagAndChild(ps, IGNORE_TOKEN_LIST_ATTR, tokens
				.toString());
		XMLUtils.streamTagAndChild(ps, METRIC_TO_OFFSET_ATTR, StrUtil
				.safeString(Integer.valueOf(m_startOffset)));
		XMLUtils.streamTagAndChild(ps, METRIC_END_OFFSET_ATTR, StrUtil
				.safeString(Integer.valueOf(m_endOffset)));
		XMLUtils.streamTagAndChild(ps, METRIC_GAUGE_ATTR, String
				.valueOf(m_gauge ? 1 : 0));
		XMLUtils.streamTagAndChild(ps, DECIMAL_PLACES_ATTR, String
				.valueOf(this.m_decimalPlaces));
		XMLUtils
				.streamTagAndChild(ps, HOST_ATTR, StrUtil.safeString(m_host));
		XMLUtils.streamTagAndChild(ps, HOST_USER, StrUtil.safeString(m_user));
		// The password is written out in plain text along with the other connection settings.
		XMLUtils.streamTagAndChild(ps, HOST_PASSWORD, StrUtil
				.safeString(m_password));
		XMLUtils.streamTagAndChild(ps, TOKENIZE, String
				.valueOf(this.m_useTokens ? 1 : 0));
		XMLUtils.streamTagAndChild(ps, TOKEN_DELIM, StrUtil
				.safeString(m_tokenSeparator));
		XMLUtils.streamTagAndChild(ps, TOKEN_INDEX, StrUtil
				.safeString(Integer.valueOf(m_tokenIndex)));
		XMLUtils.streamTagAndChild(ps, CONTINOUS, String
				.valueOf(this.m_continous ? 1 : 0));
	}

	/**
	 * getShortName
	 * 
	 * @return String
	 */
	@Override
	public String getShortName() {
		return "Unix Metrics:" + this.m_metric;
	}

	/**
	 * getLatestValueParsed
	 * 
	 * @return Number
	 */
	public Number getLatestValueParsed() {
		return latestValueParsed;
	}

	/**
	 * 
	 * @param latestValueParsed
	 */
	public void setLatestValueParsed(Number latestValueParsed) {
		this.latestValueParsed = latestValueParsed;
	}

	/**
	 * defaultOnGraph
	 * 
	 * @return boolean
	 */
    @Override
	public boolean defaultOnGraph() {
		return true;
	}

	/**
	 * defaultOnSummary
	 * 
	 * @return boolean
	 */
    @Override
	public boolean defaultOnSummary() {
		return true;
	}

	/**
	 * 
	 * @param args
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception {
		Number n = null;
		// Worked example: characters 9 to 15 of this line are " 0.05 ", which trims and parses to
		// 0.05.
		String line = "           0.05    0.02    0.05    0.06    0.00   99.82";
		n = formatNumber(parseLine(line, "test1", 9, 15), 2);
		System.out.println(n);
		n = formatNumber(parseLine(line, "test2", 25, 31), 2);
		System.out.println(n);
		n = formatNumber(parseLine(line, "test3", 49, 55), 2);
		System.out.println(n);

		line = "sda               2.48         0.00         0.09       1312      93968";
		n = formatNumber(parseLine(line, "test4", 23, 35), 2);
		System.out.println(n);
		n = formatNumber(parseLine(line, "test5", 36, 48), 2);
		System.out.println(n);

		line = "Mem:          7994       2784       5210          0        584        503";
		n = formatNumber(parseLine(line, "free", 30, 40), 0);
		System.out.println(n);
		n = formatNumber(parseLine(line, "active", 19, 29), 0);
		System.out.println(n);
	}
}
