package com.obvelor.lisa.light.agent.splunk;

import com.obvelor.lisa.invoke.client.LisaInvokeClient;
import com.obvelor.lisa.light.agent.PFDataStream;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The "swamq" Splunk source: MQ request/response pairs logged as
 * "date [thread] source - REQUEST: &lt;?xml ...?&gt;" and "... - RESPONSE: ..." header lines, each
 * followed by its message body line. The pairs and the queue connection read from the extended
 * data file are written as one XML document, which toPFData sends to Pathfinder.
 */
public class PFDataSplunkSWAMQ extends PFDataStream {
	private static final Log log = LogFactory.getLog(PFDataSplunkSWAMQ.class);
	private static final String REQUEST_INDEX = "- REQUEST:";
	private static final String RESPONSE_INDEX = "- RESPONSE:";
	private static final Pattern HEADER = Pattern.compile("^\"?(.*?) \\[([^\\]]*)\\]\\s*(.*?)\\s*- (?:REQUEST|RESPONSE):(.*)$");
	private static final Pattern ENCODING = Pattern.compile("encoding=[\"']([^\"']+)[\"']");

	private final String m_extFile;
	private final MQQueueConnection m_queueConnection = new MQQueueConnection();
	private final List<MQTransaction> m_transactions = new ArrayList<MQTransaction>();
	private MQTransaction m_current;
	private boolean m_skipTransaction;

	public PFDataSplunkSWAMQ(LisaInvokeClient restClient, String protocol, String extFile) throws IOException {
		super(restClient, protocol);
		m_extFile = extFile;
	}

	/**
	 * Reads the queue connection from the extended data file, an XML document whose elements are
	 * named as the connection's settings (requestQueue, responseQueue, queueManager, hostName,
	 * port, channel, username, password). Without a file the connection stays empty.
	 */
	public void getSWAMQQueueConnectionInfo() throws ParserConfigurationException, SAXException, IOException {
		if (m_extFile == null || m_extFile.isEmpty())
			return;
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(m_extFile));
		m_queueConnection.m_requestQueue = text(doc, "requestQueue");
		m_queueConnection.m_responseQueue = text(doc, "responseQueue");
		m_queueConnection.m_queueManager = text(doc, "queueManager");
		m_queueConnection.m_hostName = text(doc, "hostName");
		m_queueConnection.m_port = text(doc, "port");
		m_queueConnection.m_channel = text(doc, "channel");
		m_queueConnection.m_username = text(doc, "username");
		m_queueConnection.m_password = text(doc, "password");
	}

	private static String text(Document doc, String tag) {
		NodeList nl = doc.getElementsByTagName(tag);
		return nl.getLength() == 0 ? null : nl.item(0).getTextContent().trim();
	}

	public void setSkipTransaction(boolean skip) {
		m_skipTransaction = skip;
	}

	public boolean getSkipTransaction() {
		return m_skipTransaction;
	}

	public void parseMQRequestHeader(String data) {
		m_current = new MQTransaction();
		m_current.m_request = parseHeader(data, REQUEST_INDEX, true);
	}

	public void parseMQRequestBody(String data) {
		m_current.m_request.m_messageBody = unquote(data);
	}

	public void parseMQResponseHeader(String data) {
		m_current.m_response = parseHeader(data, RESPONSE_INDEX, false);
	}

	public void parseMQResponseBody(String data) {
		m_current.m_response.m_messageBody = unquote(data);
		m_transactions.add(m_current);
	}

	/** A header line that is not of the expected kind makes the rest of the transaction skipped. */
	private MQMessage parseHeader(String data, String index, boolean isRequest) {
		Matcher m = data == null || data.indexOf(index) == -1 ? null : HEADER.matcher(data);
		if (m == null || !m.find()) {
			log.info("Skipping MQ transaction, invalid " + (isRequest ? "request" : "response") + " header: " + data);
			m_skipTransaction = true;
			return null;
		}
		MQMessage msg = new MQMessage();
		msg.m_isRequest = isRequest;
		msg.m_date = m.group(1);
		msg.m_threadID = m.group(2);
		msg.m_source = m.group(3);
		Matcher enc = ENCODING.matcher(m.group(4));
		msg.m_characterSet = enc.find() ? enc.group(1) : null;
		return msg;
	}

	private static String unquote(String data) {
		if (data == null)
			return "";
		data = data.replaceAll("\"\"", "\"");
		if (data.endsWith("\""))
			data = data.substring(0, data.length() - 1);
		return data;
	}

	/** Writes the queue connection and the collected transactions as XML to the stream. */
	public void convertMQTransactionsToXMLFile() throws ParserConfigurationException, TransformerException, IOException {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = doc.createElement("MQTransactions");
		doc.appendChild(root);
		Element qc = doc.createElement("QueueConnection");
		attr(qc, "requestQueue", m_queueConnection.m_requestQueue);
		attr(qc, "responseQueue", m_queueConnection.m_responseQueue);
		attr(qc, "queueManager", m_queueConnection.m_queueManager);
		attr(qc, "hostName", m_queueConnection.m_hostName);
		attr(qc, "port", m_queueConnection.m_port);
		attr(qc, "channel", m_queueConnection.m_channel);
		attr(qc, "username", m_queueConnection.m_username);
		attr(qc, "password", m_queueConnection.m_password);
		root.appendChild(qc);
		for (MQTransaction t : m_transactions) {
			Element te = doc.createElement("Transaction");
			te.appendChild(message(doc, "Request", t.m_request));
			te.appendChild(message(doc, "Response", t.m_response));
			root.appendChild(te);
		}
		Transformer tf = TransformerFactory.newInstance().newTransformer();
		tf.setOutputProperty(OutputKeys.INDENT, "yes");
		tf.transform(new DOMSource(doc), new StreamResult(m_streamWrite));
		flush();
	}

	private static Element message(Document doc, String tag, MQMessage msg) {
		Element e = doc.createElement(tag);
		attr(e, "date", msg.m_date);
		attr(e, "threadId", msg.m_threadID);
		attr(e, "messageId", msg.m_messageId);
		attr(e, "source", msg.m_source);
		attr(e, "characterSet", msg.m_characterSet);
		e.appendChild(doc.createCDATASection(msg.m_messageBody));
		return e;
	}

	private static void attr(Element e, String name, String value) {
		if (value != null)
			e.setAttribute(name, value);
	}
}
