/*
 * Command-line entry point that reads options into static fields, checks them, splits the REST URL
 * into protocol, host and port, and then runs the chosen import. main resets the defaults and then
 * calls parseCommandLine, validateArguments and parseUrl in that order. Any bad input reaches
 * printUsage, which ends the process with status 1. A data-file import hands the file to
 * PFDataStream.push2PF. A Splunk import builds a PFDataFromSplunkTransaction from the Splunk
 * fields and runs it against a LisaInvokeClient. importTransactionFromSplunk offers the same
 * Splunk path to callers that pass their own settings instead of using the static fields.
 */
package com.obvelor.lisa.light.agent;

import com.obvelor.lisa.invoke.client.LisaInvokeClient;
import com.obvelor.lisa.light.agent.splunk.PFDataFromSplunkTransaction;

import java.io.IOException;
import java.util.Arrays;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.SAXException;

/**
 * Command line tools to import transaction from plain text file or from Splunk.
 */
public class AgentMain {

	private static final Log log = LogFactory.getLog(AgentMain.class);
    /**
     * Source types accepted by the check in main after parsing; entry 0 is the default source, and
     * the match there is case-sensitive.
     */
    private static final String []m_splunkSourceTypes = {"webmethods", "swamq"};

    /**
     * Base URL taken from -url or DEFAULT_URL; parseUrl splits it into the m_rest fields.
     */
    private static String   m_url;
    /**
     * Import modes: validateArguments requires at least one of these three flags, and main runs
     * every mode whose flag is set.
     */
    private static boolean  m_bUseDataFile;
    private static boolean  m_bUseSplunk;
    private static boolean  m_bCheckVersion;

    private static String   m_dataFile;
    private static String   m_extendedDataFile;
    private static String   m_protocol;
    private static String   m_hostname;
    private static String   m_username;
    private static String   m_password;
    private static String   m_search;
    private static String   m_dataSource;
    /**
     * Stays 0 unless -port is given, and validateArguments rejects a Splunk import with port 0.
     */
    private static int      m_port;
    /**
     * Upper limit on imported transactions, passed unchanged to PFDataFromSplunkTransaction.
     */
    private static int      m_maxTrans;

    /**
     * Filled only by parseUrl; the username and password end up null unless both were given
     * non-empty.
     */
    private static String   m_restProtocol;
    private static String   m_restHostname;
    private static String   m_restUsername;
    private static String   m_restPassword;
    private static int      m_restPort;

    private static final int DEFAULT_MAX_TRANSACTIONS = 500;
    /**
     * Default Splunk search for the webmethods source; -s replaces it unless the source is swamq.
     */
    private static final String DEFAULT_SPLUNK_SEARCH_WEBMETHODS = "search index=main ((CASE(GET) OR CASE(POST) OR CASE(PUT) OR CASE(DELETE)) /*) OR ((Accept OR User-Agent OR Accept-Encoding OR \"-- Host\" OR Authorization OR Cookie OR Accept-Language OR \"-- Connection\" OR lisaFrameRoot OR lisaFrameRemoteIP OR lisaFrameID OR Authorization OR Set-Cookie OR SOAPAction OR Content-Type OR Content-Length): *) OR (\" SOAP Request:\") OR (\" SOAP Response:\") OR (HTTP/1.*) | transaction startsWith=(CASE(GET) OR CASE(POST) OR CASE(PUT) OR CASE(DELETE)) endsWith=(\"--> Content-Length: \")  | where !searchmatch(\"-- User-Agent: webMethods\")";
    /**
     * Search used whenever the source is swamq; parseCommandLine assigns it after each argument in
     * that case.
     */
    private static final String DEFAULT_SPLUNK_SEARCH_SWAMQ = "search index=main CASE(\"- REQUEST: <?xml\") OR CASE(\"- RESPONSE: <?xml\") | transaction startsWith=CASE(REQUEST:) endsWith=CASE(RESPONSE:)";
    private static final String DEFAULT_URL = "http://localhost:1505";

