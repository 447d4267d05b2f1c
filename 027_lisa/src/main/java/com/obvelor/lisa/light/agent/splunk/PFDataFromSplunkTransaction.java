package com.obvelor.lisa.light.agent.splunk;

import com.obvelor.lisa.invoke.client.LisaInvokeClient;
import com.obvelor.lisa.light.agent.PFDataStream;
import com.splunk.Args;
import com.splunk.Service;
import com.splunk.ServiceArgs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.SAXException;

/**
 * Pulls recorded transactions from a Splunk search export as CSV and feeds them to a webmethods or
 * swamq stream for conversion.
 */
public class PFDataFromSplunkTransaction {
  public static final String SPLUNK_DATA_SOURCE_WEBMETHODS = "webmethods";
  public static final String SPLUNK_DATA_SOURCE_SWAMQ = "swamq";
  
  // Get a LISA logger
  private static final Log log = LogFactory.getLog(PFDataFromSplunkTransaction.class);
  
  private String m_hostname;
  private String m_username;
  private String m_password;
  private String m_search;
  private String m_protocol;
  private String m_dataSource;
  private String m_extFile;
  private int m_port;
  private int m_maxTrans;

  private Service m_splunkSvc;
  private BufferedReader m_br;

  private PFDataStream m_pfstream;
  
  private PFDataSplunkWebMethodsStream m_pfstreamWebMethods;
  private PFDataSplunkSWAMQ m_pfdataSWAMQ;

  
  private List<String> m_csvColumnNames;
  private int m_hostIndex;
  
  /**
   * A web service body is read line by line until a line ends with this text.
   */
  private static final String WS_BODY_TERMINATE_STRING = ":Envelope>";
  
  public PFDataFromSplunkTransaction(
                          String SplunkHost,
                          int port,
                          String userName,
                          String password,
                          String search,
                          String protocol,
                          String dataSource,
                          String extFile,
                          int maxTrans) {
    m_hostname = SplunkHost;
    m_username = userName;
    m_password = password;
    m_search = search;
    m_protocol = protocol;
    m_dataSource = dataSource;
    m_port = port;
    m_maxTrans = maxTrans;
    m_extFile = extFile;
  }

  /**
   * Order matters: connect, open the export stream, consume the header line, then read
   * transactions from the same reader.
   */
  public void run(LisaInvokeClient restClient) throws ParserConfigurationException, SAXException, IOException, TransformerException {
    splunkConnect();
    splunkExport();
    getCsvColumnNames();
    getTransactions(restClient);
  }
  
  private void splunkConnect() {
    // Create a map of arguments and add login parameters
    ServiceArgs connectArgs = new ServiceArgs();
    connectArgs.setHost(m_hostname);
    connectArgs.setPort(m_port);
    connectArgs.setUsername(m_username);
    connectArgs.setPassword(m_password);
    
    // Create a Service instance and log in with the argument map
    m_splunkSvc = Service.connect(connectArgs);
    
  }
  private void splunkExport() throws IOException {
    // Set up the export arguments
    Args searchArgs = new Args();
    // Export results come back as CSV from the start of time; times are formatted as epoch seconds
    // with milliseconds.
    searchArgs.put("timeout", "60");
    searchArgs.put("output_mode", "csv");
    searchArgs.put("earliest_time", "0.000");
    searchArgs.put("time_format", "%s.%Q");
    
    // The search method will return an input stream with the search results
    InputStream is = m_splunkSvc.export(m_search, searchArgs);

    // Read the CSV results line by line
    InputStreamReader isr = new InputStreamReader(is, "UTF8");
    m_br = new BufferedReader(isr);
  }

  private void getCsvColumnNames() throws IOException {
    // Get the csv columns names
    m_csvColumnNames = new ArrayList<String>();
    // The first CSV line is the header; an empty export gives null here and has no columns.
    String columnLine=m_br.readLine();
    if (columnLine == null) {
      m_hostIndex = -1;
      return;
    }
    String[] tokens = columnLine.split(",");
    for(String token: tokens) {
      if (token.startsWith("\"") && token.endsWith("\"")) {
        // Remove the quotes around the token
        m_csvColumnNames.add(token.substring(1, token.length()-1));
      }
      else {
        m_csvColumnNames.add(token);
      }
    }

    // Stays -1 when there is no host column, which turns off host name substitution.
    m_hostIndex = m_csvColumnNames.indexOf("host");
  }

