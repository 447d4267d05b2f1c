/*
 * Loads agent instrumentation rules and either applies them directly to the static Rules registry
 * or converts them into rules.xml elements through RulesXMLWriter. Loading resolves the file
 * location, migrates a legacy line-based rules.properties file to XML when XML mode is on and
 * rules.xml is missing, then either SAX-parses the XML and calls RulesHandler.loadAgentRules, or
 * passes each line of the legacy file to parseRule. Two line parsers read the same keyword
 * grammar: parseRule changes Rules at once, while parseRulesPropertiesLine records each rule for a
 * named agent in an XML writer. Every XML read or write here is wrapped in the read or write side
 * of Rules.rulesXmlLock(). loadAgentRules merges an already built AgentRulesType into Rules, and
 * when the rules come from the broker it keeps entries that are already present.
 */
package com.obvelor.lisa.remote.instrument.rules;

import com.obvelor.lisa.remote.AgentInfo2;
import com.obvelor.lisa.remote.AgentSM;
import com.obvelor.lisa.remote.IAgentInfo;
import com.obvelor.lisa.remote.instrument.Rules;
import com.obvelor.lisa.remote.instrument.WiredPropertyBase;
import com.obvelor.lisa.remote.plumbing.AgentTopology;
import com.obvelor.lisa.remote.plumbing.JMSConnectionConstants;
import com.obvelor.lisa.remote.transactions.TransactionDispatcher;
import com.obvelor.lisa.remote.utils.FileUtils;
import com.obvelor.lisa.remote.utils.Log;
import com.obvelor.lisa.remote.utils.MethodInfo;
import com.obvelor.lisa.remote.utils.Responder;
import com.obvelor.lisa.remote.utils.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

/**
 * All members are static and the class holds no instance state; parsed results are stored in
 * Rules, RulesHandler or the supplied RulesXMLWriter.
 */
public class RulesParser {
	/**
	 * System property that overrides the rules file path in both formats; when it is set,
	 * getRulesLocation returns it whether or not XML mode is on.
	 */
	private static final String RULES_SYS_PROP = "lisa.pathfinder.rules";
	private static final String RULES_FILE = "rules.xml";
	private static final String RULES_PROPERTIES_FILE = "rules.properties";

	private static final String PATHFINDER_CONSOLE_KEY = "lisa.pathfinder.console";
	/**
	 * Rule keywords and attribute names are compared against tokens after toLowerCase, so these
	 * constants must stay lowercase; the package and ip checks further down compare without
	 * lowercasing.
	 */
	private static final String INTERCEPT = "intercept";
	private static final String EXCLUDE = "exclude";
	private static final String INCLUDE = "include";
	private static final String TRACK = "track";
	private static final String VIRTUALIZE = "virtualize";
	private static final String PROTOCOL = "protocol";
	private static final String TRANSFORM = "transform";
	private static final String CODE = "code";
	private static final String CLASS = "class";
	private static final String METHOD = "method";
	private static final String SIGNATURE = "signature";
	private static final String DELAY = "delay";
	private static final String PUSH = "push";
	private static final String SINK = "sink";
	private static final String DRIVER = "driver";
	private static final String URL = "url";
	private static final String USER = "user";
	private static final String PASSWORD = "password";
	private static final String PASSWORD_ENC = "password_enc";
	private static final String PROPERTY = "property";
	private static final String KEY = "key";
	private static final String VALUE = "value";
	private static final String CATEGORY = "category";
	private static final String CODE_LENGTH = "bytecodes";
	private static final String CODE_VARS = "vars";
	private static final String WHITELIST = "whitelist";
	private static final String PACKAGE = "package";
	private static final String LOAD_BALANCER = "loadbalancer";
	private static final String IP = "ip";
	private static final String PAUSE = "pause";
	private static final String EXCEPTION = "exception";
	private static final String RESPOND = "respond";
	private static final String ARGS = "args";
	private static final String SOURCE = "source";
	private static final String RETURN = "return";
	private static final String AUTO = "auto";

	/**
	 * Guid of the shared default section, used when no particular agent is meant; commitRules
	 * compares incoming guids against it.
	 */
	public static final String AGENT_DEFAULT_NAME = "DEFAULT";
	/**
	 * String.hashCode is fixed by the language specification, so this id is the same on every JVM
	 * and can be stored in files and sent between processes.
	 */
	public static final long AGENT_DEFAULT_ID = AGENT_DEFAULT_NAME.hashCode();
	
	/**
	 * Each row holds a section title at index 0 and one or more key prefixes from index 1 onward;
	 * writeDefaultProperties prints the title and isCategory matches the prefixes.
	 */
	private static String[][] s_rulesCategories = { 
		{ "VSE Properties",         "virtualize."},
		{ "Statistics Properties",  "stats."},
		{ "CPU Profiling Properties", "profiler.cpu." },
		{ "PF Pro resources",  "pathfinder."},
		{ "Native MQ PF Settings",  "mqmirror."},
	};

	/**
	 * Loads the custom rules from the rules file. <br>
	 */
	public static void loadCustomRulesProperty() {
		// The current manager is kept so the finally block can restore it after the file has been
		// read.
		SecurityManager sm = System.getSecurityManager();
		try {
			try {
				// Clearing the manager can throw when the running policy forbids it; that is
				// ignored and loading goes on under the existing manager.
				System.setSecurityManager(null);
			} catch (Exception ge) {
			}

			String rulesFileName = getRulesLocation();
			File rulesFile = new File(rulesFileName);

			// Runs before the existence check so that, in XML mode, a missing rules.xml can first
			// be generated from a legacy rules.properties file and then found by that check.
			initializeRulesXml(rulesFile);

			// Messages are printed only outside the bootstrap script, so that script's console
			// output stays quiet.
			if (!rulesFile.exists()) {
				if (!JMSConnectionConstants.isInBootstrapScript()) System.out.println("No custom rules loaded from " + rulesFileName);
				return;
			}	
			
			// XML mode uses only the SAX path and returns; the line parser below is not reached.
			if (Rules.MIGRATE_PROPERTIES_TO_XML) {
				loadCustomRulesXml(rulesFile);
				return;
			} 

			// else continue to work with deprecated rules.properties
			BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(rulesFile)));
			try {
				String line = br.readLine();
				while (line != null) {
					if (!line.startsWith("#")) {
						try {
							// Each line has its own catch, so a malformed rule is reported and the
							// lines after it are still applied.
							parseRule(line);
						} catch (Exception e) {
							if (!JMSConnectionConstants.isInBootstrapScript()) {
								System.err.println("Error parsing custom rule "
												+ line + ": " + e);
							}
						}
					}
					line = br.readLine();
				}
			} finally {
				// The reader is closed even when readLine throws; that IOException then reaches
				// the outer catch.
				br.close();
			}