    /**
     * Main entry for light agent.
     *
     * @param args Command line arguemtns
     */
    public static void main(String[] args) {

        // Initialize the default values
        m_bUseDataFile  = false;
        m_bUseSplunk    = false;
        m_bCheckVersion = false;
        m_protocol      = "http";
        // Search and source start at the webmethods values; parseCommandLine may switch both.
        m_search        = DEFAULT_SPLUNK_SEARCH_WEBMETHODS;
        m_maxTrans      = DEFAULT_MAX_TRANSACTIONS;
        m_url           = DEFAULT_URL;
        m_dataSource    = m_splunkSourceTypes[0];

        // Parse the command lines and set the variables accordingly
        parseCommandLine(args);

        // Check the arguments and usage
        validateArguments();
        // parseUrl must run after parsing because it reads m_url, m_restUsername and
        // m_restPassword, which are set by -url, -wsuser and -wspassword.
        parseUrl();

        // Runs for every mode, so an unknown -source value stops even a data-file import; for
        // example, "SWAMQ" gets the swamq search during parsing but fails this case-sensitive
        // check.
        if(!Arrays.asList(m_splunkSourceTypes).contains(m_dataSource)) {
            System.out.println("Invalid Splunk data source type: " + m_dataSource);
            printUsage();
        }

        // Modes run in a fixed order (version, then file, then Splunk), so giving both -f and
        // -splunk imports from both.
        if(m_bCheckVersion)     showVersion();
        if(m_bUseDataFile)      importFromDataFile();
        if(m_bUseSplunk)        importFromSplunk();
    }

    /**
     * Prints the option help and exits with status 1, so no caller continues past it.
     */
    private static void printUsage() {

        System.out.println("Usage: 'java -jar lisaagentlight.jar [options] where options is one or more of:");
        System.out.println();
        System.out.println("-url <pathfinder url>             	: Pathfinder REST base URL, default to \"http://localhost:1505\", optional");
        System.out.println("-wsuser <pathfinder username>     	: Pathfinder REST username, optional");
        System.out.println("-wspassword <pathfinder password> 	: Pathfinder REST password, optional");
        System.out.println();
        System.out.println("Transaction from data file:");
        System.out.println("-f, -file <datafile>              	: transaction data file to be imported into Pathfinder");
        System.out.println("-t, -type <datatype>              	: the data protocol type such as \"https\", \"mq\", default to \"http\", optional");
        System.out.println();
        System.out.println("Transaction from Splunk:");
        System.out.println("-splunk                           	: to indicate getting transactions from Splunk");
        System.out.println("-h, -hostname <hostname>          	: the Splunk server hostname or IP address");
        System.out.println("-port <port number>               	: the Splunk server port number");
        System.out.println("-u, -username <user name>         	: the Splunk server user name");
        System.out.println("-p, -password                     	: the Splunk server user password");
        System.out.println("-s, -search                       	: the Splunk transaction search statement, optional");
        System.out.println("-t, -type <datatype>              	: the data protocol type such as \"https\", \"mq\", default to \"http\", optional");
        System.out.println("-m, -maxtrans                     	: the maximum transactions to be imported, default to 500, optional");
        System.out.println("-source <Splunk data source>      	: the Splunk data source, either webmethods, swamq, or jms, default to \"webmethods\"");
        System.out.println("-extf, -extfile <extended datafile>	: extended transaction data file such as the file used to save MQ Queue Connection data");
        System.out.println("");
        System.out.println("Miscellaneous:");
        System.out.println("-h, -help                         	: prints this message");

        // Exiting here is why the argument helpers never actually return their fallback values.
        System.exit(1);
    }