  private void getTransactions(LisaInvokeClient restClient) throws ParserConfigurationException, SAXException, IOException, TransformerException {
    
    int transCount = 0;
    boolean hasMore = true;
    // A data source matching neither constant leaves m_pfstream null, so toPFData at the end would
    // fail.
    boolean isWebMethodsData = m_dataSource.equalsIgnoreCase(SPLUNK_DATA_SOURCE_WEBMETHODS);
    boolean isSWAMQ = m_dataSource.equalsIgnoreCase(SPLUNK_DATA_SOURCE_SWAMQ);
    
    try {
    if (isWebMethodsData) {
      m_pfstreamWebMethods  = new PFDataSplunkWebMethodsStream(restClient, m_protocol);
      m_pfstream = m_pfstreamWebMethods;
    }
    else if (isSWAMQ) {
      m_pfdataSWAMQ = new PFDataSplunkSWAMQ(restClient, m_protocol, m_extFile);
      
      // Queue connection info must be loaded before any MQ transaction is parsed.
      m_pfdataSWAMQ.getSWAMQQueueConnectionInfo();
      m_pfstream = m_pfdataSWAMQ;
    }
    
    // Parses the CSV file for each transaction (Request Header, Request Body, Reply Header, Reply Body)
    while (hasMore) {
      try {
        if (isWebMethodsData) {
          hasMore = getNextWebMethodsHttpTransaction();
        }
        else if (isSWAMQ) {
          hasMore = getNextSWAMQTransaction();
        }
        else {
          hasMore = false;
        }
      }
      catch (IOException e) {
        // A malformed transaction is logged and skipped up to the next blank line, and it does not
        // count toward m_maxTrans.
        log.info(e.toString());
        if (!skipToNextTransaction()) break;
        continue;
      }
      
      // The final pass that returns false at end of data is counted too; a limit of 0 or 1 still
      // processes one transaction.
      transCount++;
      if (transCount >= m_maxTrans) break;
    }
    
    // Write the collected MQ transactions to an XML file
    if (isSWAMQ) {
      m_pfdataSWAMQ.convertMQTransactionsToXMLFile();
    }
    
    }
    finally {
      // The reader is closed before conversion, so toPFData must not read from the export.
      m_br.close();
    }
    // call at the end to convert the recording to pf data
    m_pfstream.toPFData();
  }