			if (!JMSConnectionConstants.isInBootstrapScript()) {
				System.out.println("Loaded rules from " + rulesFileName);
			}

		} catch (IOException ioe) {
			// A failure to open or read the file is printed and swallowed, and the "Loaded rules"
			// message is not printed.
			ioe.printStackTrace();
		} finally {
			try {
				// Restores the manager saved on entry whether loading succeeded, returned early or
				// failed.
				System.setSecurityManager(sm);
			} catch (Exception ge) {
			}
		}

	}

	/**
	 * Generate agent RulesType from the rules.xml file. <br>
	 * 
	 * @see Rules
	 */
	private static void loadCustomRulesXml(File rulesFile) {

		try {
			// The read lock covers parsing and the call to RulesHandler.loadAgentRules, so no
			// writer in this class that takes the write lock can change the file while it is being
			// read.
			Rules.rulesXmlLock().readLock().lock();

			// SAX callbacks go to this handler; this method reads nothing back from it and only
			// calls RulesHandler.loadAgentRules after a successful parse.
			RulesXmlSAXHandler rulesXmlSAXHandler = new RulesXmlSAXHandler();

			SAXParserFactory factory = SAXParserFactory.newInstance();
			SAXParser saxParser;
			try {
				// external entities are not resolved
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				// A parser that does not support one of these features throws here, and loading
				// stops without reading the file.
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				saxParser = factory.newSAXParser();
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
				return;
			} catch (SAXException e) {
				e.printStackTrace();
				return;
			}

			InputStream xmlInput;
			try { 
				xmlInput = new FileInputStream(rulesFile);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return;
			}

			try {
				// On any parse or I/O error the method returns before RulesHandler.loadAgentRules,
				// so that call is made only after a parse that completed.
				saxParser.parse(xmlInput, rulesXmlSAXHandler);
			} catch (SAXException e) {
				System.out.println("Unable to parse XML file: " + rulesFile.getName() + ". error: " + e.getMessage());
				return;
			} catch (IOException e) {
				e.printStackTrace();
				return;
			} finally {
				try {
					// The stream is closed on every parse outcome, and errors from close are
					// ignored.
					xmlInput.close();
				} catch (IOException e) {
				}
			}

			System.out.println("Generated rules object from " + rulesFile.getName());

			// Still runs under the read lock taken at the start of this method.
			RulesHandler.loadAgentRules();

		} finally {
			Rules.rulesXmlLock().readLock().unlock();
		}
	}

	/**
	 * If Rules migrate properties to xml is set, then this method returns the agenthome/rules.xml
	 * else returns the agenthome/rules.properties
	 * File object
	 * @return File for the rules
	 */
	public static File getRulesFile() {
		// Uses getRulesLocation, so the file is rules.xml or rules.properties depending on the
		// mode unless the system property overrides it.
		return new File(getRulesLocation());
	}
	
	public static String getRulesLocation() {		
		// Example: with the agent directory D the default is D/rules.properties, or D/rules.xml in
		// XML mode; a value given for lisa.pathfinder.rules replaces either default.
		String defaultLocation = FileUtils.getAgentDir() + File.separator + RULES_PROPERTIES_FILE;
		if (Rules.MIGRATE_PROPERTIES_TO_XML) {
			defaultLocation = FileUtils.getAgentDir() + File.separator + RULES_FILE;
		}	
		
		String rules = System.getProperty(RULES_SYS_PROP, defaultLocation);
		return rules;
	}

	/**
	 * If Rules migrate properties to xml is set, then this method calls another method that writes rules.xml
	 * else writes rules.properties file for agent and console
	 * @see #writeDefaultRulesXml(File)
	 */
	public static void writeDefaultRulesProperties() {
		// In XML mode only a broker writes anything; elsewhere the method returns without touching
		// a file.
		File rulesFile = getRulesFile();
		
		if (Rules.MIGRATE_PROPERTIES_TO_XML) {
			if (RulesHandler.isBroker()) {
				// An existing rules.xml is never rewritten here; only a missing .sample file is
				// added next to it.
				if (rulesFile.exists()) {
					writeSampleRulesXML(rulesFile);	
				} else {
					writeDefaultRulesXml(rulesFile);
				}
			}
			return;
		}

		// else continue to create rules.properties as usual file
		if (!rulesFile.exists()) {
			// The legacy file is written only when it does not exist yet, so settings already in
			// it are never overwritten.
			PrintStream rules = null;
			try {
				Map props = Rules.getWiredProperties();
				rules = new PrintStream(rulesFile);

				// One sorted key list is shared by every pass; writeDefaultProperties removes each
				// key it writes or finds hidden, so later passes see only what is left.
				List keys = new ArrayList(props.keySet());
				Collections.sort(keys);
				writeDefaultProperties(rules, keys, null);
				// The general pass runs first and skips categorised keys, then each category row
				// writes its own section in table order.
				for (int c = 0; c < s_rulesCategories.length; c++) {
					writeDefaultProperties(rules, keys, s_rulesCategories[c]);
				}
			} catch (IOException ioe) {
				ioe.printStackTrace();
				return;
			} finally {
				// The stream is flushed and closed even when writing failed partway through.
				if (rules != null) {
					rules.flush();
					rules.close();
				}
			}
		}
	}

	public static void writeDefaultRulesXml(File rulesXml) {
		if (RulesHandler.isBroker()) {
			// The initial file gets three starter properties, then the full documented list is
			// written to the .sample file.
			writeInitialRulesXML(rulesXml);
			writeSampleRulesXML(rulesXml);
		}
	}

	private static void writeInitialRulesXML(File rulesXml) {
		try {
			// The write lock stops readers from loading rules.xml while it is being created.
			Rules.rulesXmlLock().writeLock().lock();

			RulesXMLWriter rulesXMLWriter = new RulesXMLWriter(rulesXml, true);			
			// One property for each section: logging level for the default agent, transaction
			// buffer size for the broker, and broker URL for the console.
			rulesXMLWriter.addDefaultAgentProperty(Rules.java_logging_level.getUserKey(), Rules.java_logging_level.toString(), Rules.java_logging_level.getDoc());
			rulesXMLWriter.addBrokerProperty(Rules.transaction_buffer_size.getUserKey(), Rules.transaction_buffer_size.toString(), Rules.transaction_buffer_size.getDoc());
			rulesXMLWriter.addConsoleProperty(Rules.agent_broker_url.getUserKey(), Rules.agent_broker_url.toString(), Rules.agent_broker_url.getDoc());
			rulesXMLWriter.save();

		} catch (IOException ioe) {
			// Every failure is printed and the method returns; the finally block still releases
			// the lock.
			ioe.printStackTrace();
			return;
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			return;
		} catch (SAXException e) {
			e.printStackTrace();
			return;
		} finally {
			Rules.rulesXmlLock().writeLock().unlock();
		}
	}

	private static void writeSampleRulesXML(File rulesXml) {
		// create a sample of the rules file unless it already exists
		String sampleXml = rulesXml.getAbsolutePath() + ".sample"; 
		// The sample sits beside the rules file with ".sample" appended, for example
		// rules.xml.sample, and once it exists it is never regenerated.
		File sampleFile = new File(sampleXml);
		if(sampleFile.exists()) return;
		
		try {
			RulesXMLWriter rulesXMLWriter = new RulesXMLWriter(sampleFile, true);			
			// Passing true leaves out properties with no documentation text, so the sample lists
			// only documented settings.
			populateRulesTypeFromWiredProperties(rulesXMLWriter, true);
			rulesXMLWriter.save();
			
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Dev Console commit changes for given agent. <br/>
	 * Updates agent section in RulesType in case of agentGuid <br/>
	 * and updates default section in case of AGENT_DEFAULT_ID <br/>
	 * 
	 * @param rulesText PF console rules text
	 * @param agentGuid
	 */
	public static void commitRules(String rulesText, long agentGuid) {
		try {
			// The write lock covers loading the writer, adding every line and saving, so the whole
			// commit is one exclusive update.
			Rules.rulesXmlLock().writeLock().lock();

			// A null writer means nothing is written; the lock is still released in finally.
			RulesXMLWriter xmlWriter = RulesHandler.getRulesXMLWriterForUpdate();

			if (xmlWriter != null) {
				// The default guid sends all lines to the shared default section rather than to
				// one agent.
				if (agentGuid == AGENT_DEFAULT_ID) {
					parseDevConsoleRules(AGENT_DEFAULT_NAME, Long.toString(AGENT_DEFAULT_ID), rulesText, xmlWriter);
				} else {
					AgentRulesType agentRules = RulesHandler.getAgentRules(agentGuid, false);
					String agentName = null;
					String agentGuidStr = Long.toString(agentGuid);

					// The agent name comes from stored rules when their guid matches, otherwise
					// from the live topology; an agent found in neither is logged and nothing is
					// saved, while finally still unlocks.
					if (agentRules == null || !agentGuidStr.equals(agentRules.getGuid())) {
						IAgentInfo info = AgentTopology.getLiveAgent(agentGuid);
						if (info == null) {
							Log.getLogger().error("Unable to get agent information for agent GUID: " + agentGuidStr);
							return;
						} else {
							agentName = info.getName();
						}
					} else {
						agentName = agentRules.getName();
					}

					parseDevConsoleRules(agentName, agentGuidStr, rulesText, xmlWriter);
				}

				// Saved once after all lines are processed; lines that failed to parse are skipped
				// and the rest are saved.
				xmlWriter.save();
			}

		} finally {
			Rules.rulesXmlLock().writeLock().unlock();
		}
	}

	/**
	 * Writes agent properties in rules.properties file for given category. <br>
	 * if category is null, the properties without a category are written. <br>
	 * 
	 * @param rules properties stream
	 * @param keys of properties
	 * @param category of properties
	 */
	private static void writeDefaultProperties(PrintStream rules, List keys,
			String[] category) {
		// The general section has no leading blank line; each category section is separated from
		// the one before by an empty line.
		String title = "General Properties";
		if (category != null) {
			title = category[0];
			rules.println("");
		}
		String header = "##################################################";
		rules.println(header);
		// The banner line is always 50 characters: 15 for the prefix, the title, one space, and 50
		// - title length - 16 '#' characters. "General Properties" (18 characters) gets 16
		// trailing '#'. Titles longer than 34 characters give a negative substring end and throw.
		rules.println("############## " + title
				+ " "
				+ header.substring(0, header.length() - title.length() - 16));
		rules.println(header);

		// The keys came from this same map, so each lookup finds its property.
		Map props = Rules.getWiredProperties();

		Iterator it = keys.iterator();
		while (it.hasNext()) {
			String key = it.next().toString();
			WiredPropertyBase prop = (WiredPropertyBase) props.get(key);

			// Hidden properties are removed from the shared list so no later section looks at them
			// again.
			if (prop.isHiddenUsage()) {
				it.remove();
				continue;
			}

			// Undocumented properties are skipped but not removed, so they stay in the list and no
			// section ever writes them.
			if (StringUtils.isNullOrEmpty(prop.getDoc(), true)) {
				continue;
			}

			// In a category pass a property is written only if its key matches one of that row's
			// prefixes.
			if (category != null) {
				boolean isCat = false;
				for (int p = 1; p < category.length; p++) {
					if (isCategory(prop.getKey(), category[p])) {
						isCat = true;
						break;
					}
				}
				if (!isCat) {
					continue;
				}
			} else {
				// In the general pass any property matching any category prefix is left for its
				// category section.
				boolean hasCategory = false;
				for (int c = 0; c < s_rulesCategories.length; c++) {
					for (int p = 1; p < s_rulesCategories[c].length; p++) {
						if (isCategory(prop.getKey(), s_rulesCategories[c][p])) {
							hasCategory = true;
						}
					}
				}
				if (hasCategory) {
					continue;
				}
			}

			String doc = prop.getDoc();

			// A doc of exactly "+" means no description: only the property line is written, with
			// no blank line before it.
			if (!"+".equals(doc)) {
				rules.println("");
				// Wrapping needs a space within every 121 characters of text; otherwise
				// lastIndexOf returns -1 and substring throws.
				int wrapLimit = 120;
				while (doc.length() > wrapLimit) {
					// Example: a 200-character doc whose last space at or before index 120 is at
					// index 110 prints characters 0 to 109, then goes on from index 111, dropping
					// that space.
					int wrapIndex = doc.lastIndexOf(' ', wrapLimit);
					String line = doc.substring(0, wrapIndex);
					rules.println("# " + line);
					doc = doc.substring(wrapIndex + 1);
				}
				rules.println("# " + doc);
			}
			// Written as a comment in the same "property key= value=" form that parseRule reads,
			// so removing the "#" turns it into an active rule.
			rules.println("# property key=" + prop.getUserKey() + " value="
					+ prop.toString());
			// Removing the key after writing it means each property appears in only one section.
			it.remove();
		}
	}

	/**
	 * Returns whether the given key pattern is category of properties or not
	 * using the denormalizedKey
	 * 
	 * @param key
	 * @param category
	 * @return
	 */
	private static boolean isCategory(String key, String category) {
		// The key is compared in denormalized form, with and without a "lisa." prefix; for example
		// the prefix "stats." matches both "stats.x" and "lisa.stats.x".
		key = Rules.denormalizeKey(key);
		return key.startsWith(category) || key.startsWith("lisa."+category);
	}

	/**
	 * Parse the agent rules from rules.properties
	 * @param line
	 */
	private static void parseRule(String line) {
		// tokens[0] is the rule keyword and the later tokens are attribute=value pairs split on
		// '='; any exception thrown here, such as from a missing value, is caught and reported per
		// line by the caller.
		String[] tokens = StringUtils.split(line, ' ', '[', ']');
		// Only the first attribute is read: "track class=X" adds X, and any other first attribute
		// is ignored.
		if (TRACK.equals(tokens[0].toLowerCase())) {
			String[] kv = StringUtils.split(tokens[1], '=');
			if (CLASS.equals(kv[0].toLowerCase())) {
				Rules.addTrack(kv[1]);
			}
		} else if (PAUSE.equals(tokens[0].toLowerCase())) {
			String clazz = null;
			String method = null;
			String signature = null;
			for (int i = 1; i < tokens.length; i++) {
				String[] kv = StringUtils.split(tokens[i], '=');
				if (CLASS.equals(kv[0].toLowerCase())) {
					clazz = kv[1];
				}
				if (METHOD.equals(kv[0].toLowerCase())) {
					method = kv[1];
				}
				if (SIGNATURE.equals(kv[0].toLowerCase())) {
					signature = kv[1];
				}
			}
			// A pause rule is kept only when class, method and signature are all given; otherwise
			// the line changes nothing.
			if (clazz != null && method != null && signature != null) {
				Rules.setPauseMethod(new MethodInfo(clazz, method, signature));
			}
		} else if (VIRTUALIZE.equals(tokens[0].toLowerCase())) {
			String[] kv = StringUtils.split(tokens[1], '=');
			if (CLASS.equals(kv[0].toLowerCase())) {
				// "virtualize class=X" alone virtualizes the whole class; with more attributes the
				// class, method and signature are read, and any that are absent stay "".
				if (tokens.length < 3) {
					Rules.addVirtualize(kv[1]);
				} else {
					String clazz = "";
					String method = "";
					String signature = "";
					for (int i = 1; i < tokens.length; i++) {
						String[] skv = StringUtils.split(tokens[i], '=');
						if (CLASS.equals(skv[0].toLowerCase())) {
							clazz = skv[1];
						} else if (METHOD.equals(skv[0].toLowerCase())) {
							method = skv[1];
						} else if (SIGNATURE.equals(skv[0].toLowerCase())) {
							signature = skv[1];
						}
					}
					Rules.addVirtualize(clazz, new MethodInfo(clazz, method,
							signature));
				}
			}
			// Protocol form: "virtualize protocol=NAME k=v ...", with properties read from the
			// third token onward.
			if (PROTOCOL.equals(kv[0].toLowerCase())) {
				Map properties = new HashMap();
				for (int i = 2; i < tokens.length; i++) {
					String[] pkv = StringUtils.split(tokens[i], '=');
					properties.put(pkv[0], pkv[1]);
				}
				Rules.addVirtualizeProtocol(kv[1], properties);
			}
			if (TRANSFORM.equals(kv[0].toLowerCase())) {
				// The code is cut from the raw line, starting two characters past the first
				// "code", which skips "code=" and the opening bracket, and ending before the last
				// character. Example: "virtualize transform=Foo code=[x+1]" gives "x+1". The first
				// "code" substring in the line is the one used.
				String code = line.substring(line.indexOf(CODE) + CODE.length()
						+ 2, line.length() - 1);
				Rules.addVirtualizeTransform(kv[1], code);
			}
			// For the track form the loop starts at the first attribute, so the class is taken
			// from the "track=" token itself.
			if (TRACK.equals(kv[0].toLowerCase())) {
				String clazz = "";
				String method = "";
				String signature = "";
				String code = "";
				boolean push = false;
				for (int i = 1; i < tokens.length; i++) {
					String[] skv = StringUtils.split(tokens[i], '=');
					if (TRACK.equals(skv[0].toLowerCase())) {
						clazz = skv[1];
					} else if (METHOD.equals(skv[0].toLowerCase())) {
						method = skv[1];
					} else if (SIGNATURE.equals(skv[0].toLowerCase())) {
						signature = skv[1];
					} else if (CODE.equals(skv[0].toLowerCase())) {
						code = skv[1];
					} else if (PUSH.equals(skv[0].toLowerCase())) {
						push = Boolean.valueOf(skv[1]).booleanValue();
					}
				}
				// Brackets around the code are stripped, so "[abc]" is stored as "abc".
				if (code.startsWith("[") && code.endsWith("]")) {
					code = code.substring(1, code.length() - 1);
				}
				Rules.addSessionTracker(clazz, method, signature, code, push);
			}
		} else if (INTERCEPT.equals(tokens[0].toLowerCase())) {
			// Method and signature default to the "*" wildcard, delay to false, and both minimum
			// counts to 0; a non-numeric count throws and the caller's catch skips the rule.
			String clazz = "";
			String method = "*";
			String signature = "*";
			String delay = "false";
			int minCodeLength = 0;
			int minCodeVars = 0;
			for (int i = 1; i < tokens.length; i++) {
				String[] kv = StringUtils.split(tokens[i], '=');
				if (CLASS.equals(kv[0].toLowerCase())) {
					clazz = kv[1];
				} else if (METHOD.equals(kv[0].toLowerCase())) {
					method = kv[1];
				} else if (SIGNATURE.equals(kv[0].toLowerCase())) {
					signature = kv[1];
				} else if (DELAY.equals(kv[0].toLowerCase())) {
					delay = kv[1];
				} else if (CODE_LENGTH.equals(kv[0].toLowerCase())) {
					minCodeLength = Integer.parseInt(kv[1]);
				} else if (CODE_VARS.equals(kv[0].toLowerCase())) {
					minCodeVars = Integer.parseInt(kv[1]);
				}
			}
			// This is a plain prefix test, so any class name starting with "java", "sun" or
			// "com.sun", javax.* included, is never intercepted.
			if (clazz.startsWith("java") || clazz.startsWith("sun")
					|| clazz.startsWith("com.sun")) {
				return;
			}
			MethodInfo mi = Rules.addIntercept(clazz, method, signature,
					Boolean.valueOf(delay).booleanValue());
			// The thresholds are set on the MethodInfo that addIntercept returns.
			mi.setMinCodeLength(minCodeLength);
			mi.setMinCodeVars(minCodeVars);
		} else if (EXCLUDE.equals(tokens[0].toLowerCase())) {
			// Exclude and include rules default method and signature to "*", so naming only a
			// class covers all of its methods.
			String clazz = "";
			String method = "*";
			String signature = "*";
			for (int i = 1; i < tokens.length; i++) {
				String[] kv = StringUtils.split(tokens[i], '=');
				if (CLASS.equals(kv[0].toLowerCase())) {
					clazz = kv[1];
				} else if (METHOD.equals(kv[0].toLowerCase())) {
					method = kv[1];
				} else if (SIGNATURE.equals(kv[0].toLowerCase())) {
					signature = kv[1];
				}
			}
			Rules.addExclude(clazz, method, signature);
		} else if (INCLUDE.equals(tokens[0].toLowerCase())) {
			String clazz = "";
			String method = "*";
			String signature = "*";
			for (int i = 1; i < tokens.length; i++) {
				String[] kv = StringUtils.split(tokens[i], '=');
				if (CLASS.equals(kv[0].toLowerCase())) {
					clazz = kv[1];
				} else if (METHOD.equals(kv[0].toLowerCase())) {
					method = kv[1];
				} else if (SIGNATURE.equals(kv[0].toLowerCase())) {
					signature = kv[1];
				}
			}
			Rules.addInclude(clazz, method, signature);
		} else if (SINK.equals(tokens[0].toLowerCase())) {
			String driver = "";
			String url = "";
			String user = "";
			String password = "";
			for (int i = 1; i < tokens.length; i++) {
				// Attributes are matched by prefix and the value is taken after "name="; no split
				// on '=' is done, so values that contain '=' stay whole.
				if (tokens[i].startsWith(DRIVER)) {
					driver = tokens[i].substring(DRIVER.length() + 1);
				}
				if (tokens[i].startsWith(URL)) {
					url = tokens[i].substring(URL.length() + 1);
				}
				if (tokens[i].startsWith(USER)) {
					user = tokens[i].substring(USER.length() + 1);
				}
				if (tokens[i].startsWith(PASSWORD)) {
					password = tokens[i].substring(PASSWORD.length() + 1);
				}
				// "password_enc" also starts with "password", so both branches run for it and this
				// later one sets the final, decrypted value.
				if (tokens[i].startsWith(PASSWORD_ENC)) {
					try {
						password = AgentSM.lisaDecrypt(tokens[i]
								.substring(PASSWORD_ENC.length() + 1));
					} catch (Throwable t) {
						t.printStackTrace(System.err);
					}
				}
			}
			// The sink is stored as driver::url::user::password, with "" for any part that is
			// absent.
			Rules.addSink(driver + "::" + url + "::" + user + "::" + password);
		} else if (CATEGORY.equals(tokens[0].toLowerCase())) {
			String clazz = "";
			Integer category = null;
			for (int i = 1; i < tokens.length; i++) {
				String[] kv = StringUtils.split(tokens[i], '=');
				if (CLASS.equals(kv[0].toLowerCase())) {
					clazz = kv[1];
				}
				if (VALUE.equals(kv[0].toLowerCase())) {
					// When no value attribute is given, the category passed to Rules is null.
					category = Integer.valueOf(kv[1]);
				}
			}
			Rules.addCategory(clazz, category);
		} else if (PROPERTY.equals(tokens[0].toLowerCase())) {
			String key = "";
			String value = "";
			for (int i = 1; i < tokens.length; i++) {
				String[] kv = StringUtils.split(tokens[i], '=');
				if (KEY.equals(kv[0].toLowerCase())) {
					key = kv[1];
				}
				if (VALUE.equals(kv[0].toLowerCase())) {
					// The value is taken from the raw line, from one character past the first
					// "value" to the end of the line, so spaces are kept: "property key=a.b
					// value=x y z" stores "x y z".
					value = line.substring(
							line.indexOf(VALUE) + VALUE.length() + 1, line
									.length());
				}
			}
			Rules.addProperty(key, value);
		} else if (WHITELIST.equals(tokens[0].toLowerCase())) {
			String[] kv = StringUtils.split(tokens[1], '=');
			// Unlike the other keywords, "package" is compared case-sensitively; a trailing '*' is
			// dropped, so "com.example.*" is stored as "com.example.".
			if (PACKAGE.equals(kv[0])) {
				String pack = kv[1];
				if (kv[1].endsWith("*")) {
					pack = pack.substring(0, pack.length() - 1);
				}
				Rules.getWhiteList().add(pack);
			}
		} else if (LOAD_BALANCER.equals(tokens[0].toLowerCase())) {
			String[] kv = StringUtils.split(tokens[1], '=');
			// Only the first attribute is read, and "ip" must be lowercase.
			if (IP.equals(kv[0])) {
				Rules.getLoadBalancers().add(kv[1]);
			}
		} else if (EXCEPTION.equals(tokens[0].toLowerCase())) {
			// A trailing '*' is dropped from the class so the stored value works as a name prefix.
			String[] kv = StringUtils.split(tokens[1], '=');
			if (CLASS.equals(kv[0].toLowerCase())) {
				String clazz = kv[1];
				if (clazz.endsWith("*")) {
					clazz = clazz.substring(0, clazz.length() - 1);
				}
				Rules.getExceptions().add(clazz);
			}
		} else if (RESPOND.equals(tokens[0].toLowerCase())) {
			// Method, signature, args and source default to "*", return stays null unless given,
			// and auto starts from a new Responder's own default.
			Responder rsp = new Responder();
			String clazz = "";
			String method = "*";
			String signature = "*";
			String args = "*";
			String source = "*";
			String aReturn = null;
			boolean auto = rsp.isAuto();
			for (int i = 1; i < tokens.length; i++) {
				String[] kv = StringUtils.split(tokens[i], '=');
				if (CLASS.equals(kv[0].toLowerCase())) {
					clazz = kv[1];
				} else if (METHOD.equals(kv[0].toLowerCase())) {
					method = kv[1];
				} else if (SIGNATURE.equals(kv[0].toLowerCase())) {
					signature = kv[1];
				} else if (ARGS.equals(kv[0].toLowerCase())) {
					args = kv[1];
				} else if (SOURCE.equals(kv[0].toLowerCase())) {
					source = kv[1];
				} else if (AUTO.equals(kv[0].toLowerCase())) {
					auto = Boolean.parseBoolean(kv[1]);
				} else if (RETURN.equals(kv[0].toLowerCase())) {
					aReturn = kv[1];
				}
			}
			rsp.setClassName(clazz);
			rsp.setMethod(method);
			rsp.setSignature(signature);
			rsp.setArgs(args);
			rsp.setSource(source);
			rsp.setReturn(aReturn);
			rsp.setAuto(auto);
			Rules.addResponder(rsp);
			
			// as we respond to certain class, we must virtualize it as well
			Rules.addVirtualize(clazz, new MethodInfo(clazz, method, signature));
		}
	}

	/**
	 * Check if agent rules have been loaded to the file rules.xml <br>
	 * If it doesn't exist, check if properties file exists. If it does, convert them to XML and make an entry in rules.xml and rename it 
	 * so as to avoid repetition. <br>
	 * @see Rules#rulesXmlLock()
	 */
	static void initializeRulesXml(File rulesXml) {
		// Does nothing unless XML mode is on and rules.xml is missing.
		if(Rules.MIGRATE_PROPERTIES_TO_XML == false || rulesXml.exists()) return;

		// When lisa.pathfinder.rules is set, this path is the same one getRulesLocation returned
		// for rules.xml, which was just found not to exist, so migration can only act on the
		// default locations.
		String rulesPropertiesLocation = System.getProperty(RULES_SYS_PROP, FileUtils.getAgentDir() + File.separator + RULES_PROPERTIES_FILE); 
		System.out.println("Didn't find rules in XML format at " + getRulesLocation() + ". Trying to migrate rules in Properties format at " + rulesPropertiesLocation);

		File rulesProperties = new File(rulesPropertiesLocation);

		if(rulesProperties.exists() == false) {
			System.out.println("There is no rules.properties and rules.xml file. No custom rules loaded.");
			return; 
		}

		// A null agent info sends every converted rule to the default section.
		convertRulesPropertiesToRulesXml(rulesProperties, rulesXml, null);

		System.out.println("Generated rules object from " + rulesPropertiesLocation);
		System.out.println("Rename 'rules.properties' file at " + rulesPropertiesLocation + " by appending '.org'");
		// After the rename the legacy file is no longer found under its default name; the result
		// of renameTo is not checked.
		rulesProperties.renameTo(new File(rulesPropertiesLocation + ".org"));
	}

	/**
	 * Convert the agent rules from rules.properties to rules.xml <br>
	 * Fetch the agent name and guid from agent reference  
	 * @param rulesProperties
	 */
	static void convertRulesPropertiesToRulesXml(File rulesProperties, File rulesXml, AgentInfo2 agentInfo) {
		// The default section is used unless an AgentInfo2 is given that reports isAgent.
		String agentName = AGENT_DEFAULT_NAME;
		Long agentGuid = new Long(AGENT_DEFAULT_ID);

		if(agentInfo != null && agentInfo.isAgent()) {
			agentName = agentInfo.getName();
			agentGuid = new Long(agentInfo.getGuid());
		}

		SecurityManager sm = System.getSecurityManager();
		try {
			// The write lock is taken before the writer is built; an early return inside the try
			// still unlocks in finally.
			Rules.rulesXmlLock().writeLock().lock();
			RulesXMLWriter rulesWriter = null;

			try {
				rulesWriter = new RulesXMLWriter(rulesXml, true);
			} catch (ParserConfigurationException e1) {
				e1.printStackTrace();
				return;
			} catch (SAXException e1) {
				e1.printStackTrace();
				return;
			} catch (IOException e1) {
				e1.printStackTrace();
				return;
			}

			try {
				// The security manager is cleared only after the writer exists and is restored in
				// the outer finally.
				System.setSecurityManager(null);
			} catch (Exception ge) {
			}

			BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(rulesProperties)));
			try {
				String line = br.readLine();
				while (line != null) {
					// Lines are trimmed here, so indented comments and blank lines are skipped,
					// unlike in loadCustomRulesProperty.
					if (!line.trim().startsWith("#") && !line.trim().isEmpty()) {
						try {
							parseRulesPropertiesLine(agentName, agentGuid.toString(), line.trim(), rulesWriter);

						} catch (Exception e) {
							System.err.println("Error parsing custom rule " + line + ": " + e);
						}
					}
					line = br.readLine();
				}
			} finally {
				br.close();
				// Saving in finally writes whatever was converted, even when reading stopped early
				// with an IOException.
				rulesWriter.save();
			}

		} catch (IOException ioe) {
			ioe.printStackTrace();
		} finally {
			Rules.rulesXmlLock().writeLock().unlock();
			try {
				System.setSecurityManager(sm);
			} catch (Exception ge) {
			}
		}
	}

	/**
	 * Load the Agent Rules to Rules instance. <br>
	 * @see Rules
	 */
	public static void loadAgentRules(AgentRulesType agentRules, boolean fromBroker) {

		// A null or empty rules object leaves Rules unchanged.
		if (agentRules == null || agentRules.isEmpty()) {
			return;
		}

		// Each collection is merged only when the incoming one has entries, so empty sections
		// leave existing rules as they are.
		if (!agentRules.getTracks().isEmpty()) {
			mergeAgentSetRules(Rules.getTracks(), agentRules.getTracks(), fromBroker);
		}

		// Local rules always replace the pause method; broker rules set it only when none is set
		// yet.
		if (agentRules.getPauseMethod() != null
				&& (!fromBroker || Rules.getPauseMethod() == null)) {
			Rules.setPauseMethod(agentRules.getPauseMethod());
		}

		if (!agentRules.getVirtualizes().isEmpty()) {
			mergeAgentMapRules(Rules.getVirtualizes(), agentRules.getVirtualizes(), fromBroker);
		}

		if (!agentRules.getSessionTrackers().isEmpty()) {
			mergeAgentMapRules(Rules.getSessionTrackers(), agentRules.getSessionTrackers(), fromBroker);
		}

		if (!agentRules.getVirtualizeTransforms().isEmpty()) {
			mergeAgentMapRules(Rules.getVirtualizeTransforms(), agentRules.getVirtualizeTransforms(), fromBroker);
		}

		if (!agentRules.getIntercepts().isEmpty()) {
			mergeAgentMapRules(Rules.getIntercepts(), agentRules.getIntercepts(), fromBroker);
		}

		if (!agentRules.getExcludes().isEmpty()) {		
			mergeAgentMapRules(Rules.getExcludes(), agentRules.getExcludes(), fromBroker);
		}

		if (!agentRules.getIncludes().isEmpty()) {
			mergeAgentMapRules(Rules.getIncludes(), agentRules.getIncludes(), fromBroker);
		}

		if (!agentRules.getExceptions().isEmpty()) {
			mergeAgentSetRules(Rules.getExceptions(), agentRules.getExceptions(), fromBroker);
		}

		if (!agentRules.getResponders().isEmpty()) {			
			mergeAgentMapRules(Rules.getResponders(), agentRules.getResponders(), fromBroker);
		}

		// The identity check skips merging the categories map into itself when both are the same
		// instance.
		if (!agentRules.getCategories().isEmpty() && agentRules.getCategories() != Rules.getCategories()) {			
			mergeAgentMapRules(Rules.getCategories(), agentRules.getCategories(), fromBroker);
		}

		// Load agent properties
		Iterator iter = agentRules.getAgentProperties().keySet().iterator();

		while (iter.hasNext() ){
			String key = (String) iter.next();

			// Null keys are skipped; every other property goes to Rules together with the
			// fromBroker flag.
			if(key == null) {
				continue;
			}

			String value = agentRules.getAgentProperties().get(key);
			Rules.setAgentProperty(key, value, fromBroker);
		}

		// Only broker rules pass feature weights to the TransactionDispatcher; every feature is
		// still published as a property below.
		if (fromBroker && !agentRules.getFeatures().isEmpty()) {
			TransactionDispatcher.setWeights(agentRules.getFeatures());
		}

		Iterator iter1 = agentRules.getFeatures().keySet().iterator();

		// add pathfinder.feature.<key>.weight for each feature
		while (iter1.hasNext() ){
			String key = (String) iter1.next();

			// Example: feature "orders" becomes the property "pathfinder.feature.orders.weight".
			String propertyKey = "pathfinder.feature." + key + ".weight";

			Rules.setAgentProperty(propertyKey, agentRules.getFeatures().get(key), fromBroker);

		}

	}

	/** Merges the AgentRulesType Map collection of rules with default collection on agent side
	 * @param localDefault
	 * @param agent
	 */
	private static void mergeAgentMapRules(Map localDefault, Map agent, boolean fromBroker) {
		//we shouldn't override existing broker rules
		if (fromBroker) {
			// From the broker, only missing keys are added; otherwise incoming entries replace
			// local ones. Local {A:1} and incoming {A:2,B:3} give {A:1,B:3} from the broker and
			// {A:2,B:3} otherwise.
			Iterator it = agent.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry entry = (Map.Entry) it.next();
				if (!localDefault.containsKey(entry.getKey())){
					localDefault.put(entry.getKey(), entry.getValue());
				}
			}
		} else
			localDefault.putAll(agent);
	}

	/** Merges the AgentRulesType Set collection of rules with default collection on agent side
	 * @param localDefault
	 * @param agent
	 */
	private static void mergeAgentSetRules(Set localDefault, Set agent, boolean fromBroker) { 
		//we shouldn't override existing broker rules
		if (fromBroker) {
			// Both branches leave the union of the two sets in localDefault; elements already
			// there stay.
			Iterator it = agent.iterator();
			while (it.hasNext()) {
				Object entry = it.next();
				if(!localDefault.contains(entry)){
					localDefault.add(entry);
				}
			}
		} else
			localDefault.addAll(agent);
	}

	/** Populates the specified RulesXMLWriter with the wired properties that are set in Rules Class.
	 * @param xmlWriter
	 */
	private static void populateRulesTypeFromWiredProperties(RulesXMLWriter xmlWriter, boolean commentedOnly) {
		//	Iterate through the wired properties set in the rules class
		Set keys = Rules.getWiredProperties().keySet();
		// Keys come from the same map, so each lookup finds its property.
		Map props = Rules.getWiredProperties();

		Iterator it = keys.iterator();		 
		while (it.hasNext()) {
			String key = it.next().toString();
			WiredPropertyBase prop = (WiredPropertyBase) props.get(key);
			
			// Hidden properties are never written, and with commentedOnly set, undocumented ones
			// are left out too.
			if(prop.isHiddenUsage()) continue;
			if(commentedOnly && StringUtils.isNullOrEmpty(prop.getDoc(), true)) continue;

			// Entries are written under the user-facing key, which the prefix checks below depend
			// on.
			key = prop.getUserKey();
			String comment = prop.getDoc(); 
			// A doc of "+" is written without a comment.
			if(comment.equals("+")){
				comment = null;
			}

			// An agent-usage property goes to the broker or console section only when it also has
			// that usage and the matching "lisa.broker." or "lisa.console." prefix, otherwise to
			// the default agent section; a property with none of the three usages is not written.
			if ( prop.isAgentUsage() ) {
				if(prop.isBrokerUsage() && key.startsWith("lisa.broker.")) {
					xmlWriter.addBrokerProperty(key, prop.toString(), comment);
				} else if(prop.isConsoleUsage() && key.startsWith("lisa.console.")) {
					xmlWriter.addConsoleProperty(key, prop.toString(), comment);
				} else {
					xmlWriter.addDefaultAgentProperty(key, prop.toString(), comment);
				}
			} else if(prop.isBrokerUsage()) {
				// A broker-usage property goes to the console section only with console usage and
				// the "lisa.console." prefix.
				if(prop.isConsoleUsage() && key.startsWith("lisa.console.")) {
					xmlWriter.addConsoleProperty(key, prop.toString(), comment);
				} else {
					xmlWriter.addBrokerProperty(key, prop.toString(), comment);
				}
			} else if (prop.isConsoleUsage()) {
				xmlWriter.addConsoleProperty(key, prop.toString(), comment);
			}
		}
	}

	/**
	 * Get the default usage for a property from its wired property
	 * @param key
	 * @return
	 */
	private static int retrieveUsageForProperty(String key) {
		// Unknown keys return 0, which sends them to the key-prefix fallback in
		// parseRulesPropertiesLine.
		int usage = 0;

		Map props = Rules.getWiredProperties();          
		// The user key is normalized first because the wired-property map is keyed by the
		// normalized form.
		WiredPropertyBase prop = (WiredPropertyBase) props.get(Rules.normalizeKey(key));
		if (prop != null){
			usage = prop.getUsage();
		}

		return usage;
	}

	/**
	 * Parse each line from Dev Console Broker rules.
	 * @param agentName or Default agent
	 * @param agentGuid
	 * @param rulesText
	 * @param xmlWriter 
	 */
	private static void parseDevConsoleRules(String agentName, String agentGuid, String rulesText, RulesXMLWriter xmlWriter) {
		// Splits only on CRLF; text with bare "\n" endings stays one line and is parsed as a
		// single rule.
		String lines[] = rulesText.split("\\r\\n");
		for (int i = 0; i < lines.length; i++) {
			// Trimmed comment and blank lines are skipped, and each remaining line is parsed on
			// its own so one bad line does not stop the others.
			if (!lines[i].trim().startsWith("#") && !lines[i].trim().isEmpty()) {
				try {		            
					parseRulesPropertiesLine(agentName, agentGuid, lines[i].trim(), xmlWriter);
				} catch (Exception e) {
					System.err.println("Error parsing custom rule " + lines[i] + ": " + e);
				}
			}
		}
	}

	/**
	 * Parse the agent rules / properties from rules.properties and create the xml node in the rules.xml file.
	 * @param line
	 * @param xmlWriter 
	 */
	protected static void parseRulesPropertiesLine(String agentName, String agentGuid, String line, RulesXMLWriter xmlWriter) {

		// Same grammar as parseRule, but rules are recorded under the given agent in the XML
		// writer. Absent method and signature become "" rather than "*", optional values stay
		// null, no java or sun filter is applied, and passwords are stored as written.
		String[] tokens = StringUtils.split(line, ' ', '[', ']');
		if (TRACK.equals(tokens[0].toLowerCase())) { // TRACK
			String[] kv = StringUtils.split(tokens[1], '=');
			if (CLASS.equals(kv[0].toLowerCase())) { // class
				xmlWriter.addAgentTrack(agentName, agentGuid, kv[1]);
			}
		} else if (PAUSE.equals(tokens[0].toLowerCase())) { // PAUSE
			String clazz = null;
			String method = null;
			String signature = null;
			for (int i = 1; i < tokens.length; i++) { // loop
				String[] kv = StringUtils.split(tokens[i], '='); // split each attr value

				if (CLASS.equals(kv[0].toLowerCase())) { // class
					clazz = kv[1];
				}
				if (METHOD.equals(kv[0].toLowerCase())) { // method
					method = kv[1];
				}
				if (SIGNATURE.equals(kv[0].toLowerCase())) { // signature
					signature = kv[1];
				}
			}
			// Unlike parseRule, the pause is recorded even when some of its parts are missing,
			// with null in their place.
			xmlWriter.addAgentPause(agentName, agentGuid, clazz, method, signature);
		} else if (VIRTUALIZE.equals(tokens[0].toLowerCase())) { // VIRTUALIZE
			String[] kv = StringUtils.split(tokens[1], '=');

			if (CLASS.equals(kv[0].toLowerCase())) { // class
				String clazz = null;
				String method = null;
				String signature = null;

				// With only a class given, method and signature are passed as null.
				if (tokens.length < 3) { // Just class is defined on the class attr tag
					clazz = kv[1];
				} else {
					for (int i = 1; i < tokens.length; i++) {
						String[] skv = StringUtils.split(tokens[i], '='); // split attr keys and values

						if (CLASS.equals(skv[0].toLowerCase())) { // class
							clazz = skv[1];
						} else if (METHOD.equals(skv[0].toLowerCase())) { // method
							method = skv[1];
						} else if (SIGNATURE.equals(skv[0].toLowerCase())) { // signature
							signature = skv[1];
						}
					}
				}
				// Add vitualize element to the xml file
				xmlWriter.addAgentVirtualize(agentName, agentGuid, clazz, method, signature);
			}			

			if (TRACK.equals(kv[0].toLowerCase())) { // Track
				String clazz = "";
				String method = "";
				String signature = "";
				String code = "";
				// Push stays null when the attribute is absent, rather than false.
				Boolean push = null;

				for (int i = 1; i < tokens.length; i++) {
					String[] skv = StringUtils.split(tokens[i], '='); // split attr keys and values
					if (TRACK.equals(skv[0].toLowerCase())) {
						clazz = skv[1];
					} else if (METHOD.equals(skv[0].toLowerCase())) {
						method = skv[1];
					} else if (SIGNATURE.equals(skv[0].toLowerCase())) {
						signature = skv[1];
					} else if (CODE.equals(skv[0].toLowerCase())) {
						code = skv[1];
					} else if (PUSH.equals(skv[0].toLowerCase())) {
						push = Boolean.valueOf(skv[1]);
					}
				}
				if (code.startsWith("[") && code.endsWith("]")) {
					code = code.substring(1, code.length() - 1);
				}

				xmlWriter.addAgentSessionTracker(agentName, agentGuid, clazz, method, signature, code, push);
			}

			if (TRANSFORM.equals(kv[0].toLowerCase())) { // transform
				// Same extraction as in parseRule: characters from "code=[" to the last character,
				// not including either.
				String code = line.substring(line.indexOf(CODE) + CODE.length() + 2, line.length() - 1);
				xmlWriter.addAgentVirtualizeTransform(agentName, agentGuid, kv[1], code);
			}

		} else if (INTERCEPT.equals(tokens[0].toLowerCase())) { // INTERCEPT
			String clazz = "";
			String method = "";
			String signature = "";
			// These stay null when absent, so the writer receives no value rather than a default.
			Boolean delay = null;
			Integer minCodeLength = null;
			Integer minCodeVars = null;

			for (int i = 1; i < tokens.length; i++) {
				String[] kv = StringUtils.split(tokens[i], '=');

				if (CLASS.equals(kv[0].toLowerCase())) { // class
					clazz = kv[1];
				} else if (METHOD.equals(kv[0].toLowerCase())) { // method
					method = kv[1];
				} else if (SIGNATURE.equals(kv[0].toLowerCase())) { // signature
					signature = kv[1];
				} else if (DELAY.equals(kv[0].toLowerCase())) { // delay
					// new Boolean is true only for "true" in any case; any other text gives false.
					delay = new Boolean(kv[1]);
				} else if (CODE_LENGTH.equals(kv[0].toLowerCase())) { // bytecode length
					minCodeLength = new Integer(kv[1]);
				} else if (CODE_VARS.equals(kv[0].toLowerCase())) { // bytecode vars
					minCodeVars = new Integer(kv[1]);
				}
			}

			// Add intercept element to the xml file
			xmlWriter.addAgentIntercept(agentName, agentGuid, clazz, method, signature, delay, minCodeLength, minCodeVars);		
		} else if (EXCLUDE.equals(tokens[0].toLowerCase())) { // EXCLUDE
			// Exclude, include and respond default method and signature to "" here, while
			// parseRule uses "*".
			String clazz = "";
			String method = "";
			String signature = "";

			for (int i = 1; i < tokens.length; i++) {
				String[] kv = StringUtils.split(tokens[i], '=');

				if (CLASS.equals(kv[0].toLowerCase())) { // class
					clazz = kv[1];
				} else if (METHOD.equals(kv[0].toLowerCase())) {  // method
					method = kv[1];
				} else if (SIGNATURE.equals(kv[0].toLowerCase())) {  // signature
					signature = kv[1];
				}
			}

			// Add exclude element to the xml file
			xmlWriter.addAgentExclude(agentName, agentGuid, clazz, method, signature);		
		} else if (INCLUDE.equals(tokens[0].toLowerCase())) { // INCLUDE
			String clazz = "";
			String method = "";
			String signature = "";
			for (int i = 1; i < tokens.length; i++) {
				String[] kv = StringUtils.split(tokens[i], '=');

				if (CLASS.equals(kv[0].toLowerCase())) {  // class
					clazz = kv[1];
				} else if (METHOD.equals(kv[0].toLowerCase())) {  // method
					method = kv[1];
				} else if (SIGNATURE.equals(kv[0].toLowerCase())) {   // signature
					signature = kv[1];
				}
			}
			// Add include element to the xml file
			xmlWriter.addAgentInclude(agentName, agentGuid, clazz, method, signature);
		} else if (EXCEPTION.equals(tokens[0].toLowerCase())) { // EXCEPTION
			String[] kv = StringUtils.split(tokens[1], '=');

			if (CLASS.equals(kv[0].toLowerCase())) {  // class
				// Add exception element to the xml file
				xmlWriter.addAgentException(agentName, agentGuid, kv[1]);

			}
		} else if (RESPOND.equals(tokens[0].toLowerCase())) { // RESPOND
			// Args, source, return and auto stay null unless given on the line.
			String clazz = "";
			String method = "";
			String signature = "";
			String args = null;
			String source = null;
			String aReturn = null;
			Boolean auto = null;

			for (int i = 1; i < tokens.length; i++) {
				String[] kv = StringUtils.split(tokens[i], '=');

				if (CLASS.equals(kv[0].toLowerCase())) {  // class
					clazz = kv[1];
				} else if (METHOD.equals(kv[0].toLowerCase())) {  // method
					method = kv[1];
				} else if (SIGNATURE.equals(kv[0].toLowerCase())) {   // signature
					signature = kv[1];
				} else if (ARGS.equals(kv[0].toLowerCase())) {   // args
					args = kv[1];
				} else if (SOURCE.equals(kv[0].toLowerCase())) {   // source
					source = kv[1];
				} else if (AUTO.equals(kv[0].toLowerCase())) {   // auto
					auto = new Boolean(kv[1]);
				} else if (RETURN.equals(kv[0].toLowerCase())) {   // return
					aReturn = kv[1];
				}
			}

			// Add responder element to the xml file
			xmlWriter.addAgentResponder(agentName, agentGuid, clazz, method, signature, args, source, aReturn, auto);			
		} else if (SINK.equals(tokens[0].toLowerCase())) { // SINK
			String driver = "";
			String url = "";
			String user = "";
			String password = "";
			// Marks that the password is stored in its encrypted form; it is not decrypted here.
			Boolean isPpasswordEnc = Boolean.FALSE;

			for (int i = 1; i < tokens.length; i++) {
				if (tokens[i].startsWith(DRIVER)) {
					driver = tokens[i].substring(DRIVER.length() + 1);
				}
				if (tokens[i].startsWith(URL)) {
					url = tokens[i].substring(URL.length() + 1);
				}
				if (tokens[i].startsWith(USER)) {
					user = tokens[i].substring(USER.length() + 1);
				}
				if (tokens[i].startsWith(PASSWORD)) {
					password = tokens[i].substring(PASSWORD.length() + 1);
				}
				// "password_enc" also matches the plain "password" branch above; this later branch
				// overwrites that value and sets the flag.
				if (tokens[i].startsWith(PASSWORD_ENC)) {
					password = tokens[i].substring(PASSWORD_ENC.length() + 1);
					isPpasswordEnc = Boolean.TRUE;
				}
			}
			xmlWriter.addSink(driver, url, user, password, isPpasswordEnc);

		} else if (CATEGORY.equals(tokens[0].toLowerCase())) { // CATEGORY
			String clazz = "";
			Integer category = null;

			for (int i = 1; i < tokens.length; i++) {
				String[] kv = StringUtils.split(tokens[i], '=');

				if (CLASS.equals(kv[0].toLowerCase())) {  // class
					clazz = kv[1];
				}
				if (VALUE.equals(kv[0].toLowerCase())) {  // value
					category = Integer.valueOf(kv[1]);
				}
			}

			// Add category element to the xml file
			xmlWriter.addCategory(clazz, category);
		} else if (LOAD_BALANCER.equals(tokens[0].toLowerCase())) { // LOAD BALANCER			
			String[] kv = StringUtils.split(tokens[1], '=');

			if (IP.equals(kv[0])) {  // ip				
				xmlWriter.addLoadBalancers(kv[1]);			
			}
		} else if (PROPERTY.equals(tokens[0].toLowerCase())) { // PROPERTY
			String key = ""; // name
			String value = ""; // value

			for (int i = 1; i < tokens.length; i++) {
				String[] kv = StringUtils.split(tokens[i], '=');

				if (KEY.equals(kv[0].toLowerCase())) {  // name
					key = kv[1];
				}
				if (VALUE.equals(kv[0].toLowerCase())) {   // value
					// The value runs from just after the first "value=" to the end of the line, so
					// "property key=k value=a b" stores "a b".
					value = line.substring(line.indexOf("value=") + "value=".length(), line.length());
				}
			}

			// A line without a key, or with a blank one, writes nothing.
			if (!key.trim().isEmpty()) {
				// usage bits: 1 = agent, 2 = broker, 4 = console
				int usage = retrieveUsageForProperty(key);
				// Example: usage 3 with "lisa.broker.x" goes to the broker section, while usage 1
				// with "foo.bar" goes to this agent's own section.
				if ((usage & 1) == 1) {

					if (key.startsWith("lisa.broker.") && (usage & 2) == 2) {
						// Add agent property element as lisa.broker.* for Broker to the xml file						
						xmlWriter.addBrokerProperty(key, value, null);
					} else if (key.startsWith("lisa.console.") && (usage & 4) == 4) {
						// Add agent property element as lisa.console.* for PF console to the xml file
						xmlWriter.addConsoleProperty(key, value, null);
					} else {
						// Add property element for the agent 
						xmlWriter.addAgentProperty(agentName, agentGuid, key, value, null);
					}
				} else if ((usage & 2) == 2) {

					// Broker-usage keys go to the console section only when they also have console
					// usage and the "lisa.console." prefix.
					if (key.startsWith("lisa.console.") && (usage & 4) == 4) {
						// Add agent property element as lisa.console.* for PF console to the xml file
						xmlWriter.addConsoleProperty(key, value, null);
					} else {
						// Add property element for the broker 
						xmlWriter.addBrokerProperty(key, value, null);
					}					
				} else {
					// Here neither the agent bit nor the broker bit is set; keys that have console
					// usage or the console prefix go to the console section, and others are placed
					// by their "lisa.broker." prefix or default to the agent.
					if (!key.startsWith("lisa.console.") && (usage & 4) != 4) {
						if (key.startsWith("lisa.broker.")) {
							// Add property element for the broker
							xmlWriter.addBrokerProperty(key, value, null);
						} else {
							// Add property element for the agent 
							xmlWriter.addAgentProperty(agentName, agentGuid, key, value, null);
						}					
					} else {
						// Add console property element as lisa.console.* for PF console to the xml file
						xmlWriter.addConsoleProperty(key, value, null);
					}
				}
			}
		} else if (WHITELIST.equals(tokens[0].toLowerCase())) { // WHITELIST
			String[] kv = StringUtils.split(tokens[1], '=');

			// The package is compared case-sensitively and, unlike parseRule, is written with any
			// trailing '*' kept.
			if (PACKAGE.equals(kv[0])) {  // package
				// Add whitelist element to the xml file
				xmlWriter.addWhitelist(kv[1]);	
			}
		}
	}

}
