package com.obvelor.lisa.vse.stateful.detection.detectors.delimited;

import com.google.common.collect.HashMultiset;
import com.google.common.collect.Multiset;
import com.google.common.collect.Multisets;
import com.obvelor.lisa.vse.Rules;
import com.obvelor.lisa.vse.stateful.detection.detectors.ContentDetector;
import com.obvelor.lisa.vse.stateful.model.BodyCarrier;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.protocol.DataProtocolConfiguration;
import com.obvelor.lisa.vse.stateful.protocol.delimited.DelimitedTextDataProtocolConfiguration;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Analyse content to determine whether or not a Delimited protocol can be used
 */
public class DelimitedContentDetector extends ContentDetector {
	
	private static final Logger log = LoggerFactory.getLogger(DelimitedContentDetector.class);

	private static final char SINGLE_QUOTE = '\'';
	private static final char DOUBLE_QUOTE = '\"';
	private static final char BACK_SLASH = '\\';

	
	private List<Character> delimiters;
	private List<Character> nameValueSeparators;
	private int minimumThreshold;
	private int maxCharsToCheck = 1000;
	private int maxPercentToCheck = 2;
	private DelimitedTextDataProtocolConfiguration delimProtConfig = null;

	public void setDelimiterList(List<Character> value) {
		this.delimiters = value;
	}

	public void setNameValueSeparators(List<Character> value) {
		this.nameValueSeparators = value;
	}

	/**
	 * Rule values override the field defaults, so the defaults apply only if these setters are
	 * bypassed.
	 */
	public DelimitedContentDetector (){
		this.delimiters = Rules.getDelimiters();
		this.nameValueSeparators = Rules.getNameValueSeparators();
		this.minimumThreshold = Rules.getDelimiterCountThreshold();
		this.maxCharsToCheck = Rules.getMaxCharsToCheck();
		this.maxPercentToCheck = Rules.getMaxPercentToCheck();
	}
	
	/**
	 * Reading testPayload removes it from the request arguments, so a second call on the same
	 * request returns an empty string.
	 */
	private String extractTestPayload(BodyCarrier payload) {
		String reqInfoStr = "";
		if (payload instanceof Request) {
			Request req = (Request) payload;
			ParameterList args = req.getArguments();
			// 	 Get the testPayload if available as args
			if (args.containsKey("testPayload")){
				reqInfoStr = args.get("testPayload");
				args.removeParameter("testPayload");
			}
		}
		return reqInfoStr;
	}

	@Override
	public boolean payloadMatches(BodyCarrier payload) {
		boolean delimitedContentDetected = false;
		// Binary content cannot be delimited text
		if (payload.isBinary()){
			return false;
		}
		String payloadStr = payload.getBodyAsString();
		if (StrUtil.isEmpty(payloadStr)){
			// The data contents passed is empty .. However, if we are analysing a test request .. then such a check should be performed on the test payload rather than the actual content ...
			payloadStr = extractTestPayload(payload);
			if (StrUtil.isEmpty(payloadStr)){
				return false;
			}//if
		}//if
		// We need to split the token into sets of characters ...
		int totalChars = payloadStr.length();
		// Sample size is the larger of maxPercentToCheck percent of the payload and
		// maxCharsToCheck, e.g. 100000 chars at 2% gives 2000, while 10000 chars gives 200 so the
		// 1000 floor applies.
		int percentChars = (totalChars * maxPercentToCheck)/100;
		int charsToCheck = (percentChars > maxCharsToCheck)? percentChars: maxCharsToCheck;
		if (payloadStr.length()>charsToCheck){
			payloadStr = payloadStr.substring(0, charsToCheck);
		}//if
		
		char[] payloadChars = payloadStr.toCharArray();		
		
		// Now .. work out if we can find any of the delimiters ... 
		Multiset<Character> delimiterStats = HashMultiset.create();
		// We also populate the list of delimited strings
		List<String> delimitedStrings = populateStatsDelimitedStrings(payloadChars, delimiters, delimiterStats);
		
		log.debug("Found Delimiters : " + delimiterStats.size());

		// OK ... if there are delimiters detected ... 
		if (!delimiterStats.isEmpty()){
			
			// Ordering by count puts the most frequent delimiter first, so only that one is tested
			// against the threshold.
			Multiset<Character> sortedDelimiterStats = Multisets.copyHighestCountFirst(delimiterStats);
			// Now that we have the delimiter stats, we need to do a very quick sanity check ...
			Iterator<Multiset.Entry<Character>> iter = sortedDelimiterStats.entrySet().iterator();			
			Multiset.Entry<Character> delimiterEntry = iter.next();
			// Content counts as delimited only when a single delimiter reaches minimumThreshold;
			// many different delimiters each below it do not qualify.
			if (delimiterEntry.getCount() >= minimumThreshold){
				delimitedContentDetected = true;
				// A new configuration replaces any earlier one on each match, so getDetectedConfig
				// reflects the last matching payload.
				delimProtConfig = new DelimitedTextDataProtocolConfiguration();
				lookForNameValuePairs(delimitedStrings, delimProtConfig);
				
				log.debug(delimitedContentDetected + delimProtConfig.toString());
			}
		}//if			

		return delimitedContentDetected;
	}