  private boolean getNextWebMethodsHttpTransaction() throws IOException {
    String httpData = "";
    String localhostName = "";
    // Get the next line with transaction data
    String firstLine = m_br.readLine();
    if (firstLine == null) {
      return false;
    }
    
    // Skip blank lines
    while (firstLine.trim().isEmpty()) {
      firstLine = m_br.readLine();
      if (firstLine == null) {
        return false;
      }
    }
    
    // Plain comma split with no CSV quoting support; the message is assumed to be the last column.
    String[] tokens = firstLine.split(",");
    // Get the http message as the last column
    // Could have more tokens than columns if there are commas in the value of a column (not enclosed in quotes) 
    if (tokens.length < m_csvColumnNames.size()) {
      throw new IOException("CSV column size mismatch");
    }
    if (tokens.length == m_csvColumnNames.size()) {
      httpData =  tokens[tokens.length - 1];
    }
    else{
      // Build the message from the columns
      StringBuilder sb = new StringBuilder();
      // Joins the extra tokens back with commas, e.g. 3 columns and tokens a,b,c,d gives "c,d".
      for (int i = m_csvColumnNames.size()-1; i < tokens.length; i++) {
        sb.append(tokens[i]);
        // Append separator (,)
        if ((i+1) < tokens.length) {
          sb.append(',');
        }
        
      }
      httpData = sb.toString();
    }
    
    if (m_hostIndex != -1) {
      // An empty host value is kept empty, which turns off host name substitution.
      localhostName = tokens[m_hostIndex];
      // Remove surrounding double quotes
      if (!localhostName.isEmpty() && (localhostName.charAt(0) == '"')&&(localhostName.charAt(localhostName.length()-1) == '"')) {
        localhostName = localhostName.substring(1,localhostName.length()-1);
      }
    }
    
    // Start a new transaction
    m_pfstreamWebMethods.writeHttpRequestMethod(httpData);
    
    // Process all of the http message data for the transaction until the end of the reply/response
    while((httpData = m_br.readLine()) != null)
    {
      // CSV escapes a quote by doubling it; this restores single quotes before the line is
      // classified.
      httpData = httpData.replaceAll("\"\"", "\"");
      if (m_pfstreamWebMethods.isHttpRequestData(httpData)) {
        // Modify "Host: localhost:" to the actual host name
        if (!localhostName.isEmpty() && (httpData.indexOf("Host: localhost:") != -1)) {
          // Replaces every "localhost" on the line, not only the one in the Host header.
          httpData = httpData.replaceAll("localhost", localhostName);
        }
        m_pfstreamWebMethods.writeHttpRequestData(httpData);
      }
      else if (m_pfstreamWebMethods.isHttpRequestBody(httpData)){
        // Grab the web service body data here
        httpData = getWSBody(httpData);
        m_pfstreamWebMethods.writeHttpRequestBody(httpData);
      }
      else if (m_pfstreamWebMethods.isHttpResponseBody(httpData)){
        // Grab the web service body data here
        httpData = getWSBody(httpData);
        m_pfstreamWebMethods.writeHttpResponseBody(httpData);
      }
      else if (m_pfstreamWebMethods.isHttpResponseData(httpData)){
        // Write the response data; stop when the transaction is complete
        boolean isEnd = m_pfstreamWebMethods.writeHttpResponseData(httpData);
        // The response data marks the end of the transaction; any later lines belong to the next
        // one.
        if (isEnd) break; 
      }
      else {
        log.trace("Invalid message: " + httpData);
      }
    }
    // End of file in the middle of a transaction still writes what was read, but stops the outer
    // loop.
    if (httpData == null) {
      // End of the file, return
      return false;
    }
    return true;
  }
  /**
   * Transactions are separated by blank lines, so skipping stops at a blank line or at end of
   * file.
   *
   * @return false if a read failed, so no further transactions are read
   */
  private boolean skipToNextTransaction() {
    String skipLine;
    while(true) {
      // loop until we have found a line that terminates a transaction
      try {
        skipLine = m_br.readLine();
      } catch (IOException e) {
        e.printStackTrace();
        // A read failure ends the skip and stops reading further transactions.
        return false;
      }
      if ((skipLine == null)||(skipLine.trim().isEmpty())) {
        return true;
      }
    }
    
  }
  private String getWSBody(String initLine) {
    boolean bFirstLine = true;
    StringBuilder sb = new StringBuilder();
    String data = initLine;
    // The first line is checked too, so a body that fits on one line is returned as is.
    while (!data.endsWith(WS_BODY_TERMINATE_STRING)) {
      // Replace the double quotes with a single double quote
      data = data.replaceAll("\"\"", "\"");
      
      sb.append(data);
      if (bFirstLine) {
        bFirstLine = false;
      }
      else {
        // The separator is added after every line but the first, so the first and second lines are
        // joined with nothing between them.
        sb.append(String.format("%n"));
      }

      try {
        data = m_br.readLine();
      }
      catch (IOException e) {
        e.printStackTrace();
        data = null;
      }
      if (data == null) {
        log.error("Unexpected ending of data while reading the web service body");
        break;
      }
    }
    // The closing line is added without quote unescaping.
    if (data != null) {
      sb.append(data);
    }
    return sb.toString();
  }
  private boolean getNextSWAMQTransaction() throws IOException {
    String mqData = "";
    String localhostName = "";
    
    // Get the next line with transaction data
    String firstLine = m_br.readLine();
    if (firstLine == null) {
      return false;
    }
    
    // Skip blank lines
    while (firstLine.trim().isEmpty()) {
      firstLine = m_br.readLine();
      if (firstLine == null) {
        return false;
      }
    }
    
    String[] tokens = firstLine.split(",");
    // Get the message as the last column
    // Could have more tokens than columns if there are commas in the value of a column (not enclosed in quotes) 
    if (tokens.length < m_csvColumnNames.size()) {
      throw new IOException("CSV column size mismatch");
    }
    if (tokens.length == m_csvColumnNames.size()) {
      mqData =  tokens[tokens.length - 1];
    }
    else{
      // Build the message from the columns
      StringBuilder sb = new StringBuilder();
      for (int i = m_csvColumnNames.size()-1; i < tokens.length; i++) {
        sb.append(tokens[i]);
        // Append separator (,)
        if ((i+1) < tokens.length) {
          sb.append(',');
        }
        
      }
      mqData = sb.toString();
    }
    
    if (m_hostIndex != -1) {
      localhostName = tokens[m_hostIndex];
      // Remove surrounding double quotes
      if (!localhostName.isEmpty() && (localhostName.charAt(0) == '"')&&(localhostName.charAt(localhostName.length()-1) == '"')) {
        localhostName = localhostName.substring(1,localhostName.length()-1);
      }
    }

    // Reset for each transaction; header parsing may set it so the remaining three lines are read
    // but ignored.
    m_pfdataSWAMQ.setSkipTransaction(false);
    
    m_pfdataSWAMQ.parseMQRequestHeader(mqData);
    // An MQ transaction is a fixed four lines: request header, request body, response header,
    // response body.
    mqData = m_br.readLine();
    
    if (!m_pfdataSWAMQ.getSkipTransaction()) {
      m_pfdataSWAMQ.parseMQRequestBody(mqData);
    }
    mqData = m_br.readLine();
    
    if (!m_pfdataSWAMQ.getSkipTransaction()) {
      m_pfdataSWAMQ.parseMQResponseHeader(mqData);
    }
    mqData = m_br.readLine();
    
    if (!m_pfdataSWAMQ.getSkipTransaction()) {
      m_pfdataSWAMQ.parseMQResponseBody(mqData);
    }
    
    // Always returns true; end of data is only seen when the next call reads a null first line.
    return true;
  }
}