    /**
     * Parses the command line arguments given to you by the user, and fills
     * the instance variables with their appropriate values.
     */
    public static void parseCommandLine(String[] args){

        // With no arguments at all, the program prints usage and exits.
        if(args.length == 0)    printUsage();
        // Each option that takes a value reads it with ++i, so the value is skipped as an option
        // on the next pass; unrecognised tokens are ignored.
        for(int i = 0; i < args.length; i++){

            if("-url".equals(args[i])) {
                m_url = getStringArgumentValue(++i, args);

            } else if("-wsuser".equals(args[i])) {
                // The REST username and password are used only as a pair; see parseUrl.
                m_restUsername = getStringArgumentValue(++i, args);

            } else if("-wspassword".equals(args[i])) {
                m_restPassword = getStringArgumentValue(++i, args);

            } else if("-f".equals(args[i]) || "-file".equals(args[i])) {
                m_dataFile      = getStringArgumentValue(++i, args);
                m_bUseDataFile = true;
            }  else if("-extf".equals(args[i]) || "-extfile".equals(args[i])) {
                m_extendedDataFile = getStringArgumentValue(++i, args);
            } else if("-splunk".equals(args[i])) {
                m_bUseSplunk = true;

            } else if("-h".equals(args[i]) || "-hostname".equals(args[i])) {
                m_hostname = getStringArgumentValue(++i, args);

            } else if("-port".equals(args[i])) {
                // getIntArgumentValue uses Integer.parseInt, so a non-numeric port throws
                // NumberFormatException out of main.
                m_port = getIntArgumentValue(++i, args);

            } else if("-u".equals(args[i]) || "-username".equals(args[i])) {
                m_username = getStringArgumentValue(++i, args);

            } else if("-p".equals(args[i]) || "-password".equals(args[i])) {
                m_password = getStringArgumentValue(++i, args);

            } else if("-s".equals(args[i]) || "-search".equals(args[i])) {
                m_search = getStringArgumentValue(++i, args);

            } else if("-t".equals(args[i]) || "-type".equals(args[i])) {
                // The -t value is shared by both modes: it is passed to push2PF for files and to
                // PFDataFromSplunkTransaction for Splunk.
                m_protocol = getStringArgumentValue(++i, args);

            } else if("-m".equals(args[i]) || "-maxtrans".equals(args[i])) {
                m_maxTrans = getIntArgumentValue(++i, args);

            } else if("-source".equals(args[i])) {
                m_dataSource = getStringArgumentValue(++i, args);
            }

            // Checked after every argument, so once the source is swamq in any letter case, the
            // search is reset each pass; with "-source swamq -s X", the check after X still leaves
            // the swamq search.
            if(m_dataSource.equalsIgnoreCase("swamq")){
                m_search = DEFAULT_SPLUNK_SEARCH_SWAMQ;
            }
        }
    }

    /**
     * Returns the token after the option, or prints usage and exits when the option was the last
     * token.
     */
    private static String getStringArgumentValue(int index, String[] args){
        if(index < args.length)    return args[index];
        else                       printUsage();
        return "";
    }

    /**
     * Same as getStringArgumentValue but parses the token as an int, so bad digits throw
     * NumberFormatException.
     */
    private static int getIntArgumentValue(int index, String[] args){
        if(index < args.length)    return Integer.parseInt(args[index]);
        else                       printUsage();
        return -1;
    }

    /**
     * Needs at least one mode; a Splunk import also needs a non-empty host, user and password and
     * a non-zero port, while the data file path is not checked here.
     */
    private static void validateArguments(){
        if(!(m_bUseDataFile || m_bUseSplunk || m_bCheckVersion)){
            printUsage();
        }

        if(m_bUseSplunk &&
          (m_hostname == null || m_hostname.isEmpty() || m_port == 0
           || m_username == null || m_username.isEmpty()
           || m_password == null || m_password.isEmpty())){
            printUsage();
        }
    }