	/**
	 * A separator is accepted only if every delimited string splits into exactly two tokens on it;
	 * separators are tried in list order and the first that fits stops the search.
	 */
	private Multiset<Character> lookForNameValuePairs(List<String> delimitedStrings, DelimitedTextDataProtocolConfiguration delimProtConfig) {		
		Multiset<Character> nameValueSeparatorStats = HashMultiset.create();
		boolean nameValueSeparatorFound = false;
		for (Character nameValueSeparator : nameValueSeparators){
			String nameValueSepStr = String.valueOf(nameValueSeparator);
			for (String delimitedString : delimitedStrings){
				// String.split takes a regular expression, so a separator that is a regex
				// metacharacter is not matched literally; trailing empty tokens are dropped, so
				// "a=" yields one token.
				int tokens = delimitedString.split(nameValueSepStr).length;
				if (tokens == 2){
					nameValueSeparatorStats.add(nameValueSeparator);				
				}else{
					// Break out of the loop as we had more than one length 
					break;
				}//if
			}//for

			// An empty list of delimited strings matches here, since a count of zero equals a size
			// of zero.
			if ( nameValueSeparatorStats.count(nameValueSeparator) == delimitedStrings.size()){
				nameValueSeparatorFound = true;
				break;
			}//if
		}//for
		if (nameValueSeparatorFound){
			Iterator<Multiset.Entry<Character>> iter = nameValueSeparatorStats.entrySet().iterator();
			Multiset.Entry<Character> nameValueSeparatorEntry = iter.next();
		}
		
		return nameValueSeparatorStats;
	}
	
	/**
	 * Splits the chars on the given delimiters, counting each delimiter into delimiterStats;
	 * delimiters inside quotes or after a backslash are kept as text.
	 */
	private List<String> populateStatsDelimitedStrings(char[] payloadChars, List<Character> delimitersList, Multiset<Character> delimiterStats){
		boolean withinSingleQuotes = false;
		boolean withinDoubleQuotes = false;
		boolean escapeNextChar = false;
		List<String> delimitedStrings = new ArrayList<String>();
		StringBuffer currentStrBuf = new StringBuffer();
		
		for (char currChar : payloadChars){
			
			// Escape sequence ... so we escape the next character ...
			if (currChar == BACK_SLASH){
				escapeNextChar = true;
				currentStrBuf.append(currChar);
				continue;
			}else if (escapeNextChar){
				escapeNextChar = false;
				// and as it has been escaped, we simply append it!
				currentStrBuf.append(currChar);
				continue;
			}//if

			// Keep track of whether or not we are within a quoted string
			if (currChar == SINGLE_QUOTE){
				if (withinSingleQuotes){
					withinSingleQuotes = false;
				}else{
					withinSingleQuotes = true;
				}//if
			}//if
			if (currChar == DOUBLE_QUOTE){
				if (withinDoubleQuotes){
					withinDoubleQuotes = false;
				}else{
					withinDoubleQuotes = true;
				}//if
			}//if
			if (withinSingleQuotes || withinDoubleQuotes){
				currentStrBuf.append(currChar);
				// Skip the remainder of the parse logic as we are within a quoted string
				// , the loop must continue and search for the final quote
				continue;
			}//if
			
			// Adjacent delimiters add an empty string, so the list can hold empty entries.
			if (delimitersList.contains(currChar)) {
				delimiterStats.add(currChar);
				// add the current string to the delimited set ...
				delimitedStrings.add(currentStrBuf.toString());
				// The currentStrBuf needs to be cleared, as we are starting to analyse the next 'word' or string  ...
				currentStrBuf.delete(0, currentStrBuf.length());
			}else{
				currentStrBuf.append(currChar);
			}//if
		}//for
		// An empty trailing piece is not added, so a payload ending in a delimiter has no final
		// empty entry.
		if (currentStrBuf.length()>0){
			// add any residual string up for analysis 
			// This could be either the only string (if no delimiters are used) 
			// or the string following the final delimiter character
			delimitedStrings.add(currentStrBuf.toString());
		}//if
		
		return delimitedStrings;		
	}

	@Override
	public DataProtocolConfiguration getDetectedConfig() {
		return this.delimProtConfig;
	}
}//class