    /**
     * The default and typical URL to the Pathfinder REST API is similar to "http(s)://localhost:1505", this method
     * breaks the given URL into different elements such as host name, protocol type, etc.
     */
    private static void parseUrl() {
        String [] tokens = m_url.split(":");

        if(tokens.length != 3){
            System.out.println("Invalid URL - URL format should be \"protocol://hostname:port\"");
            System.exit(1);
        }

        m_restProtocol = tokens[0];
        // substring(2) drops the two slashes left after "protocol:".
        m_restHostname = tokens[1].substring(2);
        // A port token that is not a plain integer throws NumberFormatException.
        m_restPort = Integer.parseInt(tokens[2]);

        // Credentials are kept only when both are present and non-empty; otherwise both become
        // null.
        if( null == m_restUsername || m_restUsername.isEmpty() ||
            null == m_restPassword || m_restPassword.isEmpty()){
            m_restUsername = m_restPassword = null;
        }
    }

    private static void showVersion(){
        // Prints a fixed version string and nothing else.
        System.out.println("0.0.0");
    }

    /**
     * Imports transaction data from the given data file.
     */
    private static void importFromDataFile(){
        // The REST fields come from parseUrl, and the list of created ids that push2PF returns is
        // discarded here.
        LisaInvokeClient invokeClient = new LisaInvokeClient(m_restProtocol, m_restUsername, m_restPassword, m_restHostname, m_restPort);
        PFDataStream.push2PF(invokeClient, m_dataFile, m_protocol);
    }

    /**
     * Imports transaction data from Splunk using the given configuration. If Splunk configuration is specifically provided or set as default
     * value in the code, it will try to fetch the transaction from Splunk and further convert them into Pathfinder PATH files.
     *
     */
    private static void importFromSplunk() {
        // Failures of the Splunk run are logged and printed but not rethrown, so main still
        // returns normally after an error.
        LisaInvokeClient invokeClient = new LisaInvokeClient (m_restProtocol, m_restUsername, m_restPassword, m_restHostname, m_restPort);
        PFDataFromSplunkTransaction splunkTransaction2PF = new PFDataFromSplunkTransaction (
                m_hostname, m_port, m_username, m_password, m_search, m_protocol, m_dataSource, m_extendedDataFile, m_maxTrans);
        try {
            splunkTransaction2PF.run(invokeClient);
        } catch (IOException e) {
        	log.error("IOException", e);
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
        	log.error("ParserConfigurationException", e);
            e.printStackTrace();
        } catch (SAXException e) {
        	log.error("SAXException", e);
            e.printStackTrace();
        } catch (TransformerException e) {
            // TransformerException is only printed, not passed to the log.
            e.printStackTrace();
        }
    }
    
    /**
     * Calls Splunk API to fetch transactions from Splunk and import them into PathFinder
     * @param invokeClient
     * @param SplunkHostname
     * @param SplunkAdminPort
     * @param SplunkUsername
     * @param SplunkPassword
     * @param protocol
     * @param search
     * @throws ParserConfigurationException 
     * @throws SAXException 
     * @throws IOException 
     * @throws TransformerException 
     */
    public static void importTransactionFromSplunk (LisaInvokeClient invokeClient,
    		String SplunkHostname,
    		int SplunkAdminPort,
    		String SplunkUsername,
    		String SplunkPassword,
    		String protocol,
    		String search) throws ParserConfigurationException, SAXException, IOException, TransformerException {
    	// A null or empty search and protocol fall back to the same defaults that main uses.
    	if(search == null || search.isEmpty()) {
    		search = DEFAULT_SPLUNK_SEARCH_WEBMETHODS;
    	}
    	
    	if(protocol == null || protocol.isEmpty()) {
    		protocol = "http";
    	}
    	
        // The source is fixed to webmethods, the extended data file to an empty string and the
        // limit to 500, and checked exceptions from run reach the caller.
        PFDataFromSplunkTransaction splunkTransaction2PF = new PFDataFromSplunkTransaction (
        		SplunkHostname,
        		SplunkAdminPort,
        		SplunkUsername,
        		SplunkPassword,
        		search,
        		protocol,
        		"webmethods",
        		"",
                DEFAULT_MAX_TRANSACTIONS);
        
        splunkTransaction2PF.run(invokeClient);
    }
}
